/*
 * Displays a named SGX help document in a small undecorated window owned by a dialog, inside a
 * vertically scrolling pane. The constructor builds the scroll pane around a canvas and then
 * parses the document, falling back to a one-line document if parsing fails. The canvas formats
 * the shared doc to the width left after the margins and the scroll bar, then sizes itself to the
 * result, so only its height varies. Mouse exits from the scroll pane are forwarded to the root
 * pane, whose handler hides the window once the pointer leaves it.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Dimension2D;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.sgx.SGXDocument;
import se.melsanor.stratigraph.core.sgx.SGXDocumentParser;
import se.melsanor.stratigraph.core.util.Application;

public class SGXDocumentPopup extends JWindow {

	private static final long serialVersionUID = 1L;
	private static final int MARGIN = 3;
	private static final int MAX_WIDTH = 250;
	private static final int MAX_HEIGHT = 200;
	
	// Class members
	protected SGXDocument doc;
	
	// AWT components
	private final JScrollPane scrollPopupBox;

	public SGXDocumentPopup(Dialog owner, String name) {
		super(owner);
		
		setRootPaneCheckingEnabled(true);
		// Fixed 250x200 frame; longer documents scroll.
		setPreferredSize(new Dimension(MAX_WIDTH, MAX_HEIGHT));
		setAutoRequestFocus(true);
		
		final JRootPane rp = getRootPane();
		rp.setLayout(new BoxLayout(rp, BoxLayout.Y_AXIS));
		rp.setBorder(new LineBorder(PreferenceManager.color.infoText.get()));

		final SGXPopupCanvas panelPopupBox = new SGXPopupCanvas();
		
		// Scroll Bars.
		scrollPopupBox = new JScrollPane(panelPopupBox,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		rp.addMouseListener(new MouseAdapter() {
			
			/* (non-Javadoc)
			 * @see java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseExited(final MouseEvent e) {
				// Moving onto a child also reports an exit with the point still inside, so only a
				// point outside the root pane hides the window.
				if (! (e.getComponent().contains(e.getPoint()) ) ) {
					SGXDocumentPopup.this.setVisible(false);
				}
			}
		});
		scrollPopupBox.addMouseListener(new MouseAdapter() {
			
			/* (non-Javadoc)
			 * @see java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseExited(final MouseEvent e) {
				Component source = e.getComponent();
				// Coordinates are converted to the parent's space so the root pane's contains test
				// sees the right point.
				MouseEvent forward = SwingUtilities.convertMouseEvent(source, e, source.getParent());
				source.getParent().dispatchEvent(forward);
			}
		});
		setDocument(rp, name);
	}

	private void setDocument(final JRootPane rp, final String name) {
		try {
			doc = SGXDocumentParser.parse(name);
		} catch (Exception evt) {
			// A parse failure still leaves a displayable document, and the message is passed on as
			// a warning.
			doc = new SGXDocument("No help is available.");
			Application.warning(evt.getMessage());
		}
		if (doc != null) {
			if (doc.pages() > 1) {
				Application.warning("The SGX document '%s' has several pages. Only the first page is shown.", name);
			}
			scrollPopupBox.invalidate();
			rp.add(scrollPopupBox);
			
			invalidate();
		} else {
			// A null result gets the fallback document, but in this branch the scroll pane is not
			// added to the window.
			doc = new SGXDocument("No help is available.");
		}
	}
	
	private final class SGXPopupCanvas extends JPanel {
		
		private static final long serialVersionUID = 1L;
		
		// Class members
		private final Dimension size = new Dimension();
		
		public SGXPopupCanvas() {
			super();
			setAttributes();
		}
		
		public void doLayout() {
			final int scrollsize = ((Integer) UIManager.get("ScrollBar.width")).intValue();
			
			// Width left for text: with a 17 px scroll bar this is 250 - 6 - 17 = 227.
			doc.format(MAX_WIDTH - MARGIN * 2 - scrollsize);
			final Dimension2D dim = doc.getSize();
			// The canvas keeps the full window width and takes the formatted height plus both
			// margins.
			size.setSize(MAX_WIDTH, (int) dim.getHeight() + MARGIN * 2);
			setSize(size);
			setPreferredSize(size);
			setMinimumSize(size);
			super.doLayout();
		}
		
		final public Dimension getPreferredSize(){
			// An invalid canvas recomputes its size first, so the scroll pane sees the current
			// document height.
			if (!isValid()){
				doLayout();
			}
			return size;
		}
		
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			PreferenceManager.setRenderingHints(g);
			if (doc != null && doc.pages() > 0) {
				// Only page 1 is drawn, inset by the margin on both axes.
				doc.getPage(1).print((Graphics2D) g, MARGIN, MARGIN);
			}
		}
		
		public void setAttributes() {
			setBackground(PreferenceManager.color.info.get());
			setForeground(PreferenceManager.color.infoText.get());
		}
	}
}
