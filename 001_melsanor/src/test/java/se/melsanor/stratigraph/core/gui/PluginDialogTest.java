package se.melsanor.stratigraph.core.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.melsanor.stratigraph.Main;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.plugin.ExtensionSignature;
import se.melsanor.stratigraph.core.sgx.plugin.SGXExtensionSignature;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Tests of loading and unloading a plugin through the Plugins Manager.
 */
public class PluginDialogTest {

	private static void panels(final Container c, final List<PluginListPane.PluginPanel> out) {
		for (Component child : c.getComponents()) {
			if (child instanceof PluginListPane.PluginPanel)
				out.add((PluginListPane.PluginPanel) child);
			else if (child instanceof Container)
				panels((Container) child, out);
		}
	}

	/**
	 * Hovers over the panel and clicks its Load/Unload button, at the panel's lower right corner.
	 */
	private static void clickButton(final PluginListPane.PluginPanel panel) {
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_ENTERED, 0, 0, 10, 10, 0, false));
		panel.setSize(350, 60);
		panel.paint(new BufferedImage(350, 60, BufferedImage.TYPE_INT_RGB).getGraphics());
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 342, 54, 1, false));
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, 342, 54, 1, false));
	}

	@Test
	public void loadAndUnloadFromPluginsManager() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					final MainFrame frame = Main.openWindow("Plugins", "-G",
							"gui.ShowStartWizard=false;gui.ShowSplash=false");
					final WindowID id = frame.getId();
					PluginManager.addExtension(new SGXExtensionSignature("Test Controller",
							PreferenceManager.version,
							"se.melsanor.stratigraph.plugin.extension.builtin.CommandControllerExtension",
							PreferenceManager.version, PreferenceManager.version, false));
					assertFalse(PluginManager.isLoaded(id, "Test Controller"));

					final List<PluginListPane.PluginPanel> found = new ArrayList<PluginListPane.PluginPanel>();
					panels(new PluginDialog(frame), found);
					final List<ExtensionSignature> extensions = Arrays.asList(PluginManager.getExtensions());
					assertEquals(extensions.size() + PluginManager.getSetups().length
							+ PluginManager.getDesigners().length, found.size());
					final PluginListPane.PluginPanel panel = found.get(
							extensions.indexOf(PluginManager.getPluginSignature("Test Controller")));

					clickButton(panel);
					assertTrue(PluginManager.isLoaded(id, "Test Controller"));
					clickButton(panel);
					assertFalse(PluginManager.isLoaded(id, "Test Controller"));
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
			}
		});
	}
}
