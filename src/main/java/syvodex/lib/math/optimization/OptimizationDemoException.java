package syvodex.lib.math.optimization;

/**
 * Class OptimizationDemoException is an exception subclass that only
 * applies to <code>Optimization</code> demo classes. For more info in
 * this, please refer to <code>Optimization</code> class documentation.
 */

public class OptimizationDemoException extends Exception {
	public OptimizationDemoException() {
		super();
	}

	public OptimizationDemoException(String str) {
		super(str);
	}

	/**
	 * Only the given exception's toString text is kept, not the exception itself.
	 */
	public OptimizationDemoException(Exception e) {
		super(e.toString());
	}
}
