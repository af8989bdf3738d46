/*
 * Adds a method that returns the gradient vector at a point.
 */
package syvodex.lib.math.optimization;

/**
 * Gradient
 */
public interface Gradient extends NDimFunction
{
    public double[] getGradientAtVector(double[] vector) throws Exception;
}
