/*
 * Checks the multidimensional minimisers of Optimization against test functions whose minima are
 * known in closed form. Each test wraps a Gradient or NDimFunction in an Optimization, runs one
 * search from a start point, and compares the returned point coordinate by coordinate. Several
 * tests reuse one Optimization and swap its function with setFunction between calls. Other tests
 * use functions with no minimum along a line, an undefined region, or a gradient that contradicts
 * the values, and expect the point or exception named in each test.
 */
package syvodex.lib.math.optimization;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MultiDimensionalTest {

  /** (x-1)^2 + 10(y+2)^2, minimum at (1,-2). */
  static class Bowl implements Gradient {
    public double getValueAtVector(double[] x) { return (x[0] - 1) * (x[0] - 1) + 10 * (x[1] + 2) * (x[1] + 2); }
    public double[] getGradientAtVector(double[] x) { return new double[] {2 * (x[0] - 1), 20 * (x[1] + 2)}; }
  }

  /** Rosenbrock's function, minimum at (1,1). */
  static class Rosenbrock implements Gradient {
    public double getValueAtVector(double[] x) { return 100 * (x[1] - x[0] * x[0]) * (x[1] - x[0] * x[0]) + (1 - x[0]) * (1 - x[0]); }
    public double[] getGradientAtVector(double[] x) {
      return new double[] {-400 * x[0] * (x[1] - x[0] * x[0]) - 2 * (1 - x[0]), 200 * (x[1] - x[0] * x[0])};
    }
  }

  /** 2x^2 + y^2 + 3z^2 + xy - yz + x - 2z, minimum at (-13/38, 7/19, 15/38). */
  static class Quadratic implements Gradient {
    public double getValueAtVector(double[] v) {
      double x = v[0], y = v[1], z = v[2];
      return 2 * x * x + y * y + 3 * z * z + x * y - y * z + x - 2 * z;
    }
    public double[] getGradientAtVector(double[] v) {
      double x = v[0], y = v[1], z = v[2];
      return new double[] {4 * x + y + 1, 2 * y + x - z, 6 * z - y - 2};
    }
  }

  /**
   * Lets one loop drive all five gradient methods. Each constant below passes the same bracketing,
   * locating and numeric settings, so a difference in outcome comes from the method alone.
   */
  interface GradientMethod {
    double[] run(Optimization o, double[] start) throws Exception;
  }

  static final GradientMethod STEEPEST = (o, p) -> o.multiDerivSteepestDescent(p, new AccelBracketing(), new BrentLocate(), 0.1, 1.6, 1e-10, 500, 1e-12);
  static final GradientMethod DFP = (o, p) -> o.multiDerivFletcherPowell(p, new AccelBracketing(), new BrentLocate(), 0.1, 1.6, 1e-10, 500, 1e-12);
  static final GradientMethod BFGS = (o, p) -> o.multiDerivBFGS(p, new AccelBracketing(), new BrentLocate(), 0.1, 1.6, 1e-10, 500, 1e-12);
  static final GradientMethod POLAK_RIBIERE = (o, p) -> o.multiDerivPolakRiviere(p, new AccelBracketing(), new BrentLocate(), 0.1, 1.6, 1e-10, 500, 1e-12);
  static final GradientMethod FLETCHER_REEVES = (o, p) -> o.multiDerivFletcherReeves(p, new AccelBracketing(), new BrentLocate(), 0.1, 1.6, 1e-10, 500, 1e-12);

  @Test
  void gradientMethodsSearchBothWaysAlongTheLine() throws Exception {
    // Setting the Quadratic's gradient to zero gives 4x+y+1=0, x+2y-z=0 and 6z-y-2=0. In 38ths,
    // x=-13, y=14 and z=15 zero each row; the first row, for example, is -52+14+38=0.
    double[] qMin = {-13.0 / 38, 7.0 / 19, 15.0 / 38};
    for (GradientMethod m : new GradientMethod[] {STEEPEST, DFP, BFGS, POLAK_RIBIERE, FLETCHER_REEVES}) {
      // From (0,0) the Bowl's gradient is (-2,40), so the first line runs mostly along y rather
      // than straight at (1,-2).
      assertArrayEquals(new double[] {1, -2}, m.run(new Optimization(new Bowl()), new double[] {0, 0}), 1e-6);
      // the first step along -gradient overshoots the minimum on the line
      assertArrayEquals(new double[] {1, -2}, m.run(new Optimization(new Bowl()), new double[] {1, 0}), 1e-6);
      assertArrayEquals(qMin, m.run(new Optimization(new Quadratic()), new double[] {0, 0, 0}), 1e-6);
    }
  }

  @Test
  void quasiNewtonAndConjugateGradientsSolveRosenbrock() throws Exception {
    // Steepest descent is left out of this loop. On Rosenbrock's narrow curved valley it is known
    // to zigzag, and 500 iterations would not bring it within 1e-6.
    for (GradientMethod m : new GradientMethod[] {DFP, BFGS, POLAK_RIBIERE, FLETCHER_REEVES})
      assertArrayEquals(new double[] {1, 1}, m.run(new Optimization(new Rosenbrock()), new double[] {-1.2, 1}), 1e-6);
  }

  @Test
  void steepestDescentStopsAtTheLastFinitePointWhenTheLineHasNoMinimum() throws Exception {
    // -x + y^2 falls without end along x: the first line search finds no bracket
    Gradient slope = new Gradient() {
      public double getValueAtVector(double[] x) { return -x[0] + x[1] * x[1]; }
      public double[] getGradientAtVector(double[] x) { return new double[] {-1, 2 * x[1]}; }
    };
    // The gradient at (0,0) is (-1,0), so the line runs along +x, where -x falls forever. A
    // tolerance of 0 demands the start point back exactly, not some far point along that line.
    assertArrayEquals(new double[] {0, 0}, STEEPEST.run(new Optimization(slope), new double[] {0, 0}), 0);
  }

  @Test
  void aFailedLineSearchLeavesTheFunctionInPlace() throws Exception {
    // undefined past x = 10, which the line search along x reaches
    Gradient partial = new Gradient() {
      public double getValueAtVector(double[] x) { return x[0] <= 10 ? -x[0] + x[1] * x[1] : Double.NaN; }
      public double[] getGradientAtVector(double[] x) { return new double[] {-1, 2 * x[1]}; }
    };
    // Each Optimization is searched twice, and the second call must throw the same exception type.
    // So a failed search must leave the Optimization able to repeat it with the same outcome.
    Optimization o = new Optimization(partial);
    for (int i = 0; i < 2; i++)
      assertThrows(InvalidFunctionException.class, () -> BFGS.run(o, new double[] {0, 0}));
    Optimization p = new Optimization(partial);
    for (int i = 0; i < 2; i++)
      assertThrows(InvalidFunctionException.class, () -> p.multiPowell(new double[] {0, 0}, new double[][] {{1, 0}, {0, 1}},
          new AccelBracketing(), new BrentLocate(), 0.1, 1.6, 1e-10, 500, 1e-12));
  }

  @Test
  void rosenProjectionHonoursBoundsAndGeneralRows() throws Exception {
    Optimization o = new Optimization(new Bowl());
    // x >= 1.5 and y >= -1: both bounds hold at the optimum
    assertArrayEquals(new double[] {1.5, -1}, o.multiDerivLinearConstraintRosen(new double[] {3, 3}, null, null, new int[] {0, 1}, new double[] {1.5, -1}, 1e-14), 1e-6);
    // y >= -1 alone
    assertArrayEquals(new double[] {1, -1}, o.multiDerivLinearConstraintRosen(new double[] {3, 3}, null, null, new int[] {1}, new double[] {-1}, 1e-14), 1e-6);
    // y >= -1 and x + y >= 1: the optimum lies on both
    assertArrayEquals(new double[] {2, -1}, o.multiDerivLinearConstraintRosen(new double[] {3, 3}, new double[][] {{1, 1}}, new double[] {1}, new int[] {1}, new double[] {-1}, 1e-14), 1e-6);
    // starting on y >= -3, which the optimum leaves, as a bound and as a general row
    assertArrayEquals(new double[] {1, -2}, o.multiDerivLinearConstraintRosen(new double[] {3, -3}, null, null, new int[] {1}, new double[] {-3}, 1e-14), 1e-6);
    // The same y>=-3 is given as a general row {0,1} with constant -3 instead of as a bound index.
    // Both forms must let the search leave the row and reach (1,-2).
    assertArrayEquals(new double[] {1, -2}, o.multiDerivLinearConstraintRosen(new double[] {3, -3}, new double[][] {{0, 1}}, new double[] {-3}, null, null, 1e-14), 1e-6);
    // x + y >= 0 alone: minimum of (x-1)^2 + 10(x+2)^2 on y = -x is x = 21/11
    assertArrayEquals(new double[] {21.0 / 11, -21.0 / 11}, o.multiDerivLinearConstraintRosen(new double[] {3, 3}, new double[][] {{1, 1}}, new double[] {0}, null, null, 1e-14), 1e-6);
  }

  @Test
  void rosenReportsAGradientThatDisagreesWithTheValues() {
    Gradient inconsistent = new Gradient() {
      // The reported gradient -1 disagrees with the true slope 3-600x, which is +3 at the start
      // point 0. So the value rises along the direction the gradient says falls.
      public double getValueAtVector(double[] x) { return 1 + 300 * x[0] * (0.01 - x[0]); }
      public double[] getGradientAtVector(double[] x) { return new double[] {-1}; }
    };
    OptimizationException e = assertThrows(OptimizationException.class,
        () -> new Optimization(inconsistent).multiDerivLinearConstraintRosen(new double[] {0}, null, null, null, null, 1e-14));
    assertEquals("Internal inconsistency; check your function and gradient!", e.getMessage());
  }

  @Test
  void nelderMeadStartsFromTheGivenPoint() throws Exception {
    // (x^2-1)^2 + 0.3x + y^2: the lower minimum is near (-1.0356, 0), the other near (0.96, 0)
    Optimization o = new Optimization((NDimFunction) x -> (x[0] * x[0] - 1) * (x[0] * x[0] - 1) + 0.3 * x[0] + x[1] * x[1]);
    // Started at (-1,0), the search must stay in the basin of the lower minimum instead of moving
    // to the one near (0.96,0).
    double[] p = o.multiNelderMead(new double[] {-1, 0}, 1e-12);
    assertArrayEquals(new double[] {-1.0355787, 0}, p, 1e-6);
    o.setFunction(new Bowl());
    assertArrayEquals(new double[] {1, -2}, o.multiNelderMead(new double[] {0, 0}, 1e-12), 1e-6);
    o.setFunction(new Rosenbrock());
    assertArrayEquals(new double[] {1, 1}, o.multiNelderMead(new double[] {-1.2, 1}, 1e-12), 1e-6);
  }

  @Test
  void powellFindsTheMinimum() throws Exception {
    Optimization o = new Optimization(new Bowl());
    double[][] directions = {{1, 0}, {0, 1}};
    double[] p = o.multiPowell(new double[] {0, 0}, directions, new AccelBracketing(), new BrentLocate(),
                               0.1, 1.6, 1e-10, 500, 1e-12);
    assertArrayEquals(new double[] {1, -2}, p, 1e-6);
    // with the averaged direction adopted as Powell's test says, six sweeps are enough
    o.setFunction(new Quadratic());
    double[][] axes = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    // The cap of 6 replaces the 500 used elsewhere, so this assertion fails if Powell needs more
    // sweeps on the three-variable quadratic.
    assertArrayEquals(new double[] {-13.0 / 38, 7.0 / 19, 15.0 / 38}, o.multiPowell(new double[] {0, 0, 0}, axes, new AccelBracketing(),
        new BrentLocate(), 0.1, 1.6, 1e-10, 6, 1e-12), 1e-6);
  }

  @Test
  void annealingLandsNearTheMinimum() throws Exception {
    Optimization o = new Optimization(new Bowl());
    // Simulated annealing moves at random, hence the looser 1e-3 tolerance.
    double[] p = o.multiGlobalAnnealing(new double[] {0, 0}, 20, 5, 1, 1, 1e-12, 5000);
    assertArrayEquals(new double[] {1, -2}, p, 1e-3);
  }

  @Test
  void annealingHandsTheFunctionPointsOfItsOwnLength() throws Exception {
    // extended Rosenbrock, which reads x.length
    NDimFunction rosenbrock = x -> {
      double sum = 0;
      // The sum covers x.length-1 neighbouring pairs. Handed a longer array, it would gain terms
      // in coordinates the search never moves, and the minimum over the three searched coordinates
      // would no longer be (1,1,1).
      for (int i = 0; i < x.length - 1; i++)
        sum += 100 * (x[i + 1] - x[i] * x[i]) * (x[i + 1] - x[i] * x[i]) + (1 - x[i]) * (1 - x[i]);
      return sum;
    };
    double[] p = new Optimization(rosenbrock).multiGlobalAnnealing(new double[] {0, 0, 0}, 20, 5, 1, 1, 1e-12, 5000);
    assertArrayEquals(new double[] {1, 1, 1}, p, 1e-6);
  }
}
