/*
 * Checks the one-dimensional extremum searches of Optimization, each pairing a bracketing
 * algorithm with a locating algorithm, on functions whose extrema are known: a parabola with its
 * minimum at 2, the sine, the sine plus a slope, and a quartic. Most calls take a start point, the
 * two algorithm objects, a signed first step, a growth factor, a tolerance and an iteration cap.
 * The start and the sign of the step decide which extremum is found. Further tests cover the next
 * extremum to the right, the global extremum over an interval, a function of the wrong type, and
 * searches with nothing to find.
 */
package syvodex.lib.math.optimization;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import org.junit.jupiter.api.Test;

class OneDimensionalSearchTest {

  static class Parabola implements Derivative {
    public double getValueAt(double x) { return (x - 2) * (x - 2) + 1; }
    public double getDerivativeAt(double x) { return 2 * (x - 2); }
  }

  static class Sine implements Derivative {
    public double getValueAt(double x) { return Math.sin(x); }
    public double getDerivativeAt(double x) { return Math.cos(x); }
  }

  static class SineWithSlope implements Derivative {
    public double getValueAt(double x) { return Math.sin(x) + 0.1 * x; }
    public double getDerivativeAt(double x) { return Math.cos(x) + 0.1; }
  }

  /** x^4 - 3x^2 + x, lowest at the root of 4x^3 - 6x + 1 near 1.13090. */
  static class Quartic implements Function {
    public double getValueAt(double x) { return x * x * x * x - 3 * x * x + x; }
  }

  static final double HALF_PI = Math.PI / 2;

  @Test
  void everyLocatorFindsTheMinimumOfAParabola() throws Exception {
    Optimization o = new Optimization(new Parabola());
    LocateAlgorithm[] locators = {new BrentLocate(), new LinearLocate(), new ParabolicLocate(),
                                  new BrentDerivLocate(), new CubicDerivLocate()};
    // Every one of the five locators is paired with both bracketing algorithms and must reach 2
    // from -3. A locator that relies on one bracketing's output shape fails here.
    for (LocateAlgorithm l : locators) {
      assertEquals(2, o.seekExtremeValueUnidir(-3, new AccelBracketing(), l, 0.1, 1.6, 1e-8, 100), 1e-6);
      assertEquals(2, o.seekExtremeValueUnidir(-3, new ParabolicBracketing(), l, 0.1, 1.6, 1e-8, 100), 1e-6);
    }
  }

  @Test
  void brentLocateFitsItsParabolaThroughThePointsItKeeps() throws Exception {
    // about 11 iterations with the parabola through the right values, about 50 with them swapped
    Optimization o = new Optimization(new Sine());
    // The cap of 20 lies between the 11 and 50 iterations named above, so only the correctly
    // fitted parabola finishes in time.
    assertEquals(-HALF_PI, o.seekExtremeValueUnidir(-3, new AccelBracketing(), new BrentLocate(), 0.1, 1.6, 1e-10, 20), 1e-7);
  }

  @Test
  void linearLocateReturnsTheMiddlePointOfABracketAlreadyNarrowEnough() throws Exception {
    // With tolerance 1 the locator may stop at once. The 0.1 check then demands the bracket's
    // middle point, not an end point, near the minimum at 1e4.
    Optimization o = new Optimization((Function) x -> (x - 1e4) * (x - 1e4));
    assertEquals(1e4, o.seekExtremeValueUnidir(1e4 - 0.3, new AccelBracketing(), new LinearLocate(), 0.1, 1.6, 1, 100), 0.1);
  }

  @Test
  void seekExtremeUnidirTellsMinimumFromMaximum() throws Exception {
    Optimization o = new Optimization(new Sine());
    // Going right from 1, the first extremum of the sine is its maximum at pi/2. From -3 it is the
    // minimum at -pi/2.
    Extremum max = o.seekExtremeUnidir(1, new AccelBracketing(), new BrentLocate(), 0.1, 2, 1e-8, 100);
    assertEquals(Extremum.MAXIMUM, max.type);
    assertEquals(HALF_PI, max.value, 1e-6);
    Extremum min = o.seekExtremeUnidir(-3, new ParabolicBracketing(), new LinearLocate(), 0.1, 2, 1e-8, 100);
    assertEquals(Extremum.MINIMUM, min.type);
    assertEquals(-HALF_PI, min.value, 1e-6);
  }

