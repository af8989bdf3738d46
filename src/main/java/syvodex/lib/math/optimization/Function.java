package syvodex.lib.math.optimization;

/** Function is a generic interface for functions (or mappings)
  *
  */

public interface Function extends GenericFunction
 {
 /**
  * The locate methods report any other exception as InvalidFunctionException.
  */
 public  double getValueAt(double x) throws InvalidFunctionException, Exception;
 }
