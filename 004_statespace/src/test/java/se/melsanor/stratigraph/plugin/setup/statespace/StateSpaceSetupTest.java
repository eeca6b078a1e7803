package se.melsanor.stratigraph.plugin.setup.statespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import se.melsanor.stratigraph.Main;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature.ExpanderSignature;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Tests of the State-Space System setup, loaded by its signature in a window started with
 * {@code -e "State-Space System"}: each pair expander, expanded fully from its most generic
 * structure, gives the same closure hierarchy as the built-in matrix pair setup of the same
 * problem.
 */
public class StateSpaceSetupTest {

	/** The window the setups are loaded in. */
	private static WindowID win;

	@BeforeClass
	public static void openWindow() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					win = Main.openWindow("State space", "-G",
							"gui.ShowStartWizard=false;gui.AskOnClose=false;gui.AskOnExit=false;gui.ShowSplash=false",
							"-e", "State-Space System").getId();
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
			}
		});
	}

	/**
	 * Expands up and down from the most generic structure of an n x q problem until no new
	 * structure comes, and returns the edges as "upper > lower" labels.
	 */
	private static <T extends Structure<T>> Set<String> hierarchy(final Expander<T> e, final String q,
			final int n, final int qv) throws Exception {
		e.getSizeParameters().getParameter("n").setValue(n);
		e.getSizeParameters().getParameter(q).setValue(qv);
		final Set<String> edges = new TreeSet<String>(), seen = new TreeSet<String>();
		final List<T> todo = new ArrayList<T>(Arrays.asList(e.getMostGeneric()));
		while (!todo.isEmpty()) {
			final T s = todo.remove(0);
			if (!seen.add(s.toString()))
				continue;
			for (T t : e.getDownwardStructures(s)) {
				edges.add(s + " > " + t);
				todo.add(t);
			}
			for (T t : e.getUpwardStructures(s)) {
				edges.add(t + " > " + s);
				todo.add(t);
			}
		}
		return edges;
	}

	/**
	 * Compares the expander of the given name, in orbit and bundle, with the built-in setup's.
	 */
	private static void sameAsBuiltin(final String expander, final String q, final String builtin,
			final String bq) throws Exception {
		final Setup<?> setup = PluginManager.getLoadedSetup(win, "State-Space System");
		assertTrue(setup instanceof StateSpaceSetup);
		ExpanderSignature sig = null;
		for (ExpanderSignature s : setup.getSignature().getExpanders())
			if (s.getClassName().equals(expander))
				sig = s;
		for (Strata strata : sig.getStratas()) {
			final Set<String> own = hierarchy(setup.getExpander(sig, strata), q, 3, 2);
			final Set<String> pair = hierarchy(
					PluginManager.getLoadedSetup(win, builtin).getExpander(strata.isOrbit() ? Strata.ORBIT
							: Strata.BUNDLE), bq, 3, 2);
			assertTrue(own.size() > 10);
			assertEquals(pair, own);
		}
	}

	@Test
	public void controllabilityPairAsMatrixPairAB() throws Exception {
		sameAsBuiltin("ControllabilityPairExpander", "m", "Matrix Pairs (A B)", "p");
	}

	@Test
	public void observabilityPairAsMatrixPairAC() throws Exception {
		sameAsBuiltin("ObservabilityPairExpander", "p", "Matrix Pairs (A C)", "q");
	}
}
