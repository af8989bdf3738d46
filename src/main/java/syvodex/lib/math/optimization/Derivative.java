package syvodex.lib.math.optimization;

/**
 * A function that also provides its derivative.
 */
public interface Derivative extends Function
{
    /**
     * BrentDerivLocate casts its Function to this type before calling it.
     */
    double getDerivativeAt(double x) throws InvalidFunctionException, Exception;
}
