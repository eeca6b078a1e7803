package se.melsanor.stratigraph.core.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.OptionEvent;
import se.melsanor.stratigraph.core.conf.OptionListener;
import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.datatype.Command;
import se.melsanor.stratigraph.core.datatype.ZoomActions;
import se.melsanor.stratigraph.core.event.DialogCommandListener;
import se.melsanor.stratigraph.core.event.EnableDispatcher;
import se.melsanor.stratigraph.core.event.EnableListener;
import se.melsanor.stratigraph.core.event.EnableProducer;
import se.melsanor.stratigraph.core.event.SystemCommandListener;
import se.melsanor.stratigraph.core.graph.ExpansionMonitor;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.GraphMonitorAdapter;
import se.melsanor.stratigraph.core.graph.GraphPrinter;
import se.melsanor.stratigraph.core.gui.cfdialog.CFListDialog;
import se.melsanor.stratigraph.core.gui.cfdialog.CFNeighborsDialog;
import se.melsanor.stratigraph.core.gui.newgraph.NewGraphDialog;
import se.melsanor.stratigraph.core.plugin.GuiChangeDispatcher;
import se.melsanor.stratigraph.core.plugin.GuiChangeListener;
import se.melsanor.stratigraph.core.plugin.GuiChangeProducer;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.structure.MatrixSize;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.ApplicationFrame;
import se.melsanor.stratigraph.core.util.FrameLocator;
import se.melsanor.stratigraph.core.util.ImageFetcher;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.Messenger;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * The main frame of this GUI, enclosing the menu, the toolbar, the graph view
 * and the statusbar.
 */
