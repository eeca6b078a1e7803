/*
 * Shows a scrolling list of plugin rows that grow from 30 to 60 pixels high while the pointer is
 * over them, and lets the user load, unload and mark plugins for loading at start. Each row paints
 * itself from its signature and the load state in its preferences. While expanded, a row records
 * the hit areas of its checkbox, button and message in three rectangles owned by the outer pane.
 * The mouse listeners then test event points against those rectangles, so painting has to happen
 * before clicks can hit anything. All rows share these rectangles, the pending press point and the
 * popup.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.plugin.PluginSignature;
import se.melsanor.stratigraph.core.util.ImageFetcher;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.VFlowLayout;

/**
 * A list of plugins (as panels) in a scroller that expands panels on mouse
 * hovering.
 * 
 * <p>
 * In the following description of geometry, x and y are oriented from the panel
 * upper-left corner into bottom-right.
 * <ul>
 * <li>The rectangle {@link #rCheckbox} is an area in which a click will set
 * whether or not to auto-load the plugin in question. Its top-left corner
 * depends on its contents from the end (right) of the panel.</li>
 * <li>The rectangle {@link #rButton} is an area in which a click will load or
 * unload the plugin in question. Its top-left corner depends on its contents
 * from the end (right) of the panel.</li>
 * <li>The rectangle {@link #rMessage} is a rectangle of the last message
 * displayed. Depending on how long the message is, it can flow over multiple
 * lines, in which case the height of the rectangle changes.</li>
 * </ul>
 * </p>
 * 
 */
class PluginListPane extends JScrollPane {
	/**
	 * One row of the list: it paints a collapsed or an expanded view of one plugin signature and
	 * passes ItemEvents to its own listener list.
	 */
	public final class PluginPanel extends JPanel implements ItemSelectable {

		private static final long serialVersionUID = 3258134656619393081L;
		private final Collection<ItemListener> listeners = new LinkedList<>();
		private final PluginManager.LocalPluginPrefs prefs;
		private boolean selected;
		private boolean expanded = false;

		private final PluginSignature<?> signature;

		public PluginPanel(final PluginSignature<?> signature, final PluginManager.LocalPluginPrefs prefs) {

			this.signature = signature;
			this.prefs = prefs;

			this.setBackground(PreferenceManager.color.window.get());

			enableEvents(2000L);
		}

		@Override
		public void addItemListener(final ItemListener listener) {
			listeners.add(listener);
		}

		@Override
		public Dimension getPreferredSize() {
			// The row width is fixed at 350, and only the height changes with expansion, so a
			// revalidate after toggling is what makes the VFlowLayout reflow.
			return new Dimension(350, expanded ? 60 : 30);
		}

		@Override
		public Object[] getSelectedObjects() {
			// Returns null while unselected, as ItemSelectable allows; otherwise returns a
			// one-element array holding this row.
			Object[] ret = null;
			if (selected) {
				ret = new Object[1];
				ret[0] = this;
			}
			return ret;
		}

		/**
		 * @return the selected
		 */
		public boolean isSelected() {
			return selected;
		}

