package se.melsanor.stratigraph.plugin.extension.builtin;

import java.io.File;
import java.util.NoSuchElementException;

import javax.swing.SwingUtilities;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.datatype.Command;
import se.melsanor.stratigraph.core.event.DialogCommandDispatcher;
import se.melsanor.stratigraph.core.event.DialogCommandListener;
import se.melsanor.stratigraph.core.event.DialogCommandProducer;
import se.melsanor.stratigraph.core.event.SystemCommandDispatcher;
import se.melsanor.stratigraph.core.event.SystemCommandListener;
import se.melsanor.stratigraph.core.event.SystemCommandProducer;
import se.melsanor.stratigraph.core.graph.GraphRequestDispatcher;
import se.melsanor.stratigraph.core.graph.GraphRequestListener;
import se.melsanor.stratigraph.core.graph.GraphRequestProducer;
import se.melsanor.stratigraph.core.plugin.Extension;
import se.melsanor.stratigraph.core.plugin.ExtensionSignature;
import se.melsanor.stratigraph.core.plugin.PluginException;
import se.melsanor.stratigraph.core.plugin.Request;
import se.melsanor.stratigraph.core.plugin.Result;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.plugin.StringContainer;
import se.melsanor.stratigraph.core.plugin.StructureContainer;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.DataContainer;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Responsible for handling command requests and forwarding them to the
 * dialog, graph and system dispatchers.
 */
@SuppressWarnings("javadoc")
public final class CommandControllerExtension extends Extension implements
		GraphRequestProducer, SystemCommandProducer, DialogCommandProducer {

	private final DialogCommandDispatcher edDialog;
	private final GraphRequestDispatcher edGraph;
	private final SystemCommandDispatcher edSystem;

	/**
	 * Constructs a new instance of the command controller extension and attaches
	 * listener hooks.
	 * 
	 * @param id
	 *          The unique ID of the command controller extension.
	 * @param signature
	 *          A signature describing the extension.
	 * @throws PluginException
	 *           If the plug-in extension fails to initialize.
	 */
	public CommandControllerExtension(WindowID id, ExtensionSignature signature)
			throws PluginException {

		// Initializing the super class
		super(id, signature);
		// All three dispatchers are created before attachProducer, so any listener added through
		// this producer reaches a non-null field.
		edDialog = new DialogCommandDispatcher(this);
		edGraph = new GraphRequestDispatcher(this);
		edSystem = new SystemCommandDispatcher(this);
		super.attachProducer(this);
	}

	@Override
	public void addDialogCommandListener(DialogCommandListener listener) {
		edDialog.add(listener);
	}

	@Override
	public void addGraphRequestListener(GraphRequestListener listener) {
		edGraph.add(listener);
	}

	@Override
	public void addSystemCommandListener(SystemCommandListener listener) {
		edSystem.add(listener);
	}

	@Override
	public Result handleRequest(final Request request) {
		// A request from another thread (a host program such as MATLAB) is carried out on the
		// event thread, where Swing runs, and its Result is returned when it is done.
		if (!SwingUtilities.isEventDispatchThread()) {
			final Result[] result = new Result[1];
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						result[0] = handleRequest(request);
					}
				});
			} catch (Exception e) {
				return Result.error(e);
			}
			return result[0];
		}

		// Requests of any other type get an error result rather than an exception, so callers
		// always receive a Result.
		if (!(request instanceof CommandRequest)) {
			return Result.error(new IllegalArgumentException(
			    "Event must be of class CommandEvent"));			
		}
		
		Command command = ((CommandRequest) request).command;
		DataContainer data = request.getData();
		// Starts as success with no value; only the default branch or a caught exception replaces
		// it.
		Result result = Result.success(null);
				
		// Any exception thrown while forwarding, including a ClassCastException from a mismatched
		// data container, is reported as an error message and returned as an error result instead
		// of propagating.
		try {
			// Forward incoming events appropriate respectively
			switch (command) {
				case DIALOG_ABOUT:
					// Display the about dialog
					edDialog.sendShowDialogAbout();
					break;

				case DIALOG_GRAPH_NEW:
					// Display new graph dialog 
					edDialog.sendShowDialogNewGraph();
					break;
					
				case DIALOG_GRAPH_OPEN:
					// Display graph open dialog, optionally for a given path
					File file = (data == null) ? null : new File(((StringContainer)data).getString());
					edDialog.sendShowDialogOpen(file);
					break;
					
				case DIALOG_GRAPH_OPTIONS:
					// Display graph options dialog
					edDialog.sendShowDialogGraphOptions();
					break;

				case DIALOG_GRAPH_SAVE:
					// Display graph save dialog
					edDialog.sendShowDialogSave();
					break;

				case DIALOG_PLUGINS:
					// Display plug-ins dialog
					edDialog.sendShowDialogPlugins();
					break;

				case DIALOG_PRINT:
					// Display print operation dialog
					edDialog.sendShowDialogPrint();
					break;

				case DIALOG_ZOOM:
					// Display graph view zoom dialog
					edDialog.sendShowDialogZoom();
					break;
					
				case GRAPH_NEW:
					// Forward a new graph request built from the structure container
					newGraphRequest((StructureContainer) data);
					break;
					
				case SYSTEM_EXIT:
					// Send an event to terminate the application
					edSystem.sendSystemExit();
					break;
					
				case SYSTEM_WINDOW_CLOSE:
					// Send an event to close the receiving Window
					edSystem.sendSystemClose();
					break;
					
				case SYSTEM_WINDOW_NEW:
					// Send an event to display a new empty Window
					edSystem.sendSystemNewWindow();
					break;

				case SYSTEM_ZOOM_TO_FIT:
					// Send an event to fit the graph in the receiving Window
					edSystem.sendSystemZoomToFit();
					break;

				// Unhandled commands produce both a warning message and an error result.
				default:
					routeMessage(new Message(Message.Level.WARNING,
							"Command Controller Failure",
							"Command Controller received an unknown event."));
					result = Result.error(new IllegalArgumentException("Unkown command"));
					break;
			}
		} catch (Exception e) {
			routeMessage(new Message(Message.Level.ERROR,
					"Command Controller Failure",
					"An exception occured while handeling a request."));				
			result = Result.error(e);
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private <T extends Structure<T>> void newGraphRequest(StructureContainer<T> container) throws NoSuchElementException {
		Setup loadedSetup = PluginManager.getLoadedSetup(getWinID(), container.getSetupName());
		// Unchecked: the expander is assumed to match the structure's type T. A mismatch is not
		// detected here and would only surface later, at the point of use.
		Expander<T> expander = (Expander<T>) loadedSetup.getExpander(container.getStrata());
		// The graph is sized by the expander, so it takes the problem size given with the structure.
		expander.setSizeParameters(container.getSizeParameters());
		edGraph.sendNewGraphEvent(container.getStructure(), expander, (SetupSignature) loadedSetup.getSignature());
	}
	
	@Override
	public void removeDialogCommandListener(DialogCommandListener listener) {
		edDialog.remove(listener);
	}
	
	@Override
	public void removeGraphRequestListener(GraphRequestListener listener) {
		edGraph.remove(listener);
	}

	@Override
	public void removeSystemCommandListener(SystemCommandListener listener) {
		edSystem.remove(listener);
	}
}
