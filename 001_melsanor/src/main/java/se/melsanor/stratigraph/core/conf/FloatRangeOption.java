package se.melsanor.stratigraph.core.conf;

import java.text.ParseException;

/**
 * Represents a floating point option with a limited range.
 * 
 */
public class FloatRangeOption extends Option<Float> {
	private static final long serialVersionUID = 3689352100492686135L;

	/**
	 * The bounds are persisted together with the value.
	 */
	private Float min, max;

	/**
	 * Creates a non-static float range option with default value {@code value}.
	 * 
	 * @param value
	 *            default value
	 */
	public FloatRangeOption(float value, float min, float max) {
		super(value);
		// Bounds from the constructor replace any bounds restored by decode. set(get()) then
		// clamps the value to them and saves it if clamping changed it.
		this.min = min;
		this.max = max;
		set(get());
	}

	/**
	 * Creates a float range option with identifier {@code key} and default
	 * value {@code value}.
	 * 
	 * @param key
	 *            identifier
	 * @param value
	 *            default value
	 */
	public FloatRangeOption(String key, float value, float min, float max) {
		super(key, value);
		this.min = min;
		this.max = max;
		set(get());
	}

	/**
	 * Parses "value min max", e.g. "0.5 0.0 1.0", and sets min and max as a side effect without
	 * clamping the value. All three numbers are required; a shorter string throws, and restore
	 * then keeps the default.
	 */
	private Float decode(String s) throws ParseException {
		int pos = s.indexOf(' ');
		if (pos < 0) {
			pos = s.length();
		}
		String vstrv = s.substring(0, pos);
		s = s.substring(pos + 1).trim();
		Float vval;
		try {
			vval = Float.valueOf(vstrv);
		} catch (NumberFormatException e) {
			throw new ParseException("Not a valid number", 0);
		}
		if (s.length() == 0) {
			throw new ParseException("Not a valid number", 0);
		}
		pos = s.indexOf(' ');
		if (pos < 0) {
			pos = s.length();
		}
		String vstrmin = s.substring(0, pos);
		s = s.substring(pos + 1).trim();
		try {
			min = Float.parseFloat(vstrmin);
		} catch (NumberFormatException e) {
			throw new ParseException("Not a valid number", 0);
		}
		if (s.length() == 0) {
			throw new ParseException("Not a valid number", 0);
		}
		try {
			max = Float.parseFloat(s);
		} catch (NumberFormatException e) {
			throw new ParseException("Not a valid number", 0);
		}
		return vval;
	}

	/**
	 * Writes the current value and bounds; the parameter is not read.
	 */
	private String encode(Float f) {
		return value + " " + min + " " + max;
	}

	public float getMaximumValue() {
		return max;
	}

	public float getMinimumValue() {
		return min;
	}

	@Override
	protected void restore(Float defaultValue) {
		try {
			String sval = Option.restoreString(key, "");
			value = decode(sval);
		} catch (Exception e) {
			value = defaultValue;
		}
	}

	@Override
	protected void save(Float value) {
		Option.saveString(key, encode(get()));
	}

	/**
	 * Sets a new value for this option. The new value may be changed to the min
	 * or max value if it would otherwise be out of range.
	 * 
	 * @param value
	 *            new value
	 */
	/**
	 * Takes the value alone, e.g. "55", as well as the stored form "value min max"; the bounds
	 * stay.
	 */
	@Override
	public void setText(String text) {
		super.setText(text.trim().indexOf(' ') < 0 ? text.trim() + " " + min + " " + max : text);
	}

	public void set(float value) {
		set(Float.valueOf(value));
	}

	@Override
	public void set(Float newValue) {
		super.set(validate(newValue));
	}

	@Override
	public String toString() {
		return encode(get());
	}

	/**
	 * Validates a value for this option. If the value is less than the min or
	 * greater than the max, it will be clamped to that bound.
	 * 
	 * @param val
	 *            new value
	 * @return validated value
	 */
	public Float validate(Float val) {
		// Clamps to the bounds, e.g. with range 0-1, 1.5 becomes 1.0 and -2 becomes 0.0. The value
		// is unboxed, so null throws NullPointerException.
		if (val < min) {
			val = min;
		}
		if (val > max) {
			val = max;
		}
		return val;
	}
}
