package se.melsanor.stratigraph.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
}
