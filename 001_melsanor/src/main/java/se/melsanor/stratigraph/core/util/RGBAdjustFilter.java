package se.melsanor.stratigraph.core.util;

import java.awt.image.RGBImageFilter;
import java.io.Serializable;

/**
 * Image filter that scales each color channel of every pixel by
 * <code>1 + factor</code> of that channel and keeps the alpha channel.
 * A gray image is thus tinted towards a color.
 */
public final class RGBAdjustFilter extends RGBImageFilter 
  implements Serializable {

  /**
   * Required by serialization.
   */
  private static final long serialVersionUID = -2317356411279185346L;

  /**
   * The factors of the red, green and blue channels. 0 keeps a channel.
   */
  public final float rFactor, gFactor, bFactor;

  /**
   * Creates a new 'RGBAdjustFilter'.
   * 
   * @param r factor of the red channel
   * @param g factor of the green channel
   * @param b factor of the blue channel
   */
  public RGBAdjustFilter(float r, float g, float b) {
    rFactor = r;
    gFactor = g;
    bFactor = b;
    // filterRGB ignores x and y, so the filter may work on an index color table.
    canFilterIndexColorModel = true;
  }

  /**
   * Scales one channel value and clamps it to the range 0 - 255. A NaN
   * factor gives 0.
   */
  private static int adjust(int c, float factor) {
    final int v = Math.round(c * (1 + factor));
    return (v > 0) ? ((v <= 0xff) ? v : 0xff) : 0;
  }

  @Override
  public int filterRGB(int x, int y, int rgb) {
    final int r = adjust((rgb >> 16) & 0xff, rFactor);
    final int g = adjust((rgb >> 8) & 0xff, gFactor);
    final int b = adjust(rgb & 0xff, bFactor);

    return (rgb & 0xff000000) | (r << 16) | (g << 8) | b;
  }

  @Override
  public String toString() {
    return "Colors/Adjust RGB";
  }

}
