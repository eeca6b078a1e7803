/*
 * Lays out and paints a vertical list of graph items inside a Swing panel, and maps points back to
 * the nodes drawn there. Each item is a level header or a node/edge structure line, followed by
 * its data lines. Subclasses supply format, redraw, reformat, shown and hidden. formatList assigns
 * each Item its bounds for a given width, and drawList and nodeAt read those bounds, so formatting
 * must run before drawing or hit-testing. viewportChange drives formatting from the viewport size
 * and stores the result as the preferred size. Font-size and notation option changes trigger
 * reformat followed by a ChangeEvent to registered ChangeListeners.
 */
package se.melsanor.stratigraph.core.gui.cfdialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.OptionEvent;
import se.melsanor.stratigraph.core.conf.OptionListener;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.graph.GraphRequestDispatcher;
import se.melsanor.stratigraph.core.graph.GraphRequestListener;
import se.melsanor.stratigraph.core.graph.GraphRequestProducer;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFLevel;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.Size2D;
import se.melsanor.stratigraph.core.util.Text;
import se.melsanor.stratigraph.core.util.TextDrawer;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;
import se.melsanor.stratigraph.core.util.WindowID;

public abstract class CFCanvas extends JPanel implements GraphRequestProducer {
	
	private static final long serialVersionUID = 3572999579566224721L;

	/* Constants */

	private static final Insets isData   = new Insets(0, 0, 0, 0);
	/**
	 * Level items get 4 pixels above them, structure items 3 above and below, and data lines none;
	 * formatList, drawList and nodeAt all pick isLevel or isStruct by whether the key is a
	 * CFLevel, so layout and drawing stay in step.
	 */
	private static final Insets isLevel  = new Insets(4, 0, 0, 0);
	private static final Insets isStruct = new Insets(3, 0, 3, 0);
	/**
	 * Applied inside HeaderDrawer itself, on top of the isLevel insets the list adds.
	 */
	private static final Insets isHeader = new Insets(2, 2, 6, 2);
	
	/* Private/protected fields */

	protected final OptionListener adOption = new OptionListener() {
		@Override
		public void optionChanged(OptionEvent oe) {
			// Reformatting comes first so that listeners told by fireStateChanged, such as the one
			// CFDialog registers to call viewportChange, work from the new layout.
			reformat(); fireStateChanged();
		};
	};
	
	/**
	 * Holds the graph request listeners added through the GraphRequestProducer methods below.
	 */
	protected final GraphRequestDispatcher graphModule = new GraphRequestDispatcher(this);
	
	/**
	 * Set by viewportChange; while null, getPreferredSize falls back to the current size.
	 */
	private Dimension size;
	
	protected Item active;
	
	/* Constructors */

	public CFCanvas(WindowID winID) {
		super();
		this.setOpaque(true);
		this.setBackground(PreferenceManager.color.window.get());
		// The base font is the mathsf font scaled to the configured point size.
		this.setFont(PreferenceManager.font.mathsf.deriveFont((float) PreferenceManager.font.size.get()));
		PreferenceManager.font.size.addOptionListener(adOption);
		PreferenceManager.local(winID).graph.notation.addOptionListener(adOption);
		PreferenceManager.local(winID).graph.paramNotation.addOptionListener(adOption);
	}
	
	/* Public (accessor) methods */
	
	public void addChangeListener(ChangeListener changeListener) {
		// Stored in JComponent's listenerList, which fireStateChanged walks.
		this.listenerList.add(ChangeListener.class, changeListener);
	}
	
	@Override
	public final synchronized void addGraphRequestListener(final GraphRequestListener listener) {
		this.graphModule.add(listener);
	}

	/* Protected methods */
	
	protected final float drawID(Graphics2D g2d, int revision, int id, 
			int left, int top) {
		
		final String rev = new String(revision + ":" + id);
		g2d.setFont(PreferenceManager.font.normal);
		// The text starts 12 pixels right of left, past the 11-pixel state icon column, with its
		// baseline one pixel above top plus the font size.
		g2d.drawString(rev, left + 11 + 1, top + PreferenceManager.font.size.get() - 1);
		// The font size is returned as the height used, whatever the drawn text measures.
		return PreferenceManager.font.size.get();
	}
	
