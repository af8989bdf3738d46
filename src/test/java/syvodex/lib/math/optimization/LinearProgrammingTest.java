package syvodex.lib.math.optimization;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LinearProgrammingTest {

  // max 3x+5y with 4-x >= 0, 12-2y >= 0, 18-3x-2y >= 0: optimum (2,6), value 36
  static final double[] C = {3, 5};
  static double[][] ge() { return new double[][] {{-1, 0, 4}, {0, -2, 12}, {-3, -2, 18}}; }

  final LinearProgramming lp = new LinearProgramming();

  @Test
  void simplexFindsTheOptimum() throws Exception {
    assertArrayEquals(new double[] {2, 6}, lp.multiLinearSimplex(C, ge(), null), 1e-9);
    assertArrayEquals(new double[] {2, 6}, lp.multiLinearSimplex(C, 2, ge(), 3, null, 0), 1e-9);
    // with x - y = 0 the optimum moves to 18 = 5x, x = y = 3.6
    assertArrayEquals(new double[] {3.6, 3.6}, lp.multiLinearSimplex(C, ge(), new double[][] {{1, -1, 0}}), 1e-9);
  }

  @Test
  void slackOfEachRowAtAPoint() throws Exception {
    assertArrayEquals(new double[] {2, 0, 0}, lp.solutionSlack(ge(), new double[] {2, 6}), 1e-9);
  }

  @Test
  void sensitivityGridSolvesEachShiftedObjective() throws Exception {
    // coefficients vary by 10 %: 2.7, 3, 3.3 for x and 4.5, 5, 5.5 for y; the point stays (2,6)
    double[][] grid = lp.sensitivityGrid(C, ge(), null, 3, 3, 1, 1, 0, 1, 0.1, 0.1);
    assertArrayEquals(new double[] {2.7 * 2 + 4.5 * 6, 2.7 * 2 + 30, 2.7 * 2 + 5.5 * 6}, grid[0], 1e-9);
    assertEquals(36, grid[1][1], 1e-9);
  }

  @Test
  void scenarioShiftsCoefficientsAndRightHandSides() throws Exception {
    // x's coefficient grows by 20 % to 3.6 and the third row's constant drops by 6 to 12:
    // 3x + 2y <= 12 with y <= 6 and x <= 4 gives (0,6) against (4,0); 3.6*0 + 30 = 30 wins
    double[] ratio = {0.2, 0};
    double[] rhs = {0, 0, -6};
    assertArrayEquals(new double[] {0, 6}, lp.scenarioAnalysisCor(C.clone(), ge(), new double[0][], ratio, rhs, new double[0]), 1e-9);
    assertEquals(30, lp.scenarioAnalysis(C.clone(), ge(), new double[0][], ratio, rhs, new double[0]), 1e-9);
  }

  @Test
  void dualOfTheModel() throws Exception {
    // dual: min 4u + 12v + 18w with u + 3w >= 3, 2v + 2w >= 5, written as a maximization
    assertArrayEquals(new double[] {-4, -12, -18}, lp.dualCoeff(C, ge(), null), 1e-9);
    double[][] rows = lp.dualInequal(C, ge(), null, null);
    assertArrayEquals(new double[] {1, 0, 3, -3}, rows[0], 1e-9);
    assertArrayEquals(new double[] {0, 2, 2, -5}, rows[1], 1e-9);
    double[][] equal = lp.dualEqual(C, ge(), null, new boolean[] {true, false});
    assertEquals(1, equal.length);
    assertArrayEquals(new double[] {0, 2, 2, -5}, equal[0], 1e-9);
    double[] dual = lp.dualSolve(C, ge(), null, null);
    assertArrayEquals(new double[] {0, 1.5, 1}, dual, 1e-9);
    assertEquals(36, lp.dualSensitivity(new double[] {4, 12, 18}, dual), 1e-9);
  }

  @Test
  void modelsWithoutAnOptimumAreReported() {
    // x <= 4 and x >= 5 cannot both hold
    OptimizationException infeasible = assertThrows(OptimizationException.class,
        () -> lp.multiLinearSimplex(C, new double[][] {{-1, 0, 4}, {1, 0, -5}}, null));
    assertEquals("No solution satisfies the given constraints", infeasible.getMessage());
    OptimizationException unbounded = assertThrows(OptimizationException.class,
        () -> lp.multiLinearSimplex(C, new double[][] {{-1, 0, 4}}, null));
    assertEquals("Unbounded function", unbounded.getMessage());
    OptimizationException empty = assertThrows(OptimizationException.class,
        () -> lp.dualSolve(new double[0], ge(), null, null));
    assertEquals("The object function coefficients array is empty. Please provide a non-empty coefficients array.", empty.getMessage());
  }

  @Test
  void equalityRowWithAPositiveConstant() throws Exception {
    // max 2x+3y+z with x <= 5, y <= 4 and x+y+z = 10, written as -x-y-z+10 = 0
    double[][] bounds = {{-1, 0, 0, 5}, {0, -1, 0, 4}};
    assertArrayEquals(new double[] {5, 4, 1}, lp.multiLinearSimplex(new double[] {2, 3, 1}, bounds, new double[][] {{-1, -1, -1, 10}}), 1e-9);
  }

  @Test
  void dualWithAFreeVariable() throws Exception {
    // max 3x - y, y free, with x + y <= 4 and x - y <= 2: optimum (3,1), value 8; dual values (1,2)
    double[] dual = lp.dualSolve(new double[] {3, -1}, new double[][] {{-1, -1, 4}, {-1, 1, 2}}, null, new boolean[] {true, false});
    assertArrayEquals(new double[] {1, 2}, dual, 1e-9);
    assertEquals(8, lp.dualSensitivity(new double[] {4, 2}, dual), 1e-9);
  }
}
