package syvodex.lib.math.optimization;

import java.io.Serializable;

/**
 * <p>This class groups a set of methods that permit the <i>seeking
 * of extremes</i> (maxima and minima) of <tt>Function</tt>s.</p>
 *
 * <p>The methods are classified according to the required type of
 * function (i.e. <i>derivatives</i> are not required for both
 * <tt>seekNextExtreme()</tt> and <tt>globalExtreme()</tt> but
 * {@link Derivative} is needed for <tt>seekNextExtremeDeriv()</tt>
 * and <tt>globalExtremeDeriv()</tt>) and are also classified
 * according to whether they are for finding the next extreme (local
 * inspection) or the global extreme over an interval (global
 * inspection).</p>
 *
 * <p>The function for which the extremes are being sought is
 * provided through the constructor or the
 * {@link #setFunction(GenericFunction)} method. The function type
 * must fit the method used (e.g. a <code>multidimensional</code>
 * method demands an <code>n-ary function</code> instead of a unary
 * one).</p>
 *
 * <p>There are two dimensions to be considered as specifying how the
 * search procedure will be carried out:
 * <ul>
 * <li>The specific <i>bracketing</i> algorithm to use, which is
 * supplied by instantiating the desired
 * {@link BracketingAlgorithm} class;</li>
 * <li>The specific <i>location</i> algorithm to use, which is
 * supplied by instantiating the desired
 * {@link LocateAlgorithm} class.</li>
 * </ul>
 *
 * <p>A <i>Bracket</i> is a triplet which can ascertain the presence
 * of at least a maximum or a minimum within it, under certain
 * general conditions of continuity. A Bracketing algorithm is, thus,
 * a technique to find such a three-uplet around a given initial
 * probing estimate.</p>
 *
 * <p>The methods <tt>seekNextExtreme()</tt>,
 * <tt>seekNextExtremeDeriv()</tt>, <tt>globalExtreme()</tt> and
 * <tt>globalExtremeDeriv()</tt> provide default values for both these
 * parameters.</p>
 *
 * <h2> Bracketing algorithms </h2>
 *
 * <dl>
 * <dt>{@link AccelBracketing}</dt>
 * <dd>Accelerated bracketing algorithm.</dd>
 *
 * <dt>{@link AccelDerivBracketing}</dt>
 * <dd>Accelerated derivative zero bracketing algorithm.</dd>
 *
 * <dt>{@link ParabolicBracketing}</dt>
 * <dd>Parabolic bracketing algorithm.</dd>
 *
 * <dt>{@link UniformBracketing}</dt>
 * <dd>Uniform bracketing algorithm.</dd>
 *
 * <dt>{@link SavedBracketing}</dt>
 * <dd>Search by bracket saving.</dd>
 *
 * <dt>{@link UnfoldBracketing}</dt>
 * <dd>Search by bracket unfolding.</dd>
 * </dl>
 *
 * <h2> Location algorithms </h2>
 *
 * <p>The location algorithms return a single point which is
 * supposed (depending on the magnitude of the desired tolerance) to
 * be the zero of the derivative of the function under consideration.
 * </p>
 *
 * <dl>
 * <dt>{@link CubicDerivLocate}</dt>
 * <dd>Cubic spline location algorithm.</dd>
 *
 * <dt>{@link LinearLocate}</dt>
 * <dd>Linear location algorithm.</dd>
 *
 * <dt>{@link BrentLocate}</dt>
 * <dd>Brent's algorithm.</dd>
 *
 * <dt>{@link BisectionDerivLocate}</dt>
 * <dd>Bisection algorithm.</dd>
 *
 * <dt>{@link RegulaFalsiDerivLocate}</dt>
 * <dd>Regula-Falsi location algorithm.</dd>
 *
 * <dt>{@link SecantDerivLocate}</dt>
 * <dd>Secant location algorithm.</dd>
 *
 * <dt>{@link BrentDerivLocate}</dt>
 * <dd>Brent's algorithm for zeroes of the derivative.</dd>
 * </dl>
 *
 * <p>The number of method invocations of this demo version is
 * limited per Virtual Machine instance.</p>
 *
 * @see Extremum
 * @see BracketingAlgorithm
 * @see AccelBracketing
 * @see ParabolicBracketing
 * @see UnfoldBracketing
 * @see SavedBracketing
 * @see UniformBracketing
 * @see LocateAlgorithm
 * @see CubicDerivLocate
 * @see LinearLocate
 * @see BrentLocate
 * @see BisectionDerivLocate
 * @see RegulaFalsiDerivLocate
 * @see SecantDerivLocate
 * @see BrentDerivLocate
 * @see GenericFunction
 * @see Function
 * @see NDimFunction
 * @see Derivative
 * @see SafeFunction
 *
 */

public class Optimization implements Serializable {

  /**
   * Every public method delegates to this object after charging one call to the shared budget.
   */
  private OptimizationImplementation reference = null;

// CONSTRUCTORS

/**
 * Build a new optimizer, without specifying the function to
 * analyze.
 */
  public Optimization()
  {
    // Constructors do not call payUp, so creating instances uses no budget.
    reference = new OptimizationImplementation();
  }

/**
 * Build a new optimizer with specified function to analyze (of
 * {@link GenericFunction} type only).
 */
  public Optimization(GenericFunction function)
  {
    reference = new OptimizationImplementation(function);
  }

// METHODS

/**
 * Replace the function being analyzed by the one in argument.
 *
 * @param function The function to inspect.
 */
  public void setFunction(GenericFunction function) throws OptimizationDemoException
  {
    // The call is charged before delegating, even if the delegated method then throws.
    payUp();
    reference.setFunction(function);
  }

/**
 * Returns the approximate abscissa of a local extreme of a
 * <b>Function</b> by means of <i>bracketing</i> and <i>location</i>
 * algorithms.
 *
 * @param x0 Desired extreme's approximate location (used as
 * bracketing startpoint)
 * @param bracketing A <tt>BracketingAlgorithm</tt> choice
 * @param locate A <tt>LocateAlgorithm</tt> choice
 * @param step Expected length for typical search intervals
 * @param extstep Maximum expected excursion amplitude in any search
 * intervals
 * @param tol Desired accuracy for the extreme's abscissa
 * @param maxiter Maximum number of iterations
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return The abscissa of the local extreme, or positive infinity
 * if no bracket was found
 */
  public double seekExtremeValueUnidir(double x0,
                                       BracketingAlgorithm bracketing,
                                       LocateAlgorithm locate,
                                       double step,
                                       double extstep,
                                       double tol,
                                       int maxiter)
                         throws TooManyIterationsException,
                                InvalidFunctionException,
                                OptimizationException,
                                OptimizationDemoException
  {
    payUp();
    return reference.seekExtremeValueUnidir(x0,bracketing,locate,step,extstep,tol,maxiter);
  }

/**
 * Returns the approximate abscissa of a local extreme of a
 * <b>Function</b> by means of <i>bracketing</i> and <i>location</i>
 * algorithms together with the extreme's nature.
 *
 * @param x0 Desired extreme's approximate location (used as
 * bracketing startpoint)
 * @param bracketing A <tt>BracketingAlgorithm</tt> choice
 * @param locate A <tt>LocateAlgorithm</tt> choice
 * @param step Expected length for typical search intervals
 * @param extstep Maximum expected excursion amplitude in any search
 * intervals
 * @param tol Desired accuracy for the extreme's abscissa
 * @param maxiter Maximum number of iterations
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return An <tt>Extremum</tt> holding the type and abscissa of the
 * local extreme
 */
  public Extremum seekExtremeUnidir(double x0,
                                    BracketingAlgorithm bracketing,
                                    LocateAlgorithm locate,
                                    double step,
                                    double extstep,
                                    double tol,
                                    int maxiter)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException,
                         OptimizationDemoException
  {
    payUp();
    return reference.seekExtremeUnidir(x0,bracketing,locate,step,extstep,tol,maxiter);
  }

/**
 * Equivalent to <tt>seekExtremeValueUnidir()</tt>, but uses
 * bidirectional bracketing.
 *
 * @param x0 Desired extreme's approximate location (used as
 * bracketing startpoint)
 * @param bracketing A <tt>BracketingAlgorithm</tt> choice
 * @param locate A <tt>LocateAlgorithm</tt> choice
 * @param step Expected length for typical search intervals
 * @param extstep Maximum expected excursion amplitude in any search
 * intervals
 * @param tol Desired accuracy for the extreme's abscissa
 * @param maxiter Maximum number of iterations
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return The abscissa of the local extreme, or positive infinity
 * if no bracket was found
 */
  public double seekExtremeValueBidir(double x0,
                                      BracketingAlgorithm bracketing,
                                      LocateAlgorithm locate,
                                      double step,
                                      double extstep,
                                      double tol,
                                      int maxiter)
                         throws TooManyIterationsException,
                                InvalidFunctionException,
                                OptimizationException,
                                OptimizationDemoException
  {
    payUp();
    return reference.seekExtremeValueBidir(x0,bracketing,locate,step,extstep,tol,maxiter);
  }

/**
 * Returns an approximation to a local minimum of an
 * <b>NDimFunction</b> by means of the Nelder-Mead algorithm.
 *
 * @param point Starting point; overwritten with the result
 * @param tol Relative tolerance on the function's values
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return A local extreme point of the <b>NDimFunction</b>
 */
  public double[] multiNelderMead(double[] point,
                                  double tol)
             throws TooManyIterationsException,
                    OptimizationException,
                    InvalidFunctionException,
                    OptimizationDemoException
  {
    payUp();
    return reference.multiNelderMead(point, tol);
  }

/**
 * Returns an approximation to a local minimum of an
 * <b>NDimFunction</b> by means of Powell's algorithm.
 *
 * @param point Starting point
 * @param directions Matrix whose columns are the (linearly
 * independent) search directions
 * @param bracketing A <tt>BracketingAlgorithm</tt> choice
 * @param locate A <tt>LocateAlgorithm</tt> choice
 * @param step Expected length for typical search intervals
 * @param extstep Maximum expected excursion amplitude in any search
 * intervals
 * @param tol Desired accuracy for the line searches
 * @param maxiter Maximum number of iterations
 * @param ftol Relative decrease of the function's value used as
 * stopping criterion
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return A local extreme point of the <b>NDimFunction</b>
 */
  public double[] multiPowell(double[] point,
                              double[][] directions,
                              BracketingAlgorithm bracketing,
                              LocateAlgorithm locate,
                              double step,
                              double extstep,
                              double tol,
                              int maxiter,
                              double ftol)
             throws TooManyIterationsException,
                    InvalidFunctionException,
                    OptimizationException,
                    OptimizationDemoException
  {
    payUp();
    return reference.multiPowell(point,directions,bracketing,locate,step,extstep,tol,maxiter,ftol);
  }

/**
 * Returns an approximation to a local minimum of a
 * <b>Gradient</b> by means of the steepest descent algorithm.
 *
 * @param point Starting point
 * @param bracketing A <tt>BracketingAlgorithm</tt> choice
 * @param locate A <tt>LocateAlgorithm</tt> choice
 * @param step Expected length for typical search intervals
 * @param extstep Maximum expected excursion amplitude in any search
 * intervals
 * @param tol Desired accuracy for the line searches
 * @param maxiter Maximum number of iterations
 * @param ftol Relative change of the function's value used as
 * stopping criterion
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return A local extreme point of the <b>Gradient</b>
 */
  public double[] multiDerivSteepestDescent(double[] point,
                                            BracketingAlgorithm bracketing,
                                            LocateAlgorithm locate,
                                            double step,
                                            double extstep,
                                            double tol,
                                            int maxiter,
                                            double ftol)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException,
                         OptimizationDemoException
  {
    payUp();
    return reference.multiDerivSteepestDescent(point,bracketing,locate,step,extstep,tol,maxiter,ftol);
  }

/**
 * Returns an approximation to a local minimum of a
 * <b>Gradient</b> by means of the Davidon-Fletcher-Powell algorithm.
 *
 * @param point Starting point
 * @param bracketing A <tt>BracketingAlgorithm</tt> choice
 * @param locate A <tt>LocateAlgorithm</tt> choice
 * @param step Expected length for typical search intervals
 * @param extstep Maximum expected excursion amplitude in any search
 * intervals
 * @param tol Desired accuracy for the line searches
 * @param maxiter Maximum number of iterations
 * @param ftol Relative change of the function's value used as
 * stopping criterion
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return A local extreme point of the <b>Gradient</b>
 */
  public double[] multiDerivFletcherPowell(double[] point,
                                           BracketingAlgorithm bracketing,
                                           LocateAlgorithm locate,
                                           double step,
                                           double extstep,
                                           double tol,
                                           int maxiter,
                                           double ftol)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException,
                         OptimizationDemoException
  {
    payUp();
    return reference.multiDerivFletcherPowell(point,bracketing,locate,step,extstep,tol,maxiter,ftol);
  }

/**
 * Returns an approximation to a local minimum of a
 * <b>Gradient</b> by means of the Broyden-Fletcher-Goldfarb-Shanno
 * algorithm.
 *
 * @param point Starting point
 * @param bracketing A <tt>BracketingAlgorithm</tt> choice
 * @param locate A <tt>LocateAlgorithm</tt> choice
 * @param step Expected length for typical search intervals
 * @param extstep Maximum expected excursion amplitude in any search
 * intervals
 * @param tol Desired accuracy for the line searches
 * @param maxiter Maximum number of iterations
 * @param ftol Relative change of the function's value used as
 * stopping criterion
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return A local extreme point of the <b>Gradient</b>
 */
  public double[] multiDerivBFGS(double[] point,
                                 BracketingAlgorithm bracketing,
                                 LocateAlgorithm locate,
                                 double step,
                                 double extstep,
                                 double tol,
                                 int maxiter,
                                 double ftol)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException,
                         OptimizationDemoException
  {
    payUp();
    return reference.multiDerivBFGS(point,bracketing,locate,step,extstep,tol,maxiter,ftol);
  }

/**
 * Returns an approximation to a local minimum of a
 * <b>Gradient</b> by means of the Polak-Riviere algorithm.
 *
 * @param point Starting point
 * @param bracketing A <tt>BracketingAlgorithm</tt> choice
 * @param locate A <tt>LocateAlgorithm</tt> choice
 * @param step Expected length for typical search intervals
 * @param extstep Maximum expected excursion amplitude in any search
 * intervals
 * @param tol Desired accuracy for the line searches
 * @param maxiter Maximum number of iterations
 * @param ftol Relative change of the function's value used as
 * stopping criterion
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return A local extreme point of the <b>Gradient</b>
 */
  public double[] multiDerivPolakRiviere(double[] point,
                                         BracketingAlgorithm bracketing,
                                         LocateAlgorithm locate,
                                         double step,
                                         double extstep,
                                         double tol,
                                         int maxiter,
                                         double ftol)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException,
                         OptimizationDemoException
  {
    payUp();
    return reference.multiDerivPolakRiviere(point,bracketing,locate,step,extstep,tol,maxiter,ftol);
  }

/**
 * Returns an approximation to a local minimum of a
 * <b>Gradient</b> by means of the Fletcher-Reeves algorithm.
 *
 * @param point Starting point
 * @param bracketing A <tt>BracketingAlgorithm</tt> choice
 * @param locate A <tt>LocateAlgorithm</tt> choice
 * @param step Expected length for typical search intervals
 * @param extstep Maximum expected excursion amplitude in any search
 * intervals
 * @param tol Desired accuracy for the line searches
 * @param maxiter Maximum number of iterations
 * @param ftol Relative change of the function's value used as
 * stopping criterion
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return A local extreme point of the <b>Gradient</b>
 */
  public double[] multiDerivFletcherReeves(double[] point,
                                           BracketingAlgorithm bracketing,
                                           LocateAlgorithm locate,
                                           double step,
                                           double extstep,
                                           double tol,
                                           int maxiter,
                                           double ftol)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException,
                         OptimizationDemoException
  {
    payUp();
    return reference.multiDerivFletcherReeves(point,bracketing,locate,step,extstep,tol,maxiter,ftol);
  }

/**
 * Returns an approximation to a local minimum of a linearly
 * constrained <b>Gradient</b> by means of a modification of Rosen's
 * projection algorithm.
 *
 * @param point Feasible starting point
 * @param constraints Rows of the general constraints
 * <tt>constraints[i] . x >= bounds[i]</tt>
 * @param bounds Right-hand sides of the general constraints
 * @param constrained_vars Indices of the coordinates having simple
 * lower bounds
 * @param cs_bounds Simple lower bounds of those coordinates
 * @param tol Desired accuracy
 *
 * @exception OptimizationException
 *   The starting point is not feasible, the function type is not
 *   supported, or the function and its gradient disagree
 *
 * @return A local extreme point of the constrained <b>Gradient</b>
 */
  public double[] multiDerivLinearConstraintRosen(double[] point,
						  double[][] constraints,
						  double[] bounds,
						  int[] constrained_vars,
						  double[] cs_bounds,
						  double tol)
                  throws OptimizationException,
			 OptimizationDemoException
  {

    payUp();
    return reference.multiDerivLinearConstraintRosen(point,constraints,bounds,constrained_vars,cs_bounds,tol);
  }

/**
 * Returns an approximation to a global minimum of an
 * <b>NDimFunction</b> by means of the polytope algorithm combined
 * with simulated annealing.
 *
 * @param point Starting point
 * @param steps Number of annealing steps
 * @param temperature Initial temperature
 * @param exponent Exponent of the annealing schedule
 * @param spread Amplitude of the random initial simplex around the
 * starting point
 * @param tol Relative tolerance on the function's values
 * @param iter Number of function evaluations per annealing step
 *
 * @return The best point found
 */
  public double[] multiGlobalAnnealing(double[] point,
				       int steps,
				       double temperature,
				       double exponent,
				       double spread,
				       double tol,
				       int iter)
		  throws OptimizationException,
			 OptimizationDemoException
  {
    payUp();
    return reference.multiGlobalAnnealing(point,steps,temperature,exponent,spread,tol,iter);
  }

/**
 * Returns the abscissa of the <u>nearest</u> extreme of the
 * <b>Function</b> to the right of a given position, using the
 * default bracketing and location algorithms.
 *
 * @param direction <tt>1</tt> or <tt>-1</tt>, selecting the kind of
 * extreme
 * @param hereposition Starting point for the search
 * @param step Search resolution
 * @param max_iter Maximum number of iterations
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return Position of the <u>nearest</u> extreme
 */
  public double seekNextExtreme(int direction,
                                double hereposition,
                                double step,
                                int max_iter)
                throws TooManyIterationsException,
                       InvalidFunctionException,
                       OptimizationException,
                       OptimizationDemoException
  {
    payUp();
    return reference.seekNextExtreme(direction,hereposition,step,max_iter);
  }

/**
 * Returns the abscissa of the <u>nearest</u> extreme of the
 * <b>Function</b> to the right of a given position.
 *
 * @param direction <tt>1</tt> or <tt>-1</tt>, selecting the kind of
 * extreme
 * @param hereposition Starting point for the search
 * @param step Search resolution
 * @param bracketing <tt>BracketingAlgorithm</tt> choices
 * @param locate <tt>LocateAlgorithm</tt> choices
 * @param max_iter Maximum number of iterations
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return Position of the <u>nearest</u> extreme
 */
  public double seekNextExtreme(int direction,
                                double hereposition,
                                double step,
                                BracketingAlgorithm[] bracketing,
                                LocateAlgorithm[] locate,
                                int max_iter)
                throws TooManyIterationsException,
                       InvalidFunctionException,
                       OptimizationException,
                       OptimizationDemoException
  {
    payUp();
    return reference.seekNextExtreme(direction,hereposition,step,bracketing,locate,max_iter);
  }

/**
 * Returns the abscissa of the <u>nearest</u> extreme of a
 * <b>Derivative</b> to the right of a given position, using the
 * default bracketing and location algorithms.
 *
 * @param direction <tt>1</tt> or <tt>-1</tt>, selecting the kind of
 * extreme
 * @param hereposition Starting point for the search
 * @param step Search resolution
 * @param max_iter Maximum number of iterations
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return Position of the <u>nearest</u> extreme
 */
  public double seekNextExtremeDeriv(int direction,
                                     double hereposition,
                                     double step,
                                     int max_iter)
                throws TooManyIterationsException,
                       InvalidFunctionException,
                       OptimizationException,
                       OptimizationDemoException
  {
    payUp();
    return reference.seekNextExtremeDeriv(direction,hereposition,step,max_iter);
  }

/**
 * Returns the abscissa of the <u>nearest</u> extreme of a
 * <b>Derivative</b> to the right of a given position.
 *
 * @param direction <tt>1</tt> or <tt>-1</tt>, selecting the kind of
 * extreme
 * @param hereposition Starting point for the search
 * @param step Search resolution
 * @param bracketing <tt>BracketingAlgorithm</tt> choices
 * @param locate <tt>LocateAlgorithm</tt> choices
 * @param max_iter Maximum number of iterations
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return Position of the <u>nearest</u> extreme
 */
  public double seekNextExtremeDeriv(int direction,
                                     double hereposition,
                                     double step,
                                     BracketingAlgorithm[] bracketing,
                                     LocateAlgorithm[] locate,
                                     int max_iter)
                throws TooManyIterationsException,
                       InvalidFunctionException,
                       OptimizationException,
                       OptimizationDemoException
  {
    payUp();
    return reference.seekNextExtremeDeriv(direction,hereposition,step,bracketing,locate,max_iter);
  }

/**
 * Returns the abscissa of the <u>global</u> extreme of a
 * <b>Derivative</b> over a range of arguments, using the default
 * bracketing and location algorithms.
 *
 * @param direction <tt>1</tt> or <tt>-1</tt>, selecting the kind of
 * extreme
 * @param low Left limit of search region
 * @param up Right limit of search region
 * @param partitions Number of segments of the search region
 * @param epsilon Search resolution
 * @param max_iter Maximum number of iterations
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return Position of the <u>global</u> extreme
 */
  public double globalExtremeDeriv(int direction,
                                   double low,
                                   double up,
                                   int partitions,
                                   double epsilon,
                                   int max_iter)
                throws InvalidFunctionException,
                       TooManyIterationsException,
                       OptimizationException,
                       OptimizationDemoException
  {
    payUp();
    return reference.globalExtremeDeriv(direction,low,up,partitions,epsilon,max_iter);
  }

/**
 * Returns the abscissa of the <u>global</u> extreme of a
 * <b>Derivative</b> over a range of arguments.
 *
 * @param direction <tt>1</tt> or <tt>-1</tt>, selecting the kind of
 * extreme
 * @param low Left limit of search region
 * @param up Right limit of search region
 * @param partitions Number of segments of the search region
 * @param extstep Search resolution
 * @param bracketing <tt>BracketingAlgorithm</tt> choices
 * @param locate <tt>LocateAlgorithm</tt> choices
 * @param max_iter Maximum number of iterations
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return Position of the <u>global</u> extreme
 */
  public double globalExtremeDeriv(int direction,
                                   double low,
                                   double up,
                                   int partitions,
                                   double extstep,
                                   BracketingAlgorithm[] bracketing,
                                   LocateAlgorithm[] locate,
                                   int max_iter)
                throws InvalidFunctionException,
                       TooManyIterationsException,
                       OptimizationException,
                       OptimizationDemoException
  {
    payUp();
    return reference.globalExtremeDeriv(direction,low,up,partitions,extstep,bracketing,locate,max_iter);
  }

/**
 * Returns the abscissa of the <u>global</u> extreme of the
 * <b>Function</b> over a range of arguments, using the default
 * bracketing and location algorithms.
 *
 * @param direction <tt>1</tt> or <tt>-1</tt>, selecting the kind of
 * extreme
 * @param low Left limit of search region
 * @param up Right limit of search region
 * @param partitions Number of segments of the search region
 * @param epsilon Search resolution
 * @param max_iter Maximum number of iterations
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return Position of the <u>global</u> extreme
 */
  public double globalExtreme(int direction,
                              double low,
                              double up,
                              int partitions,
                              double epsilon,
                              int max_iter)
                throws InvalidFunctionException,
                       TooManyIterationsException,
                       OptimizationException,
                       OptimizationDemoException
  {
    payUp();
    return reference.globalExtreme(direction,low,up,partitions,epsilon,max_iter);
  }

/**
 * Returns the abscissa of the <u>global</u> extreme of the
 * <b>Function</b> over a range of arguments.
 *
 * @param direction <tt>1</tt> or <tt>-1</tt>, selecting the kind of
 * extreme
 * @param low Left limit of search region
 * @param up Right limit of search region
 * @param partitions Number of segments of the search region
 * @param extstep Search resolution
 * @param bracketing <tt>BracketingAlgorithm</tt> choices
 * @param locate <tt>LocateAlgorithm</tt> choices
 * @param max_iter Maximum number of iterations
 *
 * @exception TooManyIterationsException
 *   Too many iterations were needed to complete the computation
 *
 * @return Position of the <u>global</u> extreme
 */
  public double globalExtreme(int direction,
                              double low,
                              double up,
                              int partitions,
                              double extstep,
                              BracketingAlgorithm[] bracketing,
                              LocateAlgorithm[] locate,
                              int max_iter)
                throws InvalidFunctionException,
                       TooManyIterationsException,
                       OptimizationException,
                       OptimizationDemoException
  {
    payUp();
    return reference.globalExtreme(direction,low,up,partitions,extstep,bracketing,locate,max_iter);
  }

/**
 * Holds the function under analysis in f. The line searches temporarily replace f with
 * one-dimensional adapters, so f cannot be assumed to keep its value during a call.
 */
private static class OptimizationImplementation implements Serializable
{
  private GenericFunction f = null;
  /**
   * Positive infinity is the no-bracket result and the starting value for nearest-bracket scans.
   */
  private double INF = Double.POSITIVE_INFINITY;

