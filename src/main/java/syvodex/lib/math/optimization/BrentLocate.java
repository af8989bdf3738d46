package syvodex.lib.math.optimization;

/** Brent method of function minimization without derivatives.
  *
  */

 public class BrentLocate implements LocateAlgorithm
 {
        double  s_sign(double a, double b)
                 { return(b >= 0.0? Math.abs(a) : - Math.abs(a)); }
  
/** Parameters:
  *          bracket is the initial bracket, 
  *          f is an instance of class Function
  *          tolerance is the desired relative tolerance of the result
  *          itmax is the maximum number of iterations allowed
  *
  * @param bracket
  * @param f
  * @param tolerance
  * @param itmax
  */

  public  double  locate (Bracket bracket, Function  f,
                      double tolerance, int  itmax)
	throws TooManyIterationsException, InvalidFunctionException
  {
   // cgold = (3 - sqrt 5) / 2, the golden-section fraction.
   double cgold = .3819660 , zeps = 1.e-10;
   double a,b,e,fu, fv, fw, fx, d;
   double p,q,r,tol1,tol2,u,v,w,x,xm;       
   double etemp;
   int kminmax;

    e = 0.;
    d = 0.;
    u = v = w = x = Double.NaN;
    fu = fv  =  fw  =  fx = Double.NaN;

    x = w = v = bracket.b;

    kminmax = bracket.extremeType();

    // a and b are the lower and the upper ends of the interval
    a = (bracket.a < bracket.c) ? bracket.a : bracket.c;
    b = (bracket.a > bracket.c) ? bracket.a : bracket.c;

    try {fx = fw = fv = f.getValueAt(x);}
    catch(InvalidFunctionException ife) { throw ife;}
    catch(Exception anyexc) { throw new InvalidFunctionException(Double.NaN, x);}

    for (int k=1; k <= itmax; ++k)
     {
      xm = 0.5 * ( a + b);
      tol1 = tolerance * Math.abs(x) + zeps;
      tol2 = 2.0 * tol1;
      if (Math.abs(x-xm) <= (tol2 - 0.5 * (b-a))) return x;
      if (Math.abs(e) > tol1)
       { // try a parabolic fit
        // Parabola through x, w and v. The step is p/q with the sign moved into p so that q >= 0.
        r = (x-w) * (fx-fv);
        q = (x-v) * (fx-fw);
        p = (x-v) * q - (x-w) *r;
        q = 2.0 * (q-r);
        if (q > 0.0) p = - p;
        q = Math.abs(q);
        etemp = e; e = d;

        // reject the parabolic step if it is too large or leaves the interval
        if (Math.abs(p) > Math.abs(0.5*q*etemp) 
	    || p <= q * (a-x) || p >= q*(b-x)) 
         {
          // Golden-section step into the larger of the two segments around x.
          if (x > xm) e = a - x; else e = b - x;
          d = cgold * e;
         }
        else 
         {
          d = p / q;
          u = x + d;
          if ( (u-a) < tol2 || (b-u) < tol2) d = s_sign (tol1, xm-x);
         } 
       }
      else { 
            if (x >= xm) e = a - x; else e = b - x;
            d = cgold * e;
           }
      // Steps never fall below tol1, so u always differs from x.
      if (Math.abs(d) >= tol1) u = x + d;
      else u = x + s_sign (tol1, d);
      try {fu=f.getValueAt(u);} 
      catch(InvalidFunctionException ife) {throw ife;}
      catch(Exception anyexc) {throw new InvalidFunctionException(Double.NaN, u);}
  
      // u is no worse: the interval is cut at the old x and u becomes the best point.
      if (kminmax *(fu-fx) <= 0.0)
       {
        if (u >= x) a = x; else b = x;
        v = w; w = x; x = u;
        fv = fw; fw = fx; fx = fu;
       }
      else  // u is worse than x: shrink the interval towards x
       {
        if (u < x) a = u; else b = u;
        if (kminmax * (fu-fw) <= 0.0 || w == x)
         {//w - best minimum 
          v = w; 
          w = u; fv=fw; fw=fu;
         }
        else if (kminmax * (fu-fv) <=0.0 || v == x || v == w)
         {//u - the second best minimum
          v = u; fv=fu;
         } 
       }

     }
     // Reports the best point found so far.
     throw new TooManyIterationsException(x);
  }
}
