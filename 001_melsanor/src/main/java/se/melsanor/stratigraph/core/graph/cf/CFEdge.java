package se.melsanor.stratigraph.core.graph.cf;

import java.awt.geom.Rectangle2D;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.graph.GraphContainer;
import se.melsanor.stratigraph.core.plugin.EdgeDesignerFactory;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.structure.StructurePair;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Text;
import se.melsanor.stratigraph.core.util.TextDrawer;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;

/**
 * The CFEdge represents Structures and their relations to other Structures.
 *
 * @see Structure
 * <br>
 * <br><i>This class is a part of Stratigraph.</i>
 */
public final class CFEdge extends CFItem implements SGXGraphNode<CFEdge> {

    /**
     * May stay null until parseXMLNode sets it; getBounds2D then falls back to a zero-size box at
     * the edge midpoint.
     */
    public EdgeDesignerFactory.EdgeDesigner designer;
    public final StructurePair<?> structure;
    public final CFStructureNode<?> downwardNode;
    public final CFStructureNode<?> upwardNode;

    protected Text string = new Text();

    /**
     * Head of a singly linked chain of edge nodes, kept in ascending level order by splitEdge;
     * null when the edge has no edge nodes.
     */
    CFEdgeNode edgeNode;
    CFEdge downwardEdge;
    CFEdge upwardEdge;

    private VisualState state;

    private VisualFilterState filterState;
    private short filterMask;

    /**
     * Creates a new CFEdge.
     * @param structure the StructurePair that the edge represents.
     * @param upwardNode the upward node in the constraint fiber.
     * @param downwardNode the downward node in the constraint fiber.
     */
    public <T extends Structure<T>> CFEdge(StructurePair<T> structure,
            CFStructureNode<T> upwardNode, CFStructureNode<T> downwardNode) {

        this.structure = structure;
        this.downwardNode = downwardNode;
        this.upwardNode = upwardNode;

        edgeNode = null;
        state = VisualState.NORMAL;
        filterState = VisualFilterState.NORMAL;
    }

    /**
     * Records that the filter with the given mask has visited this CFEdge.
     * @param filterMask the mask of the filter.
     */
    public void addFilterMask(short filterMask) {
        this.filterMask |= filterMask;
    }

