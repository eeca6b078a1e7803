/*
 * Keeps an enum-valued option: save writes the constant's name under the key, and restore or
 * parseXMLNode looks a name up in the enum class of the current value.
 */
package se.melsanor.stratigraph.core.conf;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;

/**
* Represents an enum option.
*/
public class EnumOption<T extends Enum<T>> extends Option<T> {
	private static final long serialVersionUID = 3257854272548059193L;

	public EnumOption(String name, T def) {
		super(name, def);
	}

	public EnumOption(T def) {
		super(def);
	}

	@Override
	protected void restore(T defaultValue) {
		// The class comes from the current value, so that value must not be null.
		@SuppressWarnings("unchecked")
		Class<T> cls = value.getDeclaringClass();
		// Names are saved lower-cased and read back upper-cased, so only constants with upper-case
		// names match; an unknown name throws, which the Option constructor catches, keeping the
		// default.
		value = Enum.valueOf(cls, Option.restoreString(key, ""));
	}

	@Override
	protected void save(T value) {
		Option.saveString(key, value.name());
	}

	@Override
	public Option<T> parseXMLNode(Element n, SGXGraphReader r) throws SGXException {
		@SuppressWarnings("unchecked")
		Class<T> cls = value.getDeclaringClass();
		value = Enum.valueOf(cls, n.getAttribute("value"));
		return this;
	}
}
