/*
 * Represents one numbered rank of a layered graph and keeps the nodes placed on it in a singly
 * linked list. The list starts at the level's own leftwardNode head and continues through each
 * node's leftwardNode field; linkNode appends to it, unlinkNode removes from it, and both keep the
 * nodes count in step. Vertical geometry (Y, height, DY) and XML detail are delegated to a
 * LevelDesigner, which must be set through setDesigner or parseXMLNode before getY, getH, getDY,
 * setY, setH, setDY or toXMLNode are used, since those dereference it unchecked. Levels order
 * themselves against levels, nodes and edges through compareTo.
 */
package se.melsanor.stratigraph.core.graph.cf;

import java.awt.geom.Rectangle2D;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.plugin.LevelDesignerFactory;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Text;
import se.melsanor.stratigraph.core.util.TextDrawer;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;

public final class CFLevel extends CFItem implements SGXGraphNode<CFLevel> 
{
	private transient LevelDesignerFactory.LevelDesigner designer;
		
	/**
	 * Null-tolerant: if one argument is null the other is returned, and two nulls give null; on a
	 * tie (compareTo 0) l1 is returned, and min below behaves the same.
	 */
	public static CFLevel max(CFLevel l1, CFLevel l2)
		{return l1 == null ? l2 : l2 == null ? l1 : l1.compareTo(l2)  < 0 ? l2 : l1;}
	public static CFLevel min(CFLevel l1, CFLevel l2)
		{return l1 == null ? l2 : l2 == null ? l1 : l1.compareTo(l2)  > 0 ? l2 : l1;}
	
	/**
	 * The level number alone drives compareTo, hashCode, both toString forms, the drawn label and
	 * the XML value attribute.
	 */
	public final transient int level;
	/**
	 * Neighbouring levels, set from elsewhere in the package; clear() nulls both.
	 */
	transient CFLevel downwardLevel = null, upwardLevel = null;
	/**
	 * Raised by linkNode and lowered by unlinkNode, so it matches the list length only while every
	 * change goes through those two methods.
	 */
	transient int nodes = 0;
	final transient CFGraph graph;
	
	/**
	 * Head of this level's node list; null means no nodes are linked.
	 */
	private transient CFNode leftwardNode = null;
	private VisualFilterState filterState;
	private short filterMask;
	
	public CFLevel(CFGraph g, int l)
		{super.setState(VisualState.NORMAL); graph = g; level = l;}
	
	/**
	 * Removes the node from its own level's list by finding the predecessor whose link points at
	 * it, or by moving the head when it is first. The count is decremented regardless, so callers
	 * pass only nodes currently linked on their level.
	 */
	static void unlinkNode(CFNode node)
	{
		CFLevel l = node.getLevel();
		if (l.leftwardNode != node)
		{
			for (CFNode n = l.leftwardNode; n != null; n = n.leftwardNode)
				if (n.leftwardNode == node)
				{
					n.leftwardNode = node.leftwardNode;
					break;
				}
		}
		else l.leftwardNode = node.leftwardNode;
		// Must come after the splice above, because clear() nulls node.leftwardNode, which the
		// splice reads.
		node.clear();
		l.nodes--;
	}
	
	@Override
	public void addFilterMask(short filterCode) 
	{this.filterMask |= filterCode;}

	@Override
	protected void clear()
	{
		// First pass: each edge node has its edge unsplit and is removed; other nodes are only
		// stepped over. The second loop then removes whatever remains.
		for (CFNode node = leftwardNode; node != null; )
		{
			if (node instanceof CFEdgeNode)
			{
				CFEdgeNode en = (CFEdgeNode)node;
				en.parentEdge.unsplitEdge(en);
				// The next node is read before unlinkNode(en), because clearing nulls the link.
				node = en.leftwardNode;
				unlinkNode(en);
			}
			else node = node.leftwardNode;
		}
		// unlinkNode advances the head of the list itself
		while (leftwardNode != null)
			unlinkNode(leftwardNode);
		// Detaches the level from its neighbours once its nodes are gone.
		downwardLevel = upwardLevel = null;
	}

	@Override
	public int compareTo(CFItem item) 
	{
		// A level is never equal to a node or edge. It ranks below the nodes on it, as the nodes
		// rank above their own level, and above an edge only when strictly above its upward
		// node's level.
		if (item instanceof CFLevel)
			return compare(getLevel(), ((CFLevel)item).level);
		else if (item instanceof CFNode)
			return getLevel() > ((CFNode)item).getLevel().level ? 1 : -1;
		else if (item instanceof CFEdge)
			return getLevel() > (((CFEdge)item).getUpwardNode()).getLevel().level ? 1 : -1;
		else return 0;
	}

	@Override
	public Rectangle2D getBounds2D() 
	{return designer == null ? new Rectangle2D.Float(getX(), 0, 0, 0) : designer.getBounds2D(this);}

