package se.melsanor.stratigraph.core.gui.newgraph;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.gui.SGXDocumentPanel;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature;

/**
 * A panel able to display {@code Setup} documents.
 */
final class ProblemSetupPanel extends JPanel {

	private static final long serialVersionUID = 3258412833095366965L;

	private final Collection<ProblemListener> listeners = new LinkedList<>();
	private Setup<?> setup = null;
	private final SGXDocumentPanel infoPanel;
	private final Map<JRadioButton, Setup<?>> setups = new Hashtable<>();
	private final JPanel menuPanel;
	private final PluginManager.LocalPluginPrefs prefs;

	/**
	 * Only SELECTED events act; the button being deselected in the same group fires DESELECTED,
	 * which is ignored, so each change notifies listeners once.
	 */
	private ItemListener adState = new ItemListener() {
		@SuppressWarnings("unchecked")
		public void itemStateChanged(ItemEvent event) {
			if (event.getStateChange() == ItemEvent.SELECTED) {
				setup = setups.get(event.getSource());
				showInfo(setup);
				triggerSetupChangedEvent();
			}
		}
	};

	/**
	 * Constructor.
	 */
	ProblemSetupPanel(PluginManager.LocalPluginPrefs prefs) {
		GridBagConstraints gbc = new GridBagConstraints();
		GridBagLayout gbl = new GridBagLayout();
		GridBagLayout gbl_menu;

		this.prefs = prefs;

		setLayout(gbl);

		// Set constraints.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.ipadx = 0;
		gbc.ipady = 0;

		menuPanel = new JPanel();
		// The menu shares the layout of this panel.
		gbl_menu = gbl;
		menuPanel.setLayout(gbl_menu);
		gbc.gridx = 0;
		gbc.gridy = 0;
		// Zero horizontal weight keeps the menu near its preferred 180 px width; the info panel
		// takes all extra width.
		gbc.weightx = 0.0;
		gbc.weighty = 1.0;
		// One layout object serves both containers, since it keeps constraints per component.
		gbl_menu.setConstraints(menuPanel, gbc);
		menuPanel.setPreferredSize(new Dimension(180, 400));
		menuPanel.setMinimumSize(new Dimension(140, 400));
		add(menuPanel);

		infoPanel = new SGXDocumentPanel();
		infoPanel.setBackground(PreferenceManager.color.window.get());
		infoPanel.setBorder(BorderFactory.createLineBorder(PreferenceManager.color.border
				.get()));
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbl.setConstraints(infoPanel, gbc);
		add(infoPanel);

	}

	/**
	 * Add a {@code ProblemListener} that listens to any changes in the current problem setup.
	 * 
	 * @param pr a {@code ProblemListener}
	 */
	public void addProblemListener(ProblemListener pr) {
		listeners.add(pr);
	}

	/**
	 * Get the currently selected problem setup. If no setup has been chosen yet this method will
	 * return {@code null}.
	 * 
	 * @return the currently selected problem setup
	 */
	public Setup<?> getSetup() {
		return setup;
	}

	/**
	 * Show a documentation for the specified {@code Setup}.
	 * 
	 * @param setup the {@code Setup} to display documentation for
	 */
	private void showInfo(Setup<?> setup) {
		// setup must not be null.
		infoPanel.setDocument(setup.getSignature().getInfoDocument());
	}

	/**
	 * Trigger {@code ProblemListener} events when the problem setup is changed.
	 */
	private void triggerSetupChangedEvent() {
		for (ProblemListener pr : listeners) {
			pr.problemSetupChanged(setup);
		}
	}

	/**
	 * Build the layout of the panel from the loaded problem setups, unless a setup has already
	 * been selected.
	 */
	public void updateLayout() {

		// Don't do anything if layout has been set already.
		if (this.setup != null) {
			// Once a setup exists the menu is never rebuilt, even if the loaded setups change.
			return;
		}

		GridBagLayout gbl = (GridBagLayout) menuPanel.getLayout();
		JRadioButton selected = null;
		setups.clear();

		menuPanel.removeAll();

		int i = 0;

		Setup<?>[] s = prefs.loadedSetups();

		int size = s.length;

		// Create constraints.
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.ipadx = 0;
		gbc.ipady = 10;
		gbc.gridx = 0;
		gbc.weightx = 1.0;

		ButtonGroup group = new ButtonGroup();

		for (Setup<?> sx : s) {
			SetupSignature sig = sx.getSignature();

			JRadioButton b = new JRadioButton("<html>" + sig.getLabel() + "</html>", false);
			group.add(b);

			// setup is null on entry, so the first loaded setup is taken; later setups are
			// compared against it.
			if ((setup == null && i == 0) || setup.equals(sx)) {
				selected = b;
				setup = sx;
			}

			b.addItemListener(adState);
			// Only the last row gets vertical weight, so it takes the spare height and the buttons
			// stay packed at the top. With three setups, rows 0 and 1 have weighty 0 and row 2 has
			// 1.
			gbc.weighty = (i == size - 1) ? 1.0 : 0.0;
			gbc.gridy = i++;
			gbl.setConstraints(b, gbc);
			menuPanel.add(b);

			setups.put(b, sx);

		}

		if (selected != null) {
			selected.requestFocusInWindow();
			// The button starts unselected, so this fires SELECTED through adState, which also
			// notifies the listeners.
			selected.setSelected(true);
		}

		if (setup != null) showInfo(setup);
	}
}
