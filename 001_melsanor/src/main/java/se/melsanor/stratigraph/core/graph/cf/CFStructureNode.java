/*
 * Wraps a Structure as a node of a levelled graph and keeps the edges touching it in two intrusive
 * singly linked lists. downwardEdge heads the edges leading down from this node, chained through
 * CFEdge.getDownwardEdge, and upwardEdge heads those arriving from above, chained through
 * CFEdge.getUpwardEdge. linkDownwardEdge and linkUpwardEdge push onto these lists, the inner
 * iterators walk them, and the static unlinkEdge removes an edge from the lists of both its end
 * nodes at once. The node also holds a rendered math Text, filter state, mask and mark colour, and
 * orders itself against levels and edges for sorting. parseXMLNode and toXMLNode read and write
 * the node, its designer, its structure and its data containers as SGX XML.
 */
package se.melsanor.stratigraph.core.graph.cf;

import java.awt.Color;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.graph.GraphContainer;
import se.melsanor.stratigraph.core.plugin.NodeDesignerFactory;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Text;
import se.melsanor.stratigraph.core.util.TextDrawer;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;

public class CFStructureNode <T extends Structure<T>> extends CFNode implements SGXGraphNode<CFStructureNode<T>> {

	private static final long serialVersionUID = 3257001068738326582L;
	/**
	 * Detaches an edge from the upward node's downward list and the downward node's upward list,
	 * collapses both ends' expansion flags, unlinks the edge's chain of CFEdgeNodes and clears the
	 * edge; the edge's own next-pointers are read before edge.clear() runs.
	 */
	static void unlinkEdge(CFEdge edge) {
		CFStructureNode upwardNode = edge.getUpwardNode();
		CFStructureNode downwardNode = edge.getDownwardNode();
		
		// When the edge is not the list head, the walk stops at its predecessor and splices past
		// it; an edge absent from the list leaves the list unchanged.
		if(upwardNode.downwardEdge != edge) {
			for(CFEdge e = upwardNode.downwardEdge; e != null; e = e.getDownwardEdge()) {
				if(e.getDownwardEdge() == edge) {
					e.setDownwardEdge(edge.getDownwardEdge());
					break;
				}
			}
		}
		else {
			upwardNode.downwardEdge = edge.getDownwardEdge();
		}
		// Losing an edge means the node can no longer be shown as expanded in that direction.
		upwardNode.setExpandedDownwards(false);
		
		if(downwardNode.upwardEdge != edge) {
			for(CFEdge e = downwardNode.upwardEdge; e != null; e = e.getUpwardEdge()) {
				if(e.getUpwardEdge() == edge) {
					e.setUpwardEdge(edge.getUpwardEdge());
					break;
				}
			}
		}
		else {
			downwardNode.upwardEdge = edge.getUpwardEdge();
		}
		downwardNode.setExpandedUpwards(false);
		
		CFEdgeNode edgeNode = edge.getEdgeNode();
		CFEdgeNode next;
		// The following link is saved before unlink is called on the current edge node, so the
		// walk continues even if unlink clears that link.
		while(edgeNode != null) {
			next = edgeNode;
			edgeNode = edgeNode.edgeNode;
			next.unlink();
		}
		edge.clear();
	}
	
	/* F I E L D S */
	
	public final T structure;
	private Text string;
	
	/**
	 * Position of the node within its level; orders nodes of the same level.
	 */
	final int index;
	/**
	 * Head of the list of edges whose upward node is this node; unlinkEdge finds and removes edges
	 * through this head, and null means no downward edges.
	 */
	private CFEdge downwardEdge;
	
	private VisualFilterState filterState;
	private Color filterMarkColor = null;
	/**
	 * Bit set stored as a byte, so values passed in or returned as short are narrowed or widened
	 * at each access.
	 */
	private byte filterMask;
	
	/**
	 * Head of the list of edges whose downward node is this node, chained through
	 * CFEdge.getUpwardEdge.
	 */
	private CFEdge upwardEdge;
	
	/* C O N S T R U C T O R */
	
	public CFStructureNode(T structure, CFLevel level, int index) {
		super(level);
		if(structure == null) throw new IllegalArgumentException("ct == null");
		
		super.setState(VisualState.NORMAL);
		
		this.string = new Text();
		this.structure = structure;
		this.index = index;
		this.filterState = VisualFilterState.NORMAL;
		this.filterMask = 0x00;
	}
	
	/* M E T H O D S */
	
