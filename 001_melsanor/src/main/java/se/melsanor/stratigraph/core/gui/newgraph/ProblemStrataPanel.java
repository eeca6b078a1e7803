/*
 * Builds a dialog panel that pairs a column of expander radio buttons for one setup signature with
 * a strata radio group below it and a document panel on the right showing the chosen expander's
 * info. The caller stores a signature with setSetup and then calls updateLayout, which rebuilds
 * the expander buttons only when that signature differs from the one last built. Choosing an
 * expander shows its document, notifies listeners and rebuilds the strata buttons. Choosing a
 * stratum notifies listeners with the current expander. Two hashtables map each live button back
 * to the object it stands for and are refilled on every rebuild.
 */
package se.melsanor.stratigraph.core.gui.newgraph;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.gui.SGXDocumentPanel;
import se.melsanor.stratigraph.core.gui.SGXDocumentPopup;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.plugin.SetupSignature.ExpanderSignature;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.util.ResourceFetcher;

@SuppressWarnings("serial")
class ProblemStrataPanel extends JPanel {

	private SGXDocumentPanel infoPanel;
	/**
	 * Lets the shared expander listener find which signature a clicked button stands for; cleared
	 * and refilled by updateLayout.
	 */
	private Hashtable<JRadioButton, ExpanderSignature> expanders = new Hashtable<JRadioButton, ExpanderSignature>(
			4);
	/**
	 * Lets the shared strata listener find the Strata behind a clicked button; cleared and
	 * refilled by updateStrataLayout.
	 */
	private Hashtable<JRadioButton, Strata> stratas = new Hashtable<JRadioButton, Strata>(2);
	private Vector<ProblemListener> listeners = new Vector<ProblemListener>(1);
	/**
	 * Chosen expander, or null when none; it survives rebuilds so updateLayout can reselect an
	 * equal expander in a new signature.
	 */
	private ExpanderSignature expanderSig = null;
	/**
	 * Signature the expander buttons were last built from, compared with changeSetup to skip
	 * redundant rebuilds.
	 */
	private SetupSignature setup = null;
	/**
	 * Signature requested by setSetup, applied only on the next updateLayout.
	 */
	private SetupSignature changeSetup = null;
	private JPanel expanderPanel = new JPanel();
	private JPanel strataPanel = new JPanel();
	private SGXDocumentPopup strataHelp;

