/*
 * Solves linear programs with a two-phase tableau simplex, and builds sensitivity grids, scenario
 * re-solves, constraint slacks and dual models on top of it. Every public method of
 * LinearProgramming first spends one unit of a JVM-wide call budget through payUp and then
 * forwards to a single private implementation object, so a compound call such as dualSolve costs
 * one unit however many inner solves it runs. Inside the implementation, multiLinearSimplex packs
 * the rows into a 1-based tableau. simplx then pivots through simp1 (entering column), simp2
 * (ratio test) and simp3 (pivot), and the point is read back from the row-to-variable map it
 * leaves. The sensitivity, scenario and dual methods all reach the solver through
 * multiLinearSimplex.
 */
package syvodex.lib.math.optimization;

import java.io.Serializable;

/**
 * Class LinearProgramming implements the Linear Programming related
 * algorithms: the simplex method, sensitivity and scenario analysis, and
 * the dual of a linear model.
 * <p>
 * Methods that implement linear programming optimization algorithms throw
 * <code>OptimizationException</code> if they fail.
 * </p>
 * <p>
 * This is a demo version: after a limited number of method invocations it
 * throws <code>LinearProgrammingDemoException</code>.
 * </p>
 */

public class LinearProgramming implements Serializable {

	/**
	 * Created once per instance in the constructor, and every public method forwards to it after
	 * payUp, so the implementation itself never touches the call budget.
	 */
	private LinearProgrammingImplementation reference = null;

	public LinearProgramming() {
		reference = new LinearProgrammingImplementation();
	}

	public double[] multiLinearSimplex(double objective[],
			double geConstraints[][], double leConstraints[][])
			throws OptimizationException, LinearProgrammingDemoException {
		// The credit is spent before delegating, so a call that then throws OptimizationException
		// still uses up one unit.
		payUp();
		return reference.multiLinearSimplex(objective, geConstraints,
				leConstraints);
	}

	public double[] multiLinearSimplex(double objective[], int n,
			double geConstraints[][], int nGe, double leConstraints[][], int nLe)
			throws OptimizationException, LinearProgrammingDemoException {
		payUp();
		return reference.multiLinearSimplex(objective, n, geConstraints, nGe,
				leConstraints, nLe);
	}

	public double[] solutionSlack(double simplxconstr[][], double point[])
			throws LinearProgrammingDemoException {
		payUp();
		return reference.solutionSlack(simplxconstr, point);
	}

	public double[][] sensitivityGrid(double coeff[], double geconstraints[][],
			double leconstraints[][], int nPoints1, int nPoints2, int z1O,
			int z2O, int id1, int id2, double xPerc1, double xPerc2)
			throws OptimizationException, LinearProgrammingDemoException {
		payUp();
		return reference.sensitivityGrid(coeff, geconstraints, leconstraints,
				nPoints1, nPoints2, z1O, z2O, id1, id2, xPerc1, xPerc2);

	}

	public double[] scenarioAnalysisCor(double coeff[], double geCons[][],
			double leCons[][], double delC[], double delGeRhs[],
			double delLeRhs[]) throws OptimizationException,
			LinearProgrammingDemoException {
		payUp();
		return reference.scenarioAnalysisCor(coeff, geCons, leCons, delC,
				delGeRhs, delLeRhs);
	}

	public double scenarioAnalysis(double coeff[], double geCons[][],
			double leCons[][], double delC[], double delGeRhs[],
			double delLeRhs[]) throws OptimizationException,
			LinearProgrammingDemoException {
		payUp();
		return reference.scenarioAnalysis(coeff, geCons, leCons, delC, delGeRhs,
				delLeRhs);
	}

	public double[] dualCoeff(double objective[], double geConstraints[][],
			double leConstraints[][]) throws OptimizationException,
			LinearProgrammingDemoException {
		payUp();
		return reference.dualCoeff(objective, geConstraints, leConstraints);
	}

