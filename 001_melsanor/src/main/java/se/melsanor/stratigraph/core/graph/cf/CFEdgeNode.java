package se.melsanor.stratigraph.core.graph.cf;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.plugin.NodeDesignerFactory;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Text;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;

/**
 * The CFEdgeNode represents an intermediary point on a CFEdge in a
 * constraint fiber, and is very similar to a regular CFNode. The CFEdgeNode
 * does not contain references to any upward or downward nodes; they are
 * taken from its parent CFEdge.
 *
 * @see CFEdge
 * @see CFNode
 * <br>
 * <br><i>This class is a part of Stratigraph.</i>
 */
public final class CFEdgeNode extends CFNode implements SGXGraphNode<
        CFEdgeNode> {

    /**
     * State, text and graphics are all delegated to this edge, so setting the state on one edge
     * node changes it for the whole edge and all its edge nodes.
     */
    final transient CFEdge parentEdge;

    /**
     * Next node in the parent edge's chain, at a higher level; null at the end.
     */
    transient CFEdgeNode edgeNode;

    /**
     * Creates a new CFEdgeNode, a new intermediary point on the CFEdge
     * <i>edge</i> that exists at a CFLevel <i>level</i> in the constraint
     * fiber.
     * @param edge the CFEdge that the CFEdgeNode resides on.
     * @param level the CFLevel that the CFEdgeNode is located at.
     */
    CFEdgeNode(CFEdge edge, CFLevel level) {
        super(level);
        parentEdge = edge;
        edgeNode = null;
        // An edge node is a waypoint only: never a leaf, root or start, and always fully expanded
        // both ways.
        setIsLeaf(false);
        setIsRoot(false);
        setIsStart(false);
        setExpandedDownwards(true);
        setExpandedUpwards(true);
    }

    /**
     * Records the filter mask on the parent edge.
     * @param filterMask the mask of the filter.
     */
    public void addFilterMask(short filterMask) {
        parentEdge.addFilterMask(filterMask);
    }

    /**
     * Compares two CFItems' level in a constraint fiber. The CFEdge is not
     * considered to exist in a CFLevel since it spans one. Therefore any
     * CFNode that has an upward node is considered to be on a lower CFLevel,
     * and the same applies for upward edges.
     *
     * @param item the CFItem to compare to.
     * @return -1 if the level of this CFItem is less than <i>item</i>.
     *          1 if the level of this CFItem is greater than <i>item</i>.
     *          0 if the two CFItems have the same level.
     */
    public int compareTo(CFItem item) {
        int result;

        if (item instanceof CFEdgeNode) {
            // Ties on one level are broken by the parent edges' StructurePair order, so edge nodes
            // of different edges on one level still get an order.
            int compare = this.compare(getLevel().level, 
                    ((CFEdgeNode)item).getLevel().level);

            //Edge nodes on the same level are ordered by their parent
            //edges.
            result = compare == 0 ?
                    parentEdge.compareTo(((CFEdgeNode)item).parentEdge) :
                    compare;

        } else if (item instanceof CFLevel) {
            // Uses >=, so an edge node sorts above its own level: level 3 against CFLevel 3 gives
            // 1. Never returns 0.
            result = getLevel().level >= ((CFLevel)item).level ? 1 : -1;

        } else if (item instanceof CFEdge) {
            // Gives 1 only when strictly above the edge's upward node level; otherwise -1.
            result = getLevel().level > ((CFEdge)item).getUpwardNode().
                getLevel().level ? 1 : -1;
            
        } else {
            result = 0;
        }

        return result;
    }


    /**
     * Gets an Iterable of all downward edges that spans between this
     * CFEdgeNode and other CFNodes.
     *
     * @return an Iterable of CFEdges.
     */
    public Iterable<CFEdge> getDownwardEdges() {
        // Both the upward and downward edge lists hold only the parent edge; a fresh list is built
        // on each call.
        List<CFEdge> edges = new LinkedList<CFEdge>();
        edges.add(parentEdge);
        return edges;
    }

    /**
     * Gets an Iterable of all downward nodes that are related to this
     * CFEdgeNode.
     *
     * @return an Iterable of CFNodes.
     */
    public Iterable<CFNode> getDownwardNodes() {
        List<CFNode> nodes = new LinkedList<CFNode>();
        // The end node of the parent edge, not the next edge node in the chain.
        nodes.add(parentEdge.getDownwardNode());
        return nodes;
    }

    /**
     * Gets the VisualFilterState of the parent edge.
     * @return the VisualFilterState of this CFEdgeNode.
     */
    public VisualFilterState getFilterState() {
        return parentEdge.getFilterState();
    }

    /**
     * Gets the filter mask of the parent edge.
     * @return the filter mask of this CFEdgeNode.
     */
    public short getFilterMask() {
        return parentEdge.getFilterMask();
    }

    /**
     * Gets the part of the filter mask of the parent edge given by
     * <i>filterMask</i>.
     * @param filterMask the mask of a filter.
     * @return the masked bits.
     */
    public short getFilterMask(short filterMask) {
        return parentEdge.getFilterMask(filterMask);
    }

    /**
     * Gets a TextFormatterDrawer that can draw this CFEdgeNode.
     * @return a TextFormatterDrawer that can draw this EdgeNode.
     */
    public TextFormatterDrawer getGraphics() {
        return parentEdge.getGraphics();
    }

    /**
     * Gets a Text string that represents this CFEdgeNode.
     * @return a Text string that represents this CFEdgeNode.
     */
    public Text getMathString() {
        return parentEdge.getMathString();
    }

    /**
     * Gets the CFEdge that this CFEdgeNode belongs to.
     * @return the CFEdge that this CFEdgeNode belongs to.
     */
    public CFEdge getParentEdge() {
        return parentEdge;
    }

    /**
     * Gets the popup graphics of the parent edge.
     * @return a TextFormatterDrawer for the popup of this CFEdgeNode.
     */
    public TextFormatterDrawer getPopupGraphics() {
        return parentEdge.getPopupGraphics();
    }

    /**
     * Gets the VisualState of this CFEdgeNode.
     * @return the VisualState of this CFEdgeNode.
     */
    public VisualState getState() {
        return parentEdge.getState();
    }

    /**
     * Gets an Iterable of all upward edges that spans between this CFEdgeNode
     * and other CFNodes.
     *
     * @return an Iterable of CFEdges.
     */
    public Iterable<CFEdge> getUpwardEdges() {
        List<CFEdge> edges = new LinkedList<CFEdge>();
        edges.add(parentEdge);
        return edges;
    }

    /**
     * Gets an Iterable of all upward nodes that are related to this
     * CFEdgeNode.
     *
     * @return an Iterable of CFNodes.
     */
    public Iterable<CFNode> getUpwardNodes() {
        List<CFNode> nodes = new LinkedList<CFNode>();
        nodes.add(parentEdge.getUpwardNode());
        return nodes;
    }

    /**
     * Gets the name of the XML node that represents this CFEdgeNode.
     * @return the String "edge-node".
     */
    public String getXMLNodeName() {
        return "edge-node";
    }

    /**
     * Checks whether or not this CFEdgeNode has a downward edge that spans
     * between this CFEdgeNode and other CFNodes.
     *
     * @return true if this CFEdgeNode has a downward edge.
     */
    public boolean hasDownwardEdges() {
        // Always true, since the parent edge runs through every edge node.
        return true;
    }

    /**
     * Computes a hash value for this CFEdgeNode.
     * @return a hash value for this CFEdgeNode.
     */
    public int hashCode() {
        // Combines level and parent edge, so nodes on one edge at different levels usually hash
        // apart.
        return getLevel().hashCode() ^ parentEdge.hashCode();
    }

    /**
     * Checks whether or not this CFEdgeNode has an upward edge that spans
     * between this CFEdgeNode and other CFNodes.
     *
     * @return true if this CFEdgeNode has a upward edge.
     */
    public boolean hasUpwardEdges() {
        return true;
    }

    /**
     * Tells that this node is an edge node.
     *
     * @return true.
     */
    @Override
    public boolean isEdgeNode() {
        return true;
    }

    /**
     * Creates and adds the attributes of an XML node to this CFEdgeNode.
     *
     * @param xmlNode the XML node to parse.
     * @param reader the SGXGraphReader that is used to parse the XML node.
     * @return this CFEdgeNode.
     * @throws SGXException if this method runs into conflicts while parsing.
     */
    public CFEdgeNode parseXMLNode(Element xmlNode, SGXGraphReader reader)
            throws SGXException {

        // Only the designer is read here; the level is fixed by the constructor.
        @SuppressWarnings("unchecked")
        NodeDesignerFactory.NodeDesigner designer =
                (NodeDesignerFactory.NodeDesigner)reader.
                nodeDesignerFactory.createDesigner(this);

        designer.parseXMLNode(reader.getElement(xmlNode, "node-designer"), reader);

        setDesigner(designer);
        return this;
    }

    /**
     * Does nothing.
     * @param charSet not used.
     * @param notation not used.
     */
    public void setMathString(Charset charSet, Notation notation) {
    }

    /**
     * Does nothing.
     * @param charSet not used.
     * @param notation not used.
     * @param paramNotation not used.
     */
    public void setMathString(Charset charSet, Notation notation, ParamNotation paramNotation) {
    }

    /**
     * Sets the VisualFilterState of the parent edge.
     * @param filterState the VisualFilterState of this CFEdgeNode.
     */
    public void setFilterState(VisualFilterState filterState) {
        parentEdge.setFilterState(filterState);
    }

    /**
     * Sets the VisualFilterState of the parent edge; edges have no mark colour.
     * @param filterState the VisualFilterState of this CFEdgeNode.
     * @param markColor not used.
     */
    public void setFilterState(VisualFilterState filterState, Color markColor) {
        parentEdge.setFilterState(filterState);
    }

    /**
     * Sets the VisualState of this CFEdgeNode.
     * @param state the VisualState of this CFEdgeNode.
     */
    public void setState(VisualState state) {
        parentEdge.setState(state);
    }

    /**
     * Gets the String representation of this CFEdgeNode.
     * @return a String representing this CFEdgeNode.
     */
    public String toString() {
        return parentEdge.toString();
    }

    /**
     * Gets the String representation of this CFEdgeNode.
     * @param charSet the Charset that is used to build the string.
     * @param notation the Notation that is used to build the string.
     * @return a String representing this CFEdgeNode.
     */
    public String toString(Charset charSet, Notation notation) {
        return parentEdge.toString(charSet, notation);
    }

    /**
     * Creates an XML node that represents this CFEdgeNode.
     *
     * @param writer the SGXGraphWriter to use when writing this CFEdgeNode.
     * @return an XML node representing this CFEdgeNode.
     */
    public Element toXMLNode(SGXGraphWriter writer) {
        Element xmlNode = writer.createElement(this);
        // Only the designer is written; the level attribute is added by the parent edge's
        // toXMLNode.
        xmlNode.appendChild(getDesigner().toXMLNode(writer));

        return xmlNode;
    }
}
