/*
 * Links a Stratigraph window with the MATLAB side of the MCS toolbox through the Matlab Server
 * Communicator extension. Requests from MATLAB reach handleRequest, which moves them onto the
 * Swing event thread; there the MCSRequestContainer in each request runs itself against this
 * extension. In the other direction, a graph monitor listener calls the MATLAB function
 * sgcallresetstart whenever a graph gets a new start node. The same listener keeps an
 * EigenvalueContainer on each structure node that has eigenvalues. loaded must run before the
 * MATLAB link works: it fetches the server extension, attaches this object as producer and the
 * monitor as listener, and adds the MCS menu and options panel; unloaded undoes these steps.
 */
package se.melsanor.stratigraph.plugin.extension.mcs;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.GraphMonitorAdapter;
import se.melsanor.stratigraph.core.graph.GraphMonitorListener;
import se.melsanor.stratigraph.core.graph.GraphRequestDispatcher;
import se.melsanor.stratigraph.core.graph.GraphRequestListener;
import se.melsanor.stratigraph.core.graph.GraphRequestProducer;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.gui.components.OptionsPanelComponent;
import se.melsanor.stratigraph.core.plugin.Extension;
import se.melsanor.stratigraph.core.plugin.ExtensionSignature;
import se.melsanor.stratigraph.core.plugin.GuiChangeDispatcher;
import se.melsanor.stratigraph.core.plugin.GuiChangeListener;
import se.melsanor.stratigraph.core.plugin.GuiChangeProducer;
import se.melsanor.stratigraph.core.plugin.PluginException;
import se.melsanor.stratigraph.core.plugin.Request;
import se.melsanor.stratigraph.core.plugin.Result;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.WindowID;
import se.melsanor.stratigraph.plugin.extension.matlab.MatlabServerExtension;

/**
 * Extension server side.
 */
public final class MCSToolboxExtension extends Extension implements GraphRequestProducer, GuiChangeProducer {

    /**
     * Routes MATLAB failures as messages and logs returned values at debug level.
     */
    MatlabServerExtension.MatlabCompletionObserver GenericMatlabObserver = new MCSToolboxExtension.GenericMatlabCompletionObserver();
    /**
     * Sends menu and options panel changes to the GUI listeners added through
     * addGuiChangeListener.
     */
    private GuiChangeDispatcher addChange;
    /**
     * MCSRequestNewGraphContainer sends its new-graph events through this dispatcher, which it
     * obtains from getGraphDispatcher.
     */
    private final GraphRequestDispatcher adGraph;

    private final GraphMonitorListener adMonitor;

    private final JMenu matlabMenu;
    private final OptionsPanelComponent optionsPanel;
    /**
     * Set in loaded and cleared in unloaded, so it is null outside that span.
     */
    private MatlabServerExtension matlabServer;

