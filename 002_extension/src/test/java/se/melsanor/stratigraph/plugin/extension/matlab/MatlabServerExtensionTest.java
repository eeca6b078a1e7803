/*
 * Opens a window that asks for the MATLAB server extension at startup, then checks that the
 * extension is not loaded, that its signature holds an error explaining why, and that the window
 * is still open and shown.
 */
package se.melsanor.stratigraph.plugin.extension.matlab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.melsanor.stratigraph.Main;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.plugin.PluginSignature;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Test of the MATLAB connection outside MATLAB: here no MATLAB is on the class path (the stand-in
 * in stubs/ is not).
 */
public class MatlabServerExtensionTest {

	@Test
	public void loadingOutsideMatlabFailsAndTheProgramGoesOn() throws Throwable {
		// The -e option names the extension to load; the -G settings turn off the wizard, splash
		// and close or exit prompts, so no dialog waits for input.
		WindowID id = Main.openWindow("Outside Matlab", "-G",
				"gui.ShowStartWizard=false;gui.AskOnClose=false;gui.AskOnExit=false;gui.ShowSplash=false",
				"-e", "Matlab Server Communicator").getId();
		PluginSignature<?> signature = PluginManager.getPluginSignature("Matlab Server Communicator");
		assertFalse(PluginManager.isLoaded(id, "Matlab Server Communicator"));
		assertTrue(signature.hasMessages(Message.Level.ERROR));
		// The latest message's own text is passed as the assertion message, so a failure shows
		// what was reported instead.
		assertTrue(signature.lastMessage().toString(), signature.lastMessage().toString()
				.contains("Matlab Server Extension does not work when starting StratiGraph outside of Matlab."));
		// The failed load must not have closed or hidden the window.
		assertNotNull(Application.getApplication().getWindow(id));
		assertTrue(Application.getApplication().getWindow(id).isShowing());
	}
}
