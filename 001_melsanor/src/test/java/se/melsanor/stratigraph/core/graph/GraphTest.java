/*
 * Tests graph requests on a fresh window per test: the Before method opens it, and the After
 * method closes it by the graph's window ID. The GraphRequestDispatcher's producer registers
 * nothing, so requests are sent straight through its send methods to the window's graph, the only
 * listener added. An enable listener keeps the enabled and disabled sets, moving each changed
 * command into one set and out of the other, so the sets show each command's last state. Expansion
 * end is reported to graph monitor listeners, so expand waits on a latch before the checks.
 */
package se.melsanor.stratigraph.core.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.melsanor.stratigraph.Main;
import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.datatype.Command;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.event.EnableListener;
import se.melsanor.stratigraph.core.filter.NumberStructureFilter;
import se.melsanor.stratigraph.core.filter.StructureFilter;
import se.melsanor.stratigraph.core.graph.cf.CFEdge;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.gui.MainFrame;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.Application;

/**
 * Tests of the graph requests, sent through a {@link GraphRequestDispatcher} to the real
 * {@link Graph} of a window, on graphs of 2 x 2 pencils made by the pencil setup's expander.
 */
public class GraphTest {

	/** The window's graph. */
	private Graph graph;
	/** The dispatcher that sends the requests to the graph. */
	private GraphRequestDispatcher requests;
	/** The commands last enabled, and those last disabled. */
	private final Set<Command> enabled = new HashSet<Command>(), disabled = new HashSet<Command>();