	@Override
	public void addFilterMask(short filterMask) {
		// The compound assignment casts the result back to byte, so only the low eight bits of the
		// argument are kept.
		this.filterMask |= filterMask;
	}
	
	@Override
	protected void clear() {
		// Each unlinkEdge call replaces the head with the next edge, so the loop ends once the
		// list is empty; this relies on every edge here having this node as its upward end,
		// otherwise the head never changes.
		while(downwardEdge != null)
			unlinkEdge(downwardEdge);
		
		while(upwardEdge != null)
			unlinkEdge(upwardEdge);
		
		this.downwardEdge = null;
		this.upwardEdge = null;
		
		// Edges are removed first, while this node's lists are still intact, before the superclass
		// clears its own state.
		super.clear();
	}
	
	@Override
	public int compareTo(CFItem item) {
		// Items that are neither nodes, levels nor edges compare as equal.
		int order = 0;
		if(item instanceof CFStructureNode) {
			order = compare(getLevel().level, ((CFStructureNode)item).getLevel().level);
			if(order == 0)
				order = compare(getIndex(), ((CFStructureNode)item).getIndex());
		}
		else if(item instanceof CFLevel) {
			// A node sorts after its own level and any lower-numbered one: a node on level 2
			// against level 2 gives 1, against level 3 gives -1.
			if(getLevel().level < ((CFLevel)item).level) order = -1;
			else order = 1;
		}
		else if(item instanceof CFEdge) {
			// Against an edge whose upward node is on level 2, a node on level 3 gives 1 and a
			// node on level 2 gives -1, placing nodes just before the edges leaving their level.
			if(getLevel().level > ((CFEdge)item).getUpwardNode().getLevel().level) order = 1;
			else order = -1;
		}
		
		return order;
	}
	
	@Override
	public boolean equals(Object object) {
		// Equality depends only on the wrapped structure, so two nodes holding equal structures
		// are equal whatever their level or index; hashCode follows the same rule.
		if(object instanceof CFStructureNode && structure.equals(((CFStructureNode)object).structure))
			return true;
		return false;
	}
	
	@Override
	public boolean equals(Structure<?> structure) {
		return this.structure.equals(structure);
	}
	
	/**
	 * Searches all downward nodes and returns the one closest to this node.
	 * 
	 * @return The closest downward-node.
	 */
	public CFStructureNode<T> getClosestDownwardNode() {
		CFStructureNode nearestNode = null;
		// Returns null when no downward node is a structure node; strict comparison keeps the
		// first of equally distant nodes.
		float nearestDist = Float.MAX_VALUE;
		
		float distance;
		float x = getX();
		float y = getY();
		
		for(CFNode node : getDownwardNodes()) {
			if(node instanceof CFStructureNode) {
				distance = (float) Math.sqrt(Math.pow(node.getX()-x, 2) 
						+ Math.pow(node.getY()-y, 2));
				
				if(distance < nearestDist) {
					nearestNode = (CFStructureNode)node;
					nearestDist = distance;
				}
			}
		}
		return nearestNode;
	}
	
	/**
	 * Searches all nodes at the same level and returns the one on the left closest
	 * to this node.
	 * 
	 * @return The closest left-node.
	 */
	public CFStructureNode<T> getClosestLeftNode() {
		CFStructureNode nearestNode = null;
		// Distances to the left are negative, so the closest one is the largest: from x = 10,
		// nodes at 4 and 7 give -6 and -3, and the node at 7 wins.
		float nearestDist = -Float.MAX_VALUE;
		
		float distance;
		float x = getX();
		
		for(CFNode node : getLevel().getNodes()) {
			if(node instanceof CFStructureNode) {
				distance = node.getX()-x;
				
				// Nodes at the same x, including this node, give 0 and are skipped.
				if(distance < 0)
					if(distance > nearestDist) {
						nearestNode = (CFStructureNode)node;
						nearestDist = distance;
					}
			}
		}
		return nearestNode;
	}
	
	/**
	 * Searches all nodes at the same level and returns the one on the right closest
	 * to this node.
	 * 
	 * @return The closest right-node.
	 */
	public CFStructureNode<T> getClosestRightNode() {
		CFStructureNode nearestNode = null;
		float nearestDist = Float.MAX_VALUE;
		
		float distance;
		float x = getX();
		
		for(CFNode node : getLevel().getNodes()) {
			if(node instanceof CFStructureNode) {
				distance = node.getX()-x;
				
				// Only nodes strictly to the right count; the smallest positive distance wins, and
				// null is returned when none exists.
				if(distance > 0)
					if(distance < nearestDist) {
						nearestNode = (CFStructureNode)node;
						nearestDist = distance;
					}
			}
		}
		return nearestNode;
	}
	