    /**
     * Compares two CFItems' level in a constraint fiber.
     * @param item the CFItem to compare to.
     * @return -1 if the level of this CFItem is less than <i>item</i>.
     *          1 if the level of this CFItem is greater than <i>item</i>.
     *          0 if the two CFItems have the same level.
     */
    @Override
    public int compareTo(CFItem item) {
        int result;

        // Never returns 0 for a node. Equal levels give -1, so an edge sorts below a node on its
        // upward node's level: upward level 3 against node level 3 gives -1, against level 2 gives
        // 1.
        if (item instanceof CFNode) {
            result = this.getUpwardNode().getLevel().level >
                    ((CFNode)item).getLevel().level ? 1 : -1;

        } else if (item instanceof CFLevel) {
            result = this.getUpwardNode().getLevel().level >
                    ((CFLevel)item).level ? 1 : -1;

        } else if (item instanceof CFEdge) {
            // Edges are ordered by their StructurePair, the same field that equals and hashCode
            // use.
            result = structure.compareTo(((CFEdge)item).structure);
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Compares this CFEdge with <i>o</i> for equality.
     * @param o the Object to compare to.
     * @return true if <code>this.object.equals(o)</code> is true.
     */
    public boolean equals(Object o) {
        // Only the StructurePair counts, so two edges with equal pairs are equal whatever nodes
        // they join.
        if (o instanceof CFEdge && ((CFEdge)o).structure.equals(structure)) {
            return true;
        }

        return false;
    }

    /**
     * Gets a rectangle that bounds this CFEdge.
     * @return a Rectangle2D that bounds this CFEdge.
     */
    public Rectangle2D getBounds2D() {
        return designer == null?
                new Rectangle2D.Float(getX(), getY(), 0, 0) :
                designer.getBounds2D();
    }

    /**
     * Gets the designer of this CFEdge.
     * @return the EdgeDesigner of this CFEdge.
     */
    public EdgeDesignerFactory.EdgeDesigner getDesigner() {
        return designer;
    }

    /**
     * Gets the next edge in the downward edge list of the upward node.
     * @return the next downward CFEdge, or null.
     */
    public CFEdge getDownwardEdge() {
        return downwardEdge;
    }

    /**
     * Gets the downward node of this CFEdge in the constraint fiber.
     * @return the downward CFNode.
     */
    public CFStructureNode<?> getDownwardNode() {
        return downwardNode;
    }

    /**
     * Gets the first edge node of this CFEdge.
     * @return the first CFEdgeNode, or null if the edge has none.
     */
    public CFEdgeNode getEdgeNode() {
        return edgeNode;
    }

    /**
     * Gets an Iterable of all edge nodes that this CFEdge contains.
     * @return an Iterable of CFEdgeNodes.
     */
    public Iterable<CFEdgeNode> getEdgeNodes() {
        return new EdgeNodeIterator(edgeNode);
    }

    /**
     * Gets the VisualFilterState of this CFEdge.
     * @return the VisualFilterState of this CFEdge.
     */
    public VisualFilterState getFilterState() {
        return filterState;
    }

    /**
     * Gets the masks of the filters that have visited this CFEdge.
     * @return the filter mask.
     */
    public short getFilterMask() {
        return filterMask;
    }

    /**
     * Gets the part of the filter mask of this CFEdge given by <i>filterMask</i>.
     * @param filterMask the mask of a filter.
     * @return the masked bits.
     */
    public short getFilterMask(short filterMask) {
        return (short)(this.filterMask & filterMask);
    }

    /**
     * Gets a TextFormatterDrawer suitable for drawing this CFEdge.
     * @return a TextFormatterDrawer that can draw this CFEdge.
     */
    public TextFormatterDrawer getGraphics() {
        return new TextDrawer(getMathString());
    }

    /**
     * Gets a Text string that represents this CFEdge.
     * @return a Text string containing a visual representation
     * of this CFEdge.
     */
    public Text getMathString() {
        return string;
    }

    /**
     * Gets a TextFormatterDrawer for the popup of this CFEdge.
     * @return a TextFormatterDrawer with the string of this CFEdge.
     */
    public TextFormatterDrawer getPopupGraphics() {
        return new TextDrawer(getMathString());
    }

    /**
     * Gets the VisualState of this CFEdge.
     * @return the VisualState of this CFEdge.
     */
    public VisualState getState() {
        return state;
    }

    /**
     * Gets the StructurePair that this CFEdge represents.
     * @return the StructurePair that this CFEdge represents.
     */
    public StructurePair<?> getStructurePair() {
        return structure;
    }

    /**
     * Gets the upward node of this CFEdge in the constraint fiber.
     * @return the upward CFNode.
     */
    public CFStructureNode<?> getUpwardNode() {
        return upwardNode;
    }

    /**
     * Gets the next edge in the upward edge list of the downward node.
     * @return the next upward CFEdge, or null.
     */
    public CFEdge getUpwardEdge() {
        return upwardEdge;
    }

    /**
     * Gets the x-coordinate of the location of this CFEdge.
     * @return the x-coordinate.
     */
    public float getX() {
        // Midpoint of the two end nodes: downward x 10 and upward x 30 give 20.
        return (getDownwardNode().getX()+getUpwardNode().getX())/2.0f;
    }

    /**
     * Gets the name of the XML node that represents this CFEdge
     * @return the String "edge".
     */
    public String getXMLNodeName() {
        return "edge";
    }

    /**
     * Gets the y-coordinate of the location of this CFEdge.
     * @return the y-coordinate.
     */
    public float getY() {
        return (getDownwardNode().getY()+getUpwardNode().getY())/2.0f;
    }

    /**
     * Checks wheter or not this CFEdge contains any edge nodes.
     * @return true if this CFEdge contains an edge node.
     */
    public boolean hasEdgeNodes() {
        if (edgeNode != null) {
            return true;
        }

        return false;
    }

    /**
     * Checks whether the downward node of this CFEdge is shown, i.e. not
     * hidden by a filter.
     * @return true if the downward node is shown.
     */
    public boolean hasShownDownwardNode() {
        return downwardNode.getFilterState() != VisualFilterState.HIDDEN;
    }

    /**
     * Checks whether the upward node of this CFEdge is shown, i.e. not
     * hidden by a filter.
     * @return true if the upward node is shown.
     */
    public boolean hasShownUpwardNode() {
        return upwardNode.getFilterState() != VisualFilterState.HIDDEN;
    }

    /**
     * Computes a hash value for this CFEdge.
     * @return a hash value for this CFEdge.
     */
    public int hashCode() {
        return structure.hashCode();
    }

    /**
     * Creates and adds the attributes of an XML node to this CFEdge.
     *
     * @param xmlNode the XML node to parse.
     * @param reader the SGXGraphReader that is used to parse the XML node.
     * @return this CFEdge.
     * @throws SGXException if this method runs into conflicts while parsing.
     */
    public CFEdge parseXMLNode(Element xmlNode, SGXGraphReader reader) throws
            SGXException {
        try {
            @SuppressWarnings("unchecked")
            EdgeDesignerFactory.EdgeDesigner designer =
                    (EdgeDesignerFactory.EdgeDesigner) reader.edgeDesignerFactory.
                    createDesigner(this);
            // The designer is parsed into a local first, so a failed parse leaves the field
            // unchanged.
            designer.parseXMLNode(reader.getElement(xmlNode, "edge-designer"),
                    reader);
            this.designer = designer;

            for (Element xmlData : reader.getElements(xmlNode, "data")) {
                for (Node child = xmlData.getFirstChild(); child != null;
                        child = child.getNextSibling()) {
                    if (!(child instanceof Element)) {
                        continue;
                    }
                    Element dataElement = (Element)child;
                    // A data element whose class resolves to null is skipped without error.
                    Class<?> dataClass = reader.getClass(dataElement.
                            getAttribute("class"));

                    if (dataClass != null) {
                        // Needs a public no-argument constructor; reflective failures are wrapped
                        // in SGXException by the catch below.
                        GraphContainer container = (GraphContainer)dataClass.
                                newInstance();
                        container.parseXMLNode(dataElement, reader);
                        addDataContainer(container);
                    }
                }
            }

            return this;
        } catch(SGXException e) {
            throw e;
        } catch(Exception e) {
            throw new SGXException(e);
        }
    }

    /**
     * Sets the Text string that represents this CFEdge.
     *
     * @param charSet the Charset used to build the string.
     * @param notation the Notation used to build the string.
     * @param paramNotation the ParamNotation used to build the string.
     */
    @SuppressWarnings("unchecked")
    public void setMathString(Charset charSet, Notation notation, ParamNotation paramNotation) {
        string = ((StructurePair)structure).toMathString(charSet, notation,
                paramNotation);
    }

    /**
     * Sets the designer of this CFEdge.
     * @param designer the EdgeDesigner of this CFEdge.
     */
    public void setDesigner(EdgeDesignerFactory.EdgeDesigner designer) {
        this.designer = designer;
    }

    /**
     * Sets the next edge in the downward edge list of the upward node.
     * @param edge the next downward CFEdge.
     */
    void setDownwardEdge(CFEdge edge) {
        downwardEdge = edge;
    }

    /**
     * Sets the VisualFilterState of this CFEdge.
     * @param filterState the VisualFilterState of this CFEdge.
     */
    public void setFilterState(VisualFilterState filterState) {
        this.filterState = filterState;
    }

    /**
     * Sets the VisualState of this CFEdge.
     * @param state the VisualState of this CFEdge.
     */
    public void setState(VisualState state) {
        this.state = state;
    }

    /**
     * Sets the next edge in the upward edge list of the downward node.
     * @param edge the next upward CFEdge.
     */
    void setUpwardEdge(CFEdge edge) {
        upwardEdge = edge;
    }

    /**
     * Does nothing; the position of a CFEdge follows its end nodes.
     * @param x not used.
     */
    public void setX(float x) {
    }

    /**
     * Does nothing; the position of a CFEdge follows its end nodes.
     * @param y not used.
     */
    public void setY(float y) {
    }

    /**
     * Gets the Text string that represents this CFEdge.
     * @return a Text string that represents this CFEdge.
     */
    public String toMathString() {
        return string.toString();
    }

    /**
     * Gets the String representation of this CFEdge.
     * @return a String representing this CFEdge.
     */
    public String toString() {
        return structure.toString();
    }

    /**
     * Gets the String representation of this CFEdge.
     * @param charSet the Charset that is used to build the string.
     * @param notation the Notation that is used to build the string.
     * @return a String representing this CFEdge.
     */
    public String toString(Charset charSet, Notation notation) {
        return  structure.toString(charSet, notation).toString();
    }

    /**
     * Creates an XML node that represents this CFEdge.
     *
     * @param writer the SGXGraphWriter to use when writing this CFEdge.
     * @return an XML node representing this CFEdge.
     */
    public Element toXMLNode(SGXGraphWriter writer) {
        Element xmlNode = writer.createElement(this);
        xmlNode.appendChild(designer.toXMLNode(writer));

        // The data element is written only when at least one container exists.
        if (data.length > 0) {
            //Write optional data
            Element xmlData = writer.createElement("data");

            //Write data and information about the data's type
            for (GraphContainer container : data) {
                Element xmlDataNode = container.toXMLNode(writer);
                xmlDataNode.setAttribute("class", writer.registerClass(
                        container.getClass()));

                xmlData.appendChild(xmlDataNode);
            }

            xmlNode.appendChild(xmlData);
        }

        // The edge nodes are written by the graph, which tags them with the ids of their levels.
        return xmlNode;
    }

    /**
     * Unlinks this CFEdge from its downward and upward CFNodes.
     */
    public void unlink() {
        CFStructureNode.unlinkEdge(this);
    }

    /**
     * Clears references to other CFEdges.
     */
    protected void clear() {
        // Drops the data and all links so the edge holds no other items once removed.
        data = null;
        downwardEdge = null;
        upwardEdge = null;
        edgeNode = null;
    }

    /**
     * Splits the edge at the specified level, creating a new edge node
     * unless the edge has one on that level.
     *
     * @param level the CFLevel at which the edge should be split.
     * @return the CFEdgeNode of the edge on that level.
     */
    CFEdgeNode splitEdge(CFLevel level) {
        // The new node goes before the first node whose level is not lower, keeping the chain
        // ascending: levels 2 and 5 split at 4 give 2, 4, 5. An edge node already on the level
        // is returned as it is.
        CFEdgeNode previous = null;
        CFEdgeNode edgeNode = this.edgeNode;

        while (edgeNode != null && edgeNode.getLevel().getLevel() <
                level.getLevel()) {

            previous = edgeNode;
            edgeNode = edgeNode.edgeNode;
        }
        if (edgeNode != null && edgeNode.getLevel() == level) {
            return edgeNode;
        }
        CFEdgeNode node = new CFEdgeNode(this, level);

        // No lower node was found, so the new node becomes the head; this also covers an empty
        // chain.
        if (previous == null) {
            node.edgeNode = this.edgeNode;
            this.edgeNode = node;
        } else {
            node.edgeNode = previous.edgeNode;
            previous.edgeNode = node;
        }

        // Registered with the level only after it is in the chain.
        level.linkNode(node);
        return node;
    }

    /**
     * Unsplits the edge at the specified edge node, removing it.
     *
     * @param edgeNode the edge node that should be removed.
     */
    void unsplitEdge(CFEdgeNode edgeNode) {
        // Only this edge's chain is changed; the node stays linked to its level. A node not in the
        // chain leaves everything as it was.
        CFEdgeNode node = this.edgeNode;

        if (node == edgeNode) {
            this.edgeNode = edgeNode.edgeNode;
            // Clearing node skips the loop once the head has been removed.
            node = null;
        }

        // Stops at the first match; a node can appear in the chain only once.
        while (node != null && node.edgeNode != null) {
            if (node.edgeNode == edgeNode) {
                node.edgeNode = edgeNode.edgeNode; //Remove
                break;
            }

            node = node.edgeNode;
        }
    }

    /**
     * An iterator used to iterate over all the edge nodes that this
     * CFEdge contains.
     */
    static final class EdgeNodeIterator extends CFIterator<CFEdgeNode,
            CFEdgeNode> {
        EdgeNodeIterator(CFEdgeNode firstNode) {
            super(firstNode);
        }

        /**
         * Gets the next value in the container.
         * @return the next value.
         */
        @Override
        public CFEdgeNode nextLink(CFEdgeNode node) {
            // Follows the chain in ascending level order.
            return node.edgeNode;
        }

        /**
         * Converts a Link to a value.
         * @param node the Link to convert.
         * @return value that node represents.
         */
        @Override
        public CFEdgeNode value(CFEdgeNode node) {
            return node;
        }

        /**
         * Not supported; edge nodes cannot be unlinked through this iterator.
         * @param linkA the first node.
         * @param linkB the second node.
         */
        protected void unlink(CFEdgeNode linkA, CFEdgeNode linkB) {
            throw new UnsupportedOperationException();
        }
    }
}
