/*
 * Runs a three-step wizard that collects a setup, then strata and an expander, then a start
 * structure, and sends the result to registered GraphRequestListeners through a
 * GraphRequestDispatcher. The three problem panels share one ProblemListener that writes each
 * choice into a SetupPreferences object, which holds the state for the current setup and is
 * replaced whenever the setup changes. showCard switches the CardLayout and resets the banner text
 * and the Prev, Next and Done buttons for each step. Done is enabled only by displayStructure, and
 * only for a non-null, non-empty structure, so sending a graph event requires the size step to
 * have produced one.
 */
package se.melsanor.stratigraph.core.gui.newgraph;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.EnumOption;
import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.graph.GraphRequestDispatcher;
import se.melsanor.stratigraph.core.graph.GraphRequestListener;
import se.melsanor.stratigraph.core.graph.GraphRequestProducer;
import se.melsanor.stratigraph.core.gui.HelpDialog;
import se.melsanor.stratigraph.core.gui.components.UMUDecoration;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.ApplicationFrame;
import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.Text;

public class NewGraphDialog extends JDialog implements GraphRequestProducer {
	
	private static final long serialVersionUID = 3257569494774853688L;
	
	private JButton cancelBtn = new JButton(" Cancel ");
	/**
	 * Index into cards of the step on show; every change goes through showCard so the buttons stay
	 * in step with it.
	 */
	private int card = 0;
	private String cards[] = { "SetupPanel", "StrataPanel", "SizePanel" };
	private JButton doneBtn = new JButton("  Done  ");
	
	private GraphRequestDispatcher gm = new GraphRequestDispatcher(this);
	private JPanel mainPanel;
	
	EnumOption<Notation> notation;
	
	private JButton nextBtn = new JButton("  Next-->  ");
	private JButton prevBtn = new JButton("  <--Prev  ");
	
	private ProblemSetupPanel setupPanel;
	private UMUDecoration decorationPanel;
	
	/**
	 * Stays null until the setup panel reports a setup, so every other listener callback relies on
	 * that event coming first.
	 */
	private SetupPreferences<?> setupPrefs = null;
	private final Dimension size = new Dimension(600,450);
	
	private ProblemSizePanel sizePanel;
	
	private ProblemStrataPanel strataPanel;

	public static NewGraphDialog newInstance(ApplicationFrame app) throws SGXException {
		return new NewGraphDialog(app, "New Structure");
	}
	
