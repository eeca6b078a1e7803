package se.melsanor.stratigraph.core.sgx;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.geom.Dimension2D;
import java.util.ArrayList;
import java.util.Collection;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.datatype.Align;
import se.melsanor.stratigraph.core.sgx.doc.ParagraphBlock;
import se.melsanor.stratigraph.core.sgx.doc.StringBlock;
import se.melsanor.stratigraph.core.util.ResourceFetcher;

/**
 * Represents a document in the SGX format containing one or more pages.
 */
public final class SGXDocument {

	private Insets insets;

	private final Collection<SGXPage> pages;

	private String title = "";

	SGXDocument(Insets insets) {
		this.pages = new ArrayList<SGXPage>(2);
		this.insets = insets;
	}

	/**
	 * Creates a document with one page holding one line of plain text.
	 * 
	 * @param text
	 *            The text of the page.
	 */
	public SGXDocument(String text) {
		this(new Insets(5, 5, 5, 5));
		final ParagraphBlock par = new ParagraphBlock(new Insets(0, 0, 0, 0), Align.LEFT);
		par.append(new StringBlock(text, ResourceFetcher.getScreenFontRenderContext(),
				PreferenceManager.font.normal));
		final SGXPage page = new SGXPage();
		page.append(par);
		append(page);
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
	 * @param page
	 *            The page number, counted from 1.
	 * @return The page.
	 */
	public SGXPage getPage(int page) {
		return getPages()[page - 1];
	}

	/**
	 * @return An array containing all pages in this document.
	 */
	public SGXPage[] getPages() {
		final SGXPage[] out = new SGXPage[pages()];
		return this.pages.toArray(out);
	}

	/**
	 * @return The titles of all pages in this document, in page order.
	 */
	public String[] getPageTitles() {
		final String[] out = new String[pages()];
		int i = 0;
		for (SGXPage page : this.pages) {
			out[i++] = page.getTitle();
		}
		return out;
	}

	/**
	 * @return The width and height of the document.
	 */
	public Dimension2D getSize() {
		return new Dimension(getWidth(), getHeight());
	}

	/**
	 * @return The title of the document, empty if it has none.
	 */
	public String getTitle() {
		return this.title;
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
	 * @param page
	 *            The page number, counted from 1.
	 * @return The width of the page.
	 */
	public int getWidth(int page) {
		return (int) Math.ceil(getPage(page).getWidth());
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

	/**
	 * Sets the insets around the blocks of every page.
	 * 
	 * @param insets
	 *            The page insets.
	 */
	public void setPageInsets(Insets insets) {
		this.insets = insets;
		for (SGXPage page : this.pages) {
			page.setInsets(insets);
		}
	}

	/**
	 * Sets the title of the document.
	 * 
	 * @param title
	 *            The title.
	 */
	void setTitle(String title) {
		this.title = title;
	}
}
