package se.melsanor.stratigraph.plugin.setup.polymat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import se.melsanor.stratigraph.Main;
import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.GraphRequestDispatcher;
import se.melsanor.stratigraph.core.graph.GraphRequestListener;
import se.melsanor.stratigraph.core.graph.GraphRequestProducer;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.gui.MainFrame;
import se.melsanor.stratigraph.core.gui.OptionsPanel;
import se.melsanor.stratigraph.core.gui.newgraph.NewGraphDialog;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature.ExpanderSignature;
import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.InfiniteIndices;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Tests of the Matrix Polynomial setup, loaded by its signature in a window started with
 * {@code -e "Matrix Polynomial"}.
 */
public class MatrixPolySetupTest {

	/** The window the setup is loaded in. */
	private static WindowID win;

	@BeforeClass
	public static void openWindow() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					win = Main.openWindow("Polynomials", "-G",
							"gui.ShowStartWizard=false;gui.AskOnClose=false;gui.AskOnExit=false;gui.ShowSplash=false",
							"-e", "Matrix Polynomial").getId();
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static Setup<MatrixPolyStructure> setup() {
		return (Setup<MatrixPolyStructure>) PluginManager.getLoadedSetup(win, "Matrix Polynomial");
	}

	/**
	 * Gives an expander of the given class in the orbit strata, sized m x n of degree d.
	 */
	private static MatrixPolySetup.MatrixPolyExpander expander(final String name, final int m, final int n,
			final int d) throws Exception {
		final Strata strata = setup().getSignature().getExpanders().getFirst().getStratas()[0];
		final MatrixPolySetup.MatrixPolyExpander e = (MatrixPolySetup.MatrixPolyExpander) setup().getExpander(name,
				strata);
		e.getSizeParameters().getParameter("m").setValue(m);
		e.getSizeParameters().getParameter("n").setValue(n);
		e.getSizeParameters().getParameter("d").setValue(d);
		return e;
	}

	private static RegularIndicesList J(final int[]... blocks) {
		final RegularIndicesList J = new RegularIndicesList();
		for (int[] b : blocks)
			J.add(new RegularIndices(b));
		return J;
	}

	private static MatrixPolyStructure P(final int[] R, final RegularIndicesList J) {
		return new MatrixPolyStructure(new SingularIndices(BlockType.R, R), new SingularIndices(BlockType.L), J,
				new InfiniteIndices());
	}

