/*
 * Drives the graph-settings panel of a real window holding the most generic 2 x 3 orbit pencil
 * graph, using the panel's own buttons, spinners and combo boxes on the event thread. After each
 * action it reads back the graph, the window's preferences or the node positions. Each test opens
 * its own window under its own name. The layout and filter tests first expand the graph downwards
 * through the menu and wait for that to finish, so there are levels to space and nodes to mark.
 */
package se.melsanor.stratigraph.core.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

import org.junit.Test;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.filter.StructureFilter;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.structure.Strata;

/**
 * Tests of the graph-settings panel through its own controls, on a window with a pencil graph.
 */
public class OptionsPanelTest {

	/**
	 * Takes the first OptionsPanel found depth-first under the content pane, so the tests expect
	 * the window to hold exactly one.
	 */
	private static OptionsPanel panel(final PencilWindow w) {
		return PencilWindow.findAll(w.frame.getContentPane(), OptionsPanel.class).get(0);
	}

	/**
	 * Clicks the button of the panel whose action command or tool tip is the given text.
	 */
	private static void click(final PencilWindow w, final String text) throws Exception {
		// The first matching button in depth-first order is the one clicked.
		for (final AbstractButton b : PencilWindow.findAll(panel(w), AbstractButton.class)) {
			if (text.equals(b.getActionCommand()) || text.equals(b.getToolTipText())) {
				// doClick runs through invokeAndWait, so the panel's action handlers have finished
				// when click returns.
				PencilWindow.onEDT(new Runnable() {
					@Override
					public void run() {
						b.doClick();
					}
				});
				return;
			}
		}
		// Fails the test when no button matches, so a renamed control cannot let a test pass
		// without clicking anything.
		throw new AssertionError("No button " + text);
	}

	/**
	 * Counts only structure nodes whose filter state is MARKED.
	 */
	private static int marked(final PencilWindow w) {
		int n = 0;
		for (CFNode node : w.graph.getGraph().getNodes())
			if (node instanceof CFStructureNode && node.getFilterState() == VisualFilterState.MARKED)
				n++;
		return n;
	}

	@Test
	public void designerChange() throws Exception {
		final PencilWindow w = new PencilWindow("Designer", 2, 3, Strata.ORBIT);
		click(w, "String Node Designer");
		assertEquals("String Node Designer", w.graph.getGraph().getNodeDesignerFactory().getSignature().getName());
		assertEquals("String Node Designer", PluginManager.getActiveNodeDesigner(w.frame.getId()).getName());
		click(w, "Standard Node Designer");
		assertEquals("Standard Node Designer", w.graph.getGraph().getNodeDesignerFactory().getSignature().getName());
	}

	@Test
	public void notationChange() throws Exception {
		final PencilWindow w = new PencilWindow("Notation", 2, 3, Strata.ORBIT);
		// Picks whichever of SEGRE and WEYR is not the current notation, so the click always
		// changes it and the start node's text must then differ.
		final Notation other = PreferenceManager.local(w.frame.getId()).graph.notation.get() == Notation.SEGRE
				? Notation.WEYR : Notation.SEGRE;
		final CFStructureNode<?> start = w.graph.getGraph().getStartNode();
		final String before = start.getMathString().toString();
		click(w, other.toString());
		assertEquals(other, PreferenceManager.local(w.frame.getId()).graph.notation.get());
		assertNotEquals(before, start.getMathString().toString());
	}

	@Test
	public void verticalDistanceSpreadsTheLevels() throws Exception {
		final PencilWindow w = new PencilWindow("Layout", 2, 3, Strata.ORBIT);
		w.expand(w.click("Expand Downwards"));
		final double before = w.graph.getBounds().getHeight();
		// The spinner at index 1 is taken as the vertical distance and the one at index 0 as the
		// horizontal distance. Both indices rest on the depth-first order of the panel's spinners.
		final JSpinner vertical = PencilWindow.findAll(panel(w), JSpinner.class).get(1);
		PencilWindow.onEDT(new Runnable() {
			@Override
			public void run() {
				vertical.setValue(((Number) vertical.getValue()).intValue() + 40);
			}
		});
		assertTrue(w.graph.getBounds().getHeight() > before);
	}

	@Test
	public void horizontalDistanceSpreadsTheNodes() throws Exception {
		final PencilWindow w = new PencilWindow("Spread", 2, 3, Strata.ORBIT);
		w.expand(w.click("Expand Downwards"));
		final List<CFNode> level = new ArrayList<CFNode>();
		// Needs at least two nodes below the start node, and compares the horizontal gap between
		// the first two.
		for (CFNode node : w.graph.getGraph().getStartNode().getDownwardNodes())
			level.add(node);
		final float before = Math.abs(level.get(1).getX() - level.get(0).getX());
		final JSpinner horizontal = PencilWindow.findAll(panel(w), JSpinner.class).get(0);
		PencilWindow.onEDT(new Runnable() {
			@Override
			public void run() {
				horizontal.setValue(((Number) horizontal.getValue()).intValue() + 40);
			}
		});
		assertTrue(Math.abs(level.get(1).getX() - level.get(0).getX()) > before);
	}

	@Test
	public void customSizeFilterMarksUntilRemoved() throws Exception {
		final PencilWindow w = new PencilWindow("Filter", 2, 3, Strata.ORBIT);
		w.expand(w.click("Expand Downwards"));
		assertEquals(0, marked(w));
		PencilWindow.onEDT(new Runnable() {
			@Override
			public void run() {
				// Sets SIZE in every combo box whose first item is a StructureFilter.Type, not in
				// one particular box.
				for (JComboBox<?> c : PencilWindow.findAll(panel(w), JComboBox.class))
					if (c.getItemCount() > 0 && c.getItemAt(0) instanceof StructureFilter.Type)
						c.setSelectedItem(StructureFilter.Type.SIZE);
			}
		});
		// Adding the size filter must mark some nodes, and removing it must bring the count back
		// to zero.
		click(w, "Add a new custom structure filter.");
		assertTrue(marked(w) > 0);
		click(w, "Remove the custom filter");
		assertEquals(0, marked(w));
	}
}
