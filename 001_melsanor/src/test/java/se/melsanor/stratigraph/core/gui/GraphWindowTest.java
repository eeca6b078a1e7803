/*
 * Drives the graph window's menus, key listeners, zoom command, expansion dialog, node list and
 * message dialog from JUnit, each test on its own PencilWindow, and checks the graph, preferences
 * and application state after each action. Actions reach Swing through PencilWindow.onEDT or
 * SwingUtilities.invokeLater and are checked from the test thread. Where a result comes later, the
 * test waits on a CountDownLatch or polls the frame's owned windows. Components are found by
 * class, and panels by their simple class name. The helpers answer, pixels and clickRows turn a
 * dialog exchange, a panel's painted image and a sweep of list clicks into values the tests can
 * compare.
 */
package se.melsanor.stratigraph.core.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.filter.NumberStructureFilter;
import se.melsanor.stratigraph.core.filter.StructureFilter;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.GraphMonitorAdapter;
import se.melsanor.stratigraph.core.graph.cf.CFItem;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.gui.cfdialog.CFCanvas;
import se.melsanor.stratigraph.core.gui.cfdialog.CFListDialog;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.Message;

/**
 * Tests of the graph window's own controls (menus, keys, zoom, the expansion dialog and the node
 * list) on a window with a pencil graph.
 */
public class GraphWindowTest {

	/**
	 * The window starts with the lone start node, so any node count above one shows that the
	 * menu's expansion ran.
	 */
	@Test
	public void expandFromMenu() throws Exception {
		final PencilWindow w = new PencilWindow("Expand", 2, 3, Strata.ORBIT);
		assertEquals(1, w.graph.getGraph().nodes());
		w.expand(w.click("Expand Downwards"));
		assertTrue(w.graph.getGraph().nodes() > 1);
	}

	@Test
	public void selectAndDeleteFromMenu() throws Exception {
		final PencilWindow w = new PencilWindow("Delete", 2, 3, Strata.ORBIT);
		w.expand(w.click("Expand Downwards"));
		PencilWindow.onEDT(w.click("Select Covered (below)"));
		// The selected nodes are copied into a list, so the delete and undo checks below test the
		// same nodes whatever the selection holds afterwards.
		final List<CFStructureNode<?>> below = new ArrayList<CFStructureNode<?>>();
		for (CFStructureNode<?> n : w.graph.getSelected().keySet())
			below.add(n);
		// Without this guard, an empty selection would let both loops below pass without checking
		// anything.
		assertFalse(below.isEmpty());
		PencilWindow.onEDT(w.click("Delete Selected"));
		for (CFStructureNode<?> n : below)
			assertTrue(n.isDeleted());
		// Undo must bring back every node the delete removed, not just some of them.
		PencilWindow.onEDT(w.click("Undo Delete Nodes"));
		for (CFStructureNode<?> n : below)
			assertFalse(n.isDeleted());
	}

