package syvodex.lib.math.optimization;

/** Brent method which uses derivatives to locate the extremum
  * inside a given bracket.
  */

public class BrentDerivLocate implements LocateAlgorithm
 {
  /**
   * Magnitude of a with the sign of b; b = 0 counts as positive.
   */
  double  s_sign(double a, double b)
			{ return(b >= 0.0? Math.abs(a) : - Math.abs(a)); }
  
/** Locates the extremum of f(x) inside the bracket.
 * Parameters:
 *         bracket is the initial bracket, 
 *         funcf is an instance of Derivative
 *         tolerance is the desired relative tolerance of the result
 *         itmax is the maximum number of iterations allowed
 */

public  double  locate(Bracket bracket, Function funcf,
                      double tolerance,int itmax)
	throws TooManyIterationsException, InvalidFunctionException, ClassCastException
  {
   // Throws ClassCastException unless funcf also implements Derivative.
   Derivative f = (Derivative)funcf;
   double zeps = 1.e-10;
   double a,b,d=0,etemp,fu=Double.NaN,fv=Double.NaN,fw=Double.NaN,fx=Double.NaN;
   double q,r,tol1,tol2,u=Double.NaN,v=Double.NaN,w=Double.NaN,x,xm, e=0.;
   double fdu=Double.NaN, fdv=Double.NaN, fdw=Double.NaN, fdx=Double.NaN;
   int kminmax;
   
    // Starts at the middle bracket point.
    x = w = v = bracket.b;
   
    // 1 for a minimum, -1 for a maximum. Value comparisons and derivative signs are multiplied by it
    // so one code path serves both.
    kminmax = bracket.extremeType();

    // a and b are the lower and the upper ends of the interval
    a = (bracket.a < bracket.c) ? bracket.a : bracket.c;
    b = (bracket.a > bracket.c) ? bracket.a : bracket.c;

    // Any other exception is reported as InvalidFunctionException.
    try {fx = fw = fv = f.getValueAt(x);
	 fdx = fdw = fdv = f.getDerivativeAt(x);
	}
    catch(InvalidFunctionException ife) { throw ife;}
    catch(Exception anyexc) { throw new InvalidFunctionException(Double.NaN, x);}

    for (int k=1; k <= itmax; ++k)
     {
      xm = 0.5 * ( a + b);
      // The absolute term zeps = 1e-10 lets the search end when x is near 0.
      tol1 = tolerance*Math.abs(x)+zeps;
      tol2 = 2.0 * tol1;
      // With x at the midpoint this holds once b - a <= 2*tol2.
      if (Math.abs(x-xm) <= (tol2 - 0.5 * (b-a))) return x;
      if (Math.abs(e) > tol1) // try the secant steps from the derivatives
       {
        r = 2.*(b-a);
        q = r;

        // Secant root of the derivative through w or v. With equal derivatives r stays 2(b-a),
        // which always lands outside the interval.
        if (fdw != fdx) r = (w-x) * fdx  / (fdx - fdw);
        if (fdv != fdx) q = (v-x) * fdx  / (fdx - fdv);
        double y = x + r;
        double z = x + q;

        // a step is acceptable if it stays inside the interval and heads for the extremum
        boolean accept_y = ( (a-y)*(y-b)>0. && (kminmax*fdx*r<=0) );
        boolean accept_z = ( (a-z)*(z-b)>0. && (kminmax*fdx*q<=0) );

        etemp = e; e = d;

        if ( accept_y || accept_z )
         {
          if (accept_y && accept_z)
           { if ( Math.abs(r) < Math.abs(q))  d = r; else d = q; }
          else if (accept_y) d = r ;
          else d = q;

          // A step must be under half the step before last; otherwise bisect.
          if (Math.abs(d) <= Math.abs(0.5 * etemp))
           {
            u = x + d;
            // Keep u at least tol2 inside either end.
            if ((u-a) < tol2 || (b-u) < tol2)
              d = s_sign (tol1, xm-x);
           }
          else
           {
            // Bisect toward the end the extremum lies on, as the derivative sign shows.
            if (kminmax*fdx>= 0.0) e = a-x; else e = b-x;
            d = 0.5 * e;
           }
         }
        else              // no acceptable step, so bisect
         {
          if (kminmax*fdx>= 0.0) e = a-x; else e = b-x;
          d = 0.5 * e;
         }
       }
      else
       {
        if (kminmax*fdx>= 0.0) e = a-x; else e = b-x;
        d = 0.5 * e;
       }

      if (Math.abs(d) >= tol1)
       {
        u = x + d;
        try { fu = f.getValueAt(u); }
        catch(InvalidFunctionException ife) { throw ife;}
        catch(Exception anyexc) { throw new InvalidFunctionException(Double.NaN, u);}
       }
      else
       {
        // Never evaluate closer than tol1 to x.
        u = x + s_sign (tol1, d);
        try { fu = f.getValueAt(u); }
        catch(InvalidFunctionException ife) { throw ife;}
        catch(Exception anyexc) { throw new InvalidFunctionException(Double.NaN, u);}

        // even the minimal step makes it worse, so x is the extremum
        if (kminmax * (fu-fx) > 0.0)
         return x;
       }

     try { fdu = f.getDerivativeAt(u); }
     catch(InvalidFunctionException ife) { throw ife;}
     catch(Exception anyexc) { throw new InvalidFunctionException(Double.NaN, u);}

     // u is no worse: it becomes x and the interval is cut at the old x. v, w, x shift down by
     // one.
     if (kminmax * (fu-fx) <= 0.0)
      {                                                   
       if (u >= x) a = x;
       else b = x;
       v = w; fv = fw; fdv = fdw;
       w = x; fw = fx; fdw = fdx;
       x = u; fx = fu; fdx = fdu;
      }
     else
      {                                                 
       if (u < x) a = u;
       else b = u;
       if (kminmax * (fu-fw) <= 0. || w == x)
        {
         v = w; fv = fw; fdv = fdw;
         w = u; fw = fu; fdw = fdu;
        }
       else if (kminmax *(fu-fv) < 0.0 || v == x || v == w)
        {
         v = u; fv = fu; fdv = fdu;
        }
      }
    }
  throw new TooManyIterationsException(x);
  
 } 
}
