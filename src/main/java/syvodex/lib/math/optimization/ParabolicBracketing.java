package syvodex.lib.math.optimization;

/**
* ParabolicBracketing implements bracketing via the iterative use of quadratic (parabolic)
* interpolation, finding points that bracket an extremum of the given one-dimensional
* function.
*
* @see BracketingAlgorithm
*/
public class ParabolicBracketing extends BracketingAlgorithm {


    /**
    * sign(a,b) is |a| if b>=0, -|a| otherwise.
    *
    * @param a value the sign of which is taken
    * @param b value which defines the sign
    */
    double  s_sign(double a, double b){
        // Java treats -0.0 >= 0 as true, so s_sign(3, -0.0) gives 3, and s_sign(-3, 2) also gives
        // 3.
        return (b>=0?  Math.abs(a)   :  -Math.abs(a)  );
    }


    /**
    * Initialization method for ParabolicBracketing --  find two points with different
    * function values from a starting point using a step that is doubled on each try.
    *
    * @param xinit initial point
    * @param function function
    * @param step step
    * 
    * @return bracket holding the two points and their function values, or null if the
    *         second point reaches positive infinity
    * 
    * @throws InvalidFunctionException if argument of function is incorrect.
    */
    protected Bracket find_initial (double xinit, Function function, double step)
    throws InvalidFunctionException {

        SafeFunction      f;
        double 		  aux;
        Bracket    subb;

        f=new SafeFunction(function);
        subb=new Bracket();

        // search for two points with different function values

        do{

            // When step is too small to change xinit, the sum rounds back to xinit, so the probe
            // moves by |xinit|/1e14 in the direction of step instead.
            if( (xinit+step) ==xinit) {

                if(step>=0.) aux= xinit+(Math.abs(xinit)/1.e14);
                else   aux= xinit-(Math.abs(xinit)/1.e14);
            }
            else{
                aux=xinit+step;
            }

            subb.voldg=f.f(xinit);

            // Only positive infinity ends the search with null; negative infinity is passed on to
            // SafeFunction, which clamps it to -Double.MAX_VALUE.
            if((aux)==Double.POSITIVE_INFINITY) return(null);

            subb.oldg=f.f(aux);
            // The probe distance grows geometrically, e.g. step 0.1 gives offsets 0.1, 0.2, 0.4;
            // the loop ends only once the two values differ.
            step=2*step;

        }while(subb.voldg==subb.oldg);

        subb.a=xinit;
        subb.b=aux;

        return(subb);
    }




    /**
    * Looks for the local minimum or maximum (depending on extreme_type), of a function (without using
    * its derivative) and returns the interval (a, b, c) such that f(a) > f(b) < f(c) for extreme_type < 0, 
    * or f(a) < f(b) > f(c) for extreme_type > 0, seeking an interval that "brackets" the 
    * local extreme point.<p>
    * 
    * Returns null if the interpolated point is NaN or the search runs beyond a large limit.
    * 
    * @throws InvalidFunctionException if error in evaluation function.
    * @throws OptimizationException if the given extreme type is inconsistent with the direction of the initial bracket.
    */
    protected Bracket extend( Bracket curr_ext_int, Function function, double step,
    int type) throws InvalidFunctionException,  OptimizationException {

        double 						  a, b, c;
        double 						  fa, fb, fc;
        double 						  ultimate;
        double 						  ulim, HUGE, TINY, testexp;
        double 						  r, q, x, fx;
        double 						  magnfact;
        double 						  gratio;
        SafeFunction                                             f;

        f=new SafeFunction(function);
        gratio=1.618034;				// golden ratio
        magnfact=100.0;                 		// maximum expansion factor
        TINY=1.0e-20;
        HUGE=1.0e200;       		// a large number

        // (oldg - voldg) * type must be strictly negative; equal values give zero and are rejected
        // as well.
        testexp =     (curr_ext_int.oldg - curr_ext_int.voldg) * type;
        if (testexp < 0.0) { }    // the expected inequality

        else {
            throw new OptimizationException("ParabolicBracketing: extreme_type is inconsistent with the " +
            "given direction\n\textreme_type = " + type);
        };

        a = curr_ext_int.a;
        b = curr_ext_int.b;
        // fa and fb are evaluated afresh, so the stored values of the incoming bracket serve only
        // the direction check above.
        fa = f.f(a);
        fb = f.f(b);
        // The first expansion uses the golden ratio: a=0, b=1 gives c = 2.618034.
        c = b + gratio *(b - a);
        fc = f.f(c);

        while (true) {
            // The loop stops as soon as type*(fb - fc) <= 0, and the current (a, b, c) is stored
            // after the loop.
            ultimate = type * (fb - fc);
            if (ultimate > 0.0) {
                r = (b - a) * (type * (fb - fc));
                q = (b - c) * (type * (fb - fa));
                // The denominator's magnitude is kept at least TINY, with the sign of q - r
                // (positive when q - r is 0), so it never becomes zero.
                x = b - ((b - c) * q - (b - a) * r) / (2.0 * s_sign(Math.max(Math.abs(q - r), TINY), q - r));
                if ( Double.isNaN(x))   { // is the number a NaN
                    return (null);
                };
            }
            else {
                break;
            };
            // ulim caps one step at 100 times the b-to-c width, e.g. b=1, c=2 gives ulim = 101.
            ulim = b + magnfact *(c - b);    /* We won't go further than this*/
            // c beyond 1e200 means the expansion has grown without stopping; null is returned.
            if (c > HUGE) {
                return (null);
            };
            if ((b - x) *(x - c) > 0.0) {/*  x ("candidate") is between b and c*/
                fx = f.f(x);
                if (type *(fx - fc) <0) {
                    curr_ext_int.a = b;
                    curr_ext_int.b = x;
                    curr_ext_int.c = c;
                    curr_ext_int.voldg = fb;
                    curr_ext_int.oldg = fx;
                    curr_ext_int.g = fc;
                    return (curr_ext_int);
                }
                else if (type *(fx - fb) >0) {
                    curr_ext_int.a = a;
                    curr_ext_int.b = b;
                    curr_ext_int.c = x;
                    curr_ext_int.voldg = fa;
                    curr_ext_int.oldg = fb;
                    curr_ext_int.g = fx;
                    return (curr_ext_int);
                };
                // Neither test held, so the parabolic point is dropped and a golden-ratio step
                // past c is taken.
                x = c + gratio *(c - b);
                fx = f.f(x);
            }
            else if ((c - x) *(x - ulim) > 0.0) {// x is between c and the expansion limit
                fx = f.f(x);
                // If fx still beats fc, the triple shifts here and again after the branch,
                // advancing two steps in one pass.
                if (type *(fx - fc) < 0) {
                    b = c;
                    c = x;
                    x = c + gratio *(c - b);
                    fb = fc;
                    fc = fx;
                    fx = f.f(x);
                };
            }
            else if ((x - ulim) *(ulim - c) > 0.0) { /* x extends beyond the expansion limit*/
                x = ulim;
                fx = f.f(x);
            }
            else {
                x = c + gratio *(c - b);
                fx = f.f(x);
            };
            a = b;
            b = c;
            c = x;
            fa = fb;
            fb = fc;
            fc = fx;
        }; // while
        curr_ext_int.a = a;
        curr_ext_int.b = b;
        curr_ext_int.c = c;
        curr_ext_int.voldg = fa;
        curr_ext_int.oldg = fb;
        curr_ext_int.g = fc;

        return (curr_ext_int);
    };

}