	public final LevelDesignerFactory.LevelDesigner getDesigner() 
	{return designer;}
	public CFLevel getDownwardLevel() 
	{return downwardLevel;}
	public float getDY() 
	{return designer.getDy();}
	
	@Override
	public VisualFilterState getFilterState() 
	{return filterState;}
	
	@Override
	public short getFilterMask() 
	{return filterMask;}
	
	@Override
	public short getFilterMask(short filter)
	{return (byte)(filterMask & filter);}
	
	@Override
	public TextFormatterDrawer getGraphics() 
	{return new TextDrawer(new Text(Integer.toString(level)));}
	
	@Override
	public TextFormatterDrawer getPopupGraphics() 
	{return null;}
	
	public float getH() 
	{return designer.getH();}
	
	/**
	 * Returns the highest index among structure nodes, or 0 when there are none; for example,
	 * structure nodes with indices 2 and 5 give 5.
	 */
	public int getLastIndex()
	{
		int index = 0;
		for (CFNode node : getNodes())
		{
			if (node instanceof CFStructureNode)
				index = Math.max(index, ((CFStructureNode)node).getIndex());
		}
		return index;
	}
	
	public int getLevel() 
	{return level;}
	
	@Override
	public Text getMathString() 
	{return null;}
	
	public Iterable<CFNode> getNodes()
	{return new LevelNodeIterator(leftwardNode);}
	
	public CFLevel getUpwardLevel() 
	{return upwardLevel;}

	@Override
	public float getX() 
	{return 0;}
	
	@Override
	public String getXMLNodeName() 
	{return "level";}
	
	@Override
	public float getY() 
	{return designer.getY();}
	
	@Override
	public int hashCode() 
	{return Integer.valueOf(level).hashCode();}
	
	/**
	 * True unless some node is a structure node that is not deleted; the loop stops at the first
	 * such node. A level holding only edge nodes counts as empty.
	 */
	public boolean isEmpty()
	{
		boolean empty = true;
		CFNode node = leftwardNode;
		while (empty && node != null)
		{
			empty = !node.isStructureNode() || node.isDeleted();
			node = node.leftwardNode;
		}
		return empty;
	}
	
	/**
	 * Walks to the tail before appending, so getNodes yields nodes in insertion order; each append
	 * costs one pass over the list.
	 */
	void linkNode(CFNode node)
	{
		CFNode last = leftwardNode;
		if (last != null)
		{
			while (last.leftwardNode != null)
				last = last.leftwardNode;
			last.leftwardNode = node;
		}
		else leftwardNode = node;
		nodes++;
	}
	
	public int nodes()
	{return nodes;}
	
	@Override
	public CFLevel parseXMLNode(Element e, SGXGraphReader reader) throws SGXException 
	{
		// Only the designer is filled in: it is created by the reader's factory for this level and
		// read from the child "level-designer" element. The method returns null instead of a
		// level.
		LevelDesignerFactory.LevelDesigner d = (LevelDesignerFactory.LevelDesigner)reader.levelDesignerFactory.createDesigner(this);
		d.parseXMLNode(reader.getElement(e, "level-designer"), reader);
		designer = d;
		return null;
	}
	
	public final void setDesigner(LevelDesignerFactory.LevelDesigner d) 
	{designer = d;}
	public void setDY(float dy) 
	{designer.setDy(dy);}
	
	@Override
	public void setFilterState(VisualFilterState s) 
	{filterState = s;}
	
	public void setH(float h) 
	{designer.setH(h);}
	
	@Override
	public void setMathString(Charset c, Notation n, ParamNotation p)	{}
	
	@Override
	public final void setX(float x) {/*No implementation*/}
	
	@Override
	public final void setY(float y) 
	{designer.setY(y);}
	
	@Override
	public String toString() 
	{return Integer.toString(level);}

	@Override
	public String toString(Charset c, Notation n) 
	{return Integer.toString(level);}

	@Override
	public Element toXMLNode(SGXGraphWriter writer) 
	{
		// Calls designer.toXMLNode without a null check, so a level without a designer cannot be
		// written.
		Element level = writer.createElement(this);
		level.setAttribute("value", Integer.toString(this.level));
		level.appendChild(designer.toXMLNode(writer));
		return level;
	}
	
	@Override
	public void unlink()
	{
		// Removal of the level itself is handled by CFGraph.
		CFGraph.unlinkLevel(this);
	}
		
	/**
	 * Yields each node from the given start by following leftwardNode; getNodes starts it at the
	 * current head.
	 */
	final static class LevelNodeIterator extends CFIterator<CFNode, CFNode>
	{
		LevelNodeIterator(CFNode start) 
			{super(start);}
		
		@Override
		public CFNode nextLink(CFNode n) 
			{return n.leftwardNode;}
		
		@Override
		public CFNode value(CFNode n) 
			{return n;}
	}
}
