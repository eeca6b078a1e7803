/*
 * Shows a modal start dialog where the user picks how to begin: the graph wizard, a saved graph or
 * a blank window. Each radio selection is written straight into
 * PreferenceManager.gui.startWizardDefault as 0, 1 or 2, and the preview image card switches to
 * match. Pressing the start button with Enter, or clicking it, hides the dialog and reads that
 * stored value back to decide what to send through dm: a new-graph command for 0, an open command
 * for 1 and nothing for 2. The checkbox stores the inverse of its state in
 * PreferenceManager.gui.showStartWizard.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.event.DialogCommandDispatcher;
import se.melsanor.stratigraph.core.event.DialogCommandListener;
import se.melsanor.stratigraph.core.event.DialogCommandProducer;
import se.melsanor.stratigraph.core.util.ImageFetcher;

/**
 * Acts as a DialogCommandProducer by handing listener registration to dm, so listeners added
 * before the user presses start receive the command it sends.
 */
public final class StartWizard extends JDialog implements DialogCommandProducer {
    // =================================================================================================================
    // Class variables

    private static final long serialVersionUID = 3258411737777452343L;

    // =================================================================================================================
    // Instance variables

    private KeyListener adKey = new KeyAdapter() {
        @Override
        public void keyReleased(KeyEvent e) {
            // The same listener is attached to both the start button and the dialog. Enter or
            // Accept acts only when the start button is the event source, while Escape or Cancel
            // closes the dialog from either.
            switch (e.getKeyCode()) {
            case KeyEvent.VK_ENTER:
            case KeyEvent.VK_ACCEPT:
                if (e.getSource() == startBtn) {
                    // The dialog is hidden before the command is sent. Value 2 (blank window)
                    // matches no case, so the only effect is the hide.
                    setVisible(false);
                    switch (PreferenceManager.gui.startWizardDefault.get()) {
                    case 0:
                        dm.sendShowDialogNewGraph();
                        break;
                    case 1:
                        dm.sendShowDialogOpen(null);
                        break;
                    }
                }
                break;
            case KeyEvent.VK_ESCAPE:
            // Cancelling only hides the dialog. Any radio or checkbox change has already been
            // saved to the preferences by the item listener, so it is not undone.
            case KeyEvent.VK_CANCEL:
                setVisible(false);
                break;
            }
        }
    };

    private final JRadioButton blank;
    /**
     * Card names are indexed by the preference value 0..2, so their order must match the radio
     * buttons and the final card.show call. A stored value outside 0..2 throws
     * ArrayIndexOutOfBoundsException there.
     */
    private final String[] cards = { "Wizard", "Open", "Blank" };
    /**
     * The dispatcher is built with this dialog as its source and holds the registered
     * DialogCommandListeners.
     */
    private final DialogCommandDispatcher dm = new DialogCommandDispatcher(this);
    private final JRadioButton open;
    private final JCheckBox show;
    private final JButton startBtn = new JButton("  Start  ");
    private final JRadioButton wizard;

    // =================================================================================================================
    // Constructors and Factories

