package syvodex.lib.math.optimization;

/**
* The ParabolicLocate algorithm finds the local extremum of a given function within a
* bracket using a single quadratic (parabolic) interpolation step, without evaluating
* the derivative.
*
* @see LocateAlgorithm
* @see ParabolicIterativeLocate
* @see ParabolicBracketing
*/
public class ParabolicLocate implements LocateAlgorithm {


    /** Locates the local extremum via parabolic interpolation (see class description)
    * @param bracket which contains minimum
    * @param function function
    * @param precision precision of the calculation
    * @param maxiterations maximum of iterations
    *
    * @throws InvalidFunctionException if error in evaluation function.
    *
    * @return point of the extremum of the function
    * @see LocateAlgorithm#locate(Bracket, Function, double, int)
    */
    public double locate(Bracket bracket, Function function, double precision,
                         int maxiterations)
    throws TooManyIterationsException, InvalidFunctionException 
    {

        SafeFunction f;

        double a,b,c,fa,fb,fc,x0,bottomLine, topLine;
        double derivative = 0;
        f=new SafeFunction(function);

        a=bracket.a;
        b=bracket.b;
        c=bracket.c;
        fa=bracket.voldg;
        fb=bracket.oldg;
        fc=bracket.g;
        double extreme_type = bracket.extremeType();
        // Zero when the three points are collinear; b is then returned without any evaluation.
        bottomLine = (fa * (c - b) +  fb * (a - c) + fc * (b - a));
        if (bottomLine == 0.0)
        {
            return b;
        }
        topLine = fa * (c * c - b * b) + fb * (a * a - c * c) + fc * (b * b - a * a);
        x0 = 0.5 * topLine / bottomLine;
        // Only one interpolation step is taken; precision and maxiterations are not used.
        derivative = f.f(x0) - fb;
        if ( (extreme_type * derivative) > 0.0)
        {
            x0 = b;
            // The result is discarded; the call still increments SafeFunction.count and can throw
            // InvalidFunctionException.
            f.f(b);
        }
        return x0;
    }


}
