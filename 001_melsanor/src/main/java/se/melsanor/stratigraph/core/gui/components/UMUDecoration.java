/*
 * Draws a banner panel: a picture built from a bundled raw pixel resource, tinted by the panel's
 * background colour, is painted at a horizontal position given in percent, with a header label in
 * the centre and optional help icons at the edges. The setBackground override, also run by the
 * constructor, rebuilds the picture through readLogo and createImage, so the tint follows the
 * current background. If building fails the picture stays null, nothing is drawn and the size
 * methods fall back to a height of 20 pixels.
 */
package se.melsanor.stratigraph.core.gui.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.ImageFetcher;
import se.melsanor.stratigraph.core.util.ResourceFetcher;

/**
 * Graphical top panel showing the UmU decoration image and a text label.
 */
public final class UMUDecoration extends JPanel {
	private static final long serialVersionUID = 3338819925362649588L;
	
	/** The UmU decoration image. */
	private Image logo;
	/** Alignment of the logo in percent (0: left - 100: right). */
	private int alignPercent;
	/** Label for the text to be displayed. */
	private final JLabel label;
	
	/**
	 * Creates a new <code>UMUDecoration</code> panel.
	 */
	public UMUDecoration (Color color, int align) {
		super();
		label = new JLabel();
		label.setAlignmentY(0.5f);
		label.setForeground(PreferenceManager.color.profileText.get());
		label.setFont(PreferenceManager.font.header);
		this.setLayout(new BorderLayout());
		this.add(label, BorderLayout.CENTER);
		// Out-of-range alignments are clamped, for example 140 becomes 100 and -5 becomes 0.
		alignPercent = Math.max(0, Math.min(100, align));
		setOpaque(true);
		setBackground(color);
		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, PreferenceManager.color.border.get()));
	}
	
	public void addHelpIcon(JLabel help) {
		addHelpIcon(help, BorderLayout.EAST);
	}
	
	public void addHelpIcon(JLabel help, String pos) {
		add(help, pos);
	}

	private Image createImage(Color color) throws IOException {
		int dr = color.getRed();
		int dg = color.getGreen();
		int db = color.getBlue();
		// The resource holds three ints (width, height, bytes per pixel) followed by width*height
		// records of that many bytes; only the first three bytes of each record are read, so the
		// per-pixel length must be at least 3.
		DataInputStream in = new DataInputStream(ResourceFetcher.openStream("se/melsanor/stratigraph/lib/images/norrsken.dat"));
		int width = in.readInt();
		int height = in.readInt();
		int length = in.readInt();
		int n = width * height;
		byte[] pix = new byte[n * length];
		in.readFully(pix, 0, n*length);
		in.close();
		int[] v = new int[n];
		//Interleaved RGB values -> ARGB
		for (int i = 0; i < n; ++i) {
			// Each channel gets the matching background component added and is capped at 255: a
			// red byte of 200 with background red 100 gives 255, a byte of 40 gives 140; alpha is
			// fixed at 255.
			v[i] = 255 << 24
				 | Math.min(255, (pix[i*length] & 255) + dr) << 16
				 | Math.min(255, (pix[i*length+1] & 255) + dg) << 8
				 | Math.min(255, (pix[i*length+2] & 255) + db);
		}
		BufferedImage img = GraphicsEnvironment.getLocalGraphicsEnvironment()
		                                       .getDefaultScreenDevice()
		                                       .getDefaultConfiguration()
		                                       .createCompatibleImage(width, height, Transparency.OPAQUE);
		img.setRGB(0, 0, width, height, v, 0, width);
		return img;
	}

	public Insets getInsets() {
		return new Insets(0, 10, 0, 10);
	}
	
	public Dimension getMaximumSize() {
		return logo != null ? new Dimension(Integer.MAX_VALUE, logo.getHeight(this)) : new Dimension(Integer.MAX_VALUE, 20);
	}
	
	public Dimension getPreferredSize() {
		// The width never drops below the current width or the picture's width, so layout cannot
		// shrink the banner.
		return logo != null ? new Dimension (Math.max(getWidth(), logo.getWidth(this)), logo.getHeight(this)) : new Dimension(getWidth(), 20);
	}
	
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (logo != null) {
			int w = getWidth();
			// The left edge is alignPercent of the panel width, clamped so the picture's right
			// edge stays inside: width 600 and align 40 give 240, but a 500-pixel picture moves it
			// to 100, and a picture wider than the panel sits at 0.
			int x = Math.max(0, Math.min(w - logo.getWidth(this), (w * alignPercent) / 100));
			g.drawImage(logo, x, 0, this);
		}
	}

	private void readLogo() {
		try {
			logo = createImage(getBackground());
			ImageFetcher.add(789, logo);
			ImageFetcher.waitFor(789);
		}
		catch (Exception e) {
			// Any exception from reading or from the ImageFetcher calls lands here.
			logo = null;
			Application.warning("Could not read the UmU decoration image 'norrsken'.");
		}
	}
	
	public void setBackground(Color color) {
		super.setBackground(color);
		readLogo();
	}
	
	public void setText(String string, float x) {
		label.setAlignmentX(x);
		label.setText(string);
	}
}
