package se.melsanor.stratigraph.core.conf;

import java.text.ParseException;

/**
 * Represents an integer option with a limited range.
 * 
 * <p>
 * This implementation is similar to {@link FloatRangeOption}
 * </p>
 * 
 */
public final class IntegerRangeOption extends Option<Integer> {
	private static final long serialVersionUID = 3618704093129028408L;

	/**
	 * The bounds are persisted together with the value.
	 */
	private Integer min, max;

	/**
	 * Creates a non-static integer range option with default value
	 * {@code value}, minimum {@code min} and maximum {@code max}.
	 * 
	 * @param value
	 *            default value
	 * @param min
	 *            minimum value
	 * @param max
	 *            maximum value
	 */
	public IntegerRangeOption(int value, int min, int max) {
		super(value);
		this.min = min;
		this.max = max;
		set(get());
	}

	/**
	 * Creates an integer range option with key {@code key}, default value
	 * {@code value}, minimum {@code min} and maximum {@code max}.
	 * 
	 * @param key
	 *            identifier
	 * @param value
	 *            default value
	 * @param min
	 *            minimum value
	 * @param max
	 *            maximum value
	 */
	public IntegerRangeOption(String key, int value, int min, int max) {
		super(key, value);
		// Bounds from the constructor replace any bounds restored by decode. set(get()) then
		// clamps the value and saves it if it changed.
		this.min = min;
		this.max = max;
		set(get());
	}

	/**
	 * Parses "value min max" and clamps the value to the decoded bounds; e.g. "15 0 10" gives 10
	 * with range 0-10. All three numbers are required.
	 */
	private Integer decode(String s) throws ParseException {
		int pos = s.indexOf(' ');
		if (pos < 0) {
			pos = s.length();
		}
		String vstrv = s.substring(0, pos);
		s = s.substring(pos + 1).trim();
		Integer vval;
		try {
			vval = Integer.parseInt(vstrv);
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
			min = Integer.parseInt(vstrmin);
		} catch (NumberFormatException e) {
			throw new ParseException("Not a valid number", 0);
		}
		if (s.length() == 0) {
			throw new ParseException("Not a valid number", 0);
		}
		try {
			max = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new ParseException("Not a valid number", 0);
		}
		return validate(vval);
	}

	/**
	 * Writes the current value and bounds; the parameter is not read.
	 */
	private String encode(Integer i) {
		return value + " " + min + " " + max;
	}

	public float getMaximumValue() {
		return max;
	}

	public float getMinimumValue() {
		return min;
	}

	@Override
	protected void restore(Integer defaultValue) {
		try {
			String sval = Option.restoreString(key, "");
			value = decode(sval);
		} catch (Exception e) {
			value = defaultValue;
		}
	}

	@Override
	protected void save(Integer value) {
		Option.saveString(key, encode(get()));
	}

	/**
	 * Takes the value alone, e.g. "55", as well as the stored form "value min max"; the bounds
	 * stay.
	 */
	@Override
	public void setText(String text) {
		super.setText(text.trim().indexOf(' ') < 0 ? text.trim() + " " + min + " " + max : text);
	}

	public void set(int value) {
		set(Integer.valueOf(value));
	}

	@Override
	public void set(Integer newValue) {
		// Passes the previous value along, so listeners receive it in the event.
		super.set(validate(newValue), true);
	}

	@Override
	public String toString() {
		return value + " " + min + " " + max;
	}

	/**
	 * Clamps to the bounds, e.g. with range 0-10, 12 becomes 10 and -3 becomes 0.
	 */
	public Integer validate(Integer val) {
		if (val < min) {
			val = min;
		}
		if (val > max) {
			val = max;
		}
		return val;
	}
}