    public MCSToolboxExtension(WindowID winID, ExtensionSignature signature) throws PluginException {
        super(winID, signature);
        addChange = new GuiChangeDispatcher(this);
        adGraph = new GraphRequestDispatcher(this);
        adMonitor = new GraphMonitorAdapter() {

            @Override
            public void graphNewStartNode(Graph graph, CFStructureNode<?> node) {
                try {
                    Structure<?> structure = node.getStructure();
                    
                    // Passed to sgcallresetstart in this order: window ID, new start structure,
                    // then the tolerance and gap options as they stand at the time of the call.
                    Object[] objectArray1 = {MCSToolboxExtension.this.getWinID(), structure, MCSOptions.tol.get(), MCSOptions.gap.get()};
                    Class[] classArray1 = new Class[0];
                    MCSToolboxExtension.this.matlabServer.makeMatlabCall("sgcallresetstart", objectArray1, classArray1).call();
         
                } catch (MatlabServerExtension.MatlabException e) {
                    Message message = new Message(Message.Level.WARNING, "Failed to set a new start node", "%s", e.getMessage());
                    message.setThrowable(e);
                    MCSToolboxExtension.this.routeMessage(message);
                } catch (Exception e) {
                    Message message = new Message(Message.Level.WARNING, "Failed to set a new start node", "An exception was caught.");
                    message.setThrowable(e);
                    MCSToolboxExtension.this.routeMessage(message);
                }
            }

            @Override
            public void graphNode(Graph graph, CollectionAction action, CFNode node) {
                // Only structure nodes carry eigenvalues, so every other node is ignored for every
                // action.
                if (node.isStructureNode()) {
                    Structure<?> structure = ((CFStructureNode<?>) node).getStructure();
                    switch (action) {
                    case ADD:
                        try {
                            // A container is added only when the structure has eigenvalues. An
                            // existing container that is still empty is given the structure, and
                            // one that already holds data is left as it is, so this code never
                            // adds a second container.
                            if (structure.getRegularIndices().hasEigenvalues()) {
                                if (!node.hasDataContainer(EigenvalueContainer.class)) {
                                    node.addDataContainer(new EigenvalueContainer(structure));
                                } else {
                                    EigenvalueContainer c = node.getDataContainer(EigenvalueContainer.class);
                                    if (!c.hasData()) {
                                        c.setStructure(structure);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Failures while adding the container are routed as warnings and are
                            // not passed on to the caller.
                            Message msg = new Message(
                                    Message.Level.WARNING,
                                    "Failed to handle the new node",
                                    "An exception was caught in MCS Extension when adding eigenvalue container.");
                            msg.setThrowable(e);
                            MCSToolboxExtension.this.routeMessage(msg);
                        }
                        break;
                    case UPDATE:
                        // On update only an existing container is refreshed; a node without one
                        // does not get one here, even if its structure now has eigenvalues.
                        EigenvalueContainer c = node.getDataContainer(EigenvalueContainer.class);
                        if (c != null) {
                            c.setStructure(structure);
                        }
                        break;
                    case DELETE:
                    }
                }
            }
        };

        matlabMenu = new JMenu("MCS");
        optionsPanel = MCSOptions.getOptionsPanel();
    }

    @Override
    public void addGraphRequestListener(GraphRequestListener listener) {
        adGraph.add(listener);
    }

    @Override
    public void addGuiChangeListener(GuiChangeListener listener) {
        addChange.add(listener);
    }

    /**
     * Package-private so that request containers in this package can send graph events.
     */
    GraphRequestDispatcher getGraphDispatcher() {
        return adGraph;
    }

    public JMenu getMatlabMenu() {
        return matlabMenu;
    }

    /**
     * Dispatches an MCS request container to its handler.
     */
    @Override
    public Result handleRequest(final Request request) {
        // A request from MATLAB comes on MATLAB's thread; it is carried out on the event thread,
        // where Swing runs, and its Result is returned when it is done.
        if (!SwingUtilities.isEventDispatchThread()) {
            // A one-element array lets the Runnable hand its Result back to this thread.
            final Result[] answer = new Result[1];
            try {
                // invokeAndWait blocks the calling thread until the nested handleRequest, now on
                // the event thread, has taken the direct path below.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        answer[0] = handleRequest(request);
                    }
                });
            } catch (Exception e) {
                // An interruption, or an exception thrown inside the Runnable and wrapped in
                // InvocationTargetException, becomes an error Result.
                return Result.error(e);
            }
            return answer[0];
        }

        Result result = null;

        Object container = null;

        // The request's data must implement MCSRequestContainer; it then runs itself with this
        // extension as its server.
        if (request.getData() instanceof MCSRequestContainer) {
            result = ((MCSRequestContainer) request.getData()).execute(this);
        } else {
            routeMessage(new Message(Message.Level.WARNING, "Unknown request", "An unknown request has been received"));
            result = Result.error(new PluginException("This is an unknown request container class."));
        }

        return result;
    }

    @Override
    public void loaded() throws PluginException {
        // Looked up by name in this window; graphNewStartNode depends on it for its MATLAB call.
        matlabServer = (MatlabServerExtension) (PluginManager.getLoadedExtension(getWinID(), "Matlab Server Communicator"));

        // Add our self as producer and listener
        super.attachProducer(this);
        super.attachListener(adMonitor);

        // The MCS menu and the MCS settings reach the window while this extension is loaded.
        addChange.sendMenuEvent(CollectionAction.ADD, matlabMenu);
        addChange.sendOptionsPanelEvent(CollectionAction.ADD, optionsPanel);
    }

    @Override
    public void removeGraphRequestListener(GraphRequestListener listener) {
        adGraph.remove(listener);
    }

    @Override
    public void removeGuiChangeListener(GuiChangeListener listener) {
        addChange.remove(listener);
    }

    @Override
    public void unloaded() throws PluginException {
        // Cleared before anything else; from here until loaded runs again, graphNewStartNode
        // cannot reach MATLAB.
        matlabServer = null;

        // The menu and options panel DELETE events are sent while this extension is still
        // attached as a producer, and only then is it detached.
        addChange.sendMenuEvent(CollectionAction.DELETE, matlabMenu);
        addChange.sendOptionsPanelEvent(CollectionAction.DELETE, (OptionsPanelComponent) null);
        super.detachProducer(this);
        super.detachListener(adMonitor);
    }

    private class GenericMatlabCompletionObserver implements MatlabServerExtension.MatlabCompletionObserver {

        @Override
        public void matlabFailure(Message message) {
            // Failures are shown to the user through the extension's message routing.
            routeMessage(message);
        }

        @Override
        public void matlabResult(MatlabServerExtension.MatlabReturn mr) {
            Application.debug("The call returned in success:", new Object[0]);
            // Each returned value is logged with its position, counting from 0.
            int i = 0;
            for (Object o : mr) {
                Application.debug("   arg %d: %s", new Object[]{i++, o.toString()});
            }
        }
    }
}
