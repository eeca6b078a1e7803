package se.melsanor.stratigraph.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.prefs.Preferences;

import org.junit.Test;

import se.melsanor.stratigraph.Main;
import se.melsanor.stratigraph.core.conf.FileStackOption;
import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.gui.MainFrame;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Tests of the rc-file that {@link PreferenceManager} writes at exit and reads at start.
 */
public class PreferenceManagerTest {

	@Test
	public void rcFileBringsBackOptions() throws Exception {
		PreferenceManager.gui.showSplash.set(true);
		PreferenceManager.gui.sizeMainWindowStart.set(640, 480);
		PreferenceManager.writeRCFile();
		PreferenceManager.gui.showSplash.set(false);
		PreferenceManager.gui.sizeMainWindowStart.set(800, 600);
		PreferenceManager.readRCFile();
		assertEquals(Boolean.TRUE, PreferenceManager.gui.showSplash.get());
		assertEquals(640, PreferenceManager.gui.sizeMainWindowStart.get().width);
		PreferenceManager.gui.showSplash.set(false);
	}

	@Test
	public void rcFileBringsBackWindowOptionsToAFreshStore() throws Throwable {
		final WindowID written = new WindowID("Written");
		PreferenceManager.addID(written);
		PreferenceManager.local(written).graph.nodeHSpace.set(55);
		PreferenceManager.local(written).graph.notation.set(Notation.WEYR);
		PreferenceManager.writeRCFile();
		// The rc-file in a fresh home: the store holds none of its keys when the program starts.
		Preferences.userRoot().node("/se/melsanor/stratigraph").clear();
		final MainFrame frame = Main.openWindow("Read", "-G", "gui.ShowStartWizard=false;gui.ShowSplash=false");
		try {
			assertEquals(Integer.valueOf(55), PreferenceManager.local(frame.getId()).graph.nodeHSpace.get());
			assertEquals(Notation.WEYR, PreferenceManager.local(frame.getId()).graph.notation.get());
		} finally {
			PreferenceManager.local(frame.getId()).graph.nodeHSpace.set(40);
			PreferenceManager.local(frame.getId()).graph.notation.set(Notation.CANONICAL);
		}
	}

	@Test
	public void recentFilesDropTheOldestAtTheLimit() throws Exception {
		// The program keeps five recent files, oldest first; one more file is saved than fit.
		final int max = 5;
		final File dir = new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile();
		PreferenceManager.prevFiles.clear();
		try {
			for (int i = 0; i <= max; i++) {
				PreferenceManager.prevFiles.push(new File(dir, "graph" + i + ".sgx"));
			}
			assertEquals(max, PreferenceManager.prevFiles.size());
			assertEquals(new File(dir, "graph1.sgx"), PreferenceManager.prevFiles.value(0));
			assertEquals(new File(dir, "graph5.sgx"), PreferenceManager.prevFiles.value(max - 1));
			// After a restart the list is read back from the store under the same key.
			final FileStackOption restarted = new FileStackOption("PreviousFiles", max);
			assertEquals(max, restarted.size());
			assertEquals(new File(dir, "graph5.sgx"), restarted.value(max - 1));
			// A cleared list stays empty after a restart.
			PreferenceManager.prevFiles.clear();
			assertEquals(0, new FileStackOption("PreviousFiles", max).size());
		} finally {
			PreferenceManager.prevFiles.clear();
		}
	}
}