	/**
	 * Bounds come from formatList, which counts hidden and deleted items. offsetY grows by each
	 * such item's header height and insets, and every later item is drawn that much higher.
	 */
	protected final void drawList(Graphics2D g2d, Map<CFItem, Item> items) {
		float offsetY = 0;
		
		for(Map.Entry<CFItem, Item> item : items.entrySet()) {
			final Insets is = item.getKey() instanceof CFLevel ? isLevel : isStruct;
			if(item.getKey().getFilterState() == VisualFilterState.HIDDEN || item.getKey().isDeleted()) {
				// Only the header height and insets are added, not the item's data lines; a hidden
				// structure item whose header is 14 high adds 14 + 3 + 3 = 20.
				offsetY += item.getValue().g.getSize().getHeight() + is.top + is.bottom;
				continue;
			}
			
			final TextFormatterDrawer td = item.getValue().g;
			final Dimension2D dim = td.getSize();
			// The header is drawn at its bounds' origin plus the insets, and the data lines follow
			// below the header height plus insets.
			final float x = (float) item.getValue().bounds.getX();
			final float y = (float) item.getValue().bounds.getY() - offsetY;
			
			g2d.setFont(this.getFont());
			// Structure drawers are given the item's VisualState so they draw the matching state
			// icon.
			if(td instanceof StructureDrawer) {
				((StructureDrawer) td).draw(g2d, x + is.left, y + is.top, item.getKey().getState());
			} else {
				td.draw(g2d, x + is.left, y + is.top);
			}
			
			// With y = 0, a 14-high header and isStruct, the first data line starts at 0 + 14 + 3
			// + 3 = 20 and each further line adds its own height.
			float py = y + (float) dim.getHeight() + is.top + is.bottom;
			for(final TextFormatterDrawer data : item.getValue().data) {
				final Dimension2D dd = data.getSize();
				
				g2d.setFont(this.getFont());
				data.draw(g2d, x + isData.left, py + isData.top);
				py += (float) dd.getHeight() + isData.top + isData.bottom;
			}
		}
	}

	/**
	 * Returns the listed node drawn at the point, or null. Hidden and deleted items are skipped,
	 * and later items are shifted up as in drawList.
	 */
	protected final CFNode nodeAt(Map<CFItem, Item> items, Point2D p) {
		float offsetY = 0;
		
		for(Map.Entry<CFItem, Item> item : items.entrySet()) {
			final Insets is = item.getKey() instanceof CFLevel ? isLevel : isStruct;
			if(item.getKey().getFilterState() == VisualFilterState.HIDDEN || item.getKey().isDeleted()) {
				offsetY += item.getValue().g.getSize().getHeight() + is.top + is.bottom;
			} else if(item.getKey() instanceof CFNode
					&& item.getValue().bounds.contains(p.getX(), p.getY() + offsetY)) {
				return (CFNode) item.getKey();
			}
		}
		return null;
	}

