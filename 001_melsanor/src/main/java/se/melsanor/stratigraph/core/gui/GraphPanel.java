/*
 * Displays one window's graph in a scrollable, zoomable Swing panel, with a level column on the
 * left, the graph canvas in the middle and scroll bars on the right and bottom. Events arriving
 * through the GraphDisplayListener methods feed two helpers and trigger repaints of both canvases.
 * The Animator hides changed items and draws interpolated copies frame by frame from a background
 * Painter thread. The Transformer maps world coordinates to canvas pixels through a scale and two
 * origins and keeps the scroll bars in step. Mouse and arrow-key input on the graph canvas becomes
 * requests sent through the dispatcher to registered GraphRequestListeners, while the Dragger
 * draws dragged nodes shifted horizontally until release. The animation lists are synchronized
 * lists shared between the event thread and the Painter thread.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.Adjustable;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.FloatRangeOption;
import se.melsanor.stratigraph.core.conf.OptionEvent;
import se.melsanor.stratigraph.core.conf.OptionListener;
import se.melsanor.stratigraph.core.conf.PaintPreferences;
import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.datatype.Command;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.datatype.ZoomActions;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.GraphDisplayListener;
import se.melsanor.stratigraph.core.graph.GraphRequestDispatcher;
import se.melsanor.stratigraph.core.graph.GraphRequestListener;
import se.melsanor.stratigraph.core.graph.GraphRequestProducer;
import se.melsanor.stratigraph.core.graph.cf.CFCommand;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFEdgeNode;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFLevel;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.gui.popup.PopupHandler;
import se.melsanor.stratigraph.core.plugin.DesignerFactory;
import se.melsanor.stratigraph.core.plugin.EdgeDesignerFactory;
import se.melsanor.stratigraph.core.plugin.LevelDesignerFactory;
import se.melsanor.stratigraph.core.plugin.NodeDesignerFactory;
import se.melsanor.stratigraph.core.util.Size2D;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Receives display events from the window's graph and produces user requests (activate, select,
 * expand, move) for whoever registers through addGraphRequestListener.
 */
