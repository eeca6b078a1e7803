/*
 * Lists the levels and structure nodes of the window's graph in one scrollable canvas. It also
 * keeps a node and edge count in a SummaryCanvas that the dialog places above it. One sorted map
 * from graph items to drawing items is shared by the constructor, the display listener, the click
 * handler and the format, redraw and reformat overrides. The listener is registered only while the
 * canvas is shown; whenever it reports a state change, an ACTIVE item that is not fully visible is
 * scrolled into view vertically.
 */
package se.melsanor.stratigraph.core.gui.cfdialog;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JViewport;

import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.GraphDisplayAdapter;
import se.melsanor.stratigraph.core.graph.GraphDisplayListener;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFLevel;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.util.WindowID;

final class CFListCanvas extends CFCanvas
{
    private static final long serialVersionUID = 3222342278557644118L;

    /**
     * Package-visible so the dialog can place it beside the canvas; it is updated only through
     * count().
     */
    final SummaryCanvas cvsSummary = new SummaryCanvas();

    private final Graph graph;

    /**
     * Added in shown() and removed in hidden(), so graph changes reach this canvas only while its
     * window is visible.
     */
    private final GraphDisplayListener adGraph = new GraphDisplayAdapter()
    {
        @Override
        public void graphCleared()
        {
            // The whole map, levels included, is emptied before the counts are recomputed from the
            // graph.
            itmList.clear();

            count();

            fireStateChanged();
        }

        @Override
        public void graphEdges(final CollectionAction action, final Iterable<CFEdge> edges)
        {
            // Edges have no entries in the map, so only the counts change.
            count();
        }

        @Override
        public void graphLevels(final CollectionAction action, final Map<CFLevel, CFLevel> levels)
        {
            switch (action)
            {
            case ADD:
                for (final CFLevel level : levels.keySet())
                {
                    itmList.put(level,  new Item(level));
                }
                break;

            case DELETE:
                for (final CFLevel level : levels.keySet())
                {
                    itmList.remove(level);
                }
                break;
            }
        }

        @Override
        public void graphNodes(final CollectionAction action, final Map<CFNode, CFNode> nodes)
        {
            switch (action)
            {
            case ADD:
                for (final CFNode node : nodes.keySet())
                {
                    // Every added node gets an entry here whatever its type, and a key already
                    // present has its drawing item replaced.
                    itmList.put(node,  new Item(node));
                }
                break;

            case DELETE:
                for (final CFNode node : nodes.keySet())
                {
                    itmList.remove(node);
                }
                break;
            }

            count();

            fireStateChanged();
        }

        @Override
        public void graphUpdated()
        {
            reformat();
            count();
            fireStateChanged();
        }

        @Override
        public void graphStateChanged(final Map<CFItem, VisualState> items)
        {
            repaint();

            for (final CFItem vs : itmList.keySet())
            {
                try
                {
                    if (vs.getState().equals(VisualState.ACTIVE))
                    {
                        // The canvas is expected to sit directly in a JViewport; any exception in
                        // this block, such as a failed cast, skips only the current item.
                        final JViewport vp = (JViewport) getParent();

                        final Rectangle view_bounds = vp.getViewRect();
                        final Dimension view_size   = getSize();

                        final Rectangle item_bounds = itmList.get(vs).bounds.getBounds();

                        /*
                         * If the active item is not fully visible the view is
                         * scrolled to a position where it is. Only scrolling
                         * in the vertical direction is supported.
                         */
                        int focus_y = -1;

                        // Example: the view is at y 100 with height 200 on a canvas 1000 high, and
                        // the item is at y 280 with height 40. Its bottom, 320, passes 300, so
                        // focus_y = max(0, min(320 - 200, 1000 - 200)) = 120 and the item's bottom
                        // lines up with the view's bottom.
                        if (item_bounds.y + item_bounds.height > view_bounds.y + view_bounds.height)
                        {
                            /*
                             * If we could not scroll it down into position we
                             * scroll it down as far as we can.
                             */
                            focus_y = Math.max(0, Math.min(
                                    item_bounds.y + item_bounds.height - view_bounds.height,
                                    view_size.height - view_bounds.height));
                        }

                        // Checked after the bottom case, so an item taller than the view ends with
                        // its top edge visible; for an item at y 50 with the view at 100, focus_y
                        // = min(50, 800) = 50.
                        if (item_bounds.y < view_bounds.y)
                        {
                            focus_y = Math.max(0, Math.min(item_bounds.y, view_size.height - view_bounds.height));
                        }

                        if (focus_y >= 0)
                        {
                            vp.setViewPosition(new Point(0, focus_y));
                        }
                    }
                }
                catch (final Exception e) {}
            }
        }
    };

