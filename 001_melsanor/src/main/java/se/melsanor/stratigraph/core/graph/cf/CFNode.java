/*
 * Abstract base for a node placed on a CFLevel. Each node keeps its fixed level, an optional
 * NodeDesigner that holds its X, five boolean flags packed into one byte, and the leftwardNode
 * link that CFLevel uses for its node list. Y is always read from and written to the level, so
 * every node on a level shares one Y. Subclasses supply edge and neighbour iteration and XML
 * output; isChild and isParent scan those neighbours with equals(Structure).
 */
package se.melsanor.stratigraph.core.graph.cf;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.plugin.NodeDesignerFactory;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.structure.Structure;

public abstract class CFNode extends CFItem
{
	/**
	 * One distinct bit per flag, so each setter below sets or clears only its own bit.
	 */
	private static final byte MASK_EXPDOWNWARD = 0x02;
	private static final byte MASK_EXPUPWARD = 0x01;
	private static final byte MASK_ISLEAF = 0x08;
	private static final byte MASK_ISROOT = 0x10;
	private static final byte MASK_ISSTART = 0x04;
	
	private final CFLevel level;
	private NodeDesignerFactory.NodeDesigner designer = null;
	/**
	 * All flags start false at 0; for example, setIsLeaf(true) then setIsRoot(true) leaves 0x18.
	 */
	protected byte mask;
	
	/**
	 * Next node in the level's list; only CFLevel links and unlinks it.
	 */
	CFNode leftwardNode = null;
	
	CFNode(CFLevel l) 
	{level = l;}
	
	@Override
	protected void clear()
	{data = null; designer = null; leftwardNode = null;}
	
	/**
	 * Always false here, so isChild and isParent match nothing unless a subclass overrides this.
	 */
	public boolean equals(Structure<?> structure)
		{return false;}
	
	@Override
	public final Rectangle2D getBounds2D() 
	{return designer == null ? new Rectangle2D.Float(0, getY(), 0, 0) : designer.getBounds2D();}
	public CFLevel getLevel() 
	{return level;}
	
	public final NodeDesignerFactory.NodeDesigner getDesigner() 
	{return designer;}
	
	public abstract Iterable<CFEdge> getDownwardEdges();
	public abstract Iterable<CFNode> getDownwardNodes();
	public abstract Iterable<CFEdge> getUpwardEdges();
	public abstract Iterable<CFNode> getUpwardNodes();
	
	@Override
	public final float getX() 
	{return designer.getX();}
	
	@Override
	public final float getY() 
	{return level.getY();}
	
	public abstract boolean hasDownwardEdges();
	
	public boolean hasExpandedDownwards() 
	{return (mask & MASK_EXPDOWNWARD) > 0;}
	public boolean hasExpandedUpwards() 
	{return (mask & MASK_EXPUPWARD) > 0;}
	public abstract boolean hasUpwardEdges();
	
	public boolean isChild(Structure<?> n)
	{
		for (CFNode node : getDownwardNodes())
			if (node.equals(n)) return true;
		return false;
	}
	
	public boolean isEdgeNode() 
	{return false;}
	
	public boolean isLeaf() 
	{return (mask & MASK_ISLEAF) > 0;}

	public boolean isParent(Structure<?> n)
	{
		for (CFNode node : getUpwardNodes())
			if (node.equals(n)) return true;
		return false;
	}

	public boolean isRoot() 
	{return (mask & MASK_ISROOT) > 0;}

	public boolean isStartNode() 
	{return (mask & MASK_ISSTART) > 0;}
	
	public boolean isStructureNode() 
	{return false;}
	
	public final void setDesigner(NodeDesignerFactory.NodeDesigner d) 
	{designer = d;}
	
	/**
	 * Sets the filter state together with the colour a marked node is drawn in.
	 */
	public abstract void setFilterState(VisualFilterState filterState, Color markColor);

	public final void setExpandedDownwards(boolean expDown) 
	{mask = expDown ? (byte)(mask | MASK_EXPDOWNWARD) : (byte)(mask & ~MASK_EXPDOWNWARD);}
	public final void setExpandedUpwards(boolean expUp) 
	{mask = expUp ? (byte)(mask | MASK_EXPUPWARD) : (byte)(mask & ~MASK_EXPUPWARD);}
	public final void setIsLeaf(boolean isLeaf) 
	{mask = isLeaf ? (byte)(mask | MASK_ISLEAF) : (byte)(mask & ~MASK_ISLEAF);}
	public final void setIsRoot(boolean isRoot) 
	{mask = isRoot ? (byte)(mask | MASK_ISROOT) : (byte)(mask & ~MASK_ISROOT);}
	public final void setIsStart(boolean isStart) 
	{mask = isStart ? (byte)(mask | MASK_ISSTART) : (byte)(mask & ~MASK_ISSTART);}
	
	@Override
	public final void setX(float x) 
	{designer.setX(x);}
	
	@Override
	public final void setY(float y) 
	{level.setY(y);}

	public abstract Element toXMLNode(SGXGraphWriter writer);

	@Override
	public void unlink()
	{
		// Splices the node out of its level's list, clears it and lowers the level's count.
		CFLevel.unlinkNode(this);
	}
}
