package syvodex.lib.math.optimization;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SensitivityAnalysisTest {

  static class Linear implements NDimFunctionSens {
    public int getNVariables() { return 3; }
    public double getValueAtVector(double[] x) { return x[0] + 10 * x[1] + 100 * x[2]; }
  }

  @Test
  void scenarioScalesEachCoordinateByItsPercentage() throws Exception {
    // (10,1,2) moved by +10 %, 0 %, -50 % is (11,1,1)
    assertEquals(11 + 10 + 100, new SensitivityAnalysis().scenarioAnalysis(new Linear(), new double[] {10, 0, -50}, new double[] {10, 1, 2}), 1e-9);
  }
}
