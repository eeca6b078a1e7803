package se.melsanor.stratigraph.core.conf;

import java.util.EventObject;

/**
 * An event involving an option.
 * 
 * @see Option
 */
public class OptionEvent extends EventObject {
	private static final long serialVersionUID = 3258134648079922225L;

	/**
	 * Stays null unless the two-argument constructor supplies it; Option passes null for generic
	 * events.
	 */
	Object oldvalue = null;

	/**
	 * Creates an option event.
	 * 
	 * @param source
	 *            source
	 * @see EventObject#EventObject(Object)
	 */
	public OptionEvent(Object source) {
		super(source);
	}

	/**
	 * Creates an option event.
	 * 
	 * @param source
	 *            source
	 * @param oldvalue
	 *            old value
	 * @see EventObject#EventObject(Object)
	 */
	public OptionEvent(Object source, Object oldvalue) {
		this(source);
		this.oldvalue = oldvalue;
	}

	/**
	 * Returns the oldvalue if present in this option, else {@code null}.
	 * 
	 * @return old value
	 */
	public Object getOldValue() {
		return oldvalue;
	}

	/**
	 * Retrieves the source of this event.
	 * 
	 * @return source
	 */
	public Option<?> getOption() {
		// Throws ClassCastException if the source is not an Option.
		return (Option<?>) getSource();
	}
}
