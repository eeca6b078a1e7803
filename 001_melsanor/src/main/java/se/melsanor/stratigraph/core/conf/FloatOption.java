/*
 * Binds Option to Float values, reading and writing them through the inherited Float helpers under
 * this option's key.
 */
package se.melsanor.stratigraph.core.conf;

public class FloatOption extends Option<Float> {
	
	private static final long serialVersionUID = 4121981342914326833L;

	public FloatOption(float value) {
		super(value);
	}
	
	public FloatOption(String key, float value) {
		super(key, value);
	}
	
	protected void restore(Float defaultValue) {
		value	= restoreFloat(key, defaultValue);
	}

	/**
	 * Writes the value passed in, which need not match the held field.
	 */
	protected void save(Float currentValue) {
		saveFloat(key, currentValue);
	}
	
}