	public ProblemStrataPanel(Dialog owner) {
		GridBagConstraints gbc = new GridBagConstraints();
		GridBagLayout gbl = new GridBagLayout();

		setLayout(gbl);

		// Set constraints.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		// The expander column and separator span columns 0 and 1, so the strata label and help
		// icon can sit side by side beneath them.
		gbc.gridwidth = 2;

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 1.0;
		gbl.setConstraints(expanderPanel, gbc);
		expanderPanel.setPreferredSize(new Dimension(100, 200));
		expanderPanel.setMinimumSize(new Dimension(60, 200));
		add(expanderPanel);

		gbc.gridy = 1;
		gbc.weighty = 0.0;
		JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
		gbl.setConstraints(sep, gbc);
		add(sep);

		gbc.gridwidth = 1;

		gbc.gridy = 2;
		gbc.weightx = 1.0;
		JLabel strataLabel = new JLabel("Strata");
		gbl.setConstraints(strataLabel, gbc);
		add(strataLabel);

		gbc.gridx = 1;
		gbc.weightx = 0.0;
		URL strataHelpUrl = ResourceFetcher
				.getResource("se/melsanor/stratigraph/lib/images/system/help-small.png");
		JLabel strataHelpLabel = new JLabel(new ImageIcon(strataHelpUrl));
		gbl.setConstraints(strataHelpLabel, gbc);
		add(strataHelpLabel);
		strataHelp = new SGXDocumentPopup(owner,
				"se/melsanor/stratigraph/lib/documents/info-strata.xml");
		strataHelp.setAlwaysOnTop(true);
		strataHelp.setFocusableWindowState(true);
		strataHelp.pack();
		strataHelp.setVisible(false);

		strataHelpLabel.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				Point p = e.getComponent().getLocationOnScreen();
				// Shifting the popup 10 pixels up and left places it over the icon itself.
				p.translate(-10, -10);
				strataHelp.setLocation(p);
				strataHelp.setVisible(true);
			}
		});

		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0, 2, 2, 2);
		gbc.gridwidth = 2;

		gbc.gridx = 0;
		// -1 is GridBagConstraints.RELATIVE, so the strata panel goes in the row below the help
		// icon added just before it, here row 3.
		gbc.gridy = -1;
		gbl.setConstraints(strataPanel, gbc);
		strataPanel.setPreferredSize(new Dimension(100, 60));
		strataPanel.setMinimumSize(new Dimension(60, 60));
		add(strataPanel);

		infoPanel = new SGXDocumentPanel();
		infoPanel.setBackground(PreferenceManager.color.window.get());
		infoPanel.setBorder(BorderFactory.createLineBorder(PreferenceManager.color.border
				.get()));
		gbc.fill = GridBagConstraints.BOTH;
		// 0 is GridBagConstraints.REMAINDER, so the info panel spans down through the last row,
		// and weightx 10 gives it most of the spare width.
		gbc.gridheight = 0;
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.weightx = 10.0;
		gbc.weighty = 1.0;
		gbl.setConstraints(infoPanel, gbc);
		add(infoPanel);
	}

	private ActionListener adStateStrata = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			triggerStrataChangedEvent(stratas.get(event.getSource()));
		}
	};

	private ActionListener adStateExpander = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			expanderSig = expanders.get(event.getSource());
			infoPanel.setDocument(expanderSig.getInfoDoc());
			triggerExpanderChangedEvent();
			// Strata depend on the expander, so the strata buttons are rebuilt, which also selects
			// the first stratum and notifies listeners of it.
			updateStrataLayout();
		}
	};

	public void addProblemListener(ProblemListener pr) {
		listeners.addElement(pr);
	}

	/**
	 * True whenever any expander signature is held, including the one behind the None button.
	 */
	public boolean hasExpander() {
		if (expanderSig != null) return true;
		return false;
	}

	public void setSetup(SetupSignature setup) {
		changeSetup = setup;
	}

	private void triggerStrataChangedEvent(Strata strata) {
		for (ProblemListener pr : listeners) {
			pr.problemStrataChanged(strata, expanderSig);
		}
	}

	private void triggerExpanderChangedEvent() {
		for (ProblemListener pr : listeners) {
			pr.problemExpanderChanged(expanderSig);
		}
	}

	private void updateStrataLayout() {
		// With no expander there are no strata, so the buttons and map are emptied and no strata
		// event is sent.
		if (expanderSig == null) {
			strataPanel.removeAll();
			stratas.clear();
			invalidate();
			return;
		}
		
		// Strata radio buttons.
		Strata[] s = expanderSig.getStratas();

		// Create constraints.
		GridBagConstraints gbc = new GridBagConstraints();
		GridBagLayout gbl = new GridBagLayout();
		ButtonGroup group = new ButtonGroup();

		stratas.clear();
		strataPanel.removeAll();
		strataPanel.setLayout(gbl);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(0, 2, 0, 2);
		gbc.ipady = 10;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;

		int i = 0;

		for (int j = 0; j < s.length; j++) {
			JRadioButton b = new JRadioButton(s[j].toString(), false);
			b.addActionListener(adStateStrata);
			group.add(b);
			gbc.gridy = i++;
			gbl.setConstraints(b, gbc);
			strataPanel.add(b);

			stratas.put(b, s[j]);

			// setSelected fires no ActionEvent, so the first stratum's event is sent by hand; an
			// empty strata array gives no buttons and no event.
			if (j == 0) {
				b.setSelected(true);
				triggerStrataChangedEvent(s[j]);
			}
		}

		strataPanel.repaint();
		validate();
	}

	public void updateLayout() {
		// Don't do anything if layout is the same.
		if (setup != null && changeSetup.equals(setup)) return;

		GridBagConstraints gbc = new GridBagConstraints();
		ButtonGroup group = new ButtonGroup();
		GridBagLayout gbl = new GridBagLayout();
		JRadioButton selected = null;
		JRadioButton last = null;

		setup = changeSetup;
		expanders.clear();
		expanderPanel.removeAll();
		expanderPanel.setLayout(gbl);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.ipady = 10;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;

		LinkedList<ExpanderSignature> expan = setup.getExpanders();
		int i = 0;

		// The heading takes row 0, so the expander buttons fill rows 1 to n.
		JLabel constraintLabel = new JLabel("Constraint");
		gbc.gridy = i++;
		gbl.setConstraints(constraintLabel, gbc);
		expanderPanel.add(constraintLabel);

		// Expander radio buttons.
		for (ExpanderSignature esig : expan) {
			gbc.gridy = i++;

			// A blank label marks the no-expander option, shown as None and chosen by default,
			// while a button equal to the earlier expander is also chosen; whichever of the two
			// comes later in the list wins, since selected is overwritten. With labels "", A, B
			// and B chosen before, B stays selected; with nothing chosen before, None is.
			if (esig.getLabel().isEmpty()) {
				selected = new JRadioButton("None", false);
				last = selected;
			}
			else if (expanderSig != null && expanderSig.equals(esig)) {
				selected = new JRadioButton("<html>" + esig.getLabel() + "</html>", false);
				last = selected;
			}
			else {
				last = new JRadioButton("<html>" + esig.getLabel() + "</html>", false);
			}

			group.add(last);
			last.addActionListener(adStateExpander);
			gbl.setConstraints(last, gbc);
			expanderPanel.add(last);

			expanders.put(last, esig);
		}

		// Only the last button gets vertical weight, so it absorbs the spare height and keeps the
		// buttons packed at the top.
		if (last != null) {
			gbc.weighty = 1.0;
			gbl.setConstraints(last, gbc);
		}

		// setSelected fires no ActionEvent, so problemExpanderChanged is not sent here; listeners
		// hear only the strata event from updateStrataLayout.
		if (selected != null) {
			expanderSig = expanders.get(selected);

			infoPanel.setDocument(expanderSig.getInfoDoc());
			selected.setSelected(true);
			selected.requestFocusInWindow();

			updateStrataLayout();
		}
		else {
			// With neither a None option nor an earlier match, no expander is held, so the
			// document is cleared and the strata panel emptied.
			expanderSig = null;
			infoPanel.setDocument(null);
			updateStrataLayout();
		}

	}
}
