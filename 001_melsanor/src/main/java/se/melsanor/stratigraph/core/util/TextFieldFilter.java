/*
 * Restricts a Swing document to at most nchars characters and lets an edit through only when
 * validateStr accepts the text the document would hold afterwards. Insert and replace build that
 * text in a StringBuilder, trim the incoming string to the room left, then validate; remove only
 * validates. The base validateStr accepts everything, so subclasses supply the checks.
 */
package se.melsanor.stratigraph.core.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

public class TextFieldFilter extends DocumentFilter {
	protected final int nchars;

	/**
	 * Integer.MAX_VALUE means the length checks never trim.
	 */
	public TextFieldFilter() {
		this(Integer.MAX_VALUE);
	}

	public TextFieldFilter(final int nzeros) {
		super();
		this.nchars = nzeros;
	}

	public TextFieldFilter(final TextFieldFilter filter) {
		this(filter.nchars);
	}

	@Override
	public void insertString(final FilterBypass fb, final int offset,
			String string, final AttributeSet attr) throws BadLocationException {
		// Edits starting at offset nchars are dropped outright.
		if (nchars == offset) {
			return;
		}

		final Document doc = fb.getDocument();
		final StringBuilder sb = new StringBuilder();
		sb.append(doc.getText(0, doc.getLength()));
		sb.insert(offset, string);

		if (sb.length() > nchars) {
			// Room left in the document: with nchars 5, text abc and xyz inserted at 3, keep is 2,
			// so xy is inserted.
			final int keep = Math.max(0, nchars - doc.getLength());
			sb.delete(offset + keep, offset + string.length());
			string = string.substring(0, keep);
		}

		if (validateStr(sb.toString())) {
			super.insertString(fb, offset, string, attr);
		}
	}

	@Override
	public void replace(final FilterBypass fb, final int offset, final int length,
			String text, final AttributeSet attrs)
			throws BadLocationException {

		if (nchars == offset) {
			return;
		}

		final Document doc = fb.getDocument();
		final StringBuilder sb = new StringBuilder();
		sb.append(doc.getText(0, doc.getLength()));
		sb.replace(offset, offset + length, text);

		if (sb.length() > nchars) {
			// Room counts the replaced length as freed.
			final int keep = Math.max(0, nchars - (doc.getLength() - length));
			sb.delete(offset + keep, offset + text.length());
			text = text.substring(0, keep);
		}

		if (validateStr(sb.toString())) {
			super.replace(fb, offset, length, text, attrs);
		}
	}

	@Override
	public void remove(final FilterBypass fb, final int offset, final int length)
			throws BadLocationException {
		final Document doc = fb.getDocument();
		final StringBuilder sb = new StringBuilder();
		sb.append(doc.getText(0, doc.getLength()));
		sb.delete(offset, offset + length);

		if (validateStr(sb.toString())) {
			super.remove(fb, offset, length);
		}
	}

	protected boolean validateStr(final String string) {
		return true;
	}
}
