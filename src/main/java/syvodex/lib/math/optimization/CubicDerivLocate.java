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
    // f_right and fd_right belong to right_x, f_left and fd_left to left_x
    // k_minmax = 1 for minimum and -1 for Maximum, seen from left_x towards right_x
    // (so the sign is reversed when right_x < left_x)
    double fd_right = f.fd(b.c);
    double f_right = b.g;
    double f_left = b.oldg;
    double left_x = b.b;
    double right_x = b.c;


    // fd_left is the derivative at left_x = b.b, fd_right the one at right_x = b.c.
    double fd_left = f.fd(b.b);
       
    int k_minmax;

      if ((fd_right < 0 && fd_left < 0 && (right_x - left_x)*(f_right - f_left) < 0) ||
          (fd_right > 0 && fd_left > 0 && (right_x - left_x)*(f_right - f_left) > 0))
      {
        // both derivatives have the same sign: use the first two points instead
        fd_right = fd_left;
        left_x = b.a;
        f_right = b.oldg;
        right_x = b.b;
        f_left = b.voldg;
        fd_left = f.fd(left_x);
        k_minmax = (b.b > b.a) ? b.extremeType() : -b.extremeType();
      }
    else if (fd_left < 0) k_minmax = 1;
    else if (fd_left > 0) k_minmax = -1;
    else 
     {
      // A zero derivative at b.b makes it the extremum.
      return left_x;
     }
   
    double new_x = Double.POSITIVE_INFINITY;
    int k;
    for (k=1; k <= itmax; ++k)
     {
      if (left_x == right_x) break;
      // Cubic interpolation from the values and derivatives at both ends; new_x is the extremum
      // of that cubic.
      double z = k_minmax*( (3*(f_left - f_right) / (right_x - left_x) +
			     fd_left + fd_right));
      double w = Math.sqrt(z*z - fd_left * fd_right);

      // avoid overflow by scaling
      if (w == Double.POSITIVE_INFINITY)
       {
        // Scale by 1e150, then 1e200, so the squares do not overflow.
        double zs = z / 1e150;
        w = Math.sqrt(zs*zs - (fd_left/1e150) * (fd_right/1e150))*1e150;
        if (w == Double.POSITIVE_INFINITY)
         {
          zs = z / 1e200;
          w = Math.sqrt(zs*zs - (fd_left/1e200) * (fd_right/1e200))*1e200;
         } 
       } 
      double prev_new_x = new_x;

      // trivial case: equal derivatives and no curvature
      if (w == 0 && fd_right == fd_left) break;
      new_x = right_x - 
               (k_minmax*fd_right + w - z) *(right_x - left_x) / 
               (k_minmax*(fd_right - fd_left) + 2*w);

      // Just to avoid infinite loop
      if (prev_new_x == new_x) break;
      double f_new = f.f(new_x);
     
      // stop when the new point is no better than both ends
      if ((k_minmax *(right_x - left_x)*(f_left - f_new)) <= 0 
          && (k_minmax *(right_x - left_x)*(f_right -f_new)) <= 0 ) break; 

      double fd_new = f.fd(new_x);
      // the last cases are for avoiding numerical errors
      // and discarding the minimum
      if (fd_left * fd_new < 0 ||
          (fd_left > 0 && 
          fd_new > 0 && fd_right > 0 && 
          f_new < f_left && f_new < f_right && 
          f_right <= f_left)  || 
          (fd_left < 0 && fd_new < 0 &&
          fd_right < 0 && f_new > f_left && 
          f_new > f_right && f_right >= f_left))
       {
        right_x = new_x;
        f_right =  f_new;
        fd_right = fd_new;
       }
      else
       {
        left_x = new_x;            
        f_left = f_new;
        fd_left = fd_new;
       }

     }
    // Every break leaves k <= itmax, so this throws only when the count ran out.
    if (k>itmax)
    throw new TooManyIterationsException(new_x);
    return new_x;
 }
}