  public OptimizationImplementation() {
    f = null;
  }
  /**
   * The constructor and setFunction accept any object; a null argument is stored as null.
   */
  public OptimizationImplementation(Object function) {
    f = retrieveDeliveryAsGenericFunction(function);
  }
  public void setFunction(Object function) {
    f = retrieveDeliveryAsGenericFunction(function);
  }

  public GenericFunction retrieveDeliveryAsGenericFunction(Object function) {
    // This is a plain cast. The algorithms later cast f to the interface they need and report a
    // mismatch as OptimizationException.
    return (GenericFunction) function;
  }

  /* Unidimensional methods (Function variant) */

  public double seekExtremeValueUnidir(double x0,
                                       BracketingAlgorithm bracketing,
                                       LocateAlgorithm locate,
                                       double step,
                                       double extstep,
                                       double tol,
                                       int maxiter)
                throws TooManyIterationsException,
                       InvalidFunctionException,
                       OptimizationException
  {
    try {
          Bracket bracket = bracketing.bracketUnidir(x0, (Function) f, step, extstep);
          // Positive infinity signals that no bracket was found; callers filter it out with their
          // < INF tests.
          if (bracket == null) return INF;
          else {
                 return locate.locate(bracket, (Function) f, tol, maxiter);
               }
        }
    catch(ClassCastException e) {
      // This also catches a ClassCastException raised inside the bracketing or location code,
      // which is reported with the same message.
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }
  }

  public Extremum seekExtremeUnidir(double x0,
                                    BracketingAlgorithm bracketing,
                                    LocateAlgorithm locate,
                                    double step,
                                    double extstep,
                                    double tol,
                                    int maxiter)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException {
    try {
          Bracket bracket = bracketing.bracketUnidir(x0, (Function) f, step, extstep);
          Extremum extremum = new Extremum();
          if (bracket != null)
          {
            // The type comes from the bracket and the value from the location step.
            extremum.type = bracket.extremeType();
            extremum.value = locate.locate(bracket, (Function) f, tol, maxiter);
          }
          else {
                 // No bracket was found: type 0 and value positive infinity.
                 extremum.type = 0;
                 extremum.value = INF;
               }
          return extremum;
        }
    catch(ClassCastException e) {
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }
  }

  public double seekExtremeValueBidir(double x0,
                                      BracketingAlgorithm bracketing,
                                      LocateAlgorithm locate,
                                      double step,
                                      double extstep,
                                      double tol,
                                      int maxiter)
         throws TooManyIterationsException,
                InvalidFunctionException,
                OptimizationException
  {
    try {
          Bracket bracket = bracketing.bracketBidir(x0, (Function) f, step, extstep);
          if (bracket == null) return INF;
          else {
                 return locate.locate(bracket, (Function) f, tol, maxiter);
               }
        }
    catch(ClassCastException e) {
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }
  }

  /* Line searches along an n-dimensional direction */

  // line optimization for any n-dimensional direction
  private double[] lineOptimizeUnidir(double[] xproj,
                                      NDimFunction f,
                                      double[] direction,
                                      int n,
                                      BracketingAlgorithm bracketing,
                                      LocateAlgorithm locate,
                                      double step,
                                      double extstep,
                                      double tol,
                                      int bracketing_iter)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException
  {
    double largest = 0.0;
    double[] dir = new double[n];
    double[] c1 = new double[n];

    // largest is the largest absolute component, and dir is the direction rescaled so that
    // component has magnitude step. Direction (2, -4) with step 0.5 gives dir (0.25, -0.5).
    for (int i = 0; i <= n - 1; i++)
      if(Math.abs(direction[i]) > largest) {
        largest = Math.abs(direction[i]);
      }

    for (int i = 0; i <= n - 1; i++)
      dir[i] = step*direction[i]/largest;

    // build an "ad hoc" implementation of Function
    class Implementor implements Function
    {
      /**
       * The adapter keeps its own copy of dir and evaluates g(r) = f(xproj + r*s).
       */
      double[] s = new double[n];

      public Implementor(double[] direction) {
        System.arraycopy(direction, 0, s, 0, n);
      }

      /**
       * Inside the adapter, f is the NDimFunction parameter, which shadows the field. Evaluation
       * therefore reaches the caller's function, not the adapter sitting in this.f.
       */
      public double getValueAt(double r) throws Exception
      {
        double x[] = new double[n];

        for (int i = 0; i <= n - 1; i++) {
           x[i] = xproj[i] + r*s[i];
           x[i] = SafeFunction.safeConvert(x[i]);
        }
        double y = f.getValueAtVector(x);
        // A NaN value is reported as InvalidFunctionException carrying the point, so bracketing
        // never compares against NaN.
        if(Double.isNaN(y)) throw new InvalidFunctionException(y,x);
        return y;
      }

    }

    Implementor unidir = new Implementor(dir);
    // seekExtremeValueUnidir reads this.f, so the one-dimensional adapter is installed in the
    // field and the caller's function is kept in caller_function.
    GenericFunction caller_function = this.f;

    this.f = unidir;

    double x;
    try
    {
      // The search starts at r = 0, that is, at xproj itself.
      x = seekExtremeValueUnidir(0.0, bracketing, locate, step, extstep, tol, bracketing_iter);
    }
    catch(TooManyIterationsException e) {
      // The caller's function is put back before the iteration-limit exception is rethrown, with
      // the partial abscissa turned into a point.
      this.f = caller_function;
      x = e.getPartialResultDouble();
      for(int i = 0; i <= n-1; i++) c1[i] = xproj[i] + x*dir[i];
      throw new TooManyIterationsException(c1);
    }

    this.f = caller_function;

    // x is the abscissa along dir. When no bracket was found, x is positive infinity and the
    // coordinates become infinite (NaN where dir is 0). The gradient methods test for infinite
    // coordinates.
    for(int i = 0; i <= n-1; i++) c1[i] = xproj[i] + x*dir[i]; // new point
    return c1;
  }

  // bidirectional line optimization for any n-dimensional direction
  private double[] lineOptimizeBidir(double[] xproj,
                                     NDimFunction f,
                                     double[] direction,
                                     int n,
                                     BracketingAlgorithm bracketing,
                                     LocateAlgorithm locate,
                                     double step,
				     double extstep,
                                     double tol,
                                     int bracketing_iter)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException
  {
    double largest = 0.0;
    double[] dir = new double[n];
    double[] c1 = new double[n];

    for (int i = 0; i <= n-1; i++)
      if(Math.abs(direction[i]) > largest) {
        largest = Math.abs(direction[i]);
      }

    for (int i = 0; i <= n-1; i++)
      dir[i] = step*direction[i]/largest;

    // build an "ad hoc" implementation of Function
    class Implementor implements Function
    {
      double[] s = new double[n];

      public Implementor(double[] direction) {
        System.arraycopy(direction, 0, s, 0, n);
      }

      public double getValueAt(double r) throws Exception
      {
        double x[] = new double[n];

        for (int i = 0; i <= n-1; i++) {
           x[i] = xproj[i] + r*s[i];
           x[i] = SafeFunction.safeConvert(x[i]);
        }
        double y = f.getValueAtVector(x);
        if(Double.isNaN(y)) throw new InvalidFunctionException(y,x);
        return y;
      }

    }

    Implementor unidir = new Implementor(dir);
    GenericFunction caller_function = this.f;

    this.f = unidir;

    double x;
    try
    {
      x = seekExtremeValueBidir(0.0, bracketing, locate, step, extstep, tol, bracketing_iter);
    }
    catch(TooManyIterationsException e) {
      x = e.getPartialResultDouble();
      for(int i = 0; i <= n-1; i++) {
	// A zero direction component keeps its coordinate unchanged, so an infinite x cannot turn it
	// into NaN through 0 * infinity.
	if(dir[i]==0.0) c1[i] = xproj[i];
	else c1[i] = xproj[i] + x*dir[i];
      }
      throw new TooManyIterationsException(c1);
    }
    finally { this.f = caller_function; }

    for(int i = 0; i <= n-1; i++) {
      if(dir[i]==0.0) c1[i] = xproj[i]; // new point
      else c1[i] = xproj[i] + x*dir[i];
    }
    return c1;
  }

  // bidirectional line optimization for any n-dimensional direction
  private double[] lineDerivOptimizeBidir(double[] xproj,
                                          Gradient f,
                                          double[] direction,
                                          int n,
                                          BracketingAlgorithm bracketing,
                                          LocateAlgorithm locate,
                                          double step,
				          double extstep,
                                          double tol,
                                          int bracketing_iter)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException
  {
    double largest = 0.0;
    double[] dir = new double[n];
    double[] c1 = new double[n];

    for (int i = 0; i <= n-1; i++)
      if(Math.abs(direction[i]) > largest) {
        largest = Math.abs(direction[i]);
      }

    for (int i = 0; i <= n-1; i++)
      dir[i] = step*direction[i]/largest;

    // build an "ad hoc" implementation of Derivative in any direction
    class DerivImplementor implements Derivative
    {
      double[] s = new double[n];

      public DerivImplementor(double[] direction) {
        System.arraycopy(direction, 0, s, 0, n);
      }

      public double getValueAt(double r) throws Exception
      {
        double x[] = new double[n];

        for (int i = 0; i <= n-1; i++)
        {
           x[i] = xproj[i] + r*s[i];
           x[i] = SafeFunction.safeConvert(x[i]);
        }
        double y = f.getValueAtVector(x);
        if(Double.isNaN(y)) throw new InvalidFunctionException(y,x);
        return y;
      }

      public double getDerivativeAt(double r) throws InvalidFunctionException
      {
        double x[] = new double[n];

        for(int i = 0; i <= n-1; i++)
        {
          x[i] = xproj[i] + r*s[i];
        }
        double[] dy = null;
        try {
          dy = f.getGradientAtVector(x);
        }
        catch(Exception e) {}
        double resp = 0.0;
        for(int i = 0; i <= n-1; i++) {
	  resp  += dy[i]*s[i];
          if(Double.isNaN(dy[i])) throw new InvalidFunctionException(dy,x);
        }
        if(Double.isNaN(resp)) return Double.MAX_VALUE;
        return resp;
      }
    }

    DerivImplementor unidir = new DerivImplementor(dir);
    GenericFunction caller_function = this.f;

    this.f = unidir;

    double x;
    try
    {
      x = seekExtremeValueBidir(0.0, bracketing, locate, step, extstep, tol, bracketing_iter);
    }
    catch(TooManyIterationsException e) {
      x = e.getPartialResultDouble();
      for(int i = 0; i <= n-1; i++) c1[i] = xproj[i] + x*dir[i];
      throw new TooManyIterationsException(c1);
    }
    finally { this.f = caller_function; }

    for(int i = 0; i <= n-1; i++) c1[i] = xproj[i] + x*dir[i]; // new point
    return c1;
  }

  // Generic optimization methods

  // Nelder-Mead optim. algorithm on NDimFunction contexts
  public double[] multiNelderMead(double[] point,
                                  double tol)
         throws TooManyIterationsException,
                OptimizationException,
                InvalidFunctionException
  {
    int n = (point == null) ? 0 : point.length;

    NDimFunction ff;

    try {
      // Shifts the arguments so that the simplex routines can work with one-based vectors
      class ShiftedFunction implements NDimFunction
      {
        NDimFunction the_function;

        ShiftedFunction(NDimFunction the_function) {
          this.the_function = the_function;
        }

        /**
         * The simplex code indexes vectors from 1 and leaves element 0 unused. This wrapper drops
         * element 0 before calling the user's function.
         */
        public double getValueAtVector(double x[]) throws Exception {
          double y[] = new double[n];
          System.arraycopy(x, 1, y, 0, n);
          return the_function.getValueAtVector(y);
        }
      }
      // The cast happens here, inside the try, so an incompatible function is reported as
      // OptimizationException.
      ff = new ShiftedFunction((NDimFunction) f);
    }
    catch(ClassCastException e) {
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }

    // Rows 1..n+1 of p are the simplex vertices and columns 1..n their coordinates; row 0 and
    // column 0 are unused. y[j] is the value at vertex j.
    double[][] p = new double[n+2][n+1];
    double[] y = new double[n+2];
    double step = 1.0;

    // There is one pass per coordinate; the first starts from point, each later one from the
    // result of the pass before.
    int it = 1;
    do
    {
      for(int i = 1; i <= n; i++) p[1][i] = point[i-1];
      try {
        y[1] = ff.getValueAtVector(p[1]);
      }
      catch(Exception e) {}
      if(Double.isNaN(y[1])) throw new InvalidFunctionException(y[1], p[1]);

      // Each further vertex offsets the base by step along one axis. For n = 2 and it = 1 the
      // simplex is (1,0), (2,0), (1,1).
      for(int j = 2; j <= n+1; j++)
      {
        for(int i = 1; i <= n; i++)
          if(j-1 == i) p[j][i] = p[1][i] + step;
          else         p[j][i] = p[1][i];
        try {
          y[j] = ff.getValueAtVector(p[j]);
        }
        catch(Exception e) {}
        if(Double.isNaN(y[j])) throw new InvalidFunctionException(y[j], p[j]);
      }
      // The real job is done in the next instruction call:
      amoeba(p,y,n,tol,ff);

      // point becomes the average of vertices 1..n. After amoeba, vertex 1 holds the coordinates
      // of the lowest vertex.
      for(int j = 0; j <= n-1; j++)
      {
        point[j] = 0.0;
        for(int i = 1; i <= n; i++) point[j] += p[i][j+1];
        point[j] /= n;
      }

      double func1 = 0.0;
      for(int j = 1; j <= n; j++) func1 += y[j];
      func1 = func1 / n;

      for(int j = 1; j <= n; j++) p[1][j] = point[j-1];
      y[1] = func1;
    } while(++it <= n);

    // A copy is returned; point itself holds the same values.
    return point.clone();
  }

