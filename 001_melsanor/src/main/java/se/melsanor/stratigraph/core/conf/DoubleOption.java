/*
 * Binds Option to Double values, reading and writing them through the inherited Double helpers
 * under this option's key.
 */
package se.melsanor.stratigraph.core.conf;

public class DoubleOption extends Option<Double> {
	
	private static final long serialVersionUID = 4121981342914326833L;

	public DoubleOption(double value) {
		super(value);
	}
	
	public DoubleOption(String key, double value) {
		super(key, value);
	}
	
	protected void restore(Double defaultValue) {
		// Replaces the held value outright; defaultValue goes straight to the helper unchanged.
		value	= restoreDouble(key, defaultValue);
	}

	protected void save(Double currentValue) {
		saveDouble(key, currentValue);
	}
	
}