	@Test
	public void arrowKeysMoveTheActivation() throws Exception {
		final PencilWindow w = new PencilWindow("Arrows", 2, 3, Strata.ORBIT);
		w.expand(w.click("Expand Downwards"));
		final CFStructureNode<?> start = w.graph.getGraph().getStartNode();
		// The start node is active before any key is pressed, so the down press must move the
		// activation away from it.
		assertSame(start, w.graph.getActive());
		Component canvas = null;
		// The canvas is matched by simple class name; if several panels match, the last one found
		// is used.
		for (JPanel p : PencilWindow.findAll(w.frame.getContentPane(), JPanel.class))
			if (p.getClass().getSimpleName().equals("GraphCanvas"))
				canvas = p;
		final Component c = canvas;
		// One runnable plays both presses: the first run sends VK_DOWN and then switches its own
		// key field to VK_UP, so the second run sends VK_UP. Listeners are called directly with a
		// KEY_PRESSED event instead of through the event queue, so keyboard focus plays no part.
		final Runnable press = new Runnable() {
			int key = KeyEvent.VK_DOWN;

			@Override
			public void run() {
				for (KeyListener l : c.getKeyListeners())
					l.keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0L, 0, key, KeyEvent.CHAR_UNDEFINED));
				key = KeyEvent.VK_UP;
			}
		};
		PencilWindow.onEDT(press);
		final CFItem down = w.graph.getActive();
		assertNotSame(start, down);
		// Down must land on a node whose level number is higher than the start's, and up from
		// there must return to the start node itself.
		assertTrue(((CFNode) down).getLevel().level > start.getLevel().level);
		PencilWindow.onEDT(press);
		assertSame(start, w.graph.getActive());
	}

	@Test
	public void zoomToFit() throws Exception {
		final PencilWindow w = new PencilWindow("Zoom", 2, 3, Strata.ORBIT);
		final PreferenceManager.LocalPreferences prefs = PreferenceManager.local(w.frame.getId());
		// Moves the scale away from the fit value first, to 0.1 when the fit is above 0.5 and to
		// 0.9 otherwise, so a click that left the scale alone could not pass; for example, a fit
		// of 0.7 gives a starting scale of 0.1.
		prefs.scale.set(prefs.fitScale.get() > 0.5f ? 0.1f : 0.9f);
		PencilWindow.onEDT(w.click("Zoom To Fit"));
		// The zoom must set the scale to the fit value within 1e-6.
		assertEquals(prefs.fitScale.get(), prefs.scale.get(), 1e-6f);
	}

	@Test
	public void copyGraphFromMenu() throws Exception {
		final PencilWindow w = new PencilWindow("Copy", 2, 3, Strata.ORBIT);
		// Counting the windows before the click makes the check hold whatever windows earlier
		// tests left open.
		final int windows = Application.getApplication().getNumberWindows();
		PencilWindow.onEDT(w.click("Copy Graph To New Window"));
		assertEquals(windows + 1, Application.getApplication().getNumberWindows());
	}

	@Test
	public void abortStopsTheExpansion() throws Exception {
		final PencilWindow w = new PencilWindow("Abort", 9, 10, Strata.ORBIT);
		final CountDownLatch ended = new CountDownLatch(1);
		// The latch is counted down by the graph's expansion-end callback, so the test can wait
		// for the expansion to stop, whether it finished or was cancelled.
		w.graph.addGraphMonitorListener(new GraphMonitorAdapter() {
			@Override
			public void graphExpansionEnds(final Graph g) {
				ended.countDown();
			}
		});
		PencilWindow.onEDT(w.click("Expand Complete Graph"));
		ExpansionDialog dialog = null;
		// Polls up to 200 times at 100 ms, about 20 seconds, for a visible ExpansionDialog owned
		// by the frame, since the dialog need not be showing yet when the menu click returns.
		for (int i = 0; i < 200 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window o : w.frame.getOwnedWindows())
				if (o instanceof ExpansionDialog && o.isVisible())
					dialog = (ExpansionDialog) o;
		}
		assertNotNull(dialog);
		final ExpansionDialog d = dialog;
		PencilWindow.onEDT(new Runnable() {
			@Override
			public void run() {
				d.bcancel.doClick();
			}
		});
		// Waits at most 30 seconds for the end callback; a timeout makes await return false and
		// fails the test.
		assertTrue(ended.await(30, TimeUnit.SECONDS));
		PencilWindow.onEDT(new Runnable() {
			@Override
			public void run() {}
		});
		assertFalse(d.isVisible());
		// A cancelled run must leave at least one structure node that has not expanded downwards;
		// other node kinds are skipped.
		boolean unexpanded = false;
		for (CFNode n : w.graph.getGraph().getNodes())
			if (n instanceof CFStructureNode && !((CFStructureNode<?>) n).hasExpandedDownwards())
				unexpanded = true;
		assertTrue(unexpanded);
	}

	@Test
	public void nodeListActivatesTheClickedNode() throws Exception {
		final PencilWindow w = new PencilWindow("List", 2, 3, Strata.ORBIT);
		w.expand(w.click("Expand Downwards"));
		final CFStructureNode<?> start = w.graph.getGraph().getStartNode();
		// Hides the rows without N blocks, here the start and one child, so later rows are drawn higher.
		final StructureFilter filter = new NumberStructureFilter(BlockType.N);
		// Adds the filter, sets its structure relation and then marks its mask hidden, all in one
		// event-thread run before the node list is opened, so the list opens on the filtered
		// graph.
		PencilWindow.onEDT(new Runnable() {
			@Override
			public void run() {
				w.graph.graphAddStructureFilter(filter);
				w.graph.graphUpdateStructureFilter(filter.getFilterMask(), StructureFilter.Relation.NONE, null, null);
				w.graph.graphUpdateFilter(filter.getFilterMask(), VisualFilterState.HIDDEN);
			}
		});
		PencilWindow.onEDT(w.click("Show Node List"));
		CFListDialog dialog = null;
		// Unlike the expansion dialog, the list dialog is not polled for; it must be visible once
		// the menu click has run.
		for (Window o : w.frame.getOwnedWindows())
			if (o instanceof CFListDialog && o.isVisible())
				dialog = (CFListDialog) o;
		assertNotNull(dialog);
		// The first CFCanvas in the dialog's content pane is taken as the canvas that holds the
		// rows.
		final CFCanvas canvas = PencilWindow.findAll(dialog.getContentPane(), CFCanvas.class).get(0);
		// Clicks down the list until a row other than the start node's is hit.
		PencilWindow.onEDT(new Runnable() {
			@Override
			public void run() {
				// Steps down 3 pixels at a time at x = 20 and stops as soon as the active item
				// changes, so later clicks cannot move the activation on again.
				for (int y = 1; y < canvas.getHeight() && w.graph.getActive() == start; y += 3)
					for (MouseListener l : canvas.getMouseListeners())
						l.mouseClicked(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0L, 0, 20, y, 1, false,
								MouseEvent.BUTTON1));
			}
		});
		// These pass only if the clicked row maps to a structure node other than the start node
		// that the filter left visible.
		assertTrue(w.graph.getActive() instanceof CFStructureNode);
		assertNotSame(start, w.graph.getActive());
		assertNotEquals(VisualFilterState.HIDDEN, w.graph.getActive().getFilterState());
	}

	@Test
	public void deletedNodeLeavesTheNodeList() throws Exception {
		final PencilWindow w = new PencilWindow("Deleted", 2, 3, Strata.ORBIT);
		w.expand(w.click("Expand Downwards"));
		// The start node's closest downward node is the one deleted and then restored below.
		final CFStructureNode<?> child = w.graph.getGraph().getStartNode().getClosestDownwardNode();
		PencilWindow.onEDT(w.click("Show Node List"));
		CFListDialog dialog = null;
		for (Window o : w.frame.getOwnedWindows())
			if (o instanceof CFListDialog && o.isVisible())
				dialog = (CFListDialog) o;
		final CFCanvas canvas = PencilWindow.findAll(dialog.getContentPane(), CFCanvas.class).get(0);
		JPanel summary = null;
		for (JPanel p : PencilWindow.findAll(dialog.getContentPane(), JPanel.class))
			if (p.getClass().getSimpleName().equals("SummaryCanvas"))
				summary = p;
		// The summary shows only the two counts, so its pixels change with them.
		final int[] counts = pixels(summary);
		// The child is activated just before the delete, and the assertion after it checks that
		// the child is the node that got deleted.
		PencilWindow.onEDT(new Runnable() {
			@Override
			public void run() {
				w.graph.graphActivateNode(child);
				w.menuItem("Delete Selected").doClick();
			}
		});
		assertTrue(child.isDeleted());
		// Deleting must change the summary's pixels, and undo must restore them exactly, int for
		// int.
		assertFalse(Arrays.equals(counts, pixels(summary)));
		// A deleted node must not become active from any row click, and after undo it must be
		// reachable again.
		assertFalse(clickRows(w, canvas).contains(child));
		PencilWindow.onEDT(w.click("Undo Delete Nodes"));
		assertArrayEquals(counts, pixels(summary));
		assertTrue(clickRows(w, canvas).contains(child));
	}

	@Test
	public void messageDialogAnswersWhatTheUserDidWithThisMessage() throws Exception {
		final PencilWindow w = new PencilWindow("Verify", 2, 3, Strata.ORBIT);
		assertEquals(Message.Return.OK, answer(w, Message.Interaction.VERIFY, false, "OK"));
		// Closing with the window's close control cancels, whatever the previous message was answered.
		assertEquals(Message.Return.CANCEL, answer(w, Message.Interaction.VERIFY, false, null));
		// Ticking the box and then cancelling must give CANCELDONTASK rather than plain CANCEL.
		assertEquals(Message.Return.CANCELDONTASK, answer(w, Message.Interaction.VERIFYASKSHOW, true, "Cancel"));
		// A box ticked on an earlier message does not make this plain OK a "do not ask again".
		assertEquals(Message.Return.OK, answer(w, Message.Interaction.VERIFY, false, "OK"));
	}

	/**
	 * Asks the window to verify a close on the event thread, as the window's own commands do; once
	 * the message dialog shows, ticks its "do not show again" box if told and clicks the button with
	 * the given text, or closes the dialog with its close control if the text is null. Returns the
	 * answer.
	 */
	private static Message.Return answer(final PencilWindow w, final Message.Interaction interaction,
			final boolean tick, final String button) throws Exception {
		// A one-element array lets the runnable hand its result to the test thread; the latch's
		// countDown and await make the write visible before r[0] is read.
		final Message.Return[] r = new Message.Return[1];
		final CountDownLatch answered = new CountDownLatch(1);
		// invokeLater lets the test thread go on to find and answer the dialog while the message
		// call is still running on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				r[0] = Application.message(w.frame.getId(), new Message(Message.Level.INFO, interaction, "Close",
						"Do you really want to close this window?"));
				answered.countDown();
			}
		});
		MessageDialog dialog = null;
		// Polls up to 200 times at 50 ms, about 10 seconds, for a showing MessageDialog owned by
		// the frame.
		for (int i = 0; i < 200 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window o : w.frame.getOwnedWindows())
				if (o instanceof MessageDialog && o.isShowing())
					dialog = (MessageDialog) o;
		}
		assertNotNull(dialog);
		final MessageDialog d = dialog;
		PencilWindow.onEDT(new Runnable() {
			@Override
			public void run() {
				// The box is ticked before any button or close event, so the answer can reflect
				// the tick.
				if (tick)
					PencilWindow.findAll(d.getContentPane(), JCheckBox.class).get(0).doClick();
				if (button == null)
					d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
				// Buttons are matched on trimmed text and must be showing. With a null button no
				// text equals it, so only the close event above answers the dialog.
				for (JButton b : PencilWindow.findAll(d.getContentPane(), JButton.class))
					if (b.isShowing() && b.getText().trim().equals(button))
						b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, 0L, 0, 5, 5, 1, false,
								MouseEvent.BUTTON1));
			}
		});
		// Allows ten seconds for the message call to return, after which r[0] holds its answer.
		assertTrue(answered.await(10, TimeUnit.SECONDS));
		return r[0];
	}

	/**
	 * The pixels of the panel painted on an image.
	 */
	private static int[] pixels(final JPanel panel) throws Exception {
		// The image takes the panel's current size, so the panel must already be laid out with a
		// positive width and height, or BufferedImage throws.
		final BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		PencilWindow.onEDT(new Runnable() {
			@Override
			public void run() {
				// Painting straight onto the image's graphics gives the panel's look without
				// reading the screen.
				panel.paint(image.getGraphics());
			}
		});
		// Returns width times height ints, row by row; for example, a 100 by 40 panel gives 4,000
		// values for Arrays.equals to compare.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/**
	 * Clicks down the list canvas row by row and returns the items that the clicks made active.
	 */
	private static Set<CFItem> clickRows(final PencilWindow w, final CFCanvas canvas) throws Exception {
		// A set, so an item that several rows activate is counted once.
		final Set<CFItem> active = new HashSet<CFItem>();
		PencilWindow.onEDT(new Runnable() {
			@Override
			public void run() {
				// The same 3-pixel sweep as in the list test, but it does not stop: the active
				// item is collected after every click, so each item any row click can activate
				// appears in the set.
				for (int y = 1; y < canvas.getHeight(); y += 3) {
					for (MouseListener l : canvas.getMouseListeners())
						l.mouseClicked(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0L, 0, 20, y, 1, false,
								MouseEvent.BUTTON1));
					active.add(w.graph.getActive());
				}
			}
		});
		return active;
	}
}
