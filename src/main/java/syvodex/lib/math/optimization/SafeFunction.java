package syvodex.lib.math.optimization;

import java.io.Serializable;

/**
* Takes care of interfacing with user provided function
*/
class SafeFunction implements Serializable {

    /**
     * Static, so it counts calls to f and fd across every SafeFunction instance; nothing here
     * resets it.
     */
    public static int count = 0;

    private Function function = null;

    //constructor for all
    public SafeFunction(Function f) {
        this.function = f;
    }


    //constructor for locate with derivative
    public SafeFunction(Derivative f) {
        // Derivative is stored as a Function; fd casts it back.
        this.function = f;
    }


    /**
    * Produces a safe conversion of a double  to be used for input to mathematical functions.
    * Converts Infinity  to Double.MAX_VALUE and -Infinity  to -Double.MAX_VALUE as input
    * before calling function.
    *
    * NaN is converted to Double.MAX_VALUE; other values are left unchanged.
    */
    public static double safeConvert(double input) {

        // For stopping infinity
        if (input == Double.POSITIVE_INFINITY) {
            input = Double.MAX_VALUE;
	}

        // For stopping negative infinity
        if (input == Double.NEGATIVE_INFINITY) {
            input = -Double.MAX_VALUE;
        }

	// For stopping NaN
	if (Double.isNaN(input)) {
	    // NaN becomes +Double.MAX_VALUE, so the user function never receives NaN or an infinity.
	    input = Double.MAX_VALUE;
	}

        return input;

    }





    /**
    * Method which calculate the function value.
    *
    * @param argument for function
    * 
    * @return value f(x)
    * 
    * @throws InvalidFunctionException if error in evaluation function.
    */
    public double f(double argument)
    throws InvalidFunctionException
    {

        count++;

	argument = safeConvert(argument);

	double result = Double.NaN;

        try {
            // Any exception other than InvalidFunctionException is swallowed, leaving result NaN,
            // which is reported as InvalidFunctionException below.
            result = function.getValueAt(argument);
        }

        catch (InvalidFunctionException ivfe) {
            throw ivfe;
        }

	catch (java.lang.Exception e) {
	}

	// Infinite results are clamped to +/-Double.MAX_VALUE so callers compare finite numbers; only
	// NaN is treated as an error.
	if (result == Double.POSITIVE_INFINITY) {
	    result = Double.MAX_VALUE;
	    return result;
	}
	
	if (result == Double.NEGATIVE_INFINITY) {
	    result = -Double.MAX_VALUE;
	    return result;
	}
	if (Double.isNaN(result)) {
	    throw new InvalidFunctionException(result, argument);
	}

	return result;

    }


    /**
    * Method which calculate the derivative's function value.
    * It throws a classCastException if the function is not from Derivative
    *
    * @param argument for derivative function
    * 
    * @return value f'(x)
    * 
    * @throws InvalidFunctionException if error in evaluation function.
    * @throws ClassCastException if the function offered is not from Derivative.
    */
    public double fd(double argument)
    throws InvalidFunctionException, ClassCastException
    {
        count++;

	argument = safeConvert(argument);

	double result = Double.NaN;

        try {
            // A ClassCastException from a non-Derivative function is caught by the generic
            // handler, so it surfaces as InvalidFunctionException.
            result = ((Derivative) function).getDerivativeAt(argument);
        }

        catch (InvalidFunctionException ivfe) {
            throw ivfe;
        }

        catch (java.lang.Exception e) {
        }

        if (result == Double.POSITIVE_INFINITY) {
            result = Double.MAX_VALUE;
            return result;
        }
	
        if (result == Double.NEGATIVE_INFINITY) {
            result = -Double.MAX_VALUE;
            return result;
	}

        if (Double.isNaN(result)) {
            throw new InvalidFunctionException(result, argument);
        }

	return result;

    }

}
