package syvodex.lib.math.optimization;

/**
 * Interface NDimFunctionSens defines a general mathematical
 * function with
 * multiple variables (with ND-sensitivity).
 */
public interface NDimFunctionSens extends GenericFunction {

	public int getNVariables();

	/**
	 * Declared to throw any Exception, so callers must handle the general type.
	 */
	public double getValueAtVector(double x[]) throws Exception;
}
