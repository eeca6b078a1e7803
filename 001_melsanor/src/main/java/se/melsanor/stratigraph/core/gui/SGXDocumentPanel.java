/*
 * Shows an SGX document one page at a time in a Swing panel, with a page counter and prev and next
 * labels beneath it that act as buttons. setDocument stores the document, resets to page 1 and
 * decides which controls show. The inner canvas reads the shared doc and page fields on every
 * paint, formatting the document to its current width before printing that page. The click
 * handlers change the page and toggle the labels, then relayout and repaint the canvas.
 * setMinimumSize formats the document to a given width so that the canvas can take on the
 * document's height.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.sgx.SGXDocument;

public final class SGXDocumentPanel extends JPanel {
	
	/**
	 * Read by the canvas on every paint and by both click handlers.
	 */
	private SGXDocument doc = null;
	
	private String description = "";
	/**
	 * One-based page index passed to getPage; it is reset to 1 whenever a different document is
	 * set.
	 */
	private int page = 1;
	
	final private JLabel pages;
	final private JLabel next;
	final private JLabel prev;
	final private JLabel sep;
	
	final private JPanel canvas;

	/**
	 * Reports one stored size as both minimum and preferred, starting at 200 by 100, so the grid
	 * layout sizes it by that value.
	 */
	private final class SGXDocumentCanvas extends JPanel {
		Dimension mSize;
		
		public SGXDocumentCanvas() {
			super();
			mSize = new Dimension(200, 100);
		}
		
		public Dimension getMinimumSize() {
			return mSize;
		}
		
		public Dimension getPreferredSize() {
			return mSize;
		}
		
		public void paintComponent(Graphics g) {
			// With no document only the background is painted.
			super.paintComponent(g);
			if (doc != null) {
				PreferenceManager.setRenderingHints(g);
				doc.format(getWidth());
				doc.getPage(page).print((Graphics2D) g, 0f, 0f);
			}
		}
		
		/**
		 * Only a size at least as large in both dimensions is accepted: from 200x100, a request
		 * for 300x80 is ignored because its height is smaller, while 300x650 is copied into mSize.
		 */
		public void setMinimumSize(Dimension size) {
			if (mSize.height <= size.height && mSize.width <= size.width) {
				mSize.setSize(size);
				super.setMinimumSize(size);
			}
		}
	}
	
	public SGXDocumentPanel() {
		super();
		
		GridBagLayout grid = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(grid);
		
		canvas = new SGXDocumentCanvas();
		canvas.setOpaque(true);
		
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridx = 0;
		gbc.gridy = 0;
		// The canvas takes all spare space and spans the four control columns below it.
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridwidth = 4;
		grid.setConstraints(canvas, gbc);
		add(canvas, gbc);
		
		pages = new JLabel("");
		pages.setForeground(PreferenceManager.color.decoration.get());
		pages.setOpaque(false);
		
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.weighty = 0.0;
		gbc.weightx = 0.0;
		gbc.insets = new Insets(5, 0, 2, 0);
		grid.setConstraints(pages, gbc);
		add(pages, gbc);
		
		prev = new JLabel(" < prev ");
		prev.setBackground(PreferenceManager.color.control.get());
		prev.setForeground(PreferenceManager.color.text.get());
		prev.setOpaque(true);
		prev.setBorder(BorderFactory.createLineBorder(PreferenceManager.color.decoration.get(), 1, true));
		
		gbc.gridx = 1;
		grid.setConstraints(prev, gbc);
		add(prev, gbc);
		
		sep = new JLabel(" | ");
		sep.setForeground(PreferenceManager.color.decoration.get());
		sep.setOpaque(false);
		
		gbc.gridx = 2;
		grid.setConstraints(sep, gbc);
		add(sep, gbc);
		
		next = new JLabel(" next > ");
		next.setBackground(PreferenceManager.color.control.get());
		next.setForeground(PreferenceManager.color.text.get());
		next.setOpaque(true);
		next.setBorder(BorderFactory.createLineBorder(PreferenceManager.color.decoration.get(), 1, true));
		gbc.gridx = 3;
		// The next cell absorbs the remaining horizontal space, so with the west anchor the
		// controls stay packed to the left.
		gbc.weightx = 1.0;
		grid.setConstraints(next, gbc);
		add(next, gbc);
		
		next.addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				// With three pages, the first click moves to page 2 and shows prev and the
				// separator; the second reaches page 3 and hides next and the separator.
				++page;
				pages.setText(String.format(" Page %d of %d ", page, doc.pages()));
				if (page == doc.pages()) {
					next.setVisible(false);
					sep.setVisible(false);
				} else {
					sep.setVisible(true);
				}
				prev.setVisible(true);
				invalidate();
				doLayout();
				canvas.repaint();
			}
			public void mouseEntered(MouseEvent e) {
				SGXDocumentPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			public void mouseExited(MouseEvent e) {
				SGXDocumentPanel.this.setCursor(Cursor.getDefaultCursor());
			}
		});
		// Stays hidden until setDocument finds more than one page.
		next.setVisible(false);
		
		prev.addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				--page;
				pages.setText(String.format(" Page %d of %d ", page, doc.pages()));
				// Back on page 1, prev and the separator hide, leaving only next.
				if (page == 1) {
					prev.setVisible(false);
					sep.setVisible(false);
				} else {
					sep.setVisible(true);
				}
				next.setVisible(true);
				invalidate();
				doLayout();
				canvas.repaint();
			}
			public void mouseEntered(MouseEvent e) {
				SGXDocumentPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			public void mouseExited(MouseEvent e) {
				SGXDocumentPanel.this.setCursor(Cursor.getDefaultCursor());
			}
		});
		prev.setVisible(false);
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#setBackground(java.awt.Color)
	 */
	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		// The JPanel constructor can set the background before canvas is assigned, so canvas may
		// still be null here.
		if (canvas != null) {
			canvas.setBackground(bg);
		}
	}
	
	public void setDescription(String descr) {
		description = descr;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDocument(SGXDocument doc) {
		// Setting the same document again keeps the current page instead of returning to page 1.
		if (this.doc == doc) {
			return;
		}
		
		this.doc = doc;
		this.page = 1;
		prev.setVisible(false);
		sep.setVisible(false);
		
		if (this.doc != null && this.doc.pages() > 1) {
			pages.setText(String.format(" Page %d of %d ", page, this.doc.pages()));
			pages.setVisible(true);
			next.setVisible(true);
		} else {
			// Single-page or no document: no paging controls
			pages.setVisible(false);
			next.setVisible(false);
		}
		
		// Invalidate the panel to force a repaint and layout.
		invalidate();
		doLayout();
		canvas.repaint();
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#setMinimumSize(java.awt.Dimension)
	 */
	@Override
	public void setMinimumSize(Dimension minimumSize) {
		super.setMinimumSize(minimumSize);
		// Below 200 pixels wide, or with no document, only the base minimum size is kept.
		if (minimumSize.width < 200 || doc == null) {
			return;
		}
		doc.format(minimumSize.width);
		// The argument itself is reused: width 400 and a formatted height of 650 give the canvas a
		// 400x650 minimum, which it accepts only if that is not smaller than its current size.
		minimumSize.setSize(minimumSize.width, doc.getHeight());
		canvas.setMinimumSize(minimumSize);
	}
}