  /**
   * This is a downhill simplex on one-based arrays with ndim+1 vertices. It stops when the
   * relative spread between the highest and lowest values drops below ftol, and throws after about
   * NMAX evaluations.
   */
  private double[][] amoeba(double[][] p, double[] y, int ndim, double ftol, NDimFunction f)
                     throws TooManyIterationsException,
                            InvalidFunctionException
  {
    int ihi, ilo, inhi, mpts = ndim+1;
    int nfunk = 0;
    double y0, ytry;

    // sum[k] is the sum of coordinate k over all vertices. It is kept in step with p so amotry can
    // form the centroid without summing again.
    double[] sum = new double[ndim+1];

    double rtol;

    for(int k = 1; k <= ndim; k++)
    {
      double sum0 = 0.0;
      for(int i = 1; i <= mpts; i++) sum0 += p[i][k];
      sum[k] = sum0;
    }

    while(true)
    {
      // Seeding ilo, ihi and inhi from the first two vertices guarantees that ihi and inhi differ
      // before the scan.
      ilo = 1;
      if(y[1] > y[2])
      {
        inhi = 2;
        ihi = 1;
      }
      else
      {
        inhi = 1;
        ihi = 2;
      }

      for(int i = 1; i <= mpts; i++)
      {
        if(y[i] <= y[ilo])
          ilo = i;

        if(y[i] > y[ihi])
        {
          inhi = ihi;
          ihi = i;
        }
        else if(y[i] > y[inhi] && i != ihi)
          inhi = i;
      }

      // This is the relative spread; for highest 1.01 and lowest 1.0 it is 2*0.01/2.01, about
      // 0.00995. TINY keeps the denominator nonzero when both values are 0.
      rtol = 2.0 * Math.abs(y[ihi] - y[ilo]) / (Math.abs(y[ihi]) + Math.abs(y[ilo]) + TINY);

      if(rtol < ftol)
      {
        // Only the coordinates are swapped, moving the lowest vertex's point into row 1.
        for(int i = 1; i <= ndim; i++)
        {
          y0 = p[1][i];
          p[1][i] = p[ilo][i];
          p[ilo][i] = y0;
        }
        return p;
      }

      // nfunk approximates the evaluation count. Each step is charged 2, one is given back when
      // only the reflection was evaluated, and a shrink adds ndim.
      if(nfunk >= NMAX) throw new TooManyIterationsException(p[1]);
      nfunk += 2;
      // Factor -1 reflects the highest vertex through the centroid of the others.
      ytry = amotry(p,y,sum,ndim,f,ihi,-1.0);

      // The reflection beat the best vertex, so a point twice as far out is tried.
      if(ytry <= y[ilo])
        amotry(p,y,sum,ndim,f,ihi,2.0);
      else if(ytry >= y[inhi])
      {
        // The reflection is still no better than the second highest, so a half-way contraction is
        // tried. If that is not below the old highest value, every vertex moves half way toward
        // the lowest.
        y0 = y[ihi];
        ytry = amotry(p,y,sum,ndim,f,ihi,0.5);
        if(ytry >= y0)
        {
          for(int i = 1; i <= mpts; i++)
          {
            if(i != ilo)
            {
              for(int j = 1; j <= ndim; j++)
              {
                // sum doubles as scratch for the new vertex, which is what gets evaluated. It is
                // rebuilt from p after the shrink.
                p[i][j] = sum[j] = 0.5 * (p[i][j] + p[ilo][j]);
              }
              try {
                y[i] = f.getValueAtVector(sum);
              }
              catch(Exception e) {}
              if(Double.isNaN(y[i])) throw new InvalidFunctionException(y[i],sum);
            }
          }
          nfunk += ndim;
          for(int i = 1; i <= ndim; i++)
          {
            double sum1 = 0.0;
            for(int j = 1; j <= mpts; j++) sum1 += p[j][i];
            sum[i] = sum1;
          }
        }
      }
      else nfunk--;
    }
  }

  private double amotry(double[][] p, double[] y, double[] psum, int ndim, NDimFunction f, int ihi, double fac)
                 throws InvalidFunctionException
  {
    // Because ytry starts as NaN, a function that throws leaves it NaN, and that is reported
    // below.
    double ytry = Double.NaN;
    double[] ptry = new double[ndim+1];
    // With fac1 = (1 - fac)/ndim and fac2 = fac1 - fac, ptry = (1 - fac)*centroid + fac*p[ihi],
    // where the centroid is over the other vertices. Example: vertices (0,0), (1,0), (0,1),
    // highest (1,0), fac = -1. Then psum = (1,1) and ptry = (1,1) - 2*(1,0) = (-1,1), the mirror
    // of (1,0) through (0,0.5).
    double fac1 = (1.0 - fac) / ndim;
    double fac2 = fac1 - fac;

    for(int i = 1; i <= ndim; i++) ptry[i] = psum[i] * fac1 - p[ihi][i] * fac2;
    try {
      ytry = f.getValueAtVector(ptry);
    }
    catch(Exception e) {}
    if(Double.isNaN(ytry)) throw new InvalidFunctionException(ytry,ptry);

    // The highest vertex is replaced only by a strictly lower value, and psum is adjusted by the
    // difference so it stays the coordinate sum.
    if(ytry < y[ihi])
    {
      y[ihi] = ytry;
      for(int i = 1; i <= ndim; i++)
      {
        psum[i] += ptry[i] - p[ihi][i];
        p[ihi][i] = ptry[i];
      }
      return ytry;
    }
    else return ytry;
  }

  /** Returns the norm of a given vector of accessed size */
  private double norm(double[] vec, int naccess)
  {
    double n = 0.0;
    for(int i = 0; i <= naccess-1; i++) n += vec[i]*vec[i];
    return Math.sqrt(n);
  }

  // Powell's multidimensional optimization Algorithm

  public double[] multiPowell(double[] p, double[][] xi,
                              BracketingAlgorithm bracketing,
                              LocateAlgorithm locate,
                              double step,
                              double extstep,
                              double tol, int maxiter, double ftol)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException
  {
    int n = 0;
    if(p != null) n = p.length;

    double fptt = Double.NaN;
    double[] pt = new double[n];
    double[] ptt = new double[n];
    double[] xit = new double[n];
    double fret = Double.NaN;
    double[] pc = new double[n];

    // pc is the working point; p is only read.
    for(int j = 0; j <= n-1; j++) pc[j] = p[j];

    NDimFunction function;

    try { function = (NDimFunction) this.f; }
    catch(ClassCastException e) {
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }

    try {
      fret = function.getValueAtVector(p);
    }
    catch(Exception e) {}

    for(int j = 0; j <= n-1; j++) pt[j] = pc[j];

    int iter = 1;

    while(true) {
      double fp = fret;
      int ibig = -1;
      double del = 0.0;

      for(int i = 0; i <= n-1; i++)
      {
        // Column i of xi is the i-th search direction.
        for(int j = 0; j <= n-1; j++)
          xit[j] = xi[j][i]; // column i is a search direction

        fptt = fret;

        double[] res;
        try {
          // Each line search gets 100 bracketing iterations. Hitting that limit just keeps the
          // partial point.
          res = lineOptimizeBidir(pc,function,xit,n,bracketing,locate,step,extstep,tol,100);
        }
        catch(TooManyIterationsException e) {
          res = e.getPartialResultArray();
        }

        try {
          fret = function.getValueAtVector(res);
        }
        catch(Exception e) {}

        for(int j = 0; j <= n-1; j++) pc[j] = res[j];

        // del and ibig record the direction that gave the largest single decrease in this sweep.
        if(fptt - fret > del)
        {
          del = fptt - fret;
          ibig = i;
        }
      }

      // This is a relative decrease test. For fp = 10 and fret = 9.9999 the left side is 0.0002,
      // which passes with ftol = 1e-4 (right side about 0.002). The 1e-25 term lets the test pass
      // when both values are 0.
      if(2.0 * (fp - fret) <= ftol*(Math.abs(fp) + Math.abs(fret)) + 1e-25) return pc;

      // iter starts at 1, so at most maxiter sweeps are made.
      if(iter == maxiter) throw new TooManyIterationsException(pc);

      // ptt extrapolates the sweep's net move once more, xit is that net move, and pt keeps the
      // start of the next sweep.
      for(int j = 0; j <= n-1; j++)
      {
        ptt[j] = 2.0 * pc[j] - pt[j];
        xit[j] = pc[j] - pt[j];
        pt[j] = pc[j];
      }

      try {
        fptt = function.getValueAtVector(ptt);
      }
      catch(Exception e) {}

      // This is Powell's criterion for adopting the averaged direction: the extrapolated point
      // must be lower and this inequality must hold.
      if(fptt < fp && 2.0 * (fp - 2.0 * fret + fptt) * (fp - fret - del) * (fp - fret - del) - del * (fp - fptt) * (fp - fptt) < 0.0)
      {
        double[] res;
        try {
          res = lineOptimizeBidir(pc,function,xit,n,bracketing,locate,step,extstep,tol,100);
        }
        catch(TooManyIterationsException e) {
          res = e.getPartialResultArray();
        }

        try {
          fret = function.getValueAtVector(res);
        }
        catch(Exception e) {}

        for(int j = 0; j <= n-1; j++) pc[j] = res[j];

        for(int j = 0; j <= n-1; j++)
        {
          // The direction of largest decrease is discarded: the last column takes its place and
          // the new direction goes last. The caller's directions array is changed in place. ibig
          // is -1 only when no line search lowered the value, and with ftol >= 0 the test above
          // has then already returned.
          xi[j][ibig] = xi[j][n-1];
          xi[j][n-1] = xit[j];
        }
      }

      iter++;
    }
  }

  /* Gradient based methods */

  public double[] multiDerivSteepestDescent(double[] p,
                                            BracketingAlgorithm bracketing,
                                            LocateAlgorithm locate,
                                            double step,
                                            double extstep,
                                            double tol, int maxiter, double ftol)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException
  {
    int n = 0;
    if(p != null) n = p.length;

    double[] pc = new double[n];
    double[] vec = new double[n];
    double[] h_0 = new double[n];
    double[] g_0 = null;
    double val = Double.NaN;
    int zero = 0;

    Gradient function;

    try { function = (Gradient) this.f; }
    catch(ClassCastException e) {
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }

    try {
      val = function.getValueAtVector(p);
    }
    catch(Exception e) {}

    for(int j = 0; j <= n-1; j++) pc[j] = p[j];

    int iter = 0;
    for(int j = 0; j <= n-1; j++) vec[j] = p[j];

    int stop = 0;

    try {
      g_0 = function.getGradientAtVector(vec);
    }
    catch(Exception e) {}

    do {
      iter++;

      // A zero gradient means the current point is stationary, and it is returned as is.
      if(norm(g_0,n) == 0.0) return pc;
      // The gradient is negated in place and used as the search direction.
      for(int j = 0; j <= n-1; j++) g_0[j] = -g_0[j];

      try {
        pc = lineDerivOptimizeBidir(vec,function,g_0,n,bracketing,locate,step,extstep,tol,100);
      }
      catch(TooManyIterationsException e) {
        pc = e.getPartialResultArray();
      }

      try {
        g_0 = function.getGradientAtVector(pc);
      }
      catch(Exception e) {}

      double incr = val;
      try {
        val = function.getValueAtVector(pc);
      }
      catch(Exception e) {}

      if(pc == null) return null;

      // An infinite coordinate is how lineDerivOptimizeBidir reports that no bracket was found;
      // the search ends there, at the last point.
      for(int j = 0; j <= n-1; j++) {
        if(pc[j] == Double.POSITIVE_INFINITY || pc[j] == Double.NEGATIVE_INFINITY) return vec;
        h_0[j] = pc[j] - vec[j];
	vec[j] = pc[j];
      }

      if(iter > maxiter) throw new TooManyIterationsException(pc);

      // The search stops only after more than 50 consecutive iterations whose relative change
      // stays below ftol; one larger change resets the count.
      if(2.0 * Math.abs(val - incr) < ftol*(Math.abs(val) + Math.abs(incr) + TINY))
      {
        if(++zero > 50) stop = 1;
      }
      else zero = 0;

    } while(stop == 0);

    return pc;
  }

  // Davidon-Fletcher-Powell Algorithm (Gradient variant)
  public double[] multiDerivFletcherPowell(double[] p,
                                           BracketingAlgorithm bracketing,
                                           LocateAlgorithm locate,
                                           double step,
                                           double extstep,
                                           double tol, int maxiter, double ftol)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException
  {
    int j,k;
    int n = 0;
    if(p != null) n = p.length;

    // H approximates the inverse Hessian. Starting from the identity makes the first direction the
    // plain negative gradient.
    double[][] H = new double[n][n];
    double[][] mat1 = new double[n][n];
    double[][] mat2 = new double[n][n];
    double[] H_partial = new double[n];
    double[] g0 = new double[n];
    double[] g = new double[n];
    double[] xi = new double[n];
    double[] del = new double[n];
    double[] dg = new double[n];
    double[] pc = new double[n];
    double[] pn = new double[n];

    final double EPS = 1.0e-8;

    double val = Double.NaN;
    int zero = 0;

    Gradient function;

    try { function = (Gradient) this.f; }
    catch(ClassCastException e) {
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }

    for(j = 0; j <= n-1; j++) pc[j] = p[j];

    for(j = 0; j <= n-1; j++)
      for(k = 0; k <= n-1; k++)
	H[j][k] = (j == k) ? 1.0 : 0.0;

    try {
      val = function.getValueAtVector(p);
    }
    catch(Exception e) {}
    try {
      g = function.getGradientAtVector(p);
    }
    catch(Exception e) {}
    if(norm(g,n) == 0.0) return p.clone();

    while(true) {
      // maxiter is decremented before each iteration, so maxiter = 0 throws before any line
      // search, with pn still all zeros.
      if(--maxiter < 0) throw new TooManyIterationsException(pn);

      for(j = 0; j <= n-1; j++) g0[j] = g[j];

      // xi = -H*g is the quasi-Newton direction.
      for (k = 0; k <= n-1; k++)
      {
        xi[k] = 0.0;
        for(j = 0; j <= n-1; j++) xi[k] -= H[k][j] * g0[j];
      }

      if(norm(xi,n) == 0.0)
        return pc;

      try {
        pn = lineDerivOptimizeBidir(pc,function,xi,n,bracketing,locate,step,extstep,tol,100);
      }
      catch(TooManyIterationsException e) {
        pn = e.getPartialResultArray();
      }

      double test = 0.0;

      for(j = 0; j <= n-1; j++)
      {
        if(pn[j] == Double.POSITIVE_INFINITY || pn[j] == Double.NEGATIVE_INFINITY) return pc;
	del[j] = pn[j] - pc[j]; // new estimated direction
	pc[j] = pn[j];
        double temp = Math.abs(del[j]) / Math.max(Math.abs(pc[j]), 1.0);
        if(temp > test) test = temp;
      }

      try {
        g = function.getGradientAtVector(pc);
      }
      catch(Exception e) {}

      // computes difference of gradients
      for (j=0;j<=n-1;j++) dg[j] = g[j]-g0[j];

      double ddj = 0.0, ddg = 0.0, udg = 0.0, udj = 0.0;

      for(j = 0; j <= n-1; j++) {
        ddj += del[j]*dg[j];
        udg += dg[j]*dg[j];
        udj += del[j]*del[j];
      }

      // The update runs only when del.dg exceeds 1e-4*|del|*|dg| (sqrt(EPS) = 1e-4), that is, when
      // the step shows clearly positive curvature. Skipping it otherwise keeps H positive
      // definite.
      if(ddj > Math.sqrt(EPS*udg*udj)) { // conditional is satisfied, so update
        for(j = 0; j <= n-1; j++)
        {
          for (k = 0; k <= n-1; k++)
          {
            // mat1 = del*del^T/(del.dg), and ddg accumulates dg^T*H*dg using the old H.
            mat1[j][k] = del[j]*del[k]/ddj;
            ddg += H[j][k]*dg[j]*dg[k];
          }
        }

        for(j = 0; j <= n-1; j++)
        {
          H_partial[j] = 0.0;
	  for(k = 0; k <= n-1; k++) H_partial[j] += H[j][k]*dg[k];
        }

        for(j = 0; j <= n-1; j++)
        {
          for(k = 0; k <= n-1; k++)
          {
            // This is the DFP update: H += del*del^T/(del.dg) - (H*dg)(H*dg)^T/(dg^T*H*dg).
            // H_partial and ddg must come from the old H, so both are complete before this loop
            // writes into H.
            mat2[j][k] = -H_partial[j]*H_partial[k]/ddg;
            H[j][k] += mat1[j][k] + mat2[j][k];
          }
        }
      }

      double fp = val;
      double sum = 0.0;
      for(j = 0; j <= n-1; j++) sum += g[j]*g[j];

      try {
        val = function.getValueAtVector(pc);
      }
      catch(Exception e) {}

      // A zero gradient at the new point ends the search.
      if(sum == 0.0) return pn;

      // A larger relative change resets the counter; more than 5 consecutive small changes end the
      // loop.
      if(!(2.0 * Math.abs(val - fp) < ftol * (Math.abs(val) + Math.abs(fp) + TINY))) {
        zero = 0;
        continue;
      }
      if(++zero > 5) break;
    }

    return pn;
  }

  // Broyden-Fletcher-Goldfarb-Shanno algorithm
  public double[] multiDerivBFGS(double[] p,
                                 BracketingAlgorithm bracketing,
                                 LocateAlgorithm locate,
                                 double step,
                                 double extstep,
                                 double tol, int maxiter, double ftol)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException
  {
    int j,k;
    int n = 0;
    if(p != null) n = p.length;

    double[][] H = new double[n][n];
    double[] HPartial = new double[n];
    double[] g0 = new double[n];
    double[] g = new double[n];
    double[] xi = new double[n];
    double[] del = new double[n];
    double[] dg = new double[n];
    double[] pc = new double[n];
    double[] pn = new double[n];

    final double EPS = 1.0e-8;

    double val = Double.NaN;
    int zero = 0;

    Gradient function;

    try { function = (Gradient) this.f; }
    catch(ClassCastException e) {
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }

    for(j = 0; j <= n-1; j++) pc[j] = p[j];

    for(j = 0; j <= n-1; j++)
      for(k = 0; k <= n-1; k++)
	H[j][k] = (j == k) ? 1.0 : 0.0;

    try {
      val = function.getValueAtVector(p);
    }
    catch(Exception e) {}
    try {
      g = function.getGradientAtVector(p);
    }
    catch(Exception e) {}
    if(norm(g,n) == 0.0) return p.clone();

    while(true) {
      if(--maxiter < 0) throw new TooManyIterationsException(pn);

      for(j = 0; j <= n-1; j++) g0[j] = g[j];

      for (k = 0; k <= n-1; k++)
      {
        xi[k] = 0.0;
	for(j = 0; j <= n-1; j++) xi[k] -= H[k][j] * g0[j];
      }

      if(norm(xi,n) == 0.0) return pc;

      try {
        pn = lineDerivOptimizeBidir(pc,function,xi,n,bracketing,locate,step,extstep,tol,100);
      }
      catch(TooManyIterationsException e) {
        pn = e.getPartialResultArray();
      }

      for(j = 0; j <= n-1; j++)
      {
	if(pn[j] == Double.POSITIVE_INFINITY || pn[j] == Double.NEGATIVE_INFINITY) return pc;
	del[j] = pn[j] - pc[j]; // direction
        pc[j] = pn[j];
      }

      try {
        g = function.getGradientAtVector(pc);
      }
      catch(Exception e) {}

      for (j=0;j<=n-1;j++) dg[j] = g[j]-g0[j];

      double fac = 0.0, fae = 0.0, sumdg = 0.0, sumxi = 0.0;

      // HPartial = H*dg is computed from H before the update writes into it.
      for(j = 0; j <= n-1; j++)
      {
        HPartial[j] = 0.0;
        for(k = 0; k <= n-1; k++) HPartial[j] += H[j][k]*dg[k];
      }

      for(j = 0; j <= n-1; j++)
      {
        fac += dg[j]*del[j];
        fae += dg[j]*HPartial[j];
        sumdg += dg[j]*dg[j];
        sumxi += del[j]*del[j];
      }

      // This is the same curvature guard as in the DFP variant: update only when dg.del exceeds
      // 1e-4*|dg|*|del|.
      if(fac > Math.sqrt(EPS*sumdg*sumxi)) {
        double fac1 = 1.0/fac;
        double fad = 1.0/fae;
        // dg is no longer needed as a gradient difference and now holds u = del/(del.dg) -
        // H*dg/(dg.H.dg). It is recomputed from g at the next iteration.
        for(j = 0; j <= n-1; j++) dg[j] = fac1*del[j] - fad*HPartial[j];
        for(j = 0; j <= n-1; j++)
          for(k = j; k <= n-1; k++) {
            // This is the BFGS update: H += del*del^T/fac - HPartial*HPartial^T/fae + fae*u*u^T.
            // It is computed on the upper triangle and mirrored so H stays exactly symmetric.
            H[j][k] += fac1*del[j]*del[k] - fad*HPartial[j]*HPartial[k] + fae*dg[j]*dg[k];
            H[k][j] = H[j][k];
          }
      }

      double fp = val;
      double sum = 0.0;
      for(j = 0; j <= n-1; j++) sum += g[j]*g[j];

      try {
        val = function.getValueAtVector(pc);
      }
      catch(Exception e) {}

      if(sum == 0.0) return pn;

      if(!(2.0 * Math.abs(val - fp) < ftol * (Math.abs(val) + Math.abs(fp) + TINY))) {
        zero = 0;
        continue;
      }
      if(++zero > 5) break;
    }

    return pn;
  }

