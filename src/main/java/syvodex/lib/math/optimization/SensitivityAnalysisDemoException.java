/*
 * Checked exception that SensitivityAnalysis throws once its invocation credits run out; it
 * carries an optional message.
 */
package syvodex.lib.math.optimization;

public class SensitivityAnalysisDemoException extends Exception {
  public SensitivityAnalysisDemoException() {
    super();
  }
  public SensitivityAnalysisDemoException(String s) {
    super(s);
  }
  /**
   * Keeps only e.toString() as the message, so the exception is not attached as the cause.
   */
  public SensitivityAnalysisDemoException(Exception e) {
    super(e.toString());
  }
}
