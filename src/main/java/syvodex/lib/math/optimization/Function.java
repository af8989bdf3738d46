package syvodex.lib.math.optimization;

/** Function is a generic interface for functions (or mappings)
  *
  */

public interface Function extends GenericFunction
 {
 /**
  * The locate methods rethrow only InvalidFunctionException and ignore others.
  */
 public  double getValueAt(double x) throws InvalidFunctionException, Exception;
 }
