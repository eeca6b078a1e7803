/*
 * Shows the graph's active item with its direct neighbours in three sections: a header and list of
 * items above it, a header and the active item drawn in the ACTIVE state, and a header and list of
 * items below it. The active item, the two sorted neighbour maps and the three header items are
 * set together by initActiveNode or initActiveEdge. These are called by the constructor, the
 * activation callbacks and reformat. format then positions every header and item, and redraw draws
 * them at those bounds. A click on any neighbour or on the active item sends an activation event
 * for it.
 */
package se.melsanor.stratigraph.core.gui.cfdialog;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Dimension2D;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.GraphDisplayAdapter;
import se.melsanor.stratigraph.core.graph.GraphDisplayListener;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * A canvas displaying all covering relations to and from the selected
 * structure.
 **/
final class CFNeighborsCanvas extends CFCanvas
{
  private static final long serialVersionUID = 3966978332239247948L;

  /**
   * Keeps the activated graph item together with its drawing Item, so reformat can rebuild the
   * lists from it and a click can activate it again.
   */
  private static class ActiveItem
  {
    final CFItem cfItem;
    final CFCanvas.Item graphItem;

    private ActiveItem(final CFItem cfItem, final CFCanvas.Item graphItem)
    {
      this.cfItem    = cfItem;
      this.graphItem = graphItem;
    }
  }

  private ActiveItem active;

  /**
   * Registered only between shown() and hidden(); the item argument of the activation callbacks is
   * not used.
   */
  private final GraphDisplayListener adGraph = new GraphDisplayAdapter()
  {
    @Override
    public void graphCleared()
    {
      lstChilds.clear();
      lstParents.clear();
      active = null;
      fireStateChanged();
    }

    @Override
    public void graphEdgeActivated(final CFEdge edge, final CFItem item)
    {
      initActiveEdge(edge);
      fireStateChanged();
    }

    @Override
    public void graphNodeActivated(final CFNode node, final CFItem item)
    {
      initActiveNode(node);
      fireStateChanged();
    }

    @Override
    public void graphNodes(final CollectionAction action, Map<CFNode, CFNode> nodes)
    {
      // Any node addition or deletion rebuilds the lists, since a neighbour or the active node may
      // be affected.
      reformat();
      fireStateChanged();
    }

    @Override
    public void graphUpdated()
    {
      reformat();
      fireStateChanged();
    }
  };

  /**
   * Header items are created only in the init methods, which are also the only place where the
   * lists and active become non-empty, so format and redraw never reach them unset.
   */
  private CFCanvas.Item itActive;
  private CFCanvas.Item itChild;
  private CFCanvas.Item itParent;

  private final SortedMap<CFItem, CFCanvas.Item> lstChilds  = new TreeMap<CFItem, CFCanvas.Item>();
  private final SortedMap<CFItem, CFCanvas.Item> lstParents = new TreeMap<CFItem, CFCanvas.Item>();

