package syvodex.lib.math.optimization;

/** Golden-ratio linear search for function minimum among bracketing points
  */

public class LinearLocate implements LocateAlgorithm
 {

/** The bracket initially contains the extremum of f(x).
 *   Parameters:
 *         bracket is the initial bracket,
 *         function is an instance of Function
 *         tolerance is the desired tolerance of the result
 *         itmax is the maximum number of iterations allowed
 * @param b
 * @param function
 * @param tolerance
 * @param itmax
 */

 public double locate( Bracket b, Function function, 
                       double tolerance, int itmax)
	throws TooManyIterationsException, InvalidFunctionException
  {
   // About 1.7e-4, the relative width at which the search stops.
   double sqrt_eps = Math.sqrt(3e-8);

   // a and x are the ends, b1 the middle point; fx is always f(b1).
   double a = b.a, b1 = b.b, x = b.c, fx = Double.NaN;

    try { fx = function.getValueAt(b1); }
    catch(InvalidFunctionException e) { throw e;}
    catch(Exception e) { throw new InvalidFunctionException(Double.NaN, b1);}

    int k_minmax = b.extremeType(), k;
    double fu=Double.NaN,u = 0.0;
    // Runs until |x - a| is below both sqrt_eps*|b1| and tolerance.
    for ( k=1; (Math.abs(x-a)-sqrt_eps*Math.abs(b1) > 0.0 ||
               Math.abs(x-a) > tolerance) && k <= itmax; ++k)
     {
      // Probe the larger segment at fraction 0.38197 of its length, measured from its outer end.
      if (Math.abs(b1-a) > Math.abs(x-b1))
       {
        u =  a + 0.38197 * (b1 - a);
        try {fu = function.getValueAt(u);}
        catch(InvalidFunctionException e) { throw e; }
        catch(Exception e) { throw new InvalidFunctionException(Double.NaN, u); }
        // A better probe becomes the new middle and the old middle an end; otherwise the probe
        // replaces the outer end.
        if( k_minmax * (fu-fx) < 0)
         {
          x = b1;
          b1 = u;
          fx = fu;
         }
        else
         {
          a = u;
         }
       }
      else
       {
        u =  b1 + 0.38197 * (x - b1);
        try {fu = function.getValueAt(u);}
        catch(InvalidFunctionException e) { throw e; }
        catch(Exception e) { throw new InvalidFunctionException(Double.NaN, u); }
 
        if(k_minmax * (fu-fx) < 0.0)
         {
                a = b1;
                b1 = u;
                fx = fu;
         }
        else
         {                //fu > fx
                x = u;
         }
        }
     }
    
    if (k>itmax) throw new TooManyIterationsException(b1);
    return b1;  
  }
}
