package se.melsanor.stratigraph.core;

import static org.junit.Assert.assertEquals;

import java.util.prefs.Preferences;

import org.junit.Test;

import se.melsanor.stratigraph.Main;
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
}