	@Before
	public void openWindow() throws Exception {
		// A one-element array carries the frame out of the anonymous Runnable.
		final MainFrame[] frame = new MainFrame[1];
		onEDT(new Runnable() {
			@Override
			public void run() {
				try {
					frame[0] = Main.openWindow("Graph", "-G",
							"gui.ShowStartWizard=false;gui.AskOnClose=false;gui.AskOnExit=false;gui.ShowSplash=false");
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
			}
		});
		graph = GraphManager.local(frame[0].getId());
		// The producer's add and remove methods do nothing; the dispatcher is only used to send.
		requests = new GraphRequestDispatcher(new GraphRequestProducer() {
			@Override
			public void addGraphRequestListener(final GraphRequestListener listener) {}

			@Override
			public void removeGraphRequestListener(final GraphRequestListener listener) {}
		});
		// The graph is the dispatcher's listener, so each send call reaches it.
		requests.add(graph);
		graph.addEnableListener(new EnableListener() {
			@Override
			public Command[] enableGraphCommands() {
				return new Command[0];
			}

			// A command enabled here is dropped from disabled, and the reverse, so no command is
			// ever in both sets.
			@Override
			public void enableChange(final boolean enable, final Collection<Command> commands) {
				(enable ? enabled : disabled).addAll(commands);
				(enable ? disabled : enabled).removeAll(commands);
			}
		});
	}

	@After
	public void closeWindow() throws Exception {
		onEDT(new Runnable() {
			@Override
			public void run() {
				Application.getApplication().closeWindow(graph.getWindowID());
			}
		});
	}

	private static void onEDT(final Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Sends a new graph of 2 x 2 pencils, starting at the most generic orbit.
	 */
	private void newGraph() throws Exception {
		// Looked up under the name "Pencils", while the graph reports its setup as "Matrix
		// Pencil".
		newGraph(PluginManager.getLoadedSetup(graph.getWindowID(), "Pencils"));
	}

	/**
	 * The type parameter ties the setup and its expander to the same structure type.
	 */
	private <T extends Structure<T>> void newGraph(final Setup<T> setup) throws Exception {
		final Expander<T> expander = setup.getExpander(Strata.ORBIT);
		// The sizes are set on the expander before getMostGeneric, which builds the start
		// structure from them.
		expander.getSizeParameters().getParameter("m").setValue(2);
		expander.getSizeParameters().getParameter("n").setValue(2);
		final T structure = expander.getMostGeneric();
		onEDT(new Runnable() {
			@Override
			public void run() {
				requests.sendNewGraphEvent(structure, expander, setup.getSignature());
			}
		});
	}

	/**
	 * Sends an expansion request and waits until the expansion has ended.
	 */
	private void expand(final Runnable send) throws Exception {
		// The monitor is added before the request is sent, so an end reported while sending is not
		// missed.
		final CountDownLatch ended = new CountDownLatch(1);
		final GraphMonitorAdapter monitor = new GraphMonitorAdapter() {
			@Override
			public void graphExpansionEnds(final Graph g) {
				ended.countDown();
			}
		};
		graph.addGraphMonitorListener(monitor);
		onEDT(send);
		// Fails if the expansion has not ended within 30 seconds.
		assertTrue(ended.await(30, TimeUnit.SECONDS));
		onEDT(new Runnable() {
			@Override
			public void run() {
				// Removed so that monitors do not pile up on the graph across several expands.
				graph.removeGraphMonitorListener(monitor);
			}
		});
	}

	private void expandAll() throws Exception {
		expand(new Runnable() {
			@Override
			public void run() {
				requests.sendExpandAllEvent(null, true);
			}
		});
	}

	private List<CFStructureNode<?>> nodes() {
		final List<CFStructureNode<?>> nodes = new ArrayList<CFStructureNode<?>>();
		// Only structure nodes are kept; other nodes, such as edge nodes, are skipped.
		for (final CFNode node : graph.getGraph().getNodes())
			if (node instanceof CFStructureNode)
				nodes.add((CFStructureNode<?>) node);
		return nodes;
	}

	private CFStructureNode<?> start() {
		return graph.getGraph().getStartNode();
	}

	@Test
	public void newGraphKeepsSetupAndActivatesStart() throws Exception {
		newGraph();
		assertEquals("Matrix Pencil", graph.getSetupName());
		assertNotNull(graph.getGraph().getSetup());
		// A new graph holds only its start node.
		assertEquals(1, nodes().size());
		assertSame(start(), graph.getActive());
		// Enabled during the new-graph event and recorded by the listener from the Before method.
		assertTrue(enabled.contains(Command.GRAPH_ZOOM_TO_FIT));
		assertTrue(enabled.contains(Command.DIALOG_NEIGHBOURS));
		// The active start node cannot become the start node again.
		assertTrue(disabled.contains(Command.GRAPH_SET_START));
	}

	/** A click on a node's expand control, which lies outside its level's band, finds the node. */
	@Test
	public void expandControlFindsItsNode() throws Exception {
		newGraph();
		final CFStructureNode<?> node = start();
		Point2D control = null;
		// Scans down from the node's location, up to 199 units, for the first point that lies
		// outside the node's level band but within the node's click bounds.
		for (int dy = 1; control == null && dy < 200; dy++) {
			final Point2D p = new Point2D.Double(node.getLocation2D().getX(), node.getLocation2D().getY() + dy);
			if (graph.getLevelInRange((float) p.getY()) != node.getLevel() && node.getDesigner().isWithinClickBounds(p)) {
				control = p;
			}
		}
		assertNotNull(control);
		// Even outside the level band, the point must map back to this node.
		assertSame(node, graph.getCFNode(control));
	}

	@Test
	public void expandDownwardsThenUpwards() throws Exception {
		newGraph();
		expand(new Runnable() {
			@Override
			public void run() {
				// With a null node, the start node is the one expanded, as the check below
				// confirms.
				requests.sendExpandDownwardsEvent(null, false);
			}
		});
		assertTrue(start().hasExpandedDownwards());
		assertTrue(nodes().size() > 1);
		// The start's closest downward node is then expanded upwards, and must list the start's
		// structure as a parent.
		final CFStructureNode<?> child = start().getClosestDownwardNode();
		expand(new Runnable() {
			@Override
			public void run() {
				requests.sendExpandUpwardsEvent(child, false);
			}
		});
		assertTrue(child.hasExpandedUpwards());
		assertTrue(child.isParent(start().getStructure()));
	}

	@Test
	public void expandAllExpandsEveryNode() throws Exception {
		newGraph();
		expandAll();
		// A whole 2 x 2 pencil graph has more than two nodes, and every one is expanded both ways.
		assertTrue(nodes().size() > 2);
		for (final CFStructureNode<?> node : nodes())
			assertTrue(node.hasExpandedUpwards() && node.hasExpandedDownwards());
	}

	@Test
	public void selectDeleteAndUndelete() throws Exception {
		newGraph();
		expandAll();
		final CFStructureNode<?> child = start().getClosestDownwardNode();
		onEDT(new Runnable() {
			@Override
			public void run() {
				requests.sendSelectEvent(Command.GRAPH_SELECT_ALL);
			}
		});
		assertEquals(nodes().size(), graph.getSelected().size());
		onEDT(new Runnable() {
			@Override
			public void run() {
				// The three requests run in one event-thread task: clear the selection, select the
				// child only, and delete the selection.
				requests.sendSelectEvent(Command.GRAPH_SELECT_NONE);
				requests.sendSelectNodeEvent(child);
				requests.sendDeleteNodesEvent(Command.GRAPH_DELETE_NODE);
			}
		});
		assertTrue(child.isDeleted());
		assertFalse(start().isDeleted());
		// The delete sorts nodes and levels in one map: a node and its level compare opposite ways.
		assertEquals(-Integer.signum(child.compareTo(child.getLevel())), child.getLevel().compareTo(child));
		// A delete also clears the selection and marks the node's upward edges deleted.
		assertTrue(graph.getSelected().isEmpty());
		for (final CFEdge edge : child.getUpwardEdges())
			assertTrue(edge.isDeleted());
		assertTrue(enabled.contains(Command.GRAPH_UNDELETE_NODES));
		onEDT(new Runnable() {
			@Override
			public void run() {
				// The undelete restores every node and disables its own command.
				requests.sendDeleteNodesEvent(Command.GRAPH_UNDELETE_NODES);
			}
		});
		for (final CFStructureNode<?> node : nodes())
			assertFalse(node.isDeleted());
		assertTrue(disabled.contains(Command.GRAPH_UNDELETE_NODES));
	}

	@Test
	public void setActiveAsStartNode() throws Exception {
		newGraph();
		expandAll();
		final CFStructureNode<?> child = start().getClosestDownwardNode();
		// An array, so the listener on the event thread can increase the count.
		final int[] updates = new int[1];
		onEDT(new Runnable() {
			@Override
			public void run() {
				// The child is activated first, because the set-start request acts on the active
				// node.
				requests.sendActivateNodeEvent(child);
				// The window redraws on the update event, which shows the start mark on the new node.
				graph.addGraphDisplayListener(new GraphDisplayAdapter() {
					@Override
					public void graphUpdated() {
						updates[0]++;
					}
				});
				requests.sendSetActiveAsStartEvent();
			}
		});
		assertSame(child, start());
		assertSame(child.getLevel(), graph.getGraph().getStartLevel());
		assertTrue(updates[0] > 0);
	}

	@Test
	public void structureFilterHidesNodesAndTheirEdges() throws Exception {
		newGraph();
		expandAll();
		final StructureFilter filter = new NumberStructureFilter(BlockType.L);
		onEDT(new Runnable() {
			@Override
			public void run() {
				requests.sendAddStructureFilter(filter);
				// The filter mask's relation is set to greater than "0"; the expected state of
				// each node below comes from filter.validate, so the check does not depend on how
				// the filter counts.
				requests.sendUpdateStructureFilter(filter.getFilterMask(), StructureFilter.Relation.GREATER, "0", null);
				requests.sendUpdateFilter(filter.getFilterMask(), VisualFilterState.HIDDEN);
			}
		});
		int hidden = 0;
		for (final CFStructureNode<?> node : nodes()) {
			final boolean hide = filter.validate(node);
			hidden += hide ? 1 : 0;
			// Each node is hidden exactly when the filter matches it, and a hidden node's downward
			// edges are hidden too.
			assertEquals(hide ? VisualFilterState.HIDDEN : VisualFilterState.NORMAL, node.getFilterState());
			for (final CFEdge edge : node.getDownwardEdges())
				if (hide)
					assertEquals(VisualFilterState.HIDDEN, edge.getFilterState());
		}
		// The filter must hide some nodes but not all.
		assertTrue(hidden > 0 && hidden < nodes().size());
	}

	@Test
	public void arrowKeysMoveTheActivation() throws Exception {
		newGraph();
		expandAll();
		final CFStructureNode<?> down = start().getClosestDownwardNode();
		onEDT(new Runnable() {
			@Override
			public void run() {
				graph.graphChangeActiveNode(Command.GRAPH_ACTIVATE_DOWN);
			}
		});
		assertSame(down, graph.getActive());
		// The side neighbour is the closest right node if there is one, otherwise the closest
		// left; the command to send is chosen to match.
		final CFStructureNode<?> right = down.getClosestRightNode() != null ? down.getClosestRightNode()
				: down.getClosestLeftNode();
		final Command side = down.getClosestRightNode() != null ? Command.GRAPH_ACTIVATE_RIGHT
				: Command.GRAPH_ACTIVATE_LEFT;
		// Moving up from the down node must reach its closest upward node.
		final CFStructureNode<?> up = down.getClosestUpwardNode();
		onEDT(new Runnable() {
			@Override
			public void run() {
				graph.graphChangeActiveNode(Command.GRAPH_ACTIVATE_UP);
			}
		});
		assertSame(up, graph.getActive());
		// Checked only when the down node has a side neighbour.
		if (right != null) {
			onEDT(new Runnable() {
				@Override
				public void run() {
					// The down node is activated again first, because the active node is now the
					// upward one.
					graph.graphActivateNode(down);
					graph.graphChangeActiveNode(side);
				}
			});
			assertSame(right, graph.getActive());
		}
	}
}
