/*
 * Fills the panel with the window background colour and draws the welcome image centred on it. The
 * image is fetched once for the class under id 0 and waited on before any panel exists.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.JPanel;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.util.ImageFetcher;

public final class LogoPanel extends JPanel {

  private static final Image imgLogo =
      ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/welcome.png");

  private static final long serialVersionUID = -8107466240403405764L;

  static {
    // Runs once when the class initialises, with the same id 0 used by fetch above.
    ImageFetcher.waitFor(0);
  }
  
  public LogoPanel() {
    super(true);
    setBackground(PreferenceManager.color.window.get());
    setOpaque(true);
  }

  private void drawLogo(Graphics2D g) {
    final Dimension d = getSize();
    // Centres a 208-pixel box. For example, width 500 gives x 146. x is clamped at 0, but y is
    // not, so height 100 gives y -54.
    final int x = Math.max(Math.round(d.width - 208)/2, 0);
    final int y = Math.round((d.height - 208)/2);
    g.setBackground(getBackground());
    g.clearRect(0, 0, d.width, d.height);
    g.drawImage(imgLogo, x, y, this);
  }

  @Override
  public void paintComponent(Graphics g) {
    drawLogo((Graphics2D) g);
  }

}
