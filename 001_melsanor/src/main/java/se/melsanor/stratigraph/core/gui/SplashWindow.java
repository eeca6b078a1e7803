/*
 * Draws a fixed-size splash window with a preloaded image, a frame and the application version. It
 * paints synchronously on request because it is used while the event thread is busy.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JWindow;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.util.ImageFetcher;

public final class SplashWindow extends JWindow {
	
	private static final long serialVersionUID = 3258689914203091001L;
	
	private static final Image SPLASH_IMAGE = ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/aboutimg.png");
	private static final int width = 402;
	private static final int height = 282;

	private Color progressColor = Color.RED;

	static {
		// Blocks class initialization until image 0 has loaded, so the first paint already has the
		// image.
		ImageFetcher.waitFor(0);
	}
	
	public SplashWindow() {
		super();
		
		final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		
		setAlwaysOnTop(true);
		setSize(new Dimension(width, height));
		// Places the top-left corner 100 px left of and 100 px above the screen center.
		setLocation(new Point(((int) screen.getWidth() / 2) - 100 , ((int) screen.getHeight() / 2) - 100));
		setBackground(Color.white);
	}
	
	/**
	 * A JWindow has no paintComponent, so the splash draws itself in paint.
	 */
	@Override
	public void paint(final Graphics g) {
		int labelwidth;
		Font font = new Font("SansSerif", Font.PLAIN, 9);
		String version = new StringBuilder("version ").append(PreferenceManager.version.toFullString()).toString();
		
		g.setFont(font);
		labelwidth = g.getFontMetrics().stringWidth(version);
		g.setColor(Color.black);
		g.drawRect(0, 0, width - 1, height - 1);
		g.drawLine(0, 247, width - 1, 247);
		g.drawImage(SPLASH_IMAGE, 1, 1, this);
		// Right-aligns the version text at x 276, so a 60 px label starts at x 216.
		g.drawString(version, 276 - labelwidth, 11);

		g.setColor(Color.WHITE);
		g.fillRect(5, 250, width - 10, 24);

		g.setColor(Color.BLACK);
		g.drawRect(5, 200, width - 11, 10);
		
		g.setColor(progressColor);
	}
	
	/**
	 * Paints the splash at once. The window is built on the event thread, so a repaint request
	 * would wait until the splash is gone.
	 */
	public void updateStatus() {
		final Graphics g = this.getGraphics();
		// getGraphics can return null, for example before the window is displayable; the context
		// is disposed even if painting throws.
		if (g != null) {
			try {
				this.paint(g);
			} finally {
				g.dispose();
			}
		}
	}
}
