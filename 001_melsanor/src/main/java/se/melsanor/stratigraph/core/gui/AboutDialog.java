/*
 * Shows an undecorated, fixed-size credits window over a background image. The constructor sizes
 * the frame and loads the image before it returns. It also attaches a click listener and a
 * focus-loss listener, and either one hides the window. paint draws a one-pixel border, the image
 * and a set of text lines, most of them centred horizontally on the same axis.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.util.ImageFetcher;

/**
 *         <p>
 *         This window displays credits information and custom background image. To close
 *         the window is to click on the mouse or put another window on top.
 */
public class AboutDialog extends JFrame {

	private static final long serialVersionUID = 3257853198823078197L;
	/**
	 * Built once when the class loads, so the string keeps the version as it was at that moment.
	 */
	private static String build = "build "
			+ PreferenceManager.version.toFullString();
	private static String ver = PreferenceManager.version.toString();
	private static String dev = "Developed by";
	private static String devs = "Alex Berg and Sam Lund";
	private static String coll = "in collaboration with";
	private static String coll1 = "Dana Holm, Robin Ek";
	private static String coll2 = "Casey Strand";

	// Constants
	private final Image img;
	private final Font fontBuild = new Font("SansSerif", Font.PLAIN, 9);
	private final Font fontVer = new Font("SansSerif", Font.BOLD, 18);
	private final Font fontHeader = new Font("SansSerif", Font.PLAIN, 10);
	private final Font fontDevNames = new Font("SansSerif", Font.BOLD, 14);
	private final Font fontNames = new Font("SansSerif", Font.BOLD, 12);
	private final int width = 402;
	/**
	 * Half of width (402 / 2); every centred line is placed around this x, so it must change
	 * together with width.
	 */
	private final int center = 201;
	private final int height = 322;
	private final Dimension size = new Dimension(width, height);

	/**
	 * Constructor.
	 */
	@SuppressWarnings("unqualified-field-access")
	public AboutDialog(final Frame frame) {
		setSize(size);
		setPreferredSize(size);
		setMinimumSize(size);
		setBackground(PreferenceManager.color.window.get());
		setUndecorated(true);
		requestFocusInWindow();

		img = ImageFetcher.fetch(0,
				"se/melsanor/stratigraph/lib/images/aboutimg.png");

		// Uses the same id 0 as the fetch above; the two ids must match for the wait to cover this
		// image.
		ImageFetcher.waitFor(0);

		// Listeners
		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(final MouseEvent e) {
				setVisible(false);
			}
		});

		// Hiding on focus loss is what makes another window brought to the front close this one.
		addWindowFocusListener(new WindowAdapter() {

			@Override
			public void windowLostFocus(final WindowEvent event) {
				setVisible(false);
			}
		});
	}

	@Override
	public void paint(final Graphics g) {
		super.paint(g);
		int mid;

		PreferenceManager.setRenderingHints(g);

		g.setColor(Color.black);

		// Width and height are reduced by one because drawRect covers one pixel more than its
		// size, which keeps the right and bottom edges inside the frame.
		g.drawRect(0, 0, size.width - 1, size.height - 1);
		// Drawn at (1,1) so the image sits inside the border.
		g.drawImage(img, 1, 1, this);

		g.setFont(fontBuild);
		mid = g.getFontMetrics().stringWidth(build);
		// Right-aligned with a 10-pixel margin: for a 60-pixel-wide string, x = 402 - 60 - 10 =
		// 332.
		g.drawString(build, width - mid - 10, 11);

		g.setFont(fontHeader);
		mid = g.getFontMetrics().stringWidth(dev);
		// Centring: a 100-pixel-wide string starts at 201 - 50 = 151.
		mid /= 2;
		g.drawString(dev, center - mid, 135);

		mid = g.getFontMetrics().stringWidth(coll);
		mid /= 2;
		g.drawString(coll, center - mid, 175);

		g.setFont(fontVer);
		mid = g.getFontMetrics().stringWidth(ver);
		mid /= 2;
		// Drawn after the headers but placed above them at y 105; the drawing order only matters
		// for which font and colour are current.
		g.drawString(ver, center - mid, 105);

		g.setFont(fontDevNames);
		// This colour stays set for the name lines below, while the build string and the headers
		// above were drawn in black.
		g.setColor(new Color(0, 95, 110));
		mid = g.getFontMetrics().stringWidth(devs);
		mid /= 2;
		g.drawString(devs, center - mid, 150);

		g.setFont(fontNames);
		mid = g.getFontMetrics().stringWidth(coll1);
		mid /= 2;
		g.drawString(coll1, center - mid, 190);

		mid = g.getFontMetrics().stringWidth(coll2);
		mid /= 2;
		g.drawString(coll2, center - mid, 205);
	}
}
