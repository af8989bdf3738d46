package syvodex.lib.math.optimization;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MultiDimensionalTest {

  /** (x-1)^2 + 10(y+2)^2, minimum at (1,-2). */
  static class Bowl implements Gradient {
    public double getValueAtVector(double[] x) { return (x[0] - 1) * (x[0] - 1) + 10 * (x[1] + 2) * (x[1] + 2); }
    public double[] getGradientAtVector(double[] x) { return new double[] {2 * (x[0] - 1), 20 * (x[1] + 2)}; }
  }

  @Test
  void powellFindsTheMinimum() throws Exception {
    Optimization o = new Optimization(new Bowl());
    double[][] directions = {{1, 0}, {0, 1}};
    double[] p = o.multiPowell(new double[] {0, 0}, directions, new AccelBracketing(), new BrentLocate(),
                               0.1, 1.6, 1e-10, 500, 1e-12);
    assertArrayEquals(new double[] {1, -2}, p, 1e-6);
  }

  @Test
  void annealingLandsNearTheMinimum() throws Exception {
    Optimization o = new Optimization(new Bowl());
    double[] p = o.multiGlobalAnnealing(new double[] {0, 0}, 20, 5, 1, 1, 1e-12, 5000);
    assertArrayEquals(new double[] {1, -2}, p, 1e-3);
  }
}