public final class GraphPanel
extends JPanel
implements GraphRequestProducer, GraphDisplayListener {
	private static final long serialVersionUID = 3617850889386079793L;
	
	/**
	 * Owns all running edge, level and node animations and the thread that advances them; cleared
	 * on graphCleared and restarted on validate.
	 */
	private final Animator animator = new Animator();
    /**
     * Forwards request events from the canvas listeners and the Dragger to every registered
     * GraphRequestListener.
     */
    private final GraphRequestDispatcher dispatcher = new GraphRequestDispatcher(this);
    private final Dragger dragger = new Dragger();
    private final GraphCanvas graphCanvas;
	/**
	 * Bound to the Transformer in the constructor, which both sets their ranges and reacts to the
	 * user moving them.
	 */
	private final JScrollBar horz, vert;
	private final LevelCanvas levelCanvas;
	private final PopupHandler popupHandler;
    /**
     * Holds scale, canvas origin and viewport size; every paint, hit test and scroll goes through
     * its transforms.
     */
    private final Transformer transformer;
    
    private final WindowID winID;
    private final Graph graph;
    
    /**
     * Builds a 3x2 grid: column 0 holds the level canvas over an empty corner, column 1 the graph
     * canvas over the horizontal bar, column 2 the vertical bar over another empty corner. Only
     * column 1 takes extra width and only row 0 takes extra height.
     */
    public GraphPanel(WindowID winID) {
    	super(new GridBagLayout(), true);
    	setBackground(PreferenceManager.color.window.get());
    	
    	// winID must be set before the canvases are built, because the GraphCanvas constructor
    	// registers option listeners on PreferenceManager.local(winID).
    	this.winID = winID;
    	transformer = new Transformer(winID);
    	popupHandler = new PopupHandler(PreferenceManager.local(winID).getWindow());
    	
    	graph = GraphManager.local(winID);
    	
    	GridBagConstraints gbc = new GridBagConstraints();
    	
    	graphCanvas = new GraphCanvas();
    	levelCanvas = new LevelCanvas();
    	
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.gridx = 0;
    	gbc.gridy = 0;
    	gbc.gridwidth = 1;
    	gbc.gridheight = 1;
    	gbc.weightx = 0;
    	gbc.weighty = 1;
    	add(levelCanvas, gbc);
    	
    	// Filler that keeps the cell under the level canvas empty, so the horizontal bar lines up
    	// with the graph canvas only.
    	JPanel p = new JPanel(false);
    	gbc.gridx = 0;
    	gbc.gridy = 1;
    	gbc.gridwidth = 1;
    	gbc.gridheight = 1;
    	gbc.weightx = 0;
    	gbc.weighty = 0;
    	add(p, gbc);
    	
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.gridx = 1;
    	gbc.gridy = 0;
    	gbc.gridwidth = 1;
    	gbc.gridheight = 1;
    	gbc.weightx = 1;
    	gbc.weighty = 1;
    	add(graphCanvas, gbc);
    	
    	// Placeholder range of 0..1; Transformer.validateAdjustables replaces minimum, maximum,
    	// value and extent once sizes are known.
    	horz = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 1);
    	vert = new JScrollBar(JScrollBar.VERTICAL, 0, 1, 0, 1);
    	
    	gbc.gridx = 2;
    	gbc.gridy = 0;
    	gbc.gridwidth = 1;
    	gbc.gridheight = 1;
    	gbc.weightx = 0;
    	gbc.weighty = 1;
    	add(vert, gbc);
    	
    	gbc.gridx = 1;
    	gbc.gridy = 1;
    	gbc.gridwidth = 1;
    	gbc.gridheight = 1;
    	gbc.weightx = 1;
    	gbc.weighty = 0;
    	add(horz, gbc);
    	// Keeps keyboard focus on the graph canvas so its arrow-key listener keeps receiving
    	// events after a bar is clicked.
    	horz.setFocusable(false);
    	vert.setFocusable(false);
    	transformer.setHAdjustable(horz);
    	transformer.setVAdjustable(vert);
    	
    	p = new JPanel(false);
    	gbc.gridx = 2;
    	gbc.gridy = 1;
    	gbc.gridwidth = 1;
    	gbc.gridheight = 1;
    	gbc.weightx = 0;
    	gbc.weighty = 0;
    	add(p, gbc);
    	
    	graph.addGraphDisplayListener(this);
    	
    	// The wheel scrolls vertically only; getUnitsToScroll already multiplies wheel clicks by
    	// the platform's scroll amount, and each unit then moves adjustUnit pixels.
    	addMouseWheelListener(new MouseWheelListener() {
    		public void mouseWheelMoved(final MouseWheelEvent e) {
    			transformer.unitVIncrement(e.getUnitsToScroll());
    		}
    	});
    	// Only unmodified arrow keys, main or keypad, act; any modifier or other key returns
    	// without calling the graph.
    	graphCanvas.addKeyListener(new KeyAdapter() {
    		public synchronized void keyPressed(final KeyEvent e) {
    			Command command = null;
    			if (e.getModifiers() != 0) {
    				return;
    			}
    			switch(e.getKeyCode()) {
    			case KeyEvent.VK_UP: case KeyEvent.VK_KP_UP:
    				command = Command.GRAPH_ACTIVATE_UP;
    				break;
    			case KeyEvent.VK_DOWN: case KeyEvent.VK_KP_DOWN:
    				command = Command.GRAPH_ACTIVATE_DOWN;
    				break;
    			case KeyEvent.VK_LEFT: case KeyEvent.VK_KP_LEFT:
    				command = Command.GRAPH_ACTIVATE_LEFT;
    				break;
    			case KeyEvent.VK_RIGHT: case KeyEvent.VK_KP_RIGHT:
    				command = Command.GRAPH_ACTIVATE_RIGHT;
    				break;
    			default:
    				return;
    			}
    			graph.graphChangeActiveNode(command);
    		}
    	});
    	// Any popup menu is closed when this panel loses focus.
    	addFocusListener(new FocusAdapter() {
    		public void focusLost(FocusEvent e) {
    			popupHandler.hidePopups();
    		}
    	});
    }
    
    public void addGraphRequestListener(GraphRequestListener l) {
    	dispatcher.add(l);
	}
	
	public void removeGraphRequestListener(GraphRequestListener l) {
		dispatcher.remove(l);
	}
    
	/**
	 * Picks the largest scale at which the whole world graph fits inside the viewport minus a
	 * margin on each side, taking the smaller axis ratio. Example: viewport 800x600, margin 20,
	 * world 1520x280 gives scaleH 560/280 = 2.0 and scaleW 760/1520 = 0.5, so fitScale becomes
	 * 0.5.
	 */
	private void updateFitScale() {
		float scaleH = (float)(transformer.sizeVP.height - 2 * transformer.getCSMargin())/(float)transformer.sizeWG.getHeight();
		float scaleW = (float)(transformer.sizeVP.width - 2 * transformer.getCSMargin())/(float)transformer.sizeWG.getWidth();
		PreferenceManager.local(winID).fitScale.set(Math.min(scaleH, scaleW));
	}
	
	@Override
	public void graphCleared() {
		// Unhides every animated item and drops all animations, so nothing keeps drawing copies of
		// items from the old graph.
		animator.clear();
	}
	
	@Override
	public void graphDesignerChanged() {
		// Restarts the Painter thread if animations are pending, refreshes scroll bar ranges, then
		// repaints both canvases.
		animator.validate();
		transformer.validate();
		graphCanvas.repaint();
		levelCanvas.repaint();
	}
	
	@Override
	public void graphEdgeActivated(final CFEdge active, final CFItem previous) {}

	@Override
	public void graphEdges(final CollectionAction action, final Iterable<CFEdge> edges) {
		if(action == CollectionAction.ADD) {
			for(CFEdge e : edges) {
				animator.add(e);
			}
		}
	}
		
	@Override
	public void graphLevels(final CollectionAction action, final Map<CFLevel, CFLevel> levels) {
		if(action == CollectionAction.ADD) {
			for(Entry<CFLevel, CFLevel> e : levels.entrySet()) {
				float fromY = (e.getValue() == null) ? e.getKey().getY() : e.getValue().getY();
				animator.add(e.getKey(), fromY);
			}
		}
	}
	
	@Override
	public void graphLevelsMoved(final Map<CFLevel, Float> levels) {
		for(Entry<CFLevel, Float> e : levels.entrySet()) {
			CFLevel level = e.getKey();
			animator.add(level, e.getValue());
			for(CFNode n : level.getNodes()) {
				animator.add(n);
			}
		}
	}

	@Override
	public void graphNew() {
		transformer.postAlignH();
	}
	
	@Override
	public void graphNodeActivated(final CFNode active, final CFItem previous) {
		if(active != null) {
			Rectangle2D b = active.getBounds2D();
			transformer.includeBounds(b);
		}		
	}
	
	@Override
	public void graphNodeMoved(final CFNode n, final Float dx) {
		if(!dragger.containsNode(n)) {
			animator.add(n, dx, n.getY());
		}
	}

	@Override
	public void graphNodes(final CollectionAction action, final Map<CFNode, CFNode> nodes) {
		if(action == CollectionAction.ADD) {
			for(Entry<CFNode, CFNode> e : nodes.entrySet()) {
				CFNode from = (e.getValue() == null) ? e.getKey() : e.getValue();
				animator.add(e.getKey(), from.getX(), from.getY());
				if(e.getKey().isStartNode()) {
					if(e.getKey().isRoot()) {
						transformer.alignVtop();
					} else if(e.getKey().isLeaf()) {
						transformer.alignVbottom(); 
					} else {
						transformer.alignVcenter();
					}
				}
			}
		}
	}
	
	@Override
	public void graphResized(final Dimension2D size, final Point2D origin) {
		transformer.setWGSize(size, origin);
		updateFitScale();
	}
	
	@Override
	public void graphSetFocusPoint(Point2D p) {
		transformer.setGraphFocusPoint(p);
		transformer.validate();
		
		graphCanvas.repaint();
		levelCanvas.repaint();
	}

	@Override
	public void graphSetFocusActive() {
		// With no active item the view is left unchanged.
		if(graph.getActive() == null) {
			return;
		}
		
		Point2D p = graph.getActive().getLocation2D();
		transformer.setGraphFocusPoint(p);
		transformer.validate();
		
		graphCanvas.repaint();
		levelCanvas.repaint();	
	}

	@Override
	public void graphSetFocusStart() {
		// Centres the view on the graph's start node, the same way as graphSetFocusPoint.
		Point2D p = graph.getGraph().getStartNode().getLocation2D();
		transformer.setGraphFocusPoint(p);
		transformer.validate();
		
		graphCanvas.repaint();
		levelCanvas.repaint();	
	}
	
	@Override
	public void graphStateChanged(final Map<CFItem, VisualState> items) {
		// Reads each item's current state rather than the map value; only items that are ACTIVE
		// are scrolled into view.
		for(CFItem item : items.keySet()) {
			if(item.getState() == VisualState.ACTIVE) {
				Rectangle2D b = item.getBounds2D();
				transformer.includeBounds(b);
			}
		}
	}
	
	@Override
	public void graphUpdated() {
		animator.validate();
		transformer.validate();
		graphCanvas.repaint();
		levelCanvas.repaint();
	}
	
	/**
	 * Each branch only sets the scale option; Transformer.optionChanged then resizes, recenters
	 * and repaints. ZOOM_FIT also centers on the middle of the graph's bounds.
	 */
	@Override
	public void graphZoom(final ZoomActions action) {
		switch (action) {
		case ZOOM_FIT: {
			Rectangle2D b = graph.getBounds();
			transformer.setGraphFocusPoint(new Point2D.Double(b.getCenterX(), b.getCenterY()));
			PreferenceManager.local(winID).scale.set(PreferenceManager.local(winID).fitScale.get());
			break;
		}
		case ZOOM_IN: {
			float curZoom = PreferenceManager.local(winID).scale.get();
			// Each zoom step changes the scale by a fixed 0.05, regardless of the current scale.
			PreferenceManager.local(winID).scale.set(curZoom + 0.05F);
			break;
		}
		case ZOOM_OUT: {
			float curZoom = PreferenceManager.local(winID).scale.get();
			PreferenceManager.local(winID).scale.set(curZoom - 0.05F);
			break;
		}
		case ZOOM_RESET:
			// Reset uses a fixed scale of 0.5, not the fit scale.
			PreferenceManager.local(winID).scale.set(0.5F);
			break;
		}
	}
	
	/**
	 * Base of all animations: the constructor hides the real item so an interpolated copy can be
	 * drawn in its place, and unlink shows it again. step counts frames since the last restart and
	 * is compared with animationSteps to end the animation.
	 */
	private static abstract class Animation<T extends CFItem, P extends DesignerFactory.Painter> {
		protected T item;
		protected int step = 0;
		protected Animation(final T item) {
			this.item = item;
			this.item.hide(true);
		}
		
		public abstract void drawShapes(final P painter, AffineTransform t);
		
		public abstract void step();
		
		public final void unlink() {
			item.hide(false);
		}
	}
	
	/**
	 * Animations are added from the event thread and advanced by the Painter thread; each list is
	 * a synchronized list and iterations lock the list object. Node animations drive edge
	 * animations, and level animations drive the Y of nodes bound to them.
	 */
	private final class Animator {
		final Collection<EdgeAnimation> edgeAnimations = Collections.synchronizedList(new ArrayList<>());
		final Collection<LevelAnimation> levelAnimations = Collections.synchronizedList(new ArrayList<>());
		final Collection<NodeAnimation> nodeAnimations = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Current frame thread; set to null by updateAnimations once no node or level animations
		 * remain.
		 */
		private Painter painter = null;
		
		/**
		 * Does nothing if animations are switched off or the edge is already animated. Both ends
		 * animating gives an edge between two moving points; one end animating keeps the other end
		 * fixed at its real location; with neither, no animation is made and the edge is drawn
		 * normally.
		 */
		public void add(final CFEdge e) {
			if(!PreferenceManager.local(winID).graph.animations.get()) {
				return;
			}
			EdgeAnimation anim = null;
			synchronized (edgeAnimations) {
				for(EdgeAnimation a : edgeAnimations) {
					if(a.item == e) {
						anim = a;
					}
				}
			}
			
			if(anim == null) {
				NodeAnimation n1 = null;
				NodeAnimation n2 = null;
				synchronized (nodeAnimations) {
					n1 = containsNode(e.getUpwardNode());
					n2 = containsNode(e.getDownwardNode());
				}

				if(n1 != null && n2 != null) {
					anim = new EdgeAnimation(e, n1);
					anim.addNode(n2);
				} else if(n1 != null) {
					anim = new EdgeAnimation(e, n1);
				} else if(n2 != null) {
					anim = new EdgeAnimation(e, n2);
				}
				if(anim != null) {
					edgeAnimations.add(anim);
				}
			}
		}
		
		/**
		 * dY is the Y the level animates from; a level already at dY is not animated. A level that
		 * is already animating restarts from its current interpolated Y towards its real Y instead
		 * of jumping back to dY.
		 */
		public void add(final CFLevel l, float dY) {
			if(!PreferenceManager.local(winID).graph.animations.get()) {
				return;
			}
			if(l.getY() == dY) {
				return;
			}
			
			LevelAnimation lA = null;
			synchronized (levelAnimations) {
				lA = containsLevel(l);
				if(lA != null) {
					lA.restart(l.getY());
				} else {
					lA = new LevelAnimation(l, dY);
					levelAnimations.add(lA);
				}
			}
		}
		
		/**
		 * Only nodes on an animating level are handled, and the new node animation takes its Y
		 * from that level's animation. Existing edge animations that had this node as their fixed
		 * end are switched to follow it first; the later add(e) calls then find those edges
		 * already animated and create animations only for the node's remaining edges.
		 */
		public void add(final CFNode n) {
			if(!PreferenceManager.local(winID).graph.animations.get()) {
				return;
			}
			LevelAnimation a = null;
			synchronized (levelAnimations) {
				a = containsLevel(n.getLevel());
			}
			if(a == null) {
				return;
			}
			int steps = PreferenceManager.graph.animationSteps.get();
			synchronized (nodeAnimations) {
				NodeAnimation nA = containsNode(n);
				if(nA == null) {
					nA = new NodeAnimation(n, a, steps);
					nodeAnimations.add(nA);
					
					synchronized (edgeAnimations) {
						for(EdgeAnimation edge : edgeAnimations) {
							if(edge.fix == n) {
								edge.addNode(nA);
							}
						}
						for(CFEdge e : n.getDownwardEdges()) {
							add(e);
						}
						for(CFEdge e : n.getUpwardEdges()) {
							add(e);
						}
					}
				} else {
					// An existing node animation restarts from its current interpolated point
					// towards the node's real position and is rebound to this level.
					nA.restart(steps);
					nA.addLevel(a);
				}
			}
		}
		
		/**
		 * Animates a node from (dX, dY) to its real position; a node already there is skipped. If
		 * its level is animating as well, the node's Y follows the level instead of its own dy.
		 */
		public void add(final CFNode n, float dX, float dY) {
			if(!PreferenceManager.local(winID).graph.animations.get()) {
				return;
			}
			if(n.getX() == dX && n.getY() == dY) {
				return;
			}
			int steps = PreferenceManager.graph.animationSteps.get();
			synchronized (nodeAnimations) {
				
				NodeAnimation nA = containsNode(n);
				if(nA == null) {
					nA = new NodeAnimation(n, dX, dY, steps);
					LevelAnimation a = containsLevel(n.getLevel());
					if(a != null) {
						nA.addLevel(a);
					}
					nodeAnimations.add(nA);
					
					synchronized (edgeAnimations) {
						for(EdgeAnimation edge : edgeAnimations) {
							if(edge.fix == n) {
								edge.addNode(nA);
							}
						}
						for(CFEdge e : n.getDownwardEdges()) {
							add(e);
						}
						for(CFEdge e : n.getUpwardEdges()) {
							add(e);
						}
					}
				} else {
					nA.restart(steps);
				}
			}		
		}
		
		/**
		 * Each animation is unlinked before its list is cleared so the real items become visible
		 * again.
		 */
		public void clear() {
			synchronized (edgeAnimations) {
				for(EdgeAnimation a : edgeAnimations) {
					a.unlink();
				}
				edgeAnimations.clear();
			}
			synchronized (nodeAnimations) {
				for(NodeAnimation a : nodeAnimations) {
					a.unlink();
				}
				nodeAnimations.clear();
			}
			synchronized (levelAnimations) {
				for(LevelAnimation a : levelAnimations) {
					a.unlink();
				}
				levelAnimations.clear();
			}
		}
		
		/**
		 * Matches by identity; callers iterate a synchronized list here, so they wrap calls in a
		 * synchronized block.
		 */
		private LevelAnimation containsLevel(final CFLevel y) {
			for(LevelAnimation a : levelAnimations) {
				if(a.item == y) {
					return a;
				}
			}
			return null;
		}
		
		private NodeAnimation containsNode(final CFNode n) {
			for(NodeAnimation a : nodeAnimations) {
				if(a.item == n) {
					return a;
				}
			}
			return null;
		}
		
		/**
		 * Applies the viewport transform on top of the painter's Graphics2D for the duration of
		 * the call and restores the previous transform afterwards. Edges whose designer does not
		 * intersect the visible world rectangle are skipped.
		 */
		public void drawEdgeShapes(EdgeDesignerFactory.EdgePainter painter, final AffineTransform t, final Rectangle2D g2View) {
			AffineTransform t2 = painter.g2.getTransform();
			painter.g2.transform(t);
			
			synchronized (edgeAnimations) {
				for(final EdgeAnimation a : edgeAnimations) {
					if(a.item.getDesigner().intersects(g2View)) {
						a.drawShapes(painter, t);
					}
				}
			}
			painter.g2.setTransform(t2);
		}
		
		/**
		 * Levels are drawn without the visibility test used for edges and nodes.
		 */
		public void drawLevelShapes(LevelDesignerFactory.LevelPainter painter, final AffineTransform t, final Rectangle2D g2View) {
			AffineTransform t2 = painter.g2.getTransform();
			painter.g2.transform(t);
			
			synchronized (levelAnimations) {
				for(final LevelAnimation a : levelAnimations) {
					a.drawShapes(painter, t);
				}
			}
			painter.g2.setTransform(t2);			
		}
		
		public void drawNodeShapes(NodeDesignerFactory.NodePainter painter, final AffineTransform t, final Rectangle2D g2View) {
			AffineTransform t2 = painter.g2.getTransform();
			painter.g2.transform(t);
			
			synchronized (nodeAnimations) {
				for(final NodeAnimation a : nodeAnimations) {
					if(a.item.getDesigner().intersects(g2View)) {
						a.drawShapes(painter, t);
					}
				}
			}
			painter.g2.setTransform(t2);
		}
		
		/**
		 * Only a live Painter thread counts, so the canvases switch back to the plain drawing path
		 * as soon as the thread ends.
		 */
		public boolean hasAnimations() {
			if(painter == null || !painter.isAlive()) {
				return false;
			}
			return true;
		}
		
		void redrawGraph() {
			graphCanvas.repaint();
			levelCanvas.repaint();			
		}
		
		/**
		 * Detaches a finished node animation from its edges. An edge whose only moving end was
		 * this node is unlinked and dropped; an edge with two moving ends becomes fixed at this
		 * node's last interpolated point and keeps following the other end.
		 */
		private void remove(NodeAnimation nA) {
			synchronized (edgeAnimations) {
				for(Iterator<EdgeAnimation> iter = edgeAnimations.iterator(); iter.hasNext();) {
					final EdgeAnimation edge = iter.next();
					if(edge.node1 == nA || edge.node2 == nA) {
						if(edge.removeNode(nA)) {
							edge.unlink();
							iter.remove();
						}
					}
				}
			}
			nA.unlink();
		}

		/**
		 * Advances every node animation, then every level animation, by one frame; anything that
		 * reaches animationSteps since its last restart is removed and its item shown again.
		 * Because nodes step before levels, a node bound to a level takes the level's Y from the
		 * previous frame. painter is set to null once both lists are empty.
		 */
		void updateAnimations() {
			synchronized (nodeAnimations) {
				for(Iterator<NodeAnimation> iter = nodeAnimations.iterator(); iter.hasNext();) {
					NodeAnimation n = iter.next();
					n.step();
					
					if(n.step == PreferenceManager.graph.animationSteps.get()) {
						remove(n);
						iter.remove();
					}
				}	
				if(nodeAnimations.isEmpty() && levelAnimations.isEmpty()) {
					painter = null;
				}
			}
			synchronized (levelAnimations) {
				for(Iterator<LevelAnimation> iter = levelAnimations.iterator(); iter.hasNext();) {
					LevelAnimation l = iter.next();
					l.step();
					
					if(l.step == PreferenceManager.graph.animationSteps.get()) {
						l.unlink();
						iter.remove();
					}
				}
				if(nodeAnimations.isEmpty() && levelAnimations.isEmpty()) {
					painter = null;
				}
			}
		}
		
		/**
		 * Starts a new Painter only when node or level animations exist and no thread is running;
		 * edge animations alone never start one because they move only with nodes.
		 */
		public void validate() {
			synchronized(this) {
				if((!levelAnimations.isEmpty() || !nodeAnimations.isEmpty()) && (painter == null || !painter.isAlive())) {
					painter = new Painter();
					painter.start();
				}	
			}
		}
		
		/**
		 * Repeatedly advances the animations and repaints the canvases until no node or level
		 * animation is left, sleeping between frames to keep a steady pace.
		 */
		private final class Painter extends Thread {
			@Override
			public void run() {
				// Frames follow a fixed schedule: cycle n is due at totalTime + n * sleepTime,
				// counted from the end of the first cycle. The loop runs while any node or level
				// animation remains.
				long startTime = System.currentTimeMillis();
				long cycles = 0;
				int sleepTime = PreferenceManager.graph.animationSpeed.get();
				long totalTime = startTime;
				
				boolean inLoop = true;
				while(!nodeAnimations.isEmpty() || !levelAnimations.isEmpty()) {
					updateAnimations();
					// inLoop comes from the previous cycle: when that cycle overran its due time
					// and node animations remain, the repaint of this frame is skipped to catch
					// up.
					boolean skip = !inLoop && !nodeAnimations.isEmpty();
					if(!skip) {
						redrawGraph();
					}
					yield();
					long curTime = System.currentTimeMillis();
					
					if(cycles == 0) {
						// first cycle measures the frame time to calibrate the speed
						sleepTime = PreferenceManager.graph.animationSpeed.validate((int)((curTime - totalTime)/2.8));
						totalTime = curTime;
						inLoop = true;
						skip = true;
					} else {
						inLoop = totalTime + cycles * sleepTime - curTime > 0;
						skip = false;
					}
					try {
						// The first cycle does not sleep; later cycles sleep until the frame is
						// due and never for a negative time.
						sleep(skip ? 0 : Math.max(0, totalTime + cycles * sleepTime - curTime));
					} catch (InterruptedException ex) {}
					cycles++;
				}
			}
		}
	}
	
	/**
	 * Handles horizontal-only node dragging; Y is never changed. With no Control (or Command on
	 * macOS) held at the press, only the pressed node moves; otherwise the pressed node is added
	 * to the selection and the whole selection, plus an unselected active node, moves. The offset
	 * is xCurrent - cursorX in world units.
	 */
	private final class Dragger {
		private boolean active = false;
		private boolean activeOnlySingle = false;
		private float xCurrent;
		private float cursorX;
		
		private CFNode singleNode = null;
		
		/**
		 * Records a press without starting the drag; the drag becomes active on the first dragTo.
		 */
		public void addSingle(CFNode single, Point2D p, boolean activeOnly) {
			cursorX = (float)p.getX();
			singleNode = single;
			activeOnlySingle = activeOnly;
		}

		/**
		 * Forgets a pending press, but never cancels a drag that is already under way.
		 */
		public void clear() {
			if(!active) {
				activeOnlySingle = false;
				singleNode = null;
			}
		}
		
		/**
		 * While a drag is active, a node counts as dragged only if it is in the graph's selection;
		 * singleNode is not checked here.
		 */
		public boolean containsNode(final CFNode n) {
			if(!active) {
				return false;
			}
			
			if(graph.getSelected().containsKey(n)) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * The first call hides every node taking part in the drag and all of their edges, so the
		 * overlay can draw them at the offset position. Later calls only update the snapped X and
		 * repaint.
		 */
		public void dragTo(final Point2D p) {
			if(!active) {
				if(activeOnlySingle) {
					singleNode.hide(true);
					for(CFEdge edge : singleNode.getDownwardEdges()) {
						edge.hide(true);
					}
					for(CFEdge edge : singleNode.getUpwardEdges()) {
						edge.hide(true);
					}
				} else {
					// A pressed node outside the selection is selected through the dispatcher
					// before the selection is hidden.
					if(!graph.getSelected().containsKey(singleNode)) {
						dispatcher.sendSelectNodeEvent((CFStructureNode) singleNode);
					}
					singleNode = null;
					if(graph.getActive() instanceof CFNode && !graph.getSelected().containsKey(graph.getActive())) {
						singleNode = (CFNode) graph.getActive();
						singleNode.hide(true);
						for(CFEdge edge : singleNode.getDownwardEdges()) {
							edge.hide(true);
						}
						for(CFEdge edge : singleNode.getUpwardEdges()) {
							edge.hide(true);
						}
					}
					for(Entry<CFStructureNode, CFStructureNode> entry : graph.getSelected().entrySet()) {
						CFStructureNode<?> n = entry.getKey();
						n.hide(true);
						for(CFEdge edge : n.getDownwardEdges()) {
							edge.hide(true);
						}
						for(CFEdge edge : n.getUpwardEdges()) {
							edge.hide(true);
						}
					}
				}
				active = true;
			}
			// Only the X is snapped to the grid; the press point cursorX is not, so the offset is
			// measured from the exact press X.
			xCurrent = magnetize((float)p.getX());
			graphCanvas.repaint();
		}
		
		/**
		 * Redraws the edges of every dragged node with that node shifted by the offset; the other
		 * end is shifted too only if it is hidden, meaning it is being dragged as well. The
		 * viewport transform is undone by applying its inverse rather than restoring a saved
		 * transform.
		 */
		public void drawEdgeShapes(EdgeDesignerFactory.EdgePainter painter, AffineTransform t, final Rectangle2D g2Graph) {
			if(!active) {
				return;
			}
			painter.g2.transform(t);

			float dX = (xCurrent - cursorX);
			Point2D n = new Point2D.Float();
			if(!activeOnlySingle) {
				if(singleNode != null) {
					n.setLocation(singleNode.getX() + dX, singleNode.getY());
					for(CFEdge edge : singleNode.getDownwardEdges()) {
						Point2D p = edge.getDownwardNode().getLocation2D();
						if(edge.getDownwardNode().isHidden()) {
							p.setLocation(p.getX() + dX, p.getY());
						}
						painter.draw(edge, n, p);
					}
					for(CFEdge edge : singleNode.getUpwardEdges()) {
						Point2D p = edge.getUpwardNode().getLocation2D();
						if(edge.getUpwardNode().isHidden()) {
							p.setLocation(p.getX() + dX, p.getY());
						}
						painter.draw(edge, p, n);
					}
				}
				for(Entry<CFStructureNode, CFStructureNode> entry : graph.getSelected().entrySet()) {
					CFStructureNode<?> node = entry.getKey();
					n.setLocation(node.getX() + dX, node.getY());
					for(CFEdge edge : node.getDownwardEdges()) {
						Point2D p = edge.getDownwardNode().getLocation2D();
						if(edge.getDownwardNode().isHidden()) {
							p.setLocation(p.getX() + dX, p.getY());
						}
						painter.draw(edge, n, p);
					}
					for(CFEdge edge : node.getUpwardEdges()) {
						Point2D p = edge.getUpwardNode().getLocation2D();
						if(edge.getUpwardNode().isHidden()) {
							p.setLocation(p.getX() + dX, p.getY());
						}
						painter.draw(edge, p, n);
					}
				}
			} else {
				// In single-node mode the edges of an edge node are not redrawn during the drag,
				// only the node itself.
				if(!(singleNode instanceof CFEdgeNode)) {
					n.setLocation(singleNode.getX() + dX, singleNode.getY());
					for(CFEdge edge : singleNode.getDownwardEdges()) {
						Point2D p = edge.getDownwardNode().getLocation2D();
						if(edge.getDownwardNode().isHidden()) {
							p.setLocation(p.getX() + dX, p.getY());
						}
						painter.draw(edge, n, p);
					}
					for(CFEdge edge : singleNode.getUpwardEdges()) {
						Point2D p = edge.getUpwardNode().getLocation2D();
						if(edge.getUpwardNode().isHidden()) {
							p.setLocation(p.getX() + dX, p.getY());
						}
						painter.draw(edge, p, n);
					}
				}
			}
			try {
				painter.g2.transform(t.createInverse());
			} catch (NoninvertibleTransformException e) {}
		}

		public void drawLevelShapes(LevelDesignerFactory.LevelPainter painter, AffineTransform t, final Rectangle2D g2Graph) {}

		/**
		 * Draws each dragged node at its real Y and its X plus the current offset.
		 */
		public void drawNodeShapes(NodeDesignerFactory.NodePainter painter, AffineTransform t, final Rectangle2D g2Graph) {
			if(!active) {
				return;
			}
			painter.g2.transform(t);
			
			float dX = (xCurrent - cursorX);
			Point2D n = new Point2D.Float();
			if(!activeOnlySingle) {
				if(singleNode != null) {
					n.setLocation(singleNode.getX() + dX, singleNode.getY());
					painter.draw(singleNode, n);
				}
				for(Entry<CFStructureNode, CFStructureNode> entry : graph.getSelected().entrySet()) {
					CFStructureNode node = entry.getKey();
					n.setLocation(node.getX() + dX, node.getY());
					painter.draw(node, n);
				}
			} else {
				n.setLocation(singleNode.getX() + dX, singleNode.getY());
				painter.draw(singleNode, n);
			}
			try {
				painter.g2.transform(t.createInverse());
			} catch (NoninvertibleTransformException e) {}
		}
		
		/**
		 * True not only during a drag but also whenever something is selected or a press is
		 * pending, which sends GraphCanvas to its overlay drawing path.
		 */
		public boolean hasDragers() {
			if(!active && graph.getSelected().isEmpty() && singleNode == null) {
				return false;
			} else {
				return true;
			}
		}
		
		private float magnetize(float X) {
			if(!PreferenceManager.local(winID).graph.snapToGrid.get()) {
				return X;
			}
			
			float gridX = PreferenceManager.local(winID).graph.gridH.get();
			float dX = X/gridX;
			int prevX = Math.round(dX);
			if(Math.abs(dX - prevX) < PreferenceManager.local(winID).graph.snapGridH.get()) {
				X = (prevX * gridX);
			}
			return X;
		}
		
		/**
		 * With del false each dragged node gets a move event to its X plus the offset; with del
		 * true (pointer left the canvas) nodes and edges are only unhidden, so nothing moves.
		 * Called without an active drag, it just forgets the pending press.
		 */
		public void release(boolean del) {
			if(!active) {
				activeOnlySingle = false;
				singleNode = null;
				return;
			}
			float dX = xCurrent - cursorX;
			
			if(activeOnlySingle) {
				if(!del) {
					dispatcher.sendMoveNodeEvent(singleNode, singleNode.getX() + dX);
				}
				singleNode.hide(false);
				for(CFEdge edge : singleNode.getDownwardEdges()) {
					edge.hide(false);
				}
				for(CFEdge edge : singleNode.getUpwardEdges()) {
					edge.hide(false);
				}
			} else {
				if(singleNode != null) {
					if(!del) {
						dispatcher.sendMoveNodeEvent(singleNode, singleNode.getX() + dX);
					}
					singleNode.hide(false);
					for(CFEdge edge : singleNode.getDownwardEdges()) {
						edge.hide(false);
					}
					for(CFEdge edge : singleNode.getUpwardEdges()) {
						edge.hide(false);
					}
				}
				for(Entry<CFStructureNode, CFStructureNode> entry : graph.getSelected().entrySet()) {
					CFStructureNode<?> n = entry.getKey();
					if(!del) {
						dispatcher.sendMoveNodeEvent(n, n.getX() + dX);
					}
					n.hide(false);
					for(CFEdge edge : n.getDownwardEdges()) {
						edge.hide(false);
					}
					for(CFEdge edge : n.getUpwardEdges()) {
						edge.hide(false);
					}
				}
			}
			active = false;
			activeOnlySingle = false;
			singleNode = null;
			graphCanvas.repaint();
		}		
	}
	
	/**
	 * Draws an edge from node1's interpolated point to p2. While fixed, p2 is the real location of
	 * the still end fix; once both ends move, p2 is the same Point2D object as node2.current, so
	 * it follows node2 without any step of its own.
	 */
	private static final class EdgeAnimation extends Animation<CFEdge, EdgeDesignerFactory.EdgePainter> {
		CFNode fix = null;
		boolean fixed = true;
		NodeAnimation node1 = null, node2 = null;
		Point2D p2;
		
		EdgeAnimation(final CFEdge edge, NodeAnimation fix) {
			super(edge);
			// fix is the end that is not animating, and its location at this moment becomes p2.
			this.fix = (edge.getDownwardNode() == fix.item) ? edge.getUpwardNode() : edge.getDownwardNode();
			this.node2 = null;
			this.p2 = this.fix.getLocation2D();
			this.fixed = true;
			this.node1 = fix;
		}
		
		/**
		 * Called when the fixed end starts moving; any other node raises IllegalArgumentException.
		 * The old moving end becomes node2 and the new one node1.
		 */
		public void addNode(final NodeAnimation nA) {
			if(node1 == nA || node2 == nA) {
				return;
			}
			if(fix == nA.item) {
				node2 = node1;
				p2 = node2.current;
				node1 = nA;
				fix = null;
				fixed = false;
			} else {
				throw new IllegalArgumentException();
			}
		}

		@Override
		public void drawShapes(EdgeDesignerFactory.EdgePainter painter, AffineTransform t) {
			painter.draw(item, node1.current, p2);
		}

		/**
		 * Returns true only when the edge has no moving end left and should be dropped. Otherwise
		 * the removed node's last interpolated point becomes the fixed p2 and the remaining moving
		 * end becomes node1.
		 */
		public boolean removeNode(final NodeAnimation nA) {
			boolean remove = false;
			if(fixed && node1 == nA) {
				remove = true;
			} else if(node1 == nA) {
				fix = node1.item;
				p2 = node1.current;
				fixed = true;
				node1 = node2;
				node2 = null;
			} else if(node2 == nA) {
				fix = node2.item;
				p2 = node2.current;
				fixed = true;
				node2 = null;
			} else {
				throw new IllegalArgumentException();
			}
			return remove;
		}
		
		/**
		 * No state of its own; the edge follows the node points it references.
		 */
		@Override
		public void step() {}
	}
	
	private final class GraphCanvas
	extends JPanel {
		private static final long serialVersionUID = 3617290125470479155L;

		/**
		 * Item under the last left press, used by the click and drag handlers; mouseClicked clears
		 * it.
		 */
		private CFItem activeItem;
		private Point2D activePoint;
		/**
		 * On macOS the Command (Meta) key acts like Control for multi-selection.
		 */
		private final boolean runningMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
		
		public GraphCanvas() {
			super();
			setOpaque(true);
			setDoubleBuffered(true);
			setBackground(PreferenceManager.color.window.get());

			addComponentListener(new ComponentAdapter() {
				public void componentResized(final ComponentEvent ev) {
					// A resize resets the viewport size and centre before the fit scale is
					// recomputed from them.
					transformer.viewportSizeChanged();
					updateFitScale();
				}
			});
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(final MouseEvent ev) {
					if(ev.getButton() != MouseEvent.BUTTON1 || activeItem == null) {
						return;
					}
					// The command is looked up at the press point activePoint, not at the click
					// point.
					PaintPreferences paint = PreferenceManager.getScreenPainter();
					Point2D p = activePoint;
					if(activeItem instanceof CFStructureNode) {
						CFStructureNode n = (CFStructureNode)activeItem;
						
						// On a structure node, Control-click on the activation area only toggles
						// selection; a plain click clears a pending drag and activates. The expand
						// areas ask for upward or downward expansion, and a plain click elsewhere
						// on the node clears the selection, then activates it.
						switch (n.getDesigner().getCommandAt(paint, p)) {
						case ACTIVATE:
							if(ev.isControlDown() || (runningMac && ev.isMetaDown())) {
								dispatcher.sendSelectNodeEvent(n);
								break;
							}
							dragger.clear();
							
							dispatcher.sendActivateNodeEvent(n);
							break;
						case EXPUPWARD:
							dispatcher.sendExpandUpwardsEvent(n, false);
							break;
						case EXPDOWNWARD:
							dispatcher.sendExpandDownwardsEvent(n, false);
							break;
						case NONE:
							if(ev.isControlDown() || (runningMac && ev.isMetaDown())) {
								break;
							}
							dragger.clear();

							dispatcher.sendSelectEvent(Command.GRAPH_SELECT_NONE);
							dispatcher.sendActivateNodeEvent(n);
							break;
						}
					} else if (activeItem instanceof CFEdgeNode) {
						if(ev.isControlDown() || (runningMac && ev.isMetaDown())) {
							return;
						}
						dragger.clear();
						
						CFEdgeNode n = (CFEdgeNode)activeItem;

						switch (n.getDesigner().getCommandAt(paint, p)) {
						case ACTIVATE:
							dispatcher.sendActivateEdgeEvent(n.getParentEdge());
							break;
						}
					} else if (activeItem instanceof CFEdge) {
						if(ev.isControlDown() || (runningMac && ev.isMetaDown())) {
							return;
						}
						dragger.clear();

						CFEdge n = (CFEdge)activeItem;
						
						switch (n.getDesigner().getCommandAt(p)) {
						case ACTIVATE:
							dispatcher.sendActivateEdgeEvent(n);
							break;
						}
					}
					activeItem = null;
				}
				public void mouseEntered(final MouseEvent ev) {
					requestFocus();
				}
				public void mouseExited(final MouseEvent ev) {
					// Popups are hidden when the exit point is outside a copy of the canvas bounds
					// shrunk by 5 pixels per side and moved to the local origin. Any drag in
					// progress is cancelled without moving nodes either way.
					Rectangle r = getBounds();
					r.grow(-5, -5);
					r.setLocation(0, 0);
					if(!r.contains(ev.getPoint())) {
						popupHandler.hidePopups();								
					}
					dragger.release(true);
				}
				public void mousePressed(final MouseEvent ev) {
					if(graph.isEmpty()) {
						return;
					}
					// A press without Control (or Command on macOS) counts as a single-item
					// action; such presses also close open popups.
					boolean single = !ev.isControlDown() && (!runningMac || !ev.isMetaDown());
					if(single) {
						popupHandler.hidePopups();
					}
					
					Point2D p = transformer.canvasToWorld(ev.getPoint());
					// Nodes are hit-tested before edges, so a node drawn over an edge wins;
					// deleted items are ignored.
					CFItem item = graph.getCFNode(p);
					if(item == null) {
						item = graph.getCFEdge(p);
					}
					if(item == null || item.isDeleted()) {
						activeItem = null;
						return;
					}
					
					switch (ev.getButton()) {
					case MouseEvent.BUTTON1:
						activeItem = item;
						activePoint = p;

						if(item instanceof CFNode) {
							dragger.addSingle((CFNode) item, p, single);
						}
						break;
					case MouseEvent.BUTTON3:
						// The popup is told whether the item's X is at or right of world zero.
						boolean toRight = (item.getX() >= 0);
						Point b = getLocationOnScreen();
						// Maps world coordinates to screen: the viewport transform is applied
						// first, then the canvas's offset on screen.
						AffineTransform t = new AffineTransform();
						t.translate(b.x, b.y);
						t.concatenate(transformer.getVPTransform());
						popupHandler.showPopup(item, t, single, toRight);
						break;
					}							
				}
				public void mouseReleased(final MouseEvent ev) {
					// Only a press that started on a node can end a drag.
					if(activeItem instanceof CFNode) {
						dragger.release(false);
					}
				}
			});
			addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(final MouseEvent e) {
					if(e.getButton() == MouseEvent.BUTTON3 || activeItem == null) {
						return;
					}
					if(activeItem instanceof CFNode) {
						Point2D p = transformer.canvasToWorld(e.getPoint());
						// The threshold is 5 squared world units (about 2.24 units), so it is
						// measured after zooming: at scale 0.5 that is roughly 1.1 pixels.
						if(p.distanceSq(activePoint) > 5D) {
							dragger.dragTo(p);
						}
					}
				}
			});
			
			// Changes to any of the marking options only need a repaint.
			OptionListener l = new OptionListener() {
				@Override
				public void optionChanged(OptionEvent e) {
					repaint();
				}
			};
			PreferenceManager.local(winID).graph.markLeafNode.addOptionListener(l);
			PreferenceManager.local(winID).graph.markHiddenPath.addOptionListener(l);
			PreferenceManager.local(winID).graph.markExpandable.addOptionListener(l);
			PreferenceManager.local(winID).graph.markShadows.addOptionListener(l);
			PreferenceManager.local(winID).graph.markStartNode.addOptionListener(l);
		}
			
		public void paintComponent(final Graphics gr) {
			Graphics2D g2 = (Graphics2D) gr;
			PreferenceManager.setRenderingHints(g2);
			AffineTransform atCShift = transformer.getVPTransform();
			Rectangle2D g2View = transformer.getGVPBounds();
			
			super.paintComponent(gr);

			boolean hasAnimations = animator.hasAnimations();
			boolean hasDragers = dragger.hasDragers();

			// Without animations or drag overlays the graph is drawn in one pass, optionally with
			// its bounding box.
			if(!hasAnimations && !hasDragers) {
				graph.drawGraphShapes(g2, PreferenceManager.getScreenPainter(), atCShift, g2View);
				
				if(PreferenceManager.showBoundingBox.get()) {
					graph.drawGraphBoundingBox(g2, PreferenceManager.getScreenPainter(), atCShift, g2View);
				}
			} else {
				g2.setColor(PreferenceManager.color.window.get());
				// Overlay path: draws the graph first, then the edges of animations and drag
				// overlays before their nodes, so nodes cover edge ends.
				graph.drawGraphShapes(g2, PreferenceManager.getScreenPainter(), atCShift, g2View);
				
				EdgeDesignerFactory edgeDesignerFactory = graph.getGraph().getEdgeDesignerFactory();
				NodeDesignerFactory nodeDesignerFactory = graph.getGraph().getNodeDesignerFactory();
				EdgeDesignerFactory.EdgePainter edgePainter = (EdgeDesignerFactory.EdgePainter) edgeDesignerFactory.getPainter(g2, PreferenceManager.getScreenPainter());
				NodeDesignerFactory.NodePainter nodePainter = (NodeDesignerFactory.NodePainter) nodeDesignerFactory.getPainter(g2, PreferenceManager.getScreenPainter());

				if(hasAnimations) {
					animator.drawEdgeShapes(edgePainter, atCShift, g2View);
				}
				if(hasDragers) {
					dragger.drawEdgeShapes(edgePainter, atCShift, g2View);
				}
				if(hasAnimations) {
					animator.drawNodeShapes(nodePainter, atCShift, g2View);
				}
				if(hasDragers) {
					dragger.drawNodeShapes(nodePainter, atCShift, g2View);
				}
			}		
		}
	}
	
	/**
	 * Moves a level's Y linearly from a start value to its real Y over animationSteps frames.
	 */
	private static final class LevelAnimation extends Animation<CFLevel, LevelDesignerFactory.LevelPainter> {
		float current;
		float dy, from;
		
		LevelAnimation(final CFLevel c, float fy) {
			super(c);
			current = fy;
			restart(c.getY());
		}
		
		@Override
		public void drawShapes(LevelDesignerFactory.LevelPainter painter, AffineTransform t) {
			painter.draw(item, current, true);
		}
		
		/**
		 * Restarts from the current interpolated Y, so a level moved again mid-animation continues
		 * without a jump. Example: current 100, target 160, 10 steps gives dy 6, reaching 160
		 * after ten steps.
		 */
		public void restart(float y) {
			step = 0;
			from = current;
			dy = (y - from)/PreferenceManager.graph.animationSteps.get();
		}
		
		@Override
		public void step() {
			current += dy;
			step++;
		}
	}
	
	/**
	 * Fixed-width column that draws the levels using only the vertical part of the Transformer
	 * mapping, so it scrolls and zooms vertically with the graph canvas.
	 */
	private final class LevelCanvas
	extends JPanel {
		private static final long serialVersionUID = 3257562902017094199L;
		public LevelCanvas() {
			super();
			setOpaque(true);
			setDoubleBuffered(true);
			setBackground(PreferenceManager.color.window.get());
		}
		
		public Dimension getMinimumSize() {
			return new Dimension(PreferenceManager.graph.widthLevelCanvas.get(), 0);
		}
		
		public Dimension getPreferredSize() {
			// Only the width is set by preference; the height keeps whatever the layout gave the
			// canvas.
			return new Dimension(PreferenceManager.graph.widthLevelCanvas.get(), getHeight());
		}

		public void paintComponent(final Graphics gr) {
			super.paintComponent(gr);
			Graphics2D g2 = (Graphics2D) gr;
			PreferenceManager.setRenderingHints(g2);
			AffineTransform atCShift = transformer.getLevelVPTransform();
			Rectangle2D g2View = transformer.getLevelGVPBounds();
			graph.drawLevelShapes(g2, PreferenceManager.getScreenPainter(), atCShift, g2View);
			
			LevelDesignerFactory levelDesignerFactory = graph.getGraph().getLevelDesignerFactory();
			
			if(animator.hasAnimations()) {
				LevelDesignerFactory.LevelPainter levelPainter = (LevelDesignerFactory.LevelPainter) levelDesignerFactory.getPainter(g2, PreferenceManager.getScreenPainter());
				animator.drawLevelShapes(levelPainter, atCShift, g2View);
			}
			if(dragger.hasDragers()) {
				LevelDesignerFactory.LevelPainter levelPainter = (LevelDesignerFactory.LevelPainter) levelDesignerFactory.getPainter(g2, PreferenceManager.getScreenPainter());
				dragger.drawLevelShapes(levelPainter, atCShift, g2View);
			}		
		}
	}
	
	/**
	 * Moves a node linearly from a start point to its real position; when bound to a level
	 * animation, Y is copied from that level each frame instead of being interpolated.
	 */
	private static final class NodeAnimation extends Animation<CFNode, NodeDesignerFactory.NodePainter> {
		final Point2D current = new Point2D.Double();
		double dx, dy;
		LevelAnimation levelAnimation;
		
		NodeAnimation(final CFNode n, double fx, double fy, int steps) {
			super(n);
			current.setLocation(fx, fy);
			levelAnimation = null;
			restart(steps);
		}
		
		/**
		 * Starts at the node's real X and the level animation's current Y.
		 */
		NodeAnimation(final CFNode n, LevelAnimation levelAnim, int steps) {
			super(n);
			current.setLocation(n.getX(), levelAnim.current);
			levelAnimation = levelAnim;
			restart(steps);
		}
		
		public void addLevel(final LevelAnimation l) {
			if(levelAnimation == l) {
				return;
			} else {
				levelAnimation = l;
			}
		}
		
		@Override
		public void drawShapes(NodeDesignerFactory.NodePainter painter, AffineTransform t) {
			painter.draw(item, current);
		}
		
		/**
		 * Per-step deltas are taken from the current interpolated point towards the node's real
		 * position. Example: current (0, 50), node at (30, 50), 10 steps gives dx 3 and dy 0.
		 */
		public void restart(int timeSteps) {
			double nextX = item.getX();
			double nextY = item.getY();
			step = 0;
			dx = (nextX - current.getX())/timeSteps;
			dy = (nextY - current.getY())/timeSteps;
		}
		
		@Override
		public void step() {
			double cY = (levelAnimation == null) ? (current.getY() + dy) : levelAnimation.current;
			current.setLocation(current.getX() + dx, cY);
			step++;
		}
	}
	
	/**
	 * Canvas pixel = originCG + margin + scale * (world + originWG), per axis. Example: margin 20,
	 * scale 0.5, originWG (-100, 0), originCG (10, 30): world (300, 40) maps to (10 + 20 + 0.5 *
	 * 200, 30 + 20 + 0.5 * 40) = (130, 70). Scroll bars, wheel and focus changes all move
	 * originCG.
	 */
	private final class Transformer
	implements OptionListener, AdjustmentListener {
		private Adjustable adjustH = null;
		/**
		 * Pixels moved per wheel or bar unit, derived from nodeVSpace divided by 3 and rounded up.
		 */
		private int adjustUnit = 1;
		
		private Adjustable adjustV = null;
		
		/**
		 * Centre of the viewport; zoom and resize keep the world point under it in place.
		 */
		private Point focusVP = new Point();
		/**
		 * validating is set while scroll bar values are written, so the adjustment events this
		 * fires do not move originCG back.
		 */
		private boolean validating = false, postAlignH = false;
		
		private Point originCG = new Point();
		private Point2D originWG = new Point2D.Float();
		
		private float scale = 1;
		
		/**
		 * Scaled graph size plus the margin on both sides.
		 */
		private Dimension sizeCG = new Dimension(2 * getCSMargin(), 2 * getCSMargin());
		private Dimension2D sizeWG = new Size2D();
		private Dimension sizeVP = new Dimension();
		
		private Transformer(WindowID id) {
			adjustUnit = (int) Math.ceil(PreferenceManager.local(id).graph.nodeVSpace.get()/3);
			PreferenceManager.local(id).scale.addOptionListener(this);
			scale = PreferenceManager.local(id).scale.get();
		}
		
		/**
		 * Inverse of the value formulas in validateAdjustables. Example: viewport height 600,
		 * margin 20, first level height 40 and vertical value 100 give originCG.y = 600 - 20 - 40
		 * - 100 = 440.
		 */
		public void adjustmentValueChanged(final AdjustmentEvent e) {
			if(validating) {
				return;
			}
			int CSMargin = getCSMargin();
			int firstLevelHeight =  getLevelHeight(graph.getGraph().getFirstLevel());
			
			Adjustable a = e.getAdjustable();
			if(a == adjustH) {
				setCGOrigin(sizeVP.width - 2 * CSMargin - e.getValue(), originCG.y);
			} else if (a == adjustV) {
				int value = sizeVP.height - CSMargin  - firstLevelHeight - e.getValue();
				setCGOrigin(originCG.x, value);
			}
			graphCanvas.repaint();
			levelCanvas.repaint();
		}
		
		/**
		 * A graph wider than the viewport gets a negative X, centring it with both sides cut off
		 * equally.
		 */
		public void alignHcenter() {
			setCGOrigin((sizeVP.width - sizeCG.width)/2, originCG.y);
		}
		
		/**
		 * Shifts originCG so canvas point p moves onto the viewport centre. Example: focus (400,
		 * 300) and p (460, 280) translate the origin by (-60, 20).
		 */
		private void alignToSGFocusPoint(final Point p) {
			Point point = focusVP;
			
			int dx = point.x - p.x;
			int dy = point.y - p.y;
			
			if(dx != 0 || dy != 0) {
				originCG.translate(dx, dy);
			}
		}

		public void alignVbottom() {
			setCGOrigin(originCG.x, sizeVP.height - sizeCG.height);
		}
		
		public void alignVcenter() {
			setCGOrigin(originCG.x, (sizeVP.height - sizeCG.height)/2);
		}
		
		public void alignVtop() {
			setCGOrigin(originCG.x, 0);
		}
		
		private Point2D canvasToWorld(final Point p) {
			Point2D p2 = new Point2D.Float();
			try {
				getVPTransform().inverseTransform(p, p2);
			} catch (NoninvertibleTransformException e1) {
				// If the transform cannot be inverted (for example at scale 0) the point (0, 0) is
				// returned.
				return p2;
			}
			return p2;
		}
		
		private int getCGHeight() {
			if(sizeWG == null) {
				return 0;
			}
			return (int)Math.round(sizeWG.getHeight()*scale) + 2 * getCSMargin();
		}
		
		private AffineTransform getCGTransform() {
			AffineTransform t = new AffineTransform();
			t.translate(originCG.getX(), originCG.getY());
			return t;
		}
		
		private int getCGWidth() {
			if(sizeWG == null) {
				return 0;
			}
			return (int)Math.round(sizeWG.getWidth()*scale) + 2 * getCSMargin();
		}
		
		private int getCSMargin() {
			return Math.round(PreferenceManager.graph.marginCanvas.get());
		}
		
		/**
		 * World rectangle visible in the viewport, found by inverting the mapping for the
		 * viewport's top-left corner and dividing its size by scale; used for culling while
		 * drawing.
		 */
		public Rectangle2D getGVPBounds() {
			return new Rectangle2D.Float(
					(float)((-originCG.getX() - getCSMargin())/scale - originWG.getX()),
					(float)((-originCG.getY() - getCSMargin())/scale - originWG.getY()),
					sizeVP.width / scale,
					sizeVP.height / scale
					);
		}
		
		private AffineTransform getLevelCGTransform() {
			AffineTransform t = new AffineTransform();
			t.translate(0, originCG.getY());
			return t;
		}
		
		public Rectangle2D getLevelGVPBounds() {
			return new Rectangle2D.Float(
					0,
					(float)((-originCG.getY() - getCSMargin())/scale - originWG.getY()),
					(float)PreferenceManager.graph.widthLevelCanvas.get() / scale,
					sizeVP.height / scale
					);
		}
		
		/**
		 * First or last level height in pixels at the current scale, or 0 when there is no such
		 * level.
		 */
		private int getLevelHeight(final CFLevel firstLevel) {
			if(firstLevel == null) {
				return 0;
			}
			return Math.round(firstLevel.getH()*scale);
		}
		
		private AffineTransform getLevelVPTransform() {
			AffineTransform t = getLevelCGTransform();
			t.concatenate(getLevelWGTransform());
			return t;
		}
		
		/**
		 * Vertical part of getWGTransform only, since the level column has its own X axis.
		 */
		private AffineTransform getLevelWGTransform() {
			AffineTransform t = new AffineTransform();
			t.translate(0, getCSMargin());
			t.scale(1, scale);
			t.translate(0, originWG.getY());
			return t;			
		}
		
		private AffineTransform getVPTransform() {
			AffineTransform t = getCGTransform();
			t.concatenate(getWGTransform());
			return t;
		}
		
		private AffineTransform getWGTransform() {
			AffineTransform t = new AffineTransform();
			t.translate(getCSMargin(), getCSMargin());
			t.scale(scale, scale);
			t.translate(originWG.getX(), originWG.getY());
			return t;
		}
		
		/**
		 * Shifts originCG by the least amount that puts the bounds inside the viewport minus the
		 * margin; when the box is larger than the view, its left and top edges win. Example:
		 * viewport width 800, margin 20, box from x 790 to 850: 850 > 780 gives dx = -70.
		 */
		public void includeBounds(final Rectangle2D bounds) {
			int margin = getCSMargin();
			
			Point p1 = worldToCanvas(new Point2D.Double(bounds.getX(), bounds.getY()));
			Point p2 = worldToCanvas(new Point2D.Double(bounds.getMaxX(), bounds.getMaxY()));
			
			int dx = 0, dy = 0;
			if(p1.x < margin) {
				dx = margin - p1.x;
			} else if (p2.x > sizeVP.width - margin) {
				dx = sizeVP.width - margin - p2.x;
			}
			if(p1.y < margin) {
				dy = margin - p1.y;
			} else if (p2.y > sizeVP.height - margin) {
				dy = sizeVP.height - margin - p2.y;
			}
			
			if(dx != 0 || dy != 0) {
				originCG.translate(dx, dy);
			}
		}

		/**
		 * After the canvas size changes by (dX, dY), aligning focusVP + (dX/2, dY/2) to focusVP
		 * moves the origin back by half the growth. Example: a width change from 1000 to 1200
		 * shifts originCG.x by -100.
		 */
		public void optionChanged(final OptionEvent ev) {
			if(ev.getSource() == PreferenceManager.local(winID).scale) {
				scale = ((FloatRangeOption) ev.getSource()).get();

				int dX = getCGWidth() - sizeCG.width;
				int dY = getCGHeight() - sizeCG.height;
				setCGSize();
				alignToSGFocusPoint(new Point(focusVP.x + dX/2, focusVP.y + dY/2));
				
				transformer.validate();
				graphCanvas.repaint();
				levelCanvas.repaint();
			}			
		}
		
		public void postAlignH() {
			postAlignH = true;
		}
		
		/**
		 * Only stores the origin; callers validate and repaint themselves.
		 */
		private void setCGOrigin(int x, int y) {
			if(originCG.x != x || originCG.y != y) {
				originCG.setLocation(x, y);
			} 
		}
		
		private void setCGSize() {
			int w = getCGWidth();
			int h = getCGHeight();
			
			if(sizeCG.width != w || sizeCG.height != h) {
				sizeCG.setSize(w, h);
			}
		}
		
		public void setGraphFocusPoint(final Point2D p) {
			alignToSGFocusPoint(worldToCanvas(p));
		}
		
		/**
		 * When the world size changes, the world point at the viewport centre is recorded first
		 * and put back there after the resize. A pending postAlignH instead centres the graph
		 * horizontally once and clears the flag.
		 */
		public void setWGSize(final Dimension2D d, final Point2D org) {
			if(sizeWG == null || !sizeWG.equals(d)) {
				Point2D p;
				if(sizeWG != null) {
					p = canvasToWorld(focusVP);
				} else {
					p = new Point2D.Double();
				}
				sizeWG = d;
				originWG = org;
				setCGSize();
				if(postAlignH) {
					alignHcenter();
					postAlignH = false;
				} else {
					alignToSGFocusPoint(worldToCanvas(p));
				}
			}
		}

		public void setHAdjustable(final Adjustable a) {
			adjustH = a;
			a.addAdjustmentListener(this);
		}
		
		public void setVAdjustable(final Adjustable a) {
			adjustV = a;
			a.addAdjustmentListener(this);
		}
		
		/**
		 * A positive unit moves the graph up. The origin is clamped so the first level stays above
		 * the viewport bottom and the last level below the top. Example: viewport 600, margin 20,
		 * both levels 40 high, canvas height 1000, origin 0, adjustUnit 10, unit 3: addY -30 lies
		 * inside [-940, 540] and is used.
		 */
		public void unitVIncrement(final int unit) {
			int CSMargin = getCSMargin();
			int firstLevelHeight = getLevelHeight(graph.getGraph().getFirstLevel());
			int lastLevelHeight = getLevelHeight(graph.getGraph().getLastLevel());
			int addY = originCG.y - adjustUnit * unit;
			int cutY1 = sizeVP.height - CSMargin  - firstLevelHeight;
			int cutY2 = -sizeCG.height + CSMargin + lastLevelHeight;
			
			addY = Math.max(Math.min(addY, cutY1), cutY2);

			if(addY != originCG.y) {
				setCGOrigin(originCG.x, addY);
				validate();
				graphCanvas.repaint();
				levelCanvas.repaint();
			}
		}
		
		public void validate() {
			validateAdjustables();
		}
		
		/**
		 * Rewrites both scroll bar models from the current sizes and origin. The ranges add twice
		 * the viewport size to the scrollable graph size, so the graph can be scrolled partly out
		 * of view on either side.
		 */
		private synchronized void validateAdjustables() {
			if(graph == null) {
				return;
			}
			validating = true;
			
			int CSMargin = getCSMargin();
			int firstLevelHeight = getLevelHeight(graph.getGraph().getFirstLevel());
			int lastLevelHeight = getLevelHeight(graph.getGraph().getLastLevel());
			
			if(adjustV != null) {
				int min = 0;
				int max = 2 * sizeVP.height + Math.max(sizeCG.height - 2 * CSMargin - firstLevelHeight - lastLevelHeight, -firstLevelHeight);
				int vis = sizeVP.height;
				int val = sizeVP.height - CSMargin - firstLevelHeight - originCG.y;

				adjustV.setMinimum(min);
				adjustV.setMaximum(max);
				adjustV.setValue(val);
				adjustV.setVisibleAmount(vis);
				adjustV.setUnitIncrement(adjustUnit);
			}
			
			if(adjustH != null) {
				int min = 0;
				int max = Math.max(2 * sizeVP.width - 2 * CSMargin, 0) + Math.max(sizeCG.width - 2 * CSMargin, 0);
				int vis = Math.min(sizeVP.width, max);
				// Clamped to 0..max - vis. Example: viewport 800, margin 20, canvas width 1240 and
				// origin x 0 give max 2760, vis 800 and value 760.
				int val = Math.max(Math.min(sizeVP.width - 2 * CSMargin - originCG.x, max - vis), 0);
				
				adjustH.setMinimum(min);
				adjustH.setMaximum(max);
				adjustH.setValue(val);
				adjustH.setVisibleAmount(vis);
				adjustH.setUnitIncrement(adjustUnit);
			}
			
			validating = false;
		}
		
		public void viewportSizeChanged() {
			Dimension d = graphCanvas.getSize();
			if(!sizeVP.equals(d)) {
				// Integer division already truncates, so a width of 801 puts the centre at 400.
				int w = Math.round(d.width/2);
				int h = Math.round(d.height/2);
				
				sizeVP.setSize(d);
				focusVP.setLocation(w, h);
			}	
		}
		
		/**
		 * The result is an integer Point, so coordinates are rounded to whole pixels.
		 */
		private Point worldToCanvas(Point2D p) {
			Point p2 = new Point();
			getVPTransform().transform(p, p2);
			return p2;
		}
	}
}
