package syvodex.lib.math.optimization;

/** 
 * Class OptimizationException is an exception subclass that only
 * applies to <code>Optimization</code> classes. For more info in
 * this, please refer to <code>Optimization</code> class documentation.
 */

public class OptimizationException extends Exception {
	public OptimizationException() {
		super();
	}

	/**
	 * The message string is the only detail this exception carries.
	 */
	public OptimizationException(String str) {
		super(str);
	}
}
