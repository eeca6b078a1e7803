package se.melsanor.stratigraph.core.structure;

import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;

/**
 * Represents the strata types; bundle and orbit.
 *
 */
public class Strata implements SGXGraphNode<Strata> {

	/** Bundle strata. */
	public static final Strata BUNDLE = new Strata(false);

	/** Orbit strata. */
	public static final Strata ORBIT = new Strata(true);

	private static final long serialVersionUID = -722108333667255169L;

	/** Container for system specific strata. */
	private static Collection<Strata> stratas = new HashSet<Strata>();

	/**
	 * Tries to find an instance of the strata.
	 * 
	 * @param strata
	 *            Type to search for
	 * @param setup
	 *            Setup name
	 * @param expander
	 *            Optional subclass
	 * @return Found instance, or null if not found
	 */
	public static Strata find(Strata strata, String setup, String expander) {

		// Returns the first match in set iteration order. With a null expander, every registered
		// strata of that type and setup matches.
		Strata foundStrata = null;
		for (Strata s : stratas) {
			// Setups must be equal or both null. Expanders match when the requested one is null,
			// when both are null-or-empty, or when they are equal strings.
			if ((s.setup == null ? setup == null : s.setup.equals(setup))
					&& s.isOrbit() == strata.isOrbit()
					&& (expander == null
							|| (expander != null && expander.length() == 0
									&& s.expander == null)
							|| (s.expander != null && s.expander.length() == 0
									&& expander == null)
							|| (s.expander != null
									&& s.expander.length() == 0 && expander != null && expander.length() == 0)
							|| (s.expander != null && expander != null && expander
									.equals(s.expander)))) {
				foundStrata = s;
				break;
			}
		}

		return foundStrata;
	}

	/**
	 * Creates the corresponding strata object.
	 * 
	 * @param strata
	 *            Strata name as given by {@link #toString()}
	 * @param setup
	 *            Name of the setup
	 * @return Strata
	 */
	public static Strata valueOf(String strata, String setup) {

		Strata s;
		String expander = null;

		if (strata == null || setup == null) {
			throw new IllegalArgumentException(
					"Strata and setup names must be non-null.");
		}

		int index;
		// "Orbit" is tested first, so a name containing both words resolves to orbit. The test is
		// case-sensitive here, unlike the three-argument overload.
		if ((index = strata.indexOf("Orbit")) >= 0) {

			// A prefix plus one separator character is taken as expander. For "ab Orbit", index is
			// 3 and the prefix is "ab". A single-character prefix (index 1) is ignored.
			if (index > 1) {
				// Expander found
				expander = strata.substring(0, index - 1);
			}
			s = ORBIT;
		} else if ((index = strata.indexOf("Bundle")) >= 0) {

			if (index > 1) {
				// Expander found
				expander = strata.substring(0, index - 1);
			}
			s = BUNDLE;
		} else {
			throw new IllegalArgumentException(new StringBuilder(
					"Cannot parse string '").append(strata).append("'")
					.toString());
		}

		// The lookup passes the parsed expander; without one, any registered strata of this type
		// and setup can be returned.
		Strata strt = find(s, setup, expander);
		if (strt == null) {
			throw new IllegalArgumentException(new StringBuilder("Strata '")
					.append(strata).append("' not found").toString());
		}
		return strt;
	}
	
	/**
	 * The name must be exactly "Orbit" or "Bundle", ignoring case. The expander is given
	 * separately and narrows the lookup as described in find().
	 */
	public static Strata valueOf(String strata, String setup, String expander) {
		Strata s;

		if (strata == null || setup == null) {
			throw new IllegalArgumentException(
					"Strata and setup names must be non-null.");
		}

		if (strata.equalsIgnoreCase("Orbit")) {
			s = ORBIT;
		} else if (strata.equalsIgnoreCase("Bundle")) {
			s = BUNDLE;
		} else {
			throw new IllegalArgumentException(new StringBuilder(
					"Cannot parse string '").append(strata).append("'")
					.toString());
		}

		Strata strt = find(s, setup, expander);
		if (strt == null) {
			throw new IllegalArgumentException(new StringBuilder("Strata '")
					.append(strata).append("' not found").toString());
		}
		return strt;
	}

	/** Expander for user specific strata. */
	private final String expander;

