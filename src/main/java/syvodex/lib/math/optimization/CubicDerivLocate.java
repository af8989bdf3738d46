package syvodex.lib.math.optimization;

/**
 * Cubic interpolation search for the extremum using derivatives.
 */
public class CubicDerivLocate implements LocateAlgorithm
{
    public double locate(Bracket b, Function funcf, 
			 double tolerance, int itmax)
	throws TooManyIterationsException, InvalidFunctionException,
               ClassCastException
    {

    SafeFunction f = new SafeFunction(funcf);

    // the search runs between left_x and right_x;
    // left_value and left_x2 belong to right_x, right_value and right_x2 to left_x
    // kminmax = 1 for minimum and -1 for Maximum, seen from left_x towards right_x
    // (so the sign is reversed when right_x < left_x)
    double d_left_x = f.fd(b.c);
    double left_value = b.g;
    double right_value = b.oldg;
    double left_x = b.b;
    double right_x = b.c;


    // Derivative at left_x = b.b; left_x2 is the derivative at right_x = b.c.
    double right_x2 = f.fd(b.b);
    double left_x2 = d_left_x;
       
    int k_minmax;

      if ((d_left_x < 0 && right_x2 < 0 && (right_x - left_x)*(left_value - right_value) < 0) ||
          (d_left_x > 0 && right_x2 > 0 && (right_x - left_x)*(left_value - right_value) > 0))
      {
        // both derivatives have the same sign: use the first two points instead
        left_x2 = right_x2;
        left_x = b.a;
        left_value = b.oldg;
        right_x = b.b;
        right_value = b.voldg;
        right_x2 = f.fd(left_x);
        k_minmax = (b.b > b.a) ? b.extremeType() : -b.extremeType();
      }
    else if (right_x2 < 0) k_minmax = 1;
    else if (right_x2 > 0) k_minmax = -1;
    else 
     {
      // A zero derivative at b.b makes it the extremum.
      return left_x;
     }
   
    double left_new = Double.POSITIVE_INFINITY;
    int k;
    for (k=1; k <= itmax; ++k)
     {
      if (left_x == right_x) break;
      // Cubic interpolation from the values and derivatives at both ends; left_new is the extremum
      // of that cubic.
      double z = k_minmax*( (3*(right_value - left_value) / (right_x - left_x) +
			     right_x2 + left_x2));
      double w = Math.sqrt(z*z - right_x2 * left_x2);

      // avoid overflow by scaling
      if (w == Double.POSITIVE_INFINITY)
       {
        // Scale by 1e150, then 1e200, so the squares do not overflow.
        double zs = z / 1e150;
        w = Math.sqrt(zs*zs - (right_x2/1e150) * (left_x2/1e150))*1e150;
        if (w == Double.POSITIVE_INFINITY)
         {
          zs = z / 1e200;
          w = Math.sqrt(zs*zs - (right_x2/1e200) * (left_x2/1e200))*1e200;
         } 
       } 
      double old_new = left_new;

      // trivial case: equal derivatives and no curvature
      if (w == 0 && left_x2 == right_x2) break;
      left_new = right_x - 
               (k_minmax*left_x2 + w - z) *(right_x - left_x) / 
               (k_minmax*(left_x2 - right_x2) + 2*w);

      // Just to avoid infinite loop
      if (old_new == left_new) break;
      double d_left_new = f.f(left_new);
     
      // stop when the new point is no better than both ends
      if ((k_minmax *(right_x - left_x)*(right_value - d_left_new)) <= 0 
          && (k_minmax *(right_x - left_x)*(left_value -d_left_new)) <= 0 ) break; 

      double d_last_left_new = f.fd(left_new);
      // the last cases are for avoiding numerical errors
      // and discarding the minimum
      if (right_x2 * d_last_left_new < 0 ||
          (right_x2 > 0 && 
          d_last_left_new > 0 && left_x2 > 0 && 
          d_left_new < right_value && d_left_new < left_value && 
          left_value <= right_value)  || 
          (right_x2 < 0 && d_last_left_new < 0 &&
          left_x2 < 0 && d_left_new > right_value && 
          d_left_new > left_value && left_value >= right_value))
       {
        right_x = left_new;
        left_value =  d_left_new;
        left_x2 = d_last_left_new;
       }
      else
       {
        left_x = left_new;            
        right_value = d_left_new;
        right_x2 = d_last_left_new;
       }

     }
    // Every break leaves k <= itmax, so this throws only when the count ran out.
    if (k>itmax)
    throw new TooManyIterationsException(left_new);
    return left_new;
 }
}
