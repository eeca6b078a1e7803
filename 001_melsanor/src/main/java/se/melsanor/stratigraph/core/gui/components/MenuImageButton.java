package se.melsanor.stratigraph.core.gui.components;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.FilteredImageSource;

import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.util.AlphaAdjustFilter;
import se.melsanor.stratigraph.core.util.ImageFetcher;

/**
 * @brief Custom component for the wide menu buttons.
 */
public final class MenuImageButton extends AbstractButton {

	/** @warning DO NOT CHANGE THIS WHEN UPGRADING */
	private static final long serialVersionUID = 3257845502207930422L;
	private static final Cursor cDefault = new Cursor(Cursor.DEFAULT_CURSOR);
	
	private static final Cursor cActive = new Cursor(Cursor.HAND_CURSOR);
	private Dimension size;
	
	/** The normal icon. */
	private Image iconEnabled;
	
	/** A faded version of the normal icon. */
	private Image iconDisabled;
	
	/** Flag for when the button is pressed. */
	private boolean pressed;
	
	/** Flag for when the mouse button hovers above this component. */
	private boolean active;
	
	private String statusText;
	
	
	/**
	 * @brief Instantiates a new button component.
	 * 
	 * @param inimage The default image to render on the component.
	 * @param intooltip The text to show in the tooltip.
	 */
	public MenuImageButton(final Image inimage, final String intooltip) {
		
		setModel(new DefaultButtonModel());
		// A null image is rejected here, before any image work; the model has already been set at
		// that point.
		if (inimage == null) {
			throw new IllegalArgumentException("Error creating button: "
					+ "icon cannot be null");
		}
		iconEnabled = inimage;
		Toolkit tk = Toolkit.getDefaultToolkit();
		// Builds the disabled icon as a copy of the enabled image, run through an alpha filter
		// with argument 70.
		AlphaAdjustFilter aaf = new AlphaAdjustFilter(70);
		iconDisabled = tk.createImage(
				new FilteredImageSource(iconEnabled.getSource(), aaf));
		ImageFetcher.add(1, iconDisabled);
		
		int width = inimage.getWidth(this);
		int height = inimage.getHeight(this);
		// getWidth and getHeight return -1 while the image is still loading. In that case the size
		// falls back to 34x34 and is not recomputed later.
		if (width < 0 || height < 0) {
			size = new Dimension(34, 34);
		} else {
			size = new Dimension(width, height);
		}
		statusText = intooltip;
		pressed = false;
		active = false;
		this.setToolTipText(intooltip);
		setEnabled(true);
		
		this.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(final MouseEvent e) {
				// Hover and press events are ignored while the button is disabled.
				if (isEnabled()) {
					active = true;
					setCursor(cActive);
					repaint();
				}
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				if (isEnabled() || active) {
					active = false;
					setCursor(cDefault);
					repaint();
				}
			}
			
			@Override
			public void mousePressed(final MouseEvent e) {
				if (isEnabled()) {
					pressed = true;
					repaint();
				}
			}
			
			@Override
			public void mouseReleased(final MouseEvent e) {
				if (isEnabled()) {
					pressed = false;
					repaint();
				}
			}
		});
		
	}
	
	/**
	 * The component has a fixed size defined by the dimensions of the image
	 * provided to the constructor, or 34x34 if those are not yet known.
	 */
	public Dimension getMinimumSize() {
		// The same Dimension instance is returned on every call, and it is also used for painting.
		return size;
	}
	
	/**
	 * The component has a fixed size defined by the dimensions of the image
	 * provided to the constructor.
	 */
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}
	
	/** @return the status text */
	public String getStatus() {
		return statusText;
	}
	
	/** {@inheritDoc} */
	@Override
	public void paintComponent(final Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		Composite oldComposite = g2.getComposite();
		PreferenceManager.setRenderingHints(g);
		
		if (isEnabled()) {
			if (pressed) {
				// A pressed button gets a 30% decoration tint over the full area. A hovered button
				// gets a 20% tint one pixel smaller. In both cases the original composite is
				// restored before the border is drawn.
				g2.setComposite(
						AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, .3f));
				g2.setColor(PreferenceManager.color.decoration.get());
				g2.fillRect(0, 0, size.width, size.height);
				g2.setComposite(oldComposite);
				g2.setColor(PreferenceManager.color.border.get());
				g2.drawRect(0, 0, size.width - 1, size.height - 1);
				
			} else if (active) {
				g2.setComposite(
						AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .2f));
				g2.setPaint(PreferenceManager.color.decoration.get());
				g2.fillRect(0, 0, size.width - 1, size.height - 1);
				g2.setComposite(oldComposite);
				g2.setColor(PreferenceManager.color.border.get());
				g2.drawRect(0, 0, size.width - 1, size.height - 1);
			}
			// The icon is stretched to the fixed size whatever its current dimensions are.
			g.drawImage(iconEnabled, 0, 0, size.width, size.height, this);
		} else {
			g.drawImage(iconDisabled, 0, 0, size.width, size.height, this);
		}
	}
	
	/** {@inheritDoc} */
	public void setEnabled(final boolean setEnabled) {
		super.setEnabled(setEnabled);
		// Repaints so the faded or normal icon is shown immediately.
		repaint();
	}
	
	/**
	 * @brief Changes the status text.
	 * 
	 * @param intext The new text.
	 */
	public void setStatus(String intext) {
		statusText = intext;
	}

}
