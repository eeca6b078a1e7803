package se.melsanor.stratigraph.core.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.GraphMonitorAdapter;
import se.melsanor.stratigraph.core.gui.components.StatusPanelComponent;
import se.melsanor.stratigraph.core.plugin.GuiChangeAdapter;
import se.melsanor.stratigraph.core.structure.MatrixSize;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.Messenger;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * A panel which contains a space for messages and status information. It can be
 * used by plug-ins GUI extensions to display progress bars, buttons, etc.
 */
public final class StatusPanel extends JPanel implements Messenger {
    // =================================================================================================================
    // Class variables

    private static final long serialVersionUID = 3256440304805556787L;

    // =================================================================================================================
    // Instance variables

    /** Panel which displays error icon for plugin messages. */
    private final StatusPanelComponent.Label errPanel;

    /** GridBagLayout used by the plugin panel. */
    private GridBagLayout                  gb                = null;

    /** Label for gui messages. */
    private final StatusPanelComponent.Label msgPanel;

    /** Keeping track of panel placement in grid */
    private int                            panelPos          = 0;

    /** Panel which displays plugin information. */
    private final JPanel                   pluginPanel;

    /** Label which displays overall structure information. */
    private final StatusPanelComponent.Label strucPanel;

    /** Timer which clears the message panel after a delay. */
    private final Clearer                  clearer           = new Clearer();

    // =================================================================================================================
    // Constructors and Factories

    /**
     * Constructs a new StatusPanel.
     */
    public StatusPanel(final WindowID parent) {
        super();

        setBackground(PreferenceManager.color.control.get());
        setForeground(PreferenceManager.color.text.get());

        // constraints
        final GridBagConstraints gbc = new GridBagConstraints();

        // components
        msgPanel = new StatusPanelComponent.Label("", SwingConstants.LEFT);
        errPanel = new StatusPanelComponent.Label("", SwingConstants.CENTER);
        strucPanel = new StatusPanelComponent.Label("", SwingConstants.CENTER);

        // fill and set layout
        final GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);

        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridwidth = 1; // reset to the default
        gbc.gridheight = 1; // reset to the default
        gbc.weighty = 1;
        gbc.gridy = 0;
        gbc.ipadx = 0;
        gbc.ipady = 0;

        // add the graph structure panel
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.insets = new Insets(3, 1, 1, 2);
        gbl.setConstraints(strucPanel, gbc);
        // Added without constraints, so this relies on gbl.setConstraints just before it. The
        // shared gbc can then be changed because setConstraints stores a copy.
        add(strucPanel);

        // add the plugin panel area
        pluginPanel = new JPanel();

        // Kept in a field so addPluginComponent can set constraints for components added later.
        gb = new GridBagLayout();
        pluginPanel.setLayout(gb);
        pluginPanel.setOpaque(true);
        pluginPanel.setBackground(PreferenceManager.color.control.get());
        pluginPanel.setForeground(PreferenceManager.color.text.get());

        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.insets = new Insets(3, 1, 1, 2);
        gbl.setConstraints(pluginPanel, gbc);
        add(pluginPanel);

        // add the message panel
        gbc.gridx = 2;
        // Only the message column takes extra width; the other columns stay at their preferred
        // size.
        gbc.weightx = 1;
        gbc.insets = new Insets(3, 1, 1, 2);
        gbl.setConstraints(msgPanel, gbc);
        add(msgPanel);

        // add a zoom slider and buttons
        final Zoomer z = new Zoomer(parent);
        gbc.gridx = 3;
        gbc.weightx = 0;
        gbc.insets = new Insets(3, 1, 1, 2);
        gbl.setConstraints(z, gbc);
        add(z);

        // Initialize structure information panel with empty graph values.
        setStructureText("           ");

        // add GraphMonitorLister to that panel.
        GraphManager.local(parent).addGraphMonitorListener(new GraphMonitorAdapter() {
            @Override
            public void graphCleared(final Graph graph) {
                // Back to the blank placeholder set at construction, so the column keeps some
                // width while no graph is loaded.
                setStructureText("           ");
            }

            @Override
            public void graphNew(final Graph graph, final Strata strata, final MatrixSize matrix) {
                // The expander part is left out when its name is empty, giving e.g. "S; <strata>;
                // <matrix> " for setup "S" with no expander.
                setStructureText(graph.getSetupName() + "; "
                                         + (graph.getExpanderName().isEmpty() ? "" : graph.getExpanderName() + " ")
                                         + strata.toString() + "; " + matrix.formatedString() + " ");
            }
        });

