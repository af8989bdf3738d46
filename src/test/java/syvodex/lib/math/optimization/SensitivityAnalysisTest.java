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

  @Test
  void gridSurroundsThePoint() throws Exception {
    // rows move x0 by 10 % of 10, columns move x2 by 50 % of 2; x1 stays 1; f(10,1,2) = 220
    double[][] grid = new SensitivityAnalysis().evaluateGrid(new Linear(), 3, 2, 1, 0, 0, 2, 10, 50, new double[] {10, 1, 2});
    assertArrayEquals(new double[][] {{219, 319}, {220, 320}, {221, 321}}, grid);
    // a failed evaluation is not left as a 0 in the grid
    NDimFunctionSens partial = new Linear() {
      public double getValueAtVector(double[] x) { if (x[0] > 10.5) throw new ArithmeticException(); return super.getValueAtVector(x); }
    };
    assertThrows(RuntimeException.class, () -> new SensitivityAnalysis().evaluateGrid(partial, 3, 2, 1, 0, 0, 2, 10, 50, new double[] {10, 1, 2}));
  }
}
