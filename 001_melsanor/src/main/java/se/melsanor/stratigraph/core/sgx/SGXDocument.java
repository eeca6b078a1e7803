package se.melsanor.stratigraph.core.sgx;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents a document in the SGX format containing one or more pages.
 */
public final class SGXDocument {

	private final Insets insets;

	private final Collection<SGXPage> pages;

	SGXDocument(Insets insets) {
		this.pages = new ArrayList<SGXPage>(2);
		this.insets = insets;
	}

	/**
	 * Formats all pages of this document for rendering.
	 * 
	 * @param size
	 *            The size passed on to each page.
	 */
	public void format(int size) {
		for (SGXPage page : this.pages) {
			page.format(size);
		}
	}

	/**
	 * @return The height of the document, i.e. the height of the maximal height
	 *         page.
	 */
	public int getHeight() {
		int h = 0;
		for (SGXPage page : this.pages) {
			h = Math.max(h, (int) Math.ceil(page.getHeight()));
		}
		return h;
	}

	/**
	 * @return An array containing all pages in this document.
	 */
	public SGXPage[] getPages() {
		final SGXPage[] out = new SGXPage[pages()];
		return this.pages.toArray(out);
	}

	/**
	 * @return The width of the document, i.e. the width of the maximal width
	 *         page.
	 */
	public int getWidth() {
		int w = 0;
		for (SGXPage page : this.pages) {
			w = Math.max(w, (int) Math.ceil(page.getWidth()));
		}
		return w;
	}

	/**
	 * @return The number of pages in this document.
	 */
	public int pages() {
		return this.pages.size();
	}

	/**
	 * Appends a document page.
	 * 
	 * @param page
	 *            The page to append.
	 */
	void append(SGXPage page) {
		page.setInsets(this.insets);
		this.pages.add(page);
	}
}