  // Polak-Riviere (Conjugate Gradient) Algorithm

  public double[] multiDerivPolakRiviere(double[] p,
                                         BracketingAlgorithm bracketing,
                                         LocateAlgorithm locate,
                                         double step,
                                         double extstep,
                                         double tol, int maxiter, double ftol)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException
  {
    int j;
    int n = 0;
    if(p != null) n = p.length;

    double[] h = new double[n];
    double[] g = new double[n];
    double[] g1 = new double[n];
    double[] pc = new double[n];
    double[] pn = new double[n];
    double fp = Double.NaN;
    int zero = 0;

    Gradient function;

    try { function = (Gradient) this.f; }
    catch(ClassCastException e) {
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }

    for(j = 0; j <= n-1; j++) pc[j] = p[j];

    try {
      fp = function.getValueAtVector(p);
    }
    catch(Exception e) {}

    double ddg1;

    do {
      if(--maxiter < 0) throw new TooManyIterationsException(pn);
      try {
        g = function.getGradientAtVector(pc);
      }
      catch(Exception e) {}

      // A zero gradient is returned at once; this also guarantees that udg below is nonzero.
      if(norm(g,n) == 0.0) return pc;

      // steepest descent on the first pass; later passes follow the conjugate direction h
      if(norm(h,n) == 0.0) for(j = 0; j <= n-1; j++) h[j] = -g[j];

      try {
        pn = lineDerivOptimizeBidir(pc,function,h,n,bracketing,locate,step,extstep,tol,100);
      }
      catch(TooManyIterationsException e) {
        pn = e.getPartialResultArray();
      }

      for(j = 0; j <= n-1; j++)
      {
        if(pn[j] == Double.POSITIVE_INFINITY || pn[j] == Double.NEGATIVE_INFINITY) return pc;
	pc[j] = pn[j];
      }

      try {
        g1 = function.getGradientAtVector(pc);
      }
      catch(Exception e) {}

      ddg1 = 0.0;
      double udg = 0.0;

      for(j = 0; j <= n-1; j++)
      {
        double t = ddg1 + g1[j]*g1[j];
	udg += g[j]*g[j]; // denominator of beta
        ddg1 = t - g1[j]*g[j];
      }

      // udg = |g|^2 is positive here because a zero gradient has already returned.
      double fac = ddg1/udg; // beta term

      for(j = 0; j <= n-1; j++) h[j] = -g1[j] + fac*h[j];

      double fprev = fp;

      try {
        fp = function.getValueAtVector(pc);
      }
      catch(Exception e) {}

      // Five consecutive small relative changes end the search.
      if(2.0 * Math.abs(fprev - fp) <= ftol*(Math.abs(fprev) + Math.abs(fp) + TINY))
      {
        if(++zero >= 5) return pn;
      }
      else zero = 0;

    } while(ddg1 != 0.0);

    return pn;
  }

  // Fletcher-Reeves (Conjugate Gradient) Algorithm

  public double[] multiDerivFletcherReeves(double[] p,
                                           BracketingAlgorithm bracketing,
                                           LocateAlgorithm locate,
                                           double step,
                                           double extstep,
                                           double tol, int maxiter, double ftol)
                  throws TooManyIterationsException,
                         InvalidFunctionException,
                         OptimizationException
  {
    int j;
    int n = 0;
    if(p != null) n = p.length;

    double[] h = new double[n];
    double[] g = new double[n];
    double[] g1 = new double[n];
    double[] pc = new double[n];
    double[] pn = new double[n];
    double fp = Double.NaN;
    int zero = 0;

    Gradient function;

    try { function = (Gradient) this.f; }
    catch(ClassCastException e) {
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }

    for(j = 0; j <= n-1; j++) pc[j] = p[j];

    try {
      fp = function.getValueAtVector(p);
    }
    catch(Exception e) {}

    double ddg1;

    do {
      if(--maxiter < 0) throw new TooManyIterationsException(pn);
      try {
        g = function.getGradientAtVector(pc);
      }
      catch(Exception e) {}

      // A zero gradient is returned at once; this also guarantees that udg below is nonzero.
      if(norm(g,n) == 0.0) return pc;

      // steepest descent on the first pass; later passes follow the conjugate direction h
      if(norm(h,n) == 0.0) for(j = 0; j <= n-1; j++) h[j] = -g[j];

      try {
        pn = lineDerivOptimizeBidir(pc,function,h,n,bracketing,locate,step,extstep,tol,100);
      }
      catch(TooManyIterationsException e) {
        pn = e.getPartialResultArray();
      }

      for(j = 0; j <= n-1; j++)
      {
        if(pn[j] == Double.POSITIVE_INFINITY || pn[j] == Double.NEGATIVE_INFINITY) return pc;
	pc[j] = pn[j];
      }

      try {
        g1 = function.getGradientAtVector(pc);
      }
      catch(Exception e) {}

      ddg1 = 0.0;
      double udg = 0.0;

      for(j = 0; j <= n-1; j++)
      {
        // The Fletcher-Reeves beta is |g1|^2 / |g|^2.
        ddg1 += g1[j]*g1[j]; // numerator of beta
	udg += g[j]*g[j]; // denominator of beta
      }

      double fac = ddg1/udg; // beta term

      for(j = 0; j <= n-1; j++) h[j] = -g1[j] + fac*h[j];

      double fprev = fp;

      try {
        fp = function.getValueAtVector(pc);
      }
      catch(Exception e) {}

      if(2.0 * Math.abs(fprev - fp) <= ftol*(Math.abs(fprev) + Math.abs(fp) + TINY))
      {
        if(++zero >= 5) return pn;
      }
      else zero = 0;

    } while(ddg1 != 0.0);

    return pn;
  }

  // Gradient projection method for linearly constrained optimization (Rosen)

  public double[] multiDerivLinearConstraintRosen(double[] p0,
                                                   double[][] constraints, // one row per constraint
                                                   double[] bounds,
                                                   int[] constrained_vars,
                                                   double[] cs_bounds,
                                                   double tol)
                  throws OptimizationException
  {
    int n = 0, m = 0, mi = 0;

    if(p0 != null) n = p0.length;
    if(constraints != null) m = constraints.length;
    // Only the first min(length) pairs of constrained_vars and cs_bounds are used.
    if(constrained_vars != null && cs_bounds != null) mi = Math.min(constrained_vars.length,cs_bounds.length);

    try {
      // rosen_linear writes the final point into p; its return value, the function value there, is
      // not used.
      double[] p = new double[n];
      rosen_linear(p, p0, (Gradient) f, constraints, bounds, n, m, constrained_vars, cs_bounds, mi, tol);
      return p;
    }
    catch(ClassCastException e) {
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }
  }

  // Compares two values up to a relative tolerance
  private int doubleCmp(double a, double b)
  {
    // The values count as equal when their difference is at most 1e-14 of the smaller magnitude,
    // so 1.0 and 1.0 + 1e-15 compare equal. A zero smaller magnitude is replaced by
    // Double.MIN_VALUE to avoid dividing by zero.
    double eps = 1e-14;
    double diff = Math.abs(a - b);
    double min = Math.min(Math.abs(a), Math.abs(b));
    if(min == 0.0) min += Double.MIN_VALUE;
    if(diff / min <= eps) return 0;
    if(a < b) return -1;
    return 1;
  }

  private double rosen_linear(double[] x, double[] x0, Gradient gradient, double[][] a, double[] b, int n,
                              int m, int[] idx, double[] lb, int mi, double tol)
                 throws OptimizationException
  {
    double[] grad = new double[n];
    double[] dir = new double[n];
    // Indices 0..mi-1 of lambda, ratio, blocking and active refer to the simple lower bounds, and
    // mi..mi+m-1 refer to the general constraints. Every loop below relies on this split.
    double[] lambda = new double[mi+m];
    double[] s = new double[n];
    double[] xt = new double[n];
    double[] ratio = new double[m+mi];
    double[][] an = new double[m][n];
    double[][] ap = new double[m][n];
    int[] blocking = new int[m+mi];
    // For an active constraint k the search direction is kept on that constraint's boundary
    // instead of being allowed through it.
    boolean[] active = new boolean[m+mi];

    // Check for feasibility of initial seed point:

    for(int i=0;i<m;i++)
    {
      double scalarProd = 0.0;
      for(int j=0;j<n;j++) scalarProd += x0[j]*a[i][j];
      // Feasibility is checked before anything else: each general row must satisfy a[i].x0 >=
      // b[i]. The message counts constraints from 1.
      if(scalarProd < b[i]) throw new
	OptimizationException("The given initial point does not satisfy general constraint no. "+(i+1)+" ("+scalarProd+" < "+b[i]+")");
    }

    for(int i=0;i<mi;i++)
    {
      int v = idx[i];
      // idx[i] names the coordinate bounded below by lb[i]; the message counts coordinates from 1.
      if(x0[v] < lb[i]) throw new
	OptimizationException("The value of coordinate no. "+(v+1)+" of the initial point does not satisfy its simple lower bound constraint ("+x0[v]+" < "+lb[i]+").");
    }

    for(int j=0;j<=mi-1;j++) active[j]=false;
    for(int j=0;j<=m-1;j++) active[mi+j]=false;

    // eps = sqrt(tol) is the tolerance handed to the least-squares solve; for tol = 1e-8 it is
    // 1e-4.
    double eps = Math.sqrt(tol);

    // normalized constraint rows
    for(int j=0;j<=m-1;j++)
    {
      // Rows are scaled to unit length for the direction geometry only; the step-length ratios
      // below use the unscaled a and b. Each row must be nonzero, since its length is the divisor
      // here.
      double length=0.0;
      for(int i=0;i<=n-1;i++) length += a[j][i]*a[j][i];
      length = Math.sqrt(length);
      for(int i=0;i<=n-1;i++) an[j][i]=a[j][i]/length;
    }

    for(int i=0;i<=n-1;i++) x[i]=x0[i];

ITERATE:
    while(true)
    {
      int done = 0;
      try {
        grad = gradient.getGradientAtVector(x);
      }
      catch(Exception e) {}

      // ----- Determine the active constraints -----
      for(int k=0;k<=mi-1;k++)
      {
        // A constraint that holds with equality at x becomes active when the gradient points into
        // it, because a step along the negative gradient would then leave the feasible side.
        // Constraints not at equality keep their previous flag.
        int v = idx[k];
        if(doubleCmp(x[v], lb[k]) == 0)
        {
          if(grad[v] > 0.0) active[k] = true;
          else active[k] = false;
        }
      }
      for(int k=0;k<=m-1;k++)
      {
        double u = 0.0;
        for(int j=0;j<=n-1;j++) u += a[k][j]*x[j];
        if(doubleCmp(u, b[k]) == 0)
        {
          if(scalarProduct(grad, an[k], n) > 0.0) active[mi+k] = true;
          else active[mi+k] = false;
        }
      }

PROJECT:
      while(done == 0)
      {
        // ----- Project the negative gradient onto the active constraints -----
        for(int i=0;i<=n-1;i++) dir[i] = -grad[i];
        // The move direction is the negative gradient with every active constraint's normal
        // removed from it.
        for(int k=0;k<=m-1;k++)
          for(int j=0;j<=n-1;j++) ap[k][j] = an[k][j];
        for(int k=0;k<=mi-1;k++)
        {
          if(active[k])
          {
            // An active simple bound pins its coordinate, so that component of the direction and
            // of the active general normals is zeroed.
            dir[idx[k]] = 0.0;
            for(int l=0;l<=m-1;l++)
              if(active[mi+l]) ap[l][idx[k]] = 0.0;
          }
        }
        // projection() needs unit vectors, so the normals are scaled first; rows that are all zero
        // stay zero.
        for(int k=0;k<=m-1;k++) normalize(ap[k], n);
        // This is a Gram-Schmidt sweep over the active general normals. Each normal is removed
        // from dir and from the later active normals, which are then rescaled. dir ends orthogonal
        // to all of them even when the normals are not mutually orthogonal.
        for(int k=0;k<=m-1;k++)
        {
          if(active[mi+k])
          {
            projection(dir, ap[k], n);
            for(int l=k+1;l<=m-1;l++)
            {
              if(active[mi+l])
              {
                projection(ap[l], ap[k], n);
                normalize(ap[l], n);
              }
            }
          }
        }

        double dnorm2 = 0.0;
        for(int i=0;i<=n-1;i++) dnorm2 += dir[i]*dir[i];

        try {
          grad = gradient.getGradientAtVector(x);
        }
        catch(Exception e) {}
        double slope = scalarProduct(grad, dir, n);

        // A step is tried only when the projected direction has squared length above tol and
        // points downhill. Otherwise the multipliers decide whether a constraint can be released.
        if(Math.abs(dnorm2) > tol && slope < 0.0)
        {
          // ----- Line search along the projected direction -----
          double dmax = 0.0;
          double f1 = Double.NaN;
          double f0 = Double.NaN;
          double fnew = Double.NaN;
          double maxIncrease = 5.0;
          double tmax = INF;
          int nblock = 0;

          // s is dir scaled so that its largest component has magnitude 1. For dir = (-4, 2) this
          // gives s = (-1, 0.5), so the step lengths t below are measured in the same units for
          // every problem.
          for(int i=0;i<=n-1;i++) s[i] = dir[i];
          for(int i=0;i<=n-1;i++)
            if(Math.abs(s[i]) > dmax) dmax = Math.abs(s[i]);
          for(int i=0;i<=n-1;i++) s[i] /= dmax;

          double div;
          double sp1;
          double sp2;
          double tlow;
          double thigh;
          while(true)
          {
            try {
              f0 = gradient.getValueAtVector(x);
            }
            catch(Exception e) {}
            // ratio[k] is the step length t at which x + t*s reaches bound k. For x = 3, lb = 1
            // and s = -0.5 it is 4. The smallest positive ratio among inactive constraints becomes
            // tmax.
            for(int k=0;k<=mi-1;k++)
            {
              if(s[idx[k]] != 0.0) ratio[k] = (lb[k] - x[idx[k]]) / s[idx[k]];
              else ratio[k] = INF;
              if(ratio[k] <= tmax && ratio[k] > 0.0 && !active[k])
              {
                // Constraints reached at exactly the same t are collected together in blocking, so
                // all of them become active at once.
                if(ratio[k] == tmax) nblock++;
                else nblock = 1;
                tmax = ratio[k];
                blocking[nblock-1] = k;
              }
            }
            // For a general row, t = (b - a.x) / (a.s). A zero denominator gives an infinite or
            // NaN ratio; NaN fails every comparison and so never blocks.
            for(int k=0;k<=m-1;k++)
            {
              double den = 0.0;
              ratio[mi+k] = 0.0;
              for(int j=0;j<=n-1;j++)
              {
                ratio[mi+k] += a[k][j]*x[j];
                den += a[k][j]*s[j];
              }
              ratio[mi+k] = b[k] - ratio[mi+k];
              ratio[mi+k] /= den;
              if(ratio[mi+k] <= tmax && ratio[mi+k] > 0.0 && !active[mi+k])
              {
                if(ratio[mi+k] == tmax) nblock++;
                else nblock = 1;
                tmax = ratio[mi+k];
                blocking[nblock-1] = mi+k;
              }
            }
            // The first trial point sits at t = 1/100.
            div = 100.0;
            double t1 = 1.0;
            for(int i=0;i<=n-1;i++) xt[i] = x[i] + t1/div*s[i];
            try {
              f1 = gradient.getValueAtVector(xt);
            }
            catch(Exception e) {}
            try {
              grad = gradient.getGradientAtVector(x);
            }
            catch(Exception e) {}
            sp1 = scalarProduct(grad, s, n);
            if(sp1 > 0.0) throw new OptimizationException("Internal inconsistency; check your function and gradient!");
            try {
              grad = gradient.getGradientAtVector(xt);
            }
            catch(Exception e) {}
            sp2 = scalarProduct(grad, s, n);
            tlow = 0.0;
            thigh = 1.0/div;
            // The loop exits unless the trial value rose by more than five times |f0|. For f0 = 2
            // and f1 = 13 the relative rise is 5.5, so s is divided by 3, tmax and nblock are
            // reset, and the blocking ratios are recomputed for the shorter s.
            if(!(f1 - f0 > 0.0) || !((f1 - f0)/Math.abs(f0) > maxIncrease)) break;
            for(int i=0;i<=n-1;i++) s[i] /= 3.0;
            tmax = INF;
            nblock = 0;
          }

          // expand the interval until the minimum is bracketed
          double t2 = 2.0;
          // t is doubled (2/100, 4/100, 8/100, ...) while the value keeps falling and the slope
          // stays negative. [tlow, thigh] is always the last doubling interval, so on exit it
          // brackets the minimum along s.
          while(sp2 < 0.0 && f1 - f0 < 0.0)
          {
            thigh = t2/div;
            tlow = t2/(2.0*div);
            for(int i=0;i<=n-1;i++) xt[i] = x[i] + t2/div*s[i];
            f0 = f1;
            try {
              f1 = gradient.getValueAtVector(xt);
            }
            catch(Exception e) {}
            sp1 = sp2;
            try {
              grad = gradient.getGradientAtVector(xt);
            }
            catch(Exception e) {}
            sp2 = scalarProduct(grad, s, n);
            t2 *= 2.0;
          }

          // cubic interpolation of the minimum
          while(true)
          {
            // This fits a cubic through the values f0, f1 and slopes sp1, sp2 at tlow and thigh;
            // tmin is the minimizer of that cubic.
            double z = 3.0*(f0 - f1)/(thigh - tlow) + sp1 + sp2;
            double w2 = z*z - sp1*sp2;
            // A negative w2 means the fitted cubic has no real stationary point, which happens
            // when the values and slopes are inconsistent with each other.
            if(w2 < 0.0)
            {
              throw new OptimizationException("Internal inconsistency; check your function and gradient!");
            }
            double w = Math.sqrt(w2);
            double tmin = thigh - (sp2 + w - z)*(thigh - tlow)/(sp2 - sp1 + 2.0*w);
            for(int i=0;i<=n-1;i++) xt[i] = x[i] + tmin*s[i];
            try {
              fnew = gradient.getValueAtVector(xt);
            }
            catch(Exception e) {}
            // tmin is accepted once its value is no higher than both ends of the bracket.
            if(f0 >= fnew && f1 >= fnew)
            {
              // Here the step would cross a constraint first. x stops at tmax, the blocking
              // constraints become active, and the iteration restarts with a fresh gradient.
              if(tmin > tmax)
              {
                for(int i=0;i<=n-1;i++) x[i] += tmax*s[i];
                for(int k=0;k<=nblock-1;k++)
                {
                  active[blocking[k]] = true;
                  // Simple bounds are set exactly to lb so that rounding in x + tmax*s cannot
                  // leave the coordinate just below its bound.
                  if(blocking[k] <= mi-1) x[idx[blocking[k]]] = lb[blocking[k]];
                }
                continue ITERATE;
              }
              for(int i=0;i<=n-1;i++) x[i] = xt[i];
              done = 1;
              // done is now 1, so this continue fails the PROJECT condition and control falls back
              // to ITERATE, which starts a new iteration from the accepted point. The multiplier
              // stage below is therefore reached only in a pass that takes no descent step.
              continue PROJECT;
            }
            try {
              grad = gradient.getGradientAtVector(xt);
            }
            catch(Exception e) {}
            double sp3 = scalarProduct(grad, s, n);
            // The bracket keeps the end where the slope is still negative. A positive slope at
            // tmin makes tmin the new upper end; otherwise it becomes the new lower end.
            if(sp3 > 0.0)
            {
              thigh = tmin;
              try {
                f1 = gradient.getValueAtVector(xt);
              }
              catch(Exception e) {}
              sp2 = sp3;
            }
            else
            {
              tlow = tmin;
              try {
                f0 = gradient.getValueAtVector(xt);
              }
              catch(Exception e) {}
              sp1 = sp3;
            }
          }
        }

        // ----- Compute the Lagrange multipliers of the active constraints -----
        int nactive = 0;
        // This stage is reached only when the projected direction is negligible or not descending.
        // grad therefore still holds the gradient at x, taken just before the slope test.
        int released = 0;
        double value = Double.NaN;
        try {
          value = gradient.getValueAtVector(x);
        }
        catch(Exception e) {}
        for(int k=0;k<=mi-1;k++)
          if(active[k]) nactive++;
        for(int k=0;k<=m-1;k++)
          if(active[mi+k]) nactive++;

        // A has one column per active constraint, simple bounds first and general rows after. This
        // is the same order in which the release scan below reads lambda; reordering either side
        // breaks the pairing of multipliers and constraints. With no active constraints A has no
        // columns and nothing is released.
        double[][] A = new double[n][nactive];
        double[] rhs = new double[n];
        int col = 0;
        for(int k=0;k<=mi-1;k++)
        {
          if(active[k])
          {
            for(int i=0;i<=n-1;i++)
            {
              if(i == idx[k]) A[i][col] = 1.0;
              else A[i][col] = 0.0;
            }
            col++;
          }
        }
        for(int k=0;k<=m-1;k++)
        {
          if(active[mi+k])
          {
            for(int i=0;i<=n-1;i++) A[i][col] = a[k][i];
            col++;
          }
        }
        for(int i=0;i<=n-1;i++) rhs[i] = grad[i];
        // This solves A*lambda = grad in the least-squares sense. The tolerance is 100 times
        // larger when the slope was not negative.
        if(slope >= 0.0) pseudoSolveLinearSystem(lambda, A, rhs, n, col, eps*100.0);
        else pseudoSolveLinearSystem(lambda, A, rhs, n, col, eps);

        // release the first constraint with a negative multiplier
        int l = 0;
        // A negative multiplier means the objective can still decrease by moving off that
        // constraint. Only the first such constraint is released, then the projection is redone.
        for(int k=0;k<=mi-1;k++)
        {
          if(active[k])
          {
            if(lambda[l] < 0.0)
            {
              active[k] = false;
              released = 1;
              break;
            }
            l++;
          }
        }
        if(released == 1) continue PROJECT;
        for(int k=0;k<=m-1;k++)
        {
          if(active[mi+k])
          {
            if(lambda[l] < 0.0)
            {
              active[mi+k] = false;
              released = 1;
              break;
            }
            l++;
          }
        }
        // No multiplier is negative: the final point is already in the caller's array x, and the
        // function value there is returned.
        if(released != 1) return value;
      }
    }
  }