  @Test
  void bidirectionalSearchTurnsBackToTheMinimum() throws Exception {
    Optimization o = new Optimization(new Parabola());
    // The minimum at 2 lies left of the start 5, so the search must reverse direction to find it.
    assertEquals(2, o.seekExtremeValueBidir(5, new AccelBracketing(), new BrentLocate(), 0.1, 1.6, 1e-8, 100), 1e-6);
  }

  @Test
  void nextExtremeToTheRight() throws Exception {
    Optimization o = new Optimization(new Sine());
    // The first argument picks the kind: 1 gives the next minimum to the right of 0, at 3pi/2, and
    // -1 gives the next maximum, at pi/2.
    assertEquals(3 * HALF_PI, o.seekNextExtreme(1, 0, 1e-6, 100), 1e-5);
    assertEquals(HALF_PI, o.seekNextExtreme(-1, 0, 1e-6, 100), 1e-5);
    assertEquals(3 * HALF_PI, o.seekNextExtremeDeriv(1, 0, 1e-6, 100), 1e-5);
    assertEquals(HALF_PI, o.seekNextExtremeDeriv(-1, 0, 1e-6, 100), 1e-5);
  }

  @Test
  void globalExtremeOverAnInterval() throws Exception {
    // sin x + 0.1x: the lowest interior minimum is where cos x = -0.1, at pi + acos(0.1);
    // the maximum over [0, 20] is at the end point.
    double min = Math.PI + Math.acos(0.1);
    Optimization o = new Optimization(new SineWithSlope());
    // The same sign convention holds here: 1 asks for the minimum over [0,20], about 4.6122, and
    // -1 asks for the maximum.
    assertEquals(min, o.globalExtreme(1, 0, 20, 10, 1e-6, 100), 1e-5);
    assertEquals(20, o.globalExtreme(-1, 0, 20, 10, 1e-6, 100), 1e-5);
    assertEquals(min, o.globalExtremeDeriv(1, 0, 20, 10, 1e-6, 100), 1e-5);
    assertEquals(20, o.globalExtremeDeriv(-1, 0, 20, 10, 1e-6, 100), 1e-5);
  }

  @Test
  void aFunctionOfTheWrongTypeIsRefused() {
    Optimization o = new Optimization((NDimFunction) x -> x[0] * x[0]);
    OptimizationException e = assertThrows(OptimizationException.class,
        () -> o.seekExtremeValueUnidir(0, new AccelBracketing(), new BrentLocate(), 0.1, 1.6, 1e-8, 100));
    assertEquals("The algorithm is incompatible with the supplied function type.", e.getMessage());
  }

  @Test
  void parabolicIterativeLocateKeepsTheBestPointAndTakesDescendingBrackets() throws Exception {
    Optimization o = new Optimization(new Parabola());
    // the three points become collinear once they close in on the minimum
    assertEquals(2, o.seekExtremeValueUnidir(-3, new AccelBracketing(), new ParabolicIterativeLocate(), 0.1, 1.6, 1e-8, 100), 1e-6);
    assertEquals(2, o.seekExtremeValueUnidir(-3, new AccelDerivBracketing(), new ParabolicIterativeLocate(), 0.1, 1.6, 1e-8, 100), 1e-6);
    o.setFunction(new Quartic());
    // f'(4)=233 is positive, so the quartic falls to the left of 4. The search must turn left and
    // settle near 1.1309 within the looser 1e-4 check.
    assertEquals(1.130901, o.seekExtremeValueBidir(4, new AccelBracketing(), new ParabolicIterativeLocate(), 0.1, 1.6, 1e-5, 100), 1e-4);
  }