public final class MainFrame extends ApplicationFrame implements EnableProducer,
        GuiChangeProducer {

    /** The path to the image resource of the icon. */
    private static final String ICONPATH =
            "se/melsanor/stratigraph/lib/images/icon/sg.png";
    private static final long serialVersionUID = 3258131375180953137L;

    // =========================================================================
    /**
     * Returns the suffix of a file name, e.g. the "sgx" part.
     * @param s
     *          The file name as a String.
     * @return
     *          The file suffix; an empty {@link String String} if there is no suffix.
     */
    private static String fileSuffix(final String s) {
        // Everything after the last dot. "a.tar.sgx" gives "sgx"; "name" and "name." give "".
        final int dot = s.lastIndexOf(".");
        return (dot == -1) ? "" : s.substring(dot + 1);
    }

    /** Defines a simple {@link Messenger Messenger}. */
    public static final class SGMessenger implements Messenger {

        private final Messenger console;
        private Messenger dlg = null;
        private Messenger statusBar = null;

        /**
         * Creates the messenger.
         */
        public SGMessenger() {
            // The console is read once here. Later changes to Application.messenger do not reach
            // this instance.
            this.console = Application.messenger;
        }

        /**
         * Returns the current statusbar messenger.
         * @return the current statusbar messenger; null if not defined
         */
        public Messenger getStatusbarMessenger() {
            return this.statusBar;
        }

        // =====================================================================
        @Override
        public Message.Return show(final Message m) {
            Messenger delegator = this.console;
            // DEBUG messages always go to the console, whatever their interaction.
            switch (m.level) {
            case DEBUG:
                break;
            default:
                switch (m.interaction) {
                // Plain messages go to the status bar once one is set, otherwise to the console.
                case MESSAGE:
                    // Status bar always show messages
                    delegator = (this.statusBar == null)
                            ? this.console
                            : this.statusBar;
                    break;
                // Every other interaction goes to the dialog messenger, or to the console before
                // one is set.
                default:
                    // Default to popup dialog for visualizing messages
                    delegator = (this.dlg == null) ? this.console : this.dlg;
                }
            }
            Message.Return response;
            try {
                response = delegator.show(m);
            } catch (final Exception e) {
                // A failure in the chosen messenger falls back to the console. A failure in the
                // console itself propagates to the caller.
                Application.warning("Failed to display message, fall back to console...");
                response = this.console.show(m);
            }
            return response;
        }

        // ====================================================================
        /**
         * Sets the dialog messenger.
         * @param m
         *            the dialog messenger
         */
        public void setDialogMessenger(final Messenger m) {
            this.dlg = m;
        }

        // ====================================================================
        @Override
        public Message.Return showPluginMessage(final Message m) {
            return this.show(m);
        }

        // ====================================================================
        /**
         * Sets the statusbar messenger.
         * @param m
         *            the statusbar messenger
         */
        public void setStatusbarMessenger(final Messenger m) {
            this.statusBar = m;
        }
    }

    /** The panel holding the buttons (toolbar). */
    private ButtonPanel buttonPanel;

    /** Propagates the enable and disable events. */
    private EnableDispatcher em = new EnableDispatcher(this);

    /** Propagates the GUI change events, i.e. the options panel updates. */
    private final GuiChangeDispatcher gcm = new GuiChangeDispatcher(this);

    /** The central panel of this Frame, i.e. holding the graph view */
    private final MainPanel mainPanel;

    /** The minimum size of the frame. */
    private Dimension preferredSize;

    /** The panel by the bottom of the main frame, holding the statusbar. */
    private StatusPanel statusPanel;

    // =========================================================================
    /** The text menu. */
    private MenuPanel topMenu;

    // =========================================================================
    /**
     * Creates an instance of the main frame.
     * @param id
     *            the ID
     */
    public MainFrame(final WindowID id) {
        // The dialog messenger needs this frame as owner, so it is attached right after super. The
        // status bar one follows once the status panel exists. Until then non-debug messages fall
        // back to the console.
        super(id, new SGMessenger());
        ((SGMessenger) this.messenger)
                .setDialogMessenger(new MessageDialog(this, "StratiGraph Message"));
        this.setTitle("Empty Graph");
        final Graph graph = GraphManager.local(id);

        /** Retrieve the parents content pane, which holds all drawable components */
        final Container c = this.getContentPane();

        /** Set basic colors and other appearance properties */
        c.setBackground(PreferenceManager.color.control.get());
        c.setForeground(PreferenceManager.color.text.get());
        PreferenceManager.local(id).setWindow(this);
        this.setCursor(PreferenceManager.cursor.def);
        this.setFont(PreferenceManager.font.normal);

        // Set the window size based on the given preferences
        final Dimension screenSize = this.getToolkit().getScreenSize();
        final Dimension guiSize =
                PreferenceManager.gui.sizeMainWindowStart.get();
        // Each dimension is clamped to the screen. A 1600x900 start size on a 1366x768 screen
        // gives 1366x768.
        this.preferredSize = new Dimension(
                Math.min((int) (1.0 * screenSize.width), guiSize.width),
                Math.min((int) (1.0 * screenSize.height), guiSize.height));

        /** Create all components, i.e. menus and panels */
        this.topMenu = new MenuPanel(id);
        this.buttonPanel = new ButtonPanel(id);
        this.mainPanel = new MainPanel(id);
        this.statusPanel = new StatusPanel(id);
        this.statusPanel.setMessage(
                new Message(Message.Level.INFO, "Now starting", ""));
        this.setJMenuBar(this.topMenu);
        ((SGMessenger) this.messenger)
                .setStatusbarMessenger(this.statusPanel);

        /** Define look and layout of this frame */
        final GridBagLayout gb = new GridBagLayout();
        final GridBagConstraints gc = new GridBagConstraints();
        c.setLayout(gb);
        gc.insets = new Insets(0, 0, 0, 0);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.weightx = 1.0;
        gc.weighty = 0.0;
        gb.setConstraints(this.buttonPanel, gc);
        // The toolbar and the statusbar start as the stored options say.
        if (PreferenceManager.gui.showToolbar.get().booleanValue())
            c.add(this.buttonPanel);
        gc.fill = GridBagConstraints.BOTH;
        // Row 1 stays empty, and GridBagLayout gives an empty row no height. The toolbar and
        // statusbar options re-add those panels at rows 0 and 3, so these rows must match theirs.
        gc.gridy = 2;
        // Only the main panel has vertical weight, so it takes all extra height when the frame
        // grows.
        gc.weighty = 1.0;
        gb.setConstraints(this.mainPanel, gc);
        c.add(this.mainPanel);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridy = 3;
        gc.weighty = 0.0;
        gb.setConstraints(this.statusPanel, gc);
        if (PreferenceManager.gui.showStatusbar.get().booleanValue())
            c.add(this.statusPanel);

        /** Load the icon image and wait for it to load completely. */
        final Image image = ImageFetcher.fetch(0, MainFrame.ICONPATH);
        // Blocks until image 0 is loaded, the same ID passed to fetch, so the icon is complete
        // when set.
        ImageFetcher.waitFor(0);
        this.setIconImage(image);

        /** Register listeners */
        this.buttonPanel.addSystemCommandListener(this.adSystem);
        this.buttonPanel.addDialogCommandListener(this.adDialog);
        this.buttonPanel.addGraphRequestListener(graph);
        this.buttonPanel.addGraphDisplayListener(this.mainPanel.getGraphPanel());
        this.topMenu.addSystemCommandListener(this.adSystem);
        this.topMenu.addDialogCommandListener(this.adDialog);
        this.topMenu.addGraphRequestListener(graph);
        this.topMenu.addGraphDisplayListener(this.mainPanel.getGraphPanel());
        this.mainPanel.addGraphRequestListener(graph);

        /** Register for plugin events */
        PluginManager.local(id).addListener(this.adSystem);
        PluginManager.local(id).addListener(this.adDialog);
        PluginManager.local(id).addListener(this.adOption);
        PluginManager.local(id).addListener(graph);
        PluginManager.local(id).addProducer(this);
        PluginManager.local(id).addProducer(this.buttonPanel);
        PluginManager.local(id).addProducer(this.mainPanel);
        PluginManager.local(id).addProducer(graph);
        PluginManager.attachProducer(id, this);

        /** Main Frame work-related listeners */
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent we) {
                // A close from the window decorations takes the same path as the menu command,
                // including the exit or close confirmation.
                MainFrame.this.adSystem.systemClose();
            }
        });
        this.addComponentListener(new ComponentAdapter() {
            // Save latest position/size for the main frame when changed
            @Override
            public void componentMoved(final ComponentEvent e) {
                // Written on every move and resize, so the preferences always hold the latest
                // geometry for the next start.
                PreferenceManager.gui.positionMainWindowStart
                .set(MainFrame.this.getLocation());
            }

            @Override
            public void componentResized(final ComponentEvent e) {
                PreferenceManager.gui.sizeMainWindowStart
                .set(MainFrame.this.getSize());
            }
        });
        graph.addGraphMonitorListener(new GraphMonitorAdapter() {
            private ActionListener a_dialogOpener = new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    /**
                     * The timer ended; create and show the "ExpansionDialog".
                     */
                    dialog = new ExpansionDialog(MainFrame.this);
                    dialog.pack();
                    FrameLocator.center(dialog,
                            MainFrame.this);
                    dialog.setVisible(true);
                }
            };
            /** The dialog instance. */
            private ExpansionDialog dialog = null;

            /** The timer that delays the dialog. */
            private Timer timer = null;

            @Override
            public void graphExpansionDialogMonitor(final Graph g,
                    final ExpansionMonitor monitor) {
                // Progress reports that arrive before the timer fires are ignored, because no
                // dialog exists yet.
                if (this.dialog != null) {
                    if (!this.dialog.abort()) {
                        /** Still running; show the progress */
                        this.dialog.update(monitor);
                    } else {
                        /**
                         * Abort requested; halt the expansion
                         */
                        monitor.halt();
                    }
                }
            }

            // ==================================================================
            @Override
            public void graphExpansionEnds(final Graph g) {
                /**
                 * Expansion have completed; stop timer and the dialog
                 * if it has opened.
                 */
                if (this.timer != null) this.timer.stop();
                if (this.dialog != null) this.dialog.setVisible(false);
                // Clearing both fields lets the next expansion start with a fresh timer and no
                // dialog.
                this.timer = null;
                this.dialog = null;
            }

            // ==================================================================
            @Override
            public void graphExpansionStarts(final Graph g,
                    final boolean userEvent) {
                if (userEvent) {
                    /**
                     * Begun on user interaction; open the dialog after one
                     * second
                     */
                    this.timer = new Timer(1000, this.a_dialogOpener);
                    // One-shot. A repeating timer would build a new ExpansionDialog every second.
                    this.timer.setRepeats(false);
                    this.timer.start();
                }
            }

            // ==================================================================
            @Override
            public void graphNew(final Graph g, final Strata s, final MatrixSize size) {
                // The suggested save name is built from the setup name with whitespace removed,
                // the size with non-word characters removed, and Orbit or Bundle. If the setup is
                // "My Setup" and the size prints as "3 x 4", an orbit gives "MySetup3x4Orbit.sgx".
                if (graph.getExpanderName().isEmpty()) {
                    PreferenceManager.local(MainFrame.this.getId()).saveFile.set(
                            graph.getSetupName().replaceAll("\\s+", "")
                            + size.formatedString().replaceAll("\\W", "")
                            + (s.isOrbit() ? "Orbit" : "Bundle") + "."
                            + "sgx");
                } else {
                    // With an expander named "Fast Exp" the same example becomes
                    // "MySetup[FastExp]3x4Orbit.sgx".
                    PreferenceManager.local(MainFrame.this.getId()).saveFile.set(
                            graph.getSetupName().replaceAll("\\s+", "") + "["
                                    + graph.getExpanderName().replaceAll("\\s+", "") + "]"
                                    + size.formatedString().replaceAll("\\W", "")
                                    + (s.isOrbit() ? "Orbit" : "Bundle") + "."
                                    + "sgx");
                }
                MainFrame.this.setTitle("New Graph");
                // The options panel rebuilds its filter and designer rows once the new graph,
                // start node included, is in place.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MainFrame.this.gcm.sendOptionsPanelEvent(CollectionAction.UPDATE, null);
                    }
                });
            }
        });
        // Closing is routed through systemClose, which may ask for confirmation first. With
        // Swing's default close action the frame would be hidden whatever the answer.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addEnableListener(this.buttonPanel);
        graph.addEnableListener(this.buttonPanel);
        this.addEnableListener(this.topMenu);
        graph.addEnableListener(this.topMenu);

        /** Option changing listeners */
        PreferenceManager.font.size.addOptionListener(this.adOption);
        PreferenceManager.gui.showToolbar.addOptionListener(this.adOption);
        PreferenceManager.gui.showStatusbar.addOptionListener(this.adOption);
        PreferenceManager.local(id).showNeighborsWin
        .addOptionListener(this.adOption);
        PreferenceManager.local(id).showListWin.addOptionListener(this.adOption);

        /** Request enabling/disabling of buttons and menu components */
        this.em.sendEnableClearGraphEvent();
        // Downward and upward expansion and undelete start disabled.
        this.em.sendEnableEvent(false,
                Command.GRAPH_EXPAND_DOWNWARDS,
                Command.GRAPH_EXPAND_UPWARDS,
                Command.GRAPH_UNDELETE_NODES);

        /** Lay out the components */
        this.validate();
    }

    // =========================================================================
    @Override
    public synchronized void addEnableListener(final EnableListener l) {
        // Enable events for buttons and menus are sent through em, which holds the listeners added
        // here.
        this.em.add(l);
    }

    // =========================================================================
    @Override
    public void addGuiChangeListener(final GuiChangeListener l) {
        this.gcm.add(l);
    }

    // =========================================================================
    /** A listener to control dialog windows. */
    public final DialogCommandListener adDialog =
    new DialogCommandListener() {

        @Override
        public void showDialogAbout() {
            /** Shows the "about" dialog. */
            final AboutDialog dialog = new AboutDialog(MainFrame.this);
            dialog.pack();
            FrameLocator.center(dialog, MainFrame.this);
            dialog.setVisible(true);
        }

        @Override
        public void showDialogQuickHelp() {
            /** Shows the "quick help" dialog. */
            new HelpDialog(MainFrame.this).setVisible(true);
        }

        @Override
        public void showDialogGraphOptions() {
            /** Shows the graph settings panel. */
            PreferenceManager.gui.showGraphSettings.set(Boolean.TRUE);
        }

        @Override
        public void showDialogNewGraph() {
            /** Shows the "new graph" dialog. */
            try {
                /** Fetch the graph of current window */
                final Graph g = GraphManager.local(MainFrame.this.winID);

                /**
                 * Reset to the default cursor
                 */
                MainFrame.this.setCursor(PreferenceManager.cursor.def);

                /**
                 * Create the dialog and connect to the local graph for
                 * message sending
                 */
                final NewGraphDialog dialog = new NewGraphDialog(MainFrame.this,
                        "New Graph Wizard");
                dialog.addGraphRequestListener(g);
                dialog.pack();
                FrameLocator.center(dialog, MainFrame.this);
                dialog.setVisible(true);
                // The dialog sends to the graph only while this listener is attached. Removing it
                // right after setVisible relies on setVisible blocking until the dialog closes.
                dialog.removeGraphRequestListener(g);
            } catch (final SGXException se) {
                Application.warning(MainFrame.this.winID,
                        Message.Interaction.CONFIRM,
                        "SGX Parsing Failure",
                        "Failed to parse the SGX setup file: %s.",
                        se.getMessage());
            }
        }

        @SuppressWarnings("resource")
        @Override
        public void showDialogOpen(File f) {
            /**
             * Shows the "load graph" dialog.
             *
             * The old graph is forgotten and a new is loaded from the selected
             * file. If no file is selected this will simply do nothing.
             */
            final Graph graph = GraphManager.local(MainFrame.this.winID);
            final JFileChooser openDialog = new JFileChooser();

            // Set to user default path variable
            try {
                openDialog.setCurrentDirectory(
                        PreferenceManager.currentDir.get());
            } catch (final Exception e2) {
                /**
                 * Unspecified or not valid path, revert to the user's home
                 * directory
                 */
                openDialog.setCurrentDirectory(
                        new File(System.getProperty("user.home")));
            }

            /** Set which file types to display */
            openDialog.setFileFilter(
                    new FileNameExtensionFilter("StratiGraph graph (*.sgx)",
                            "sgx"));

            // Set to latest path variable
            try {
                openDialog.setCurrentDirectory(
                        PreferenceManager.currentDir.get());
            } catch (final Exception e2) {
                /**
                 * Unspecified or not valid path, revert to the user's home
                 * directory
                 */
                openDialog.setCurrentDirectory(
                        new File(System.getProperty("user.home")));
            }
            try {
                FileInputStream fis = null;
                boolean legalFile = false;
                // With a file given by the caller, the suffix and existence checks are skipped. A
                // missing file then ends in the FileNotFoundException handler.
                if (f == null) {
                    while (!legalFile) {
                        final int returnValue = openDialog
                                .showOpenDialog(MainFrame.this);
                        // Cancel returns before the wait cursor is set, so no reset is needed.
                        if (returnValue != JFileChooser.APPROVE_OPTION) return;
                        f = openDialog.getSelectedFile();
                        // Only the last dot counts and case is ignored. "A.SGX" passes;
                        // "a.sgx.bak" does not.
                        legalFile = MainFrame.this.isLegalSuffix(f, "sgx");
                        if (legalFile) {
                            // Check that the file actually exists
                            legalFile = f.exists();
                            if (!legalFile) {
                                Application.error(MainFrame.this.winID,
                                        Message.Interaction.CONFIRM, null,
                                        "File not found", f.toString());
                            }
                            // continue re-tests the loop condition. An existing file ends the
                            // loop; a missing one reopens the chooser after the error.
                            continue;
                        }
                        // Reached only for a wrong suffix; the loop then shows the chooser again.
                        Application.error(MainFrame.this.winID,
                                Message.Interaction.CONFIRM, null, "Not a valid file",
                                f.toString());
                    }
                }

                // Set the waiting icon to avoid confusion
                MainFrame.this.setCursor(
                        PreferenceManager.cursor.wait);
                fis = new FileInputStream(f);
                try {
                    graph.read(new BufferedInputStream(
                            new BufferedInputStream(fis)));
                } finally {
                    fis.close();
                }

                // Reflect the change of loaded file in global properties
                MainFrame.this.setFileNames(f);
            } catch (final FileNotFoundException efnf) {
                Application.error(MainFrame.this.winID,
                        Message.Interaction.CONFIRM, null,
                        "File not found",
                        efnf.getMessage());
            } catch (final java.io.IOException ioe) {
                /** Handle IO errors */
                Application.error(MainFrame.this.winID,
                        Message.Interaction.CONFIRM, ioe, "IO Failure",
                        "This file is probably in an old format that is no longer supported.");
            } catch (final SGXException se) {
                /** Handle errors related to reading the StratiGraph setup file */
                final String cause = (se.getCause() == null)
                        ? se.getMessage()
                        : se.getCause().getMessage();
                Application.error(MainFrame.this.winID,
                        Message.Interaction.CONFIRM, se, "Failed to read SGX file",
                        "An error occured while reading the file.\n%s", cause);
            } catch (final SecurityException se) {
                // Caught separately so a permission refusal is reported as information rather than
                // as an error.
                Application.info(MainFrame.this.winID,
                        Message.Interaction.CONFIRM,
                                "Permission denied",
                                "You are not allowed to open files due to security issues. "
                                        + "Try to download the software locally and try again.");
            } catch (final Exception e) {
                Application.error(MainFrame.this.winID,
                        Message.Interaction.CONFIRM, e,
                        "Application Failure",
                        "An unknown error occured while reading the file. ");
            }
            // Re-enable cursor
            MainFrame.this.setCursor(
                    PreferenceManager.cursor.def);
        }

        @Override
        public void showDialogPageSetup() {
            /**
             * Shows the "page setup" dialog for choosing page size
             * orientation and other related settings
             */
            GraphPrinter.showPageSetupDialog();
        }

        // =====================================================================
        @Override
        public void showDialogPlugins() {
            /** Shows the plugin dialog. */
            final PluginDialog dialog = new PluginDialog(MainFrame.this);
            dialog.pack();
            FrameLocator.center(dialog, MainFrame.this);
            dialog.setVisible(true);
        }

        @Override
        public void showDialogPrint() {
            /** Shows a "print" dialog */
            final Graph graph = GraphManager.local(MainFrame.this.winID);
            GraphPrinter.showPrintDialog(MainFrame.this, graph);
        }

        @SuppressWarnings("resource")
        @Override
        public void showDialogSave() {
            /** Shows a "save graph" dialog. */
            OutputStream os = null;
            final JFileChooser saveDialog = new JFileChooser() {
                @Override
                public void approveSelection() {
                    if (this.getSelectedFile().exists()
                            && (this.getDialogType() == JFileChooser.SAVE_DIALOG)) {
                        final int answer = JOptionPane.showConfirmDialog(
                                this, "The file exists, overwrite?",
                                "Existing file", JOptionPane.YES_NO_CANCEL_OPTION);
                        // YES approves. CANCEL closes the chooser entirely. NO or closing the
                        // prompt leaves the chooser open for another name.
                        switch (answer) {
                        case JOptionPane.YES_OPTION:
                            super.approveSelection();
                            return;
                        // The cancelled chooser makes showSaveDialog return a non-approve value,
                        // so showDialogSave returns without saving.
                        case JOptionPane.CANCEL_OPTION:
                            this.cancelSelection();
                            return;
                        case JOptionPane.CLOSED_OPTION:
                        case JOptionPane.NO_OPTION:
                            return;
                        default:
                        }
                    }
                    super.approveSelection();
                }
            };
            saveDialog.setFileFilter(new FileNameExtensionFilter(
                    "StratiGraph graph (*.sgx)", "sgx"));

            /** Start in the current directory. */
            try {
                saveDialog.setCurrentDirectory(
                        PreferenceManager.currentDir.get());
            } catch (final Exception e2) {
                /**
                 * User defined directory not found. Revert to default
                 * user root
                 */
                saveDialog.setCurrentDirectory(
                        new File(System.getProperty("user.home")));
            }
            File f = null;
            boolean legalFile = false;
            try {
                while (!legalFile) {
                    /**
                     * Ask for file name and continue on first valid
                     * suffix.
                     */
                    /*
                     * Set the suggested file name
                     */
                    final String curName = PreferenceManager.local(MainFrame.this.winID).saveFile
                            .get();
                    final File curFile = new File(curName);
                    saveDialog.setSelectedFile(curFile);
                    int returnValue = saveDialog.showSaveDialog(MainFrame.this);
                    if (returnValue != javax.swing.JFileChooser.APPROVE_OPTION) return;
                    f = saveDialog.getSelectedFile();
                    // The chooser does not append the suffix. A name typed without ".sgx" is
                    // rejected and the chooser reopens. The check ignores case, so "graph.SGX"
                    // passes.
                    legalFile = MainFrame.this.isLegalSuffix(f, "sgx");
                    if (!legalFile) {
                        Application.error(MainFrame.this.winID,
                                Message.Interaction.CONFIRM, null,
                                "Not a valid file suffix (must be sgx)",
                                f.toString());
                        continue;
                    }
                    break;
                }

                /** Do the actual saving. */
                MainFrame.this.setCursor(
                        PreferenceManager.cursor.wait);
                // Reached only with an approved name that has the sgx suffix. The wait cursor is
                // already set.
                os = new BufferedOutputStream(new FileOutputStream(f));
                // Save the file
                GraphManager.local(MainFrame.this.winID).write(os);
                os.flush();

                // Reflect the change of saved file in global properties
                MainFrame.this.setFileNames(f);
            } catch (final FileNotFoundException efnf) {
                // FileOutputStream reports a file it cannot create this way. This catch must stay
                // ahead of the IOException one, its superclass, or it is never reached.
                Message m = new Message(Message.Level.ERROR,
                        Message.Interaction.CONFIRM,
                        "File not found",
                        "Could not create file.");
                m.addParagraph(efnf.getMessage());
                Application.message(MainFrame.this.winID, m);
            } catch (final IOException ioe) {
                Message m = new Message(Message.Level.ERROR,
                        Message.Interaction.CONFIRM,
                        "I/O Failure",
                        "Could not write file (%s).",
                        ioe.getClass().getCanonicalName());
                m.setThrowable(ioe);
                Application.message(MainFrame.this.winID, m);
            } catch (final SecurityException se) {
                Application.info(MainFrame.this.winID,
                        Message.Interaction.CONFIRM,
                                "Permission denied",
                                "You are not allowed to save files due to security issues. "
                                        + "Try to download the software locally and try again.");
            } catch (final Exception e) {
                // Any other failure of write is reported as a failed XML representation, with the
                // exception class in the text.
                Message m = new Message(Message.Level.ERROR,
                        Message.Interaction.CONFIRM,
                        "Application Failure",
                        "Could not create an XML representation of the graph. (%s)",
                        e.getClass().getCanonicalName());
                m.setThrowable(e);
                Application.message(MainFrame.this.winID, m);
            } finally {
                /** Clean up */
                try {
                    // The cursor is reset before close, so a failure of close, swallowed by the
                    // empty handler, cannot leave the wait cursor on.
                    MainFrame.this.setCursor(
                            PreferenceManager.cursor.def);
                    os.close();
                } catch (Exception e) {}
            }
        }

        @Override
        public void showDialogZoom() {
            final ZoomDialog z = new ZoomDialog(MainFrame.this.winID,
                    MainFrame.this, "SG: Zoom");
            FrameLocator.center(z, MainFrame.this);
            z.setVisible(true);
        }
    };

    // =========================================================================
    /** A listener to control settings. */
    public final OptionListener adOption = new OptionListener() {
        CFListDialog dlgList = null;
        CFNeighborsDialog dlgNeighbours = null;

        @Override
        public void optionChanged(final OptionEvent e) {
            try {
                if (e.getSource() == PreferenceManager.font.size) {
                    /** Font size was changed. */
                    MainFrame.this.validate();
                    MainFrame.this.repaint();
                } else if (e.getSource() == PreferenceManager.gui.showToolbar) {
                    if (PreferenceManager.gui.showToolbar.get()
                            .booleanValue()) {
                        final GridBagConstraints gc =
                                new GridBagConstraints();
                        gc.fill = GridBagConstraints.HORIZONTAL;
                        gc.gridwidth = 1;
                        gc.gridheight = 1;
                        gc.weightx = 1.0;
                        gc.weighty = 0.0;
                        gc.gridx = 0;
                        gc.gridy = 0;
                        // The same constraints as in the constructor put the toolbar back in row
                        // 0, above the main panel.
                        MainFrame.this
                        .add(MainFrame.this.buttonPanel, gc);
                    } else {
                        MainFrame.this.remove(MainFrame.this.buttonPanel);
                    }
                    MainFrame.this.validate();
                    MainFrame.this.repaint();
                } else if (e.getSource() == PreferenceManager.gui.showStatusbar) {
                    if (PreferenceManager.gui.showStatusbar.get()
                            .booleanValue()) {
                        final GridBagConstraints gc =
                                new GridBagConstraints();
                        gc.fill = GridBagConstraints.HORIZONTAL;
                        gc.gridwidth = 1;
                        gc.gridheight = 1;
                        gc.weightx = 1.0;
                        gc.weighty = 0.0;
                        gc.gridx = 0;
                        gc.gridy = 3;
                        // Row 3 is the statusbar's constructor row, below the main panel.
                        MainFrame.this
                        .add(MainFrame.this.statusPanel, gc);
                    } else {
                        MainFrame.this.remove(MainFrame.this.statusPanel);
                    }
                    MainFrame.this.validate();
                    MainFrame.this.repaint();
                } else if (e.getSource() == PreferenceManager
                        .local(MainFrame.this.winID).showListWin) {
                    if (PreferenceManager.local(MainFrame.this.winID).showListWin
                            .get().booleanValue()) {
                        this.dlgList = new CFListDialog(MainFrame.this);
                        this.dlgList.pack();
                        // The other CF dialog is passed only while it is open, so
                        // FrameLocator.stack can place this one relative to it. Otherwise the
                        // array is empty.
                        final Window[] arr = new Window[((this.dlgNeighbours == null) ? 0 : 1)];
                        if (this.dlgNeighbours != null) arr[0] = this.dlgNeighbours;
                        FrameLocator.stack(this.dlgList, MainFrame.this, arr);
                        this.dlgList.setVisible(true);
                        // Focus returns to the main frame after the side dialog opens.
                        MainFrame.this.requestFocus();
                    } else {
                        if (this.dlgList != null) {
                            this.dlgList.setVisible(false);
                            // Dropping the reference makes the next show build a fresh dialog. It
                            // also keeps a closed dialog out of the neighbours dialog's stacking.
                            this.dlgList = null;
                        }
                    }
                } else if (e.getSource() == PreferenceManager
                        .local(MainFrame.this.winID).showNeighborsWin) {
                    if (PreferenceManager.local(MainFrame.this.winID).showNeighborsWin
                            .get().booleanValue()) {
                        this.dlgNeighbours = new CFNeighborsDialog(MainFrame.this);
                        this.dlgNeighbours.pack();
                        // Mirrors the list case: the list dialog is passed only while it is open.
                        final Window[] arr = new Window[((this.dlgList == null) ? 0 : 1)];
                        if (this.dlgList != null) arr[0] = this.dlgList;
                        FrameLocator.stack(this.dlgNeighbours, MainFrame.this, arr);
                        this.dlgNeighbours.setVisible(true);
                        MainFrame.this.requestFocus();
                    } else {
                        if (this.dlgNeighbours != null) {
                            this.dlgNeighbours.setVisible(false);
                            this.dlgNeighbours = null;
                        }
                    }
                }
            } catch (final Exception ex) {
                // Any exception while applying an option ends the whole program through
                // handleException.
                MainFrame.this.handleException(ex);
            }
        }
    };

    // =========================================================================
    /** A listener to control the main program. */
    public final SystemCommandListener adSystem = new SystemCommandListener() {

        @Override
        public void systemClose() {
            /** Closes this window, asking first if so configured. */
            try {
                /**
                 * Close the program or just the current window if other
                 * windows are still open
                 */
                Message.Return r = Message.Return.OK;

                // Check whether the user should be prompted to confirm exit
                if (Application.getApplication().getNumberWindows() == 1
                        && PreferenceManager.gui.askOnExit
                        .get().booleanValue()) {
                    /** Request for verification about this termination of the program */
                    final Message m = new Message(
                            Message.Level.INFO,
                            Message.Interaction.VERIFYASKSHOW,
                            "Exit",
                            "Do you really want to exit StratiGraph?");
                    // Ask the user
                    r = Application.message(
                            MainFrame.this.winID, m);
                    // A "don't ask" answer turns the prompt off even when the user cancels.
                    if ((r == Message.Return.OKDONTASK)
                            || (r == Message.Return.CANCELDONTASK)) {
                        // User has responded to not show the message again
                        PreferenceManager.gui.askOnExit
                        .set(Boolean.valueOf(false));
                    }

                } else {
                    /** Ask for verification of closing this window if enabled. */
                    if (PreferenceManager.gui.askOnClose
                            .get().booleanValue()) {
                        /** Request for verification about closing this window */
                        final Message m = new Message(
                                Message.Level.INFO,
                                Message.Interaction.VERIFYASKSHOW,
                                "Close",
                                "Do you really want to close this window?");
                        // Ask the user
                        r = Application.message(
                                MainFrame.this.winID, m);
                        if ((r == Message.Return.OKDONTASK)
                                || (r == Message.Return.CANCELDONTASK)) {
                            // User has responded to not show the message again
                            PreferenceManager.gui.askOnClose
                            .set(Boolean.valueOf(false));
                        }
                    }
                }
                // r stays OK when no question was asked, so the window closes without a prompt.
                // CANCEL and CANCELDONTASK leave it open.
                if ((r == Message.Return.OK)
                        || (r == Message.Return.OKDONTASK)) {
                    /** User has verified this. Continue with terminating the window. */
                    Application.getApplication()
                    .closeWindow(MainFrame.this.winID);
                }
            } catch (final Exception e) {
                MainFrame.this.handleException(e);
            }
        }

        @Override
        public void systemExit() {
            /** Terminates the program even though other windows are still open. */
            try {
                // Unlike systemClose, this closes every window. Without askOnExit nothing is
                // asked.
                if (PreferenceManager.gui.askOnExit
                        .get().booleanValue()) {
                    /** Request for verification about this termination of the program */
                    final Message m = new Message(
                            Message.Level.INFO,
                            Message.Interaction.VERIFYASKSHOW,
                            "Exit",
                            "Do you really want to exit StratiGraph?");
                    // Ask the user
                    final Message.Return r = Application.message(
                            MainFrame.this.winID, m);
                    if (r == Message.Return.OKDONTASK
                            || r == Message.Return.CANCELDONTASK) {
                        // User has responded not to show the message again
                        PreferenceManager.gui.askOnExit
                        .set(Boolean.valueOf(false));
                    }
                    if ((r == Message.Return.OK)
                            || (r == Message.Return.OKDONTASK)) {
                        /** User has verified the termination; terminate program. */
                        Application.getApplication().closeAll();
                    }
                } else {
                    /** Close without asking for permission from the user. */
                    Application.getApplication().closeAll();
                }
            } catch (final Exception e) {
                MainFrame.this.handleException(e);
            }
        }

        // =====================================================================
        @Override
        public void systemNewWindow() {
            try {
                // Opens another window with this frame passed to openWindow. Failures go to
                // handleException, which ends the program.
                Application.getApplication().openWindow(MainFrame.this);
            } catch (final Exception e) {
                MainFrame.this.handleException(e);
            }
        }

        // =====================================================================
        @Override
        public void systemCopyGraph() {
            try {
                // The graph goes over in its SGX form, so that the two windows do not share one
                // CFGraph and working in one leaves the other as it is.
                final ByteArrayOutputStream copy = new ByteArrayOutputStream();
                final Graph graph = GraphManager.local(MainFrame.this.getId());
                graph.write(copy);
                final WindowID id = Application.getApplication().openWindow(MainFrame.this).getId();
                // A setup that only this window has loaded is loaded in the new one too, which
                // reads the graph through it.
                if (!PluginManager.local(id).isLoaded(graph.getGraph().getSetup()))
                    PluginManager.local(id).loadPlugin(graph.getGraph().getSetup());
                GraphManager.local(id).read(new ByteArrayInputStream(copy.toByteArray()));
            } catch (final Exception e) {
                MainFrame.this.handleException(e);
            }
        }

        // =====================================================================
        @Override
        public void systemZoomToFit() {
            /** Fits the graph to the view, as View > Zoom To Fit does. */
            MainFrame.this.mainPanel.getGraphPanel().graphZoom(ZoomActions.ZOOM_FIT);
        }
    };

    // =========================================================================
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    // =========================================================================
    @Override
    public void atClosing() {
        /** Detach all listeners */
        final Graph graph = GraphManager.local(this.winID);
        // The graph is cleared before the listeners wired up in the constructor are detached.
        graph.clear();
        this.buttonPanel.removeSystemCommandListener(this.adSystem);
        this.buttonPanel.removeDialogCommandListener(this.adDialog);
        this.buttonPanel.removeGraphRequestListener(graph);
        this.buttonPanel.removeGraphDisplayListener(this.mainPanel.getGraphPanel());
        this.topMenu.removeSystemCommandListener(this.adSystem);
        this.topMenu.removeDialogCommandListener(this.adDialog);
        this.topMenu.removeGraphRequestListener(graph);
        this.topMenu.removeGraphDisplayListener(this.mainPanel.getGraphPanel());
        this.mainPanel.removeGraphRequestListener(graph);
        this.removeEnableListener(this.buttonPanel);
        graph.removeEnableListener(this.buttonPanel);
        this.removeEnableListener(this.topMenu);
        graph.removeEnableListener(this.topMenu);
        PreferenceManager.font.size
        .removeOptionListener(this.adOption);
        PreferenceManager.gui.showToolbar
        .removeOptionListener(this.adOption);
        PreferenceManager.gui.showStatusbar
        .removeOptionListener(this.adOption);
        PreferenceManager
        .local(this.winID).graph.notation
        .removeOptionListener(this.adOption);
        PreferenceManager
        .local(this.winID).graph.paramNotation
        .removeOptionListener(this.adOption);
        PreferenceManager
        .local(this.winID).showNeighborsWin
        .removeOptionListener(this.adOption);
        PreferenceManager
        .local(this.winID).showListWin
        .removeOptionListener(this.adOption);

        // Stop listening for plugin requests
        PluginManager.local(this.winID).removeListener(this.adSystem);
        PluginManager.local(this.winID).removeListener(this.adDialog);
        PluginManager.local(this.winID).removeListener(this.adOption);
        PluginManager.local(this.winID).removeListener(graph);
        // Detaches every enable listener still attached.
        this.em.clear();
    }

    // =========================================================================
    @Override
    public Dimension getMinimumSize() {
        // The minimum size is the same start size computed in the constructor.
        return this.preferredSize;
    }

    // =========================================================================
    @Override
    public Dimension getPreferredSize() {
        return this.preferredSize;
    }

    // =========================================================================
    /**
     * Opens a dialog for the given exception and terminates the entire program
     * once the dialog is closed.
     * @param e
     *            the exception causing the error
     */
    private void handleException(final Exception e) {
        // After the message is shown every window closes, not only this one. All listener catches
        // in this class lead here.
        try {
            final StackTraceElement[] stack = e.getStackTrace();
            Message m;
            // The text names at most the two top stack frames. An empty trace gives the class name
            // only.
            if (stack.length == 0) {
                m = new Message(Message.Level.ERROR,
                        Message.Interaction.CONFIRM,
                        "Application Failure",
                        "Exception (%s) caught. StratiGraph will terminate.",
                        e.getClass().getName());
            } else if (stack.length > 1) {
                m = new Message(Message.Level.ERROR,
                        Message.Interaction.CONFIRM,
                        "Application Failure",
                        "Exception (%s at %s; %s) caught. StratiGraph will terminate.",
                        e.getClass().getName(),
                        stack[0].toString(),
                        stack[1].toString());
            } else {
                m = new Message(Message.Level.ERROR,
                        Message.Interaction.CONFIRM,
                        "Application Failure",
                        "Exception (%s at %s) caught. StratiGraph will terminate.",
                        e.getClass().getName(),
                        stack[0].toString());
            }
            m.setThrowable(e);
            Application.message(this.winID, m);
        } catch (final Exception ex) {
            throw ex;
        }
        // Force quit on anything
        Application.getApplication().closeAll();
    }

    // =========================================================================
    /**
     * Returns true if the given suffix fits the legal one (specified by function parameter),
     * false otherwise.
     * @param f
     *            The file to be checked.
     * @param legal
     *            The legal suffix.
     * @return False if this is an invalid file, otherwise true.
     */
    private boolean isLegalSuffix(final File f, final String legal) {
        // Only the file's own name is tested, so dots in directory names do not count.
        final String suffix = MainFrame.fileSuffix(f.getName());
        return suffix.equalsIgnoreCase(legal);
    }

    // =========================================================================
    @Override
    public synchronized void removeEnableListener(final EnableListener l) {
        this.em.remove(l);
    }

    // =========================================================================
    @Override
    public void removeGuiChangeListener(final GuiChangeListener l) {
        this.gcm.remove(l);
    }

    // =========================================================================
    @Override
    public void setTitle(final String title) {
        // A null or empty title shows only the window ID. For ID 2 and title "a.sgx" the result is
        // "StratiGraph (2) - a.sgx".
        if ((title == null) || title.isEmpty()) super
            .setTitle("StratiGraph (" + this.winID + ")");
        else
            super.setTitle("StratiGraph (" + this.winID + ") - " + title);
    }

    // =========================================================================
    /**
     * Sets the names for the current file; title etc.
     * @param f
     *            The file name.
     */
    private void setFileNames(final File f) {
        // Only an existing regular file updates the names; otherwise nothing changes.
        if (f.isFile()) {
            String saveFile = f.getName();

            /**
             * Set the last saved file name by adding the ".sgx" suffix if not
             * included.
             */
            if (!MainFrame.fileSuffix(saveFile).equals("sgx")) {
                // A name without the lowercase suffix gets it appended: "graph" becomes
                // "graph.sgx". The check is case-sensitive, unlike isLegalSuffix.
                saveFile = saveFile + ".sgx";
            }

            // Retrieve the directory path for usage by all windows
            try {
                // The directory is shared by all windows and saved right away, so the next chooser
                // in any window starts there.
                PreferenceManager.currentDir
                .set(f.getAbsoluteFile().getParent());
                PreferenceManager.currentDir.save();
            } catch (final Exception e) {
                // If storing the directory fails, the user's home directory is used instead.
                PreferenceManager.currentDir
                .set(System.getProperty("user.home"));
            }

            // Save local preferences
            PreferenceManager
            .local(this.winID).saveFile.set(saveFile);

            // Update latest files stack on success
            PreferenceManager.prevFiles.push(f);

            // Set title
            this.setTitle(saveFile);
        }
    }

    // =========================================================================
    /**
     * Sets the location of this window relative to the bounds of the given
     * screen device.
     * @param device
     *          The ID of the screen device location; the last device is used
     *          if it is out of range.
     * @param xy
     *          The X and Y coordinates.
     */
    public void setLocation(final int device, final Point xy) {
        final GraphicsEnvironment ge = GraphicsEnvironment
                .getLocalGraphicsEnvironment();
        final GraphicsDevice[] devices = ge.getScreenDevices();
        int screen = device;
        // A device index past the end selects the last screen device, so with two screens any
        // index of 2 or more picks the second one.
        if (screen >= devices.length) screen = (devices.length - 1);
        final GraphicsConfiguration gc = devices[screen]
                .getDefaultConfiguration();
        final Rectangle b = gc.getBounds();
        double x = xy.getX();
        double y = xy.getY();
        // Only the start of setLocation is settled by the code here: an index past the last screen
        // device selects the last device, as the clamp above shows.
        if ((x == Math.floor(x)) && !Double.isInfinite(x)) {
            // Whole value assigned, multiply to get the position
            x = x * b.x;
        }
        if ((y == Math.floor(y)) && !Double.isInfinite(y)) {
            y = y * b.y;
        }
        double xr = b.x + x;
        double yr = this.getY() + y;
        if (xr > b.x) {
            xr = b.x;
        }
        if (yr > b.y) {
            yr = b.y;
        }
        super.setLocation((int) xr, (int) yr);
    }
}
