package se.melsanor.stratigraph.plugin.extension.builtin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.melsanor.stratigraph.Main;
import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.datatype.Command;
import se.melsanor.stratigraph.core.gui.MainFrame;
import se.melsanor.stratigraph.core.plugin.Result;
import se.melsanor.stratigraph.core.plugin.StringContainer;
import se.melsanor.stratigraph.core.plugin.StructureContainer;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.SizeParameter;
import se.melsanor.stratigraph.core.structure.SizeParameters;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.ApplicationFrame;
import se.melsanor.stratigraph.core.util.WindowID;
import se.melsanor.stratigraph.plugin.setup.builtin.PencilStructure;

/**
 * Tests of the caller API: a program in the same JVM drives a window through
 * {@link Main#callExtension} with {@link CommandRequest}s, which the Command Controler
 * extension carries out.
 */
public class CommandControllerExtensionTest {

	/**
	 * Options that keep the windows of these tests from asking anything.
	 */
	private static final String[] QUIET = { "-G",
			"gui.ShowStartWizard=false;gui.AskOnClose=false;gui.AskOnExit=false;gui.ShowSplash=false" };

	private static WindowID open(String name) throws Throwable {
		return Main.openWindow(name, QUIET).getId();
	}

	private static String why(Result result) {
		return result.isSuccess() ? "" : String.valueOf(result.getErrorCause());
	}

	private static Result call(WindowID id, Command command) {
		return Main.callExtension(new CommandRequest(id, command));
	}

	/**
	 * The orbit of the 2 x 3 pencil of the R indices 1, 1 and the J indices 1, for the given setup.
	 */
	private static StructureContainer<PencilStructure> pencil(String setup) throws Exception {
		RegularIndicesList J = new RegularIndicesList();
		J.add(new RegularIndices(1));
		PencilStructure s = new PencilStructure(new SingularIndices(BlockType.R, 1, 1), new SingularIndices(BlockType.L), J);
		SizeParameters sizes = new SizeParameters();
		SizeParameter m = new SizeParameter("m");
		SizeParameter n = new SizeParameter("n");
		m.setValue(s.size().getm());
		n.setValue(s.size().getn());
		sizes.addParameter(m);
		sizes.addParameter(n);
		return new StructureContainer<PencilStructure>(s, setup, "", Strata.ORBIT, sizes);
	}