    /**
     * Keys follow CFItem's natural ordering, as the TreeMap has no comparator; the field stays the
     * same instance for the canvas's life, so reformat refills it rather than replacing it.
     */
    private final SortedMap<CFItem, CFCanvas.Item> itmList = new TreeMap<CFItem, CFCanvas.Item>();

    public CFListCanvas(final WindowID id)
    {
        super(id);

        graph = GraphManager.local(id);

        // Only levels and structure nodes are listed at first; edges show up in the counts but
        // never get map entries here.
        for (final CFLevel level : graph.getGraph().getDownwardLevels())
        {
            itmList.put(level,  new Item(level));
        }

        for (final CFNode node : graph.getGraph().getNodes())
        {
          if (node instanceof CFStructureNode)
          {
            itmList.put(node, new Item(node));
          }
        }

        count();

        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(final MouseEvent e)
            {
                final Point p = e.getPoint();

                // Only the node drawn under the click is activated; levels, hidden and deleted nodes
                // are ignored.
                final CFNode node = nodeAt(itmList, p);
                if (node != null)
                {
                    graphModule.sendActivateNodeEvent(node);
                }
            }
        });

        addGraphRequestListener(graph);
    }

    /**
     * Shows the numbers of the structure nodes and the edges that are not deleted; each edge is
     * counted at its upward node.
     */
    private void count()
    {
        // Counts are recomputed over the whole graph on every call, so they do not depend on what
        // the map holds; an edge whose upward node is deleted or is not a structure node is never
        // counted.
        int nodes = 0;
        int edges = 0;
        for (final CFNode node : graph.getGraph().getNodes())
        {
            if (node instanceof CFStructureNode && !node.isDeleted())
            {
                nodes++;
                for (final CFEdge edge : node.getDownwardEdges())
                {
                    if (!edge.isDeleted())
                    {
                        edges++;
                    }
                }
            }
        }
        cvsSummary.setNodes(nodes);
        cvsSummary.setEdges(edges);
    }

    @Override
    protected float format(final float posX, float posY, final float maxW)
    {
        return formatList(itmList, posX, posY, maxW);
    }

    @Override
    protected void hidden(final WindowID wid)
    {
        GraphManager.local(wid).removeGraphDisplayListener(adGraph);
    }

    @Override
    protected void redraw(final Graphics2D g)
    {
        g.setColor(PreferenceManager.color.text.get());
        g.setFont(getFont());

        drawList(g, itmList);
    }

    /**
     * Rebuilds the drawing items of all nodes and edges; level items are kept.
     */
    @Override
    protected void reformat()
    {
        // Filling a separate map first means the loop below never modifies the map it walks over.
        final SortedMap<CFItem, CFCanvas.Item> new_item = new TreeMap<CFItem, CFCanvas.Item>();

        for (final Map.Entry<CFItem, CFCanvas.Item> entry : itmList.entrySet())
        {
            // Any key that is neither a level nor an edge is cast to CFNode, so the map must hold
            // only these three kinds.
            if (entry.getKey() instanceof CFLevel)
            {
                new_item.put(entry.getKey(), entry.getValue());
            }
            else if (entry.getKey() instanceof CFEdge)
            {
                new_item.put(entry.getKey(), new Item((CFEdge) entry.getKey()));
            }
            else
            {
                new_item.put(entry.getKey(), new Item((CFNode) entry.getKey()));
            }
        }

        // Clearing and then calling putAll keeps the same map object that the listener, click
        // handler and drawing code use.
        itmList.clear();
        itmList.putAll(new_item);

        new_item.clear();
    }

    @Override
    protected void shown(final WindowID wid)
    {
        // The listener is tied to this window id, which must match the one given to hidden() for
        // removal to work.
        GraphManager.local(wid).addGraphDisplayListener(adGraph);
    }
}