  /**
   * TINY keeps relative-change denominators nonzero; NMAX caps amoeba's evaluation count.
   */
  private final double TINY = 1e-10;
  private final int NMAX = 50000;

  /**
   * Computes the scalar product between two n-dimensional vectors.
   *
   * @param u The first vector
   * @param v The second vector
   * @param n input length of vector
   *
   * @return scalar product of two vectors
   */
  private double scalarProduct(double[] u, double[] v, int n)
  { double result = 0.0;

    for(int j=0; j<= n-1; j++) {
      result += u[j] * v[j];
    }
    return result;
  }
  /**
   * Returns <tt>true</tt> if a n-dimensional vector lies exactly in
   * the hiperplane <tt>hiperplane . vec = den</tt>.
   */
  private boolean isInHiperplane(double[] vec,
				 double[] hiperplane,
				 double den,
				 int     n,
				 double  tolerance)
  {
    double scalar = 0.0;

    for(int j = 0; j <= n-1; j++) {
      scalar += vec[j] * hiperplane[j];
    }
    if(Math.abs(scalar-den) == 0.0) {
      return true;
    }
    return false;
  }
  /**
   * Returns <tt>true</tt> if a n-dimensional vector satisfies all the
   * constraints <tt>restraint[i] . vec >= rh[i]</tt>.
   */
  private boolean isInsideConstraints(double[] vec,
				      double[][] restraint,
				      double[] rh,
				      int n,
				      int m)
  {
    for(int i=0; i<= m-1; i++) {
      double sp = 0.0;
      for(int j=0; j<= n-1; j++) {
        sp += restraint[i][j] * vec[j];
      }
      // This is the same >= test as the feasibility check in rosen_linear.
      if(sp < rh[i]) {
        return false;
      }
    }
    return true;
  }
  /**
   * Computes, for each restraint, the ratio between its right-hand
   * side and its product with the given vector.
   */
  private void firstIntersection(double[] aux,
				 double[] vec,
				 double[][] restraint,
				 double[] rh,
				 int n)
  {
    // Reads rows 0..n-1 of restraint, so at least n rows are needed. Each aux[i] is
    // rh[i]/(restraint[i].vec).
    for(int i=0; i<= n-1; i++) {
      aux[i] = 0.0;
      for(int j=0; j<= n-1; j++) {
        aux[i] += restraint[i][j] * vec[j];
      }
      aux[i] = rh[i] / aux[i];
    }
  }

  /**
   * Solves <i>m x = b</i> in the least squares / minimum norm sense by
   * means of Givens rotations.
   *
   * @param soln Solution vector
   * @param m n x rnk matrix
   * @param b right-hand side vector
   * @param n number of rows
   * @param rnk number of columns
   * @param TOLERANCE internal tolerance
   */
  private void pseudoSolveLinearSystem(double[] soln,
				       double[][] m,
				       double[] b,
				       int n,
				       int rnk,
				       double TOLERANCE)
  {
    // m (n x rnk) and b are overwritten; callers pass arrays built for this call only.
    if(n >= rnk) {
      int last;
      // For a square matrix the last column has nothing below its diagonal, so the rotations stop
      // one column early.
      if(n == rnk) last = n-2;
      else last = rnk-1;
      for(int i=0; i<=last; i++) {
        for(int j=i+1; j<= n-1; j++) {
          double r2 = m[i][i]*m[i][i] + m[j][i]*m[j][i];
          double r, c, s;
          // Each Givens rotation zeroes m[j][i] against m[i][i]; for the pair (3, 4), r = 5, c =
          // 0.6 and s = 0.8. The same rotation is applied to b.
          if(m[j][i] == 0.0) {
            r = m[i][i];
            c = 1.0;
            s = 0.0;
          }
          else {
            r = Math.sqrt(r2);
            c = m[i][i] / r;
            s = m[j][i] / r;
          }
          m[i][i] = r;
          m[j][i] = 0.0;
          for(int k=i+1; k<=rnk-1; k++) {
            double temp = m[i][k];
            m[i][k] =  c * m[i][k] + s * m[j][k];
            m[j][k] = -s * temp + c * m[j][k];
          }
          double temp = b[i];
          b[i] =  c * b[i] + s * b[j];
          b[j] = -s * temp + c * b[j];
        }
      }

      // back substitution
      for(int i=rnk-1; i>=0; i--) {
        // This is back substitution on the upper triangle. A zero diagonal entry gives an infinite
        // or NaN component, and with rnk = 0 nothing is written to soln.
        soln[i] = b[i] / m[i][i];
        for(int j=0; j<= i-1; j++) b[j] -= m[j][i] * soln[i];
      }
      return;
    }

    // There are more columns than rows here. The rotations act on column pairs, and root
    // accumulates them so the triangular solution can be mapped back to the original unknowns.
    double[][] root = new double[rnk][rnk];
    double[] aux  = new double[rnk];

    for(int i=0; i<=rnk-1; i++) {
      for(int j=0; j<= rnk-1; j++) {
        if(i==j) root[i][j]=1.0; else root[i][j]=0.0;
      }
    }
    for(int i=0; i<= n-1; i++) {
      for(int j=i+1; j<=rnk-1; j++) {
        double sn = Math.sqrt(m[i][i]*m[i][i] + m[i][j]*m[i][j]);
        double w = m[i][i] / sn;
        double y = m[i][j] / sn;
        m[i][i] = sn;
        m[i][j] = 0.0;
        for(int k=i+1; k<= n-1; k++) {
          double temp = m[k][i];
          m[k][i] =  w * m[k][i] + y * m[k][j];
          m[k][j] = -y * temp + w * m[k][j];
        }
        for(int k=0; k<=rnk-1; k++) {
          double temp = root[i][k];
          root[i][k] =  w * root[i][k] + y * root[j][k];
          root[j][k] = -y * temp + w * root[j][k];
        }
      }
    }
    // forward substitution
    for(int i=0; i<= n-1; i++) {
      aux[i] =  b[i] / m[i][i];
      for(int j=i+1; j<=n-1; j++) b[j] -= aux[i] * m[j][i];
    }
    for(int i=n+1; i<=rnk-1; i++) aux[i]=0.0;
    for(int i=0; i<=rnk-1; i++) {
      soln[i] = 0.0;
      for(int j=0; j<=rnk-1; j++) {
        soln[i] += root[j][i] * aux[j];
      }
    }
  }

  /**
   * Removes from vec0 its component along the (unit) vector vec1.
   */
  private void projection(double[] vec0,
			  double[] vec1,
			  int n)
  {
    // vec1 must have unit length for this to remove exactly its component.
    double rhp = scalarProduct(vec1, vec0, n);

    for(int i=0; i<= n-1; i++) vec0[i] -= rhp * vec1[i];
  }

  /**
   * Scales a n-dimensional vector to unit length (null vectors are
   * left unchanged).
   */
  private void normalize(double[] aux,
			 int n)
  {
    double m = 0.0;
    for(int i=0; i<= n-1; i++) {
      m += aux[i]*aux[i];
    }
    // A zero vector is left as is instead of dividing 0 by 0.
    if(m == 0.0) return;
    m = Math.sqrt(m);
    for(int i=0;i<=n-1;i++) {
      aux[i] = aux[i] / m;
    }
  }

  /**
   * Result of simp1: the chosen column kp and its value bmax.
   */
  private class Simp1Params {
    int kp;
    double bmax;
  }
  /**
   * Determines the maximum (or the maximum absolute value, if
   * <i>iabf</i> is not 0) of the elements of row <i>mm</i> of the
   * simplex table whose column indices are listed in <i>ll</i>.
   */
  private Simp1Params simp1(double[][] a, int mm, int ll[], int nll, int iabf)
  {
    Simp1Params retVal = new Simp1Params();
    int k;
    double test;

    // Tableau element (i, k) is stored at a[i+1][k+1], and ll lists candidate columns from index
    // 1. With an empty list, bmax is 0 and kp stays 0.
    if(nll > 0) {
      retVal.kp = ll[1];
      retVal.bmax = a[mm+1][retVal.kp+1];
      for(k=2;k<=nll;k++) {
	if(iabf == 0)
	  test = a[mm+1][ll[k]+1]-retVal.bmax;
	else
	  test = Math.abs(a[mm+1][ll[k]+1])-Math.abs(retVal.bmax);
	if(test > 0.0) {
	  retVal.bmax = a[mm+1][ll[k]+1];
	  retVal.kp = ll[k];
	}
      }
      return retVal;
    }
    retVal.bmax = 0.0;
    return retVal;
  }
  /**
   * Locates the pivot row for column <i>kp</i> of the simplex table;
   * returns 0 if there is none.
   */
  private int simp2(double[][] a, int m, int nl1, int kp)
  {
    int i, k, ii = 0;
    double q1, q0, v1 = 0.0, v0 = 0.0;

    // The first row whose entry in column kp is below -1e-6 starts the ratio test; smaller
    // magnitudes count as zero.
    for(i=1; i<=m && !(a[i+1][kp+1] < -1e-6); i++) {}

    // If there is no such row, the column is unbounded and 0 is returned.
    if(i > m) return ii;

    q1 = -a[i+1][1] / a[i+1][kp+1];
    ii = i;

    for(i=ii+1; i<= m; i++) {
      if(a[i+1][kp+1] < -1.0e-6) {
	q0 = -a[i+1][1] / a[i+1][kp+1];
	// The smallest ratio wins. Ties are broken by comparing the ratios of the following columns.
	if(q0 < q1) {
	  ii = i;
	  q1 = q0;
	}
	else if(q0 == q1) {
	  for(k=1; k<= nl1; k++) {
	    v0 = -a[ii+1][k+1] / a[ii+1][kp+1];
	    v1 = -a[i+1][k+1] / a[i+1][kp+1];
	    if(v1 != v0) break;
	  }
	  if(v1 < v0) ii = i;
	}
      }
    }
    return ii;
  }
  /**
   * Exchanges a left-hand and a right-hand variable of the simplex
   * table, pivoting on element (ip, kp).
   */
  private void simp3(double[][] a, int i1, int k1, int ip, int kp)
  { int ii, kk;
    // This is an exchange step pivoting on (ip, kp). Other rows are eliminated with the pivot
    // column, the pivot row is scaled by -1/pivot, and the pivot becomes its reciprocal.
    double piv = 1.0 / a[ip+1][kp+1];

    for(ii=1;ii<=i1+1;ii++)
      if(ii-1 != ip) {
	a[ii][kp+1] *= piv;
	for(kk=1;kk<=k1+1;kk++)
	  if(kk-1 != kp) {
	    a[ii][kk] -= a[ip+1][kk] * a[ii][kp+1];
	  }
      }
    for(kk=1;kk<=k1+1;kk++)
      if(kk-1 != kp) a[ip+1][kk] *= -piv;

    a[ip+1][kp+1] = piv;
  }

  /**
   * Simplex method for the linear programming problem held in the
   * one-based table <i>a</i>. Returns 0 on success, 1 if the objective
   * function is unbounded, -1 if no feasible vector exists and
   * <tt>Integer.MIN_VALUE</tt> if a right-hand side is negative.
   */
  private int simplx(double[][] a, int n, int m1, int m2, int m3, int[] izrov, int[] iposv)
  {
    // m1 counts <= rows, m2 counts >= rows and m3 counts = rows. izrov and iposv are one-based
    // lists of the nonbasic and basic variables.
    int m = m1 + m2 + m3;
    int ip = 0;
    int kp;
    int[] l1 = new int[n+2];
    int[] l3 = new int[m+1];
    int flag = 0;
    double eps = 1e-6;
    int nl1 = n;

    for(int k=1;k<=n;k++) {
      izrov[k] = k;
      l1[k]  = k;
    }
    for(int i=1;i<=m;i++) {
      // Every right-hand side must be nonnegative; otherwise Integer.MIN_VALUE is returned before
      // any pivot.
      if (a[i+1][1] < 0.0) return Integer.MIN_VALUE;
      // The slack variables n+1..n+m form the starting basis.
      iposv[i] = n + i;
    }
    if(m2 + m3 != 0) {
      for(int i=1;i<=m2;i++) l3[i] = 1;
      // Phase one's auxiliary objective in row m+2 is minus the sum of the >= and = rows.
      for(int k=1;k<=n+1;k++) {
        double q1 = 0.0;
        for(int i=m1+1;i<=m;i++) q1 += a[i+1][k];
        a[m+2][k] = -q1;
      }

      // phase one: minimize the auxiliary objective function
      while(true) {
        Simp1Params retParams = simp1(a, m+1, l1, nl1, 0);
	kp = retParams.kp;
	double bmax = retParams.bmax;

        // There is no improving column while the auxiliary objective is still negative, so no
        // feasible vector exists.
        if(bmax <= eps && a[m+2][1] < -eps) return -1;
        // The auxiliary objective is at zero. Any artificial variable still basic for an = row is
        // pivoted out if its row allows. If none remain, the >= rows whose slack never left are
        // sign-flipped back and phase one ends.
        if(bmax <= eps && a[m+2][1] <= eps) {
	  for(ip=m1+m2+1; ip<=m; ip++) {
	    if (iposv[ip] == ip+n) {
	      Simp1Params testParams = simp1(a, ip, l1, nl1, 1);
              kp = testParams.kp;
	      if (testParams.bmax > eps) {
		flag = 1;
	        break;
	      }
	    }
	  }
	  if(flag == 0) {
	    for(int i=m1+1;i<=m1+m2;i++)
	      if(l3[i-m1] == 1)
	        for(int k=1;k<=n+1;k++)
	          a[i+1][k] = -a[i+1][k];
	    break;
	  }
        }
        if(flag == 0) {
          ip = simp2(a, m, n, kp);
          if(ip == 0) return -1;
        }
        flag = 0;

	simp3(a, m+1, n, ip, kp);

        // A leaving artificial variable is removed from the candidate columns permanently.
        if(iposv[ip] >= n+m1+m2+1) {
          int k;
          for(k=1;k<=nl1 && l1[k] != kp;k++) {}
          nl1--;
          for(int is=k;is<=nl1;is++) l1[is] = l1[is+1];
        }
        else {
          // A >= row's slack is leaving the basis for the first time, so its column sign and
          // auxiliary entry are adjusted.
          int kh = iposv[ip] - m1 - n;
          if (kh >= 1 && l3[kh] != 0) {
	    l3[kh] = 0;
	    a[m+2][kp+1] += 1.0;
	    for(int i=1;i<=m+2;i++) a[i][kp+1] = -a[i][kp+1];
          }
        }
	int is = izrov[kp];
	izrov[kp] = iposv[ip];
	iposv[ip] = is;
      }
    }

    // phase two: optimize the objective function
    while(true) {
      Simp1Params simp1Res = simp1(a, 0, l1, nl1, 0);
      kp = simp1Res.kp;
      // No positive objective coefficient remains, so the current basis is optimal.
      if(simp1Res.bmax <= eps) return 0;
      ip = simp2(a, m, n, kp);
      // There is no pivot row, so the objective is unbounded.
      if(ip == 0) return 1;
      simp3(a,m,n,ip,kp);
      int is = izrov[kp];
      izrov[kp] = iposv[ip];
      iposv[ip] = is;
    }
  }