    public StartWizard(final JFrame parent) {
        // The dialog is modal, so a caller of setVisible(true) blocks until one of the hide paths
        // runs.
        super(parent, "Start", true);

        final Container cPane = getContentPane();

        cPane.setBackground(PreferenceManager.color.control.get());
        cPane.setForeground(PreferenceManager.color.text.get());

        // The card layout shows one preview image at a time, and the item listener swaps it.
        final CardLayout card = new CardLayout();

        // card panel
        final JPanel cardPanel = new JPanel();
        cardPanel.setLayout(card);
        cardPanel.setBackground(PreferenceManager.color.control.get());
        cardPanel.setForeground(PreferenceManager.color.text.get());

        // wizard card
        final ImageIcon wizIcon = new ImageIcon(ImageFetcher.fetch(0,
                "se/melsanor/stratigraph/lib/images/dialog/start-wizard.png"));
        // Each image is requested under the same first argument, 0, which the constructor's final
        // ImageFetcher.waitFor(0) call also uses before the first card is shown.
        cardPanel.add(new JLabel(wizIcon), cards[0]);

        // open card
        final ImageIcon openIcon = new ImageIcon(ImageFetcher.fetch(0,
                "se/melsanor/stratigraph/lib/images/dialog/start-open.png"));
        cardPanel.add(new JLabel(openIcon), cards[1]);

        // blank card
        final ImageIcon blankIcon = new ImageIcon(ImageFetcher.fetch(0,
                "se/melsanor/stratigraph/lib/images/dialog/start-blank.png"));
        cardPanel.add(new JLabel(blankIcon), cards[2]);

        // radio buttons
        final ButtonGroup bg = new ButtonGroup();
        // The initial selection comes from the preference. The ButtonGroup allows at most one
        // selected button, and if the value is outside 0..2 none starts selected.
        wizard = new JRadioButton("Graph wizard", PreferenceManager.gui.startWizardDefault.get() == 0);
        wizard.setBackground(PreferenceManager.color.control.get());
        wizard.setForeground(PreferenceManager.color.text.get());
        open = new JRadioButton("Saved graph", PreferenceManager.gui.startWizardDefault.get() == 1);
        open.setBackground(PreferenceManager.color.control.get());
        open.setForeground(PreferenceManager.color.text.get());
        blank = new JRadioButton("Blank window", PreferenceManager.gui.startWizardDefault.get() == 2);
        blank.setBackground(PreferenceManager.color.control.get());
        blank.setForeground(PreferenceManager.color.text.get());
        bg.add(wizard);
        bg.add(open);
        bg.add(blank);

        // checkbox
        show = new JCheckBox("Do not show this dialog again", !PreferenceManager.gui.showStartWizard.get());
        show.setBackground(PreferenceManager.color.control.get());
        show.setForeground(PreferenceManager.color.text.get());

        // label
        final JLabel startLabel = new JLabel("Start StratiGraph with a:");

        // constraints
        final GridBagConstraints gbc = new GridBagConstraints();

        // content pane
        final GridBagLayout gblPane = new GridBagLayout();
        cPane.setLayout(gblPane);

        // combined button panel
        final JPanel buttonPanel = new JPanel();
        final GridBagLayout gb = new GridBagLayout();
        buttonPanel.setLayout(gb);
        buttonPanel.setOpaque(false);
        buttonPanel.setBackground(PreferenceManager.color.control.get());
        buttonPanel.setForeground(PreferenceManager.color.text.get());

        // add card panel
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 3;
        gbc.ipadx = 0 + 5;
        gbc.ipady = 0 + 5;
        gbc.weightx = 0.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.anchor = GridBagConstraints.NORTH;
        gb.setConstraints(cardPanel, gbc);
        buttonPanel.add(cardPanel, gbc);

        // add wizard button
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.ipadx = 0 + 2;
        gbc.ipady = 0 + 2;
        // One GridBagConstraints object is reused for every component. Fields not set again, such
        // as fill NONE and zero insets, carry over from the previous component.
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gb.setConstraints(wizard, gbc);
        buttonPanel.add(wizard, gbc);

        // add open button
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.ipadx = 0 + 2;
        gbc.ipady = 0 + 2;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gb.setConstraints(open, gbc);
        buttonPanel.add(open, gbc);

        // add blank button
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.ipadx = 0 + 2;
        gbc.ipady = 0 + 2;
        gbc.weightx = 1;
        gbc.weighty = 1;
        // The 30-pixel bottom inset plus weighty 1 on the last button keep all three buttons
        // packed toward the top beside the image.
        gbc.insets = new Insets(0, 0, 30, 0);
        gb.setConstraints(blank, gbc);
        buttonPanel.add(blank, gbc);

        // add start label to content pane
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.ipadx = 0 + 2;
        gbc.ipady = 0 + 2;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(10, 10, 0, 10);
        gblPane.setConstraints(startLabel, gbc);
        cPane.add(startLabel, gbc);

        // add button panel to content pane
        gbc.insets = new Insets(0, 10, 0, 10);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.ipadx = 0 + 2;
        gbc.ipady = 0 + 2;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.anchor = GridBagConstraints.NORTH;
        gblPane.setConstraints(buttonPanel, gbc);
        cPane.add(buttonPanel, gbc);

        // add checkbox to content pane
        gbc.insets = new Insets(0, 10, 10, 0);
        // The checkbox and the start button share row 2, in columns 1 and 2, so the button sits at
        // the right edge across from the checkbox.
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.ipadx = 0 + 2;
        gbc.ipady = 0 + 2;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gblPane.setConstraints(show, gbc);
        cPane.add(show, gbc);

        // add start button to content pane
        gbc.insets = new Insets(0, 0, 10, 10);
        gbc.gridx = 2;
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.ipadx = 0 + 2;
        gbc.ipady = 0 + 2;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gblPane.setConstraints(startBtn, gbc);
        cPane.add(startBtn, gbc);

        // The listener is registered on the button and on the dialog so Escape works wherever
        // focus lies.
        startBtn.addKeyListener(adKey);

        addKeyListener(adKey);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window only hides it. The dialog is not disposed, so the same
                // instance can be shown again.
                setVisible(false);
            }

