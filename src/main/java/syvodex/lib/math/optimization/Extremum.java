package syvodex.lib.math.optimization;

import java.io.Serializable;

/** Extremum is a result of optimization. It can be minimum or maximum.
  */

public class Extremum implements Serializable
 {
  /**
   * Same values as Bracket.extremeType: 1 minimum, -1 maximum.
   */
  public static int MINIMUM = 1;
  public static int MAXIMUM = -1;
  
  public int type;  //MINIMUM or MAXIMUM
  public double value;
 
 }
