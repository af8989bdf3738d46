package syvodex.lib.math.optimization;

import java.io.Serializable;

/** 
 * Interface LocateAlgorithm is the definition of a
 * locate algorithm.
 */ 

public interface LocateAlgorithm extends Serializable {

    /**
     * Method <code>locate</code> implements a locate algorithm.
     * @param bracket Bracket instance.
     * @param functionToLocate Function object instance that identifies
     *        the function of which a minimum is to be found.
     * @param toll tolerance exit criterion.
     * @param maxIter maximum number of iterations.
     *
     * @exception TooManyIterationsException
     * @exception InvalidFunctionException
     */

    public double locate(Bracket bracket,Function functionToLocate,
			 double toll, int maxIter)
	throws TooManyIterationsException, InvalidFunctionException;
}