	/**
	 * Sends the window a new graph of the structure, as the new graph wizard does.
	 */
	private static Graph newGraph(final MatrixPolyStructure top, final MatrixPolySetup.MatrixPolyExpander e)
			throws Exception {
		final Graph graph = GraphManager.local(win);
		final GraphRequestDispatcher requests = new GraphRequestDispatcher(new GraphRequestProducer() {
			@Override
			public void addGraphRequestListener(final GraphRequestListener listener) {}

			@Override
			public void removeGraphRequestListener(final GraphRequestListener listener) {}
		});
		requests.add(graph);
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				requests.sendNewGraphEvent(top, e, setup().getSignature());
			}
		});
		return graph;
	}

	/**
	 * Opens the text as a .sgx file in a new window with the setup, as File > Open does, and
	 * gives the texts of the window's options panel.
	 */
	private static List<String> optionTexts(final String text) throws Exception {
		final File file = File.createTempFile("graph", ".sgx");
		file.deleteOnExit();
		final OutputStream os = new FileOutputStream(file);
		os.write(text.getBytes("UTF-8"));
		os.close();
		final MainFrame[] frame = new MainFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					frame[0] = Main.openWindow("Open " + file.getName(), "-G",
							"gui.ShowStartWizard=false;gui.AskOnClose=false;gui.AskOnExit=false;gui.ShowSplash=false",
							"-e", "Matrix Polynomial");
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
				frame[0].adDialog.showDialogOpen(file);
			}
		});
		// The options panel is updated by events that the opening queued.
		final List<String> texts = new ArrayList<String>();
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				texts(frame[0].getContentPane(), texts);
			}
		});
		return texts;
	}

	/**
	 * Adds the texts of the labels under root of the options panel, in depth-first order.
	 */
	private static void texts(final Container root, final List<String> texts) {
		for (Component c : root.getComponents()) {
			if (c instanceof JLabel && SwingUtilities.getAncestorOfClass(OptionsPanel.class, c) != null)
				texts.add(((JLabel) c).getText());
			if (c instanceof Container)
				texts((Container) c, texts);
		}
	}

	/**
	 * Gives the button under root whose text is the given one, or null.
	 */
	private static AbstractButton button(final Container root, final String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			final AbstractButton b = c instanceof Container ? button((Container) c, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/**
	 * Clicks the button with the mouse, as a user does: its mouse listeners get the click also
	 * when it is disabled.
	 */
	private static void click(final AbstractButton b) {
		b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false,
				MouseEvent.BUTTON1));
	}

	@Test
	public void loadedBySignature() {
		assertTrue(PluginManager.isLoaded(win, "Matrix Polynomial"));
		assertTrue(setup() instanceof MatrixPolySetup);
	}

	@Test
	public void wizardMakesEachExpanderInEachStrata() {
		final List<String> made = new ArrayList<String>();
		for (ExpanderSignature sig : setup().getSignature().getExpanders())
			for (Strata strata : sig.getStratas()) {
				final Expander<MatrixPolyStructure> e = setup().getExpander(sig, strata);
				assertNotNull(e);
				made.add(e.getClass().getSimpleName() + (e.getStrata().isOrbit() ? " orbit" : " bundle"));
			}
		assertEquals(Arrays.asList("MatrixPolyExpander orbit", "MatrixPolyExpander bundle",
				"MatrixPolyFullRankExpander orbit", "MatrixPolyFullRankExpander bundle"), made);
	}

	/**
	 * The orbits of 1 x 2 polynomials of degree 2: the generic one (right minimal index 2) covers
	 * index 1 with one eigenvalue, which covers index 0 with a Jordan block of size 2 and index 0
	 * with two eigenvalues. No infinite eigenvalue occurs (the normal rank is 1).
	 */
	@Test
	public void expandsOrbitsOf1x2Quadratics() throws Exception {
		final MatrixPolySetup.MatrixPolyExpander e = expander("MatrixPolyExpander", 1, 2, 2);
		final MatrixPolyStructure top = e.getMostGeneric();
		assertEquals(P(new int[] { 1, 1, 1 }, J()), top);
		final Set<String> edges = new HashSet<String>();
		final List<MatrixPolyStructure> todo = new ArrayList<MatrixPolyStructure>(Arrays.asList(top));
		while (!todo.isEmpty()) {
			final MatrixPolyStructure s = todo.remove(0);
			for (MatrixPolyStructure t : e.getDownwardStructures(s))
				if (edges.add(s + " > " + t))
					todo.add(t);
		}
		final MatrixPolyStructure one = P(new int[] { 1, 1 }, J(new int[] { 1 }));
		assertEquals(new HashSet<String>(Arrays.asList(top + " > " + one,
				one + " > " + P(new int[] { 1 }, J(new int[] { 1, 1 })),
				one + " > " + P(new int[] { 1 }, J(new int[] { 1 }, new int[] { 1 })))), edges);
	}

	/**
	 * Outside a window nobody can answer the full-rank expander's question: the first choice,
	 * m &lt; n, is taken without asking.
	 */
	@Test
	public void fullRankAsksNothingWithoutWindow() {
		final ExpanderSignature sig = setup().getSignature().getExpanders().getLast();
		final MatrixPolySetup.MatrixPolyFullRankExpander e = new MatrixPolySetup.MatrixPolyFullRankExpander(
				new WindowID("No window"), sig.getStratas()[0], sig);
		final BlockParameters blocks = e.getBlockParameters();
		assertTrue(blocks.show(BlockType.R) && blocks.show(BlockType.N) && blocks.show(BlockType.J));
		assertFalse(blocks.show(BlockType.L));
	}

	/**
	 * A new graph loads the expander (its node gets a container); the first companion form
	 * (i(sigma) = d - 1, c(sigma) = 0) changes the label, and the polynomial form brings it back.
	 */
	@Test
	public void linearizationChangesTheLabels() throws Exception {
		final MatrixPolySetup.MatrixPolyExpander e = expander("MatrixPolyExpander", 1, 2, 2);
		final Graph graph = newGraph(e.getMostGeneric(), e);
		final CFStructureNode<?> start = graph.getGraph().getStartNode();
		assertTrue(start.hasDataContainer(MatrixPolyContainer.class));
		final String polynomial = start.getMathString().toString();
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				e.linearizationPanel.linearization.set(Linearization.FirstCompanionForm);
			}
		});
		assertEquals(1, e.getSizeParameters().getParameter("isigma").getValue());
		assertEquals(0, e.getSizeParameters().getParameter("csigma").getValue());
		assertFalse(polynomial.equals(start.getMathString().toString()));
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				e.linearizationPanel.linearization.set(Linearization.Polynomial);
			}
		});
		assertEquals(polynomial, start.getMathString().toString());
	}

	/**
	 * A file of the 3.1 format (a header without expander) opens with the setup's filter rows and
	 * the linearization panel in the options panel, as the same graph in the current format does.
	 */
	@Test
	public void oldFormatFileOpensWithFiltersAndPanels() throws Exception {
		final MatrixPolySetup.MatrixPolyExpander e = expander("MatrixPolyExpander", 1, 2, 2);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		newGraph(e.getMostGeneric(), e).write(bytes);
		final String xml = bytes.toString("UTF-8");
		assertEquals(optionTexts(xml), optionTexts(xml.replaceAll("<expander [^>]*/>", "")));
	}

	/**
	 * In the new graph wizard, the Matrices setup preselects its constraint; going back and
	 * choosing Matrix Polynomial, none of whose constraints is preselected, leaves Next on the
	 * strata card disabled, and a click on it stays there instead of failing on the missing
	 * expander.
	 */
	@Test
	public void wizardNextWaitsForAConstraint() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					final NewGraphDialog dialog = new NewGraphDialog(
							Application.<MainFrame> getApplication().getWindow(win), "New Graph Wizard");
					final AbstractButton next = button(dialog.getContentPane(), "  Next-->  ");
					final AbstractButton prev = button(dialog.getContentPane(), "  <--Prev  ");
					click(next);
					assertTrue("Matrices preselects its constraint", next.isEnabled());
					click(prev);
					button(dialog.getContentPane(), "<html>" + setup().getSignature().getLabel() + "</html>").doClick();
					click(next);
					click(next);
					assertFalse(next.isEnabled());
					// The strata card, which holds the constraint buttons, is still the one shown.
					final Component constraint = button(dialog.getContentPane(), "<html>Matrix polynomial</html>");
					for (Component c = constraint; c != dialog; c = c.getParent())
						assertTrue(c.isVisible());
					dialog.dispose();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
}
