package syvodex.lib.math.optimization;

/** A bracket for function extremum search:
  * the bracketing points a, b, c and the function values
  * voldg, oldg and g kept while the bracket is built.
  */
 
class Bracket
 {
  /**
   * Points a, b, c, with voldg, oldg and g usually f(a), f(b) and f(c).
   */
  double a, b, c, voldg, oldg, g;
  
  Bracket() { }

  /** Returns -1 (maximum) if voldg &lt; oldg, otherwise 1 (minimum). */
  int extremeType()
   { return ((voldg<oldg)? -1 : 1);}
 }