	/**
	 * Searches all upward nodes and returns the one closest to this node.
	 * 
	 * @return The closest upward-node.
	 */
	public CFStructureNode<T> getClosestUpwardNode() {
		CFStructureNode nearestNode = null;
		float nearestDist = Float.MAX_VALUE;
		
		float distance;
		float x = getX();
		float y = getY();
		
		for(CFNode node : getUpwardNodes()) {
			if(node.isStructureNode()) {
				distance = (float) Math.sqrt(Math.pow(node.getX()-x, 2) 
						+ Math.pow(node.getY()-y, 2));
				
				if(distance < nearestDist) {
					nearestNode = (CFStructureNode) node;
					nearestDist = distance;
				}
			}
		}
		return nearestNode;
	}
	
	@Override
	public Iterable<CFEdge> getDownwardEdges() {
		// A fresh iterator over the list from its current head is built on each call.
		return new DownwardEdgeIterator(downwardEdge);
	}
	
	@Override
	public Iterable<CFNode> getDownwardNodes() {
		return new DownwardNodeIterator(downwardEdge);
	}
	
	public Color getFilterMarkColor() {
		return filterMarkColor;
	}
	
	@Override
	public TextFormatterDrawer getGraphics() {
		// Draws the cached math text, which stays the empty Text made in the constructor until
		// setMathString has run.
		return new TextDrawer(getMathString());
	}
	
	@Override
	public TextFormatterDrawer getPopupGraphics() {
		return getDesigner().formatNodePopup();
	}
	
	/**
	 * Retrieves the position of this node within its level.
	 * 
	 * @return
	 * 		The node's index.
	 */
	public final int getIndex() {
		return index;
	}
	
	@Override
	public Text getMathString() {
		return string;
	}

	@Override
	public VisualFilterState getFilterState() {
		return filterState;
	}
	
	@Override
	public short getFilterMask() {
		return filterMask;
	}
	
	@Override
	public short getFilterMask(short filterMask) {
		// Keeps only the bits present both in the stored mask and in the argument.
		return (byte)(this.filterMask & filterMask);
	}
	
	/**
	 * 
	 * @return
	 * 		The {@code Structure} associated with this {@code CFNode}.
	 */
	public T getStructure() {
		return structure;
	}
	
	@Override
	public Iterable<CFEdge> getUpwardEdges() {
		return new UpwardEdgeIterator(upwardEdge);
	}
	
	@Override
	public Iterable<CFNode> getUpwardNodes() {
		return new UpwardNodeIterator(upwardEdge);
	}
	
	@Override
	public String getXMLNodeName() {
		return "node";
	}
	
	@Override
	public boolean hasDownwardEdges() {
		if(downwardEdge != null) return true;
		return false;
	}

	@Override
	public int hashCode() {
		return structure.hashCode();
	}
	
	@Override
	public boolean hasUpwardEdges() {
		if(upwardEdge != null) return true;
		return false;
	}
	
	@Override
	public boolean isStructureNode() {
		return true;
	}
	
	void linkDownwardEdge(CFEdge edge) {
		// Pushes the edge onto the head of the list, so edges are visited newest first.
		edge.setDownwardEdge(downwardEdge);
		downwardEdge = edge;
	}
	
	void linkUpwardEdge(CFEdge edge) {
		edge.setUpwardEdge(upwardEdge);
		upwardEdge = edge;
	}

	@SuppressWarnings("unchecked")
	@Override
	public CFStructureNode<T> parseXMLNode(Element element, SGXGraphReader reader) throws SGXException {
		try {
			// The mask is read as hexadecimal, matching toXMLNode; a malformed value throws and is
			// wrapped into SGXException below.
			this.mask = Byte.parseByte(element.getAttribute("mask"), 16);
			
			// Parse Structure
			Element structureElement = reader.getElement(element, "structure");
			// Parses into the existing structure instance rather than creating a new one.
			structure.parseXMLNode(structureElement, reader);
			
			// Parse Designer
			NodeDesignerFactory.NodeDesigner designer = (NodeDesignerFactory.NodeDesigner) reader.nodeDesignerFactory.createDesigner(this);
			Element designerElement = reader.getElement(element, "node-designer");
			designer.parseXMLNode(designerElement, reader);
			setDesigner(designer);
			
			// Parse data containers
			Class<? extends GraphContainer> clazz;
			GraphContainer dataObject;
			for(Element dataElement : reader.getElements(element, "data")) {
				clazz = (Class<? extends GraphContainer>) reader.getClass(dataElement.getAttribute("class-id"));
				// Data elements whose class-id the reader cannot resolve are skipped; resolved
				// classes are built through their no-argument constructor.
				if(clazz != null) {
					dataObject = clazz.newInstance();
					dataObject.parseXMLNode(dataElement, reader);
					this.addDataContainer(dataObject);
				}
			}
			
			return this;
		}
		catch(SGXException e) {
			throw e;
		}
		catch(Exception e) {
			throw new SGXException(e);
		}
	}
	