		@Override
		public void paintComponent(final Graphics g) {
			super.paintComponent(g);

			final Graphics2D g2 = (Graphics2D) g;
			PreferenceManager.setRenderingHints(g);

			final Color fore = isSelected() ? PreferenceManager.color.decorationText.get() : PreferenceManager.color.text.get();
			final Color back = isSelected() ? PreferenceManager.color.decoration.get() : PreferenceManager.color.window.get();

			final boolean loaded = prefs.isLoaded(signature);
			// The checkbox image follows the signature's auto-load flag, not the loaded state.
			final Image checkbox = signature.shouldAutoLoad() ? Theme.checkboxSelected : Theme.checkboxUnselected;
			final Dimension size = getSize();

			// A selected row gets a vertical gradient from the base colour at the bottom to a
			// brighter shade at the top; otherwise it gets a flat fill.
			final Paint paint = isSelected() ? new GradientPaint(0, size.height, back, 0, 0, back.brighter()) : back;
			// The logo letter is the first character of the plugin type's name.
			final String logoText = signature.getType().name().substring(0, 1);
			// Every image in this class is fetched with id 0, the id waited on here before
			// drawing.
			ImageFetcher.waitFor(0);

			g2.setPaint(paint);
			g2.fill(new Rectangle(0, 0, size.width, size.height));

			final FontRenderContext ctx = g2.getFontRenderContext();
			if (expanded) {
				final Image image = loaded ? imgLoaded : imgUnloaded;
				final Shape logo = new TextLayout(logoText, fBigLogo, ctx).getOutline(null);
				final Rectangle bounds = logo.getBounds();

				// Centres the glyph on x = 25 by correcting for its outline offset; for example,
				// bounds width 40 and bounds.x 2 give x = 25 - 20 - 2 = 3.
				final int x = 25 - bounds.width / 2 - bounds.x;
				final int y = (size.height - bounds.height) / 2 - bounds.y;
				g2.translate(x, y);
				g2.setColor(fore);
				g2.draw(logo);
				g2.translate(-x, -y);

				// The 50-pixel gear image is centred vertically; in a 60-pixel row it starts at y
				// = 5.
				g.drawImage(image, 0, (size.height - 50) / 2, this);

				g.setFont(PreferenceManager.font.header);
				final FontMetrics header = g.getFontMetrics();
				final int yOff = header.getHeight() + 5;
				final int xOff = 53;
				g.drawString(signature.getName(), xOff, yOff);

				final int xStatus = xOff + header.stringWidth(signature.getName());
				g.setFont(PreferenceManager.font.normal);
				final FontMetrics normal = g.getFontMetrics();
				g.drawString(signature.getVersion().toString(), xStatus + 10, yOff);
				// xBar ends up as the left edge of whatever sits at the right end of the header
				// line, and the message width below is derived from it.
				final int xBar;
				if (signature.isStatic()) {
					final String builtIn = "Built-in";
					xBar = size.width - normal.stringWidth(builtIn) - 3;
					g.drawString(builtIn, xBar, yOff);
				} else {
					final String bar = "Load at start";
					final int xText = size.width - normal.stringWidth(bar) - 3;
					g.drawString(bar, xText, yOff);
					xBar = xText + (-checkbox.getWidth(this) - 2);
					// The expression reduces to yOff - ascent, so the checkbox top lines up with
					// the top of the "Load at start" glyphs.
					final int yCheck = yOff + (-checkbox.getHeight(this) + (checkbox.getHeight(this) - normal.getAscent()));
					g.drawImage(checkbox, xBar, yCheck, this);
					// The checkbox bounds are stored only while x is still 0, so the first
					// expanded non-static paint fixes them for every row afterwards.
					if (rCheckbox.x == 0) {
						rCheckbox.setBounds(xBar, yCheck, size.width - xBar - 3, checkbox.getHeight(this));
					}
				}

				// Show latest message of the plugin
				try {
					if (signature.hasMessages()) {
						final Message m = signature.lastMessage();
						final String data = m.getHeader();
						final AttributedString as = new AttributedString(data);
						final LineBreakMeasurer lbm = new LineBreakMeasurer(as.getIterator(), ctx);

						// The message column runs from the left text margin up to the checkbox or
						// "Built-in" label, minus 17 pixels for the level icon.
						final int width = xBar - 56 - 17;
						final int xMsg = xOff;
						final int yMsg = yOff + normal.getDescent();

						// coff indents each wrapped line past the 17-pixel icon, and yoffset adds
						// up line heights starting 2 pixels below yMsg.
						int coff = 17;
						int yoffset = 2;
						final Image icon;
						switch (m.level) {
						case ERROR:
							icon = Theme.errorSmall;
							break;
						case WARNING:
							icon = Theme.warningSmall;
							break;
						case INFO:
						default:
							icon = Theme.infoSmall;
						}
						g2.drawImage(icon, xMsg, yMsg + 2, this);

						// LineBreakMeasurer hands out one layout per line until the whole header
						// is used; right-to-left lines are shifted so they end at the right edge
						// of the column.
						while (lbm.getPosition() < data.length()) {
							final TextLayout layout = lbm.nextLayout(width);
							yoffset += layout.getAscent();
							final float dx = layout.isLeftToRight() ? 0 : width - layout.getAdvance();
							layout.draw(g2, xMsg + dx + coff, yMsg + yoffset);
							yoffset += layout.getDescent() + layout.getLeading();
						}
						// The message rectangle's height is the total height of the wrapped lines,
						// which the motion listener uses to place the popup.
						rMessage.setRect(xMsg, yMsg, width, yoffset);
					} else {
						rMessage.setRect(0, 0, 0, 0);
					}
				} catch (final Exception e) {
					rMessage.setRect(0, 0, 0, 0);
				}

				// Built-in plugins never get the Load/Unload button, and rButton is only updated
				// while a user plugin row is selected.
				if (isSelected() && !signature.isStatic()) {
					// Show load/unload button
					final String text = loaded ? "Unload" : "Load";
					final int xnext = normal.stringWidth(text);
					final int hnext = normal.getHeight();
					// The button is inset 3 pixels from the right and bottom edges; with text
					// width 40 and font height 15 in a 60-pixel row, it covers x from width-53 for
					// 50 pixels and y from 40 to 57.
					final int ynext = size.height - 3 - hnext - 2;
					final int xTop = size.width - 3 - xnext - 10;
					g2.setColor(PreferenceManager.color.control.get());
					g2.fillRect(xTop, ynext, xnext + 10, hnext + 2);
					g2.draw3DRect(xTop, ynext, xnext + 10, hnext + 2, true);
					g2.setColor(PreferenceManager.color.text.get());
					g.drawString(text, xTop + 5, ynext + hnext - 1);

					rButton.setRect(xTop, ynext, xnext + 10, hnext + 2);
				}
			} else {
				final Image image = loaded ? imgLoadedSmall : imgUnloadedSmall;
				final int x = 3;
				final Shape logo = new TextLayout(logoText, fSmallLogo, ctx).getOutline(null);
				final Rectangle bounds = logo.getBounds();

				final int y = (size.height - bounds.height) / 2 - bounds.y;
				g2.translate(x, y);
				// In the collapsed view a loaded plugin gets its logo filled with the colour of
				// its type, and an unloaded one gets only an outline.
				if (loaded) {
					final Color color;
					switch (signature.getType()) {
					case EXTENSION:
						color = typeColor[0];
						break;
					case SETUP:
						color = typeColor[1];
						break;
					case DESIGNER:
					default:
						color = typeColor[2];
						break;
					}
					g2.setColor(color);
					g2.fill(logo);
				} else {
					g2.setColor(fore);
					g2.draw(logo);
				}
				g2.translate(-x, -y);

				g2.setColor(fore);
				// The small state image sits 20 pixels right of the logo and is centred for a
				// 25-pixel height, which puts it at y = 2 in a 30-pixel row.
				g.drawImage(image, x + 20, (size.height - 25) / 2, this);

				final int xOff = 53;
				final String logoText24 = signature.getName();
				g.setFont(PreferenceManager.font.header);
				final FontMetrics header = g.getFontMetrics();
				final int yOff = header.getHeight() + 4;
				g.drawString(logoText24, xOff, yOff);

				final int xStatus = xOff + header.stringWidth(logoText24);
				final String textRight = signature.getVersion().toString();
				g.setFont(PreferenceManager.font.normal);
				g.drawString(textRight, xStatus + 10, yOff);
				// The position of the message icon is taken from the header font metrics and sits
				// 20 pixels past that width.
				final int xImg = xStatus + header.stringWidth(textRight) + 20;

				if (signature.hasMessages()) {
					final Message m = signature.lastMessage();
					final Image icon;
					switch (m.level) {
					case ERROR:
						icon = Theme.errorSmall;
						break;
					case WARNING:
						icon = Theme.warningSmall;
						break;
					case INFO:
					default:
						icon = Theme.infoSmall;
					}
					// Only an icon is shown when collapsed; the text appears only in the expanded
					// view.
					g2.drawImage(icon, xImg, (size.height - 14) / 2, this);
				}
			}
		}

