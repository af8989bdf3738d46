package syvodex.lib.math.optimization;

/**
* The ParabolicIterativeLocate algorithm finds the local extremum of a given function
* within a bracket using repeated quadratic (parabolic) interpolation, similar to
* ParabolicLocate. Unlike ParabolicLocate, it replaces the endpoints of the bracket
* on each step and therefore keeps shrinking the segment containing the answer.
*
* @see LocateAlgorithm
* @see ParabolicLocate
* @see ParabolicBracketing
*/
public class ParabolicIterativeLocate implements LocateAlgorithm {


	/**
	* @param bracket which contains minimum
	* @param function function
	* @param precision the iteration stops once the width of the bracket is
	*                  not larger than this value
	* @param maxiterations maximum of iterations
	*
	* @return point of the extremum of the function
	*
	* @throws InvalidFunctionException if error in evaluation function.
	*/
    public double locate (Bracket bracket, Function function, double precision, int maxiterations) 
    throws TooManyIterationsException, InvalidFunctionException
    {
        SafeFunction f;

        double       a, b, c, fa, fb, fc, x0, fx0, bottomLine, topLine;
        int          iter_num;
        f=new SafeFunction(function);

        a=bracket.a;
        b=bracket.b;
        c=bracket.c;
        fa=bracket.voldg;
        fb=bracket.oldg;
        fc=bracket.g;
	x0=0;
	// the update below needs a < b < c
	if (a > c) { a = bracket.c; fa = bracket.g; c = bracket.a; fc = bracket.voldg; }

	// 1 (a minimum) selects the smallest value in the collinear case below; every other value
	// selects the largest.
	double extreme_type = bracket.extremeType();

	for (iter_num=1; iter_num<=maxiterations; iter_num ++){

	    // Zero when the three points are collinear, e.g. fa=fb=fc; no vertex exists, so the best
	    // of a, b, c is returned.
	    bottomLine = (fa * (c - b) +  fb * (a - c) + fc * (b - a));

	    if (bottomLine == 0.0) {
                double best_value;

		if (extreme_type == 1) 
		    best_value = Math.min(fa, Math.min(fb, fc));
		else
		    best_value = Math.max(fa, Math.max(fb, fc));

                // On ties a wins over b, and b over c.
                if (best_value == fa) return a;
                else if (best_value == fb) return b;
                else return c;
	    }

	    topLine = fa * (c * c - b * b) + fb * (a * a - c * c) + fc * (b * b - a * a);
	    // Vertex of the parabola: for (0,1), (1,0), (2,1), topLine = 4 and bottomLine = 2, giving
	    // x0 = 1.
	    x0=0.5 * topLine / bottomLine;

	    fx0=f.f(x0);

	    if(x0<=b){

		if(extreme_type*(fx0-fb)>=0){

                    a=x0;
                    fa=fx0;
		}
		else{

                    c=b;
                    fc=fb;
                    b=x0;
                    fb=fx0;
		}
	    }
	    else {

		if(extreme_type*(fx0-fb)>=0){

                    c=x0;
                    fc=fx0;
		}
		else{

                    a=b;
                    fa=fb;
                    b=x0;
                    fb=fx0;
		}
	    }
	    // If the width never reaches precision, TooManyIterationsException carries the last x0;
	    // with maxiterations < 1, it carries 0.
	    if(Math.abs(c-a)<= precision) break;
	}
	if (iter_num > maxiterations) throw new TooManyIterationsException(x0);
        return x0;
    }


}
