import syvodex.lib.math.optimization.*;

import java.util.Arrays;

/** Finds the minimum of (x-2)^2+1 and solves a small linear program. */
public class Example {
  public static void main(String[] args) throws Exception {
    Function f = x -> (x - 2) * (x - 2) + 1;
    Optimization optimization = new Optimization(f);
    Extremum e = optimization.seekExtremeUnidir(-3, new AccelBracketing(), new BrentLocate(), 0.1, 1.6, 1e-8, 100);
    System.out.println((e.type == Extremum.MINIMUM ? "minimum" : "maximum") + " of (x-2)^2+1 at x = " + e.value);

    // maximize 3x+5y subject to 4-x >= 0, 12-2y >= 0, 18-3x-2y >= 0, x, y >= 0
    double[][] ge = {{-1, 0, 4}, {0, -2, 12}, {-3, -2, 18}};
    double[] point = new LinearProgramming().multiLinearSimplex(new double[] {3, 5}, ge, null);
    System.out.println("max 3x+5y at (x, y) = " + Arrays.toString(point));
  }
}