	/**
	 * Closes the dialog (or other window that is not a program window) that shows next, and
	 * tells its class through the list. A window that has opened counts even when it hid itself
	 * again at once (the About frame hides when it loses the focus); one disposed already does
	 * not.
	 */
	private static Thread closeNextDialog(final List<String> shown) {
		final List<Window> opened = Collections.synchronizedList(new ArrayList<Window>());
		final AWTEventListener listener = new AWTEventListener() {
			@Override
			public void eventDispatched(AWTEvent e) {
				if (e.getID() == WindowEvent.WINDOW_OPENED)
					opened.add((Window) e.getSource());
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
		Thread closer = new Thread() {
			@Override
			public void run() {
				try {
					closeNext();
				} finally {
					Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
				}
			}

			private void closeNext() {
				for (int i = 0; i < 200; i++) {
					for (final Window w : Window.getWindows()) {
						if (!(w instanceof ApplicationFrame) && (w.isShowing() || (opened.contains(w) && w.isDisplayable()))) {
							shown.add(w.getClass().getSimpleName());
							try {
								SwingUtilities.invokeAndWait(new Runnable() {
									@Override
									public void run() {
										w.dispose();
									}
								});
							} catch (Exception e) {
							}
							return;
						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		closer.start();
		return closer;
	}

	@Test
	public void dialogCommandsShowTheirDialogInTheWindow() throws Throwable {
		WindowID id = open("Dialogs");
		for (Command command : new Command[] { Command.DIALOG_ABOUT, Command.DIALOG_GRAPH_NEW,
				Command.DIALOG_GRAPH_OPEN, Command.DIALOG_GRAPH_SAVE, Command.DIALOG_PLUGINS, Command.DIALOG_ZOOM }) {
			List<String> shown = new ArrayList<String>();
			Thread closer = closeNextDialog(shown);
			Result result = call(id, command);
			assertTrue(command + " " + why(result), result.isSuccess());
			closer.join();
			assertEquals(command.toString(), 1, shown.size());
		}
		PreferenceManager.gui.showGraphSettings.set(false);
		assertTrue(call(id, Command.DIALOG_GRAPH_OPTIONS).isSuccess());
		assertTrue(PreferenceManager.gui.showGraphSettings.get());
	}

	@Test
	public void callerDrawsOpensAndClosesWindows() throws Throwable {
		WindowID id = open("Caller");
		assertTrue(Main.callExtension(new CommandRequest(id, Command.GRAPH_NEW, pencil("Pencils"))).isSuccess());
		assertEquals(1, GraphManager.local(id).getGraph().nodes());
		PreferenceManager.LocalPreferences prefs = PreferenceManager.local(id);
		prefs.scale.set(prefs.fitScale.get() > 0.5f ? 0.1f : 0.9f);
		assertTrue(call(id, Command.SYSTEM_ZOOM_TO_FIT).isSuccess());
		assertEquals(prefs.fitScale.get(), prefs.scale.get(), 1e-6f);

		File file = File.createTempFile("caller", ".sgx");
		file.deleteOnExit();
		OutputStream out = new FileOutputStream(file);
		GraphManager.local(id).write(out);
		out.close();

		List<String> before = Arrays.asList(Main.windowIDs());
		assertTrue(call(id, Command.SYSTEM_WINDOW_NEW).isSuccess());
		List<String> after = new ArrayList<String>(Arrays.asList(Main.windowIDs()));
		after.removeAll(before);
		assertEquals(1, after.size());
		MainFrame second = Application.<MainFrame> getApplication().getWindow(after.get(0));
		assertNotNull(second);
		WindowID id2 = second.getId();

		assertTrue(Main.callExtension(new CommandRequest(id2, Command.DIALOG_GRAPH_OPEN, new StringContainer(file.getPath()))).isSuccess());
		assertEquals(1, GraphManager.local(id2).getGraph().nodes());
		assertEquals("Pencils", GraphManager.local(id2).getGraph().getSetup().getName());

		assertTrue(call(id2, Command.SYSTEM_WINDOW_CLOSE).isSuccess());
		assertNull(Application.getApplication().getWindow(id2));
		assertNotNull(Application.getApplication().getWindow(id));
	}

	@Test
	public void callerWindowOpensWithoutStartWizard() throws Throwable {
		List<String> shown = new ArrayList<String>();
		Thread closer = closeNextDialog(shown);
		Main.openWindow("Wizard", "-G",
				"gui.ShowStartWizard=true;gui.AskOnClose=false;gui.AskOnExit=false;gui.ShowSplash=false");
		closer.interrupt();
		closer.join();
		assertEquals(new ArrayList<String>(), shown);
	}

	@Test
	public void systemExitClosesEveryWindow() throws Throwable {
		PreferenceManager.killOnExit.set(false);
		WindowID id = open("Exit");
		open("Exit 2");
		assertTrue(call(id, Command.SYSTEM_EXIT).isSuccess());
		assertFalse(Application.getApplication().hasWindows());
	}

	@Test
	public void refusedRequestsGiveTheirError() throws Throwable {
		WindowID id = open("Refused");
		Result result = Main.callExtension(new CommandRequest(id, Command.GRAPH_NEW, pencil("No Such Setup")));
		assertFalse(result.isSuccess());
		assertNotNull(result.getErrorCause());
		assertTrue(GraphManager.local(id).isEmpty());

		result = call(id, Command.DIALOG_QUICK_HELP);
		assertFalse(result.isSuccess());
		try {
			new CommandRequest(id, Command.DIALOG_ABOUT, new StringContainer("about"));
			fail("data for a command that takes none");
		} catch (IllegalArgumentException e) {
		}
		try {
			new CommandRequest(id, Command.GRAPH_SET_START);
			fail("a command that is not a request");
		} catch (UnsupportedOperationException e) {
		}
	}
}