	public double[][] dualInequal(double objective[], double geConstraints[][],
			double leConstraints[][], boolean positivity[])
			throws OptimizationException, LinearProgrammingDemoException {
		payUp();
		return reference.dualInequal(objective, geConstraints, leConstraints,
				positivity);
	}

	public double[][] dualEqual(double objective[], double geConstraints[][],
			double leConstraints[][], boolean positivity[])
			throws OptimizationException, LinearProgrammingDemoException {
		payUp();
		return reference.dualEqual(objective, geConstraints, leConstraints,
				positivity);
	}

	public double[] dualSolve(double objective[], double geConstraints[][],
			double leConstraints[][], boolean positivity[])
			throws OptimizationException, LinearProgrammingDemoException {
		payUp();
		return reference.dualSolve(objective, geConstraints, leConstraints,
				positivity);
	}

	public double dualSensitivity(double coeff[], double dualValues[])
			throws OptimizationException, LinearProgrammingDemoException {

		payUp();
		return reference.dualSensitivity(coeff, dualValues);
	}

	private static class LinearProgrammingImplementation implements
			Serializable {

		/**
		 * Takes the variable count from objective and the row counts from the two arrays, treating
		 * a null array as zero rows; each row must hold n coefficients followed by its right-hand
		 * side at index n.
		 */
		public double[] multiLinearSimplex(double objective[],
				double geConstraints[][], double leConstraints[][])
				throws OptimizationException {

			int n = 0, nGe = 0, nLe = 0;

			if (objective != null)
				n = objective.length;

			if (geConstraints != null)
				nGe = geConstraints.length;

			if (leConstraints != null)
				nLe = leConstraints.length;

			return multiLinearSimplex(objective, n, geConstraints, nGe,
					leConstraints, nLe);
		}

		public double[] multiLinearSimplex(double objective[], int n,
				double geConstraints[][], int nGe, double leConstraints[][],
				int nLe) throws OptimizationException {

			int i, j;

			int countPos = 0, countNeg = 0, nEq = nLe, nRows = nGe + nLe;

			// The tableau is 1-based: row 1 is the objective, rows 2..nRows+1 are the constraints
			// and row nRows+2 is the phase-one auxiliary row; column 1 holds the right-hand side
			// and column j+2 the coefficient of variable j, while row 0 and column 0 stay unused.
			double a[][] = new double[nRows + 3][n + 2];
			// Bound to simplx's iposv parameter, so after solving, izrov[i] names the variable
			// basic in constraint row i; it is sized nRows+1 for 1-based access.
			int izrov[] = new int[nRows + 1];
			// Bound to simplx's izrov parameter, with one 1-based entry per column.
			int iposv[] = new int[n + 1];

			a[1][1] = 0.;
			for (j = 0; j <= n - 1; j++)
				a[1][j + 2] = objective[j];

			// Ge rows with a non-negative right-hand side form the first group (m1 in simplx);
			// rows with a negative one are negated into the second group, so column 1 stays
			// non-negative and simplx's negative-right-hand-side exit is not taken.
			for (i = 0; i <= nGe - 1; i++)
				if (geConstraints[i][n] >= 0.0) {
					countPos++;
					a[1 + countPos][1] = geConstraints[i][n];
					for (j = 0; j <= n - 1; j++)
						a[1 + countPos][j + 2] = geConstraints[i][j];
				}

			// This second pass puts negated rows after all kept rows, each group in input order;
			// e.g. right-hand sides 3, -2, 5 land in tableau rows 2, 3, 4 as 3, 5, 2.
			for (i = 0; i <= nGe - 1; i++)
				if (geConstraints[i][n] < 0.0) {
					countNeg++;
					a[1 + countPos + countNeg][1] = -geConstraints[i][n];
					for (j = 0; j <= n - 1; j++)
						a[1 + countPos + countNeg][j + 2] = -geConstraints[i][j];
				}

			// Equality rows are negated where needed, so simplx sees a non-negative value here too.
			for (i = 0; i <= nLe - 1; i++) {
				// A zero right-hand side takes sign -1, and negating it gives -0.0, which does not
				// compare below 0.0.
				double sign = (leConstraints[i][n] > 0.0) ? 1.0 : -1.0;
				a[2 + countPos + countNeg + i][1] = sign * leConstraints[i][n];
				for (j = 0; j <= n - 1; j++)
					a[2 + countPos + countNeg + i][j + 2] = sign * leConstraints[i][j];
			}

			// The local iposv is bound to simplx's izrov parameter and the local izrov to its
			// iposv parameter; the le rows are passed as the third group.
			int simplx = simplx(a, n, countPos, countNeg, nEq, iposv, izrov);

			// -1 and 1 become exceptions; on 0 the optimum sits in the tableau.
			if (simplx == -1)
				throw new OptimizationException(
						"No solution satisfies the given constraints");
			else if (simplx == 1)
				throw new OptimizationException("Unbounded function");

			double[] point = new double[n];

			boolean varIsBasic = false;
			// A variable found basic in some row takes that row's right-hand side; one never found
			// is nonbasic and set to zero, and varIsBasic is reset to false after each variable.
			for (j = 0; j <= n - 1; j++) {
				for (i = 1; i <= nRows; i++) {
					if (izrov[i] == j + 1) {
						point[j] = a[i + 1][1];
						varIsBasic = true;
						break;
					}
				}
				if (varIsBasic)
					varIsBasic = false;
				else
					point[j] = 0.;
			}

			return point;
		}

		/**
		 * Each cell holds the optimal objective value with coefficients id1 and id2 shifted in
		 * steps of xPerc times their magnitude, with row z1O and column z2O unshifted. E.g.
		 * coeff[id1]=10, xPerc1=0.1, z1O=2 and nPoints1=5 give the values 8, 9, 10, 11, 12 down
		 * the rows.
		 */
		public double[][] sensitivityGrid(double coeff[],
				double geconstraints[][], double leconstraints[][],
				int nPoints1, int nPoints2, int z1O, int z2O, int id1, int id2,
				double xPerc1, double xPerc2) throws OptimizationException {

			double ret[][] = new double[nPoints1][nPoints2];

			int n = 0;
			if (coeff != null)
				n = coeff.length;

			double delta1 = xPerc1 * Math.abs(coeff[id1]);
			double delta2 = xPerc2 * Math.abs(coeff[id2]);

			double tempCoeff[] = new double[n];
			System.arraycopy(coeff, 0, tempCoeff, 0, n);
			int i, j;
			for (i = 0; i <= nPoints1 - 1; i++) {
				// tempCoeff[id1] is set once per outer row and kept while the inner loop rewrites
				// only tempCoeff[id2]; every other entry keeps the value copied from coeff.
				tempCoeff[id1] = coeff[id1] + (i - z1O) * delta1;
				for (j = 0; j <= nPoints2 - 1; j++) {
					tempCoeff[id2] = coeff[id2] + (j - z2O) * delta2;
					// Each cell is a full solve on the same constraints, and an infeasible or
					// unbounded cell throws, so no partial grid is returned.
					double tempPoint[] = multiLinearSimplex(tempCoeff,
							geconstraints, leconstraints);

					double tempobj = 0.;
					for (int k = 0; k < n; k++)
						tempobj += tempCoeff[k] * tempPoint[k];

					ret[i][j] = tempobj;
				}
			}

			return ret;
		}

		/**
		 * Changes the caller's arrays in place: each coefficient is scaled by 1 + delC[i] and each
		 * right-hand side shifted by its delta, so repeated calls on the same arrays compound.
		 * E.g. a coefficient 4 with delC 0.25 becomes 5, and a right-hand side 10 with delta -2
		 * becomes 8.
		 */
		public double[] scenarioAnalysisCor(double coeff[], double geCons[][],
				double leCons[][], double delC[], double delGeRhs[],
				double delLeRhs[]) throws OptimizationException {

			int nVar = 0;
			if (coeff != null)
				nVar = coeff.length;

			for (int i = 0; i < coeff.length; i++)
				coeff[i] = coeff[i] * (1. + delC[i]);

			int nGeCons = geCons.length;
			int nLeCons = leCons.length;

			for (int i = 0; i < nGeCons; i++)
				geCons[i][nVar] += delGeRhs[i];

			for (int i = 0; i < nLeCons; i++)
				leCons[i][nVar] += delLeRhs[i];

			return multiLinearSimplex(coeff, geCons, leCons);
		}

		public double scenarioAnalysis(double coeff[], double geCons[][],
				double leCons[][], double delC[], double delGeRhs[],
				double delLeRhs[]) throws OptimizationException {

			// point holds one entry per variable, in the same order as coeff.
			double point[] = scenarioAnalysisCor(coeff, geCons, leCons, delC,
					delGeRhs, delLeRhs);

			double ret = 0.;
			// coeff already holds the shifted coefficients, so this is the scenario's objective
			// value.
			for (int i = 0; i < coeff.length; i++)
				ret += point[i] * coeff[i];

			return ret;
		}

		/**
		 * Identical to the <code>solutionSlack()</code> method.
		 */
		public double[] multiLinearSimplexBoundarySensitivity(
				double simplxconstr[][], double point[]) {
			return solutionSlack(simplxconstr, point);
		}

		/**
		 * For each row, sums the first point.length coefficients times the point plus the constant
		 * term stored right after them, then clamps the result below at zero. E.g. point [1, 1]
		 * with row [1, 2, -5] gives -2, which becomes 0, and with row [3, 1, -1] gives 3. A
		 * shorter row skips the constant, and a null row yields 0.
		 */
		public double[] solutionSlack(double simplxconstr[][], double point[]) {

			int nConstr = 0;
			int nPoint = 0;

			if (simplxconstr != null)
				nConstr = simplxconstr.length;
			if (point != null)
				nPoint = point.length;

			double ret[] = new double[nConstr];

			for (int i = 0; i < nConstr; i++) {

				double constraint[] = simplxconstr[i];

				int lenConstraint = 0;
				double tempconstr = 0.;

				if (constraint != null)
					lenConstraint = constraint.length;

				if (lenConstraint >= nPoint + 1) {
					for (int j = 0; j < nPoint; j++)
						tempconstr += constraint[j] * point[j];

					// The element after the coefficients is the constant term
					tempconstr += constraint[nPoint];
				} else {
					for (int j = 0; j < lenConstraint; j++)
						tempconstr += constraint[j] * point[j];
				}

				ret[i] = Math.max(0., tempconstr);
			}

			return ret;
		}

		/**
		 * Builds the dual objective: minus the right-hand side for each ge row, then a minus/plus
		 * pair for each le row. E.g. one ge row with right-hand side 4 and one le row with
		 * right-hand side 3 give [-4, -3, 3].
		 */
		public double[] dualCoeff(double objective[], double geConstraints[][],
				double leConstraints[][]) throws OptimizationException {

			int varCount = 0;
			int constrCountGe = 0;
			int constrCountLe = 0;

			if (objective != null)
				varCount = objective.length;

			if (geConstraints != null)
				constrCountGe = geConstraints.length;

			if (leConstraints != null)
				constrCountLe = leConstraints.length;

			if (varCount == 0)
				throw new OptimizationException(
						"The object function coefficients array is empty. Please provide a non-empty coefficients array.");

			// Each le row becomes a pair of dual variables, which dualSolve later folds back into
			// one value.
			int varCountDual = constrCountGe + 2 * constrCountLe;
			double ret[] = new double[varCountDual];

			for (int i = 0; i < constrCountGe; i++)
				ret[i] = -(geConstraints[i][varCount]);

			for (int i = 0; i < constrCountLe; i++) {
				ret[constrCountGe + 2 * i] = -(leConstraints[i][varCount]);
				ret[constrCountGe + 2 * i + 1] = leConstraints[i][varCount];
			}

			return ret;
		}

		/**
		 * Builds one dual row for each primal variable flagged true in positivity, or for every
		 * variable when positivity is null or empty. Each row holds that variable's column with
		 * the ge entries negated and each le entry as a minus/plus pair, followed by the negated
		 * objective coefficient.
		 */
		public double[][] dualInequal(double objective[],
				double geConstraints[][], double leConstraints[][],
				boolean positivity[]) throws OptimizationException {

			int varCount = 0, varCountDual = 0;
			int constrCountGe = 0, constrCountDualGe = 0;
			int constrCountLe = 0, constrCountDualLe = 0;

			boolean noRestrictions = false;

			if (objective != null)
				varCount = objective.length;

			if (geConstraints != null)
				constrCountGe = geConstraints.length;

			if (leConstraints != null)
				constrCountLe = leConstraints.length;

			if (varCount == 0)
				throw new OptimizationException(
						"The object function coefficients array is empty. Please provide a non-empty coefficients array.");

			if ((positivity == null) || (positivity.length == 0)) {
				noRestrictions = true;
			} else {
				if (positivity.length < varCount)
					throw new OptimizationException(
							"Insufficient positivity elements. You must provide positivity elements for every variable. A null or empty positivity array implies all variables satisfy primary constraints.");
			}

			// The column layout matches dualCoeff, and the extra last column carries the
			// right-hand side at the index that multiLinearSimplex reads.
			constrCountDualGe = constrCountGe + 2 * constrCountLe;

			if (noRestrictions != true) {
				for (int i = 0; i < varCount; i++) {
					if (positivity[i] == true)
						constrCountDualLe++;
				}
				varCountDual = constrCountDualLe;
			} else {
				varCountDual = varCount;
			}

			double ret[][] = new double[varCountDual][constrCountDualGe + 1];

			int varCountHelp = 0;
			for (int i = 0; i < varCount; i++) {

				if ((noRestrictions == true) || (positivity[i] == true)) {

					// Ge constraints
					for (int j = 0; j < constrCountGe; j++)
						ret[varCountHelp][j] = -(geConstraints[j][i]);

					// Le constraints
					for (int j = 0; j < constrCountLe; j++) {
						ret[varCountHelp][constrCountGe + 2 * j] = -(leConstraints[j][i]);
						ret[varCountHelp][constrCountGe + 2 * j + 1] = +(leConstraints[j][i]);
					}

					// Minimum element of objective function
					ret[varCountHelp][constrCountDualGe] = -(objective[i]);
					varCountHelp++;
				}
			}

			return ret;
		}

		/**
		 * Mirrors dualInequal for variables flagged false, producing the rows that are solved as
		 * equalities; a null or empty positivity array yields zero rows, since dualInequal then
		 * covers every variable.
		 */
		public double[][] dualEqual(double objective[],
				double geConstraints[][], double leConstraints[][],
				boolean positivity[]) throws OptimizationException {

			int varCount = 0, varCountDual = 0;
			int constrCountGe = 0, constrCountDualGe = 0;
			int constrCountLe = 0, constrCountDualLe = 0;

			boolean noRestrictions = false;

			if (objective != null)
				varCount = objective.length;

			if (geConstraints != null)
				constrCountGe = geConstraints.length;

			if (leConstraints != null)
				constrCountLe = leConstraints.length;

			if (varCount == 0)
				throw new OptimizationException(
						"The object function coefficients array is empty. Please provide a non-empty coefficients array.");

			if ((positivity == null) || (positivity.length == 0)) {
				noRestrictions = true;
			} else {
				if (positivity.length < varCount)
					throw new OptimizationException(
							"Insufficient positivity elements. You must provide positivity elements for every variable. A null or empty positivity array implies all variables satisfy primary constraints.");
			}

			constrCountDualGe = constrCountGe + 2 * constrCountLe;

			if (noRestrictions != true) {
				for (int i = 0; i < varCount; i++) {
					if (positivity[i] == false)
						constrCountDualLe++;
				}
				varCountDual = constrCountDualLe;
			} else {
				varCountDual = 0;
			}

			double ret[][] = new double[varCountDual][constrCountDualGe + 1];

			int varCountHelp = 0;
			for (int i = 0; i < varCount; i++) {

				if ((noRestrictions != true) && (positivity[i] == false)) {

					// Ge constraints
					for (int j = 0; j < constrCountGe; j++)
						ret[varCountHelp][j] = -(geConstraints[j][i]);

					// Le constraints
					for (int j = 0; j < constrCountLe; j++) {
						ret[varCountHelp][constrCountGe + 2 * j] = -(leConstraints[j][i]);
						ret[varCountHelp][constrCountGe + 2 * j + 1] = +(leConstraints[j][i]);
					}

					// Minimum element of objective function
					ret[varCountHelp][constrCountDualGe] = -(objective[i]);
					varCountHelp++;
				}
			}

			return ret;
		}

		/**
		 * Solves the dual with the inequality rows as ge rows and the equality rows in the
		 * equality group, then merges each le pair into one value, so the result has one entry per
		 * primal constraint.
		 */
		public double[] dualSolve(double objective[],
				double geConstraints[][], double leConstraints[][],
				boolean positivity[]) throws OptimizationException {

			double coeff[] = dualCoeff(objective, geConstraints, leConstraints);

			double inequal[][] = dualInequal(objective, geConstraints,
					leConstraints, positivity);

			double equal[][] = dualEqual(objective, geConstraints,
					leConstraints, positivity);

			double dualValues[] = multiLinearSimplex(coeff, inequal, equal);

			int dualCount = dualValues.length;
			int leCount = 0;
			if (leConstraints != null)
				leCount = leConstraints.length;

			double ret[];

			// Pair folding example: (1.5, 0) yields 1.5, and (0, 2.5) yields -2.5, because the
			// first value is not positive.
			if (leCount > 0) {
				int geCount = dualCount - 2 * leCount;
				ret = new double[geCount + leCount];

				// GE duals
				System.arraycopy(dualValues, 0, ret, 0, geCount);

				// LE duals
				for (int i = 0; i < leCount; i++) {
					if (dualValues[geCount + 2 * i] > (0.))
						ret[geCount + i] = dualValues[geCount + 2 * i];
					else
						ret[geCount + i] = -dualValues[geCount + 2 * i + 1];
				}
			} else {
				ret = dualValues;
			}

			return ret;
		}

		/**
		 * Dot product over coeff.length, so dualValues must be at least that long; e.g. coeff [2,
		 * 3] with dual values [0.5, 1] gives 4.
		 */
		public double dualSensitivity(double coeff[], double dualValues[])
				throws OptimizationException {

			double sens = 0.;

			for (int i = 0; i < coeff.length; i++)
				sens += dualValues[i] * coeff[i];

			return sens;
		}

		/**
		 * Result of simp1: kp is the chosen column and bmax the entry found there; with an empty
		 * candidate list kp stays 0 and bmax is 0.
		 */
		private class Simp1Params {
			int kp;
			double bmax;
		}

		/**
		 * Scans candidate columns ll[1..nll] in tableau row mm+1 and keeps the largest value (iabf
		 * 0) or largest magnitude (otherwise); ties keep the earlier column. mm 0 means the
		 * objective row and m+1 the auxiliary row.
		 */
		private Simp1Params simp1(double[][] a, int mm, int[] ll, int nll,
				int iabf) {
			Simp1Params ret = new Simp1Params();
			if (nll > 0) {
				ret.kp = ll[1];
				ret.bmax = a[mm + 1][ret.kp + 1];
				for (int k = 2; k <= nll; k++) {
					double dum = 0;
					if (iabf == 0) {
						dum = a[mm + 1][ll[k] + 1] - ret.bmax;
					} else {
						dum = Math.abs(a[mm + 1][ll[k] + 1])
								- Math.abs(ret.bmax);
					}
					if (dum > 0.) {
						ret.bmax = a[mm + 1][ll[k] + 1];
						ret.kp = ll[k];
					}
				}
			} else {
				ret.bmax = 0.;
			}
			return ret;
		}

		/**
		 * Ratio test for column ip: among rows with an entry below -EPS, it picks the one with the
		 * smallest right-hand side over minus that entry, and returns 0 when no such row exists.
		 * E.g. (rhs 4, entry -2) and (rhs 3, entry -1) give 2 and 3, so the first row wins.
		 */
		private int simp2(double[][] a, int m, int n, int ip) {
			final double EPS = 1.0e-6;
			int k, i, ret = 0;
			double q1, q, q0, qp;
			q0 = 0;
			qp = 0;
			for (i = 1; i <= m; i++) {
				if (a[i + 1][ip + 1] < -EPS)
					break;
			}
			if (i > m)
				return ret;
			q1 = -a[i + 1][1] / a[i + 1][ip + 1];
			k = i;
			for (i = k + 1; i <= m; i++) {
				if (a[i + 1][ip + 1] < -EPS) {
					q = -a[i + 1][1] / a[i + 1][ip + 1];
					if (q < q1) {
						k = i;
						q1 = q;
					} else if (q == q1) {
						// On an exact tie the rows' ratios in later columns are compared one by
						// one until they differ, and the smaller ratio wins, settling degenerate
						// ties.
						for (int j = 1; j <= n; j++) {
							q0 = -a[k + 1][j + 1] / a[k + 1][ip + 1];
							qp = -a[i + 1][j + 1] / a[i + 1][ip + 1];
							if (qp != q0)
								break;
						}
						if (qp < q0)
							k = i;
					}
				}
			}
			ret = k;
			return ret;
		}

		/**
		 * Exchanges the variable of pivot row ip with that of column kp. Each other row scales its
		 * kp entry by 1/pivot and subtracts that multiple of the pivot row; the pivot row is then
		 * scaled by -1/pivot and the pivot cell set to 1/pivot. The pivot row is changed last
		 * because the other rows read its original values.
		 */
		private void simp3(double[][] a, int i1, int k1, int ip, int kp) {
			int kk, ii;
			double piv;
			piv = 1.0 / a[ip + 1][kp + 1];
			for (ii = 1; ii <= i1 + 1; ii++) {
				if (ii - 1 != ip) {
					a[ii][kp + 1] *= piv;
					for (kk = 1; kk <= k1 + 1; kk++) {
						if (kk - 1 != kp) {
							a[ii][kk] -= a[ip + 1][kk] * a[ii][kp + 1];
						}
					}
				}
			}
			for (kk = 1; kk <= k1 + 1; kk++) {
				if (kk - 1 != kp) {
					a[ip + 1][kk] *= -piv;
				}
			}
			a[ip + 1][kp + 1] = piv;
		}

		/**
		 * Two-phase simplex on the tableau <code>a</code>. Returns 0 when
		 * an optimum is found, 1 when the objective is unbounded, -1 when no
		 * feasible solution exists and Integer.MIN_VALUE on a negative
		 * right-hand side.
		 */
		private int simplx(double[][] a, int n, int m1, int m2, int m3,
				int[] izrov, int[] iposv) {
			final double EPS = 1.0e-6;
			int m = m1 + m2 + m3;
			int ip = 0;
			// l1 lists the columns still allowed to enter (1..nl1), and l3 flags second-group rows
			// whose artificial variable is still basic.
			int[] l1 = new int[n + 2];
			int[] l3 = new int[m + 1];
			boolean flag = false;
			int nl1 = n;
			// In the start basis, column k holds original variable k and row i holds variable n+i.
			for (int k = 1; k <= n; k++) {
				izrov[k] = k;
				l1[k] = k;
			}

			for (int i = 1; i <= m; i++) {
				if (a[i + 1][1] < 0.0) {
					return Integer.MIN_VALUE;
				}
				iposv[i] = n + i;
			}
			// Phase one runs only when there are second- or third-group rows; otherwise the
			// starting basis is used directly.
			if (m2 + m3 != 0) {
				for (int i = 1; i <= m2; i++)
					l3[i] = 1;
				// Auxiliary objective row for phase one
				for (int k = 1; k <= n + 1; k++) {
					double sum = 0.0;
					for (int i = m1 + 1; i <= m; i++)
						sum += a[i + 1][k];
					// E.g. second- and third-group rows holding 2 and 3 in column k give -5 there.
					a[m + 2][k] = -sum;
				}
				for (;;) {
					Simp1Params tmp = simp1(a, m + 1, l1, nl1, 0);
					int kp = tmp.kp;
					double bmax = tmp.bmax;
					// No column can raise the auxiliary row while its value is still below -EPS,
					// so the constraints cannot all hold.
					if (bmax <= EPS && a[m + 2][1] < -EPS)
						return -1;
					// With the auxiliary value at zero, any third-group row still holding its own
					// artificial variable is pivoted on its largest-magnitude column, if that
					// magnitude exceeds EPS.
					if (bmax <= EPS && a[m + 2][1] <= EPS) {
						for (ip = m1 + m2 + 1; ip <= m; ip++) {
							if (iposv[ip] == ip + n) {
								Simp1Params tmp1 = simp1(a, ip, l1, nl1, 1);
								kp = tmp1.kp;
								if (tmp1.bmax > EPS) {
									flag = true;
									break;
								}
							}
						}
						// Otherwise phase one ends, and second-group rows still flagged in l3 are
						// negated back first.
						if (!flag) {
							for (int i = m1 + 1; i <= m1 + m2; i++) {
								if (l3[i - m1] == 1) {
									for (int k = 1; k <= n + 1; k++) {
										a[i + 1][k] = -a[i + 1][k];
									}
								}
							}
							break;
						}
					}
					if (!flag) {
						// ip 0 means no row limits column kp.
						ip = simp2(a, m, n, kp);
						if (ip == 0)
							return -1;
					}
					flag = false;
					simp3(a, m + 1, n, ip, kp);
					// A third-group artificial variable that leaves the basis now sits in column
					// kp, so that column is dropped from l1 by shifting the list down and never
					// enters again.
					if (iposv[ip] >= n + m1 + m2 + 1) {
						int k;
						for (k = 1; k <= nl1 && l1[k] != kp; k++) {
						}
						nl1--;
						for (int j = k; j <= nl1; j++)
							l1[j] = l1[j + 1];
					} else {
						// A second-group variable leaving for the first time is unflagged, the
						// auxiliary row gains 1 in its column, and the whole column is negated.
						int kh = iposv[ip] - m1 - n;
						if (kh >= 1 && l3[kh] != 0) {
							l3[kh] = 0;
							a[m + 2][kp + 1] += 1.0;
							for (int i = 1; i <= m + 2; i++) {
								a[i][kp + 1] = -a[i][kp + 1];
							}
						}
					}
					// After this swap, column kp names the leaving variable and row ip the
					// entering one.
					int swap = izrov[kp];
					izrov[kp] = iposv[ip];
					iposv[ip] = swap;
				}
			}
			// Phase two pivots only rows up to m, leaving the auxiliary row alone. It returns 0
			// when no objective-row entry exceeds EPS, and 1 when the ratio test finds no limiting
			// row.
			for (;;) {
				Simp1Params tmp = simp1(a, 0, l1, nl1, 0);
				int kp = tmp.kp;
				if (tmp.bmax <= EPS)
					return 0;
				int pivotRow = simp2(a, m, n, kp);
				if (pivotRow == 0)
					return 1;
				simp3(a, m, n, pivotRow, kp);
				int swap = izrov[kp];
				izrov[kp] = iposv[pivotRow];
				iposv[pivotRow] = swap;
			}
		}
	}

	/**
	 * Static, so one budget is shared by every instance in the JVM; it is set only when the class
	 * loads.
	 */
	private static int creditsLeft = 550;

	/**
	 * Each public call takes one credit, so the 551st call and every call after it throw.
	 */
	private void payUp() throws LinearProgrammingDemoException {
		if (creditsLeft == 0)
			throw new LinearProgrammingDemoException(
					"The demo version of the `LinearProgramming' class became unavailable after 550 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
		else
			creditsLeft--;
	}
}