            @Override
            public void windowOpened(WindowEvent e) {
                // Focus moves to the start button on open, so pressing Enter immediately triggers
                // the keyReleased path above.
                startBtn.requestFocus();
            }
        });

        // item listener
        final ItemListener il = new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                // The cast holds because the listener is only added to JRadioButton and JCheckBox
                // instances, both of which are JToggleButton subclasses.
                final JToggleButton b = (JToggleButton) e.getSource();
                // Only SELECTED events change the preference. Switching from wizard to open fires
                // DESELECTED for wizard, which is ignored, then SELECTED for open, which sets 1
                // and shows the "Open" card.
                if (b == wizard && e.getStateChange() == ItemEvent.SELECTED) {
                    PreferenceManager.gui.startWizardDefault.set(0);
                    card.show(cardPanel, cards[0]);
                } else if (b == open && e.getStateChange() == ItemEvent.SELECTED) {
                    PreferenceManager.gui.startWizardDefault.set(1);
                    card.show(cardPanel, cards[1]);
                } else if (b == blank && e.getStateChange() == ItemEvent.SELECTED) {
                    PreferenceManager.gui.startWizardDefault.set(2);
                    card.show(cardPanel, cards[2]);
                } else if (b == show) {
                    // Both checkbox states are handled: SELECTED stores false and DESELECTED
                    // stores true.
                    PreferenceManager.gui.showStartWizard.set(e.getStateChange() != ItemEvent.SELECTED);
                }
            }
        };

        wizard.addItemListener(il);
        open.addItemListener(il);
        blank.addItemListener(il);
        show.addItemListener(il);

        startBtn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // Clicking gives the same outcome as pressing Enter on the button: hide, then
                // dispatch based on the stored preference.
                setVisible(false);
                switch (PreferenceManager.gui.startWizardDefault.get()) {
                case 0:
                    dm.sendShowDialogNewGraph();
                    break;
                case 1:
                    dm.sendShowDialogOpen(null);
                    break;
                }
            }
        });

        // initializing cards
        ImageFetcher.waitFor(0);
        // The card matching the stored preference is shown only after the constructor's
        // ImageFetcher.waitFor(0) call, which takes the same first argument, 0, that each image
        // was fetched with.
        card.show(cardPanel, cards[PreferenceManager.gui.startWizardDefault.get()]);
    }

    // =================================================================================================================
    // Public and protected methods

    @Override
    public void addDialogCommandListener(final DialogCommandListener e) {
        // Listeners are held by dm, which delivers the new-graph and open commands sent on start.
        dm.add(e);
    }

    @Override
    public void removeDialogCommandListener(final DialogCommandListener e) {
        dm.remove(e);
    }
}