	/** Whether strata belongs to an orbit. */
	private final boolean orbit;

	/** Setup used for the strata */
	private final String setup;

	/**
	 * Default constructor.
	 * 
	 * @param isOrbit
	 *            True for orbit strata, false for bundle strata
	 */
	private Strata(boolean isOrbit) {
		this.expander = null;
		this.orbit = isOrbit;
		setup = null;
	}

	/**
	 * Every strata built this way is registered for lookup by find() and valueOf().
	 */
	public Strata(Strata strata, String setup, String expander) {
		this.expander = expander;
		this.orbit = strata.orbit;
		this.setup = setup;
		stratas.add(this);
	}

	/**
	 * New strata of the same type as the given strata, without expander.
	 * 
	 * @param strata
	 *            Strata whose type (orbit or bundle) is used
	 * @param setup
	 *            Name of the setup
	 */
	public Strata(Strata strata, String setup) {
		this.expander = null;
		this.orbit = strata.orbit;
		this.setup = setup;
		stratas.add(this);
	}
	

	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Strata))
			return false;

		Strata other = (Strata) obj;
		if (orbit != other.orbit)
			return false;
		if (setup == null) {
			if (other.setup != null)
				return false;
		} else if (!setup.equals(other.setup))
			return false;
		if (expander == null) {
			if (other.expander != null)
				return false;
		} else if (!expander.equals(other.expander))
			return false;
		return true;
	}

	/**
	 * Gets the user specified subclass from when creating an instance.
	 * 
	 * @return Subclass or null if not defined
	 */
	public String getSubClass() {
		return this.expander;
	}

	/**
	 * Gets the superclass name. Either "Bundle" or "Orbit".
	 * 
	 * @return Superclass name as string
	 */
	public String getSupClass() {
		return isOrbit() ? "Orbit" : "Bundle";
	}

	@Override
	public String getXMLNodeName() {
		return "strata";
	}

	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		// Orbit, setup and expander are combined exactly as equals() compares them, keeping
		// hash-based sets consistent.
		result = prime * result + (orbit ? 1231 : 1237);
		result = prime * result + ((setup == null) ? 0 : setup.hashCode());
		result = prime * result
				+ ((expander == null) ? 0 : expander.hashCode());
		return result;
	}

	public boolean isBundle() {
		return !orbit;
	}

	/**
	 * Whether strata belongs to an orbit or a bundle.
	 * 
	 * @return True if strata belongs to an orbit, false if bundle
	 */
	public boolean isOrbit() {
		return orbit;
	}

	/**
	 * Whether this instance belongs to a specified subclass.
	 * 
	 * @param subclass
	 *            Subclass
	 * @return true if instance belongs to the subclass, else false
	 */
	public boolean isSubclass(String subclass) {
		// A strata with no expander belongs to no subclass, even when null is asked for.
		if (this.expander == null)
			return false;
		return expander.equals(subclass);
	}

	@Override
	public Strata parseXMLNode(Element node, SGXGraphReader reader)
			throws SGXException {
		// Setup and expander come from the file header, not from the node, so every strata in one
		// file shares them.
		return Strata.valueOf(node.getAttribute("name"),
				reader.getElement(reader.getHeader(), "setup").getAttribute(
						"name"),
				reader.getElement(reader.getHeader(), "expander").getAttribute(
						"class"));
	}

	/*
	 * Method used for parsing the node in SGX files of version 3.1
	 */
	public Strata parseXMLNode31(Element node, String setup, SGXGraphReader reader)
			throws SGXException {
		return Strata.valueOf(node.getAttribute("name"), setup);
	}
	
	@Override
	public String toString() {
		return isOrbit() ? "Orbit" : "Bundle";
	}
	
	/**
	 * For example, expander "ab" on an orbit gives "ab Orbit". With no expander, the result is
	 * just "Orbit" or "Bundle".
	 */
	public String toFullString() {
		return
            new StringBuilder(expander == null ? "" : expander+" ")
            .append(isOrbit() ? "Orbit" : "Bundle").toString();
	}

	@Override
	public Element toXMLNode(SGXGraphWriter writer) {
		Element strata = writer.createElement(this);
		// Only the type name is written. Setup and expander must be recoverable from the header
		// when reading back.
		strata.setAttribute("name", toString());
		return strata;
	}
	
}
