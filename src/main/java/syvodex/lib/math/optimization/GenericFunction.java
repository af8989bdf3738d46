package syvodex.lib.math.optimization;

import java.io.Serializable;

/**
 * GenericFunction
 *
 * Represents a function of the form y = f(x<sub>1</sub>, x<sub>2</sub>, x<sub>3</sub>, ..., x<sub>n</sub>).
 */
public interface GenericFunction extends Serializable
{

}
