package se.melsanor.stratigraph.core.graph;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.DataContainer;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;

/**
 * Any data structure that will be placed in a node must be a subclass
 * of GraphContainer. 
 * It is used to store meta data at the node side.
 * 
 * The getGraphics() method returns the drawer
 * that is used to display the data.
 * 
 */
public abstract class GraphContainer implements SGXGraphNode<GraphContainer>, DataContainer {
	
	/*
	 * ############################################## java part
	 */
	/**
	 * returns a drawer representing the stored data.
	 * 
	 * @return the storages graphics
	 */
	public abstract TextFormatterDrawer getGraphics();
	/**
	 * sets the Structure for the data.
	 * 
	 * @param st the structure that is original data source.
	 */
	public abstract void setStructure(final Structure<?> st);

	/*
	 * ############################################## xml part
	 */
	/**
	 * returns the name to be used in the XML representation
	 * 
	 * @return node name
	 */
	@Override
	public final String getXMLNodeName() {
		// Final, so every container serialises under the same element name, "data".
		return "data";
	}
	
	@Override
	public final Element toXMLNode(SGXGraphWriter graph) {
		// Creates an empty element named by getXMLNodeName and hands it to the subclass to fill
		// in.
		return toXMLNode(graph, graph.createElement(getXMLNodeName()));
	}
	
	/**
	 * Receives the fresh element from the one-argument form and returns the element to be written.
	 */
	public abstract Element toXMLNode(SGXGraphWriter graph, Element node);
}