  public CFNeighborsCanvas(final WindowID id)
  {
    super(id);

    final Graph graph    = GraphManager.local(id);
    // A canvas opened after something was activated starts with that item; an active item that is
    // neither a node nor an edge leaves the canvas empty.
    final CFItem active = graph.getActive();
    if (active != null)
    {
      if (active instanceof CFNode)
      {
        initActiveNode((CFNode) active);
      }
      else if (active instanceof CFEdge)
      {
        initActiveEdge((CFEdge) active);
      }
    }

    addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(final MouseEvent e)
      {
        final Point p = e.getPoint();

        // Parents, children and the active item are each tested, and each hit sends its own
        // activation event; a ConcurrentModificationException anywhere drops the rest of the
        // click.
        try
        {
          // Hidden neighbours are not drawn, so the lists are hit as drawList draws them.
          final CFNode parent = nodeAt(lstParents, p);
          if (parent != null)
          {
            graphModule.sendActivateNodeEvent(parent);
          }

          final CFNode child = nodeAt(lstChilds, p);
          if (child != null)
          {
            graphModule.sendActivateNodeEvent(child);
          }

          if (CFNeighborsCanvas.this.active != null &&
              CFNeighborsCanvas.this.active.graphItem.bounds.contains(p))
          {
            if (CFNeighborsCanvas.this.active.cfItem instanceof CFNode)
            {
              graphModule.sendActivateNodeEvent((CFNode) CFNeighborsCanvas.this.active.cfItem);
            }
            else if (CFNeighborsCanvas.this.active.cfItem instanceof CFEdge)
            {
              graphModule.sendActivateEdgeEvent((CFEdge) CFNeighborsCanvas.this.active.cfItem);
            }
          }
        }
        catch (final ConcurrentModificationException cme) {}
      }
    });
    addGraphRequestListener(graph);
  }

  @Override
  protected float format(float posY, final float posX, final float maxW)
  {
    final FontRenderContext frc = ResourceFetcher.getScreenFontRenderContext();

    // Layout runs top to bottom: the parents header and list, then the active section, then the
    // children header and list, each block starting where the previous one ended.
    if (lstParents.size() > 0)
    {
      itParent.g.format(getFont(), frc, maxW);
      final Dimension2D small_dim = itParent.g.getSize();
      itParent.bounds.setRect(posX, posY, small_dim.getWidth(), small_dim.getHeight());
      posY += small_dim.getHeight();
      posY += formatList(lstParents, posX, posY, maxW);
    }

    // The active section starts no higher than y 100; with no parents and posY 0, its header is
    // placed at y 100.
    float maxY = Math.max(posY, 100);

    if (active != null)
    {
      itActive.g.format(getFont(), frc, maxW);
      final Dimension2D small_dim = itActive.g.getSize();
      itActive.bounds.setRect(posX, maxY, small_dim.getWidth(), small_dim.getHeight());

      maxY += small_dim.getHeight();

      // The active item is laid out directly under its header, and maxY grows by both heights.
      active.graphItem.g.format(getFont(), frc, maxW);
      final Dimension2D large_dim = active.graphItem.g.getSize();
      active.graphItem.bounds.setRect(posX, maxY, large_dim.getWidth(), large_dim.getHeight());
      maxY += large_dim.getHeight();
    }

    if (lstChilds.size() > 0)
    {
      itChild.g.format(getFont(), frc, maxW);
      final Dimension2D small_dim = itChild.g.getSize();
      itChild.bounds.setRect(posX, maxY, small_dim.getWidth(), small_dim.getHeight());
      maxY += small_dim.getHeight();

      maxY += formatList(lstChilds, posX, maxY, maxW);
    }

    // The returned value is the bottom of the last block laid out.
    return maxY;
  }

  @Override
  protected void hidden(final WindowID wid)
  {
    GraphManager.local(wid).removeGraphDisplayListener(adGraph);
  }

  private void initActiveEdge(final CFEdge active)
  {
    // Reset first so a null edge leaves no stale active item or neighbours.
    this.active = null;
    lstParents.clear();
    lstChilds.clear();

    if (active != null)
    {
      // Edge mode uses its own header texts, and the headers are recreated on each call.
      itParent = new Item(new CFCanvas.HeaderDrawer("More generic structure"));
      itChild  = new Item(new CFCanvas.HeaderDrawer("Less generic structure"));
      itActive = new Item(new CFCanvas.HeaderDrawer("Covering relation"));

      this.active = new ActiveItem(active, new Item(active));

      // Unlike node mode, the two end nodes are listed even when deleted, and each list holds
      // exactly one entry.
      CFStructureNode parent = active.getUpwardNode();
      lstParents.put(parent, new Item(parent));

      CFStructureNode child = active.getDownwardNode();
      lstChilds.put(child, new Item(child));
    }
  }

  /**
   * Lists every node directly above and below the active node that is not deleted. Null clears
   * everything.
   */
  private void initActiveNode(final CFNode active)
  {
    this.active = null;
    lstParents.clear();
    lstChilds.clear();

    if (active != null)
    {
      itParent = new Item(new CFCanvas.HeaderDrawer("Covering active"));
      itChild  = new Item(new CFCanvas.HeaderDrawer("Covered by active"));
      itActive = new Item(new CFCanvas.HeaderDrawer("Active structure"));

      this.active = new ActiveItem(active, new Item(active));

      for (final CFNode parent : active.getUpwardNodes())
      {
        if (!parent.isDeleted())
        {
          lstParents.put(parent,  new Item(parent));
        }
      }

      for (final CFNode child : active.getDownwardNodes())
      {
        if (!child.isDeleted())
        {
          lstChilds.put(child, new Item(child));
        }
      }
    }
  }

  @Override
  protected void redraw(final Graphics2D g)
  {
    g.setColor(PreferenceManager.color.text.get());

    // Each section is drawn only under the same condition that format used to lay it out, so no
    // header is drawn at unset bounds.
    if (lstParents.size() > 0)
    {
      itParent.g.draw(g, (float) itParent.bounds.getX(), (float) itParent.bounds.getY());
      g.setFont(getFont());
      drawList(g, lstParents);
    }

    if (active != null)
    {
      // The active item is drawn in the ACTIVE state whatever its own state, through a cast to
      // StructureDrawer that its drawing Item must satisfy.
      itActive.g.draw(g, (float) itActive.bounds.getX(), (float) itActive.bounds.getY());
      final float X = (float) active.graphItem.bounds.getX();
      final float Y = (float) active.graphItem.bounds.getY();
      g.setFont(getFont());
      ((StructureDrawer) active.graphItem.g).draw(g, X, Y, VisualState.ACTIVE);
    }

    if (lstChilds.size() > 0)
    {
      itChild.g.draw(g, (float) itChild.bounds.getX(), (float) itChild.bounds.getY());
      g.setFont(getFont());
      drawList(g, lstChilds);
    }
  }

  @Override
  protected void reformat()
  {
    // Rebuilds the lists from the stored active item so they follow graph changes. Anything that
    // is not a node was stored by initActiveEdge. A deleted active item clears everything.
    if (active == null) return;
    if (active.cfItem.isDeleted())
    {
      initActiveNode(null);
    }
    else if (active.cfItem instanceof CFNode)
    {
      initActiveNode((CFNode) active.cfItem);
    }
    else
    {
      initActiveEdge((CFEdge) active.cfItem);
    }
  }

  @Override
  protected void shown(final WindowID wid)
  {
    // Must be paired with hidden() on the same window id so that the listener is removed again.
    GraphManager.local(wid).addGraphDisplayListener(adGraph);
  }
}
