/*
 * Accepts the text only if it is empty or parses as an int that validate does not reject with
 * IllegalStateException; values beyond int range fail parsing.
 */
package se.melsanor.stratigraph.core.util;

public abstract class TextFieldIntFilter extends TextFieldFilter {
	public TextFieldIntFilter() {
		super(Integer.MAX_VALUE);
	}

	public TextFieldIntFilter(final int nzeros) {
		super(nzeros);
	}

	public TextFieldIntFilter(final TextFieldIntFilter filter) {
		super(filter);
	}

	@Override
	protected boolean validateStr(final String string) {
		// An empty field always passes.
		if (string.isEmpty()) {
			return true;
		}

		try {
			this.validate(Integer.parseInt(string));
			return true;
		} catch (final IllegalStateException e) {
			return false;
		} catch (final NumberFormatException e) {
			return false;
		}
	}

	protected void validate(final int i) throws IllegalStateException {
		// do nothing
	}
}
