package se.melsanor.stratigraph.core.gui.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import se.melsanor.stratigraph.core.PreferenceManager;

/**
 * Swing components used in the status panel.
 */
public abstract class StatusPanelComponent extends JPanel {
	/** {@code serialVersionUID} of {@code StatusPanelComponent} */
	private static final long serialVersionUID = -4918114447521301085L;
	
	/**
	 * Common base: colors come from preferences, and every component gets a divider on its right
	 * edge in the control color.
	 */
	public StatusPanelComponent() {
		super();
		this.setOpaque(true);
		setBackground(PreferenceManager.color.control.get());
		setForeground(PreferenceManager.color.text.get());
		this.setBorder(new DividerBorder(
				PreferenceManager.color.control.get()));
	}
	
	/**
	 * @brief Custom border with a colored vertical stripe to the right.
	 */
	private class DividerBorder implements Border {
		
		private final Color color;
		
		/**
		 * @brief Constructor for creating a new border of a given color
		 * to right.
		 * 
		 * @param inColor The color.
		 */
		public DividerBorder(final Color inColor) {
			color = inColor;
		}
		
		/**
		 * Always occupies 2 pixels on the right of the containing
		 * {@code StatusPanelComponent}.
		 */
		public Insets getBorderInsets(Component c) {
			// Reserves a 2-pixel stripe on the right edge.
			return new Insets(0, 0, 0, 2);
		}
		
		public boolean isBorderOpaque() {
			return true;
		}
		
		/**
		 * Renders the border as a lowered 3D stripe along the right edge,
		 * spanning the given height.
		 */
		public void paintBorder(Component component, Graphics graphics,
				int x, int y, int width, int height) {
			final Insets i = getBorderInsets(component);
			graphics.setColor(color);
			// Drawn as a lowered 3D stripe measured from the component origin; the x and y
			// arguments are not used.
			graphics.fill3DRect(width - i.right, 0,
					i.right, height, false);
		}
		
	}
	
	/**
	 * Custom component used for displaying status information. Frequently used
	 * are static text labels, icons and images.
	 */
	public static class Label extends StatusPanelComponent {

		/** {@code serialVersionUID} of {@code Label}. */
		private static final long serialVersionUID = -4655744120329251083L;
		
		/** @brief Convenience constructor for an empty text label. */
		public Label() {
			// Empty text with no icon, aligned left.
			this("", SwingConstants.LEFT);
		}
		
		/**
		 * @brief Constructor for a Label holding both an image and text.
		 * 
		 * @param ico      The image {@code Icon}.
		 * @param text     The text. 
		 * @param position The horizontal alignment of the label contents.
		 */
		public Label(final Icon ico, final String text, final int position) {
			
			final JLabel lab = new JLabel(text, ico, position);
			lab.setFont(PreferenceManager.font.normal);
			lab.setHorizontalTextPosition(SwingConstants.RIGHT);
			// The icon-text gap is 5 only when both an icon and text are present, otherwise 0.
			lab.setIconTextGap((ico == null || text == null) ?  0 : 5);
			setLayout(new BorderLayout());
			add(lab, BorderLayout.CENTER);
		}
		
		/**
		 * @brief Constructor for an image Label.
		 * 
		 * @param inImage The image to render in the component.
		 */
		public Label(final Image inImage) {
			// Image-only label; the null text makes the gap 0.
			this(new ImageIcon(inImage), null, SwingConstants.RIGHT);
		}
		
		/**
		 * @brief Convenience constructor.
		 * @param txt The text.
		 * @param position The text position.
		 */
		public Label(final String txt, final int position) {
			this(null, txt, position);
		}
		
		/** {@inheritDoc} */
		public Insets getInsets() {
			// These fixed insets replace the border's insets, so the 2-pixel divider is not added
			// to the right inset of 4.
			return new Insets(2, 4, 2, 4);
		}
		
		/**
		 * @brief Alters the image icon of the {@code Label}.
		 * 
		 * @param ico The new {@code Icon}.
		 */
		public void setIcon(final Icon ico) {
			((JLabel) getComponent(0)).setIcon(ico);
		}
		
		/**
		 * @brief Alters the image of the {@code Label}.
		 * 
		 * @param image The new image.
		 */
		public void setIcon(final Image image) {
			// Child 0 is the JLabel added by the constructor, which is the only child ever added.
			ImageIcon icon = new ImageIcon(image);
			((JLabel) getComponent(0)).setIcon(icon);
		}
		
		/**
		 * @brief Alters the text of the {@code Label}.
		 * @param txt The new text.
		 */
		public void setText(final String txt) {
			((JLabel) getComponent(0)).setText(txt);
		}
		
	}

}
