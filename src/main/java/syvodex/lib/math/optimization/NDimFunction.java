package syvodex.lib.math.optimization;

/**
 * Interface NDimFunction defines a general mathematical
 * function with
 * multiple variables.
 */
public interface NDimFunction extends GenericFunction {

	/**
	 * Declared to throw any Exception, so callers must handle the general type.
	 */
	public double getValueAtVector(double x[]) throws Exception;
}
