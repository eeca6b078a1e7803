package se.melsanor.stratigraph;

import java.awt.Point;
import java.io.IOException;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.gui.MainFrame;
import se.melsanor.stratigraph.core.gui.SplashWindow;
import se.melsanor.stratigraph.core.gui.StartWizard;
import se.melsanor.stratigraph.core.plugin.DesignerSignature;
import se.melsanor.stratigraph.core.plugin.Request;
import se.melsanor.stratigraph.core.plugin.Result;
import se.melsanor.stratigraph.core.sgx.plugin.SGXDesignerSignature;
import se.melsanor.stratigraph.core.sgx.plugin.SGXExtensionSignature;
import se.melsanor.stratigraph.core.sgx.plugin.SGXSetupSignature;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.ApplicationFrame;
import se.melsanor.stratigraph.core.util.FrameLocator;
import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.Version;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Application entry point. Building it reads preferences, sets the look and feel, registers itself
 * as the application and loads the built-in plugins.
 */
public final class Main extends Application<MainFrame> {

	/** 
	 * Call a registered Producer synchronously and return it's result.
	 * This is the preferred way to interact with plug-ins to ensure locking of concurrent resources.
	 * This variant manages any exceptions internally, and returns Result.error if
	 * the call fails.  
	 * @param req
	 * @return the Result, possibly a Result.error
	 */
	public static Result callExtension(Request req) {
		// Only Exception is converted to Result.error; an Error still propagates to the caller.
		try {
			return PluginManager.routeRequest(req);
		} catch(Exception e) {
			return Result.error(e);
		}
	}