        PluginManager.local(parent).addListener(new GuiChangeAdapter() {
            // Connection between plugins and their status panel components.
            Map<Object, List<StatusPanelComponent>> map = new HashMap<>();

            // Components are tracked per plugin source. ADD appends; DELETE with a null component
            // removes all of that source's components, otherwise only the given one. A source
            // leaves the map once its list is empty, so a present key always has at least one
            // component. DELETE for an unknown source changes nothing.
            @Override
            public void guiStatusPanel(final Object src, final CollectionAction act, final StatusPanelComponent com) {
                switch (act) {
                case ADD:
                    if (!map.containsKey(src)) {
                        map.put(src, new ArrayList<StatusPanelComponent>(1));
                    }
                    map.get(src).add(com);
                    addPluginComponent(com);
                    break;
                case DELETE:
                    if (map.containsKey(src)) {
                        final List<StatusPanelComponent> l = map.get(src);
                        if (com == null) {
                            for (final JPanel p : l) {
                                pluginPanel.remove(p);
                            }
                            l.clear();
                        } else {
                            l.remove(com);
                            removePanel(com);
                        }
                        if (l.isEmpty()) {
                            map.remove(src);
                        }
                    }
                }
                // Runs for every action, including ones with no case above.
                revalidate();
                repaint();
            }
        });
    }

    // =================================================================================================================
    // Public and protected methods

    /**
     * Add a status panel component to the status bar of StratiGraph.
     *
     * @param com <code>StatusPanelComponent</code> to add.
     */
    public void addPluginComponent(final StatusPanelComponent com) {
        final GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(3, 2, 1, 2);
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0;
        gbc.weighty = 1;
        gbc.gridy = 0;
        // Columns are handed out in increasing order and never reused. A removed component leaves
        // an empty column, which GridBagLayout gives no width. E.g. adding A and B, removing A,
        // then adding C puts C at column 2.
        gbc.gridx = panelPos;
        panelPos++;

        gb.setConstraints(com, gbc);
        // Added without constraints, relying on gb.setConstraints just above.
        pluginPanel.add(com);

        // scale the panel
        validate();
        doLayout();
    }

    /**
     * Clear the message panel of messages and icons.
     */
    public void clearMessage() {
        msgPanel.setIcon((Icon) null);
        msgPanel.setText(null);
    }

    /**
     * Forwards to setMessage, so a null message trips the assertion there when assertions are
     * enabled.
     */
    public void messageReceived(final Message m) {
        setMessage(m);
    }

    /**
     * Removes a panel. Use clearMessage() to clear messages.
     *
     * @param com component to remove
     */
    public void removePanel(final StatusPanelComponent com) {
        // A null component only triggers validation.
        if (com != null) {
            pluginPanel.remove(com);
            validate();
            doLayout();
        }
        validate();
    }

    /**
     * Set the status message. The message can have an icon but the text will
     * only accommodate one line.
     *
     * @param message - Message to show
     */
    public void setMessage(final Message message) {
        assert message != null;
        show(message);
    }

    @Override
    public Message.Return show(final Message message) {
        assert message != null;

        msgPanel.setText(message.getHeader());

        Image img;
        // Levels other than ERROR and WARNING fall back to the info icon.
        switch (message.level) {
        case ERROR:
            img = Theme.errorSmall;
            break;
        case WARNING:
            img = Theme.warningSmall;
            break;
        case INFO:
        default:
            img = Theme.infoSmall;
            break;
        }
        msgPanel.setIcon(img);

        // scale to size of content
        validate();

        // clear the message
        clearer.restart();

        // Always OK; the caller is never asked anything.
        return Message.Return.OK;
    }

    /**
     * Shows a plug-in message on the status panel.
     */
    @Override
    public Message.Return showPluginMessage(final Message message) {
        assert message != null;

        // Only the tooltip carries the text; the panel itself shows just the icon.
        errPanel.setToolTipText(message.getHeader() + ". See plugin manager for details.");

        Image img;
        switch (message.level) {
        case ERROR:
            img = Theme.errorSmall;
            break;
        case WARNING:
            img = Theme.warningSmall;
            break;
        case INFO:
        default:
            img = Theme.infoSmall;
            break;
        }
        errPanel.setIcon(img);
        // Re-adding errPanel moves it, because the container first drops it from its old place.
        // Each call gives it the next column and advances panelPos.
        addPluginComponent(errPanel);

        // scale to size of content
        validate();

        return Message.Return.OK;
    }

    // =================================================================================================================
    // Private methods

    /**
     * Set the graph structure panel.
     */
    private void setStructureText(final String text) {
        assert text != null;

        // Invalidate, set the text, then validate and lay out again so the column resizes to the
        // new text width.
        invalidate();

        strucPanel.setText(text);
        strucPanel.invalidate();

        validate();
        doLayout();
        repaint();
    }
    // =================================================================================================================
    // Inner and Nested Classes

    /**
     * Task that removes message from info panel after a small delay.
     */
    private final class Clearer extends Timer {
        // =============================================================================================================
        // Class variables

        private static final long serialVersionUID = 5026119693463539804L;

        // Milliseconds to wait before clearing the message panel.
        private static final int  DELAY            = 4000;

        // =============================================================================================================
        // Constructors and Factories

        public Clearer() {
            // A single timer is restarted by each show(), so every message stays for the full
            // delay. Message A at 0 ms and B at 3000 ms: B is cleared at 7000 ms.
            super(DELAY, new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    clearMessage();
                }
            });
            // Fire once; a repeating timer would clear the panel every four seconds.
            setRepeats(false);
        }
    }
}