  /**
   * Maximizes a linear objective function subject to linear
   * constraints by means of the simplex method.
   *
   * @param aux_cost Coefficients of the objective function
   * @param n Number of variables
   * @param aux_row Constraint rows (coefficients followed by the
   * right-hand side) of the first group
   * @param cstLess Number of rows in <i>aux_row</i>
   * @param aux_col Constraint rows (coefficients followed by the
   * right-hand side) of the second group
   * @param cstGreater Number of rows in <i>aux_col</i>
   *
   * @return The optimal vector
   */
  public double[] multiLinearSimplex(double[] aux_cost, int n, double[][] aux_row, int cstLess, double[][] aux_col, int cstGreater) throws OptimizationException
  {
    int nCstLess = 0;
    int nCstGreater = 0;
    int m3 = cstGreater;
    int m = cstLess + cstGreater;
    // Row 1 holds the objective and constraint rows follow from row 2; row m+2 is used by simplx
    // for phase one. Column 1 holds right-hand sides and columns 2..n+1 the coefficients. Row 0
    // and column 0 are unused.
    double[][] a = new double[m+3][n+2];
    int[] l3 = new int[m+1];
    int[] l1 = new int[n+1];
    a[1][1] = 0.0;
    for(int i=0; i<= n-1; i++) a[1][i+2] = aux_cost[i];
    for(int i=0; i<= cstLess-1; i++) {
      // Each aux_row row has n coefficients followed by its right-hand side at index n.
      if(aux_row[i][n] >= 0.0) {
        nCstLess++;
        a[1+nCstLess][1] = aux_row[i][n];
        for(int j=0; j<= n-1; j++) a[1+nCstLess][j+2]=aux_row[i][j];
      }
    }
    // rows with negative right-hand side are multiplied by -1
    for(int i=0; i<= cstLess-1; i++) {
      if(aux_row[i][n] < 0.0) {
        nCstGreater++;
        a[1+nCstLess+nCstGreater][1] = -aux_row[i][n];
        for(int j=0; j<= n-1; j++) a[1+nCstLess+nCstGreater][j+2] = -aux_row[i][j];
      }
    }
    for(int i=0; i<= cstGreater-1; i++) {
      a[2+nCstLess+nCstGreater+i][1] = -aux_col[i][n];
      for(int j=0; j<= n-1; j++) {
	a[2+nCstLess+nCstGreater+i][j+2] = -aux_col[i][j];
      }
    }
    int skxRes = simplx(a, n, nCstLess, nCstGreater, m3, l1, l3);
    if(skxRes == -1) throw new OptimizationException("No solution satisfies the given constraints");
    if(skxRes == 1) throw new OptimizationException("Unbounded function");

    double[] ax = new double[n];
    int myFlag = 0;
    for(int i=0; i<= n-1; i++) {
      for(int j=1; j<= m; j++) {
	// l3 lists the basic variable of each row. A basic variable takes its row's right-hand side;
	// every other variable is 0.
	if(l3[j] == i+1) {
	  ax[i] = a[1+j][1];
	  myFlag = 1;
	  break;
	}
      }
      if(myFlag != 0) myFlag=0; else ax[i] = 0.0;
    }
    return ax;
  }

  private class AmotsaParams
  {
    double yb, yhi;
  }

  /**
   * This is zero-based, unlike amotry, but uses the same centroid formula. pb0 and amotsaParams.yb
   * track the lowest value ever seen, whether or not the trial is accepted.
   */
  private double amotsa(double[][] p, double[] y, double[] psum, int ndim, double[] pb0, NDimFunction f, int ihi, double fac, AmotsaParams amotsaParams, double temperature)
  {
    double ytry = Double.NaN;
    double[] dpoint = new double[ndim];
    double fac1 = (1.0 - fac) / ndim;
    double fac2 = fac1 - fac;
    for(int i=0; i<= ndim-1; i++) dpoint[i] = psum[i]*fac1-p[ihi][i]*fac2;
    try {
      ytry = f.getValueAtVector(dpoint);
    }
    catch(Exception e) {}
    if(ytry <= amotsaParams.yb) { // keep track of the best point ever found
      for(int j=0; j<= ndim-1; j++) pb0[j] = dpoint[j];
      amotsaParams.yb = ytry;
    }
    // temperature arrives negated from amebsa, so this subtracts a nonnegative random amount from
    // the trial value while the vertices had one added. Both make uphill moves acceptable at high
    // temperature. Math.log of a value in [0,1) is at most 0.
    double yflu = ytry - temperature * Math.log(Math.random());
    // Acceptance compares against the noisy highest value, but the stored y[ihi] is the noiseless
    // trial value.
    if(yflu < amotsaParams.yhi) {
      y[ihi] = ytry;
      amotsaParams.yhi = yflu;
      for(int j=0;j<=ndim-1;j++) {
	psum[j] += dpoint[j] - p[ihi][j];
	p[ihi][j] = dpoint[j];
      }
      return yflu;
    }
    return yflu;
  }

  /*
    Nelder-Mead amoeba with thermal fluctuations (simulated annealing).
    Returns the best function value found so far; the corresponding
    point is stored into pb0.
  */

  private double amebsa(NDimFunction f,
                        double[][] po,
                        double[] y,
                        int ndim,
                        double[] pb0,
                        double yb,
                        double ftol,
                        int iter,
                        double temptr)
  {
    int mpts = ndim+1;
    double[] psum = new double[ndim];
    // tt is the negated temperature, so y + tt*log(random) raises each stored value by a random
    // nonnegative amount.
    double tt = -temptr;
    for(int m=0; m<= ndim-1; m++) {
      double sum = 0.0;
      for(int i=0; i<=mpts-1; i++) sum += po[i][m];
      psum[m] = sum;
    }
    while(true) {
      int ilo = 0;
      int ihi = 1;
      double ylo, ynhi, yhi;
      ynhi = ylo = y[0] + tt * Math.log(Math.random());
      yhi = y[1] + tt * Math.log(Math.random());
      if(ylo > yhi) {
        ihi = 0;
        ilo = 1;
        ynhi = yhi;
        yhi = ylo;
        ylo = ynhi;
      }
      for(int i=2;i<=mpts-1;i++) {
	double yt = y[i] + tt * Math.log(Math.random());
	if(yt <= ylo) {
	  ilo = i;
	  ylo = yt;
	}
	if(yt > yhi) {
	  ynhi = yhi;
	  ihi = i;
	  yhi = yt;
	}
	else if(yt > ynhi) {
	  ynhi = yt;
	}
      }
      // The search stops when the noisy spread is below ftol or the evaluation budget is used up.
      // It moves the lowest vertex to row 0 and returns the best value ever seen.
      if(2.0*Math.abs(yhi-ylo) / (Math.abs(yhi)+Math.abs(ylo)) < ftol || iter < 0) {
        double swap = y[0];
        y[0] = y[ilo];
        y[ilo] = swap;
        for(int n=0;n<=ndim-1;n++) {
          swap = po[0][n];
	  po[0][n] = po[ilo][n];
	  po[ilo][n] = swap;
        }
        return yb;
      }

      // iter is charged 2 per step and given one back when only the reflection was evaluated; a
      // shrink costs ndim more.
      iter -= 2;
      AmotsaParams params = new AmotsaParams();
      params.yb = yb;
      params.yhi = yhi;
      double ytry = amotsa(po,y,psum,ndim,pb0,f,ihi,-1.0,params,tt);
      yb = params.yb;
      double yhi1 = params.yhi;
      if(ytry <= ylo) {
        params.yb = yb;
        params.yhi = yhi1;
        amotsa(po,y,psum,ndim,pb0,f,ihi,2.0,params,tt);
        yb = params.yb;
        continue;
      }
      if(ytry >= ynhi) {
        double ysave = yhi1;
        params.yb = yb;
        params.yhi = yhi1;
        double ytry1 = amotsa(po,y,psum,ndim,pb0,f,ihi,0.5,params,tt);
        yb = params.yb;
        if(ytry1 >= ysave) {
          // contract around the lowest point
          for(int i=0;i<=mpts-1;i++) {
            if(i != ilo) {
              for(int j=0;j<=ndim-1;j++) {
                // psum doubles as scratch for the new vertex, then is rebuilt from po.
                psum[j] = 0.5*(po[i][j] + po[ilo][j]);
                po[i][j] = psum[j];
              }
              try {
                y[i] = f.getValueAtVector(psum);
              }
              catch(Exception e) {}
            }
          }
          iter -= ndim;
          for(int i=0;i<=ndim-1;i++) {
            double sum = 0.0;
            for(int j=0;j<=mpts-1;j++) sum += po[j][i];
            psum[i] = sum;
          }
        }
        continue;
      }
      iter++;
    }
  }

  /**
   * Downhill simplex method of Nelder and Mead combined with
   * simulated annealing.
   *
   * @param po Starting point
   * @param steps Number of annealing steps
   * @param temperature Initial temperature
   * @param exponent Exponent of the annealing schedule
   * @param spread Amplitude of the random initial simplex
   * @param ftol Relative tolerance on the function's values
   * @param iter Number of function evaluations per step
   */
  public double[] multiGlobalAnnealing(double[] po, int steps, double temperature,
					double exponent,
					double spread,
					double ftol,
					int iter)
                  throws OptimizationException
  {
    int ndim = 0;
    if(po != null) ndim = po.length;
    double[][] p = new double[ndim+1][ndim];
    double[] y = new double[ndim+1];
    double[] pb0 = new double[ndim];
    // p_min is the best value so far. It starts at 1e300, so the first trial at or below that is
    // recorded in pb0.
    double p_min = 1.0e300;
    NDimFunction f;

    try { f = (NDimFunction) this.f; }
    catch(ClassCastException e) {
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }

    // Each vertex coordinate is drawn uniformly within spread/2 of the starting point; po itself
    // is not modified.
    for (int i=0;i<=ndim;i++) // random initial simplex around the starting point
      for(int j=0;j<=ndim-1;j++)
        p[i][j]=po[j]+spread*(Math.random()-0.5);

    for (int i=0;i<=ndim;i++)
      try {
        y[i] = f.getValueAtVector(p[i]);
      }
      catch(Exception e) {}

    // The temperature schedule is T_i = temperature*(1 - i/steps)^exponent. For steps = 4,
    // exponent 1 and temperature 10 it gives 7.5, 5, 2.5, 0, so the last step is a plain downhill
    // search. The simplex carries over between steps.
    for (int i=1;i<=steps;i++) {
      p_min = amebsa(f,p,y,ndim,pb0,p_min,ftol,iter,Math.pow(1.0-(double)i/steps,exponent)*temperature);
    }
    // pb0 holds the best point seen by any trial.
    return pb0;
  }

  /**
   * Checks whether <i>center</i> is an extreme of the kind given by
   * <i>local</i>, by probing the function at increasing distances on
   * both sides of an interval of width <i>width</i> centered there.
   */
  private boolean checkExtreme(int local,
			       double center,
			       double width,
			       Function f)
                       throws InvalidFunctionException

  {
    // This checks both sides around center. With local = 1, values must rise moving outward on both
    // sides (a minimum); with -1 they must fall (a maximum).
    double lower_probe_val = 0.0, upper_probe_val = 0.0;
    double lower_val = Double.NaN, upper_val = Double.NaN;
    // Probes start width/8 beyond each edge and double on each side until that side shows the
    // expected change. The loop ends when both sides are confirmed or a distance becomes infinite.
    double lower_dist = width/8.0;
    double upper_dist = width/8.0;
    boolean lower_open = true, upper_open = true;
    // Positive infinity is the no-bracket value and is never an extreme.
    if(center == Double.POSITIVE_INFINITY) return false;
    double lower = center - width/2.0;
    double upper = center + width/2.0;
    // Only InvalidFunctionException propagates; other exceptions leave the previous value in
    // place.
    try {
      lower_val = f.getValueAt(lower);
    }
    catch(InvalidFunctionException e) {
      throw e;
    }
    catch(Exception e) {}
    try {
      upper_val = f.getValueAt(upper);
    }
    catch(InvalidFunctionException e) {
      throw e;
    }
    catch(Exception e) {}

    do {
      if(lower_open) {
        try {
	  lower_probe_val = f.getValueAt(lower - lower_dist);
	}
	catch(InvalidFunctionException e) {
	  throw e;
	}
	catch(Exception e) {}
      }
      if(upper_open) {
	try {
	  upper_probe_val = f.getValueAt(upper + upper_dist);
	}
	catch(InvalidFunctionException e) {
	  throw e;
	}
	catch(Exception e) {}
      }
      // Any outward change in the wrong direction rejects at once. Equal values neither confirm
      // nor reject, so that side keeps doubling.
      if(local*(lower_probe_val - lower_val) < 0.0 || local*(upper_val - upper_probe_val) > 0.0) return false;
      if(local*(lower_probe_val - lower_val) > 0.0) {
	lower_open = false;
        if(local*(upper_val - upper_probe_val) < 0.0) return true;
      }
      if(local*(upper_val - upper_probe_val) < 0.0) upper_open = false;
      if(lower_open) lower_dist = 2.0*lower_dist;
      if(upper_open) upper_dist = 2.0*upper_dist;
    } while((lower_open || upper_open) && Math.max(lower_dist,upper_dist) < INF);
    return false;
  }
  /**
   * Same as <tt>checkExtreme()</tt>, additionally requiring the
   * derivative to change sign.
   */
  private boolean checkExtremeDeriv(int local,
                                    double center,
                                    double width,
                                    Derivative d)
                      throws InvalidFunctionException

  {
    double lower_probe_val = 0.0, upper_probe_val = 0.0;
    double lower_val = Double.NaN, upper_val = Double.NaN;
    double lower_probe_der = 0.0, upper_probe_der = 0.0;
    double lower_der = Double.NaN, upper_der = Double.NaN;
    double lower_dist = width/8.0;
    double upper_dist = width/8.0;
    boolean lower_open = true, upper_open = true;
    if(center == Double.POSITIVE_INFINITY) return false;
    double lower = center - width/2.0;
    double upper = center + width/2.0;
    try {
      lower_val = d.getValueAt(lower);
    }
    catch(InvalidFunctionException e) {
      throw e;
    }
    catch(Exception e) {}
    try {
      lower_der = d.getDerivativeAt(lower);
    }
    catch(Exception e) {}
    try {
      upper_val = d.getValueAt(upper);
    }
    catch(InvalidFunctionException e) {
      throw e;
    }
    catch (Exception e) {}
    try {
      upper_der = d.getDerivativeAt(upper);
    }
    catch(Exception e) {}
    // The derivative must not have the same sign at both edges; a zero at either edge passes.
    if(lower_der*upper_der > 0.0) return false; // same sign on both sides

    do {
      if(lower_open) {
	double lower_probe = lower - lower_dist;
	try {
	  lower_probe_val = d.getValueAt(lower_probe);
	}
	catch(InvalidFunctionException e) {
	  throw e;
	}
	catch(Exception e) {}
	try {
	  lower_probe_der = d.getDerivativeAt(lower_probe);
	}
	catch(InvalidFunctionException e) {
	  throw e;
	}
	catch(Exception e) {}
      }
      if(upper_open) {
	double upper_probe = upper + upper_dist;
	try {
	  upper_probe_val = d.getValueAt(upper_probe);
	}
	catch(InvalidFunctionException e) {
	   throw e;
	}
	catch(Exception e) {}
	try {
	  upper_probe_der = d.getDerivativeAt(upper_probe);
	}
	catch(InvalidFunctionException e) {
	  throw e;
	}
	catch(Exception e) {}
      }
      // The derivatives at the outer probes must also not share a sign, and confirmation requires
      // them to have opposite signs.
      if(local*(lower_probe_val-lower_val) < 0.0 || local*(upper_val-upper_probe_val) > 0.0 || lower_probe_der*upper_probe_der > 0.0) return false;
      if(local*(lower_probe_val-lower_val) > 0.0) {
	lower_open = false;
	if(local*(upper_val-upper_probe_val) < 0.0 && lower_probe_der*upper_probe_der < 0.0) return true;
      }
      if(local*(upper_val-upper_probe_val) < 0.0) upper_open = false;
      if(lower_open) lower_dist = 2.0*lower_dist;
      if(upper_open) upper_dist = 2.0*upper_dist;
    } while((lower_open || upper_open) && Math.max(lower_dist,upper_dist) < INF);
    return false;
  }

  public double seekNextExtreme(int local, double hereposition, double ext_epsilon, int iter)
                throws TooManyIterationsException,
                       InvalidFunctionException,
                       OptimizationException

  {
    // The defaults are accelerated and parabolic bracketing with linear and Brent location.
    return seekNextExtreme( local, hereposition, ext_epsilon,
			new BracketingAlgorithm[] {new AccelBracketing(),
						   new ParabolicBracketing() },
			new LocateAlgorithm[] {new LinearLocate(),
					       new BrentLocate() }, iter );
  }

  /**
   * Returns -1 when the value rose, 1 when it fell and 0 when equal. dsense uses the same
   * convention on the derivative's sign, so trend and dtrend can both be compared with local.
   */
  private int sense(double oval, double nval)
  {
    if(oval < nval) return -1;
    else if(oval > nval) return 1;
    else return 0;
  }
  private int dsense(double deriv)
  {
    if(deriv < 0.0) return 1;
    else if(deriv > 0.0) return -1;
    else return 0;
  }
  /**
   * Narrows [lower, upper] toward the extreme. Each pass halves width and moves x_var to the
   * midpoint when no extreme is confirmed around it. It stops when width <= step or the midpoint
   * rounds onto x_var.
   */
  private double interval_half_check(int local, double lower, double upper, double step, Function f)
  throws InvalidFunctionException
  {
    double mid;
    double x_var = lower;
    double width = upper - lower;
    do {
      width = width/2.0;
      mid = x_var + width/2.0;
      if(mid == x_var) return x_var;
      if(!checkExtreme(local,mid,width,f)) x_var = mid;
    } while(width > step);
    return x_var;
  }
  private double interval_half_check_deriv(int local, double lower, double upper, double step, Derivative d)
                      throws InvalidFunctionException
  {
    double mid;
    double x_var = lower;
    double width = upper-lower;
    do {
      width = width/2.0;
      mid = x_var + width/2.0;
      if(mid == x_var) return x_var;
      if(!checkExtremeDeriv(local,mid,width,d)) x_var = mid;
    } while(width > step);
    return x_var;
  }

