package se.melsanor.stratigraph.core.graph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.OptionEvent;
import se.melsanor.stratigraph.core.conf.OptionListener;
import se.melsanor.stratigraph.core.conf.PaintPreferences;
import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.datatype.Command;
import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.event.EnableDispatcher;
import se.melsanor.stratigraph.core.event.EnableListener;
import se.melsanor.stratigraph.core.event.EnableProducer;
import se.melsanor.stratigraph.core.filter.Condition;
import se.melsanor.stratigraph.core.filter.Filter;
import se.melsanor.stratigraph.core.filter.StructureFilter;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFEdgeNode;
import se.melsanor.stratigraph.core.graph.cf.CFGraph;
import se.melsanor.stratigraph.core.graph.cf.CFGroup;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFLevel;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.plugin.DesignerFactory;
import se.melsanor.stratigraph.core.plugin.EdgeDesignerFactory;
import se.melsanor.stratigraph.core.plugin.LevelDesignerFactory;
import se.melsanor.stratigraph.core.plugin.NodeDesignerFactory;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.structure.StructurePair;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Size2D;
import se.melsanor.stratigraph.core.util.WindowID;
import se.melsanor.stratigraph.plugin.designer.builtin.StringNodeDesignerFactory;

/**
 * A graph represents the data of a StratiGraph window. It reacts to 
 * events indicating a certain function (listeners) and sends new events to 
 * components listening to graph events (adaptors).
 * 
 */