		@Override
		protected void processEvent(final AWTEvent e) {
			// ItemEvents bypass the standard AWT path and go straight to this row's own listener
			// list, while every other event keeps its normal handling.
			if (e instanceof ItemEvent) {
				processItemEvent((ItemEvent) e);
			} else {
				super.processEvent(e);
			}
		}

		private void processItemEvent(final ItemEvent e) {
			for (final ItemListener l : listeners) {
				l.itemStateChanged(e);
			}
		}

		@Override
		public void removeItemListener(final ItemListener listener) {
			listeners.remove(listener);
		}

		/**
		 * @param expanded
		 *            the expansion state of the panel to set
		 */
		public void setExpanded(final boolean expanded) {
			this.expanded = expanded;
		}

		/**
		 * @param selected
		 *            the selected to set
		 */
		public void setSelected(final boolean selected) {
			this.selected = selected;
		}

	}

	/**
	 * Adds the click handling for user plugins on top of the hover expansion it inherits.
	 */
	private final class allMouseListener extends staticMouseListener {
		private allMouseListener() {
			super();
		}

		@Override
		public void mouseClicked(final MouseEvent e) {
			// Is the checkbox clicked?
			if (rCheckbox.contains(e.getPoint())) {
				final PluginPanel panel = (PluginPanel) e.getComponent();
				final boolean current = panel.signature.shouldAutoLoad();
				panel.signature.setAutoLoad(!current);
				panel.repaint();
			}
		}

