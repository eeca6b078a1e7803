package se.melsanor.stratigraph.core.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.melsanor.stratigraph.Main;
import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.datatype.Command;
import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFGraph;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.gui.MainFrame;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.StructureContainer;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.SizeParameter;
import se.melsanor.stratigraph.core.structure.SizeParameters;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.Eigenvalue;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.Messenger;
import se.melsanor.stratigraph.plugin.extension.builtin.CommandRequest;
import se.melsanor.stratigraph.plugin.setup.builtin.PencilStructure;

/**
 * Tests of saving and opening graphs (.sgx) through the windows' graphs and
 * dialog commands, and of the pages printed of a graph.
 */
public class GraphFileTest {

	/** The options of the test windows. */
	private static final String OPTIONS = "gui.ShowStartWizard=false;gui.AskOnClose=false;gui.AskOnExit=false;gui.ShowSplash=false";

	private static MainFrame openWindow(final String name) throws Exception {
		final MainFrame[] frame = new MainFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					frame[0] = Main.openWindow(name, "-G", OPTIONS);
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
			}
		});
		return frame[0];
	}

	/**
	 * Keeps the messages that the window would show in a dialog, instead of showing them.
	 */
	private static List<Message> messages(final MainFrame frame) {
		final List<Message> shown = new ArrayList<Message>();
		((MainFrame.SGMessenger) frame.getMessenger()).setDialogMessenger(new Messenger() {
			@Override
			public Message.Return show(final Message msg) {
				shown.add(msg);
				return Message.Return.OK;
			}

			@Override
			public Message.Return showPluginMessage(final Message msg) {
				return show(msg);
			}
		});
		return shown;
	}

	/**
	 * Makes the whole graph of a setup in a window, for the sizes given as name, value, ...
	 */
	private static <T extends Structure<T>> Graph expandedGraph(final MainFrame frame, final String setupName,
			final Object... sizes) throws Exception {
		final Graph graph = GraphManager.local(frame.getId());
		@SuppressWarnings("unchecked")
		final Setup<T> setup = (Setup<T>) PluginManager.getLoadedSetup(frame.getId(), setupName);
		final Expander<T> expander = setup.getExpander(Strata.ORBIT);
		for (int i = 0; i < sizes.length; i += 2) {
			expander.getSizeParameters().getParameter((String) sizes[i]).setValue((Integer) sizes[i + 1]);
		}
		final T structure = expander.getMostGeneric();
		return expandAll(graph, new Runnable() {
			@Override
			public void run() {
				graph.graphNew(structure, expander, setup.getSignature());
			}
		});
	}

	/**
	 * Makes a new graph in the event thread, expands it whole and waits till the expansion ends.
	 */
	private static Graph expandAll(final Graph graph, final Runnable graphNew) throws Exception {
		final CountDownLatch ended = new CountDownLatch(1);
		graph.addGraphMonitorListener(new GraphMonitorAdapter() {
			@Override
			public void graphExpansionEnds(final Graph g) {
				ended.countDown();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				graphNew.run();
				graph.graphExpandAll(null, true);
			}
		});
		assertTrue(ended.await(30, TimeUnit.SECONDS));
		return graph;
	}

	/**
	 * The header, the nodes by level and the edges of a graph, as text.
	 */
	private static List<String> contents(final Graph graph) {
		final CFGraph g = graph.getGraph();
		final List<String> out = new ArrayList<String>();
		for (CFNode node : g.getNodes()) {
			if (!node.isEdgeNode()) {
				out.add("node " + node.getLevel().getLevel() + " " + ((CFStructureNode<?>) node).getStructure()
						+ (node.isStartNode() ? " start" : ""));
			}
		}
		for (CFEdge edge : g.getEdges()) {
			out.add("edge " + edge.getUpwardNode().getStructure() + " -> " + edge.getDownwardNode().getStructure());
		}
		Collections.sort(out);
		out.add(0, g.getSetup().getName() + " " + g.getStrata() + " " + g.getExpander().getClass().getName() + " "
				+ g.getProblemSize().formatedString() + " " + g.getNodeDesignerFactory().getSignature().getName() + " "
				+ g.getEdgeDesignerFactory().getSignature().getName() + " "
				+ g.getLevelDesignerFactory().getSignature().getName() + " "
				+ PreferenceManager.local(graph.getWindowID()).graph.notation.get());
		return out;
	}

	/**
	 * The eigenvalues of the J blocks of a pencil graph's nodes, each with the number of blocks
	 * that have it.
	 */
	private static Map<Eigenvalue, Integer> eigenvalues(final Graph graph) {
		final Map<Eigenvalue, Integer> out = new HashMap<Eigenvalue, Integer>();
		for (CFNode node : graph.getGraph().getNodes()) {
			if (!node.isEdgeNode()) {
				for (RegularIndices r : ((PencilStructure) ((CFStructureNode<?>) node).getStructure()).J) {
					out.put(r.getEigenvalue(), out.containsKey(r.getEigenvalue()) ? out.get(r.getEigenvalue()) + 1 : 1);
				}
			}
		}
		return out;
	}

	/**
	 * The graph as saved (.sgx).
	 */
	private static String xml(final Graph graph) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		graph.write(bytes);
		return bytes.toString("UTF-8");
	}

	/**
	 * A new .sgx file holding the text.
	 */
	private static File file(final String text) throws Exception {
		final File file = File.createTempFile("graph", ".sgx");
		file.deleteOnExit();
		final OutputStream os = new FileOutputStream(file);
		os.write(text.getBytes("UTF-8"));
		os.close();
		return file;
	}

	/**
	 * Opens a file in a new window, as File > Open does, and checks that no message was shown.
	 */
	private static Graph open(final File file) throws Exception {
		final MainFrame frame = openWindow("Open " + file.getName());
		final List<Message> shown = messages(frame);
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				frame.adDialog.showDialogOpen(file);
			}
		});
		assertEquals("[]", shown.toString());
		return GraphManager.local(frame.getId());
	}

	/**
	 * The pages that the printer renders for a print of the graph, with the print preferences as set.
	 */
	private static Pageable printedPages(final Graph graph) throws Exception {
		final Constructor<GraphPrinter> printer = GraphPrinter.class.getDeclaredConstructor(Graph.class);
		final Method createPrintJob = GraphPrinter.class.getDeclaredMethod("createPrintJob");
		final Method renderPages = GraphPrinter.class.getDeclaredMethod("renderPages");
		printer.setAccessible(true);
		createPrintJob.setAccessible(true);
		renderPages.setAccessible(true);
		final GraphPrinter p = printer.newInstance(graph);
		createPrintJob.invoke(p);
		return (Pageable) renderPages.invoke(p);
	}

	/**
	 * Saves the graph of each built-in setup, opens it in another window, and finds the same graph there.
	 */
	@Test
	public void saveAndOpenEachSetup() throws Exception {
		final Object[][] setups = { { "Matrices", "n", 3 }, { "Pencils", "m", 2, "n", 3 },
				{ "Matrix Pairs (A B)", "n", 2, "p", 1 }, { "Matrix Pairs (A C)", "n", 2, "q", 1 } };
		for (Object[] s : setups) {
			final MainFrame from = openWindow("Save " + s[0]);
			final Graph saved = expandedGraph(from, (String) s[0], Arrays.copyOfRange(s, 1, s.length));
			PreferenceManager.local(from.getId()).graph.notation.set(Notation.WEYR);
			final Graph opened = open(file(xml(saved)));
			assertTrue(opened.getGraph().nodes() > 1);
			assertEquals(contents(saved), contents(opened));
		}
	}

	/**
	 * The bundle of a pencil whose start structure has finite eigenvalues, drawn by a caller and
	 * expanded, keeps the eigenvalues of its nodes, known and unknown, when it is saved and opened.
	 */
	@Test
	public void saveAndOpenKeepsEigenvalues() throws Exception {
		final MainFrame from = openWindow("Save eigenvalues");
		final RegularIndicesList J = new RegularIndicesList();
		J.add(new RegularIndices(new Eigenvalue(2), 1));
		J.add(new RegularIndices(new Eigenvalue(-1.5), 1));
		final PencilStructure pencil = new PencilStructure(new SingularIndices(BlockType.R, 1),
				new SingularIndices(BlockType.L), J);
		final SizeParameters sizes = new SizeParameters();
		final SizeParameter m = new SizeParameter("m");
		final SizeParameter n = new SizeParameter("n");
		m.setValue(pencil.size().getm());
		n.setValue(pencil.size().getn());
		sizes.addParameter(m);
		sizes.addParameter(n);
		final Graph saved = expandAll(GraphManager.local(from.getId()), new Runnable() {
			@Override
			public void run() {
				assertTrue(Main.callExtension(new CommandRequest(from.getId(), Command.GRAPH_NEW,
						new StructureContainer<PencilStructure>(pencil, "Pencils", "", Strata.BUNDLE, sizes))).isSuccess());
			}
		});
		final Graph opened = open(file(xml(saved)));
		assertEquals(contents(saved), contents(opened));
		assertEquals(eigenvalues(saved), eigenvalues(opened));
	}

	/**
	 * A file whose header names no expander is read in the 3.1 format, with the setup's default expander.
	 */
	@Test
	public void openOldFormat() throws Exception {
		final Graph saved = expandedGraph(openWindow("Save 3.1"), "Pencils", "m", 2, "n", 2);
		final Graph opened = open(file(xml(saved).replaceAll("<expander [^>]*/>", "")));
		assertEquals(contents(saved), contents(opened));
	}

	/**
	 * Opening a file that is no graph shows the program's error message and leaves the window's graph empty.
	 */
	@Test
	public void badFileGivesErrorMessage() throws Exception {
		final MainFrame frame = openWindow("Bad file");
		final List<Message> shown = messages(frame);
		final File file = file("<graph><levels/></graph>");
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				frame.adDialog.showDialogOpen(file);
			}
		});
		assertEquals(1, shown.size());
		assertEquals("Failed to read SGX file", shown.get(0).getHeader());
		assertTrue(GraphManager.local(frame.getId()).isEmpty());
	}

	/**
	 * The pages that the printer renders for a print of the graph hold the nodes' labels.
	 */
	@Test
	public void printedPagesHoldNodeLabels() throws Exception {
		final Graph graph = expandedGraph(openWindow("Print"), "Pencils", "m", 1, "n", 2);
		PreferenceManager.print.printStyle.set(PreferenceManager.print.PrintStyle.PRINT_GRAPH);
		PreferenceManager.print.printGraphData.set(true);
		final Pageable pages = printedPages(graph);
		final TextGraphics g = new TextGraphics(1000, 1000);
		for (int i = 0; i < pages.getNumberOfPages(); i++) {
			pages.getPrintable(i).print(g.create(), pages.getPageFormat(i), i);
		}
		for (CFNode node : graph.getGraph().getNodes()) {
			assertTrue(node.getMathString() + " in " + g.text, g.text.indexOf(node.getMathString().toString()) >= 0);
		}
	}

	/**
	 * With the structure information in the header, the list pages keep their structures in the body:
	 * the footer's top margin between the body and the page number stays blank, and nothing is drawn
	 * past the page's imageable area.
	 */
	@Test
	public void printedListPagesWithInfoKeepStructuresAboveFooter() throws Exception {
		final Graph graph = expandedGraph(openWindow("Print info"), "Pencils", "m", 3, "n", 4);
		PreferenceManager.print.printStyle.set(PreferenceManager.print.PrintStyle.PRINT_GRAPH);
		PreferenceManager.print.printGraphData.set(true);
		PreferenceManager.print.printInfo.set(true);
		try {
			final Pageable pages = printedPages(graph);
			assertTrue(pages.getNumberOfPages() > 1);
			for (int i = 1; i < pages.getNumberOfPages(); i++) {
				final PageFormat f = pages.getPageFormat(i);
				final BufferedImage image = new BufferedImage((int) f.getWidth(), (int) f.getHeight(),
						BufferedImage.TYPE_INT_RGB);
				final Graphics2D g = image.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				pages.getPrintable(i).print(g, f, i);
				// The page number is on the last 13 points of the imageable area, 10 points below the body:
				// the 10 rows above it and the rows past the area stay blank.
				final int end = (int) (f.getImageableY() + f.getImageableHeight());
				for (int y = end - 23; y < image.getHeight(); y = y == end - 14 ? end : y + 1) {
					for (int x = 0; x < image.getWidth(); x++) {
						assertTrue("page " + (i + 1) + " is drawn on at x " + x + ", y " + y + " (body ends at y "
								+ (end - 23) + ", page ends at y " + end + ")", (image.getRGB(x, y) & 0xffffff) == 0xffffff);
					}
				}
			}
		} finally {
			PreferenceManager.print.printInfo.set(false);
		}
	}
}