  @Test
  void derivativeBracketingLeftwardAndWithinTheFirstStep() throws Exception {
    Optimization o = new Optimization(new Parabola());
    assertEquals(2, o.seekExtremeValueBidir(5, new AccelDerivBracketing(), new BrentLocate(), 0.1, 1.6, 1e-8, 100), 1e-6);
    o.setFunction(new Sine());
    // From 1.5 with a step of 0.1, the maximum at pi/2 (about 1.5708) lies inside the first step,
    // before 1.6.
    Extremum e = o.seekExtremeUnidir(1.5, new AccelDerivBracketing(), new BrentLocate(), 0.1, 2, 1e-8, 100);
    assertEquals(Extremum.MAXIMUM, e.type);
    assertEquals(HALF_PI, e.value, 1e-6);
  }

  @Test
  void aLeftwardSearchWithNothingToFindReturnsInfinity() {
    Optimization o = new Optimization(new Parabola());
    Derivative hill = new Derivative() {
      public double getValueAt(double x) { return -(x - 2) * (x - 2) - 1; }
      public double getDerivativeAt(double x) { return -2 * (x - 2); }
    };
    for (BracketingAlgorithm b : new BracketingAlgorithm[] {new AccelBracketing(), new AccelDerivBracketing()}) {
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
        o.setFunction(new Parabola());
        // With step -0.1 from -3, the parabola only rises to the left, so no extremum exists that
        // way and positive infinity is expected. The 10 second timeout fails the test if the
        // search loops instead of giving up.
        assertEquals(Double.POSITIVE_INFINITY, o.seekExtremeValueUnidir(-3, b, new BrentLocate(), -0.1, 2, 1e-8, 100));
        o.setFunction(hill);
        // The hill peaks at 2 and falls without bound on both sides, so no minimum exists in
        // either direction.
        assertEquals(Double.POSITIVE_INFINITY, o.seekExtremeValueBidir(-3, b, new BrentLocate(), 0.1, 1.6, 1e-8, 100));
      });
    }
  }

  @Test
  void accelBracketingWithALargeGrowthFactor() throws Exception {
    Optimization o = new Optimization(new Parabola());
    // A growth factor of 4 widens each step much faster than 1.6, and the wider bracket must still
    // hold the minimum at 2.
    assertEquals(2, o.seekExtremeValueUnidir(-3, new AccelBracketing(), new BrentLocate(), 0.1, 4, 1e-8, 100), 1e-6);
  }

  @Test
  void derivativeLocatorsFindAMaximumAndReachTheTolerance() throws Exception {
    Optimization o = new Optimization(new Sine());
    assertEquals(HALF_PI, o.seekExtremeValueUnidir(1, new AccelBracketing(), new BrentDerivLocate(), 0.1, 2, 1e-8, 100), 1e-7);
    // ascending bracket around -pi/2, and descending ones (leftward) around -pi/2 and pi/2
    assertEquals(-HALF_PI, o.seekExtremeValueUnidir(-3, new AccelBracketing(), new CubicDerivLocate(), 0.1, 2, 1e-8, 100), 1e-7);
    // Negative steps search leftward. From -1 the first extremum to the left is the minimum at
    // -pi/2, and from 3 it is the maximum at pi/2.
    assertEquals(-HALF_PI, o.seekExtremeValueUnidir(-1, new AccelBracketing(), new CubicDerivLocate(), -0.1, 2, 1e-8, 100), 1e-7);
    assertEquals(HALF_PI, o.seekExtremeValueUnidir(3, new AccelBracketing(), new CubicDerivLocate(), -0.1, 2, 1e-8, 100), 1e-7);
  }

  @Test
  void parabolicBracketingDoesNotSkipTheNearestMaximum() throws Exception {
    Optimization o = new Optimization(new Sine());
    // From -0.7 the nearest extremum to the right is the maximum at pi/2. Landing on the next
    // maximum, at 5pi/2, would mean the bracket jumped past it.
    assertEquals(HALF_PI, o.seekExtremeValueUnidir(-0.7, new ParabolicBracketing(), new BrentLocate(), 0.1, 2, 1e-8, 100), 1e-6);
  }
}