	public static void main(final String[] args) {
		final Main app = new Main(args);
		// -h, -v and -e as last argument print and stop; no window opens.
		if (app.stop)
			return;
		// Set after the constructor has reset and parsed preferences, so starting through main
		// always kills on exit, whatever the rc-file or arguments say.
		PreferenceManager.killOnExit.set(true);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				app.openWindow(null, null, null, args);
			}
		});
	}

	public static MainFrame openWindow(String windowName, String... args) throws Throwable {
		WindowID winID = null;
		try {
			// The application registered by the Main constructor. If there is none, a new Main is
			// built from the same args, and it registers itself.
			Application<MainFrame> app = Application.getApplication();
			if (app == null)
				app = new Main(args);
			else
				// A running application parses the global arguments of every further call.
				((Main) app).stop = PreferenceManager.parseGlobalArgs(args);
			if (((Main) app).stop)
				return null;

			winID = new WindowID(windowName);
			return app.openWindow(null, winID, null, args);
		} catch (Throwable e) {
			// winID is still null if the failure came before the WindowID was created. The error
			// is reported here and then rethrown.
			error(winID, e, "Could not open window", e.getMessage());
			throw e;
		}
	}

	public static final String[] windowIDs() {
		return WindowID.getAllIDs();
	}

	/**
	 * True when the global arguments asked to stop: help, version or the extension list was
	 * printed, or the arguments were wrong.
	 */
	private boolean stop;
	
	private Main(String[] args) {
		try {
			PreferenceManager.readRCFile();
		} catch (IOException e) {
			warning("Could not find or read the rc-file at %s.", PreferenceManager.rcFile.toString());
		}
		
		//Override all read parameters
		PreferenceManager.killOnExit.set(false);
		PreferenceManager.verbose.set(false);

		//Set the look and feel before opening any windows
		try {
			// Set before any window is created, so the first frame already uses these settings.
			System.setProperty("awt.useSystemAAFontSettings", "on");
			System.setProperty("swing.aatext", "true");
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			Application.warning("Could not set look and feel.");
		}

		// Registered before plugin loading, so getApplication already returns this instance while
		// plugins load.
		Application.setApplication(this);

		loadBuiltinPlugins();

		// Parsed after the reset above, so command-line arguments win over both the rc-file and
		// the defaults, and after the built-in plugins, so that -e lists them too.
		stop = PreferenceManager.parseGlobalArgs(args);
	}

	/* (non-Javadoc)
	 * @see se.melsanor.stratigraph.core.util.Application#atSystemExit()
	 */
	@Override
	protected void atSystemExit() {
		try {
		// A failed write is only printed, so it cannot stop the exit.
		PreferenceManager.writeRCFile();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see se.melsanor.stratigraph.core.util.Application#atWindowClosing(se.melsanor.stratigraph.core.util.ApplicationFrame)
	 */
	@Override
	protected void atWindowClosing(ApplicationFrame appframe) {
		MainFrame frame = (MainFrame) appframe;
		WindowID winid = frame.getId();
		Graph graph = GraphManager.local(winid);
		// Producers are removed through PluginManager.local(winid), so this must happen before
		// removeID drops that window's entry.
		PluginManager.local(winid).removeProducer(frame);
		PluginManager.local(winid).removeProducer(graph);

		PluginManager.removeID(winid);
		PreferenceManager.removeID(winid);
		GraphManager.removeID(winid);
		// Frees the window name, so that a later window may take it again.
		winid.removeID();
	}


	/**
	 * Each plugin has its own try block. A plugin that fails logs a warning and the remaining
	 * plugins still load.
	 */
	private void loadBuiltinPlugins() {
		Version pv = PreferenceManager.version;
		/**
		 * Core functionality plugins.
		 */
		try {

			SGXSetupSignature matplugin = new SGXSetupSignature
					(
							"Matrices", pv,	// Plugin ID and its version.
							"se.melsanor.stratigraph.plugin.setup.builtin.MatrixSetup",
							"MatrixExpander", pv, pv, // Class which can instantiate a MatrixSetup plugin. Its default expander, nested in it.
							true, 0, "se/melsanor/stratigraph/plugin/setup/builtin/info-matrix.xml", // Static, its place in the setup list and its information document.
							"se/melsanor/stratigraph/plugin/setup/builtin/setup-matrix.xml", // The setup document of the default expander.
							"se/melsanor/stratigraph/lib/documents/info-strata.xml" // Its strata document.
							);
			matplugin.setAutoLoad(true);
			matplugin.setLabel("Matrix");
			PluginManager.addSetup(matplugin);
		} catch (Exception e) { warning("Could not load plugin Matrices: " + e.getMessage()); }

		try {

			SGXSetupSignature pencilplugin = new SGXSetupSignature
					(
							"Pencils", pv,	// Plugin ID and its version.
							"se.melsanor.stratigraph.plugin.setup.builtin.PencilSetup",
							"MatrixPencilExpander", pv, pv, // Class which can instantiate a PencilSetup plugin. Its default expander, nested in it.
							true, 1, "se/melsanor/stratigraph/plugin/setup/builtin/info-pencil.xml", // Static, its place in the setup list and its information document.
							"se/melsanor/stratigraph/plugin/setup/builtin/setup-pencil.xml", // The setup document of the default expander.
							"se/melsanor/stratigraph/lib/documents/info-strata.xml" // Its strata document.
							);
			pencilplugin.setAutoLoad(true);
			pencilplugin.setLabel("Matrix Pencil");
			pencilplugin.setAutoLoad(true);
			PluginManager.addSetup(pencilplugin);
		} catch (Exception e) { warning("Could not load plugin Pencils: " + e.getMessage()); }
		
		try {

			SGXSetupSignature matABplugin = new SGXSetupSignature
					(
							"Matrix Pairs (A B)", pv,	// Plugin ID and its version.
							"se.melsanor.stratigraph.plugin.setup.builtin.MatrixABPairSetup",
							"MatrixABPairExpander", pv, pv, // Class which can instantiate a MatrixABPairSetup plugin. Its default expander, nested in it.
							true, 2, "se/melsanor/stratigraph/plugin/setup/builtin/info-matrixABPair.xml", // Static, its place in the setup list and its information document.
							"se/melsanor/stratigraph/plugin/setup/builtin/setup-matrixABPair.xml", // The setup document of the default expander.
							"se/melsanor/stratigraph/lib/documents/info-strata.xml" // Its strata document.
							);
			matABplugin.setAutoLoad(true);
			matABplugin.setLabel("Matrix Pair (A,B)");
			PluginManager.addSetup(matABplugin);
		} catch (Exception e) { warning("Could not load plugin Matrix Pair (A B): " + e.getMessage()); }		
		
		try {

			SGXSetupSignature matACplugin = new SGXSetupSignature
					(
							"Matrix Pairs (A C)", pv,	// Plugin ID and its version.
							"se.melsanor.stratigraph.plugin.setup.builtin.MatrixACPairSetup",
							"MatrixACPairExpander", pv, pv, // Class which can instantiate a MatrixACPairSetup plugin. Its default expander, nested in it.
							true, 3, "se/melsanor/stratigraph/plugin/setup/builtin/info-matrixACPair.xml", // Static, its place in the setup list and its information document.
							"se/melsanor/stratigraph/plugin/setup/builtin/setup-matrixACPair.xml", // The setup document of the default expander.
							"se/melsanor/stratigraph/lib/documents/info-strata.xml" // Its strata document.
							);
			matACplugin.setAutoLoad(true);
			matACplugin.setLabel("Matrix Pair (A,C)");
			PluginManager.addSetup(matACplugin);
		} catch (Exception e) { warning("Could not load plugin Matrix Pair (A C): " + e.getMessage()); }
		
		
		
		try {
			SGXExtensionSignature cmdplugin = new SGXExtensionSignature("Command Controler", pv,	// Plugin name.			
					"se.melsanor.stratigraph.plugin.extension.builtin.CommandControllerExtension", pv, pv, // Class which can instantiate the command controller extension.		
					true);
			cmdplugin.setAutoLoad(true);

			// Registers CommandRequest as an event of this extension. The test launcher sends a
			// request of this type with Command.GRAPH_NEW.
			cmdplugin.addEvent(ResourceFetcher.getClass("se.melsanor.stratigraph.plugin.extension.builtin.CommandRequest"));


			PluginManager.addExtension(cmdplugin);				
		} catch (Exception e) { warning("Could not load plugin Command Controller: " + e.getMessage()); }	
		


		/**
		 * Other
		 */

		try {
			SGXDesignerSignature dessig = new SGXDesignerSignature
					(
							"Standard Node Designer", pv, // Plugin ID and its version
							"se.melsanor.stratigraph.plugin.designer.builtin.BallNodeDesignerFactory", pv, pv, // Class which can instantiate NodeDesignerFactory
							true,
							DesignerSignature.DesignerType.NODE_DESIGNER, "Standard" // What kind of designer this is and what label it should have.
							);
			dessig.setAutoLoad(true);
			// The default designer of each type is named by the LocalPluginPrefs options: Standard
			// node, Straight edge and Line level.
			PluginManager.addDesigner(dessig); // The default designer for its type, named in LocalPluginPrefs.
		} catch (Exception e) { warning("Could not load plugin Ball Node Designer: " + e.getMessage()); }

		try {
			SGXDesignerSignature dessig = new SGXDesignerSignature
					(
							"String Node Designer", pv, // Plugin ID and its version
							"se.melsanor.stratigraph.plugin.designer.builtin.StringNodeDesignerFactory", pv, pv, // Class which can instantiate NodeDesignerFactory
							true,
							DesignerSignature.DesignerType.NODE_DESIGNER, "String" // What kind of designer this is and what label it should have.
							);
			dessig.setAutoLoad(true);
			PluginManager.addDesigner(dessig);
		} catch (Exception e) { warning("Could not load plugin String Node Designer: " + e.getMessage()); }

		try {
			SGXDesignerSignature dessig = new SGXDesignerSignature
					(
							"Block Node Designer", pv, // Plugin ID and its version
							"se.melsanor.stratigraph.plugin.designer.builtin.BlockNodeDesignerFactory", pv, pv, // Class which can instantiate NodeDesignerFactory
							true,
							DesignerSignature.DesignerType.NODE_DESIGNER, "Block" // What kind of designer this is and what label it should have.
							);
			dessig.setAutoLoad(true);
			PluginManager.addDesigner(dessig);
		} catch (Exception e) { warning("Could not load plugin Block Node Designer: " + e.getMessage()); }


		try {
			SGXDesignerSignature dessig = new SGXDesignerSignature
					(
							"Straight Edge Designer", pv, // Plugin ID and its version
							"se.melsanor.stratigraph.plugin.designer.builtin.StraightEdgeDesignerFactory", pv, pv, // Class which can instantiate EdgeDesignerFactory
							true,
							DesignerSignature.DesignerType.EDGE_DESIGNER, "Straight" // What kind of designer this is and what label it should have.
							);
			dessig.setAutoLoad(true);
			PluginManager.addDesigner(dessig); // The default designer for its type, named in LocalPluginPrefs.
		} catch (Exception e) { warning("Could not load plugin Staright Edge Designer: " + e.getMessage()); }
		try {
			SGXDesignerSignature dessig = new SGXDesignerSignature
					(
							"Curved Edge Designer", pv, // Plugin ID and its version
							"se.melsanor.stratigraph.plugin.designer.builtin.CurvedEdgeDesignerFactory", pv, pv, // Class which can instantiate EdgeDesignerFactory
							true,
							DesignerSignature.DesignerType.EDGE_DESIGNER, "Curved" // What kind of designer this is and what label it should have.
							);
			dessig.setAutoLoad(true);
			PluginManager.addDesigner(dessig);
		} catch (Exception e) { warning("Could not load plugin Curved Edge Designer: " + e.getMessage()); }
		try {
			SGXDesignerSignature dessig = new SGXDesignerSignature
					(
							"Line Level Designer", pv, // Plugin ID and its version
							"se.melsanor.stratigraph.plugin.designer.builtin.LineLevelDesignerFactory", pv, pv, // Class which can instantiate a level designer factory
							true,
							DesignerSignature.DesignerType.LEVEL_DESIGNER, "Standard" // What kind of designer this is and what label it should have.
							);
			dessig.setAutoLoad(true);
			PluginManager.addDesigner(dessig); // The default designer for its type, named in LocalPluginPrefs.
		} catch (Exception e) { warning("Could not load plugin Line Level Designer: " + e.getMessage()); }


	}

	@Override
	public MainFrame openWindow(MainFrame parent, WindowID winID, String title, String... args) {
		try {
			// Preload these classes through the resource class loader; failures are ignored.
			ClassLoader loader = ResourceFetcher.getClassLoader();
			loader.loadClass("se.melsanor.stratigraph.core.util.Build");
			loader.loadClass("se.melsanor.stratigraph.core.util.ResourceManager");
			loader.loadClass("se.melsanor.stratigraph.core.StartWindow");
		} catch (Exception e) { }
		SplashWindow splash = null;
		// The splash is shown only while no window exists, so only for the first window.
		if (this.hasWindows() == false && PreferenceManager.gui.showSplash.get()) {
			splash = new SplashWindow();
			splash.setVisible(true);
			splash.updateStatus();
		}

		MainFrame newframe = null;
		// A null winID gets a fresh ID. A known ID whose window is still open only makes that
		// window visible again; no new graph is created.
		if (winID == null) winID = new WindowID();
		else {
			newframe = this.getWindow(winID);
		}
		if (newframe != null) {
			newframe.setVisible(true);
			return newframe;
		}

		try {

			// Per-window state is registered under winID, and the setups and designers are loaded,
			// before the graph and the frame are built, since both use the active designers.
			PreferenceManager.addID(winID);
			PluginManager.addID(winID);
			PluginManager.initiatePlugins(winID);
			Graph graph = new Graph(winID);
			GraphManager.addID(winID, graph);

			Point p;
			WindowID parentid = parent == null ? null : parent.getId();
			if (parentid != null) {
				p = parent.getLocation();
				// Component.getLocation returns a new Point, so translating it leaves the parent
				// in place. A parent at (100,100) places the child at (115,115).
				p.translate(15, 15);
			} else {
				p = PreferenceManager.gui.positionMainWindowStart.get();
			}

			newframe = new MainFrame(winID);

			newframe.pack();
			// Validated after pack, so the frame's real size is known when its position is
			// checked.
			p = FrameLocator.validate(newframe, p);
			newframe.setLocation(p);
			this.addWindow(newframe);

			// The extensions for this window are initiated only after the frame is registered with
			// addWindow, so that they find its listeners, and before it is shown. Local arguments
			// (-e, -L) are parsed after that, so an extension named there is not loaded twice.
			PluginManager.initiateExtensions(winID);
			PreferenceManager.parseLocalArgs(winID, args);
			newframe.setVisible(true);

		} catch (Exception e) {
			// On failure the method returns null instead of throwing.
			error((WindowID) null, e, "Application Failure", "Failed to open new window (%s)", e.getMessage());
			e.printStackTrace();
			newframe = null;
		} finally {

			// Runs on both success and failure, so the splash never stays on screen.
			try {
				if (splash != null)
					splash.setVisible(false);
				splash = null;
			} catch (Exception e) {}
		}
		// The start wizard is shown only when a frame was actually opened, and only on the event
		// thread: a caller that opens a window from its own thread (the test launcher, a host such
		// as MATLAB) drives the window itself, and the modal wizard would block it.
		if (newframe != null && PreferenceManager.gui.showStartWizard.get()
				&& SwingUtilities.isEventDispatchThread()) {
			StartWizard sw = new StartWizard(newframe);
			sw.addDialogCommandListener(newframe.adDialog);
			sw.pack();
			FrameLocator.center(sw, newframe);
			sw.setVisible(true);
		}

		return newframe;
	}

}