	public NewGraphDialog(final ApplicationFrame app, final String title) throws SGXException {
		super(app, title, Dialog.ModalityType.DOCUMENT_MODAL);

		// Lets Enter on a focused button act like a click, with the same bounds and enabled checks
		// as the mouse handlers.
		KeyAdapter keyAda = new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() != KeyEvent.VK_ENTER) {
					return;
				}
				Object eventSource = e.getSource();
				if (eventSource == nextBtn && card < cards.length - 1) {
					showCard(card + 1);
				} else if (eventSource == prevBtn && card > 0) {
					showCard(card - 1);
				} else if (eventSource == doneBtn && doneBtn.isEnabled()) {
					exitFunction(true);
				} else if (eventSource == cancelBtn) {
					exitFunction(false);
				}
			}
		};

		ProblemListener prl = new ProblemListener() {
			
			public void problemBlockParameterChanged(BlockParameters parameters) {
				// Builds a structure from the block parameters, then refreshes the display and the
				// Done button.
				setupPrefs.setStructure(parameters);
				displayStructure();
			}
			
			public <T extends Structure<T>> void problemSetupChanged(Setup<T> setup){
				// A new setup discards any earlier expander, strata and structure, since they
				// belong to the old SetupPreferences.
				setupPrefs = new SetupPreferences<T>(setup);
				nextBtn.setEnabled(true);
				strataPanel.setSetup(setup.getSignature());
			}
			
			public void problemSizeParameterChanged() {
				setupPrefs.setStructure();
				displayStructure();
			}

			public void problemSizeTypeChanged(ProblemSizePanel.SizeType sizeType) {
				setupPrefs.sizeType = sizeType;
			}
			
			public void problemExpanderChanged(SetupSignature.ExpanderSignature expSig) {
				setupPrefs.setExpander(expSig);
			}
			
			public void problemStrataChanged(
					Strata strata,
					SetupSignature.ExpanderSignature expSig) {
				setupPrefs.setStrata(strata, expSig);
				// A constraint chosen by hand reports its first strata here, so Next can go on.
				nextBtn.setEnabled(true);
			}
			
		};

		// One GridBagConstraints object is reused for all three rows, so each row sets every field
		// it relies on; the button row inherits ipadx and ipady of 0 from the rows above.
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints gc = new GridBagConstraints();
		setLayout(gb);

		// The banner takes the profile colour and places its picture at 40 percent of its width.
		decorationPanel = new UMUDecoration(PreferenceManager.color.profile.get(), 40);
		URL helpURL = ResourceFetcher.getResource("se/melsanor/stratigraph/lib/images/system/help.png");
		JLabel helpIcon = new JLabel(new ImageIcon(helpURL));
		helpIcon.addMouseListener(new MouseAdapter() {

			/**
			 * Shows a help window for this component.
			 */
			public void mouseClicked(MouseEvent e) {
				new HelpDialog(NewGraphDialog.this, 4).setVisible(true);
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());

		JPanel cb = new JPanel(new GridLayout(1, 3));
		cb.add(prevBtn);
		cb.add(nextBtn);
		cb.add(doneBtn);

		JPanel hc = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		hc.add(helpIcon);
		hc.add(cancelBtn);

		buttonPanel.add(hc, BorderLayout.WEST);
		buttonPanel.add(cb, BorderLayout.EAST);

		// Cancel button
		cancelBtn.addMouseListener(new MouseAdapter() {

			/**
			 * <code>MouseEvent</code> handler for button 'Cancel'. Closes the
			 * dialog without taking any action.
			 */
			public void mouseClicked(MouseEvent event) {
				exitFunction(false);
			}
		});

		// Next button
		nextBtn.addMouseListener(new MouseAdapter() {

			/**
			 * <code>MouseEvent</code> listener for button 'Next'. Shows the next
			 * card.
			 */
			public void mouseClicked(MouseEvent event) {
				if (event.getSource() == nextBtn && nextBtn.isEnabled() && card < cards.length - 1) {
					showCard(card + 1);
				}
			}
		});

		// Prev button
		prevBtn.addMouseListener(new MouseAdapter() {

			/**
			 * <code>MouseEvent</code> listener for button 'Prev'. Shows the
			 * prev card.
			 */
			public void mouseClicked(MouseEvent event) {
				if (event.getSource() == prevBtn && card > 0) {
					showCard(card - 1);
				}
			}
		});

		// Done button
		doneBtn.addMouseListener(new MouseAdapter() {

			/**
			 * <code>MouseEvent</code> listener for button 'Done'. Closes the
			 * dialog and sends a new graph event to the
			 * <code>GraphRequestListener</code>s.
			 */
			public void mouseClicked(MouseEvent event) {
				if (event.getSource() == doneBtn && doneBtn.isEnabled()) {
					exitFunction(true);
				}
			}
		});

		notation = new EnumOption<Notation>("font.Notation", Notation.CANONICAL);
		
		mainPanel = new JPanel();
		CardLayout cardLO = new CardLayout();
		// The setup choices come from PluginManager.local for this frame's id.
		setupPanel = new ProblemSetupPanel(PluginManager.local(app.getId()));
		strataPanel = new ProblemStrataPanel(this);
		sizePanel = new ProblemSizePanel();
		mainPanel.setLayout(cardLO);
		mainPanel.add(setupPanel, cards[0]);
		mainPanel.add(strataPanel, cards[1]);
		mainPanel.add(sizePanel, cards[2]);

		// --
		gc.fill = GridBagConstraints.BOTH; // Component grows in both directions
		gc.anchor = GridBagConstraints.NORTHWEST; // Component placement in case
													// of no resize
		gc.insets = new Insets(0, 0, 0, 0); // Empty space around component
		gc.ipadx = 0; // Internal padding
		gc.ipady = 0; //
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1.0;
		// The banner row gets no extra height; with weighty 1.0 below, the card panel takes all
		// vertical growth.
		gc.weighty = 0;
		gb.setConstraints(decorationPanel, gc);
		add(decorationPanel);

		gc.fill = GridBagConstraints.BOTH;
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.insets = new Insets(5, 8, 2, 8);
		gc.ipadx = 0;
		gc.ipady = 0;
		gc.gridx = 0;
		gc.gridy = 1;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		gb.setConstraints(mainPanel, gc);
		add(mainPanel);

		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.SOUTH;
		gc.insets = new Insets(5, 10, 7, 10);
		gc.gridx = 0;
		gc.gridy = 2;
		gc.weightx = 1.0;
		gc.weighty = 0;
		gb.setConstraints(buttonPanel, gc);
		add(buttonPanel);

		// --
		setupPanel.addProblemListener(prl);
		strataPanel.addProblemListener(prl);
		sizePanel.addProblemListener(prl);

		addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent e) {
				// Closing the window returns to the first step before hiding, so the next showing
				// starts at Setup.
				showCard(0);
				setVisible(false);
			}
		});

		prevBtn.addKeyListener(keyAda);
		nextBtn.addKeyListener(keyAda);
		doneBtn.addKeyListener(keyAda);
		cancelBtn.addKeyListener(keyAda);

		// Both start disabled; showCard(0) then enables Next only if the setup panel already has a
		// setup.
		nextBtn.setEnabled(false);
		prevBtn.setEnabled(false);
		setSize(size);
		setResizable(true);
		showCard(0);

	}
	
	public synchronized void addGraphRequestListener(GraphRequestListener l) {
		gm.add(l);
	}
	
	/**
	 * Displays the current structure in the size panel and enables the
	 * 'Done' button if the structure is valid and not empty.
	 */	
	public void displayStructure() {
		// Done is enabled exactly when the last computed structure is non-null and non-empty, the
		// same condition that picks the third display branch below.
		doneBtn.setEnabled(setupPrefs.structure != null && !setupPrefs.structure.isEmpty());
		if (setupPrefs.structure == null) {
			sizePanel.displayStructure(new Text("not valid"));
		} else if (setupPrefs.structure.isEmpty()) {
			sizePanel.displayStructure(new Text("empty"));
		} else {
			// The structure is rendered with the screen painter's charset and the current notation
			// option.
			sizePanel.displayStructure(setupPrefs.structure.toMathString(PreferenceManager.getScreenPainter().getCharset(), notation.get()));
		}
	}
	
	/**
	 * Exits the dialog.
	 * @param saveData <code>true</code> if entered data are to be saved,
	 *                 <code>false</code> otherwise
	 */
	private void exitFunction(boolean saveData) {
		if (saveData) {
			// Only reachable with Done enabled, which implies setupPrefs and its structure are
			// set.
			setupPrefs.sendNewGraphEvent();
		}
		setVisible(false);
	}

	/**
	 * Returns the minimal size of this component.
	 * @return <code>Dimension</code> object representing the component's
	 *         minimal size
	 */
	public Dimension getMinimumSize() {
		return size;
	}
	
	/**
	 * Returns the preferred size of this component.
	 * @return <code>Dimension</code> object representing the component's
	 *         preferred size
	 */
	public Dimension getPreferredSize() {
		return size;
	}

	public synchronized void removeGraphRequestListener(GraphRequestListener l){
		gm.remove(l);
	}
	
	private void showCard(int n) {
		// Every step change disables Done; only a later displayStructure call can enable it again.
		doneBtn.setEnabled(false);
		card = n;
		switch (n) {
		case 0: //Problem
			decorationPanel.setText("<html><b color=rgb(255,180,0)>Setup</b> &rarr; Constraint / Strata &rarr; Start Structure</html>", 0f);
			setupPanel.updateLayout();
			nextBtn.setEnabled(setupPanel.getSetup() != null);
			prevBtn.setEnabled(false);
			break;
			
		case 1: //Expander
			decorationPanel.setText("<html>Setup &rarr; <b color=rgb(255,180,0)>Constraint / Strata</b> &rarr; Start Structure</html>", 0f);
			strataPanel.updateLayout();
			// Next on the strata step depends on the strata panel already holding an expander.
			nextBtn.setEnabled(strataPanel.hasExpander());
			prevBtn.setEnabled(true);
			break;
			
		case 2: //Structure
			// This dereferences setupPrefs.expander, so reaching the size step needs an expander
			// chosen on the strata step.
			sizePanel.setExpander(setupPrefs.expander, setupPrefs.expander.getSetupDocument(), setupPrefs.setup.getLabel());
			decorationPanel.setText("<html>Setup &rarr; Constraint / Strata &rarr; <b color=rgb(255,180,0)>Start Structure</b></html>", 0f);
			sizePanel.updateLayout();
			nextBtn.setEnabled(false);
			prevBtn.setEnabled(true);
			break;
		}
		((CardLayout) mainPanel.getLayout()).show(mainPanel, cards[n]);
	}
	
	/**
	 * Holds the choices made for one setup; T ties the expander and the structure to the setup's
	 * structure type.
	 */
	private final class SetupPreferences<T extends Structure<T>> {

		private Expander<T> expander = null;
		private Strata strata;

		private final Setup<T> setup;
		
		/**
		 * Null until the size panel reports a size type; null falls to the most generic branch in
		 * setStructure().
		 */
		private ProblemSizePanel.SizeType sizeType = null;
		
		T structure = null;
		
		public SetupPreferences(Setup<T> setup) {
			super();
			this.setup = setup;
		}

		public void sendNewGraphEvent() {
			NewGraphDialog.this.gm.sendNewGraphEvent(structure, expander, setup.getSignature());
		}
		
		public void setStrata(Strata strata, SetupSignature.ExpanderSignature expSig) {
			this.strata = strata;
			// strata is stored first because setExpander passes the current strata to
			// setup.getExpander.
			setExpander(expSig);
		}
		
		public void setExpander(SetupSignature.ExpanderSignature sig) {
			// Called alone by problemExpanderChanged, this reuses the strata from the last
			// setStrata call, or null if none came yet.
			expander = setup.getExpander(sig, strata);
		}

		public boolean setStructure(BlockParameters blockParams) {
			// Empty block parameters clear the structure, so displayStructure shows "not valid"
			// and Done goes off; the listener ignores the boolean result.
			if (blockParams.isEmpty()) {	
				structure = null;
				return false;
			}
			structure = expander.createStructure(blockParams);

			if (structure == null) {
				return false;
			}

			return true;
		}
		
		public void setStructure() {
			// If any size parameter is empty the expander builds the structure itself; otherwise
			// the size type picks least or most generic, e.g. LEAST gives getLeastGeneric and null
			// or any other type gives getMostGeneric.
			if (expander.getSizeParameters().anyEmpty()) {
				structure = expander.createStructure();
			} else {
				if (sizeType == ProblemSizePanel.SizeType.LEAST) {
					structure = expander.getLeastGeneric();
				} else {
					structure = expander.getMostGeneric();
				}
			}
		}
	}
}
