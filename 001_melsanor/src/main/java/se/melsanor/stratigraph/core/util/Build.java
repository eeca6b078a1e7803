package se.melsanor.stratigraph.core.util;

/**
 * <p>
 * This class provides version build information.
 * </p>
 * 
 */
public final class Build {

  // static state
  
  /**
   * Major version number.
   */
  public static long major = 3;
  /**
   * Minor version number.
   */
  public static long minor = 0;
  /**
   * Build number.
   */
  public static long build = 7;
}
