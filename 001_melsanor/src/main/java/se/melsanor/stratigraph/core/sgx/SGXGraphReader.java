package se.melsanor.stratigraph.core.sgx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.melsanor.stratigraph.core.graph.cf.CFGraph;
import se.melsanor.stratigraph.core.plugin.EdgeDesignerFactory;
import se.melsanor.stratigraph.core.plugin.LevelDesignerFactory;
import se.melsanor.stratigraph.core.plugin.NodeDesignerFactory;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * SGX graph reader
 */
public final class SGXGraphReader {

	/**
	 * Edge designer factory.
	 */
	public EdgeDesignerFactory edgeDesignerFactory;

	/**
	 * Level designer factory.
	 */
	public LevelDesignerFactory levelDesignerFactory;

	/**
	 * Node designer factory.
	 */
	public NodeDesignerFactory nodeDesignerFactory;

	/**
	 * The corresponding XML document.
	 */
	public final Document doc;

	/**
	 * The stratigraphical expander.
	 */
	public Expander<?> expander;

	/**
	 * The graph.
	 */
	public final CFGraph graph;

	/**
	 * The reader ID.
	 */
	public final WindowID winID;

	/**
	 * The class alias table.
	 */
	private Map<String, Class<?>> classes = new Hashtable<String, Class<?>>();

	/**
	 * The header data element.
	 */
	private final Element header;

	/**
	 * The graph data root element.
	 */
	private final Element root;

	/**
	 * Default constructor.
	 * 
	 * @param id
	 *            The reader ID.
	 * @param in
	 *            The input stream.
	 * @throws IOException
	 *             If the input stream is corrupt.
	 * @throws SGXException
	 *             If the input stream is not a valid SGX document or if a fatal
	 *             error occur while parsing the document.
	 */
	public SGXGraphReader(WindowID id, InputStream in) throws IOException,
			SGXException {
		// Create a factory for produce JAXP-compliant DOM parsers.
		final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();

		try {
			// Do not resolve external entities or DTDs
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Use the DocumentBuilderFactory to create a DOMParser
			final DocumentBuilder parser = f.newDocumentBuilder();
			// Set class ID
			this.winID = id;
			// Parse the document and build the semantic tree
			this.doc = parser.parse(in);
			// Create a new graph
			this.graph = new CFGraph();

			// Get the graph root and header
			this.root = this.getElement("graph");
			this.header = this.getElement("header");

			// Check mandatory tags
			if (this.root == null) {
				throw new SGXException("Missing <graph> element.");
			}
			if (this.header == null) {
				throw new SGXException("Missing <header> element.");
			}

			// Load classes
			final Element classes = this.hasElement("classes") ? this
					.getElement("classes") : null;
			if (classes != null) {
				for (Element e : this.getElements(classes, "class")) {
					final String key = e.getAttribute("id");
					final String path = e.getAttribute("path");
					try {
						this.registerClass(key, path);
					} catch (ClassNotFoundException ex) {
						Application
								.warning(
										"Faild to find plug-in class %s. Saved data will be ignored.",
										path);
					}
				}
			}

			// Parse object data in graph; a header without an expander is
			// the older 3.1 format
			if (this.hasElement(this.header, "expander")) {
				this.graph.parseXMLNode(this.root, this);
			} else {
				this.graph.parseXMLNode31(this.root, this);
			}
		} catch (ParserConfigurationException e) {
			throw new SGXException(e);
		} catch (SAXException e) {
			throw new SGXException(e);
		}
	}

	/**
	 * Returns a class from its unique reference.
	 * 
	 * @param ref
	 *            The class reference.
	 * @return The class or <code>null</code> if the class reference is not
	 *         found.
	 */
	public Class<?> getClass(String ref) {
		return this.classes.get(ref);
	}

