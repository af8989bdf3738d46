package syvodex.lib.math.optimization;

import java.io.Serializable;

/**
* Sensitivity analysis of an NDimFunctionSens object: evaluation of the function on a grid
* around a given point, and evaluation of a scenario given by percentage variations of a point.
* */
public class SensitivityAnalysis implements Serializable {

  /**
  * Implementation class.
  */
  private SensitivityAnalysisImplementation reference = null;

  /**
  * Constructor.
  */
  public SensitivityAnalysis() {
    reference = new SensitivityAnalysisImplementation();
  }

  /**
  * Response Surface Analysis method that returns a grid including the function values surrounding a given point and incremented by a given rate of step.
  *
  * @param f the cost function
  * @param intervals1 the number of rows of the grid
  * @param intervals2 the number of columns of the grid
  * @param middle1 the row index that corresponds to the given point
  * @param middle2 the column index that corresponds to the given point
  * @param component1 the index of the variable varied along the rows
  * @param component2 the index of the variable varied along the columns
  * @param rate1 the increment rate (in perc.) of variable component1
  * @param rate2 the increment rate (in perc.) of variable component2
  * @param point the point around which the grid is constructed
  *
  * @return bi-dimensional array with the function values on the grid
  * @throws SensitivityAnalysisDemoException If thrown during payUp.
  **/
  public double[][] evaluateGrid(NDimFunctionSens f, int intervals1, int intervals2, int middle1, int middle2, int component1, int component2, double rate1, double rate2, double[] point) throws SensitivityAnalysisDemoException {
    // The credit is spent before any argument is used, so a call that then fails still costs one.
    payUp();
    return(reference.evaluateGrid(f, intervals1, intervals2, middle1, middle2, component1, component2, rate1, rate2, point));
  }

  /**
  * Scenario Analysis method.<p>
  *
  * Computes the value of the given NDimFunctionSens object for the scenario
  * given by the input variation in each dimension (in perc. of initial value).
  *
  * @param f the NDimFunctionSens object
  * @param changes the input vector containing the variation in perc. for each dimension
  * @param point the initial point
  * @return the Response Surface value for the given scenario
  * @throws SensitivityAnalysisDemoException If thrown during payUp.
  **/
  public double scenarioAnalysis(NDimFunctionSens f, double[] changes, double[] point) throws SensitivityAnalysisDemoException {
    payUp();
    return(reference.scenarioAnalysis(f, changes, point));
  }

    /**
    * Contains the calculation methods for SensitivityAnalysis.
    */
    private static class SensitivityAnalysisImplementation implements Serializable {
        
        /**
        * Empty constructor.
        */
        public SensitivityAnalysisImplementation() {}

        /**
        * Retrieves the delivered function so that it can be used as an NDimFunctionSens instance.
        */
        private NDimFunctionSens retrieveDeliveryAsNDimFunctionSens(Object delivery) {
            // The cast sits outside any try block, so a wrong type throws ClassCastException to
            // the caller.
            return ((NDimFunctionSens) delivery);
        }


        /**
        * Retrieves the delivered function so that it can be used as a Function instance.
        */
        private Function retrieveDeliveryAsFunction(Object delivery) {
            return ((Function) delivery);
        }

        /**
        * Response Surface Analysis method that returns a grid including the function values surrounding a given point and incremented by a given rate of step
        *
        * @param deliveredFunction the cost function
        * @param rows number of rows of the grid
        * @param columns number of columns of the grid
        * @param middleRow the row index that corresponds to the given point
        * @param middleColumn the column index that corresponds to the given point
        * @param rowVariableIndex the index of the variable varied along the rows
        * @param columnVariableIndex the index of the variable varied along the columns
        * @param rowRate the increment rate (in perc.) of variable rowVariableIndex
        * @param columnRate the increment rate (in perc.) of variable columnVariableIndex
        * @param point the point around which the grid is contructed
        *
        * @return bi-dimensional array with the function values on the grid
        **/
        public double[][] evaluateGrid(Object deliveredFunction, int rows, int columns, int middleRow, int middleColumn, int rowVariableIndex, int columnVariableIndex, double rowRate, double columnRate, double[] point) {
            NDimFunctionSens f = retrieveDeliveryAsNDimFunctionSens(deliveredFunction);

            double columnStep, rowStep;
            int i, j;

            double result[][] = new double[rows][columns];
            // Only the two varied indexes are written; every other entry keeps the value from point.
            double inputAssemble[] = java.util.Arrays.copyOf(point, f.getNVariables());

            // The step per grid index is a percentage of |point|: rate 5 with a coordinate of 20
            // gives 1. A zero coordinate gives a zero step along that axis.
            rowStep = rowRate * Math.abs(point[rowVariableIndex]) / 100;

            columnStep = columnRate * Math.abs(point[columnVariableIndex]) / 100;

            try {
                for (i=0; i<=(rows-1); i++) {

                    // rows vary rowVariableIndex
                    inputAssemble[rowVariableIndex] = point[rowVariableIndex] + (i-middleRow) * rowStep;

                    for (j=0; j<=(columns-1); j++) {
                        // columns vary columnVariableIndex
                        inputAssemble[columnVariableIndex] = point[columnVariableIndex] + (j - middleColumn) * columnStep;

                        // Assemble the vector
                        result[i][j] = f.getValueAtVector(inputAssemble);

                    }
                }

            } catch (Exception e) { throw new RuntimeException(e); }

            return result;

        }

        /**
        * Scenario Analysis method.<p>
        *
        * Computes the value of the given NDimFunctionSens object for the scenario
        * given by the input variation in each dimension (in perc. of initial value).
        * Throws a RuntimeException carrying the cause if the evaluation fails.
        *
        * @param delivery the NDimFunctionSens object
        * @param variations the input vector containing the variation in perc. for each dimension
        * @param point the initial point
        * @return the Response Surface value for the given scenario
        **/
        public double scenarioAnalysis(Object delivery, double[] variations, double[] point) {
            NDimFunctionSens f = retrieveDeliveryAsNDimFunctionSens(delivery);
            double inputAssemble[] = new double[f.getNVariables()];

            double result=0.0;

            try {
                // variations and point need at least f.getNVariables() entries; a shorter array
                // throws.
                for (int i=0; i<inputAssemble.length; i++)
                    inputAssemble[i]=((100.0+variations[i])*point[i])/100.0;
                result = f.getValueAtVector(inputAssemble);
            } catch (Exception e) { throw new RuntimeException(e); }

            return result;
        }
    }
    // **** Demonstration limiting purposes: ****

    private static int creditsLeft = 200;

    /**
    * Decrement creditsLeft.
    * @throws SensitivityAnalysisDemoException if creditsLeft == 0.
    */
    private void payUp() throws SensitivityAnalysisDemoException {
        // creditsLeft is static, so the 200 calls are shared by every instance in this JVM; each
        // public method spends one.
        if (creditsLeft == 0) {
            throw new SensitivityAnalysisDemoException("The demo version of the `SensitivityAnalysis' class became unavailable after 200 method invocations. If you wish to pick up where you left off please restart this Virtual Machine instance.");
        } else {
            creditsLeft--;
        }
    }

}