	@Override
	public void setMathString(Charset charset, Notation notation, ParamNotation paramNotation) {
		// Rebuilds the cached text that getGraphics and getMathString return.
		string = structure.toMathString(charset, notation, paramNotation);
	}

	@Override
	public void setFilterState(VisualFilterState filterState, Color markColor) {
		this.filterState = filterState;
		this.filterMarkColor = markColor;
	}
	
	@Override
	public void setFilterState(VisualFilterState filterState) {
		// Leaves the previously set mark colour in place.
		this.filterState = filterState;
	}
	
	@Override
	public String toString() {
		return structure.toString();
	}
	
	@Override
	public String toString(Charset charset, Notation notation) {
		return structure.toMathString(charset, notation).toString();
	}

	@Override
	public Element toXMLNode(SGXGraphWriter writer) {
		Element element = writer.createElement(this);
		// Index and mask are written as hexadecimal strings.
		element.setAttribute("index", Integer.toHexString(index));
		element.setAttribute("mask", Integer.toHexString(mask));
		
		element.appendChild(getDesigner().toXMLNode(writer));
		
		element.appendChild(structure.toXMLNode(writer));

		if(data.length > 0) {
			Element dataElement;
			
			for(GraphContainer container : data) {
				dataElement = container.toXMLNode(writer);
				// Each container is tagged with the id the writer registers for its class, which
				// the reader's getClass resolves back into the class when parsing.
				dataElement.setAttribute("class-id", writer.registerClass(container.getClass()));
				element.appendChild(dataElement);
			}
		}
		return element;
	}
	
	
	/* I N N E R   C L A S S E S */
	
	
	static final class DownwardEdgeIterator extends CFIterator<CFEdge, CFEdge> {

		DownwardEdgeIterator(CFEdge link) {
			super(link);
		}
		
		@Override
		public CFEdge nextLink(CFEdge link) {
			return link.getDownwardEdge();
		}

		/**
		 * Removal through this iterator is refused, so edges can be detached only through
		 * unlinkEdge.
		 */
		@Override
		protected void unlink(CFEdge link, CFEdge previousLink) {
			throw new UnsupportedOperationException();
		}

		@Override
		public CFEdge value(CFEdge link) {
			return link;
		}
		
	}
	
	static final class DownwardNodeIterator extends CFIterator<CFEdge, CFNode> {

		DownwardNodeIterator(CFEdge link) {
			super(link);
		}
		
		@Override
		public CFEdge nextLink(CFEdge link) {
			return link.getDownwardEdge();
		}

		@Override
		public CFNode value(CFEdge link) {
			// Yields the lower end of each edge, so the walk lists this node's children in list
			// order.
			return link.getDownwardNode();
		}
	}
	
	static final class UpwardEdgeIterator extends CFIterator<CFEdge, CFEdge> {

		public UpwardEdgeIterator(CFEdge link) {
			super(link);
		}
		
		@Override
		public CFEdge nextLink(CFEdge link) {
			return link.getUpwardEdge();
		}

		@Override
		protected void unlink(CFEdge link, CFEdge previousLink) {
			// As with downward edges, removing during iteration throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public CFEdge value(CFEdge link) {
			return link;
		}
		
	}
	
	static final class UpwardNodeIterator extends CFIterator<CFEdge, CFNode> {

		UpwardNodeIterator(CFEdge link) {
			super(link);
		}

		@Override
		public CFEdge nextLink(CFEdge link) {
			return link.getUpwardEdge();
		}

		@Override
		public CFNode value(CFEdge link) {
			// Yields the upper end of each incoming edge, i.e. this node's parents.
			return link.getUpwardNode();
		}

	}
	
}