	/**
	 * Returns a XML element with a specific tag name. The method resolves the
	 * node children.
	 * 
	 * @param p
	 *            The parent node proxy.
	 * @param name
	 *            The element tag name.
	 * @return The XML element.
	 * @throws SGXException
	 *             If the element is missing or if multiple instances of the
	 *             element is found.
	 */
	public Element getElement(Element p, String name) throws SGXException {
		// Get child nodes
		final NodeList children = p.getChildNodes();

		Element e = null;

		for (int i = 0; i < children.getLength(); i++) {
			final Node n = children.item(i);
			// Ignore non-element nodes
			if (n.getNodeName().equals(name) && n instanceof Element) {
				// Ensure only on instance
				if (e != null) {
					throw new SGXException("Multiple instances of tag %s.", name);
				}
				e = (Element) n;
			}
		}

		// Validate that this node exist
		if (e == null) {
			throw new SGXException("Missing tag %s.", name);
		}

		return e;
	}

	/**
	 * Returns a XML element with a specific tag name. The methods searches the
	 * entire document.
	 * 
	 * @param name
	 *            The element tag name.
	 * @return The XML element.
	 * @throws SGXException
	 *             If the element is missing or if multiple instances of the
	 *             element is found.
	 */
	public Element getElement(String name) throws SGXException {
		// Get all elements with the tag name
		final NodeList nl = this.doc.getElementsByTagName(name);

		switch (nl.getLength()) {
		case 0:
			throw new SGXException("Missing tag %s.", name);
		case 1:
			return (Element) nl.item(0);
		default:
			throw new SGXException("Multiple instances of tag %s.", name);
		}
	}

	/**
	 * Returns the list of XML elements with a specific tag name.
	 * 
	 * @param p
	 *            The parent node data.
	 * @param name
	 *            The element tag name.
	 * @return The XML element list.
	 * @throws SGXException
	 *             Declared for callers; not thrown here.
	 */
	public List<Element> getElements(Element p, String name)
			throws SGXException {
		// Get child nodes
		final NodeList children = p.getChildNodes();

		final List<Element> out = new ArrayList<Element>(
				children.getLength());

		for (int i = 0; i < children.getLength(); i++) {
			final Node n = children.item(i);
			// Ignore non-element nodes
			if (n instanceof Element && n.getNodeName().equals(name)) {
				out.add((Element) n);
			}
		}
		return out;
	}

	/**
	 * @return The graph.
	 */
	public CFGraph getGraph() {
		return this.graph;
	}

	/**
	 * @return The header element.
	 */
	public Element getHeader() {
		return this.header;
	}

	/**
	 * @return The graph root element.
	 */
	public Element getRoot() {
		return this.root;
	}

	/**
	 * Tells whether or not a element in the node proxy exists. The methods does
	 * not test for multiple instances of the element.
	 * 
	 * @param p
	 *            The parent element proxy.
	 * @param name
	 *            The element tag name.
	 * @return <code>true</code> If the element exists at least once,
	 *         <code>false</code> if the element does not exist.
	 */
	public boolean hasElement(Element p, String name) {
		// Get child nodes
		final NodeList children = p.getChildNodes();

		boolean exist = false;

		for (int i = 0; i < children.getLength(); i++) {
			final Node n = children.item(i);
			// Ignore non-element nodes
			exist = exist
					|| (n.getNodeName().equals(name) && n instanceof Element);
		}

		return exist;
	}

	/**
	 * Tells whether or not a element in the document exists. The methods does
	 * not test for multiple instances of the element.
	 * 
	 * @param name
	 *            The element tag name.
	 * @return <code>true</code> If the element exists at least once,
	 *         <code>false</code> if the element does not exist.
	 */
	public boolean hasElement(String name) {
		// Search the entire document
		if (this.doc.getElementsByTagName(name).getLength() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Assigns a Java class with a reference. A reference cant only be assigned
	 * to once class.
	 * 
	 * @param ref
	 *            The reference.
	 * @param classname
	 *            The full class name with package path.
	 * @throws ClassNotFoundException
	 *             If the class cant fund.
	 */
	private void registerClass(String ref, String classname)
			throws ClassNotFoundException {
		// Do not accept reassign the same plug-in ID:s.
		if (!this.classes.containsKey(ref)) {
			this.classes.put(ref, ResourceFetcher.getClass(classname));
		}
	}
}