public final class Graph implements GraphRequestListener, GraphMonitorProducer, 
   GraphDisplayProducer, EnableProducer 
{

   /** The serial version number. */
   private static final long serialVersionUID = 3761974873437976376L;
   
   /** The current active CFItem. Should be a node/edge/group or undefined. */
   private CFItem active;
   /** If there was an active node, then set to it. Otherwise undefined. */
   private CFItem activeOld;
   /** The current default character set. */
   private Charset charset;

   
   /** Methods for movings graph attributes to other components. We use this to decouple the graph 
    *  from the GUI. */
   private final GraphDisplayDispatcher displayAdaptor;
   /** Methods for enabling/disablings various other GUI components. */
   private final EnableDispatcher enableAdaptor;
   
   /** Class for doing the job of expanding the CF graph for each expansion call. The expansion
    *  itself is run asynchronously in a background worker. */
   private final GraphExpansion expansion;
   
   /** The core data of this class, including a graph with levels, nodes, edges, and groups. */
   private CFGraph cfGraph;
   
   /** Methods for sending monitor events to other components. We use this to decouple the graph 
    *  from the GUI. */
   private final GraphMonitorDispatcher monitorAdaptor;
   
   /** The notation used for the strings of nodes and edges. The default depends on a user 
    *  setting. */
   private Notation notation;
   
   /** Cached values describing the bounds of the graph. */
   private final Size size = new Size();
   
   /** Used for updating the graph after a new node is added or when the graph is otherwise changed.
    *  We need to reposition the graph and compute how it should be redrawn. */
   private final Updater updater;
   
   /** Window ID for the owner of this graph instance. */
   private final WindowID winID;
   
   /** The selected structure nodes, each mapped to itself. */
   private final Map<CFStructureNode, CFStructureNode> selected = 
      new LinkedHashMap<CFStructureNode, CFStructureNode>();
   
   /** The items of each delete operation, the last one on top, for undeleting them. */
   private final LinkedList<List<CFItem>> deleted = new LinkedList<List<CFItem>>();
   
   /** The custom structure filters added to this graph. */
   private final List<StructureFilter> structureFilters = new LinkedList<StructureFilter>();
   
   /** The monitor of the running expansion, used to end a recursive expansion. */
   private ExpansionMonitor expansionMonitor;
   
   /**
    * Creates a new graph.
    * 
    */
   public Graph(final WindowID winID) 
   {
      super();
      expansion = new GraphExpansion();
      updater = new Updater();
      cfGraph = new CFGraph();
      this.winID = winID;
      charset = PreferenceManager.getScreenPainter().getCharset();
      notation = PreferenceManager.local(winID).graph.notation.get();
      displayAdaptor = new GraphDisplayDispatcher(this);
      enableAdaptor = new EnableDispatcher(this);
      monitorAdaptor = new GraphMonitorDispatcher(this);
      // Each window gets its own instances of the default designer factories.
      cfGraph.setNodeDesignerFactory((NodeDesignerFactory) PluginManager.getActiveNodeDesigner(winID).newInstance(winID));
      cfGraph.setLevelDesignerFactory((LevelDesignerFactory) PluginManager.getActiveLevelDesigner(winID).newInstance(winID));
      cfGraph.setEdgeDesignerFactory((EdgeDesignerFactory) PluginManager.getActiveEdgeDesigner(winID).newInstance(winID));
      // Prepare for listening to option events that will require repositions. 
      final OptionListener layoutListener = new OptionListener()
      {
         public void optionChanged(final OptionEvent event)
         {
            updater.updateLayout();
         }
      };
      // Prepare for listening to notation events that will require string updates. 
      PreferenceManager.local(winID).graph.notation.addOptionListener(new OptionListener()
      {
         public void optionChanged(final OptionEvent event)
         {
            setNotation((Notation) event.getOption().get());
         }
      });
      // Parameter notation changes update the strings in the current notation.
      PreferenceManager.local(winID).graph.paramNotation.addOptionListener(new OptionListener()
      {
         public void optionChanged(final OptionEvent event)
         {
            setNotation(notation);
         }
      });
      // Notation and parameter notation changes reach two listeners: one updates the strings,
      // this one updates the layout.
      PreferenceManager.local(winID).graph.nodeHSpace.addOptionListener(layoutListener);
      PreferenceManager.local(winID).graph.nodeVSpace.addOptionListener(layoutListener);
      PreferenceManager.local(winID).graph.notation.addOptionListener(layoutListener);
      PreferenceManager.local(winID).graph.paramNotation.addOptionListener(layoutListener);
      PreferenceManager.font.size.addOptionListener(layoutListener);
      clear();
   }
   
   
   /**
    * Sets the given edge as active. Note that if we already have an active 
    * edge or node, then this edge will replace that as the active edge. If 
    * the edge already is active, then do nothing. Otherwise, the current 
    * active node or edge is deactivated. 
    * After this call we have an active non-null edge, its upward/downward 
    * nodes are marked as parent/child, and refresh bound are updated. A 
    * deleted edge is not activated.
    * 
    * @param newEdge The edge to be set as active.
    */
   final void activateEdge(final CFEdge newEdge) 
   {
      if (newEdge == null || newEdge.isDeleted()) 
      {
         return;
      }

      // Re-activating the current item returns without sending any event.
      if (active != null && active == newEdge) 
      {
         return;
      }
      final Map<CFItem, VisualState> marked;
      if (active instanceof CFNode) 
      {
         marked = deactivateNode();
      }
      else if (active instanceof CFEdge) 
      {
         marked = deactivateEdge();
      }
      else 
      {
         // A TreeMap without a comparator needs all CFItem keys to be mutually comparable.
         marked = new TreeMap<CFItem, VisualState>(); 
      }
      active = newEdge;
      // Keeps a state already recorded by deactivateNode or deactivateEdge. The map must hold the
      // state from before this whole change, not the NORMAL state just set by deactivation.
      marked.put(newEdge, marked.containsKey(newEdge) ? marked.get(newEdge) : newEdge.getState());
      newEdge.setState(VisualState.ACTIVE);
      final CFNode downwardNode = newEdge.getDownwardNode();
      marked.put(downwardNode, marked.containsKey(downwardNode) ? marked.get(downwardNode) : downwardNode.getState());
      downwardNode.setState(VisualState.CHILD);
      final CFNode upwardNode = newEdge.getUpwardNode();
      marked.put(upwardNode, marked.containsKey(upwardNode) ? marked.get(upwardNode) : upwardNode.getState());
      upwardNode.setState(VisualState.PARENT);
      updater.addRepaintLevel(newEdge.getDownwardNode().getLevel());
      updater.addRepaintLevel(newEdge.getUpwardNode().getLevel());
      // Send events to listeners.
      enableAdaptor.sendEnableEvent(false, Command.GRAPH_EXPAND_DOWNWARDS, Command.GRAPH_EXPAND_UPWARDS);
      displayAdaptor.sendStateEvent(marked);
      displayAdaptor.sendEdgeActivatedEvent(newEdge, activeOld);
   }
      
   /**
    * Activates the given node as active. If there is an active node already, 
    * then first deactivate it. After the call there is an active node, 
    * its neighbors are marked as parent/child nodes, and edges 
    * incident to the active node are marked as parent/child edges. We 
    * also update bounds for posterior repainting. A deleted node is not 
    * activated.
    * 
    * @param newNode The node we activate.
    */
   final void activateNode(final CFNode newNode) 
   {
      if (newNode == null || newNode.isDeleted()) 
      {
         return;
      }

      if (active != null && active == newNode) 
      {
         return;
      }
      final Map<CFItem, VisualState> marked;
      if (active instanceof CFNode) 
      {
         marked = deactivateNode();
      }
      else if (active instanceof CFEdge) 
      {
         marked = deactivateEdge();
      }
      else
      {
         marked = new TreeMap<CFItem, VisualState>();
      }
      
      active = newNode;
      updater.addRepaintLevel(newNode.getLevel());
      marked.put(newNode, marked.containsKey(newNode) ? marked.get(newNode) : newNode.getState());
      newNode.setState(VisualState.ACTIVE);
      for (final CFNode node : newNode.getUpwardNodes()) 
      {
         updater.addRepaintLevel(node.getLevel());
         marked.put(node, marked.containsKey(node) ? marked.get(node) : node.getState());
         node.setState(keepDeleted(node, VisualState.PARENT));
      }
      for (final CFNode node : newNode.getDownwardNodes()) 
      {
         updater.addRepaintLevel(node.getLevel());
         marked.put(node, marked.containsKey(node) ? marked.get(node) : node.getState());
         node.setState(keepDeleted(node, VisualState.CHILD));
      }
      // Mark the upward edges as parent edges.
      for (final CFEdge newEdge : newNode.getUpwardEdges()) 
      {
         marked.put(newEdge, marked.containsKey(newEdge) ? marked.get(newEdge) : newEdge.getState());
         newEdge.setState(keepDeleted(newEdge, VisualState.PARENT));
      }
      // Mark the downward edges as child edges.
      for (final CFEdge newEdge : newNode.getDownwardEdges()) 
      {
         marked.put(newEdge, marked.containsKey(newEdge) ? marked.get(newEdge) : newEdge.getState());
         newEdge.setState(keepDeleted(newEdge, VisualState.CHILD));
      }
      // Update/disable graph expansion upwards/downwards depending on if the 
      // current node has already been expanded in that direction.
      enableAdaptor.sendEnableEvent(!newNode.hasExpandedDownwards(), Command.GRAPH_EXPAND_DOWNWARDS);
      enableAdaptor.sendEnableEvent(!newNode.hasExpandedUpwards(), Command.GRAPH_EXPAND_UPWARDS);
      enableAdaptor.sendEnableEvent(!newNode.hasExpandedDownwards() || !newNode.hasExpandedUpwards(), 
         Command.GRAPH_EXPAND_ALL);
      // The start node can only be changed to a node that is not already the start node.
      enableAdaptor.sendEnableEvent(!newNode.isStartNode(), Command.GRAPH_SET_START);
            
      displayAdaptor.sendStateEvent(marked);
      displayAdaptor.sendNodeActivatedEvent(newNode, activeOld);
   }
   
   /**
    * Adds an event listener that is notified when the graph is modified or the 
    * system state is altered.
    * 
    * @param listener 
    */
   public final void addEnableListener(final EnableListener listener) 
   {
      enableAdaptor.add(listener);
   }

   /**
    * Adds an event listener that is notified when the graph is modified.
    * 
    * @param listener 
    */
   public final void addGraphDisplayListener(final GraphDisplayListener listener) 
   {
      displayAdaptor.add(listener);
   }
   
   /*
    * Adds an event listener that is notified when the expansion monitor has 
    * changed and other events.
    */
   public final void addGraphMonitorListener(final GraphMonitorListener listener) 
   {
      monitorAdaptor.add(listener);
   }
   
   /**
    * Returns the graph to an empty state.
    * 
    */
   public final void clear() 
   {
      cfGraph.clear();
      size.reset();
      active = null;
      activeOld = null;
      selected.clear();
      deleted.clear();
      for (final StructureFilter filter : structureFilters) 
      {
         StructureFilter.releaseFilter(filter.getFilterMask());
      }
      structureFilters.clear();
      monitorAdaptor.sendGraphClearedEvent();
      displayAdaptor.sendGraphClearedEvent();
      // The commands that need a graph stay disabled until a graph exists again.
      enableAdaptor.sendEnableClearGraphEvent();
      enableAdaptor.sendEnableEvent(false, Command.DIALOG_GENERATED, Command.DIALOG_NEIGHBOURS, 
         Command.GRAPH_EXPAND_UPWARDS, Command.GRAPH_EXPAND_DOWNWARDS, Command.GRAPH_UNDELETE_NODES);
   }
   
   /**
    * Deactivates the current active edge, if any. The method resets the status of the edge and 
    * also marks the up- and down nodes as unused. If there is no active edge, this should do 
    * nothing. Additionally updates bounds for posterior repaint.
    * 
    * @return A map containing the changed items and their old states.
    */
   private Map<CFItem, VisualState> deactivateEdge() 
   {
      final Map<CFItem, VisualState> changed = new TreeMap<CFItem, VisualState>();
      if (!(active instanceof CFEdge)) 
      {
         return changed;
      }
      final CFEdge oldEdge = (CFEdge) active;
      changed.put(oldEdge, oldEdge.getState());
      oldEdge.setState(restState(oldEdge));
      final CFNode downwardNode = oldEdge.getDownwardNode();
      changed.put(downwardNode, downwardNode.getState());
      downwardNode.setState(restState(downwardNode));
      final CFNode upwardNode = oldEdge.getUpwardNode();
      changed.put(upwardNode, upwardNode.getState());
      upwardNode.setState(restState(upwardNode));
      updater.addRepaintLevel(oldEdge.getDownwardNode().getLevel());
      updater.addRepaintLevel(oldEdge.getUpwardNode().getLevel());
      // activeOld keeps the item deactivated last; it is passed to listeners as the previous item
      // of the next activation.
      activeOld = active;
      active = null;
      return changed;
   }
   
   /**
    * Deactivates the current active node, if any. The method resets the status of the nodes and 
    * also marks neighboring nodes as unused. If there is no active node, this should do nothing.
    * Also updates bounds for later repaint. 
    * 
    * @return A map containing the changed items and their old states.
    */
   private Map<CFItem, VisualState> deactivateNode() 
   {
      final Map<CFItem, VisualState> changed = new TreeMap<CFItem, VisualState>();
      if (!(active instanceof CFNode)) 
      {
         return changed;
      }
      final CFNode oldNode = (CFNode) active;
      changed.put(oldNode, oldNode.getState());
      oldNode.setState(restState(oldNode));
      updater.addRepaintLevel(oldNode.getLevel());
      
      for (final CFNode node : oldNode.getUpwardNodes()) 
      {
         updater.addRepaintLevel(node.getLevel());
         changed.put(node, node.getState());
         node.setState(restState(node));
      }
      for (final CFNode node : oldNode.getDownwardNodes()) 
      {
         updater.addRepaintLevel(node.getLevel());
         changed.put(node, node.getState());
         node.setState(restState(node));
      }
      for (final CFEdge oldEdge : oldNode.getUpwardEdges()) 
      {
         changed.put(oldEdge, oldEdge.getState());
         oldEdge.setState(restState(oldEdge));
      }
      for (final CFEdge oldEdge : oldNode.getDownwardEdges()) 
      {
         changed.put(oldEdge, oldEdge.getState());
         oldEdge.setState(restState(oldEdge));
      }
      activeOld = active;
      active = null;
      enableAdaptor.sendEnableEvent(false, Command.GRAPH_SET_START, 
         Command.GRAPH_EXPAND_UPWARDS, Command.GRAPH_EXPAND_DOWNWARDS, Command.GRAPH_SET_START);
      // Unlike deactivateEdge, this sends its own state and null-activation events. When called
      // from activateNode, listeners see the reset map first and then the merged one.
      displayAdaptor.sendStateEvent(changed);
      displayAdaptor.sendNodeActivatedEvent(null, activeOld);
      return changed;
   }

   /**
    * Draws the bounding box of the graph to the given graphics object.
    *
    * @param g The 2D graphics object to draw the box to.
    * @param prefs Object containing the current paint preferences.
    * @param affine Transform to apply to the box before drawing.
    * @param visible Bounds of the visible graph on this layer.
    */
   public final void drawGraphBoundingBox(final Graphics2D g, final PaintPreferences prefs, 
      final AffineTransform affine, final Rectangle2D visible) 
   {
      g.transform(affine);
      g.setColor(Color.RED);
      g.draw(getBounds());
      try 
      {
         g.transform(affine.createInverse());
      }
      catch (final NoninvertibleTransformException e) 
      {
         // We don't care if this happens.
      }
   }

   /**
    * Draws the node and edge shapes in the graph to the given graphics object.
    *
    * @param g The 2D graphics object to draw the node and edge shapes to.
    * @param prefs Object containing the current paint preferences.
    * @param affine Transform to apply to objects before drawing.
    * @param visible Bounds of the visible graph on this layer.
    */
   public final void drawGraphShapes(final Graphics2D g, final PaintPreferences prefs, 
      final AffineTransform affine, final Rectangle2D visible) 
   {
      final NodeDesignerFactory  nodeDesigner = cfGraph.getNodeDesignerFactory();
      final EdgeDesignerFactory edgeDesigner = cfGraph.getEdgeDesignerFactory();
      final NodeDesignerFactory.NodePainter nodePainter = 
         (NodeDesignerFactory.NodePainter) nodeDesigner.getPainter(g, prefs);
      final EdgeDesignerFactory.EdgePainter edgePainter = 
         (EdgeDesignerFactory.EdgePainter) edgeDesigner.getPainter(g, prefs);
      Point2D origin;
      boolean path;
      // The transform is undone by applying its inverse. If it cannot be inverted, g keeps the
      // applied transform.
      g.transform(affine);
      {
         for (final CFNode node : cfGraph.getNodes()) 
         {
            origin = node.getLocation2D();
            // Edge nodes are never drawn themselves, but their downward edges still are.
            path = !node.isHidden() && node.getDesigner().intersects(visible) && !(node instanceof CFEdgeNode);
            
            // Shadows go first and nodes last, so each node paints over its own edges.
            if (path && prefs.getBoolean("decorate.Shadow") && PreferenceManager.local(winID).graph.markShadows.get()) 
            {
               nodePainter.drawShadow(node);
            }
            
            // Each edge is drawn once, from its upward node's downward list.
            for (final CFEdge edge : node.getDownwardEdges()) 
            {
               if (!edge.isHidden() && !edge.isDeleted() && edge.getDesigner().intersects(visible)) 
               {
                  edgePainter.draw(edge, edge.getUpwardNode().getLocation2D(), edge.getDownwardNode().getLocation2D());
               }
            }
            if (path) 
            {
               nodePainter.draw(node, origin);
            }
         }
      }
      try 
      {
         g.transform(affine.createInverse());
      }
      catch (final NoninvertibleTransformException e) 
      {
         // We don't care if this happens.
      }
   }
   
   /**
    * Draws the group shapes in the graph. No group shapes are drawn yet; only 
    * the transform is applied and reverted.
    * 
    * @param g
    * @param prefs
    * @param affine
    * @param visible
    */
   public final void drawGroupShapes(final Graphics2D g, final PaintPreferences prefs, 
      final AffineTransform affine, final Rectangle2D visible) 
   {
      g.transform(affine);
      try 
      {
         g.transform(affine.createInverse());
      }
      catch (final NoninvertibleTransformException e) 
      {
         // We don't care if this happens.
      }
   }
   
   /**
    * Draws level representations for this graph.
    *
    * @param g The 2D graphics object to draw the node and edge shapes to.
    * @param prefs Object containing the current paint preferences.
    * @param affine Transform to apply to objects before drawing.
    */
   public final void drawLevelShapes(final Graphics2D g, final PaintPreferences prefs, 
      final AffineTransform affine) 
   {
      drawLevelShapes(g, prefs, affine, null);
   }
   
   /**
    * Draws the level representations of this graph that lie within the given bounds.
    *
    * @param g The 2D graphics object to draw the node and edge shapes to.
    * @param prefs Object containing the current paint preferences.
    * @param affine Transform to apply to objects before drawing.
    * @param visible Bounds of the visible graph, or null for all levels.
    */
   public final void drawLevelShapes(final Graphics2D g, final PaintPreferences prefs, 
      final AffineTransform affine, final Rectangle2D visible) 
   {
      final LevelDesignerFactory.LevelPainter painter = 
         (LevelDesignerFactory.LevelPainter) cfGraph.getLevelDesignerFactory().getPainter(g, prefs);
      // Starts at -Float.MAX_VALUE so the first visible level is never skipped.
      float viewYOld = -Float.MAX_VALUE;
      float viewY;
      boolean skip;
      for (final CFLevel level : getGraph().getDownwardLevels()) 
      {
         if (level.isHidden() || level.isDeleted() || (visible != null 
            && (level.getY() - level.getDY() > visible.getMaxY() 
               || level.getY() - level.getDY() + level.getH() < visible.getMinY()))) 
         {
            continue;
         }
         // Maps the level's graph Y into view space using only the translate and scale parts of
         // the transform.
         viewY = (float) (affine.getTranslateY() + affine.getScaleY() * level.getY());
         // A level label is drawn with skip set when its view Y is less than 14 below the last
         // label drawn without skip. viewYOld advances only for those labels. Example: labels at
         // 0, 10, 20 give 0 drawn, 10 skipped, 20 drawn (20 - 0 = 20).
         skip = viewY - viewYOld < 14;
         painter.draw(level, viewY, skip);
         viewYOld = skip ? viewYOld : viewY;
      }

   }
   
   @Override
   protected final void finalize() throws Throwable 
   {
      clear();
      notation = null;
      charset = null;
      super.finalize();
   }
      
   /**
    * Returns the current active object, either the current edge or node.
    * 
    * @return The active object.
    */
   public final CFItem getActive() 
   {
      return active;
   }
   
   /**
    * Returns the bounding rectangle of this graph canvas. 
    * 
    * @return Bounding rectangle for this canvas.
    */
   public final Rectangle2D getBounds() 
   {
      return new Rectangle2D.Float(size.getMinX(), size.getMinY(), size.getWidth(), size.getHeight());
   }
   
   /**
    * Returns the CFEdge at the given point, if any. Only edges incident to a node on the level 
    * at the point are found.
    * 
    * @param point The point to search for an edge at.
    * @return A graph edge at the point or null if no such edge exists.
    */
   public final CFEdge getCFEdge(final Point2D point) 
   {
      final CFLevel level = getLevelInRange((float) point.getY());
      if (level == null) 
      {
         return null;
      }
      for (final CFNode node : level.getNodes()) 
      {
         for (final CFEdge edge : node.getUpwardEdges()) 
         {
            if (!edge.isHidden() && edge.getDesigner().isWithinClickBounds(point)) 
            {
               return edge;
            }
         }
         for (final CFEdge edge : node.getDownwardEdges()) 
         {
            if (!edge.isHidden() && edge.getDesigner().isWithinClickBounds(point)) 
            {
               return edge;
            }
         }
      }
      return null;
   }
   
   /**
    * Returns the CFNode at the given point, if any.
    * 
    * @param point The point to search for a node at.
    * @return A graph node at the point or null if no such node exists.
    */
   public final CFNode getCFNode(final Point2D point) 
   {
      // A node's expand controls lie outside its level's band, so every level is searched.
      for (final CFLevel level : getGraph().getDownwardLevels()) 
      {
         for (final CFNode node : level.getNodes()) 
         {
            if (!node.isHidden() && node.getDesigner().isWithinClickBounds(point)) 
            {
               return node;
            }
         }
      }
      return null;
   }
   
   /**
    * Returns the CFItem at the given point, if any. This is done by trying to 
    * find if we are within a level bound.
    * 
    * @param point The point to search for an item at.
    * @return A graph node or edge at the point or null if no such item exists.
    */
   public final CFItem getCFItem(final Point2D point) 
   {
      CFLevel level = getLevelInRange((float) point.getY());
      if (level == null) 
      {
         return null;
      }

      // Each node is tested before its edges. Only edges incident to a node on the level at the
      // point are found.
      for (final CFNode node : level.getNodes()) 
      {
         if (!node.isHidden() && node.getDesigner().isWithinClickBounds(point)) 
         {
            return node;
         }
         for (final CFEdge edge : node.getUpwardEdges()) 
         {
            if (!edge.isHidden() && edge.getDesigner().isWithinClickBounds(point)) 
            {
               return edge;
            }
         }
         for (final CFEdge edge : node.getDownwardEdges()) 
         {
            if (!edge.isHidden() && edge.getDesigner().isWithinClickBounds(point)) 
            {
               return edge;
            }
         }
      }
      return null;

   }

   /**
   * The getter for the current underlying data for this graph.
   * 
   * @return The data model for this graph.
   */
   public final CFGraph getGraph() 
   {
      return cfGraph;
   }
   
   /**
    * Returns the level for which the given Y coordinate is within its 
    * top and lower bounds.
    * 
    * @param y The Y to search within a level range.
    * @return If the coordinate is within a level range, returns a level and 
    *         otherwise null.
    */
   final CFLevel getLevelInRange(final float y) 
   {
      CFLevel best = null;
      // tops are compared with y >= newTop, so the last level in the downward order whose top is
      // at or above y wins. The second test moves bottom down to the next level's top, so a gap
      // below a level counts as part of that level. Example: A spans 0..50 and B spans 80..130.
      // Then y = 60 gives A, y = 140 gives null, and y = -10 gives null because top stays at
      // Float.MAX_VALUE.
      float top = Float.MAX_VALUE, bottom = Float.MIN_VALUE, newTop, newBottom;
      for (final CFLevel level : getGraph().getDownwardLevels()) 
      {
         newTop = level.getY() - level.getDY();
         newBottom = newTop + level.getH();
         if (y >= newTop) 
         {
            top = newTop;
            bottom = newBottom;
            best = level;
         }
         if (y < newTop && y > bottom) 
         {
            bottom = newTop;
         }
      }
      return (y >= top && y < bottom) ? best : null;
   }

   /**
    * Returns the label of the expander of this graph.
    * 
    * @return The expander name, or an empty string when there is no graph.
    */
   public final String getExpanderName() 
   {
      if (cfGraph.getExpander() == null) 
      {
         return "";
      }
      return cfGraph.getExpander().getLabel();
   }
   
   /**
    * Returns the selected structure nodes, each mapped to itself.
    * 
    * @return The selected nodes.
    */
   public final Map<CFStructureNode, CFStructureNode> getSelected() 
   {
      return selected;
   }
   
   /**
    * The getter for a name describing this graph based on the underlying 
    * setup.
    * 
    * @return The label of the setup of the graph.
    */
   public final String getSetupName() 
   {
      if (cfGraph.getSetup() == null) 
      {
         // No setup is set before a graph is created, so the name is then empty.
         return "";
      }
      return cfGraph.getSetup().getLabel();
   }
   
   /**
    * Returns the bounds of the visible part of the graph: the levels that are neither hidden 
    * nor deleted, and the horizontal bounds of the nodes. The bounds are in graph coordinates, 
    * so they are the same for every page orientation.
    * 
    * @param orientation The orientation of the page the bounds are printed on.
    * @return The bounds of the visible graph.
    */
   public final Rectangle2D getVisibleBounds(final int orientation) 
   {
      float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
      for (final CFLevel level : getGraph().getDownwardLevels()) 
      {
         if (!level.isHidden() && !level.isDeleted()) 
         {
            minY = Math.min(minY, level.getY() - level.getDY());
            maxY = Math.max(maxY, level.getY() - level.getDY() + level.getH());
         }
      }
      if (minY > maxY) 
      {
         return getBounds();
      }
      return new Rectangle2D.Float(size.getMinX(), minY, size.getWidth(), maxY - minY);
   }
   
   /**
    * Returns the ID of the window this graph belongs to.
    * 
    * @return The window ID.
    */
   public final WindowID getWindowID() 
   {
      return winID;
   }

   /*
    * This method fulfills the listener interface implemented to react on
    * activate edge requests from the user. Only activates the new edge if it 
    * is different from the previous active item.
    * 
    * @param newEdge The edge we want to activate.
    */
   public final void graphActivateEdge(final CFEdge newEdge) 
   {
      activateEdge(newEdge);
      updater.validate();
   }
   
   /*
    * This method fulfills the listener interface implemented to react on
    * activate node requests from the user. Only activates the new node if it 
    * is different from the previous active item.
    * 
    * @param newNode The item we want to activate.
    */
   public final void graphActivateNode(final CFNode newNode) 
   {
      activateNode(newNode);
      updater.validate();
   }
   
   /*
    * This method fulfills the listener interface implemented to react on
    * delete edge requests. The edge is deleted, and so are the nodes no longer 
    * connected to the start node.
    * 
    * @param edge The edge that was requested to be deleted.
    */
   public final void graphDeleteEdge(final CFEdge edge) 
   {
      deleteItems(Collections.singletonList(edge));
   }
   
   /*
    * Specifies an empty fulfillment of a listener that is supposed to handle
    * delete groups requests.
    * 
    * @param group The group that was requested to be deleted.
    */
   public final void graphDeleteGroup(final CFGroup group) 
   {
      // A group holds no items, so there is nothing to delete.
   }
   
   /*
    * This method fulfills the listener interface implemented to react on
    * delete node requests. The node will be removed from the structure
    * including incident edges, and nodes no longer connected to the start 
    * node are removed as well.
    * 
    * @param node The node we want to delete, or null for the active node.
    * 
    * @note If the node is the start node, the call has no effect.
    */
   public final void graphDeleteNode(CFNode node) 
   {
      if (node == null) 
      {
         if (active == null || !(active instanceof CFStructureNode)) 
         {
            return;
         }
         node = (CFStructureNode) active;
      }
      
      // The start node is never deleted; reachability for the later cleanup is measured from it.
      if (node.isStartNode()) 
      {
         return;
      }
      expansion.deleteNode(node);
   }
   
   /*
    * This method fulfills the listener interface implemented to react on
    * end recursion events. The running expansion stops after the node it is 
    * expanding.
    */
   public final void graphEndRecursion() 
   {
      if (expansionMonitor != null) 
      {
         expansionMonitor.halt();
      }
   }
   
   /*
    * Notifies that all structure nodes in the graph should be expanded 
    * recursively in both directions.
    * 
    * @param node The node the expansion is started from, or null for the active node.
    * @param recursive
    * 
    * @note If the argument is null and no structure node is active, the call has no effect.
    */
   public final <T extends Structure<T>> void graphExpandAll(
      CFStructureNode<T> node, final boolean recursive) 
   {  
      if (node == null) 
      {
         if (active == null || !(active instanceof CFStructureNode)) 
         {
            return;
         }
         node = (CFStructureNode<T>) active;
      }
      try 
      {
         expansion.expandAll(node);
      }
      catch (final ConcurrentModificationException cme) 
      {
         Application.warning(winID, "Already expaning", "Please wait.");
      }
   }
   
   /*
    * This method fulfills the listener interface implemented to react on
    * expand node events. The graph can expand downwards only from structure 
    * nodes.
    * 
    * @param node The node we want to expand, or null for the active node.
    * @param recursive
    * 
    * @note If the argument is null and no structure node is active, the call has no effect.
    */
   public final <T extends Structure<T>> void graphExpandDownwards(
      CFStructureNode<T> node, final boolean recursive)
   {
      if (node == null) 
      {
         if (active == null || !(active instanceof CFStructureNode)) 
         {
            return;
         }
         node = (CFStructureNode) active;
      }
      try 
      {
         // Argument order is upwards, downwards: this expands downwards only.
         expansion.expandNode(node, false, true, recursive);
      }
      catch (final ConcurrentModificationException cme) 
      {
         Application.warning(winID, "Already expaning", "Please wait.");
      }
   }
   
   /**
    * This method fulfills the listener interface implemented to react on
    * expand node events. Only structure nodes can be expanded.
    * 
    * @param node           The node we want to expand, or null for the active node.
    * @param recursive      If the graph should be expanded recursively.
    * 
    * @note If the argument is null and no structure node is active, the call has no effect.
    */
   public final <T extends Structure<T>> void graphExpandUpwards(
      CFStructureNode<T> node, final boolean recursive)
   {
      if (node == null) 
      {
         if (active == null || !(active instanceof CFStructureNode)) 
         {
            return;
         }
         node = (CFStructureNode) active;
      }
      try 
      {
         // Argument order is upwards, downwards: this expands upwards only.
         expansion.expandNode(node, true, false, recursive);
      }
      catch (final ConcurrentModificationException cme) 
      {
         Application.warning(winID, "Already expaning", "Please wait.");
      }
   }
   
   /*
    * This method fulfills the listener interface implemented to react on
    * move node events. The node is moved horizontally to the new position.
    * 
    * @param node The node we want to move.
    * @param newX The new x position of the node.
    */
   public final void graphMoveNode(final CFNode node, final float newX) 
   {
      final float oldX = node.getDesigner().getX();
      // Exact float comparison; an unchanged x sends no event and does no repaint.
      if (oldX != newX) 
      {
         node.getDesigner().setX(newX);
         updater.addRepaintLevel(node.getLevel());
         size.checkHorizontalPosition(node);
         updater.validate();
         displayAdaptor.sendNodeMovedEvent(node, oldX);
      }
   }
   
   /*
    * This method fulfills the listener interface implemented to react on
    * create new graph events. Now, we try to create a new graph based on the
    * structure we have and the expander that has been set.
    * 
    * @param structure
    * @param expander
    * @param signature The setup that the expander belongs to.
    */
   public final <T extends Structure<T>> void graphNew(
      final T structure, final Expander<T> expander, final SetupSignature signature)
   {
      clear();
      // As when a graph is read from a file, the filters are initialised and the expander loaded
      // before it is set.
      expander.initializeFilters();
      expander.load();
      cfGraph.setExpander(expander);
      cfGraph.setSetup(signature);

      // Create the start node and its level.
      final int problemSize = structure.cod(expander.getStrata(), expander.getSizeParameters());
      CFLevel startLevel = new CFLevel(cfGraph, problemSize);
      CFStructureNode<T> start = new CFStructureNode<T>(structure, startLevel, 1);
      start.setIsStart(true);
      start.setIsRoot(!expander.hasUpwardStructures(structure));
      start.setIsLeaf(!expander.hasDownwardStructures(structure));
      // Directions without structures count as already expanded, so their commands come up
      // disabled.
      start.setExpandedUpwards(start.isRoot());
      start.setExpandedDownwards(start.isLeaf());

      // Monitor listeners learn of the new graph before its first level and node are added.
      monitorAdaptor.sendNewGraphEvent(expander.getStrata(), cfGraph.getProblemSize());
      // Display listeners center the new graph horizontally when its first size arrives.
      displayAdaptor.sendGraphNewEvent();
      start.setMathString(charset, notation, PreferenceManager.local(winID).graph.paramNotation.get());
      
      // Actually, add the start node to the graph layers.
      expansion.addLevel(startLevel);
      expansion.addNode(start);
      filterNode(start);
      
      // Now, update the representation of the current graph.
      updater.addNewLevel(startLevel, null);
      updater.addNewNode(start, null);
      updater.addRepaintLevel(startLevel);
      updater.addUpdateLevel(startLevel);
      // Layout is computed and flushed before activation, so the activation events refer to a
      // laid-out node.
      updater.reposition();
      updater.validate();
      
      
      // Activate the start node and notify listeners.
      activateNode(start);
      enableAdaptor.sendEnableEvent(true, Command.DIALOG_GRAPH_SAVE, 
         Command.GRAPH_EXPAND_ALL,
         Command.DIALOG_PRINT, Command.GRAPH_ZOOM_TO_FIT);
      sendEnableGraphEvent();
   
      // Asks the VM to collect the discarded graph and run pending finalizers; neither call forces
      // it.
      System.gc();
      System.runFinalization();
   }

   /*
    * This method fulfills the listener interface implemented to react on
    *  new designer events.
    * 
    * @param factory Can be node/edge/level designer.
    */
   public final void graphNewDesigner(final DesignerFactory<?> factory) 
   {
      // Checked only when assertions are enabled; a null factory otherwise fails at
      // getDesignerType.
      assert factory != null;
      switch (factory.getDesignerType()) 
      {
      case LEVEL_DESIGNER:
         cfGraph.setLevelDesignerFactory((LevelDesignerFactory) factory);
         break;
      case NODE_DESIGNER:
         cfGraph.setNodeDesignerFactory((NodeDesignerFactory) factory);
         break;
      case EDGE_DESIGNER:
         cfGraph.setEdgeDesignerFactory((EdgeDesignerFactory) factory);
         break;
      default:
         break;
      }
      // All designers are rebuilt, whichever factory changed.
      updater.updateDesigners();
      displayAdaptor.sendDesignerEvent(factory);
   }
   
   
   /**
    * This method fulfills the listener interface implemented to react on
    * new structure filters. The filter is applied to all nodes.
    * 
    * @param filter The structure filter to add.
    */
   public final void graphAddStructureFilter(final StructureFilter filter) 
   {
      structureFilters.add(filter);
      applyFilters();
   }
   
   /**
    * Activates the closest node in the direction of an arrow command. From a structure node 
    * this is the closest upward or downward neighbour, or the closest node to the left or right 
    * on the same level; from an edge it is the upward or downward node. Without an active item 
    * the start node is activated.
    * 
    * @param command GRAPH_ACTIVATE_UP, GRAPH_ACTIVATE_DOWN, GRAPH_ACTIVATE_LEFT or 
    *        GRAPH_ACTIVATE_RIGHT.
    */
   public final void graphChangeActiveNode(final Command command) 
   {
      CFNode next = null;
      if (active instanceof CFStructureNode) 
      {
         final CFStructureNode<?> node = (CFStructureNode<?>) active;
         switch (command) 
         {
         case GRAPH_ACTIVATE_UP:
            next = node.getClosestUpwardNode();
            break;
         case GRAPH_ACTIVATE_DOWN:
            next = node.getClosestDownwardNode();
            break;
         case GRAPH_ACTIVATE_LEFT:
            next = node.getClosestLeftNode();
            break;
         case GRAPH_ACTIVATE_RIGHT:
            next = node.getClosestRightNode();
            break;
         default:
            break;
         }
      }
      else if (active instanceof CFEdge) 
      {
         if (command == Command.GRAPH_ACTIVATE_UP) 
         {
            next = ((CFEdge) active).getUpwardNode();
         }
         else if (command == Command.GRAPH_ACTIVATE_DOWN) 
         {
            next = ((CFEdge) active).getDownwardNode();
         }
      }
      else 
      {
         next = cfGraph.getStartNode();
      }
      if (next != null && !next.isDeleted()) 
      {
         activateNode(next);
         updater.validate();
      }
   }
   
   /**
    * This method fulfills the listener interface implemented to react on
    * delete filtered nodes requests. The nodes hidden or marked by the filters 
    * are deleted, and so are the nodes no longer connected to the start node.
    * 
    * @param command GRAPH_DELETE_HIDDEN_NODE or GRAPH_DELETE_MARKED_NODE.
    */
   public final void graphDeleteFilterNodes(final Command command) 
   {
      final VisualFilterState state = command == Command.GRAPH_DELETE_HIDDEN_NODE ? 
         VisualFilterState.HIDDEN : VisualFilterState.MARKED;
      final List<CFItem> nodes = new ArrayList<CFItem>();
      for (final CFStructureNode<?> node : getStructureNodes()) 
      {
         if (node.getFilterState() == state) 
         {
            nodes.add(node);
         }
      }
      deleteItems(nodes);
   }
   
   /**
    * This method fulfills the listener interface implemented to react on
    * delete selected nodes requests. Without a selection the active structure 
    * node is deleted. Nodes no longer connected to the start node are deleted 
    * as well.
    */
   public final void graphDeleteNodes() 
   {
      final List<CFItem> nodes = new ArrayList<CFItem>(selected.keySet());
      if (nodes.isEmpty() && active instanceof CFStructureNode) 
      {
         nodes.add(active);
      }
      deleteItems(nodes);
   }
   
   /**
    * This method fulfills the listener interface implemented to react on
    * remove structure filter requests.
    * 
    * @param id The mask of the filter to remove.
    */
   public final void graphRemoveStructureFilter(final short id) 
   {
      structureFilters.remove(getFilter(id));
      StructureFilter.releaseFilter(id);
      applyFilters();
   }
   
   /**
    * This method fulfills the listener interface implemented to react on
    * repaint requests. The layout of the graph is computed again and redrawn.
    */
   public final void graphRepaint() 
   {
      updater.updateLayout();
   }
   
   /**
    * This method fulfills the listener interface implemented to react on
    * select requests.
    * 
    * @param command GRAPH_SELECT_ALL, GRAPH_SELECT_NONE, GRAPH_SELECT_ABOVE (the nodes covering 
    *        the active and the selected nodes), GRAPH_SELECT_BELOW (the nodes they cover), 
    *        GRAPH_SELECT_MARKED or GRAPH_SELECT_INVERT.
    */
   public final void graphSelectNodes(final Command command) 
   {
      final Map<CFItem, VisualState> changed = new TreeMap<CFItem, VisualState>();
      switch (command) 
      {
      case GRAPH_SELECT_ALL:
         for (final CFStructureNode<?> node : getStructureNodes()) 
         {
            select(node, true, changed);
         }
         break;
      case GRAPH_SELECT_NONE:
         for (final CFStructureNode<?> node : new ArrayList<CFStructureNode>(selected.keySet())) 
         {
            select(node, false, changed);
         }
         break;
      case GRAPH_SELECT_ABOVE:
      case GRAPH_SELECT_BELOW:
         final Queue<CFNode> queue = new LinkedList<CFNode>(selected.keySet());
         if (active instanceof CFStructureNode) 
         {
            queue.add((CFNode) active);
         }
         while (!queue.isEmpty()) 
         {
            final CFNode node = queue.poll();
            for (final CFNode next : command == Command.GRAPH_SELECT_ABOVE ? 
               node.getUpwardNodes() : node.getDownwardNodes()) 
            {
               if (next instanceof CFStructureNode && !next.isDeleted() && !selected.containsKey(next)) 
               {
                  select((CFStructureNode<?>) next, true, changed);
                  queue.add(next);
               }
            }
         }
         break;
      case GRAPH_SELECT_MARKED:
         for (final CFStructureNode<?> node : getStructureNodes()) 
         {
            if (node.getFilterState() == VisualFilterState.MARKED) 
            {
               select(node, true, changed);
            }
         }
         break;
      case GRAPH_SELECT_INVERT:
         for (final CFStructureNode<?> node : getStructureNodes()) 
         {
            select(node, !selected.containsKey(node), changed);
         }
         break;
      default:
         break;
      }
      displayAdaptor.sendStateEvent(changed);
      displayAdaptor.sendGraphUpdateEvent();
   }
   
   /**
    * This method fulfills the listener interface implemented to react on
    * select node requests. A selected node is deselected, others are selected.
    * 
    * @param node The node to select or deselect.
    */
   public final void graphSelectNode(final CFStructureNode<?> node) 
   {
      final Map<CFItem, VisualState> changed = new TreeMap<CFItem, VisualState>();
      select(node, !selected.containsKey(node), changed);
      displayAdaptor.sendStateEvent(changed);
      displayAdaptor.sendGraphUpdateEvent();
   }
   
   /**
    * This method fulfills the listener interface implemented to react on
    * mark colour changes of a filter.
    * 
    * @param id The mask of the filter.
    * @param markColor The new colour of the nodes the filter marks.
    */
   public final void graphSetFilterMarkColor(final short id, final Color markColor) 
   {
      getFilter(id).setMarkColor(markColor);
      applyFilters();
   }
   
   /**
    * This method fulfills the listener interface implemented to react on
    * undelete requests. All deleted items are restored.
    */
   public final void graphUndeleteAllNodes() 
   {
      final List<CFItem> items = new LinkedList<CFItem>();
      while (!deleted.isEmpty()) 
      {
         items.addAll(deleted.removeLast());
      }
      undelete(items);
   }
   
   /**
    * This method fulfills the listener interface implemented to react on
    * undelete last requests. The items of the last delete are restored.
    */
   public final void graphUndeleteLastNode() 
   {
      if (!deleted.isEmpty()) 
      {
         undelete(deleted.removeLast());
      }
   }
   
   /**
    * This method fulfills the listener interface implemented to react on
    * filter state changes.
    * 
    * @param id The mask of the filter.
    * @param vfs The new state of the filter.
    */
   public final void graphUpdateFilter(final short id, final VisualFilterState vfs) 
   {
      getFilter(id).setFilterState(vfs);
      applyFilters();
   }
   
   /**
    * This method fulfills the listener interface implemented to react on
    * update nodes requests: the strings of all nodes and edges are built again 
    * in the current notation and the layout is redrawn.
    */
   public final void graphUpdateNodes() 
   {
      updateStrings();
      updater.updateLayout();
   }
   
   /**
    * This method fulfills the listener interface implemented to react on
    * structure filter changes. Each part that is null is left as it is.
    * 
    * @param id The mask of the filter.
    * @param rel The new relation, or null.
    * @param field The new value, or null.
    * @param condition The new condition, or null.
    */
   public final void graphUpdateStructureFilter(final short id, final StructureFilter.Relation rel, 
      final String field, final Condition condition) 
   {
      final StructureFilter filter = (StructureFilter) getFilter(id);
      if (rel != null) 
      {
         filter.setRelation(rel);
      }
      if (field != null) 
      {
         filter.setValue(field);
      }
      if (condition != null) 
      {
         filter.setCondition(condition);
      }
      applyFilters();
   }
   
   /**
    * This method fulfills the listener interface implemented to react on set graph start 
    * requests. New start nodes can only be created for structure nodes and not others. After 
    * we have changed the start node selection, listeners interested in this operation will get 
    * informed as well.
    * 
    * @note If the active item is not a structure node or already the start node, the call has 
    *       no effect.
    */
   public final void graphSetActiveAsStartNode() 
   {
      if (!(active instanceof CFStructureNode)) 
      {
         return;
      }
      CFStructureNode<?> node = (CFStructureNode<?>) active;
      if (node.isStartNode()) 
      {
         return;
      }
      setAsStartNode(node);
      // Designers build the start shape in update, so the new start node gets its mark.
      node.getDesigner().update();
      enableAdaptor.sendEnableEvent(false, Command.GRAPH_SET_START);
      // Vertical layout is anchored at the start level, so levels are restacked around the new
      // start.
      updater.reposition();
      updater.validate();
      displayAdaptor.sendGraphUpdateEvent();
   }
   
   /**
    * Returns true if this graph has not been added any nodes.
    * 
    * @return True if the structure contains no nodes.
    */
   public final boolean isEmpty() 
   {
      return cfGraph.isEmpty();
   }

   /**
    * Reads a graph in SGX format from the given data stream and transfers its 
    * contents to this data model.
    * 
    * @param stream The input stream containing a SGX graph.
    * @throws IOException if the data stream could not be read successfully.
    * @throws SGXException if the SGX format for reading could not be used with 
    *         the data.
    */
   public final void read(final InputStream stream) throws IOException, SGXException 
   {
      try 
      {
         final SGXGraphReader reader = new SGXGraphReader(winID, stream);
         // Any failure other than SGXException, including an IOException from the reader, is
         // wrapped in an SGXException.
         setNewGraph(reader.getGraph());
      }
      catch (final SGXException e) 
      {
         throw e;
      }
      catch (final Exception e) 
      {
         throw new SGXException(e);
      }
   }
   
   /**
    * Removes a previously registered request listener.
    * 
    * @param listener The listener to stop receiving events.
    */
   public final void removeEnableListener(final EnableListener listener) 
   {
      enableAdaptor.remove(listener);
   }
   
   /**
    * Removes a previously registered listener.
    * 
    * @param listener The listener to stop receiving events.
    */
   public final void removeGraphDisplayListener(final GraphDisplayListener listener) 
   {
      displayAdaptor.remove(listener);
   }
   
   /**
    * Removes a previously registered request listener.
    * 
    * @param listener The listener to stop receiving events.
    */
   public final void removeGraphMonitorListener(final GraphMonitorListener listener) 
   {
      monitorAdaptor.remove(listener);
   }
   
   /**
    * Marks item as the new start node for the graph and notifies the 
    * monitor listeners.
    * 
    * @param item The item we mark as the new start node.
    */
   final void setAsStartNode(final CFStructureNode<?> item) 
   {
      cfGraph.setAsStartNode(item);
      // Listeners receive the start node as the graph reports it after the change.
      monitorAdaptor.sendNewStartEvent(cfGraph.getStartNode());
   }
   
   /*
    * Refreshes the current MathML strings of all entities in this graph so 
    * that they match the new charset.
    *  
    * @param newCharset The charset to use for this graph.
    */
   public final void setCharset(final Charset newCharset) 
   {
      this.charset = newCharset;
      updateStrings();
   }
   
   /*
    * Sets the data for a newly read graph. The new graph will be repainted 
    * and drawn.
    * 
    * @param newGraph The graph to set as the current one.
    */
   public final void setNewGraph(final CFGraph newGraph) 
   {
      // clear() runs on the old graph before it is replaced, so listeners get cleared events
      // first.
      clear();
      cfGraph = newGraph;
      // Reading a file sets the notation of the window without events.
      notation = PreferenceManager.local(winID).graph.notation.get();
      updateStrings();
      
      monitorAdaptor.sendNewGraphEvent(cfGraph.getStrata(), cfGraph.getProblemSize());
      displayAdaptor.sendGraphNewEvent();
      // Replays the loaded content to monitor listeners as one non-recursive expansion, bracketed
      // by start and end events.
      monitorAdaptor.sendExpansionStartEvent(false);
      
      for (final CFLevel level : newGraph.getDownwardLevels()) 
      {
         monitorAdaptor.sendLevelEvent(level, CollectionAction.ADD);
      }
      
      for (final CFNode node : newGraph.getNodes()) 
      {
         monitorAdaptor.sendNodeEvent(node, CollectionAction.ADD);
      }
      for (final CFEdge edge : newGraph.getEdges()) 
      {
         monitorAdaptor.sendEdgeEvent(edge, CollectionAction.ADD);
      }
      
      monitorAdaptor.sendExpansionEndEvent();
      
      // Add stuff to the updater in order to transform and show the graph data.
      for (final CFLevel level : newGraph.getDownwardLevels()) 
      {
         // Every loaded level is reported relative to the first level, and every node relative to
         // the start node.
         updater.addNewLevel(level, cfGraph.getFirstLevel());
      }
      
      final CFStructureNode<?> start = cfGraph.getStartNode();
      for (final CFNode node : newGraph.getNodes()) 
      {
         updater.addNewNode(node, start);
      }
      for (final CFEdge edge : newGraph.getEdges()) 
      {
         updater.addNewEdge(edge);
      }
      // Horizontal bounds come from the loaded node positions before layout recomputes them.
      size.checkPositions();
      updater.updateLayout();
      size.validate();
      updater.reposition();
      updater.validate();
      displayAdaptor.sendDesignerEvent(cfGraph.getNodeDesignerFactory());      
      applyFilters();
      activateNode(cfGraph.getStartNode());
      updater.validate();
      enableAdaptor.sendEnableEvent(true, Command.DIALOG_GRAPH_SAVE, 
         Command.GRAPH_EXPAND_ALL, Command.DIALOG_PRINT, Command.GRAPH_ZOOM_TO_FIT);
      sendEnableGraphEvent();
   }
   
   /**
    * Changes the notation used for expressing structures in this graph.
    * 
    * @param newNotation The new notation to use.
    */
   public final void setNotation(final Notation newNotation) 
   {
      this.notation = newNotation;
      updateStrings();
      // String based node designers show the notation, so they need to be redrawn. 
      if (cfGraph.getNodeDesignerFactory() instanceof StringNodeDesignerFactory) 
      {
         // Other designers do not show the notation, so only string designers trigger a full
         // repaint.
         displayAdaptor.sendGraphUpdateEvent();
      }
   }
   
   /**
    * Updates all internal string representations of all entities in this graph 
    * so that they match the current charset and notation.
    * 
    * @throws IllegalStateException if no charset is set.
    */
   void updateStrings() 
   {
      if (charset == null) 
      {
         // finalize clears charset, so any string update after finalization throws here.
         throw new IllegalStateException("Missing charset");
      }
      for (final CFLevel level : getGraph().getDownwardLevels()) 
      {
         for (final CFNode node : level.getNodes()) 
         {
            node.setMathString(charset, notation, PreferenceManager.local(winID).graph.paramNotation.get());
            // Edges are reached only through their upward node's downward list, so each is updated
            // once.
            for (final CFEdge edge : node.getDownwardEdges()) 
            {
               edge.setMathString(charset, notation, PreferenceManager.local(winID).graph.paramNotation.get());
            }
         }
      }
   }
   
   /**
    * Saves the current graph to the given data stream 
    * in SGX file format.
    * 
    * @param stream The output stream where the graph is written.
    * @throws IOException if the data stream could not be written successfully.
    * @throws SGXException if the SGX format for writing could not be used with 
    *         the data.
    */
   public final void write(final OutputStream stream) throws IOException, SGXException
   {
      try 
      {
         final SGXGraphWriter writer = new SGXGraphWriter(winID);
         cfGraph.toXMLNode(writer);
         writer.write(stream);
      }
      catch (final Exception e) 
      {
         throw new SGXException(e);
      }
   }
   
   
   /**
    * Applies the filters to all nodes and edges and redraws the graph.
    */
   private void applyFilters() 
   {
      for (final CFNode node : cfGraph.getNodes()) 
      {
         if (node instanceof CFStructureNode) 
         {
            filterNode(node);
         }
      }
      for (final CFEdge edge : cfGraph.getEdges()) 
      {
         filterEdge(edge);
      }
      displayAdaptor.sendGraphUpdateEvent();
   }
   
   /**
    * Deletes the given nodes and edges, except the start node, and the nodes no longer 
    * connected to the start node. The edges of a deleted node and the levels left without 
    * items are deleted with it. The deleted items are kept for undeleting them.
    * 
    * @param items The nodes and edges to delete.
    */
   private void deleteItems(final Collection<? extends CFItem> items) 
   {
      final Map<CFItem, VisualState> changed = new TreeMap<CFItem, VisualState>();
      final List<CFItem> group = new LinkedList<CFItem>();
      final CFItem current = active;
      if (active instanceof CFNode) 
      {
         changed.putAll(deactivateNode());
      }
      else if (active instanceof CFEdge) 
      {
         changed.putAll(deactivateEdge());
      }
      for (final CFItem item : items) 
      {
         // The start node is never deleted; the connection of the others is measured from it.
         if (item instanceof CFStructureNode && !((CFNode) item).isStartNode()) 
         {
            deleteNode((CFNode) item, changed, group);
         }
         else if (item instanceof CFEdge) 
         {
            deleteEdge((CFEdge) item, changed, group);
         }
      }
      for (final CFNode node : getUnconnectedNodes()) 
      {
         deleteNode(node, changed, group);
      }
      for (final CFLevel level : cfGraph.getDownwardLevels()) 
      {
         boolean empty = !level.isDeleted();
         for (final CFNode node : level.getNodes()) 
         {
            empty &= node.isDeleted();
         }
         if (empty) 
         {
            changed.put(level, level.getState());
            level.setState(VisualState.DELETED);
            group.add(level);
         }
      }
      if (!group.isEmpty()) 
      {
         deleted.add(group);
         enableAdaptor.sendEnableEvent(true, Command.GRAPH_UNDELETE_NODES);
      }
      displayAdaptor.sendStateEvent(changed);
      if (current != null && !current.isDeleted()) 
      {
         reactivate(current);
      }
      displayAdaptor.sendGraphUpdateEvent();
   }
   
   /**
    * Marks an edge as deleted.
    * 
    * @param edge The edge to delete.
    * @param changed The changed items and their old states.
    * @param group The items of this delete.
    */
   private void deleteEdge(final CFEdge edge, final Map<CFItem, VisualState> changed, 
      final List<CFItem> group) 
   {
      if (edge.isDeleted()) 
      {
         return;
      }
      if (!changed.containsKey(edge)) 
      {
         changed.put(edge, edge.getState());
      }
      edge.setState(VisualState.DELETED);
      group.add(edge);
   }
   
   /**
    * Marks a node and its edges as deleted and removes it from the selection.
    * 
    * @param node The node to delete.
    * @param changed The changed items and their old states.
    * @param group The items of this delete.
    */
   private void deleteNode(final CFNode node, final Map<CFItem, VisualState> changed, 
      final List<CFItem> group) 
   {
      if (node.isDeleted()) 
      {
         return;
      }
      if (!changed.containsKey(node)) 
      {
         changed.put(node, node.getState());
      }
      node.setState(VisualState.DELETED);
      selected.remove(node);
      group.add(node);
      for (final CFEdge edge : node.getUpwardEdges()) 
      {
         deleteEdge(edge, changed, group);
      }
      for (final CFEdge edge : node.getDownwardEdges()) 
      {
         deleteEdge(edge, changed, group);
      }
   }
   
   /**
    * Sets the filter state of an edge: hidden when one of its nodes is hidden.
    * 
    * @param edge The edge to filter.
    */
   private void filterEdge(final CFEdge edge) 
   {
      edge.setFilterState(edge.getUpwardNode().getFilterState() == VisualFilterState.HIDDEN 
         || edge.getDownwardNode().getFilterState() == VisualFilterState.HIDDEN ? 
            VisualFilterState.HIDDEN : VisualFilterState.NORMAL);
   }
   
   /**
    * Sets the filter state of a node from the filters that accept it. The highest state in the 
    * order Normal, Mark, Gray, Show, Hide wins, and Show is drawn as Normal. While a filter is 
    * in the state Only, the nodes it does not accept are hidden.
    * 
    * @param node The node to filter.
    */
   private void filterNode(final CFNode node) 
   {
      VisualFilterState state = VisualFilterState.NORMAL;
      Color color = null;
      boolean only = false, shown = false;
      for (final Filter filter : getFilters()) 
      {
         final VisualFilterState filterState = filter.getFilterState();
         only |= filterState == VisualFilterState.SHOWONLY;
         if (!filter.validate(node)) 
         {
            continue;
         }
         node.addFilterMask(filter.getFilterMask());
         if (filterState == VisualFilterState.SHOWONLY) 
         {
            shown = true;
         }
         else if (filterState.compareTo(state) > 0) 
         {
            state = filterState;
            color = filter.getMarkColor();
         }
      }
      if (state == VisualFilterState.SHOW) 
      {
         state = VisualFilterState.NORMAL;
      }
      if (only && !shown) 
      {
         state = VisualFilterState.HIDDEN;
      }
      node.setFilterState(state, color);
   }
   
   /**
    * Returns the setup filter or structure filter with the given mask.
    * 
    * @param id The mask of the filter.
    * @return The filter, or null if no filter has the mask.
    */
   private Filter getFilter(final short id) 
   {
      for (final Filter filter : getFilters()) 
      {
         if (filter.getFilterMask() == id) 
         {
            return filter;
         }
      }
      return null;
   }
   
   /**
    * Returns the filters of the expander followed by the structure filters.
    * 
    * @return The filters of this graph.
    */
   private List<Filter> getFilters() 
   {
      final List<Filter> filters = new ArrayList<Filter>();
      if (cfGraph.getExpander() != null) 
      {
         filters.addAll(cfGraph.getExpander().getFilters());
      }
      filters.addAll(structureFilters);
      return filters;
   }
   
   /**
    * Returns the structure nodes of the graph that are not deleted.
    * 
    * @return The structure nodes.
    */
   private List<CFStructureNode<?>> getStructureNodes() 
   {
      final List<CFStructureNode<?>> nodes = new ArrayList<CFStructureNode<?>>();
      for (final CFNode node : cfGraph.getNodes()) 
      {
         if (node instanceof CFStructureNode && !node.isDeleted()) 
         {
            nodes.add((CFStructureNode<?>) node);
         }
      }
      return nodes;
   }
   
   /**
    * Returns the structure nodes that are not deleted and that no path of edges that are not 
    * deleted connects to the start node.
    * 
    * @return The unconnected nodes.
    */
   private Set<CFNode> getUnconnectedNodes() 
   {
      final Set<CFNode> pending = new HashSet<CFNode>(getStructureNodes());
      final Queue<CFNode> todo = new LinkedList<CFNode>();
      todo.add(cfGraph.getStartNode());
      while (!todo.isEmpty()) 
      {
         final CFNode node = todo.poll();
         pending.remove(node);
         for (final CFEdge edge : node.getUpwardEdges()) 
         {
            if (!edge.isDeleted() && pending.contains(edge.getUpwardNode())) 
            {
               todo.add(edge.getUpwardNode());
            }
         }
         for (final CFEdge edge : node.getDownwardEdges()) 
         {
            if (!edge.isDeleted() && pending.contains(edge.getDownwardNode())) 
            {
               todo.add(edge.getDownwardNode());
            }
         }
      }
      return pending;
   }
   
   /**
    * Returns the given state, or DELETED for an item that is deleted, which keeps its state.
    * 
    * @param item The item to set a state on.
    * @param state The state to set.
    * @return The state the item takes.
    */
   private static VisualState keepDeleted(final CFItem item, final VisualState state) 
   {
      return item.isDeleted() ? VisualState.DELETED : state;
   }
   
   /**
    * Activates the given node or edge again, so that its neighbours get their states.
    * 
    * @param item The node or edge to activate.
    */
   private void reactivate(final CFItem item) 
   {
      if (item instanceof CFNode) 
      {
         activateNode((CFNode) item);
      }
      else if (item instanceof CFEdge) 
      {
         activateEdge((CFEdge) item);
      }
      updater.validate();
   }
   
   /**
    * Returns the state of an item that is neither active nor a neighbour of the active item: 
    * DELETED for a deleted item, SELECTED for a selected node and otherwise NORMAL.
    * 
    * @param item The item.
    * @return The state of the item.
    */
   private VisualState restState(final CFItem item) 
   {
      if (item.isDeleted()) 
      {
         return VisualState.DELETED;
      }
      return selected.containsKey(item) ? VisualState.SELECTED : VisualState.NORMAL;
   }
   
   /**
    * Selects or deselects a node. Deleted nodes are never selected. The active node and its 
    * neighbours keep their state until they are deactivated.
    * 
    * @param node The node.
    * @param select True to select the node, false to deselect it.
    * @param changed The changed items and their old states.
    */
   private void select(final CFStructureNode<?> node, final boolean select, 
      final Map<CFItem, VisualState> changed) 
   {
      if (select && !node.isDeleted()) 
      {
         selected.put(node, node);
      }
      else 
      {
         selected.remove(node);
      }
      if (node.getState() == VisualState.NORMAL || node.getState() == VisualState.SELECTED) 
      {
         if (!changed.containsKey(node)) 
         {
            changed.put(node, node.getState());
         }
         node.setState(restState(node));
      }
   }
   
   /**
    * Enables the commands that work on any graph, once a graph exists.
    */
   private void sendEnableGraphEvent() 
   {
      enableAdaptor.sendEnableEvent(true, Command.GRAPH_REPAINT, Command.GRAPH_ZOOM_TO_FIT, 
         Command.GRAPH_ZOOM_IN, Command.GRAPH_ZOOM_OUT, Command.GRAPH_ZOOM_RESET, 
         Command.GRAPH_FOCUS_ACTIVE, Command.GRAPH_FOCUS_START, Command.GRAPH_FOCUS_CENTER, 
         Command.GRAPH_SELECT_ALL, Command.GRAPH_SELECT_NONE, Command.GRAPH_SELECT_ABOVE, 
         Command.GRAPH_SELECT_BELOW, Command.GRAPH_SELECT_MARKED, Command.GRAPH_HIGHLIGHT_SELECTED, 
         Command.GRAPH_DELETE_NODE, Command.GRAPH_DELETE_HIDDEN_NODE, 
         Command.GRAPH_DELETE_MARKED_NODE, Command.DIALOG_GENERATED, Command.DIALOG_NEIGHBOURS);
   }
   
   /**
    * Restores deleted items and activates the active item again.
    * 
    * @param items The items to restore.
    */
   private void undelete(final List<CFItem> items) 
   {
      final Map<CFItem, VisualState> changed = new TreeMap<CFItem, VisualState>();
      final CFItem current = active;
      if (active instanceof CFNode) 
      {
         changed.putAll(deactivateNode());
      }
      else if (active instanceof CFEdge) 
      {
         changed.putAll(deactivateEdge());
      }
      for (final CFItem item : items) 
      {
         if (!changed.containsKey(item)) 
         {
            changed.put(item, item.getState());
         }
         item.setState(VisualState.NORMAL);
      }
      enableAdaptor.sendEnableEvent(!deleted.isEmpty(), Command.GRAPH_UNDELETE_NODES);
      displayAdaptor.sendStateEvent(changed);
      if (current != null) 
      {
         reactivate(current);
      }
      displayAdaptor.sendGraphUpdateEvent();
   }
   
   /**
    * Background job expanding the queued nodes of the graph and publishing 
    * the expansion progress.
    * 
    *
    */
   private static final class ExpansionJob<T extends Structure<T>> 
      extends SwingWorker<Void, ExpansionMonitor> 
   {
      
      private final boolean downwards, recursive, upwards;
      private final Graph graph;
      private final CFStructureNode<T> parent;
      private final Queue<CFStructureNode<T>> queue;

      /**
       * Instantiates a new expansion job.
       * 
       * @param g      The graph to expand.
       * @param queue  The nodes to expand.
       * @param parent The node the expansion was requested for.
       * @param ups    Expand upwards?
       * @param downs  Expand downwards?
       * @param recurs Expand the added nodes as well?
       */
      public ExpansionJob(final Graph g, final Queue<CFStructureNode<T>> queue, 
         final CFStructureNode<T> parent, final boolean ups, final boolean downs, final boolean recurs) 
      {
         this.graph = g;
         this.queue = queue;
         this.parent = parent;
         this.upwards = ups;
         this.downwards = downs;
         this.recursive = recurs;
      }
      
      /**
       * Helper method for adding an edge between the first and second nodes. Method determines the 
       * direction of the edge. In case the edge already was added, nothing occurs.
       * 
       * @param newNode The first node of the added edge.
       * @param oldNode The seconde node of the added edge.
       * @param monitor Monitor that will be notified of changes.
       */
      private CFEdge addEdge(final CFStructureNode<T> newNode, final CFStructureNode<T> oldNode, final ExpansionMonitor monitor) 
      {
         CFStructureNode<T> upward, downward;
         // The node on the lower level number is treated as the upward end of the edge.
         if (newNode.getLevel().getLevel() < oldNode.getLevel().getLevel()) 
         {
            upward = newNode;
            downward = oldNode;
         }
         else if (newNode.getLevel().getLevel() > oldNode.getLevel().getLevel()) 
         {
            upward = oldNode;
            downward = newNode;
         }
         else 
         {
            // Both nodes on one level cannot be joined. The exception ends doInBackground;
            // SwingWorker still calls done.
            throw new IllegalArgumentException("Illegal edge between " + newNode.toString() + " and " + oldNode.toString());
         }
         final StructurePair pair = upward.getStructure().differ(graph.cfGraph.getStrata(), downward.getStructure());
         // An edge with an equal structure pair already under the upward node is reused, so
         // repeated expansions add no duplicate edges.
         CFEdge addedEdge = findEdge(pair, upward);
         if (addedEdge == null) 
         {
            addedEdge = new CFEdge(pair, upward, downward);
            graph.expansion.addEdge(addedEdge);
            graph.filterEdge(addedEdge);
            addedEdge.setMathString(graph.charset, graph.notation, PreferenceManager.local(graph.winID).graph.paramNotation.get());
            monitor.setEdges(monitor.getEdges() + 1);
            graph.updater.addNewEdge(addedEdge);
            graph.updater.addRepaintLevel(upward.getLevel());
            graph.updater.addRepaintLevel(downward.getLevel());
         }
         return addedEdge;
      }
      
      /**
       * Helper method for adding a level with the given problem size. If the graph already has 
       * such a level, that level is returned instead.
       * 
       * @param problemSize
       * @param outerLevel The level the new level is added next to.
       * @param monitor    Monitor that will be notified of changes.
       */
      private CFLevel addLevel(final int problemSize, final CFLevel outerLevel, final ExpansionMonitor monitor) 
      {
         final CFLevel newLevel = new CFLevel(graph.cfGraph, problemSize);
         final CFLevel oldLevel;
            // The graph returns the existing equal level when it has one. Identity with newLevel
            // means the level was really added; otherwise the new instance is dropped.
            if ((oldLevel = graph.expansion.addLevel(newLevel)) == newLevel) 
            {
               graph.updater.addNewLevel(newLevel, outerLevel);
               graph.updater.addUpdateLevel(newLevel);
               graph.updater.setLevelPositionUpdate();
               monitor.setLevels(monitor.getLevels() + 1);
            }
         return oldLevel;
      }
      
      /**
       * Helper method for adding a node for the given structure and connecting it to the node 
       * it was expanded from. If a node for the structure already exists, it is reused.
       * 
       * @param newStructure The structure we are adding as a node.
       * @param oldNode      The node the structure was expanded from.
       * @param root         The node the expansion was requested for.
       * @param monitor      Used for logging the situation.
       * 
       * @return The structure node added to the graph (or one previously existing).
       */
      private CFStructureNode<T> addNode(final T newStructure, 
         final CFStructureNode<T> oldNode, final CFStructureNode<T> root, final ExpansionMonitor monitor) throws NoSuchElementException
      {
         final CFLevel level = addLevel(newStructure.cod(graph.cfGraph.getStrata(), graph.cfGraph.getExpander().getSizeParameters()), oldNode.getLevel(), monitor);
         // Nodes are matched by structure compareTo within their level, so an already present
         // structure is reused instead of added again.
         CFStructureNode<T> newNode = findNode(newStructure, level);
         // Do we already have the node?
         if (newNode == null) 
         {
            // Actually add the node.
            newNode = new CFStructureNode<T>(newStructure, level, level.getLastIndex() + 1);
            newNode.setMathString(graph.charset, graph.notation, PreferenceManager.local(graph.winID).graph.paramNotation.get()); 
            graph.expansion.addNode(newNode);
            graph.filterNode(newNode);
            monitor.setNodes(monitor.getNodes() + 1);
            graph.updater.addNewNode(newNode, root);
            graph.updater.addUpdateLevel(level);
            graph.updater.addRepaintLevel(level);
         }
         // Try to connect the two nodes.
         if (oldNode != null) 
         {
            addEdge(newNode, oldNode, monitor);
         }
         
         return newNode;
      }
      

      @Override
      protected Void doInBackground() throws Exception 
      {
         CFStructureNode<T> newNode, oldNode;
         final Collection<T> structures = new LinkedList<T>();
         @SuppressWarnings("unchecked")
         final Expander<T> expander = (Expander<T>) graph.cfGraph.getExpander();
         final ExpansionMonitor monitor = new ExpansionMonitor();
         graph.expansionMonitor = monitor;
         
         
         graph.monitorAdaptor.sendExpansionStartEvent(recursive);
         // The flag is true only for expansions that do not go downwards.
         graph.updater.addUpdateDirection(!downwards);
      
         while (queue.size() > 0 && !monitor.shouldHalt()) 
         {
            oldNode = queue.poll();
            // The expanded flags and expander queries run under the Graph's monitor. The nodes and
            // edges are added after the block, outside it.
            synchronized (graph) 
            {
               graph.updater.addUpdateLevel(oldNode.getLevel());
              
               Iterable<T> expanders = null; 
               if (upwards && !oldNode.hasExpandedUpwards()) 
               {
                  expanders = expander.getUpwardStructures(oldNode.structure);
                  oldNode.setExpandedUpwards(true);
                  // The Iterable is walked twice, once for hasNext and once in the loop, so the
                  // expander must return one that can be iterated more than once.
                  oldNode.setIsRoot(!expanders.iterator().hasNext());
                  for (final T structure : expanders) 
                  {
                     structures.add(structure); 
                  }
               }
               if (downwards && !oldNode.hasExpandedDownwards()) 
               {
                  expanders = expander.getDownwardStructures(oldNode.structure);
                  oldNode.setExpandedDownwards(true);
                  oldNode.setIsLeaf(!expanders.iterator().hasNext());
                  for (final T structure : expanders) 
                  {
                     structures.add(structure);
                  }
               }
            }
            for (final T structure : structures) 
            {
               // Actually add the new node/edge to the specified layers.
               newNode = addNode(structure, oldNode, parent, monitor);
               // Only new or reused nodes still unexpanded in a requested direction are queued.
               // This stops recursion at nodes already expanded.
               if (recursive && 
                  (   (downwards && !newNode.hasExpandedDownwards()) 
                   || (upwards && !newNode.hasExpandedUpwards()))) 
               {
                  queue.add(newNode);
               }  
               monitor.setQueue(queue.size());
               // A clone is published because the monitor keeps changing on the worker thread
               // while process handles the snapshots on the event thread.
               publish(monitor.clone());
            }
            
            // The list is reused for every polled node, so it is emptied here.
            structures.clear();
         }
         return null;
      }

      @Override
      protected void done() 
      {
         try 
         {
            get();
         }
         catch (final InterruptedException e) 
         {
            Thread.currentThread().interrupt();
         }
         catch (final ExecutionException e) 
         {
            Application.warning(graph.winID, "Expansion failed", "%s", e.getCause());
         }
         // The directional commands are updated only if the node the expansion was requested for
         // is still the active item.
         if (parent == graph.active) 
         {
            if (parent.hasExpandedUpwards()) 
            {
               graph.enableAdaptor.sendEnableEvent(false, Command.GRAPH_EXPAND_UPWARDS);
            }
            if (parent.hasExpandedDownwards()) 
            {
               graph.enableAdaptor.sendEnableEvent(false, Command.GRAPH_EXPAND_DOWNWARDS);
            }
         }
         // Expand all is disabled only after a recursive expansion in both directions.
         if (upwards && downwards && recursive) 
         {
            graph.enableAdaptor.sendEnableEvent(false, Command.GRAPH_EXPAND_ALL);
         }
         
         // Update graph representation.
         graph.updater.reposition();
         graph.updater.validate();
         graph.monitorAdaptor.sendExpansionEndEvent();
   
      }

      /**
       * Helper method for finding a downward edge of the given node with the 
       * given structure pair.
       * 
       * @param pair    The structure pair of the edge.
       * @param oldNode The upward node of the edge.
       * @return The matching edge or null if no such edge exists.
       */
      private CFEdge findEdge(final StructurePair pair, final CFNode oldNode) 
      {
         if (oldNode == null) 
         {
            return null;
         }
         for (final CFEdge edge : oldNode.getDownwardEdges()) 
         {
            if (edge.structure.compareTo(pair) == 0) 
            {
               return edge;
            }
         }
         return null;
      }
      
      /**
       * Helper method for finding a node in the given level.
       * 
       * @param structure
       * @param level 
       */
      private CFStructureNode<T> findNode(final T structure, final CFLevel level) 
      {
         if (level == null) 
         {
            return null;
         }
         for (final CFNode node : level.getNodes()) 
         {
            if (node instanceof CFStructureNode
                  && ((CFStructureNode) node).getStructure().compareTo(structure) == 0)
            {
               return (CFStructureNode) node;
            }
         }
         return null;
      }

      @Override
      protected void process(final List<ExpansionMonitor> track) 
      {
         // Runs on the event thread with the snapshots published since the last call, and forwards
         // them in order.
         for (final ExpansionMonitor monitor : track) 
         {
            graph.monitorAdaptor.sendExpansionMonitorEvent(monitor);
            graph.monitorAdaptor.sendExpansionDialogEvent(monitor);
         }
      }
   }
   
   /**
    * A helper class used for expanding the CF graph by asynchronously expanding the data structure 
    * and synchronized updating the graph data.
    * 
    *
    */
   private final class GraphExpansion 
   {
      /** We should inform listeners of the graph change. */
      public void addEdge(final CFEdge addedEdge) 
      {
         CFLevel lvl;
         synchronized (cfGraph) 
         {
            cfGraph.addEdge(addedEdge);
            final Iterator<CFLevel> iter = getGraph().
               getDownwardLevels(addedEdge.getUpwardNode().getLevel().getDownwardLevel()).iterator();
            
            // Marks every level strictly between the edge's two levels for re-layout, since the
            // edge crosses them. Example: an edge from level 2 to level 5 adds levels 3 and 4. If
            // the downward level is never met, iteration runs to the last level.
            while (iter.hasNext() && (lvl = iter.next()) != addedEdge.getDownwardNode().getLevel()) 
            {
               updater.addUpdateLevel(lvl);
            }
         }
         // Listener events are sent after leaving the cfGraph lock.
         monitorAdaptor.sendEdgeEvent(addedEdge, CollectionAction.ADD);
         Thread.yield();
      }
      
      /**
       * Helper method for adding a level to the graph. If the graph already has an equal level, 
       * that level is returned. We inform listeners of a newly added level.
       * 
       * @param newLevel
       * @return The added level or the previous level 
       */
      public CFLevel addLevel(final CFLevel newLevel) 
      {
         CFLevel oldLevel = null;
            synchronized (cfGraph) 
            {
               oldLevel = cfGraph.addLevel(newLevel);
            }
            if (oldLevel == newLevel) 
            {
               monitorAdaptor.sendLevelEvent(newLevel, CollectionAction.ADD);
               Thread.yield();
            }
         return oldLevel;
      }
      
      /** We should inform listeners of the added nodes. */
      public void addNode(final CFStructureNode<?> newNode) 
      {
         synchronized (cfGraph) 
         {
            cfGraph.addNode(newNode);
         }
         monitorAdaptor.sendNodeEvent((CFNode) newNode, CollectionAction.ADD);
         Thread.yield();
      }
      /** We should inform listeners of the removed nodes. */
      public void deleteNode(final CFNode nodeToDelete) 
      {
         final Queue<CFNode> queue = new LinkedList<CFNode>();
         synchronized (cfGraph) 
         {
            queue.add(nodeToDelete);
            // Deletes in two passes: first the node itself, then every structure node no longer
            // reachable from the start node.
            deleteNodes(queue); // Clear away the specified nodes.
            queue.addAll(unconnectedNodes());  // Clear away "trees" that become unconnected.
            deleteNodes(queue);
         }
         enableAdaptor.sendEnableEvent(true, Command.GRAPH_EXPAND_ALL);
         updater.updateVerticalPositions();
         updater.validate();
      }
      
      /**
       * Deletes the given nodes from the graph, including their incident edges 
       * and any levels that become empty.
       * 
       * @param nodes The nodes to delete from the graph.
       */
      private void deleteNodes(final Queue<CFNode> nodes) 
      {
         Iterable<CFEdge> upwardEdges, downwardEdges;
         CFLevel lowLevel, highLevel;
         while (!nodes.isEmpty()) 
         {
            final CFNode node = nodes.poll();
            upwardEdges = node.getUpwardEdges();
            downwardEdges = node.getDownwardEdges();
            lowLevel = node.getLevel();
            highLevel = node.getLevel();
            // Any active node is deactivated on each deleted node, whether or not it is the one
            // being deleted.
            deactivateNode();
            
            for (final CFEdge edge : upwardEdges) 
            {
               // highLevel and lowLevel widen to the levels of the neighbours, so every level the
               // removed edges touched is checked for emptiness.
               highLevel = CFLevel.min(highLevel, edge.getUpwardNode().getLevel());
               edge.unlink();
               monitorAdaptor.sendEdgeEvent(edge, CollectionAction.DELETE);
            }
            for (final CFEdge edge : downwardEdges) 
            {
               lowLevel = CFLevel.max(lowLevel, edge.getDownwardNode().getLevel());
               edge.unlink();
               monitorAdaptor.sendEdgeEvent(edge, CollectionAction.DELETE);
            }
            node.unlink();
            monitorAdaptor.sendNodeEvent(node, CollectionAction.DELETE);
            
            CFLevel iter = highLevel, prev;
            while (iter != null && iter.level <= lowLevel.level) 
            {
               prev = iter;
               // Advances before unlinking prev, so removing an empty level does not break the
               // walk down to lowLevel.
               iter = iter.getDownwardLevel();
               
               if (prev.isEmpty()) 
               {
                  prev.unlink();
                  monitorAdaptor.sendLevelEvent(prev, CollectionAction.DELETE);
               }
            }
         }
      }
      
      /** Expand all nodes.*/
      public <T extends Structure<T>> void expandAll(CFStructureNode<T> parent) 
      {
         // Snapshots all structure nodes under the lock. Nodes already expanded in both directions
         // are polled by the job but produce nothing.
         final Queue<CFStructureNode<T>> nodes = new LinkedList<CFStructureNode<T>>();
         synchronized (cfGraph) 
         {
            for (final CFNode node : cfGraph.getNodes()) 
            {
               if (node instanceof CFStructureNode) 
               {
                  nodes.add((CFStructureNode<T>) node);
               }
            }
         }
         final ExpansionJob<T> expansion = 
            new ExpansionJob<T>(Graph.this, nodes, parent, true, true, true);
         expansion.execute();
      }
      
      /**
       * Starts a background job expanding a node in the graph, in the given directions.
       * 
       * @param startNode The node to expand.
       * @param upwards   Add upwards nodes?
       * @param downwards Add downwards nodes?
       * @param recursive Keep adding, or halt at this step?
       */
      public <T extends Structure<T>> void expandNode(final CFStructureNode<T> startNode, 
         boolean upwards, boolean downwards, boolean recursive) 
      {
         final Queue<CFStructureNode<T>> temp = new LinkedList<CFStructureNode<T>>();
         temp.add(startNode);
         
         final ExpansionJob<T> expansion = 
            new ExpansionJob<T>(Graph.this, temp, startNode, upwards, downwards, recursive);
         expansion.execute();
      }
      
      /**
       * Returns all structure nodes not connected to the start node. We traverse the graph 
       * to see which unreachables there are.
       */
      private Set<CFNode> unconnectedNodes() 
      {
         // Sized at 1.5 times the node count for the set of structure nodes. Only nodes still
         // pending are queued, so the traversal passes only through structure nodes.
         final Set<CFNode> pending = new HashSet<CFNode>(Math.round(cfGraph.nodes() * 1.5f));
         for (final CFNode node : cfGraph.getNodes()) 
         {
            if (node instanceof CFStructureNode) 
            {
               pending.add((CFStructureNode<?>) node);
            }
         }
         final Queue<CFNode> todo = new LinkedList<CFNode>();
         todo.add(cfGraph.getStartNode());
         CFNode node;
         while (!todo.isEmpty()) 
         {
            node = todo.poll();
            // A node can be queued twice before it is polled; removing it again has no effect.
            pending.remove(node);
            for (final CFNode n : node.getUpwardNodes()) 
            {
               if (pending.contains(n)) 
               {
                  todo.add(n);
               }
            }
            for (final CFNode n : node.getDownwardNodes()) 
            {
               if (pending.contains(n)) 
               {
                  todo.add(n);
               }
            }
         }
         return pending;
      }
   }
   
   /**
    * The bounds of the graph. Horizontal bounds are collected from the node 
    * positions, vertical bounds from the first and last level. Listeners are 
    * notified when the bounds have been modified.
    */
   private final class Size 
   {
      /** We have a border of this size in all directions. */
      private final float EXTRA_MARGIN = 30f;
      /** Bounds of the graph. */
      float maxX = 0, maxY = 0, minX = 0, minY = 0;
      /** Has any bound attributes been modified? */
      boolean modifiedCGSize = true;

      /**
       * Checks if the horizontal position for the given node is outside the position for 
       * previous nodes.
       * 
       * @param node
       */
      public void checkHorizontalPosition(final CFNode node) 
      {
         final float x = node.getX();
         // Horizontal extent is half the node width plus nodeHSpace on each side. Example: x 0,
         // width 40, space 10 gives -30..30.
         final float hdiff = (float) node.getBounds2D().getWidth() / 2f + PreferenceManager.local(winID).graph.nodeHSpace.get();
         // minX and maxX only widen until reset. Since both start at 0, the horizontal range
         // always contains 0.
         if (x - hdiff < minX) 
         {
            minX = x - hdiff;
            modifiedCGSize = true;
         }
         if ((x + hdiff) > maxX) 
         {
            maxX = x + hdiff;
            modifiedCGSize = true;
         }
      }
      
      /**
       * Checks all node and level positions against the bounds.
       */
      public void checkPositions() 
      {
         for (final CFNode node : cfGraph.getNodes()) 
         {
            checkHorizontalPosition(node);
         }
         checkVerticalPositions();
      }
      
      /**
       * Updates the vertical bounds of this graph based on the current level positions.
       */
      public void checkVerticalPositions() 
      {
         float temp = getMinY();
         if (temp != minY) 
         {
            minY = temp;
            modifiedCGSize = true;
         }
         temp = getMaxY();
         if (temp != maxY) 
         {
            maxY = temp;
            modifiedCGSize = true;
         }
      }
      
      /**
       * Returns the height of this canvas.
       * 
       * @return Useful height (margins etc. included) of this canvas.
       */
      float getHeight() 
      {
         return getMaxY() - getMinY();
      }
      
      float getMaxX() 
      {
         return maxX;
      }
    
      float getMaxY() 
      {
         final CFLevel bottom = cfGraph.getLastLevel();
         return bottom == null ? 0 : 
            bottom.getY() - bottom.getDY() + bottom.getH() + EXTRA_MARGIN;
      }
   
      float getMinX() 
      {
         return minX;
      }
  
      float getMinY() 
      {
         final CFLevel top = cfGraph.getFirstLevel();
         // Example: first level y 100, dy 20 gives minY 100 - 20 - 30 = 50.
         return top == null ? 0 : top.getY() - top.getDY() - EXTRA_MARGIN;
      }
      
      /**
       * Returns the translation compensation required for rendering the graph 
       * (with this margin) from (0,0).
       * 
       * @return Proper graph origin translation compensation.
       */
      Point2D getOrigin() 
      {
         // Negated minimums move the top-left margin corner to (0,0).
         return new Point2D.Float(-getMinX(), -getMinY());
      }
        
      /**
       * Returns the total canvas width of this canvas.
       * 
       * @return Useful width (margins etc. included) of this canvas.
       */
      float getWidth() 
      {
         return getMaxX() - getMinX();
      }
      
      public void reset() 
      {
         // Vertical bounds are recomputed from the levels; horizontal bounds go back to 0 until
         // nodes are checked again.
         checkVerticalPositions();
         if (minX != 0) 
         {
            minX = 0;
            modifiedCGSize = true;
         }
         if (maxX != 0) 
         {
            maxX = 0;
            modifiedCGSize = true;
         }
      }
      
      @Override
      public String toString()
      {
         return "(" + getMinX() + "," + getMinY() + ") (" + getWidth() + "," + getHeight() + ")";
      }

      public void validate() 
      {
         if (modifiedCGSize) 
         {
            final Size2D size = new Size2D(getWidth(), getHeight());
            final Point2D origin = getOrigin();
            displayAdaptor.sendGraphSizeEvent(size, origin);
         }
         // A size event is sent only when a bound changed since the last validate.
         modifiedCGSize = false;
      }
   
   }
   
   
   /*
    * Class for allowing reposition of a graph.
    */
   private static class UpdateData
   {
      float diff;               // Attempted movement sum.
      CFNode node;                   // Which node?
      UpdateData[] neighbours;  // The neighboring nodes.
      float padding;            // Extra padding to the left and right.
      float pos;                // The node position.
      float wanted;             // Where the node wants to be.
      float width;              // The node width.
      
      /**
       * Instantiates a new update data.
       * 
       * @param key
       */
      private UpdateData(final CFNode key) 
      {
         final Rectangle2D bounds = key.getBounds2D();
         this.node = key;
         this.width = (float) bounds.getWidth();
         this.padding = key.getDesigner().getHPadding();
         this.pos = key.getDesigner().getX();
         // Starts at the largest value, so an unmoved node reads as such until its first pass.
         this.diff = Float.MAX_VALUE;
      }

      @Override
      public String toString() 
      {
         String result = " (";
         for (final UpdateData d : neighbours) 
         {
            result += d.pos + ",";
         }
         result += ")";
         return "\t" + node.toString() + "\n" +
                "\t" + "width = " + width + "\n" +
                "\t" + "wanted = " + wanted + result + "\n" + 
                "\t" + "padding = " + padding + "\n" +
                "\t" + "x = " + pos + "\n" +
                "\t" + "diff = " + diff + "\n"; 
      }
   }
   
   /**
    * Class for doing the graph layout (i.e., repositioning the nodes).
    * 
    *
    */
   private final class Updater 
   {
      Collection<CFEdge> edgesAdded = Collections.synchronizedList(new ArrayList<CFEdge>());
      boolean levelPositionUpdate = false;
      final Map<CFLevel, CFLevel> levelsAdded = 
         Collections.synchronizedMap(new HashMap<CFLevel, CFLevel>());
      final Map<CFLevel, Float> levelUpdate = Collections.
         synchronizedMap(new HashMap<CFLevel, Float>());
      CFLevel maxRepaintLevel = null;
      CFLevel maxUpdateLevel = null;
      CFLevel minRepaintLevel = null;
      CFLevel minUpdateLevel = null;
      final Map<CFNode, CFNode> nodesAdded = Collections.synchronizedMap(new HashMap<CFNode, CFNode>());
      boolean upwards = false;
      
      /**
       * Adds a newly added edge.
       *
       * @param newEdge
       */
      public void addNewEdge(final CFEdge newEdge) 
      {
         edgesAdded.add(newEdge);
      }
      
      /**
       * Adds a level pair to the set of changed levels
       *
       * @param newLevel
       * @param oldLevel Can be null if no previous level in the graph.
       */
      public void addNewLevel(final CFLevel newLevel, final CFLevel oldLevel) 
      {
         levelsAdded.put(newLevel, oldLevel);
      }
            
      /**
       * Adds a newly added node into the graph. Only structure nodes are recorded.
       *
       * @param newNode
       * @param oldNode
       */
      public void addNewNode(final CFNode newNode, final CFNode oldNode) 
      {
         if (newNode instanceof CFStructureNode) 
         {
            nodesAdded.put(newNode, oldNode);
         }
      }
      
      /**
       * Update the repaint levels with the new max/min values. The update involves 
       * repainting any node/edge going through the respective levels.
       * 
       * @param level The level to include in the repaint range.
       */
      public void addRepaintLevel(final CFLevel level) 
      {
         maxRepaintLevel = CFLevel.max(maxRepaintLevel, level);
         minRepaintLevel = CFLevel.min(minRepaintLevel, level);
      }
      
      /**
       * Update the update direction.
       *
       * @param up or down
       */
      public void addUpdateDirection(final boolean up) 
      {
         this.upwards = up;
      }
      
      /**
       * Update the update levels with the new max/min values. The update involves 
       * repositioning the nodes of the levels in the graph arrangement.
       * 
       * @param level The level to include in the update range.
       */
      public void addUpdateLevel(final CFLevel level) 
      {
         maxUpdateLevel = CFLevel.max(maxUpdateLevel, level);
         minUpdateLevel = CFLevel.min(minUpdateLevel, level);
      }
      
      @Override
      protected void finalize()   
      {
         levelsAdded.clear();
         nodesAdded.clear();
         edgesAdded.clear();
      }
      
      /**
       * Recomputes the vertical and horizontal positions. Later, a call of 
       * validate() will send rerender graph messages to listeners.
       */
      public void reposition() 
      {
         updateVerticalPositions();
         updateHorizontalPositions();
      }

      public void setLevelPositionUpdate() 
      {
         this.levelPositionUpdate = true;
      }
      
      /**
       * Recreates the designers of all levels, nodes and edges from the current 
       * designer factories and updates the layout.
       */
      public synchronized void updateDesigners() 
      {
         // Horizontal bounds are rebuilt by the repositioning below, which checks every moved
         // node.
         size.reset();
         final NodeDesignerFactory nodeFactory = cfGraph.getNodeDesignerFactory();
         final EdgeDesignerFactory edgeFactory = cfGraph.getEdgeDesignerFactory();
         final LevelDesignerFactory levelFactory = cfGraph.getLevelDesignerFactory();
         setLevelPositionUpdate();
         for (final CFLevel level : getGraph().getDownwardLevels()) 
         {
            level.setDesigner((LevelDesignerFactory.LevelDesigner) levelFactory.createDesigner(level));
            for (final CFNode node : level.getNodes()) 
            {
               node.setDesigner((NodeDesignerFactory.NodeDesigner) nodeFactory.createDesigner(node));
               node.getDesigner().update();
               for (final CFEdge edge : node.getDownwardEdges()) 
               {
                  edge.setDesigner((EdgeDesignerFactory.EdgeDesigner) edgeFactory.createDesigner(edge));
                  edge.getDesigner().update();
               }
            }
            // Do the actual level update.
            level.getDesigner().update();
            addUpdateLevel(level);
         }
         // Horizontal placement needs the new designer widths; vertical placement then uses the
         // new level heights.
         updateHorizontalPositions();
         updateVerticalPositions();  // All levels changed.
         validate();
      }
      
      /**
       * Repositions the nodes of the levels between the min and max update levels. Each node 
       * is moved towards the average position of its neighbours, repeated while the total 
       * movement shrinks fast enough.
       */
      private synchronized void updateHorizontalPositions() 
      {

         if (minUpdateLevel == null || maxUpdateLevel == null) 
         {
            return;
         }
         final Hashtable<CFNode, UpdateData> data = new Hashtable<CFNode, UpdateData>(cfGraph.nodes());
         final List<UpdateData[]> nodes = new LinkedList<UpdateData[]>();
         // Go through all the different levels and store a bunch of node data in a list.
         UpdateData tempData, array[];
         final Iterable<CFLevel> levels =
            getGraph().getDownwardLevels(minUpdateLevel);
         
         for (final CFLevel level : levels) 
         {
            array = new UpdateData[level.nodes()];
            int index = 0;
            for (final CFNode node : level.getNodes()) 
            {
               tempData = new UpdateData(node);
               array[index++] = tempData;
               data.put(node, tempData);
            }
            nodes.add(array);
            addRepaintLevel(level);
            // Levels are taken from minUpdateLevel downward up to maxUpdateLevel. If that level is
            // not reached below minUpdateLevel, the loop runs to the last level.
            if (level == maxUpdateLevel) 
            {
               break;
            }
         }
         
         // Now, prepare for moving the nodes in the graph.
         for (final UpdateData[] current : nodes) 
         {
            for (final UpdateData toMove : current) 
            {
               // Collect all children/parent nodes and do references to existing UpdateData instances.
               final List<CFNode> nb = new LinkedList<CFNode>();
               for (final CFNode n : toMove.node.getDownwardNodes()) 
               {
                  nb.add(n);
               }
               for (final CFNode n : toMove.node.getUpwardNodes()) 
               {
                  nb.add(n);
               }
               toMove.neighbours = new UpdateData[nb.size()];
               int pos = 0; 
               for (final CFNode neighbour : nb) 
               {
                  // Neighbours outside the update range get a fresh UpdateData holding their
                  // current x. They are never in nodes, so they act as fixed anchors and are never
                  // moved or written back.
                  toMove.neighbours[pos++] = (data.containsKey(neighbour)) ? 
                     data.get(neighbour) : new UpdateData(neighbour);
               }
            }
         }
           
         // Update the graph positions. 
         float totalDiff = Float.MAX_VALUE, temp = totalDiff;
         // Relaxes the layout until it settles. A pass is repeated while total movement exceeds 10
         // and is under half of the previous pass. The first pass compares against
         // Float.MAX_VALUE, so a second pass always follows when the first moves more than 10.
         // Example: totals 400, 150, 90 stop after the third pass, because 90/150 is 0.6.
         do 
         {
            temp = totalDiff;
            totalDiff = 0;
            for (final UpdateData[] current : nodes) 
            {
               totalDiff += updateNodePositions(current);
            }
         } 
         while (totalDiff > 10f && totalDiff / temp < 0.50f);
         
         // Graph converged or too slow. Accept the current update.
         float old;
         // Positions are written back only after the loop ends, so listeners get one moved event
         // per node, carrying the x from before the whole relaxation.
         for (final UpdateData[] current : nodes) 
         {
            for (final UpdateData move : current) 
            {
               old = move.node.getX();
               move.node.getDesigner().setX(move.pos);
               size.checkHorizontalPosition(move.node);
               displayAdaptor.sendNodeMovedEvent(move.node, old);
            }
         }
         
         // The update range is consumed here, so a second call without new addUpdateLevel calls
         // returns at once.
         minUpdateLevel = null;
         maxUpdateLevel = null;
      }
      
      /**
       * Updates the designers of all levels and nodes and repositions the graph. 
       * Finally, validate() sends rerender graph messages to listeners.
       */
      public synchronized void updateLayout() 
      {
         // Bounds are reset so repositioning measures the current node sizes only.
         size.reset();
         for (final CFLevel level : getGraph().getDownwardLevels()) 
         {
            for (final CFNode node : level.getNodes()) 
            {
               node.getDesigner().update();
            }
            level.getDesigner().update();
            addUpdateLevel(level);
         }
         setLevelPositionUpdate();
         updateHorizontalPositions();
         updateVerticalPositions(); // All levels changed.
         validate();
      }
      
      /**
       * Helper method for updating the x-positions of the nodes in the given level. 
       * The nodes are sorted by their wanted positions and placed side by side, centered 
       * around zero.
       *
       * @param current The current level we look at.
       * @return The total amount of movement done on this level.
       */
      private float updateNodePositions(final UpdateData[] current) 
      {
         float totalDiff = 0, pos = 0, extraWidth = 0;
         final Comparator<UpdateData> compare = new Comparator<UpdateData>() 
         {
            public int compare(final UpdateData o1, final UpdateData o2) 
            {
               return Float.compare(o1.wanted, o2.wanted);
            }
         };
         // Compute each node's ideal position and find the total expanded width for all nodes.
         float sum, diff;
         for (final UpdateData node : current) 
         {
            sum = diff = 0;
            extraWidth += node.width + 2 * node.padding;
            for (final UpdateData neighbour : node.neighbours) 
            {
               sum += neighbour.pos;
               ++diff;
            }
            
            // A node without neighbours gets a wanted position of 0, since sum is still 0.
            node.wanted = diff > 0 ? sum / diff : sum;
         }
         
         // Sort the nodes by increasing ideal position.
         Arrays.sort(current, compare);
         
         // Now, position the nodes in "squeezed" way.
         float left = -extraWidth / 2f;
         // Packs the sorted nodes side by side, centred on zero; wanted positions decide only the
         // order. Example: widths 20 and 40 with padding 5 give extraWidth 80 and left -40. The
         // first centre is -25 and left becomes -10; the second centre is 15 and left ends at 40.
         for (final UpdateData node : current) 
         {
            pos = left + (node.padding + node.width / 2f);
            node.diff = Math.abs(node.pos - pos);
            node.pos = pos;
            left = pos + (node.width / 2f + node.padding);
            totalDiff += node.diff;
         }
         
         return totalDiff;
      }
      
      /** 
       * Updates the Y positions for all levels (automatically the C/G size). We go from either 
       * side of the start level and relocate the levels based on their minimum required separation. 
       */
      private void updateVerticalPositions() 
      {
         final CFGraph graph = cfGraph;
         // With no nodes, the start level is not read and only the size bounds are reset.
         if (graph.isEmpty()) 
         {
            size.reset();
            return;
         }
         
         float posY, maxPosY, posYOld;
         posY = graph.getStartLevel().getY() - 
            graph.getStartLevel().getDY() - 
            PreferenceManager.local(winID).graph.nodeVSpace.get(); 
         
         // The start level stays where it is; levels above it are stacked upward with nodeVSpace
         // gaps. A level's top is y - dy and its bottom is top + h. Example: start y 100, dy 10, h
         // 40, space 20 gives posY 70. A level above with h 30 and dy 10 gets y 50, spanning
         // 40..70, and posY becomes 20.
         for (final CFLevel level : graph.getUpwardLevels(cfGraph.getStartLevel().getUpwardLevel())) 
         {
            posYOld = level.getY();
            maxPosY = posY - level.getH()  + level.getDY();
            // Only levels that actually moved are recorded, with their old y, for the moved event
            // sent by validate.
            if (maxPosY != posYOld) 
            {
               level.setY(maxPosY);
               levelUpdate.put(level, posYOld);
               addRepaintLevel(level);
            }
            posY -= PreferenceManager.local(winID).graph.nodeVSpace.get() + level.getH();
         }
         posY = graph.getStartLevel().getY() - 
            graph.getStartLevel().getDY() + 
            graph.getStartLevel().getH() + 
            PreferenceManager.local(winID).graph.nodeVSpace.get();
         
         // Levels below the start are stacked downward. In the example above posY starts at 130 +
         // 20 = 150, so a level with dy 10 gets y 160 and its top at 150.
         for (final CFLevel level : graph.getDownwardLevels(graph.getStartLevel().getDownwardLevel())) 
         {
            posYOld = level.getY();
            maxPosY = posY + level.getDY();
            if (maxPosY != posYOld) 
            {
               level.setY(maxPosY);
               levelUpdate.put(level, posYOld);
               addRepaintLevel(level);
            }
            posY += PreferenceManager.local(winID).graph.nodeVSpace.get() + level.getH();
         }
         size.checkVerticalPositions();
      }
      
      /**
       * Actually update all components with the recomputed values and perform 
       * the required repaints.
       */
      public void validate() 
      {
         // Size goes first, then added levels, nodes and edges in that order, then moved levels
         // and the repaint range. A listener therefore holds each level before the nodes placed on
         // it.
         size.validate();
         if (levelsAdded.size() != 0) 
         {
            synchronized (levelsAdded) 
            {
               displayAdaptor.sendLevelsEvent(CollectionAction.ADD, levelsAdded);
               levelsAdded.clear();
            }
         }
         if (nodesAdded.size() != 0) 
         {
            synchronized (nodesAdded) 
            {
               displayAdaptor.sendNodesEvent(CollectionAction.ADD, nodesAdded);
               nodesAdded.clear();
            }
         }
         if (edgesAdded.size() != 0) 
         {
            synchronized (edgesAdded) 
            {
               displayAdaptor.sendEdgesEvent(CollectionAction.ADD, edgesAdded);
               edgesAdded.clear();
            }
         }
         if (levelUpdate.size() != 0) 
         {
            synchronized (levelUpdate) 
            {
               displayAdaptor.sendLevelsMovedEvent(levelUpdate);
               levelUpdate.clear();
            }
         }
         
         
         if (maxRepaintLevel != null && minRepaintLevel != null) 
         {
            displayAdaptor.sendGraphUpdateEvent();
         }
         
         // The repaint range is cleared on every validate, so each repaint event covers only the
         // changes since the previous call.
         maxRepaintLevel = null;
         minRepaintLevel = null;
      }   
   }
}