  /**
   * Finds the nearest extreme of a function to the right of
   * <i>hereposition</i>.
   */
  public double seekNextExtreme(int local,
				double hereposition,
				double ext_epsilon,
				BracketingAlgorithm[] bracketor,
				LocateAlgorithm[] locator,
				int iter)
           throws TooManyIterationsException,
                  InvalidFunctionException,
                  OptimizationException
  {
    // Walks right from hereposition, alternating bracketing scans with growing probes, and returns
    // the first position confirmed as an extreme of kind local within 2*ext_epsilon.
    int nbrk = 0, nlct = 0;
    if(bracketor != null) nbrk = bracketor.length;
    if(locator != null) nlct = locator.length;
    // Probes and initial bracket steps are sqrt(ext_epsilon); for 1e-6 that is 1e-3.
    double step = Math.sqrt(ext_epsilon);
    Function f;
    try { f = (Function) this.f; }
    catch(ClassCastException e) {
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }
    double tol = ext_epsilon;
    double prev_x = hereposition; // previous abscissa
    double curVal = Double.NaN;
    try {
      curVal = f.getValueAt(hereposition);
    }
    catch(InvalidFunctionException fragile) {
      throw(fragile);
    }
    catch(Exception noi) {}
    double lastBracket = hereposition; // abscissa of the last bracket
    double initialProbe = Math.sqrt(ext_epsilon);
    double probe = initialProbe;
    // A probe smaller than the double spacing at hereposition would not move it, so
    // |hereposition|/1e14 is used instead. At 1e14 a probe of 1e-3 is lost and becomes 1.
    if(hereposition + probe == hereposition) probe = Math.abs(hereposition) / 1.0e14;
    int cnt = 0;
    int trend = 0;
    boolean need_bracket_attempt = true;
    double initialRate = 3.0;
    double c = 0.8;
    double convergence_rate = initialRate;
    int i;
    for(i=1;i<=iter;i++) {
      double brackets = INF;
      double expansion;
      // Expansion factor for bracketing: 1.3 for the first probe, 1.55 for later probes, 2.0 once
      // a bracket is being followed.
      if(need_bracket_attempt && cnt == 0) expansion = 1.3;
      else if(need_bracket_attempt) expansion = 1.55;
      else expansion = 2.0;
      for(int ib=0;ib<=nbrk-1;ib++) {
	// Only the first locator is used in this scan.
	for(int k=0;k<=0;k++) {
	  double candidate;
	  try {
	    candidate = seekExtremeValueUnidir(hereposition,bracketor[ib],locator[k],step,expansion,tol,50);
	  }
	  catch(TooManyIterationsException tme) {
	    candidate = tme.getPartialResultDouble();
          }
	  // Only candidates at or right of hereposition count. Positive infinity, the no-bracket
	  // value, never replaces the initial INF.
	  if(hereposition <= candidate && candidate < brackets) brackets = candidate;
	}
      }
      // The nearest bracket is far compared with the last one (ratio under 1 %). This always
      // happens when no bracket was found, since the ratio is then 0. Bracketing is then retried
      // with the finer step tol, expansion factors from 1.5 and 500 iterations.
      if(Math.abs(lastBracket-hereposition)/Math.abs(brackets-hereposition) < 0.01) {
	double e = tol;
	for(double retryExpansion=1.5;retryExpansion<=1.6;retryExpansion+=0.1) {
	  for(int ib=0;ib<=nbrk-1;ib++) {
	    for(int k=0;k<=0;k++) {
	      double candidate;
	      try {
		candidate = seekExtremeValueUnidir(hereposition,bracketor[ib],locator[k],e,retryExpansion,tol,500);
	      }
	      catch(TooManyIterationsException tme) {
		candidate = tme.getPartialResultDouble();
              }
	      if(hereposition <= candidate && candidate < brackets) brackets = candidate;
	    }
	  }
	}
	// Still nothing close after a bracket was followed, so probing starts again from scratch.
	if(Math.abs(lastBracket-hereposition)/Math.abs(brackets-hereposition) < 0.01 && !need_bracket_attempt) {
	  need_bracket_attempt = true;
	  probe = initialProbe;
	  if(hereposition + probe == hereposition) probe = Math.abs(hereposition) / 1.0e14;
	  cnt = 0;
	  convergence_rate = initialRate;
	}
      }
      double rtol = c*Math.abs(brackets-hereposition);

      // The bracket is at the current position, so probing restarts with the initial probe.
      if(brackets == hereposition) {
	lastBracket = brackets;
	cnt = 0;
	convergence_rate = initialRate;
	probe = initialProbe;
	if(hereposition + probe == hereposition) probe = Math.abs(hereposition) / 1.0e14;
      }
      else if(!need_bracket_attempt || !(probe <= rtol)) {
	// The bracket is followed when one is already being followed, or when the next probe would
	// reach beyond 80 % of the distance to it.
	need_bracket_attempt = false;
	double width;
	do {
	  double next = Double.POSITIVE_INFINITY;
	  width = brackets - hereposition;
	  if(width <= 0.0) break;
	  // Bracketing steps shrink with the remaining width, to 1/100 of it.
	  step = width/100.0;
	  double before = prev_x;
	  prev_x = hereposition;
	  double oldVal = curVal;
	  int oldTrend = trend;
	  // Far below -1e14, a jump that would land at or past zero, or so close to it that the ratio
	  // exceeds 1e14, is replaced by dividing hereposition by 1e10.
	  if(hereposition < -1.0e14 && (hereposition + c*width >= 0.0 || Math.abs(hereposition)/Math.abs(hereposition + c*width) > 1.0e14)) {
	    hereposition /= 1.0e10;
	    break;
	  }
	  // Each pass jumps 80 % of the way to the bracket.
	  hereposition += c*width;
	  try {
	    curVal = f.getValueAt(hereposition);
	  }
	  catch(InvalidFunctionException fragile) {
	    throw(fragile);
	  }
	  catch(Exception noi) {}
	  trend = sense(oldVal,curVal);
	  // The trend turned from the requested kind to the opposite one, so an extreme lies between
	  // before and hereposition and is narrowed there.
	  if(oldTrend == local && trend == -local) {
	    hereposition = interval_half_check(oldTrend,before,hereposition,ext_epsilon,f);
	    break;
	  }
	  for(int ib=0;ib<=nbrk-1;ib++) {
	    for(int k=0;k<=nlct-1;k++) {
	      double candidate;
	      try {
		candidate = seekExtremeValueUnidir(hereposition,bracketor[ib],locator[k],step,2.0,tol,50);
	      }
	      catch(TooManyIterationsException tme) {
		candidate = tme.getPartialResultDouble();
	      }
	      if(hereposition <= candidate && candidate < next) next = candidate;
	    }
	  }
	  if(next == Double.POSITIVE_INFINITY) break;
	  // A new bracket within 1.5 widths of the old one is followed; otherwise the interval just
	  // crossed is checked for an extreme.
	  if(Math.abs(next-brackets)/Math.abs(width) < 1.5) brackets = next;
	  else if(checkExtreme(local,(prev_x+hereposition)/2.0,prev_x-hereposition,f)) {
	    hereposition = interval_half_check(local,prev_x,hereposition,ext_epsilon,f);
	    break;
	  }
	} while(width > ext_epsilon);
	lastBracket = brackets;
	cnt = 0;
	convergence_rate = initialRate;
	probe = Math.sqrt(ext_epsilon);
	// step is kept at least ext_epsilon/2.
	if(step < ext_epsilon/2.0) step = ext_epsilon/2.0;
      }
      else {
	double before = prev_x;
	prev_x = hereposition;
	int oldTrend = trend;
	if(hereposition < -1.0e14 && (hereposition + probe >= 0.0 || Math.abs(hereposition)/Math.abs(hereposition + probe) > 1.0e14)) {
	  hereposition /= 1.0e10;
	  convergence_rate = initialRate;
	  cnt = 0;
	  probe = initialProbe;
	  if(hereposition + probe == hereposition) probe = Math.abs(hereposition) / 1.0e14;
	}
	else {
	  // Probe lengths grow by convergence_rate each step, and the rate triples every 15 probes;
	  // from 1e-3 the steps are 1e-3, 3e-3, 9e-3, and so on.
	  hereposition += probe;
	  cnt++;
	  if(cnt % 15 == 0) convergence_rate *= 3.0;
	  probe *= convergence_rate;
	}
	// A position that overflowed to infinity is returned as is.
	if(hereposition == Double.POSITIVE_INFINITY) return hereposition;
	double oldVal = curVal;
	try {
	  curVal = f.getValueAt(hereposition);
	}
	catch(InvalidFunctionException fragile) {
	  throw(fragile);
	}
	catch(Exception noi) {}
	trend = sense(oldVal,curVal);
	if(oldTrend == local && trend == -local) hereposition = interval_half_check(oldTrend,before,hereposition,ext_epsilon,f);
      }
      // an extreme of the opposite kind restarts the probing
      if(checkExtreme(-local,hereposition,2.0*ext_epsilon,f)) {
	need_bracket_attempt = true;
	probe = Math.sqrt(ext_epsilon);
	cnt = 0;
	convergence_rate = initialRate;
	trend = local;
	step = probe;
      }
      // An extreme confirmed within 2*ext_epsilon is the result.
      if(checkExtreme(local,hereposition,2.0*ext_epsilon,f)) return hereposition;

      if(hereposition == INF) return hereposition;

      // Advance by ext_epsilon, or by |hereposition|/1e14 when ext_epsilon is lost to rounding.
      double next = hereposition + ext_epsilon;
      prev_x = hereposition;
      double oldVal = curVal;
      if(next == hereposition) hereposition += Math.abs(hereposition) / 1.0e14;
      else hereposition = next;
      try {
	curVal = f.getValueAt(hereposition);
      }
      catch(InvalidFunctionException fragile) {
	throw(fragile);
      }
      catch (Exception noi) {}
      trend = sense(oldVal,curVal);
    }
    // This is reached only when all iter passes ran without confirming an extreme.
    if(i>iter) throw new TooManyIterationsException(hereposition);
    return hereposition;
  }

  public double seekNextExtremeDeriv(int local,
                                     double hereposition,
                                     double ext_epsilon,
                                     int iter)
                      throws TooManyIterationsException,
                             InvalidFunctionException,
                             OptimizationException
  {
    // The defaults add derivative-zero bracketing. The first scans use only the first locator,
    // CubicDerivLocate.
    return seekNextExtremeDeriv(local,hereposition,ext_epsilon,
			new BracketingAlgorithm[] {new AccelBracketing(),
						   new ParabolicBracketing(),
						   new AccelDerivBracketing() },
			new LocateAlgorithm[] {	new CubicDerivLocate(),
						new BrentDerivLocate() },
			iter);
  }

  /*
    Finds the nearest extreme of a Derivative to the right of
    "hereposition", also watching the sign changes of the derivative.
  */

  public double seekNextExtremeDeriv(int local,
                                     double hereposition,
                                     double ext_epsilon,
                                     BracketingAlgorithm[] bracketor,
                                     LocateAlgorithm[] locator,
                                     int iter)
                      throws TooManyIterationsException,
                             InvalidFunctionException,
                             OptimizationException
  {
    int nbrk = 0;
    int nlct = 0;
    if(bracketor != null) nbrk = bracketor.length;
    if(locator != null) nlct = locator.length;
    double step = Math.sqrt(ext_epsilon);
    Derivative f;
    try { f = (Derivative) this.f; }
    catch(ClassCastException e) {
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }
    double tol = ext_epsilon;
    double prev_x = hereposition; // previous abscissa
    double curVal = Double.NaN;
    try {
      curVal = f.getValueAt(hereposition);
    }
    catch(InvalidFunctionException fragile) {
      throw(fragile);
    }
    catch(Exception noi) {}
    double curDeriv = Double.NaN;
    try {
      curDeriv = f.getDerivativeAt(hereposition);
    }
    catch(InvalidFunctionException fragile) {
      throw(fragile);
    }
    catch(Exception noi) {}
    double lastBracket = hereposition; // abscissa of the last bracket
    double initialProbe = Math.sqrt(ext_epsilon);
    double probe = initialProbe;
    if(hereposition + probe == hereposition) probe = Math.abs(hereposition) / 1.0e14;
    int cnt = 0;
    int trend = 0;
    // -1000 matches neither 1 nor -1, so no derivative sign change can be detected from the start.
    int dtrend = -1000;
    boolean need_bracket_attempt = true;
    double initialRate = 3.0;
    double c = 0.8;
    double convergence_rate = initialRate;
    int i;
    for(i=1;i<=iter;i++) {
      double brackets = INF;
      double expansion;
      if(need_bracket_attempt && cnt == 0) expansion = 1.3;
      else if(need_bracket_attempt) expansion = 1.55;
      else expansion = 2.0;
      for(int ib=0;ib<=nbrk-1;ib++)
	for(int k=0;k<=0;k++) {
	  double candidate;
	  try {
	    candidate = seekExtremeValueUnidir(hereposition,bracketor[ib],locator[k],step,expansion,tol,50);
	  }
	  catch(TooManyIterationsException tme) {
	    candidate = tme.getPartialResultDouble();
	  }
	  if(hereposition <= candidate && candidate < brackets) brackets = candidate;
	}
      if(Math.abs(lastBracket-hereposition)/Math.abs(brackets-hereposition) < 0.01) {
	double e = tol;
	for(double retryExpansion=1.5;retryExpansion<=1.6;retryExpansion+=0.1)
	  for(int ib=0;ib<=nbrk-1;ib++)
	    for(int k=0;k<=0;k++) {
	      double candidate;
	      try {
		candidate = seekExtremeValueUnidir(hereposition,bracketor[ib],locator[k],e,retryExpansion,tol,500);
	      }
	      catch(TooManyIterationsException tme) {
		candidate = tme.getPartialResultDouble();
	      }
	      if(hereposition <= candidate && candidate < brackets) brackets = candidate;
	    }
	if(Math.abs(lastBracket-hereposition)/Math.abs(brackets-hereposition) < 0.01 && !need_bracket_attempt) {
	  need_bracket_attempt = true;
	  probe = initialProbe;
	  if(hereposition + probe == hereposition) probe = Math.abs(hereposition) / 1.0e14;
	  cnt = 0;
	  convergence_rate = initialRate;
	}
      }
      double rtol = c*Math.abs(brackets-hereposition);
      if(brackets == hereposition) {
	lastBracket = brackets;
	cnt = 0;
	probe = Math.sqrt(ext_epsilon);
      }
      else if(!need_bracket_attempt || !(probe <= rtol)) {
	need_bracket_attempt = false;
	double width;
	do {
	  double next = Double.POSITIVE_INFINITY;
	  width = brackets - hereposition;
	  if(width <= 0.0) break;
	  step = width/100.0;
	  double before = prev_x;
	  prev_x = hereposition;
	  double oldVal = curVal;
	  int oldTrend = trend;
	  int oldDtrend = dtrend;
	  if(hereposition < -1.0e14 && (hereposition + c*width >= 0.0 || Math.abs(hereposition)/Math.abs(hereposition + c*width) > 1.0e14)) {
	    hereposition /= 1.0e10;
	    break;
	  }
	  hereposition += c*width;
	  try {
	    curVal = f.getValueAt(hereposition);
	    curDeriv = f.getDerivativeAt(hereposition);
	  }
	  catch(InvalidFunctionException fragile) {
	    throw(fragile);
	  }
	  catch(Exception noi) {}
	  trend = sense(oldVal,curVal);
	  dtrend = dsense(curDeriv);
	  // A derivative sign change from the requested kind to the opposite one is checked before the
	  // value trend.
	  if(oldDtrend == local && dtrend == -local) {
	    hereposition = interval_half_check_deriv(oldDtrend,prev_x,hereposition,ext_epsilon,f);
	    break;
	  }
	  if(oldTrend == local && trend == -local) {
	    hereposition = interval_half_check_deriv(oldTrend,before,hereposition,ext_epsilon,f);
	    break;
	  }
	  for(int ib=0;ib<=nbrk-1;ib++)
	    for(int k=0;k<=nlct-1;k++) {
	      double candidate;
	      try {
		candidate = seekExtremeValueUnidir(hereposition,bracketor[ib],locator[k],step,2.0,tol,50);
	      }
	      catch(TooManyIterationsException tme) {
		candidate = tme.getPartialResultDouble();
	      }
	      if(hereposition <= candidate && candidate < next) next = candidate;
	    }
	  if(next == Double.POSITIVE_INFINITY) break;
	  // Here a new bracket must lie within 0.75 widths of the old one to be followed.
	  if(Math.abs(next-brackets)/Math.abs(width) < 0.75) brackets = next;
	  else if(checkExtremeDeriv(local,(prev_x+hereposition)/2.0,prev_x-hereposition,f)) {
	    hereposition = interval_half_check_deriv(local,prev_x,hereposition,ext_epsilon,f);
	    break;
	  }
	} while(width > ext_epsilon);
	lastBracket = brackets;
	cnt = 0;
	convergence_rate = initialRate;
	probe = Math.sqrt(ext_epsilon);
	if(step < ext_epsilon/2.0) step = ext_epsilon/2.0;
      }
      else {
	double before = prev_x;
	prev_x = hereposition;
	int oldTrend = trend;
	int oldDtrend = dtrend;
	if(hereposition < -1.0e14 && (hereposition + probe >= 0.0 || Math.abs(hereposition)/Math.abs(hereposition + probe) > 1.0e14)) {
	  hereposition /= 1.0e10;
	  convergence_rate = initialRate;
	  cnt = 0;
	  probe = initialProbe;
	  if(hereposition + probe == hereposition) probe = Math.abs(hereposition) / 1.0e14;
	}
	else {
	  hereposition += probe;
	  cnt++;
	  if(cnt % 15 == 0) convergence_rate *= 3.0;
	  probe *= convergence_rate;
	}
	if(hereposition == Double.POSITIVE_INFINITY) return hereposition;
	double oldVal = curVal;
	try {
	  curVal = f.getValueAt(hereposition);
	  curDeriv = f.getDerivativeAt(hereposition);
	}
	catch(InvalidFunctionException fragile) {
	  throw(fragile);
	}
	catch(Exception noi) {}
	trend = sense(oldVal,curVal);
	int newDtrend = dsense(curDeriv);
	if(oldDtrend == local && newDtrend == -local) hereposition = interval_half_check_deriv(oldDtrend,prev_x,hereposition,ext_epsilon,f);
	else if(oldTrend == local && trend == -local) hereposition = interval_half_check_deriv(oldTrend,before,hereposition,ext_epsilon,f);
      }
      // an extreme of the opposite kind restarts the probing
      if(checkExtremeDeriv(-local,hereposition,2.0*ext_epsilon,f)) {
	need_bracket_attempt = true;
	probe = Math.sqrt(ext_epsilon);
	cnt = 0;
	convergence_rate = initialRate;
	trend = local;
	step = probe;
      }
      if(checkExtremeDeriv(local,hereposition,2.0*ext_epsilon,f)) return hereposition;

      if(hereposition == INF) return hereposition;

      double next = hereposition + ext_epsilon;
      prev_x = hereposition;
      double oldVal = curVal;
      if(next == hereposition) hereposition += Math.abs(hereposition) / 1.0e14;
      else hereposition = next;
      try {
	curVal = f.getValueAt(hereposition);
	curDeriv = f.getDerivativeAt(hereposition);
      }
      catch(InvalidFunctionException fragile) {
	throw(fragile);
      }
      catch(Exception noi) {}
      trend = sense(oldVal,curVal);
      dtrend = dsense(curDeriv);
    }
    if(i>iter) throw new TooManyIterationsException(hereposition);
    return hereposition;
  }

  public double globalExtremeDeriv(int local,
                                   double low,
                                   double up,
                                   int partitions,
                                   double epsilon,
                                   int maxiter)
                      throws InvalidFunctionException,
                             TooManyIterationsException,
                             OptimizationException
  {
    // The defaults are three bracketing and four location algorithms; the full scans try every
    // pair.
    return globalExtremeDeriv(local,low,up,partitions,epsilon,
				new BracketingAlgorithm[] { new AccelBracketing(),
							    new ParabolicBracketing(),
							    new AccelDerivBracketing() },
				new LocateAlgorithm[] { new LinearLocate(),
						        new BrentLocate(),
						        new CubicDerivLocate(),
						        new BrentDerivLocate() }, maxiter);
  }
  /*
    Finds the global extreme of a Derivative over the interval
    [low,up], recursing on the subintervals where the function or its
    derivative change their trend.
  */

