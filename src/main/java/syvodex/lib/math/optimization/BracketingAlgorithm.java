package syvodex.lib.math.optimization;

import java.io.Serializable;

/** Abstract finding bracket algorithm
  *
  */

public abstract class BracketingAlgorithm implements Serializable
 {

/** find_initial(start,function, initial_step) is implemented differently
       for different algorithms.
   *   return Bracket
   *          if the bracket can be found or null if it can not  be found
   * @param start
   * @param function
   * @param initial_step
   */
 
   protected abstract Bracket find_initial(
               double start, Function function,double initial_step)
	throws InvalidFunctionException;
   
 /**    extend(Bracket,function, k, extreme_type) is used both in unidirectional and
    * bidirectional routines in order to expand the bracket;
    *  return Bracket
    *         if the bracket can be found or null if it can not be found
    * @param initial_bracket
    * @param function
    * @param k
    * @param extreme_type
    */
 
  protected abstract Bracket extend ( Bracket initial_bracket, Function function,
        double k, int extreme_type)
       throws InvalidFunctionException, OptimizationException;
 
 /**  Finds the initial unidirectional bracket of an extremum of <tt>f(x)</tt> and extends it,
    *  unless the underlying algorithm fails
    * @param lower_bound is the initial lower bound (as well as the first try value for x)
    * @param function is an instance of class Function
    * @param initial_step is the initial step
    * @param k is the step increment for acceleration strategies
    *
    * @return  Bracket containing x = lower_bound as one of the bracketing points
    * 	     or <b>null</b> if the bracket can not be found
    *
    * @exception InvalidFunctionException
    * @exception OptimizationException
    */

 public Bracket  bracketUnidir(double lower_bound, Function function,
       double initial_step, double k )
	throws InvalidFunctionException, OptimizationException
  {
  Bracket b;

   // The direction of the initial bracket decides whether extend looks for a minimum or a maximum.
   if (( b = find_initial(lower_bound,function, initial_step)) != null)
     return extend(b, function,  k, b.extremeType());
   else
     return b;
  }

 /**
  * Finds the bidirectional bracket of an extremum of <tt>f(x)</tt>.
    * If the initial bracket points to a maximum, its ends are swapped
    * and the bracket is extended for a minimum.
    * @param x is the initial lower bound
    * @param f is an instance of class Function
    * @param initial_step is the initial step
    * @param k is the step increment
    * @return  bracket containing x as one of the bracketing points
    * 	     or <b>null</b> if the bracket can not be found
    * @exception InvalidFunctionException
    * @exception OptimizationException
    */

 public  Bracket bracketBidir (double x, Function f, double initial_step, double k)
	throws InvalidFunctionException, OptimizationException
  {
    Bracket b = find_initial(x,f, initial_step);
    if (b != null)
   {
    // A rising bracket is reversed so that f falls from a to b. extremeType then returns 1, which
    // matches the 1 passed to extend.
    if (b.extremeType() == -1)
    { double tmp = b.a ; b.a = b.b; b.b = tmp;
      tmp = b.voldg; b.voldg = b.oldg; b.oldg = tmp;
    } 
    // The bidirectional search always extends for a minimum; extend may still return null.
    return extend(b, f,  k,  1);
   }
   else return b;
  }
 }