	protected void fireStateChanged() {
		ChangeEvent ce = null;
		final Object[] listeners = this.listenerList.getListenerList();
		// listenerList holds class/listener pairs, so stepping by two from the end visits the most
		// recently added listeners first; the event is created once, only when a ChangeListener is
		// found.
		for (int i = listeners.length-2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				if (ce == null)
					ce = new ChangeEvent(this);
				((ChangeListener) listeners[i+1]).stateChanged(ce);
			}
		}
	}
	
	/**
	 * viewportChange treats the returned value as the content height in pixels for the given
	 * width.
	 */
	protected abstract float format(float x, float y, float width);

	protected final float formatList(Map<CFItem, Item> items, 
			float x, float y, float width) {
		float height = 0.0f;
		final FontRenderContext frc = ResourceFetcher.getScreenFontRenderContext();

		for(Map.Entry<CFItem, Item> item : items.entrySet()) {
			final Insets is = item.getKey() instanceof CFLevel ? isLevel : isStruct;
			// Levels are measured in the header font, every other item in the canvas font.
			final Font font = item.getKey() instanceof CFLevel ?
					PreferenceManager.font.header : this.getFont();

			final TextFormatterDrawer td = item.getValue().g;
			final float itmTop = y;
			float itmHeight = 0.0f;
			// The header gets the width minus the horizontal insets; its height includes the
			// vertical insets.
			final float headHeight = td.format(font, frc, 
					width - is.left - is.right) + is.top + is.bottom;
			itmHeight += headHeight;
			y += headHeight;

			final Insets isData = CFCanvas.isData;
			for(TextFormatterDrawer data : item.getValue().data) {
				// Each data line is formatted at the width less isData's horizontal insets and
				// stacked below the header.
				final float dataHeight = data.format(this.getFont(), frc, width - 
						CFCanvas.isData.left - CFCanvas.isData.right) + 
						CFCanvas.isData.top + CFCanvas.isData.bottom;
				itmHeight += dataHeight;
				y += dataHeight;
			}
			// Bounds span header plus data lines at full width: a structure item at y = 0 with a
			// 14-high header and two 12-high data lines gets (x, 0, width, 44), and the next item
			// starts at 44.
			item.getValue().bounds.setRect(x, itmTop, width, itmHeight);
			height += itmHeight;
		}
		// The total includes hidden and deleted items, since they are formatted like any other.
		return height;
	}
	
	@Override
	public Dimension getPreferredSize() {
		return this.size == null ? this.getSize() : this.size;
	}

	protected abstract void hidden(WindowID winID);
	
	@Override
	public final void paintComponent(Graphics g) {
		super.paintComponent(g);
		final Graphics2D g2d = (Graphics2D) g;
		// Rendering hints and the canvas font are set before the subclass redraw runs.
		PreferenceManager.setRenderingHints(g);
		g2d.setFont(this.getFont());
		this.redraw(g2d);
	}

	protected abstract void redraw(Graphics2D g2d);
	
	protected abstract void reformat();
	
	public void removeChangeListener(ChangeListener changeListener) {
		this.listenerList.remove(ChangeListener.class, changeListener);		
	}
	
	@Override
	public final synchronized void removeGraphRequestListener(final GraphRequestListener listener) {
		this.graphModule.remove(listener);
	}
	
	protected abstract void shown(WindowID winID);
	
	public void viewportChange(Dimension extentSize, boolean vertical, int with) {
		// The layout width is the viewport's extent width, but never below 100.
		int width = Math.max(extentSize.width, 100);
		int height = (int) Math.ceil(this.format(0, 0, width));
		// Content taller than the viewport while no vertical scrollbar shows means one will
		// appear, so layout is redone without its width: extent 300 by 200, content 350, bar width
		// 15 gives a second format at 285.
		if(height > extentSize.height && !vertical) {
			width -= with;
			height = (int) Math.ceil(this.format(0, 0, width));
		}
		// The height is never less than the viewport height, so the panel always fills it.
		height = Math.max(height, extentSize.height);
		// Stored as the preferred size so the scroll pane lays the canvas out at the formatted
		// size.
		this.size = new Dimension(width, height);
		this.setSize(width, height);
		this.revalidate();
		this.repaint();
	}

	/* Classes */
	
	protected static final class HeaderDrawer extends TextFormatterDrawer {

		/**
		 * Width and height are set by format and reported by getSize; both are 0 until then.
		 */
		private float width;
		private float height;
		private final String text;
		
		/* Constructors */

		public HeaderDrawer(int number) {
			this(Integer.toString(number));
		}
		
		public HeaderDrawer(String text) {
			this.width = this.height = 0.0f;
			this.text = text;
		}
		
		/* Public (accessor) methods */

		@Override
		public void draw(Graphics2D g2d, float x, float y) {
			g2d.setFont(PreferenceManager.font.header);
			final FontMetrics fm = g2d.getFontMetrics();
			final int descent = 3;
			final int textwidth = fm.stringWidth(text);
			// midline is the vertical centre of the header row: top inset, a fixed 3-pixel offset,
			// then half the font height.
			final int midline = Math.round(
					y + isHeader.top + descent + fm.getHeight()/2);
			final int bottom = descent + fm.getHeight()/2;

			g2d.setColor(PreferenceManager.color.decoration.get());
			// The rule runs from the left inset to x = 11, breaks for the text, and resumes 4
			// pixels past the text up to the formatted width less the left inset.
			g2d.drawLine(isHeader.left, midline, 11, midline);
			g2d.drawLine(isHeader.left + 11 + textwidth + 4, midline, 
					Math.round(width - isHeader.left), midline);
			g2d.setColor(PreferenceManager.color.text.get());
			// The text starts 13 pixels in, 2 past the end of the left rule, with its baseline 4
			// pixels below the midline.
			g2d.drawString(text, isHeader.left + 11 + 2, midline +4);

			y += descent + fm.getHeight()/2 +3;
		}

		@Override
		public float format(Font font, FontRenderContext frc, float width) {
			// The height comes from a fixed sample string's line metrics, so it does not depend on
			// the header text.
			final LineMetrics lm = font.getLineMetrics("Xq", frc);
			this.width = width - isHeader.left - isHeader.right;
			this.height = lm.getHeight() + isHeader.top + isHeader.bottom;
			return this.height;
		}

		@Override
		public Dimension2D getSize() {
			return new Size2D(this.width, this.height);
		}

		@Override
		public boolean isEmpty() {
			// Null or empty text counts as empty.
			return (text == null || text.isEmpty());
		}
		
	}
	
	/**
	 * Pairs an item's header drawer with its data-line drawers and the bounds formatList assigns;
	 * data starts as an empty array.
	 */
	protected static final class Item {
		final Rectangle2D bounds;
		final TextFormatterDrawer g;
		TextFormatterDrawer[] data;
		
		/* Constructors */
		
		public Item(CFEdge edge) {
			this(new StructureDrawer(edge.getMathString()));
		}
		
		public Item(CFLevel level) {
			this(new HeaderDrawer(level.level));
		}
		
		public Item(CFNode node) {
			this(new StructureDrawer(node.getMathString()));
		}
		
		Item(TextFormatterDrawer header) {
			this.bounds = new Rectangle2D.Float();
			this.g = header;
			this.data = new TextFormatterDrawer[0];
		}
	}

	protected static final class StructureDrawer extends TextDrawer {
		
		/**
		 * Width of the column reserved for the state icon; the default circle is 11 / 2.5 = 4.4
		 * pixels across, starting 2.75 pixels in.
		 */
		private static final float 			STATEICON_SIZE = 11.0f;
		
		private static final Shape pathActive;
		private static final Shape pathChild;
		private static final Shape pathParent;
		private static final Shape pathDefault;

		static {
			// A unit arrow pointing right within the unit square, with a shaft from y 0.25 to 0.75
			// and a head from x 0.5 to 1.
			GeneralPath symbol = new GeneralPath();
			symbol.moveTo(0, 0.25f);
			symbol.lineTo(0.5f, 0.25f);
			symbol.lineTo(0.5f, 0);
			symbol.lineTo(1, 0.5f);
			symbol.lineTo(0.5f, 1);
			symbol.lineTo(0.5f, 0.75f);
			symbol.lineTo(0, 0.75f);
			symbol.closePath();

			AffineTransform at = new AffineTransform();
			/* Active */
			at.translate(1.1f, 0.0f);
			// The active arrow is the unit arrow scaled to 8.8 pixels and moved 1.1 pixels right.
			at.scale(8.8, 8.8);
			pathActive = symbol.createTransformedShape(at);

			/* Children */
			at.rotate(Math.PI/2);
			// A quarter turn plus this shift keeps the arrow in the same 8.8-pixel box, now
			// pointing down.
			at.translate(0, -1);
			pathChild = symbol.createTransformedShape(at);
			/* Parent */
			at.rotate(Math.PI);
			at.translate(-1, -1);
			// A further half turn and shift flip the child arrow within the same box, so the
			// parent arrow points up.
			pathParent = symbol.createTransformedShape(at);
			/* Default */
			pathDefault = new Ellipse2D.Float(
					STATEICON_SIZE/4, 1.6500001f, 
					STATEICON_SIZE/2.5f, STATEICON_SIZE/2.5f);
		}
		
		/* Constructor */
		
		public StructureDrawer(Text text) {
			super(text);
		}
		
		/* Public (accessor) methods */

		@Override
		public void draw(Graphics2D g2d, float x, float y) {
			// With no state given, the default circle is drawn.
			this.draw(g2d, x, y, VisualState.NORMAL);
		}

		public void draw(Graphics2D g2d, float x, float y, VisualState type) {
			this.drawState(g2d, x, y, type);
			// The text is shifted right by the icon width, matching the width that format takes
			// off.
			super.draw(g2d, x + STATEICON_SIZE, y);
		}
		
		public void drawState(Graphics2D g2d, float x, float y, VisualState type) {
			Shape s;
			String id = "color.";
			
			switch(type) {
			case ACTIVE:
				id += "NodeActiveBorder";
				s = pathActive;
				break;
			case CHILD:
				id += "NodeNeighbourFront";
				s = pathChild;
				break;
			case PARENT:
				id += "NodeNeighbourFront";
				s = pathParent;
				break;
			default: 
				id += "NodeDefaultFront";
				s = pathDefault;
			}

			// With a null graphics only the shape and colour key are chosen, and nothing is drawn.
			if(g2d == null)
				return;

			// The fill colour is looked up by key from the screen painter; the outline uses the
			// text colour.
			Color old = PreferenceManager.getScreenPainter().getColor(id);

			final int nx = Math.round(x);
			final int ny = Math.round(y);
			g2d.setColor(old);
			// The shapes sit at the origin, so the graphics is moved to the rounded position and
			// moved back afterwards, leaving its transform as it was.
			g2d.translate(nx, ny);
			g2d.fill(s);
			g2d.setColor(PreferenceManager.color.text.get());
			g2d.draw(s);
			g2d.translate(-nx, -ny);
		}
		
		@Override
		public float format(Font font, FontRenderContext frc, float width) {
			// Formats the text in the width left after the icon column.
			return super.format(font, frc, width - STATEICON_SIZE);
		}
		
	}
	
}
