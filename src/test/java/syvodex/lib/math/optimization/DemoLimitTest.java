package syvodex.lib.math.optimization;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own (see pom.xml), so the count starts at zero. */
class DemoLimitTest {

  @Test
  void sensitivityAnalysisStopsAfter200Calls() throws Exception {
    SensitivityAnalysis sa = new SensitivityAnalysis();
    NDimFunctionSens f = new SensitivityAnalysisTest.Linear();
    double[] changes = {0, 0, 0};
    double[] point = {1, 1, 1};
    for (int i = 0; i < 200; i++) assertEquals(111, sa.scenarioAnalysis(f, changes, point), 1e-9);
    assertThrows(SensitivityAnalysisDemoException.class, () -> sa.scenarioAnalysis(f, changes, point));
    assertThrows(SensitivityAnalysisDemoException.class, () -> new SensitivityAnalysis().scenarioAnalysis(f, changes, point));
  }
}
