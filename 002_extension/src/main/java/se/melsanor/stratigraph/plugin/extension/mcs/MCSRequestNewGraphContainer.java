/*
 * Carries the description of a new graph (a setup name, an optional expander name, strata, block
 * parameters and size parameters) and, on execute, turns it into a structure and asks the window
 * to open a graph for it. sendRequest finds the setup loaded in the extension's window and picks
 * an expander. It gives the expander the size parameters, creates the structure from the block
 * parameters, and queues a new-graph event on the Swing event thread through the extension's graph
 * dispatcher. Failures are routed to the user as error messages and are also returned as error
 * Results.
 */
package se.melsanor.stratigraph.plugin.extension.mcs;

import javax.swing.SwingUtilities;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.plugin.Result;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.plugin.StructureContainer;
import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.SizeParameters;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.Message;

/**
 * Handles if a new graph is being created in Stratigraph
 *
 */
public final class MCSRequestNewGraphContainer implements MCSRequestContainer {

    /**
     * Built from the constructor arguments; sendRequest reads the setup name, expander name,
     * strata and parameters back from it.
     */
    private final StructureContainer<?> container;
    private final boolean isRemoteData;
    private final boolean forceOverwrite;

    public <T extends Structure<T>> MCSRequestNewGraphContainer(
            String setupName,
            String expanderName,
            Strata strata,
            BlockParameters blockPar,
            SizeParameters sizePar,
            boolean isRemoteData) {
        // When no explicit choice is passed, forceOverwrite is true.
        this(setupName, expanderName, strata, blockPar, sizePar, isRemoteData, true);
    }

    public <T extends Structure<T>> MCSRequestNewGraphContainer(
                String setupName,
                String expanderName,
                Strata strata,
                BlockParameters blockPar,
                SizeParameters sizePar,
                boolean isRemoteData,
                boolean forceOverwrite) {
        this.container = new StructureContainer(setupName, expanderName, strata, blockPar, sizePar);
        this.isRemoteData = isRemoteData;
        this.forceOverwrite = forceOverwrite;
    }

    @Override
    public Result execute(MCSToolboxExtension server) {
        return sendRequest(server, container);
    }

    @Override
    public boolean hasData() {
        return container.hasData();
    }

    public boolean hasRemoteData() {
        return isRemoteData;
    }

    public boolean forceOverwrite() {
        return forceOverwrite;
    }

    private <T extends Structure<T>> Result sendRequest(final MCSToolboxExtension server, StructureContainer<T> container) {
        try {
            Setup setup = PluginManager.getLoadedSetup(server.getWinID(), container.getSetupName());
            Expander expansion;

            // An empty expander name selects the setup's expander for the strata alone; otherwise
            // the setup is asked for the named expander.
            if (container.getExpanderName().isEmpty()) {
                expansion = setup.getExpander(container.getStrata());
            } else {
                expansion = setup.getExpander(container.getExpanderName(), container.getStrata());
            }

            // Set before createStructure, so the structure is built by an expander that already
            // holds these size parameters.
            expansion.setSizeParameters(container.getSizeParameters());

            final Structure structure = expansion.createStructure(container.getBlockParameters());
            // A null structure throws nothing, so it is reported here both to the user and as an
            // error Result.
            if (structure == null) {
                server.routeMessage(new Message(Message.Level.ERROR, "MCS Toolbox Extension Failure", "Could not create the structure object. Maybe some missing data or invalid canonical structure."));
                return Result.error(new MCSException("Invalid canonical structure or invalid data."));
            } else {
                // The graph is built on the event thread once MATLAB's call has returned, so that
                // MATLAB is free to answer the calls that the new graph makes back to it.
                final Expander graphExpander = expansion;
                // The expander and the signature are handed to the Runnable as final locals,
                // because the Runnable runs after this method has returned.
                final SetupSignature signature = (SetupSignature) setup.getSignature();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        server.getGraphDispatcher().sendNewGraphEvent(
                                structure, graphExpander, signature);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception from the setup lookup, the choice of expander or the creation of the
            // structure is shown to the user and also returned.
            server.routeMessage(new Message(Message.Level.ERROR, "MCS Toolbox Extension Failure", e.toString()));
            return Result.error(e);
        }

        // Success only means that the event was queued; the graph itself is built later on the
        // event thread.
        return Result.success();
    }
}