  public double globalExtremeDeriv(int local,
				   double low,
				   double up,
				   int partitions,
				   double epsilon,
				   BracketingAlgorithm[] bracketor,
				   LocateAlgorithm[] locator,
				   int maxiter)
		      throws InvalidFunctionException,
		             TooManyIterationsException,
			     OptimizationException
  {
    int nbrk = 0;
    int nlct = 0;
    if(bracketor != null) nbrk = bracketor.length;
    if(locator != null) nlct = locator.length;
    Derivative f;
    try { f = (Derivative) this.f; }
    catch(ClassCastException e) {
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }
    try {
      // The left end is the first candidate for the best value.
      double bestVal = f.getValueAt(low);
      double bestX = low;
      // Each partition is (up - low)/partitions long. The probe never exceeds it, and with no
      // usable bracket inside it, x jumps a whole partition. partitions = 0 makes it infinite.
      double period = (up-low)/partitions;
      double x = bestX;
      double prev_x = x; // previous abscissa
      double curVal = f.getValueAt(x);
      double curDeriv = f.getDerivativeAt(x);
      double tol = epsilon;
      double lastBracket = x; // abscissa of the last bracket
      double probe = Math.sqrt(epsilon);
      double initialProbe = Math.sqrt(epsilon);
      double initialRate = 3.0;
      int cnt = 0;
      int trend = 0;
      int dtrend = -1000;
      boolean need_bracket_attempt = true;
      double convergence_rate = initialRate;
      double c = 0.8;
      int i;
      for(i=1; i<=maxiter && x < up; i++) {
        double step = Math.sqrt(epsilon);
        double brackets = INF;
        double expansion;
        if(need_bracket_attempt && cnt == 0) expansion = 1.3;
        else if(need_bracket_attempt) expansion = 1.55;
        else expansion = 2.0;
        for(int ib=0;ib<=nbrk-1;ib++)
          for(int k=0;k<=0;k++) {
            double candidate;
            try {
              candidate = seekExtremeValueUnidir(x,bracketor[ib],locator[k],step,expansion,tol,50);
            }
            catch(TooManyIterationsException tme) {
              candidate = tme.getPartialResultDouble();
            }
            if(x <= candidate && candidate < brackets) brackets = candidate;
          }
        // Brackets beyond up are clipped to up.
        if(brackets > up) brackets = up;
        if(Math.abs(lastBracket-x)/Math.abs(brackets-x) < 0.01) {
          double e = tol;
          for(double retryExpansion=1.5;retryExpansion<=1.6;retryExpansion+=0.1)
            for(int ib=0;ib<=nbrk-1;ib++)
              for(int k=0;k<=0;k++) {
                double candidate;
                try {
                  candidate = seekExtremeValueUnidir(x,bracketor[ib],locator[k],e,retryExpansion,tol,500);
                }
                catch(TooManyIterationsException tme) {
                  candidate = tme.getPartialResultDouble();
                }
                if(x <= candidate && candidate < brackets) brackets = candidate;
              }
          if(Math.abs(lastBracket-x)/Math.abs(brackets-x) < 0.01 && !need_bracket_attempt) {
            need_bracket_attempt = true;
            probe = Math.sqrt(epsilon);
            cnt = 0;
          }
        }
        double rtol = c*Math.abs(brackets-x);
        if(brackets == x) {
          lastBracket = brackets;
          cnt = 0;
          probe = Math.sqrt(epsilon);
        }
        else if(need_bracket_attempt && probe < rtol && brackets < x + period) {
          double before = prev_x;
          prev_x = x;
          int oldTrend = trend;
          int oldDtrend = dtrend;
          if(probe >= period) probe = period;
          double nextProbe;
          if(x < -1.0e14 && (x + probe >= 0.0 || Math.abs(x)/Math.abs(x + probe) > 1.0e14)) {
            x /= 1.0e10;
            convergence_rate = initialRate;
            cnt = 0;
            nextProbe = initialProbe;
            if(x + nextProbe == x) nextProbe = Math.abs(x) / 1.0e14;
          }
          else {
            x += probe;
            cnt++;
            if(cnt % 15 == 0) convergence_rate *= 3.0;
            nextProbe = probe*convergence_rate;
          }
          double oldVal = curVal;
          curVal = f.getValueAt(x);
          curDeriv = f.getDerivativeAt(x);
          trend = sense(oldVal,curVal);
          dtrend = dsense(curDeriv);
          probe = nextProbe;
          boolean changed = false;
          double from = 0.0;
          if(oldDtrend == local && dtrend == -local) {
            changed = true;
            from = prev_x;
          }
          else if(oldTrend == local && trend == -local) {
            changed = true;
            from = before;
          }
          // Where the trend reverses over more than epsilon, that subinterval is searched
          // recursively with 3 partitions and 25 passes. The partial result of an exhausted
          // recursion still competes for best.
          if(changed && x - from > epsilon) {
            double g;
            try {
              g = globalExtremeDeriv(local,from,x,3,epsilon,bracketor,locator,25);
            }
            catch(TooManyIterationsException tme) {
              g = tme.getPartialResultDouble();
            }
            double v = f.getValueAt(g);
            // local*(v - bestVal) < 0 keeps the lower value for local = 1 and the higher for -1.
            if(local*(v - bestVal) < 0.0) {
              bestVal = v;
              bestX = g;
            }
          }
        }
        else if(brackets < x + period) {
          need_bracket_attempt = false;
          double width;
          do {
            // next starts at up, so only brackets left of up count, and finding none ends the
            // walk.
            double next = up;
            width = brackets - x;
            if(width <= 0.0) break;
            step = width/100.0;
            double before = prev_x;
            prev_x = x;
            double oldVal = curVal;
            int oldTrend = trend;
            int oldDtrend = dtrend;
            if(x < -1.0e14 && (x + c*width >= 0.0 || Math.abs(x)/Math.abs(x + c*width) > 1.0e14)) {
              x /= 1.0e10;
              break;
            }
            x += c*width;
            curVal = f.getValueAt(x);
            curDeriv = f.getDerivativeAt(x);
            trend = sense(oldVal,curVal);
            dtrend = dsense(curDeriv);
            boolean changed = false;
            if(oldDtrend == local && dtrend == -local) changed = true;
            else if(oldTrend == local && trend == -local) changed = true;
            if(changed && x - before > epsilon) {
              double g;
              try {
                g = globalExtremeDeriv(local,before,x,3,epsilon,bracketor,locator,25);
              }
              catch(TooManyIterationsException tme) {
                g = tme.getPartialResultDouble();
              }
              double v = f.getValueAt(g);
              if(local*(v - bestVal) < 0.0) {
                bestVal = v;
                bestX = g;
              }
            }
            for(int ib=0;ib<=nbrk-1;ib++)
              for(int k=0;k<=nlct-1;k++) {
                double candidate;
                try {
                  candidate = seekExtremeValueUnidir(x,bracketor[ib],locator[k],step,2.0,tol,50);
                }
                catch(TooManyIterationsException tme) {
                  candidate = tme.getPartialResultDouble();
                }
                if(x <= candidate && candidate < next) next = candidate;
              }
            if(next == up) break;
            if(Math.abs(next-brackets)/Math.abs(width) < 1.5) {
              double v = f.getValueAt(next);
              brackets = next;
              if(local*(v - bestVal) < 0.0) {
                bestVal = v;
                bestX = next;
              }
            }
            else if(x - prev_x > epsilon) {
              double g;
              try {
                g = globalExtremeDeriv(local,prev_x,x,3,epsilon,bracketor,locator,25);
              }
              catch(TooManyIterationsException tme) {
                g = tme.getPartialResultDouble();
              }
              double v = f.getValueAt(g);
              if(local*(v - bestVal) < 0.0) {
                bestVal = v;
                bestX = g;
              }
            }
          } while(width > epsilon);
          lastBracket = brackets;
          cnt = 0;
          probe = Math.sqrt(epsilon);
          if(step < epsilon/2.0) step = epsilon/2.0;
        }
        else {
          probe = Math.sqrt(epsilon);
          prev_x = x;
          if(x < -1.0e14 && (x + period >= 0.0 || Math.abs(x)/Math.abs(x + period) > 1.0e14)) x /= 1.0e10;
          else x += period;
          cnt = 0;
          lastBracket = brackets;
        }
        // examine the extremes found around the current position
        double sum = 0.0;
        double maxNear = x;
        int count = 0;
        for(int ib=0;ib<=nbrk-1;ib++)
          for(int k=0;k<=nlct-1;k++) {
            double candidate;
            try {
              candidate = seekExtremeValueUnidir(x,bracketor[ib],locator[k],step,2.0,tol,50);
            }
            catch(TooManyIterationsException tme) {
              candidate = tme.getPartialResultDouble();
            }
            if(x <= candidate) {
              sum += candidate;
              count++;
              if(Math.abs(candidate-x) < Math.sqrt(epsilon)) {
                if(candidate > maxNear) maxNear = candidate;
                double v = f.getValueAt(candidate);
                if(local*(v - bestVal) < 0.0) {
                  bestVal = v;
                  bestX = candidate;
                }
              }
            }
          }
        double mean;
        // Without candidates, mean is negative infinity, so the distance test below fails.
        if(count != 0) mean = sum/count;
        else mean = Double.NEGATIVE_INFINITY;
        if(Math.abs(mean-x) < Math.sqrt(epsilon)) {
          double v = f.getValueAt(mean);
          if(local*(v - bestVal) < 0.0) {
            bestVal = v;
            bestX = mean;
          }
        }
        // x itself also competes for best.
        double v = f.getValueAt(x);
        if(local*(v - bestVal) < 0.0) {
          bestVal = v;
          bestX = x;
        }
        if(x == INF) return x;
        double next = x + epsilon;
        prev_x = x;
        double oldVal = curVal;
        if(next == x) x += Math.abs(x) / 1.0e14;
        else x = next;
        curVal = f.getValueAt(x);
        curDeriv = f.getDerivativeAt(x);
        trend = sense(oldVal,curVal);
        dtrend = dsense(curDeriv);
      }
      // Thrown with the best point so far when the pass budget is used up.
      if(i > maxiter) throw new TooManyIterationsException(bestX);
      // The right end is compared last, so an extreme at up is reported.
      if(local*(f.getValueAt(up) - bestVal) < 0.0) bestX = up;
      return bestX;
    }
    catch(InvalidFunctionException fragile) {
      throw fragile;
    }
    catch(TooManyIterationsException fragile2) {
      throw fragile2;
    }
    catch(Exception fragile3) {
      // Any other exception from the function is wrapped, keeping only its text.
      throw new OptimizationException(new StringBuffer().append("Exception caught: ").append(fragile3.toString()).toString());
    }
  }

  public double globalExtreme(int local,
                              double low,
                              double up,
                              int partitions,
                              double epsilon,
                              int maxiter)
                throws InvalidFunctionException,
                       TooManyIterationsException,
                       OptimizationException {
    return globalExtreme(local,low,up,partitions,epsilon,
				new BracketingAlgorithm[] { new AccelBracketing(),
							    new ParabolicBracketing()	},
				new LocateAlgorithm[] { new LinearLocate(),
							new BrentLocate()	}, maxiter);
  }

  /**
   * Locates the global extreme of the function over the interval
   * [low,up], recursing on the subintervals where the function changes
   * its trend.
   */
  public double globalExtreme(int local,
                              double low,
                              double up,
                              int partitions,
                              double epsilon,
                              BracketingAlgorithm[] bracketor,
                              LocateAlgorithm[] locator,
                              int maxiter)
               throws InvalidFunctionException,
                      TooManyIterationsException,
                      OptimizationException {
    // Same walk as globalExtremeDeriv, but on values only: trend reversals are searched
    // recursively and every candidate is compared with the best value so far.
    int nbrk = 0,nlct = 0;
    if(bracketor != null) nbrk = bracketor.length;
    if(locator != null) nlct = locator.length;
    Function f;
    double bestVal;
    double bestX;
    try {
      f = (Function) this.f;
      // bestVal stays NaN if evaluating at low throws something other than
      // InvalidFunctionException. Every comparison with NaN then fails, and bestX remains low.
      bestVal = Double.NaN;
      bestX = low;
    }
    catch(ClassCastException e) {
      throw new OptimizationException("The algorithm is incompatible with the supplied function type.");
    }
    try {
      bestVal = f.getValueAt(low);
    }
    catch(InvalidFunctionException fragile) {
      throw fragile;
    }
    catch(Exception noi) {}
    // Each partition is (up - low)/partitions long; partitions = 0 makes it infinite.
    double period = (up-low)/partitions;
    double x = bestX;
    double prev_x = x; // previous abscissa
    double curVal = Double.NaN;
    try {
      curVal = f.getValueAt(x);
    }
    catch(InvalidFunctionException fragile) {
      throw fragile;
    }
    catch(Exception noi) {}
    double tol = epsilon;
    double lastBracket = x; // abscissa of the last bracket
    double probe = Math.sqrt(epsilon);
    double initialProbe = Math.sqrt(epsilon);
    int cnt = 0;
    double initialRate = 3.0;
    int trend = 0;
    boolean need_bracket_attempt = true;
    double convergence_rate = initialRate;
    double c = 0.8;
    int i;
    for(i=1; i<=maxiter && x < up; i++) {
      double step = Math.sqrt(epsilon);
      double brackets = INF;
      double expansion;
      if(need_bracket_attempt && cnt == 0) expansion = 1.3;
      else if(need_bracket_attempt) expansion = 1.55;
      else expansion = 2.0;
      for(int ib=0;ib<=nbrk-1;ib++)
        for(int k=0;k<=0;k++) {
          double candidate;
          try {
            candidate = seekExtremeValueUnidir(x,bracketor[ib],locator[k],step,expansion,tol,50);
          }
          catch(TooManyIterationsException tme) {
            candidate = tme.getPartialResultDouble();
          }
          if(x <= candidate && candidate < brackets) brackets = candidate;
        }
      if(brackets > up) brackets = up;
      if(Math.abs(lastBracket-x)/Math.abs(brackets-x) < 0.01) {
        double e = tol;
        for(double retryExpansion=1.5;retryExpansion<=1.6;retryExpansion+=0.1)
          for(int ib=0;ib<=nbrk-1;ib++)
            for(int k=0;k<=0;k++) {
              double candidate;
              try {
                candidate = seekExtremeValueUnidir(x,bracketor[ib],locator[k],e,retryExpansion,tol,500);
              }
              catch(TooManyIterationsException tme) {
                candidate = tme.getPartialResultDouble();
              }
              if(x <= candidate && candidate < brackets) brackets = candidate;
            }
        if(Math.abs(lastBracket-x)/Math.abs(brackets-x) < 0.01 && !need_bracket_attempt) {
          need_bracket_attempt = true;
          probe = Math.sqrt(epsilon);
          cnt = 0;
        }
      }
      double rtol = c*Math.abs(brackets-x);
      if(brackets == x) {
        lastBracket = brackets;
        cnt = 0;
        probe = Math.sqrt(epsilon);
      }
      else if(need_bracket_attempt && probe < rtol && brackets < x + period) {
        double before = prev_x;
        prev_x = x;
        int oldTrend = trend;
        if(probe >= period) probe = period;
        if(x < -1.0e14 && (x + probe >= 0.0 || Math.abs(x)/Math.abs(x + probe) > 1.0e14)) {
          x /= 1.0e10;
          convergence_rate = initialRate;
          cnt = 0;
          probe = initialProbe;
          if(x + probe == x) probe = Math.abs(x) / 1.0e14;
        }
        else {
          x += probe;
          cnt++;
          if(cnt % 15 == 0) convergence_rate *= 3.0;
          probe *= convergence_rate;
        }
        double oldVal = curVal;
        try {
          curVal = f.getValueAt(x);
        }
        catch(InvalidFunctionException fragile) {
          throw fragile;
        }
        catch(Exception noi) {}
        trend = sense(oldVal,curVal);
        // A reversal from the requested kind to the opposite one over more than epsilon triggers a
        // recursive search of [before, x].
        if(oldTrend == local && trend == -local) {
          double v = Double.NaN;
          if(x - before > epsilon) {
            double g;
            try {
              g = globalExtreme(local,before,x,3,epsilon,bracketor,locator,25);
            }
            catch(TooManyIterationsException tme) {
              g = tme.getPartialResultDouble();
            }
            try {
              v = f.getValueAt(g);
            }
            catch(InvalidFunctionException fragile) {
              throw fragile;
            }
            catch(Exception noi) {}
            if(local*(v - bestVal) < 0.0) {
              bestVal = v;
              bestX = g;
            }
          }
        }
      }
      else if(brackets < x + period) {
        need_bracket_attempt = false;
        double width;
        do {
          double next = up;
          width = brackets - x;
          if(width <= 0.0) break;
          step = width/100.0;
          double before = prev_x;
          prev_x = x;
          double oldVal = curVal;
          int oldTrend = trend;
          if(x < -1.0e14 && (x + c*width >= 0.0 || Math.abs(x)/Math.abs(x + c*width) > 1.0e14)) {
            x /= 1.0e10;
            break;
          }
          x += c*width;
          try {
            curVal = f.getValueAt(x);
          }
          catch(InvalidFunctionException fragile) {
            throw fragile;
          }
          catch(Exception noi) {}
          trend = sense(oldVal,curVal);
          if(oldTrend == local && trend == -local) {
            double v = Double.NaN;
            if(x - before > epsilon) {
              double g;
              try {
                g = globalExtreme(local,before,x,3,epsilon,bracketor,locator,25);
              }
              catch(TooManyIterationsException tme) {
                g = tme.getPartialResultDouble();
              }
              try {
                v = f.getValueAt(g);
              }
              catch(InvalidFunctionException fragile) {
                throw fragile;
              }
              catch(Exception noi) {}
              if(local*(v - bestVal) < 0.0) {
                bestVal = v;
                bestX = g;
              }
            }
          }
          for(int ib=0;ib<=nbrk-1;ib++)
            for(int k=0;k<=nlct-1;k++) {
              double candidate;
              try {
                candidate = seekExtremeValueUnidir(x,bracketor[ib],locator[k],step,2.0,tol,50);
              }
              catch(TooManyIterationsException tme) {
                candidate = tme.getPartialResultDouble();
              }
              if(x <= candidate && candidate < next) next = candidate;
            }
          if(next == up) break;
          if(Math.abs(next-brackets)/Math.abs(width) < 1.5) {
            double v = Double.NaN;
            try {
              v = f.getValueAt(next);
            }
            catch(InvalidFunctionException fragile) {
              throw fragile;
            }
            catch(Exception noi) {}
            brackets = next;
            if(local*(v - bestVal) < 0.0) {
              bestVal = v;
              bestX = next;
            }
          }
          else {
            double v = Double.NaN;
            if(x - prev_x > epsilon) {
              double g;
              try {
                g = globalExtreme(local,prev_x,x,3,epsilon,bracketor,locator,25);
              }
              catch(TooManyIterationsException tme) {
                g = tme.getPartialResultDouble();
              }
              try {
                v = f.getValueAt(g);
              }
              catch(InvalidFunctionException fragile) {
                throw fragile;
              }
              catch(Exception noi) {}
              if(local*(v - bestVal) < 0.0) {
                bestVal = v;
                bestX = g;
              }
            }
          }
        } while(width > epsilon);
        lastBracket = brackets;
        cnt = 0;
        probe = Math.sqrt(epsilon);
        if(step < epsilon/2.0) step = epsilon/2.0;
      }
      else {
        probe = Math.sqrt(epsilon);
        prev_x = x;
        if(x < -1.0e14 && (x + period >= 0.0 || Math.abs(x)/Math.abs(x + period) > 1.0e14)) x /= 1.0e10;
        else x += period;
        cnt = 0;
        lastBracket = brackets;
      }
      // examine the extremes found around the current position
      double sum = 0.0;
      double maxNear = x;
      int count = 0;
      for(int ib=0;ib<=nbrk-1;ib++)
        for(int k=0;k<=nlct-1;k++) {
          double candidate;
          try {
            candidate = seekExtremeValueUnidir(x,bracketor[ib],locator[k],step,2.0,tol,50);
          }
          catch(TooManyIterationsException tme) {
            candidate = tme.getPartialResultDouble();
          }
          if(x <= candidate) {
            sum += candidate;
            count++;
            if(Math.abs(candidate-x) < Math.sqrt(epsilon)) {
              if(candidate > maxNear) maxNear = candidate;
              double v = Double.NaN;
              try {
                v = f.getValueAt(candidate);
              }
              catch(InvalidFunctionException fragile) {
                throw fragile;
              }
              catch(Exception noi) {}
              if(local*(v - bestVal) < 0.0) {
                bestVal = v;
                bestX = candidate;
              }
            }
          }
        }
      double mean;
      if(count != 0) mean = sum/count;
      else mean = Double.NEGATIVE_INFINITY;
      if(Math.abs(mean-x) < Math.sqrt(epsilon)) {
        double v = Double.NaN;
        try {
          v = f.getValueAt(mean);
        }
        catch(InvalidFunctionException fragile) {
          throw fragile;
        }
        catch(Exception noi) {}
        if(local*(v - bestVal) < 0.0) {
          bestVal = v;
          bestX = mean;
        }
      }
      double v = Double.NaN;
      try {
        v = f.getValueAt(x);
      }
      catch(InvalidFunctionException fragile) {
        throw fragile;
      }
      catch(Exception noi) {}
      if(local*(v - bestVal) < 0.0) {
        bestVal = v;
        bestX = x;
      }
      if(x == INF) return x;
      double next = x + epsilon;
      prev_x = x;
      double oldVal = curVal;
      if(next == x) x += Math.abs(x) / 1.0e14;
      else x = next;
      try {
        curVal = f.getValueAt(x);
      }
      catch(InvalidFunctionException fragile) {
        throw fragile;
      }
      catch(Exception noi) {}
      trend = sense(oldVal,curVal);
    }
    if(i > maxiter) throw new TooManyIterationsException(bestX);
    try {
      if(local*(f.getValueAt(up) - bestVal) < 0.0) bestX = up;
    }
    catch(InvalidFunctionException fragile) {
      throw fragile;
    }
    catch(Exception noi) {}
    return bestX;
  }
} // end of OptimizationImplementation inner-class

  /**
   * This is static, so the budget is shared by every instance loaded by this class loader for the
   * life of the virtual machine.
   */
  private static int creditsLeft = 2100;

  private void payUp() throws OptimizationDemoException
  {
    // The counter is checked before decrementing, so exactly 2100 calls succeed and it never goes
    // below 0.
    if(creditsLeft == 0)
      throw new OptimizationDemoException("The demo version of the `Optimization' class became unavailable after 2100 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
    creditsLeft--;
  }

}
