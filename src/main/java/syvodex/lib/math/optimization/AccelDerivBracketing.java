package syvodex.lib.math.optimization;

public class AccelDerivBracketing extends BracketingAlgorithm
 {
    protected Bracket find_initial(double lower_bound, Function function,
				   double initial_step)
	 throws InvalidFunctionException, ClassCastException
     {
     SafeFunction f = new SafeFunction(function);
     Bracket b = new Bracket();
    
      //move along the step to find a bracket for the extremum
      double max_relative_growth = 100.;
      double p=1.0;
      double step = initial_step;
      // Smallest usable relative step, e.g. lower_bound = 5 gives 5E-14.
      double t1 = Math.abs(lower_bound) / 1E+14;
      double x, y, f_y, fd_x, fd_y;

      // if step is negligible, use the smallest relative step instead
      if (lower_bound == lower_bound + step)
        step = step>=0 ? t1: -t1;
      x = lower_bound;

      f_y = f.f(x);
      b.a = lower_bound;
      b.voldg = f_y;
      fd_x = f.fd(x);

      while (true)
       {
        y = x + p*step;
        if (Double.isInfinite(y))
           return null;

        f_y = f.f(y);
        fd_y = f.fd(y);
        double d;

        // d is +1 when the derivative is negative and -1 when it is positive.
        if (fd_x < 0.0)
          d = 1.0;
        else if (fd_x > 0.0)
         d = -1.0;
        // derivative at lower bound = 0, 
        // we use the sign of the derivative at the end of the step
        else if (fd_y < 0.0)
          d = 1.0;
        else if (fd_y > 0.0)
          d = -1.0;
        else 
         {
          // both derivatives are 0, enlarge the step
          step *= 3.;
          continue; 
         } 
        // equal huge values -- bad function to work with, enlarge the step
        if (f_y == b.voldg && f_y >= 1E+14)
         { 
          step *= 3.;
          continue; 
         } 

         
        // Shrink the step by 3 while f(y) has moved in direction d by more than 100 times
        // |f(lower_bound)| and the step is still above 3*t1. The !(...) form accepts y when a
        // comparison involves NaN.
        if (!(d*(f_y-b.voldg) > 0) || 
            !(d*(f_y-b.voldg) / Math.abs(b.voldg) > max_relative_growth) ||
            !(Math.abs(step) > 3.*t1))
         { 
          b.b = y;
          b.oldg = f_y;
          return b;
         }
        else step /= 3.;
       }
    }
 
      protected Bracket extend(Bracket b, Function function, double k,
                                                        int extreme_type)
       throws InvalidFunctionException, OptimizationException

     {
     SafeFunction f = new SafeFunction(function);
     double x = b.a;
     double y = b.b;
     double f_x = b.voldg;
     double f_y = b.oldg;
     double fd_x;
     double fd_y = f.fd(y);
     double len = y - x;
     double ak = 0.0; // positions of the lower
     double bk = 1.0; // and the upper point, in units of len from x
     double p = k;
     double z;


     // Written as !(... >= 0) so a NaN difference also throws.
     if (!((extreme_type * (f_x - f_y)) >= 0.0))
      throw new OptimizationException (
	  "AccelDerivBracketing: extreme_type is inconsistent " 
	  + "with the given direction\n\textreme_type = " + extreme_type 
	  + " a = " + x + " b = " + (x + len) + " f(a) = " + f.f(x) + " f(b) = " 
          + f.f(x + len)
	  );
     // Step at least once, then continue while the derivative at the upper point still points
     // onward (along len, which is negative for a leftward bracket) and the value has not become worse.
     do
      {
       // ak and bk track the last two points, e.g. k = 2 gives ak = 1, bk = 2, then 2 and 4.
       ak = p / k;
       bk = p;

       z = x + p * len;
       f_x = f_y;
       if (Double.isInfinite(z))
         return null;

       f_y = f.f(z);
       fd_x = fd_y;
       fd_y = f.fd(z);

       p *= k;
      } while ( extreme_type * fd_y * len < 0 &&
          extreme_type * (f_y - f_x) <= 0);

     b.a = x;
     b.b = x + ak*len;
     b.c = x + bk*len;
     // g becomes f(c) and oldg f(b); voldg stays f(a).
     b.g = f_y;
     b.oldg = f_x;
     return b;
     }    
 }
