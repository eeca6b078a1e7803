/*
 * Turns command requests into dialog, graph and system events. handleRequest accepts only a
 * CommandRequest, switches on its Command and calls the matching send method on one of three
 * dispatchers. Listeners reach those dispatchers through the add and remove methods. A GRAPH_NEW
 * command first resolves an expander from the plugin setup. Unknown commands and exceptions thrown
 * while sending are reported through routeMessage and returned as an error Result instead of
 * propagating.
 */
package se.melsanor.stratigraph.plugin.extension.builtin;

import java.io.File;
import java.util.NoSuchElementException;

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
import se.melsanor.stratigraph.core.plugin.StringContainer;
import se.melsanor.stratigraph.core.plugin.StructureContainer;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.DataContainer;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.WindowID;

public final class CommandControlerExtension extends Extension
        implements GraphRequestProducer, SystemCommandProducer, DialogCommandProducer {

    /**
     * Each dispatcher is built with this extension as its producer. Listeners passed to the add
     * and remove methods below go to the matching dispatcher, so the send calls in handleRequest
     * reach them.
     */
    private final DialogCommandDispatcher edDialog = new DialogCommandDispatcher(this);
    private final GraphRequestDispatcher edGraph = new GraphRequestDispatcher(this);
    private final SystemCommandDispatcher edSystem = new SystemCommandDispatcher(this);

    public CommandControlerExtension(WindowID winID, ExtensionSignature sig) throws PluginException {
        super(winID, sig);
        // Runs after super has taken the window ID and signature, and registers this object with
        // the base extension as a producer.
        super.attachProducer(this);
    }

    @Override
    public void addDialogCommandListener(DialogCommandListener l) {
        edDialog.add(l);
    }

    @Override
    public void addGraphRequestListener(GraphRequestListener l) {
        edGraph.add(l);
    }

    @Override
    public void addSystemCommandListener(SystemCommandListener l) {
        edSystem.add(l);
    }

    @Override
    public Result handleRequest(Request e) {
        // Any other request type gets an error Result; nothing is sent and no message is routed.
        if (!(e instanceof CommandRequest)) {
            return Result.error(new IllegalArgumentException("Event must be of class CommandEvent"));
        }
        Command command = ((CommandRequest) e).command;
        DataContainer data = e.getData();
        // Stays a success with no value unless the default branch or the catch replaces it.
        Result result = Result.success(null);
        try {
            switch (command) {
                case DIALOG_ABOUT: edDialog.sendShowDialogAbout();
                    break;
                case DIALOG_GRAPH_NEW: edDialog.sendShowDialogNewGraph();
                    break;
                case DIALOG_GRAPH_OPEN:
                    // Without data the open dialog gets a null file. With data it must be a
                    // StringContainer whose string is used as the path; any other type throws a
                    // ClassCastException that the catch below turns into an error.
                    File file = data == null ? null : new File(((StringContainer) data).string);
                    edDialog.sendShowDialogOpen(file);
                    break;
                case DIALOG_GRAPH_OPTIONS: edDialog.sendShowDialogGraphOptions();
                    break;
                case DIALOG_GRAPH_SAVE: edDialog.sendShowDialogSave();
                    break;
                case DIALOG_PLUGINS: edDialog.sendShowDialogPlugins();
                    break;
                case DIALOG_PRINT: edDialog.sendShowDialogPrint();
                    break;
                case DIALOG_ZOOM: edDialog.sendShowDialogZoom();
                    break;
                // The data must be a StructureContainer; null data or another type fails inside
                // this call and becomes an error Result through the catch.
                case GRAPH_NEW: this.newGraphRequest((StructureContainer) data);
                    break;
                case SYSTEM_EXIT: edSystem.sendSystemExit();
                    break;
                case SYSTEM_WINDOW_CLOSE: edSystem.sendSystemClose();
                    break;
                case SYSTEM_WINDOW_NEW: edSystem.sendSystemNewWindow();
                    break;
                case SYSTEM_ZOOM_TO_FIT: edSystem.sendSystemZoomToFit();
                    break;
                default:
                    this.routeMessage(new Message(Message.Level.WARNING, "Command Controller Failure",
                            "Command Controller received an unknown event."));
                    result = Result.error(new IllegalArgumentException("Unkown command"));
            }
        } catch (Exception exc) {
            this.routeMessage(new Message(Message.Level.ERROR, "Command Controller Failure",
                    "An exception occured while handeling a request."));
            result = Result.error(exc);
        }
        return result;
    }

    @Override
    public void removeDialogCommandListener(DialogCommandListener l) {
        edDialog.remove(l);
    }

    @Override
    public void removeGraphRequestListener(GraphRequestListener l) {
        edGraph.remove(l);
    }

    @Override
    public void removeSystemCommandListener(SystemCommandListener l) {
        edSystem.remove(l);
    }

    /**
     * Picks a setup by this window's ID and the container's setup name, asks it for the expander
     * for the container's strata, and sends the structure with that expander to graph listeners.
     * The declared NoSuchElementException, like anything else thrown here, is caught in
     * handleRequest.
     */
    private <T extends Structure<T>> void newGraphRequest(StructureContainer<T> sc)
            throws NoSuchElementException {
        Expander expander = PluginManager.getSetup(this.winID, sc.getSetupName()).getExpander(sc.getStrata());
        edGraph.sendNewGraphEvent(sc.getStructure(), expander);
    }
}
