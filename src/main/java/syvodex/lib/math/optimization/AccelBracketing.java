package syvodex.lib.math.optimization;

/** Bracketing algorithm that uses the acceleration strategy:
 * find the initial bracket by using a small step and search the
 * extremum extending in the direction of the step with larger and larger steps.
 * The step grows by the factor k.
 */
public class AccelBracketing extends BracketingAlgorithm
 {
    /**
     * Doubles the step until f(lower_bound) and f(y) differ, giving a bracket with a =
     * lower_bound, b = y, voldg = f(a) and oldg = f(b); returns null once y overflows to
     * +infinity.
     */
    protected Bracket find_initial(double lower_bound, Function function,
				   double initial_step)
	 throws InvalidFunctionException
     {
     SafeFunction f = new SafeFunction(function);
     Bracket b = new Bracket();
    
      //move along the step to find a bracket for the extremum
      double step = initial_step;
      double y;

      do 
       {
        // if step is negligible, use the smallest relative step instead
        if (lower_bound + step == lower_bound)
          y = step >= 0 ?
              lower_bound + Math.abs(lower_bound) / 1E+14 :    
              lower_bound - Math.abs(lower_bound) / 1E+14 ;
        else 
          y = lower_bound + step;
         
        b.voldg = f.f(lower_bound);

        if (y == Double.POSITIVE_INFINITY)
           return null;
 
        b.oldg = f.f(y);
        // Steps 0.1, 0.2, 0.4, ... so a flat stretch is crossed in few evaluations.
        step *= 2.;
       }
      while (b.voldg == b.oldg);
   
      b.a = lower_bound;
      b.b = y;
      return b;
     }
 
    /**
     * Grows the bracket past b by factor k until the value turns. On return voldg, oldg and g hold
     * f(a), f(b) and f(c).
     */
    protected Bracket extend ( Bracket b, Function function, double k, int extreme_type)
     throws InvalidFunctionException,OptimizationException
     {     
     SafeFunction f = new SafeFunction(function);
     double p = k * k;
     double len = b.b - b.a;
     double x = b.a;
     double y = x + k*len;
     double z;

      // the points are kept in units of len from x
      b.a = 0.0;
      b.b = 1.0;
      b.c = k;
      b.g = f.f(y);

      // The bracket must already move toward the extremum: for a minimum f(b) < f(a), for a
      // maximum f(b) > f(a). Equal values fail this test, which is why find_initial loops until
      // they differ.
      if ( ((b.oldg - b.voldg) * extreme_type) < 0.0)
       while( ((b.g - b.oldg) * extreme_type) <= 0.0)
        {
          // Shift the three points up one place; voldg, oldg and g shift with them below.
          b.a = b.b;
          b.b = b.c;
          b.c = p;
          z = x + p * len;
          
          b.voldg = b.oldg;
          b.oldg = b.g;
          
          if (Double.isInfinite(z))
           return null;
         
          b.g = f.f(z);
          p *= k;
         } 
      else  // extreme_type does not match the given bracket
       throw new OptimizationException (
	  "AccelBracketing: extreme_type is inconsistent " 
	  + "with the given direction\n\\n"
	  + "\textreme_type = " + extreme_type + " a = " + x
	  + " b = " + (x + len) + " f(a) = " + f.f(x) + " f(b) = " + f.f(x + len)
	  );
      // Convert from units of len back to x.
      b.a = x + b.a * len;
      b.b = x + b.b * len;
      b.c = x + b.c * len;
      return b;
      }    
 }
