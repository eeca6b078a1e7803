/*
 * Binds Option to Integer values; restore overwrites the held value from the inherited Integer
 * helper, and save writes the supplied value.
 */
package se.melsanor.stratigraph.core.conf;

public class IntegerOption extends Option<Integer> {
	
	private static final long serialVersionUID = 3257852090737964854L;

	public IntegerOption(int value) {
		super(value);
	}

	public IntegerOption(String key, int value) {
		super(key, value);
	}
	
	protected void restore(Integer defaultValue) {
		value	= restoreInteger(key, defaultValue);
	}

	protected void save(Integer currentValue) {
		saveInteger(key, currentValue);
	}
	
}
