package syvodex.lib.math.optimization;

/** 
 * Class LinearProgrammingDemoException is an exception subclass that only
 * applies to <code>LinearProgramming</code> demo classes. For more info in
 * this, please refer to <code>LinearProgramming</code> class documentation.
 */

public class LinearProgrammingDemoException extends Exception {
	public LinearProgrammingDemoException() {
		super();
	}

	public LinearProgrammingDemoException(String str) {
		super(str);
	}

	/**
	 * Only the given exception's toString text is kept; it is not attached as the cause.
	 */
	public LinearProgrammingDemoException(Exception e) {
		super(e.toString());
	}
}
