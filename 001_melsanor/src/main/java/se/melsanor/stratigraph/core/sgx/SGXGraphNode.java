package se.melsanor.stratigraph.core.sgx;

import org.w3c.dom.Element;

/**
 * A convenience class that groups all SGX encoding function in a single
 * interface. The objects of any class singly implementing this
 * interface can be encoded as XML and stored in as a SGX file.
 * 
 * @param <T>
 *            The object type returned when parsing the XML node.
 */
public interface SGXGraphNode<T> {

	/**
	 * @return The XML node name.
	 */
	public String getXMLNodeName();

	/**
	 * Populates this object with data from the supplied XML node.
	 * 
	 * @param node
	 *            The XML node data.
	 * @param p
	 *            The XML reader properties.
	 * @return The data object generated from the XML data.
	 * @throws SGXException
	 *             If an error occur while parsing the XML node.
	 */
	public T parseXMLNode(Element node, SGXGraphReader p) throws SGXException;

	/**
	 * Writes the the data held by this object to the SGX XML model.
	 * 
	 * @param p
	 *            The XML writer properties.
	 * @return The XML node.
	 */
	public Element toXMLNode(SGXGraphWriter p);
}
