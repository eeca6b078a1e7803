package se.melsanor.stratigraph.core.util;

import java.awt.image.RGBImageFilter;
import java.io.Serializable;

/**
 * Image filter that scales the alpha channel of every pixel
 * by <code>aFactor / 256</code> and keeps the color channels.
 */
public final class AlphaAdjustFilter extends RGBImageFilter 
  implements Serializable {
    
  /**
   * Required by serialization.
   */
  private static final long serialVersionUID = 5093118803716734159L;

  /**
   * This field defines the intensity in the range 0 - 255
   * of the alpha filter. 0 is transparent, i.e. the image
   * will disappear. 255 is opaque.
   */
  public int aFactor;
  
  /**
   * Creates a new 'AlphaAdjustFilter'.
   */
  public AlphaAdjustFilter() {
    // With factor 1 every alpha shifts to 0, because 255 * 1 >> 8 = 0.
    this(1);
  }

  /**
   * Creates a new 'AlphaAdjustFilter'. The factor is clamped
   * to the range 0 - 255.
   */
  public AlphaAdjustFilter(int alphaFactor) {
    aFactor = (alphaFactor > 0) ? ((alphaFactor <= 0xff) ? alphaFactor : 0xff) : 0;
    // Lets the filter work on an index color table instead of on each pixel. This holds because
    // filterRGB ignores x and y.
    canFilterIndexColorModel = true;
  }
  
  @Override
  public int filterRGB(int x, int y, int rgb) {
    // The final mask removes the sign extension that >> copies from the top bit.
    final int a = ((rgb & 0xff000000) >> 24) & 0xff;
    
    // Divides by 256, not 255. For example, a = 255 with aFactor = 255 gives 254.
    final int na = (a * aFactor) >> 8;
    
    return (na << 24) | (rgb & 0xffffff);
  }


  
  @Override
  public String toString() {
    return "Colors/Adjust Alpha";
  }

}
