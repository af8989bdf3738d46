package syvodex.lib.math.optimization;

/**
* Exception carrying the partial result of a failed LocateAlgorithm.locate() method call.
*
* @see LocateAlgorithm#locate(Bracket, Function, double, int)
*/
public class TooManyIterationsException extends Exception {

    private double partial_result_double;
    private double[] partial_result_array;

    /**
     * Whichever constructor is used, the other partial result keeps its default of 0.0 or null.
     */
    public TooManyIterationsException(double partial_result) {
	partial_result_double=partial_result;
    }

    public TooManyIterationsException(double[] partial_result) {
	// Cloned so later changes by the caller do not alter the stored result; the getter returns the
	// stored array itself.
	partial_result_array = partial_result.clone();
    }

    public  double getPartialResultDouble()         {
	return partial_result_double;
    }

    public  double[] getPartialResultArray()        {
	return partial_result_array;
    }

}
