/*
 * Records an invalid function value and the point where it occurred, either as one number or as an
 * array. Each constructor sets only its own fields, so the others keep their Java defaults of 0.0
 * or null. Array arguments are copied with clone, so later changes to the caller's arrays do not
 * show up here.
 */
package syvodex.lib.math.optimization;

/** InvalidFunctionException is thrown when a function has an invalid value
  * -- too big or undefined  (NaN)
  */

public class InvalidFunctionException extends Exception
 {
  public InvalidFunctionException( double value)
   {
    invalid_value = value;
   }
  public InvalidFunctionException( double value, double x)
   {
	invalid_value = value;
	invalid_x = x;
   }
  public InvalidFunctionException( double value, double[] x)
   {
	invalid_value = value;
	invalid_x_array = x.clone();
   }
  public InvalidFunctionException(double[] values, double[] x)
   {
    invalid_x_array = x.clone();
	invalid_value_array = values.clone();
   }

  public double getValue() { return invalid_value; }
  public double getX() { return invalid_x; }
  public double[] getXArray() { return invalid_x_array; }
  public double[] getValueArray() { return invalid_value_array; }

  double invalid_value;
  double invalid_x;
  double[] invalid_x_array;
  double[] invalid_value_array;
 }