		@Override
		public void mousePressed(final MouseEvent e) {
			// A press only arms the button; the plugin is toggled when the release comes.
			if (rButton.contains(e.getPoint())) {
				pClick = e.getPoint();
			}
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
			// A release toggles the plugin only if it is inside the button and within 4 pixels of
			// the press; for example, a press at (300,45) and a release at (302,46) are about 2.2
			// apart and toggle it, while a release at (306,45) does not.
			if (pClick != null && rButton.contains(e.getPoint()) && pClick.distance(e.getPoint()) < 4) {
				final PluginPanel panel = (PluginPanel) e.getComponent();
				if (panel.prefs.isLoaded(panel.signature)) {
					panel.prefs.unloadPlugin(panel.signature);
				} else {
					panel.prefs.loadPlugin(panel.signature);
				}
				panel.repaint();
			}
			// The press is cleared after every release, so each toggle needs a fresh press.
			pClick = null;
		}
	}

	private static final long serialVersionUID = 3256722875032417845L;

	// One per PluginType
	private static final Color[] typeColor = { new Color(46, 96, 65), new Color(85, 41, 41), new Color(104, 69, 128) };

	/**
	 * The row last reported as SELECTED through adItem.
	 */
	PluginPanel selected = null;

	private final ItemListener adItem = new ItemListener() {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			final PluginPanel c = (PluginPanel) e.getItemSelectable();
			// On a SELECTED event the previously remembered row is cleared and repainted before
			// the new row takes its place; a DESELECTED event only repaints.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				if (selected != null) {
					selected.setSelected(false);
					selected.repaint();
				}
				selected = c;
			}
			c.repaint();
		}
	};

	/**
	 * Listens to the mouse motion from the panel, to set the cursor if it is
	 * above the checkbox or the button. Also shows a popup with the last
	 * message while the mouse is above it.
	 */
	private final MouseMotionListener adMotion = new MouseMotionAdapter() {
		// One popup is shared by all rows, so at most one message popup is visible at a time.
		MessagePopup mp = null;

		@Override
		public void mouseMoved(final MouseEvent e) {
			final Point p = e.getPoint();
			final PluginPanel pp = (PluginPanel) e.getComponent();

			// Set the appropriate cursor, depending on location and static.
			if (!pp.signature.isStatic()) {
				// The cursor is set on the whole scroll pane, and it switches to the link cursor
				// only over the checkbox or button of a user plugin.
				setCursor(!rCheckbox.contains(p) && !rButton.contains(p) ? PreferenceManager.cursor.def : PreferenceManager.cursor.link);
			} else {
				setCursor(PreferenceManager.cursor.def);
			}

			// Move popup over the current message, or hide it entirely.
			if (rMessage.contains(p)) {
				// The popup is built once when the pointer enters the message area and is not
				// moved while the pointer stays inside, so repeated moves do not open new windows.
				if (mp == null && pp.signature.hasMessages()) {
					final Message m = pp.signature.lastMessage();
					mp = new MessagePopup(m);
					final Point pl = pp.getLocationOnScreen();
					// The popup is placed in screen coordinates, 5 pixels below the bottom of the
					// message area.
					pl.translate(rMessage.x, rMessage.y + rMessage.height + 5);
					mp.setLocation(pl);
					mp.pack();
					mp.setAlwaysOnTop(true);
					mp.setVisible(true);
				}
			} else if (mp != null) {
				mp.setVisible(false);
				mp = null;
			}
		}
	};

	/**
	 * Listens to selection (expansion) of the panel, for built-in plugins.
	 */
	private final MouseListener adMouseStatic = new staticMouseListener();

	/**
	 * Listens to selection (expansion) of the panel, as well as button clicks
	 * for auto-load and load/unload plugin, for user plugins.
	 */
	private final MouseListener adMouse = new allMouseListener();

	/**
	 * JPanel that sizes itself as the VFlowLayout demands, but at least as
	 * high as the given container size.
	 * 
	 */
	public final class ScrollPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		ScrollPanel() {
			this.setBackground(PreferenceManager.color.window.get());
			this.setLayout(new VFlowLayout(0, 0, 0));
		}

		/**
		 * Fills the full viewport width and is at least as tall as the viewport; for example, a
		 * 400x300 viewport with three collapsed 30-pixel rows gets a size of 400x300, not 400x90.
		 */
		public void validateSize(final Dimension container) {
			final Dimension layout = getLayout().preferredLayoutSize(this);
			this.setSize(container.width, Math.max(layout.height, container.height));
		}
	}

	private final Font fBigLogo = new Font("san-serif", Font.BOLD, 56);

	private final Font fSmallLogo = new Font("san-serif", Font.BOLD, 26);

	private final Image imgLoaded = ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/dialog/plugin-gear-loaded.png");

	private final Image imgUnloaded = ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/dialog/plugin-gear-unloaded.png");

	private final Image imgLoadedSmall = ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/dialog/plugin-loaded-small.png");

	private final Image imgUnloadedSmall = ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/dialog/plugin-unloaded-small.png");

	private Point pClick = null;

	private final Rectangle rButton = new Rectangle();

	private final Rectangle rMessage = new Rectangle();

	// Checkbox for auto-load on startup
	private final Rectangle rCheckbox = new Rectangle();

	private final ScrollPanel pane = new ScrollPanel();

	public PluginListPane() {
		super();
		// The viewport change listener below resizes the content panel to the view size every time
		// the viewport changes.
		setViewportView(pane);
		setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);
		setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
		// Each scroll-bar step moves 15 pixels, half the height of a collapsed row.
		getVerticalScrollBar().setUnitIncrement(15);
		setBorder(BorderFactory.createLineBorder(PreferenceManager.color.border.get()));
		setBackground(PreferenceManager.color.window.get());

		getViewport().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				final Dimension d = getViewport().getViewSize();
				pane.validateSize(d);
				revalidate();

			}
		});
	}

	/**
	 * Built-in plugins get only the hover listener, so clicks on them never reach the checkbox or
	 * load logic.
	 */
	public void addPanel(final PluginSignature<?> s, final PluginManager.LocalPluginPrefs prefs) {
		final PluginPanel panel = new PluginPanel(s, prefs);
		panel.addItemListener(adItem);
		panel.addMouseMotionListener(adMotion);
		if (s.isStatic()) {
			panel.addMouseListener(adMouseStatic);
		} else {
			panel.addMouseListener(adMouse);
		}
		pane.add(panel);
		revalidate();
	}

	/**
	 * Listens to selection (expansion) of the panel, for built-in plugins.
	 */
	private class staticMouseListener implements MouseListener {

		@Override
		public void mouseClicked(final MouseEvent e) {
			// NO-OP
		}

		@Override
		public void mouseEntered(final MouseEvent e) {
			final PluginPanel panel = (PluginPanel) e.getComponent();
			panel.setSelected(true);
			panel.setExpanded(true);
			panel.repaint();
			// Revalidating the content panel reflows the rows, so the 60-pixel height from
			// getPreferredSize pushes the rows below it down.
			pane.revalidate();
		}

		@Override
		public void mouseExited(final MouseEvent e) {
			final PluginPanel panel = (PluginPanel) e.getComponent();
			panel.setSelected(false);
			panel.setExpanded(false);
			panel.repaint();
			pane.revalidate();
			// Leaving the row drops any press that is still pending, so a release after the
			// pointer returns cannot toggle the plugin.
			pClick = null;
		}

		@Override
		public void mousePressed(final MouseEvent e) {
			// NO-OP
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
			// NO-OP
		}
	}
}
