/*
 * Builds the options side panel for one window and keeps it in step with preferences and plug-ins.
 * The constructor stacks three sections (filters, graph notation and graph settings). Their
 * controls write each change straight into local or global preferences, while designer, filter and
 * colour controls send requests through the dispatcher to registered graph request listeners. A
 * plug-in GUI listener adds and removes plug-in option panels under the filter section. On UPDATE
 * it rebuilds the filter rows and re-selects the notation, spacing and designer controls from
 * stored state. The filter section stays empty until that first UPDATE.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.datatype.CollectionAction;
import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.datatype.VisualFilterState;
import se.melsanor.stratigraph.core.filter.BlockSizeStructureFilter;
import se.melsanor.stratigraph.core.filter.Condition;
import se.melsanor.stratigraph.core.filter.Filter;
import se.melsanor.stratigraph.core.filter.NumberStructureFilter;
import se.melsanor.stratigraph.core.filter.ParameterStructureFilter;
import se.melsanor.stratigraph.core.filter.SizeStructureFilter;
import se.melsanor.stratigraph.core.filter.StructureFilter;
import se.melsanor.stratigraph.core.graph.GraphRequestDispatcher;
import se.melsanor.stratigraph.core.graph.GraphRequestListener;
import se.melsanor.stratigraph.core.graph.GraphRequestProducer;
import se.melsanor.stratigraph.core.gui.components.ColorChooserButton;
import se.melsanor.stratigraph.core.gui.components.OptionsPanelComponent;
import se.melsanor.stratigraph.core.gui.components.UMUDecoration;
import se.melsanor.stratigraph.core.plugin.DesignerFactory;
import se.melsanor.stratigraph.core.plugin.DesignerSignature;
import se.melsanor.stratigraph.core.plugin.GuiChangeAdapter;
import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.ImageFetcher;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.VFlowLayout;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Class for the options panel.
 */
public final class OptionsPanel extends JPanel
		implements GraphRequestProducer {

	private static final long serialVersionUID = 5203895480158730631L;

	// Various needed variables
	private Dictionary<String, DesignerSignature> designerMap =
			new Hashtable<String, DesignerSignature>(10);
	/**
	 * Dispatcher built around this panel. addGraphRequestListener and removeGraphRequestListener
	 * register listeners on it, and every designer, filter and mark-colour request from this panel
	 * is sent through it.
	 */
	private GraphRequestDispatcher gm =
			new GraphRequestDispatcher(this);
	/**
	 * Identifies the window whose local preferences, plug-in manager and graph this panel reads
	 * and writes. It also parents the help dialogs and info messages.
	 */
	private final WindowID winID;
	private final ImageIcon addIcon;
	private final ImageIcon removeIcon;
	private final ImageIcon helpIcon;
	/**
	 * One help dialog shared by the three help icons. It is recreated only when it was never made
	 * or is no longer displayable; otherwise it is just switched to another page.
	 */
	private HelpDialog helpDialog = null;
	/**
	 * Block parameters of the current graph, refreshed each time the structure-filter builder row
	 * is rebuilt. Its block types fill the second custom-filter combo.
	 */
	private BlockParameters validBlocks;
	/**
	 * Suffix 0 to 7 for the next mark colour key. Rebuilding the filter rows resets it to 0, and
	 * each filter row or new structure filter advances it with wrap-around, so colours cycle
	 * across both.
	 */
	private int markColorIndex = 0;
	/**
	 * Kept as fields because the print-style listener switches them on and off; after a style
	 * change they are enabled only while the style is PRINT_GRAPH.
	 */
	private final JCheckBox printData, printInfo;
	/**
	 * Kept so updateLocalPrefs can push stored spacing values back into the spinners after an
	 * UPDATE.
	 */
	private final SpinnerNumberModel nodeHSpaceModel, nodeVSpaceModel;
	/**
	 * The designer and notation sections are kept for updatePanel, which re-selects their radio
	 * buttons by action command.
	 */
	private final OptionsPanelComponent pNode;
	private final OptionsPanelComponent pEdge;
	private final OptionsPanelComponent pNotation;
	private final OptionsPanelComponent pParamNotation;
	/**
	 * Filter section: its main subpanel holds one row per expander filter, and added subpanels
	 * hold the custom-filter builder and each structure filter created from it.
	 */
	private final OptionsPanelComponent pFilter;
	/**
	 * Two slots: index 0 is the filter type, index 1 the block type. Allocated empty in the
	 * constructor and filled by updateLocalStructureFilters, so adNewStructureFilter can run only
	 * after that rebuild.
	 */
	private final JComboBox<?>[] cCustomFilter;
	/**
	 * Section containers stacked in this panel in the order filters, notation, settings;
	 * customPanel also receives plug-in option panels.
	 */
	JPanel notationPanel;
	JPanel settingsPanel;
	JPanel customPanel;
	
	/**
	 * Instantiates a new <tt>OptionsPanel</tt>.
	 * 
	 * @param winID the window id
	 */
	public OptionsPanel(final WindowID winID) {
		super();
		this.winID = winID;
		// Local preferences of this window, captured by the listeners below so each control writes
		// to the window it belongs to.
		final PreferenceManager.LocalPreferences localPrefs = PreferenceManager.local(winID);
		// Fetch the images needed
		final Image[] images = ImageFetcher.fetchAll(1,
				"se/melsanor/stratigraph/lib/images/system/add.png",
				"se/melsanor/stratigraph/lib/images/system/remove.png",
				"se/melsanor/stratigraph/lib/images/system/help-small.png");
		// Waits on the same id passed to fetchAll before the images are wrapped in icons.
		ImageFetcher.waitFor(1);
		// Assign the images to their ImageIcon
		this.addIcon = new ImageIcon(images[0]);
		this.removeIcon = new ImageIcon(images[1]);
		this.helpIcon = new ImageIcon(images[2]);

		// Creating a layout shared by this panel and its sections.
		final VFlowLayout leftAllLayout = new VFlowLayout(0, 0, 0);
		// One VFlowLayout instance is set on this panel and on all three section panels, and each
		// gets the window background colour from preferences.
		this.setOpaque(true);
		this.setBackground(PreferenceManager.color.window.get());
		this.setLayout(leftAllLayout);
		this.notationPanel = new JPanel();
		this.notationPanel.setOpaque(true);
		this.notationPanel.setBackground(PreferenceManager.color.window.get());
		this.notationPanel.setLayout(leftAllLayout);
		this.settingsPanel = new JPanel();
		this.settingsPanel.setOpaque(true);
		this.settingsPanel.setBackground(PreferenceManager.color.window.get());
		this.settingsPanel.setLayout(leftAllLayout);
		this.customPanel = new JPanel();
		this.customPanel.setOpaque(true);
		this.customPanel.setBackground(PreferenceManager.color.window.get());
		this.customPanel.setLayout(leftAllLayout);
		// Help label with mouselistener for Custom Filters:
		final JLabel filterHelpLabel = new JLabel(this.helpIcon);
		// Each of the three help icons opens the shared help dialog at its own page, page 8 for
		// this one. An already open dialog is only switched to that page rather than reopened.
		filterHelpLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				// A dialog that is no longer displayable is replaced by a new one instead of being
				// reused.
				if ((OptionsPanel.this.helpDialog == null)
						|| (!OptionsPanel.this.helpDialog.isDisplayable())) {
					OptionsPanel.this.helpDialog = new HelpDialog(
							Application.application.getWindow(OptionsPanel.this.winID),
							8);
					OptionsPanel.this.helpDialog.setVisible(true);
				} else {
					OptionsPanel.this.helpDialog.setPage(8);
				}
			}
		});
		// Help label with mouselistener for Graph Settings:
		final JLabel optionsHelpLabel = new JLabel(this.helpIcon);
		// Same pattern for the Graph Settings icon, with page 7.
		optionsHelpLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				if ((OptionsPanel.this.helpDialog == null)
						|| (!OptionsPanel.this.helpDialog.isDisplayable())) {
					OptionsPanel.this.helpDialog = new HelpDialog(
							Application.application.getWindow(OptionsPanel.this.winID),
							7);
					OptionsPanel.this.helpDialog.setVisible(true);
				} else {
					OptionsPanel.this.helpDialog.setPage(7);
				}
			}
		});
		// Help label with mouselistener for Graph Notation:
		final JLabel notaHelpLabel = new JLabel(this.helpIcon);
		// Same pattern for the Graph Notation icon, with page 6.
		notaHelpLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				if ((OptionsPanel.this.helpDialog == null)
						|| (!OptionsPanel.this.helpDialog.isDisplayable())) {
					OptionsPanel.this.helpDialog = new HelpDialog(
							Application.application.getWindow(OptionsPanel.this.winID),
							6);
					OptionsPanel.this.helpDialog.setVisible(true);
				} else {
					OptionsPanel.this.helpDialog.setPage(6);
				}
			}
		});
		// Making the protrution for the Filters:
		final UMUDecoration indFil = new UMUDecoration(PreferenceManager.color.profile.get(), 100);
		// The decoration acts as the section header, carrying the help icon and the title of the
		// section that follows it.
		indFil.addHelpIcon(filterHelpLabel);
		indFil.setText(" Filters", 0.5f);
		this.customPanel.add(indFil);
		// Creating the filter component:
		this.pFilter = new OptionsPanelComponent("Setup Filters", false);
		this.addPanel(this.customPanel, this.pFilter, null);
		// Only the array is allocated here; both combos are created later by
		// updateLocalStructureFilters.
		cCustomFilter = new JComboBox<?>[2];
		// Finished Custom Filters
		this.add(this.customPanel);
		// Making the protrution for the Notation options:
		final UMUDecoration indNot = new UMUDecoration(PreferenceManager.color.profile.get(), 100);
		indNot.addHelpIcon(notaHelpLabel);
		indNot.setText(" Graph Notation", 0.5f);
		this.notationPanel.add(indNot);
		this.add(this.notationPanel);
		// Every resize is stored as the start size, and getPreferredSize reads that same
		// preference, so the panel comes back at its last size.
		this
				.addComponentListener(new ComponentAdapter() {
					public void componentResized(final ComponentEvent e) {
						PreferenceManager.gui.sizeOptionsPanelStart.set(getSize());
					}
				});
		// This is the Graph Options panel:
		// Test which designers that are available in the system
		final DesignerSignature[] designers = PluginManager.getDesigners();
		// Node and edge designer counts set the row counts of the two designer grids, one radio
		// button per row. Signatures of any other type are counted in neither.
		int countND = 0;
		int countED = 0;
		for (final DesignerSignature sig : designers) {
			if (sig.getDesignerType() == DesignerSignature.DesignerType.NODE_DESIGNER) {
				countND++;
			} else if (sig.getDesignerType() == DesignerSignature.DesignerType.EDGE_DESIGNER) {
				countED++;
			}
		}

		// Creating the Notation component:
		this.pNotation = new OptionsPanelComponent("Canonical Structure Notation");
		final OptionsPanelComponent.OptionsSubpanel psNotation = this.pNotation.getSubpanel();
		psNotation.setLayout(new GridLayout(Notation.values().length, 1));
		final ButtonGroup notations = new ButtonGroup();
		for (final Notation notation : Notation.values()) {
			final JRadioButton butNotation = new JRadioButton(
					notation.getLabel());
			butNotation.setToolTipText(notation.getTooltiptext());
			butNotation.setBackground(psNotation.getBackground());
			butNotation.setActionCommand(notation.toString());
			// Selected when it equals the stored notation, so the stored value decides which
			// button of the group starts on.
			butNotation.setSelected(localPrefs.graph.notation
					.get().equals(notation));
			notations.add(butNotation);
			psNotation.add(butNotation);
			butNotation.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
					// Reads the custom modifier of the currently stored notation before storing
					// the new one, so switching notation carries the modifier over.
					final String modifier = localPrefs.graph.notation.get()
							.getCustomModifier();
					// valueOf needs the action command to equal the constant name, so the command
					// was set from toString, which must return that name.
					final Notation n = Notation.valueOf(evt.getActionCommand());
					n.setCustomModifier(modifier);
					localPrefs.graph.notation.set(n);
				}
			});
		}
		this.addPanel(this.notationPanel, this.pNotation, null);

		// Creating the Parameter Notation component:
		this.pParamNotation = new OptionsPanelComponent("Parameter Notation");
		final OptionsPanelComponent.OptionsSubpanel psParamNotation = this.pParamNotation.getSubpanel();
		// One row fewer than there are values, because PARAMETER gets no button; for example, four
		// values give three rows.
		psParamNotation.setLayout(new GridLayout(ParamNotation.values().length - 1, 1));
		final ButtonGroup paramNotations = new ButtonGroup();
		for (final ParamNotation notation : ParamNotation.values()) {
			// PARAMETER is not offered as a parameter notation choice here.
			if (notation == ParamNotation.PARAMETER) {
				continue;
			}
			final JRadioButton butParamNotation = new JRadioButton(
					notation.getLabel());
			butParamNotation.setToolTipText(notation.getTooltiptext());
			butParamNotation.setBackground(psParamNotation.getBackground());
			butParamNotation.setActionCommand(notation.toString());
			butParamNotation.setSelected(localPrefs.graph.paramNotation
					.get().equals(notation));
			paramNotations.add(butParamNotation);
			psParamNotation.add(butParamNotation);
			butParamNotation.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
					localPrefs.graph.paramNotation.set(ParamNotation.valueOf(evt
							.getActionCommand()));
				}
			});
		}
		this.addPanel(this.notationPanel, this.pParamNotation, null);

		// Making the protrution for the Graph Settings:
		final UMUDecoration indSet = new UMUDecoration(PreferenceManager.color.profile.get(), 100);
		indSet.addHelpIcon(optionsHelpLabel);
		indSet.setText(" Graph Settings", 0.5f);
		this.settingsPanel.add(indSet);
		this.add(this.settingsPanel);
		
		// Creating the Node Designer component:
		this.pNode = new OptionsPanelComponent("Node Designer");
		final OptionsPanelComponent.OptionsSubpanel psND = this.pNode.getSubpanel();
		// The grid rows equal countND, so each node designer gets its own row.
		psND.setLayout(new GridLayout(countND, 1));
		final ButtonGroup designerND = new ButtonGroup();
		for (final DesignerSignature sig : designers) {
			if (sig.getDesignerType() == DesignerSignature.DesignerType.NODE_DESIGNER) {
				final JRadioButton butDesigner = new JRadioButton(
						sig.getLabel());
				butDesigner.setToolTipText(sig.getTooltiptext());
				butDesigner.setBackground(psND.getBackground());
				// The action command is the signature name, the key adDesigners uses to find the
				// signature in designerMap.
				butDesigner.setActionCommand(sig.getName());
				designerND.add(butDesigner);
				psND.add(butDesigner);
				// Keyed by name, and node and edge designers share one map, so a later signature
				// with the same name replaces the earlier entry.
				this.designerMap.put(sig.getName(), sig);
				// Starts selected only if its name matches this window's active node designer.
				butDesigner.setSelected(PluginManager.getActiveNodeDesigner(winID).getName()
						.equals(sig.getName()));
				// Shared listener: it builds a factory for the chosen designer, sends it out and
				// records the designer as active.
				butDesigner.addActionListener(this.adDesigners);
			}
		}
		this.addPanel(this.settingsPanel, this.pNode, null);

		// Creating the Edge Designer component:
		this.pEdge = new OptionsPanelComponent("Edge Designer");
		final OptionsPanelComponent.OptionsSubpanel psED = this.pEdge.getSubpanel();
		psED.setLayout(new GridLayout(countED, 1));
		final ButtonGroup designerED = new ButtonGroup();
		// Same construction as the node designers, limited to EDGE_DESIGNER and matched against
		// the active edge designer.
		for (final DesignerSignature sig : designers) {
			if (sig.getDesignerType() == DesignerSignature.DesignerType.EDGE_DESIGNER) {
				final JRadioButton butDesigner = new JRadioButton(
						sig.getLabel());
				butDesigner.setToolTipText(sig.getTooltiptext());
				butDesigner.setBackground(psED.getBackground());
				butDesigner.setActionCommand(sig.getName());
				designerED.add(butDesigner);
				psED.add(butDesigner);
				this.designerMap.put(sig.getName(), sig);
				butDesigner.setSelected(PluginManager.getActiveEdgeDesigner(winID).getName()
						.equals(sig.getName()));
				butDesigner.addActionListener(this.adDesigners);
			}
		}
		this.addPanel(this.settingsPanel, this.pEdge, null);

		// Creating the 'Layout' panel.
		final GridBagLayout gbl = new GridBagLayout();
		final OptionsPanelComponent layoutSettings;
		JLabel tempLabel;
		layoutSettings = new OptionsPanelComponent("Layout");
		final OptionsPanelComponent.OptionsSubpanel ps = layoutSettings.getSubpanel();
		ps.setLayout(gbl);
		final GridBagConstraints gbc = new GridBagConstraints();
		// The subpanel has two columns. Each label takes one cell with weight 1, and each spinner
		// ends its row with REMAINDER and weight 0, so the labels take the spare width.
		gbc.fill = GridBagConstraints.HORIZONTAL; // Resize horiz.

		// Horizontal and vertical spacing of nodes
		tempLabel = new JLabel("Hor. distance ");
		tempLabel.setToolTipText("Horizontal distance between nodes");
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbl.setConstraints(tempLabel, gbc);
		ps.add(tempLabel);
		final JSpinner spinNHSpace = new JSpinner();
		// The model bounds come from the preference's own minimum and maximum, so the spinner
		// stays inside the stored range, moving in steps of 1.
		this.nodeHSpaceModel = new SpinnerNumberModel(
				localPrefs.graph.nodeHSpace.get().
				intValue(), (int) localPrefs.graph.nodeHSpace.
				getMinimumValue(), (int) localPrefs.graph.nodeHSpace
				.getMaximumValue(), 1);
		spinNHSpace.setModel(this.nodeHSpaceModel);
		spinNHSpace.setMaximumSize(new Dimension(80, 14));
		gbc.gridwidth = GridBagConstraints.REMAINDER; //end row
		gbc.weightx = 0.0;
		gbl.setConstraints(spinNHSpace, gbc);
		ps.add(spinNHSpace);
		// Each spinner change is written straight into local preferences as an int.
		this.nodeHSpaceModel.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				localPrefs.graph.nodeHSpace.set(((SpinnerNumberModel) e
						.getSource()).getNumber().intValue());
			}
		});
		tempLabel = new JLabel("Ver. distance ");
		tempLabel.setToolTipText("Vertical distance between nodes");
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbl.setConstraints(tempLabel, gbc);
		ps.add(tempLabel);
		final JSpinner spinNVSpace = new JSpinner();
		this.nodeVSpaceModel = new SpinnerNumberModel(
				localPrefs.graph.nodeVSpace.get().
				intValue(), (int) localPrefs.graph.nodeVSpace.
				getMinimumValue(), (int) localPrefs.graph.nodeVSpace
				.getMaximumValue(), 1);
		spinNVSpace.setModel(this.nodeVSpaceModel);
		spinNVSpace.setMaximumSize(new Dimension(80, 14));
		gbc.gridwidth = GridBagConstraints.REMAINDER; //end row
		gbc.weightx = 0.0;
		gbl.setConstraints(spinNVSpace, gbc);
		ps.add(spinNVSpace);
		this.nodeVSpaceModel.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				localPrefs.graph.nodeVSpace.set(((SpinnerNumberModel) e
						.getSource()).getNumber().intValue());
			}
		});

		final JCheckBox cbSnapToGrid = new JCheckBox(
				"Snap to grid");
		cbSnapToGrid.setToolTipText("Snap node to horizontal grid");
		cbSnapToGrid.setBackground(ps.getBackground());
		cbSnapToGrid.setSelected(localPrefs.graph.
				snapToGrid.get().booleanValue());
		cbSnapToGrid.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				localPrefs.graph.snapToGrid.set(
						((JCheckBox) evt.getSource()).isSelected());
			}
		});
		gbc.gridwidth = GridBagConstraints.REMAINDER; //end row
		// The checkbox takes a whole row between the two spinner pairs.
		gbc.weightx = 3.0; // add LOTS more weight
		gbl.setConstraints(cbSnapToGrid, gbc);
		ps.add(cbSnapToGrid);

		// Grid and snap-grid
		tempLabel = new JLabel("Horizontal grid ");
		tempLabel.setToolTipText("Horizontal alignment grid");
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbl.setConstraints(tempLabel, gbc);
		ps.add(tempLabel);
		final JSpinner spinHGrid = new JSpinner();
		// Built as a floating-point model with step 1.0 although the grid is stored as an int. The
		// listener stores intValue, so a value of 12.0 is saved as 12.
		final SpinnerModel hGridModel = new SpinnerNumberModel(
				(float) localPrefs.graph.gridH.get().
				intValue(),
				localPrefs.graph.gridH.getMinimumValue(),
				localPrefs.graph.gridH.getMaximumValue(),
				1.0);
		spinHGrid.setModel(hGridModel);
		spinHGrid.setMaximumSize(new Dimension(80, 14));
		gbc.gridwidth = GridBagConstraints.REMAINDER; //end row
		gbc.weightx = 0.0;
		gbl.setConstraints(spinHGrid, gbc);
		ps.add(spinHGrid);
		hGridModel.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				localPrefs.graph.gridH.set(((SpinnerNumberModel) e
						.getSource()).getNumber().intValue());
			}
		});
		tempLabel = new JLabel("Snap amount ");
		tempLabel.setToolTipText("Snap amount");
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbl.setConstraints(tempLabel, gbc);
		ps.add(tempLabel);
		final JSpinner spinSnapH = new JSpinner();
		// The snap amount is fractional: it moves in steps of 0.05 within the preference's bounds
		// and is stored back as a float.
		final SpinnerModel snapHModel = new SpinnerNumberModel(
				localPrefs.graph.snapGridH.get().
				floatValue(),
				localPrefs.graph.snapGridH.getMinimumValue(),
				localPrefs.graph.snapGridH.getMaximumValue(),
				0.05);
		spinSnapH.setModel(snapHModel);
		spinSnapH.setMaximumSize(new Dimension(80, 14));
		gbc.gridwidth = GridBagConstraints.REMAINDER; //end row
		gbc.weightx = 0.0;
		gbl.setConstraints(spinSnapH, gbc);
		ps.add(spinSnapH);
		snapHModel.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				localPrefs.graph.snapGridH.set(((SpinnerNumberModel) e
						.getSource()).getNumber().floatValue());
			}
		});
		
		this.addPanel(this.settingsPanel, layoutSettings, null);

		// Implementing the 'Display Options' panel
		final OptionsPanelComponent displaySettings =
				new OptionsPanelComponent("Display Options", false);
		final OptionsPanelComponent.OptionsSubpanel ps4 = displaySettings.getSubpanel();
		final JCheckBox cbStartNode = new JCheckBox("Mark starting node");
		cbStartNode.setToolTipText("Mark starting node");
		cbStartNode.setBackground(ps4.getBackground());
		cbStartNode.setSelected(true);
		cbStartNode.setSelected(localPrefs.graph.markStartNode
				.get().booleanValue());
		cbStartNode.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				localPrefs.graph.markStartNode.set(
						((JCheckBox) evt.getSource()).isSelected());
			}
		});
		ps4.add(cbStartNode);
		final JCheckBox cbExpandable = new JCheckBox("Mark expandable node");
		cbExpandable.setToolTipText("Mark expandable node");
		cbExpandable.setBackground(ps4.getBackground());
		cbExpandable.setSelected(localPrefs.graph.markExpandable
				.get().booleanValue());
		cbExpandable.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				localPrefs.graph.markExpandable.set(
						((JCheckBox) evt.getSource()).isSelected());
			}
		});
		ps4.add(cbExpandable);
		final JCheckBox cbLeaf = new JCheckBox("Mark leaf node");
		cbLeaf.setToolTipText("Mark leaf node");
		cbLeaf.setBackground(ps4.getBackground());
		cbLeaf.setSelected(localPrefs.graph.markLeafNode
				.get().booleanValue());
		cbLeaf.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				localPrefs.graph.markLeafNode.set(
						((JCheckBox) evt.getSource()).isSelected());
			}
		});
		ps4.add(cbLeaf);
		final JCheckBox cbPathToHidden = new JCheckBox(
				"Mark hidden edge");
		cbPathToHidden
				.setToolTipText("Mark edge to hidden subtree (path to hidden nodes)");
		cbPathToHidden.setBackground(ps4.getBackground());
		cbPathToHidden.setSelected(localPrefs.graph.markHiddenPath
				.get().booleanValue());
		cbPathToHidden.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				localPrefs.graph.markHiddenPath.set(
						((JCheckBox) evt.getSource()).isSelected());
			}
		});
		ps4.add(cbPathToHidden);
		final JCheckBox cbShadows = new JCheckBox("Show shadows");
		cbShadows.setToolTipText("Show shadows");
		cbShadows.setBackground(ps4.getBackground());
		cbShadows.setSelected(localPrefs.graph.markShadows
				.get().booleanValue());
		cbShadows.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				localPrefs.graph.markShadows.set(
						((JCheckBox) evt.getSource()).isSelected());
			}
		});
		ps4.add(cbShadows);
		// GridLayout places all children when the panel is laid out, so setting it after five
		// boxes are added still arranges all six in six rows.
		ps4.setLayout(new GridLayout(6, 1));
		
		final JCheckBox cbAnimations = new JCheckBox("Animations");
		cbAnimations.setToolTipText("Show animations");
		cbAnimations.setBackground(ps4.getBackground());
		cbAnimations.setSelected(localPrefs.graph.animations
				.get().booleanValue());
		cbAnimations.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				localPrefs.graph.animations.set(
						((JCheckBox) evt.getSource()).isSelected());
			}
		});
		ps4.add(cbAnimations);

		this.addPanel(this.settingsPanel, displaySettings, null);

		// Creating 'Print Options' panel
		final OptionsPanelComponent printSettings =
				new OptionsPanelComponent("Print Options");
		final OptionsPanelComponent.OptionsSubpanel ps5 = printSettings.getSubpanel();
		// Five rows: the style combo and four checkboxes.
		ps5.setLayout(new GridLayout(5, 1));
		// Print style
		final JComboBox<PreferenceManager.print.PrintStyle> cbPrintStyle =
				new JComboBox<PreferenceManager.print.PrintStyle>(
				PreferenceManager.print.PrintStyle.values());
		cbPrintStyle.setOpaque(true);
		// The stored style is selected before the item listener is attached, so this first
		// selection does not run the handler while printData and printInfo are still unassigned.
		cbPrintStyle.setSelectedItem(PreferenceManager.print.printStyle
				.get());
		cbPrintStyle
				.setToolTipText("<html><i>Paper</i> - Normal printing" +
						"<br><i>Encapsulated figure</i> - Print only graph for including in document</html>");
		// Swing sends a DESELECTED and a SELECTED event for each change. The handler reads the
		// current selection both times, so both events store the same style.
		cbPrintStyle.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				final PreferenceManager.print.PrintStyle style =
						(PreferenceManager.print.PrintStyle) ((JComboBox<?>) e
								.getSource()).getSelectedItem();
				PreferenceManager.print.printStyle.set(style);
				// Node data and info are enabled only for PRINT_GRAPH; any other style disables
				// both boxes.
				if (style.equals(PreferenceManager.print.PrintStyle.PRINT_GRAPH)) {
					OptionsPanel.this.printData.setEnabled(true);
					OptionsPanel.this.printInfo.setEnabled(true);
				} else {
					OptionsPanel.this.printData.setEnabled(false);
					OptionsPanel.this.printInfo.setEnabled(false);
				}
			}
		});
		ps5.add(cbPrintStyle);
		final JCheckBox cbPrintColor = new JCheckBox(
				"Print in color");
		cbPrintColor.setToolTipText("Print graph in color");
		cbPrintColor.setBackground(ps5.getBackground());
		cbPrintColor.setSelected(PreferenceManager.print.printColor
				.get().booleanValue());
		cbPrintColor.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				PreferenceManager.print.printColor.set(
						((JCheckBox) evt.getSource()).isSelected());
			}
		});
		ps5.add(cbPrintColor);
		final JCheckBox cbPrintLevels = new JCheckBox(
				"Print codimension levels");
		cbPrintLevels.setToolTipText("Print codimension levels");
		cbPrintLevels.setBackground(ps5.getBackground());
		cbPrintLevels.setSelected(PreferenceManager.print.printLevels
				.get().booleanValue());
		cbPrintLevels.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				PreferenceManager.print.printLevels.set(
						((JCheckBox) evt.getSource()).isSelected());
			}
		});
		ps5.add(cbPrintLevels);
		this.printData = new JCheckBox(
				"Print node data");
		this.printData.setToolTipText("Print node data on seperate page");
		this.printData.setBackground(ps5.getBackground());
		this.printData.setSelected(PreferenceManager.print.printGraphData
				.get().booleanValue());
		// Initial enabled state: the box is disabled only when the stored style is
		// PRINT_ENCAPSULATED. After a style change, the listener enables it only for PRINT_GRAPH.
		if (PreferenceManager.print.printStyle.get().equals(
				PreferenceManager.print.PrintStyle.PRINT_ENCAPSULATED)) {
			this.printData.setEnabled(false);
		}
		this.printData.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				PreferenceManager.print.printGraphData.set(
						((JCheckBox) evt.getSource()).isSelected());
			}
		});
		ps5.add(this.printData);
		this.printInfo = new JCheckBox("Print info");
		this.printInfo.setToolTipText("Print used plug-ins with versions");
		this.printInfo.setBackground(ps5.getBackground());
		this.printInfo.setSelected(PreferenceManager.print.printInfo
				.get().booleanValue());
		if (PreferenceManager.print.printStyle.get().equals(
				PreferenceManager.print.PrintStyle.PRINT_ENCAPSULATED)) {
			this.printInfo.setEnabled(false);
		}
		this.printInfo.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				PreferenceManager.print.printInfo.set(
						((JCheckBox) evt.getSource()).isSelected());
			}
		});
		ps5.add(this.printInfo);

		this.addPanel(this.settingsPanel, printSettings, null);
		
		// Reacts to plug-in GUI changes for this window. Plug-in panels are grouped by source. The
		// first ADD from a source creates a " Plugins Options" header, and the group list keeps
		// that header at index 0 followed by the source's panels.
		PluginManager.local(winID).addListener(new GuiChangeAdapter() {
			// Maps each source to its header plus its option panels, in the order they were added.
			Map<Object, List<JPanel>> mappedPanels =
					new HashMap<Object, List<JPanel>>();

			public void guiOptionPanel(final Object source,
					final CollectionAction action,
					final OptionsPanelComponent panel) {
				List<JPanel> panels;
				switch (action) {
				case ADD:
					// A known source reuses its list and header, so a header is made only once per
					// source.
					if (mappedPanels.containsKey(source)) {
						panels = mappedPanels.get(source);
					} else {
						panels = new ArrayList<JPanel>(2);
						final UMUDecoration indicator =
								new UMUDecoration(
										PreferenceManager.color.profile
												.get(), 100);
						indicator.setText(" Plugins Options", 0.5f);
						panels.add(indicator);
						customPanel.add(indicator);
					}
					// addPanel appends the panel both to customPanel and to this source's list.
					addPanel(customPanel, panel, panels);
					mappedPanels.put(source, panels);
					break;
				case DELETE:
					if (mappedPanels.containsKey(source)) {
						panels = mappedPanels.get(source);
						// When one panel is removed and only the header is left, the header is
						// removed too and the source is forgotten. For example, [header, panel]
						// becomes [header], then empty, so the next ADD makes a new header.
						if (panel != null) {
							panels.remove(panel);
							removePanel(panel);
							if (panels.size() == 1) {
								customPanel
										.remove(panels.get(0));
								panels.clear();
								mappedPanels.remove(source);
							}
						} else {
							// A null panel drops the whole group from customPanel, header
							// included.
							for (final JPanel p : panels) {
								customPanel.remove(p);
							}
							panels.clear();
							mappedPanels.remove(source);
						}
					}
					break;
				case UPDATE:
					// Rebuilds the filters first, then re-selects notation, spacing and designer
					// controls from stored state.
					updateLocalSetupFilters();
					updateLocalPrefs();
					updateLocalDesigners();
					break;
				default:
					break;
				}
				// Repaints after every action, including ones that change nothing.
				repaint();
			}
		});
	}

	/**
	 * Adds a graph request listener.
	 * 
	 * @param grl
	 *            the graph request listener
	 */
	public void addGraphRequestListener(final GraphRequestListener grl) {
		// Registered listeners receive the designer, filter and colour requests that this panel
		// sends through gm.
		this.gm.add(grl);
	}

	/**
	 * Adds a options panel collection to the given panel.
	 * 
	 * @param panel the options panel collection.
	 */
	private void addPanel(final JPanel mainPanel,
			final OptionsPanelComponent panel, final List<JPanel> list) {
		// A non-null list records the panel in its plug-in group; the list and the container both
		// get the same component.
		if (list != null)
			list.add(panel);
		mainPanel.add(panel);
	}

	/**
	 * Returns the preferred size of the options panel.
	 * Is connected to the user preference.
	 * 
	 * @return the preferred size of the options panel
	 */
	public Dimension getPreferredSize() {
		// Returns the stored size, which the resize listener keeps current, rather than computing
		// a size from the children.
		return PreferenceManager.gui.sizeOptionsPanelStart.get();
	}

	/**
	 * Removes a graph request listener.
	 * 
	 * @param grl
	 *            the graph request listener to remove
	 */
	public void removeGraphRequestListener(final GraphRequestListener grl) {
		this.gm.remove(grl);
	}

	/**
	 * Removes a options panel from the options panel.
	 * 
	 * @param panel the options panel collection.
	 */
	private void removePanel(final OptionsPanelComponent panel) {
		// Only customPanel is searched, so this takes out plug-in panels and leaves the built-in
		// sections alone.
		if (panel != null)
			this.customPanel.remove(panel);
	}
	
	/**
	 * Updating the button of a given options panel component.
	 * 
	 * @param o the options panel
	 * @param c the command
	 */
	private void updatePanel(final OptionsPanelComponent o, final String c) {
		// Selects each radio button whose action command equals c, and the ButtonGroup then clears
		// the others. Every child is cast to JRadioButton, so the subpanel must hold only radio
		// buttons, as the notation and designer sections built above do.
		for (Component comp : o.getSubpanel().getComponents()) {
			if (((JRadioButton) comp).getActionCommand().equals(c)) {
				((JRadioButton) comp).setSelected(true);
			}
		}
	}
	
	/** Updating the structure filters */
	private void updateLocalStructureFilters() {
		// Block parameters are read from the current graph on every rebuild, so the block choices
		// follow the graph loaded in this window.
		validBlocks = GraphManager.local(winID).getGraph().getBlockParameters();
		// Appends a new subpanel in the grayed window colour to hold the builder row.
		final OptionsPanelComponent.OptionsSubpanel ps1 = pFilter
				.addOptionsSubpanel(PreferenceManager.color.windowGrayed
						.get());
		final GridBagLayout gbl = new GridBagLayout();
		ps1.setLayout(gbl);
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL; // Resize horiz.
		gbc.weightx = 1.0;
		gbc.gridy = 0;
		// A width of 5 spans the five cells of the builder row below: type, " of ", block, "
		// blocks" and the add button.
		gbc.gridwidth = 5;
		final JSeparator separator = new JSeparator();
		gbl.setConstraints(separator, gbc);
		ps1.add(separator);

		final JLabel label0 = new JLabel("Custom Structure Filters");
		label0.setToolTipText("<html>A custom structure filter can, for example, mark" +
				"<br>canonical structures where the blocks of the" +
				"<br>specified type fulfills the given filter</html>");

		gbc.gridy = 1;
		gbl.setConstraints(label0, gbc);
		ps1.add(label0);

		cCustomFilter[0] = new JComboBox<StructureFilter.Type>(
				StructureFilter.Type.values());
		// The tooltip lists each filter type with its description, one HTML line each.
		final StringBuilder str = new StringBuilder(
				"<html>Filter type:<br>");
		for (final StructureFilter.Type t : StructureFilter.Type
				.values()) {
			str.append("<i>" + t.toString() + "</i>"
					+ " - " + t.getDescription() + "<br>");
		}
		str.append("</html>");
		cCustomFilter[0].setToolTipText(str.toString());
		cCustomFilter[0].setSelectedItem(StructureFilter.Type.NUMBER);
		cCustomFilter[0].setBackground(ps1.getBackground());
		gbc.weightx = 0.0;
		gbc.gridwidth = 1;
		gbc.gridy = 2;
		gbl.setConstraints(cCustomFilter[0], gbc);
		ps1.add(cCustomFilter[0]);

		final JLabel label = new JLabel(" of ");
		label.setHorizontalAlignment(JLabel.CENTER);
		gbl.setConstraints(label, gbc);
		ps1.add(label);

		// Block types of the current graph; the following setSelectedIndex(0) needs at least one
		// of them.
		cCustomFilter[1] = new JComboBox<BlockType>(validBlocks.getBlockTypes());
		cCustomFilter[1].setToolTipText("The canonical block to apply the filter on");
		cCustomFilter[1].setSelectedIndex(0);
		// The action command holds this subpanel's index as text.
		cCustomFilter[1].setActionCommand(Integer.toString(ps1.getIndex()));
		cCustomFilter[1].setBackground(ps1.getBackground());
		gbl.setConstraints(cCustomFilter[1], gbc);
		ps1.add(cCustomFilter[1]);
		// PARAMETER is taken out after the combo is built, so it cannot be picked here, and NUMBER
		// stays selected.
		cCustomFilter[0].removeItem(StructureFilter.Type.PARAMETER);

		// Ending string
		final JLabel label2 = new JLabel(" blocks");
		gbc.fill = GridBagConstraints.HORIZONTAL; // Resize horiz.
		gbc.weightx = 1.0;
		gbc.ipadx = 2;
		gbl.setConstraints(label2, gbc);
		ps1.add(label2);

		// 'Add' button
		final JButton butAdd = new JButton(this.addIcon);
		butAdd.setContentAreaFilled(false);
		butAdd.setHorizontalAlignment(JLabel.CENTER);
		final Dimension d = new Dimension(this.addIcon.getIconWidth(),
				this.addIcon.getIconHeight());
		butAdd.setMinimumSize(d);
		butAdd.setMaximumSize(d);
		butAdd.setPreferredSize(d);
		butAdd.setToolTipText("Add a new custom structure filter.");
		// The add button reads both combos when clicked, which is why they are filled before the
		// button is added.
		butAdd.addActionListener(this.adNewStructureFilter);
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbl.setConstraints(butAdd, gbc);
		ps1.add(butAdd);
	}

	/** Updating the graph setup panel */
	private void updateLocalSetupFilters() {
		final GridBagLayout gbl = new GridBagLayout();
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.ipadx = 0;
		gbc.ipady = 1;

		// Clears the added subpanels and the main subpanel's children before rebuilding, so
		// repeated UPDATE events do not stack rows.
		this.pFilter.removeOptionsSubpanels(false);
		final OptionsPanelComponent.OptionsSubpanel ps1 = this.pFilter.getSubpanel();
		ps1.removeAll();
		ps1.setLayout(gbl);
		// Mark colours restart at index 0 on each rebuild, so the first filter row always gets
		// colour 0.
		this.markColorIndex = 0;

		final LinkedList<Filter> filters = GraphManager.local(winID).getGraph()
				.getExpander().getFilters();
		if (!filters.isEmpty()) {
			JLabel label;
			JComboBox<VisualFilterState> cAction;
			ColorChooserButton cBSetColor;
			Color color;
			// Starts at -1 so the first ++count puts the first filter in row 0. Each filter fills
			// one row with a label, an action combo and a colour button.
			int count = -1;
			for (final Filter filter : filters) {
				label = new JLabel(filter.getLabel());
				label.setToolTipText(filter.getDescription());
				gbc.fill = GridBagConstraints.HORIZONTAL; // Resize horiz.
				gbc.weightx = 1.0;
				gbc.gridy = ++count;
				gbl.setConstraints(label, gbc);
				ps1.add(label);

				cAction = new JComboBox<VisualFilterState>(
						VisualFilterState.values());
				cAction.setToolTipText("<html>Select how the nodes are visualized" +
						"<br>Priority order (from lowest to highest):" +
						"<br> <i>Normal</i> - Shown as normal" +
						"<br> <i>Mark</i> - Marked in a color" +
						"<br> <i>Gray</i> - Grayed out" +
						"<br> <i>Show</i> - Shown as normal (suppress Mark and Gray)" +
						"<br> <i>Hide</i> - Hide" +
						"<br> <i>Only</i> - Hide all other</html>");
				cAction.setSelectedItem(filter.getDefaultState());
				// The filter mask, as text, links each control back to its filter; adFilters
				// parses it back into a short.
				cAction.setActionCommand(String.valueOf(filter
						.getFilterMask()));
				cAction.setBackground(ps1.getBackground());
				cAction.addActionListener(this.adFilters);
				gbc.fill = GridBagConstraints.NONE;
				gbc.weightx = 0.0;
				gbl.setConstraints(cAction, gbc);
				ps1.add(cAction);

				// The colour key is the base name plus the index, so index 3 reads key suffix 3.
				// After index 7 the counter wraps to 0, so with nine filters the ninth reuses the
				// first colour.
				color = PreferenceManager.getScreenPainter().getColor("color.NodeMarkedBackground" +
						this.markColorIndex);
				if (++this.markColorIndex == 8) // reset to first
					this.markColorIndex = 0;
				// The filter takes the same colour the button shows, so the two start in
				// agreement.
				filter.setMarkColor(color);
				cBSetColor = new ColorChooserButton(this,
						"Set Marked Node Color", color);
				cBSetColor
						.setToolTipText("Background color for marked nodes. Click to change");
				cBSetColor.setHorizontalAlignment(JButton.CENTER);
				cBSetColor.setActionCommand(String
						.valueOf(filter.getFilterMask()));
				cBSetColor.addActionListener(new ActionListener() {
					public void actionPerformed(final ActionEvent evt) {
						final ColorChooserButton b = (ColorChooserButton) evt
								.getSource();
						// getColor is read after showDialog returns and is sent with the mask
						// parsed from the button's action command.
						b.showDialog();
						OptionsPanel.this.gm.sendChangeFilterMarkColor(
								Short.parseShort(b.getActionCommand()),
								b.getColor());
					}
				});
				// gbc is reused across iterations, so the CENTER anchor also applies to the later
				// rows.
				gbc.anchor = GridBagConstraints.CENTER;
				gbl.setConstraints(cBSetColor, gbc);
				ps1.add(cBSetColor);
			}
		}
		// The builder row is added after the filter rows, as a subpanel of its own.
		updateLocalStructureFilters();
		pFilter.setExpanded(true);
		pFilter.revalidate();
		this.revalidate();
	}

	/** Updating graph notation */
	private void updateLocalPrefs() {
		// Pushes stored values into the controls. updatePanel matches by toString, which the
		// buttons used as their action command.
		final PreferenceManager.LocalPreferences localPrefs = PreferenceManager.local(winID);
		updatePanel(this.pNotation, localPrefs.graph
				.notation.get().toString());
		updatePanel(this.pParamNotation, localPrefs.graph
				.paramNotation.get().toString());
		// If the value differs, the model's change listener fires and writes the same value back
		// into preferences.
		this.nodeHSpaceModel.setValue(localPrefs.graph
				.nodeHSpace.get());
		this.nodeVSpaceModel.setValue(localPrefs.graph
				.nodeVSpace.get());
	}

	/** Updating the designers */
	private void updateLocalDesigners() {
		// Re-selects the buttons that match this window's active node and edge designers by name.
		updatePanel(this.pNode, PluginManager.getActiveNodeDesigner(winID)
				.getName());
		updatePanel(this.pEdge, PluginManager.getActiveEdgeDesigner(winID)
				.getName());
	}

	/**
	 * Listener that is invoked for changing the designer.
	 */
	private final ActionListener adDesigners = new ActionListener() {
		/**
		 * Is invoked when a action occurs on the given button.
		 */
		public void actionPerformed(final ActionEvent evt) {

			// Looks up the signature by the clicked button's name, the same name under which it
			// was put into designerMap.
			final DesignerSignature designer = designerMap.get(evt
					.getActionCommand());
			@SuppressWarnings("unchecked")
			final DesignerFactory factory = (DesignerFactory) designer
					.newInstance(OptionsPanel.this.winID);
			// The new factory is sent to listeners before the designer is recorded as active for
			// this window.
			OptionsPanel.this.gm.sendNewDesignerEvent(factory);
			PluginManager.local(OptionsPanel.this.winID).
					setActiveDesigner(designer);
		}
	};

	/**
	 * Listener that is invoked when a filter option has been changed.
	 */
	private final ActionListener adFilters = new ActionListener() {
		@SuppressWarnings("unchecked")
		public void actionPerformed(final ActionEvent evt) {
			// The state is read from the source combo and the filter mask from its action command,
			// so one listener serves every filter row.
			final VisualFilterState state = (VisualFilterState) ((JComboBox<VisualFilterState>) evt
					.getSource()).getSelectedItem();
			final short filterMask = Short
					.parseShort(evt.getActionCommand());
			OptionsPanel.this.gm.sendUpdateFilter(filterMask,
					state);
		}
	};

	/**
	 * Listener that is invoked when the add button is clicked in the edit
	 * panel.
	 * Creates a new structure filter of the selected type on the selected
	 * block and adds a subpanel holding the controls of that filter.
	 */
	private final ActionListener adNewStructureFilter = new ActionListener() {
		@SuppressWarnings("unchecked")
		public void actionPerformed(final ActionEvent evt) {
			// Reads the two builder combos filled by updateLocalStructureFilters.
			final StructureFilter.Type type = (StructureFilter.Type) OptionsPanel.this.cCustomFilter[0]
					.getSelectedItem();
			final BlockType block = (BlockType) OptionsPanel.this.cCustomFilter[1]
					.getSelectedItem();

			StructureFilter filter;
			// Maps the chosen type to a filter class; any type without a case of its own falls
			// back to a size filter.
			switch (type) {
			case NUMBER:
				filter = new NumberStructureFilter(block);
				break;
			case SIZE:
				filter = new SizeStructureFilter(block);
				break;
			case BLOCKSIZE:
				filter = new BlockSizeStructureFilter(block);
				break;
			case PARAMETER:
				filter = new ParameterStructureFilter(block);
				break;
			default:
				filter = new SizeStructureFilter(block);
			}

			// A mask of zero means no free filter slot was left
			if (filter.getFilterMask() == 0) {
				Application.info(OptionsPanel.this.winID,
						Message.Interaction.CONFIRM,
						"Cannot add filter",
						"Maximum number of custom structure filters reached."
								+ "\nAt most %d filters are possible.",
						Filter.MAXFILTERS);
				return;
			}

			// At this point, the new structure filter will always be added
			// successfully.

			// Options panel to hold the filter expression parts
			final OptionsPanelComponent.OptionsSubpanel ps1 = OptionsPanel.this.pFilter.addOptionsSubpanel();
			final GridBagLayout gbl = new GridBagLayout();
			ps1.setLayout(gbl);
			// Spinner and various
			final SpinnerNumberModel amountModel =
					new SpinnerNumberModel(0, 0, 100, 1);
			final JSpinner spinAmount = new JSpinner(amountModel);
			final JComboBox<StructureFilter.Relation> cbRelation =
					new JComboBox<StructureFilter.Relation>(
					StructureFilter.Relation.values());
			// GUI stuff.
			final GridBagConstraints gbc = new GridBagConstraints();

			final JLabel label;
			// The caption for BLOCKSIZE ends in "blocks where" and for other types in "blocks
			// are".
			if (type == StructureFilter.Type.BLOCKSIZE) {
				label = new JLabel("<html><b>" + type.toString()
						+ "</b> of <b>" + block.toString()
						+ "</b> blocks where</html>");
			} else {
				label = new JLabel("<html><b>" + type.toString()
						+ "</b> of <b>" + block.toString()
						+ "</b> blocks are</html>");
			}
			gbc.fill = GridBagConstraints.HORIZONTAL; // Resize horiz.
			gbc.weightx = 1.0;
			gbc.ipady = 2;
			gbc.gridy = 0;
			// A width of 4 plus the remove button makes five cells, the same total as the
			// expression row below.
			gbc.gridwidth = 4;
			gbl.setConstraints(label, gbc);
			ps1.add(label);

			// 'Remove' button
			final JButton butRemove = new JButton(
					OptionsPanel.this.removeIcon);
			butRemove.setToolTipText("Remove the custom filter");
			butRemove.setContentAreaFilled(false);
			butRemove.setHorizontalAlignment(JLabel.CENTER);
			final Dimension d = new Dimension(OptionsPanel.this.removeIcon
					.getIconWidth(), OptionsPanel.this.removeIcon
					.getIconHeight());
			butRemove.setMinimumSize(d);
			butRemove.setMaximumSize(d);
			butRemove.setPreferredSize(d);
			butRemove.setActionCommand(String.valueOf(filter.getFilterMask()));
			butRemove.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
					final JButton b = (JButton) evt.getSource();
					// Sends the removal with the mask stored on the button, then removes the
					// button's parent, which is the subpanel created for this filter.
					OptionsPanel.this.gm.sendRemoveStructureFilter(Short
							.parseShort(b.getActionCommand()));
					final OptionsPanelComponent.OptionsSubpanel p = (OptionsPanelComponent.OptionsSubpanel) b
							.getParent();
					OptionsPanel.this.pFilter.removeOptionsSubpanel(p);
					OptionsPanel.this.revalidate();
					OptionsPanel.this.repaint();
				}

			});
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.0;
			gbc.gridwidth = 1;
			gbl.setConstraints(butRemove, gbc);
			ps1.add(butRemove);

			gbc.weightx = 0.1;
			gbc.gridy = 1;
			gbc.ipadx = 2;
			// Set up the first OptionsPanel column
			final int end;
			JComboBox<Condition> condition;
			// A condition combo appears only when the filter offers more than one condition, and
			// then end is 1; otherwise end is 2 and the action combo is widened. Either way row 1
			// spans five cells: condition, relation, amount, action and colour, or relation,
			// amount, a double-width action and colour.
			if (filter.getConditionValues().length > 1) {
				condition = new JComboBox<Condition>(filter
						.getConditionValues());
				condition.setToolTipText("Condition on relation");
				condition.setActionCommand(String.valueOf(filter
						.getFilterMask()));
				condition.setBackground(ps1.getBackground());
				condition.addActionListener(new ActionListener() {
					@SuppressWarnings("unchecked")
					public void actionPerformed(final ActionEvent evt) {
						final JComboBox<Condition> c = (JComboBox<Condition>) evt
								.getSource();
						// Only the condition argument is filled; relation and amount are passed as
						// null.
						OptionsPanel.this.gm.sendUpdateStructureFilter(
										Short.parseShort(c
												.getActionCommand()),
										null, null, (Condition) c
												.getSelectedItem());
					}
				});
				gbl.setConstraints(condition, gbc);
				ps1.add(condition);
				end = 1;
			} else {
				condition = null;
				end = 2;
			}

			cbRelation.setToolTipText("The relation");
			// The relation starts at ALL and the amount spinner starts disabled; the relation
			// listener decides the spinner's state from then on.
			cbRelation.setSelectedItem(StructureFilter.Relation.ALL);
			cbRelation.setActionCommand(String.valueOf(filter
					.getFilterMask()));
			cbRelation.setBackground(ps1.getBackground());
			cbRelation.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent evt) {
					final JComboBox<?> cb = (JComboBox<?>) evt.getSource();
					// The spinner is enabled only for relations whose acceptValue is true.
					if (((StructureFilter.Relation) cb.getSelectedItem()).acceptValue()) {
						spinAmount.setEnabled(true);
					} else {
						spinAmount.setEnabled(false);
					}
					OptionsPanel.this.gm.sendUpdateStructureFilter(
									Short.parseShort(cb
											.getActionCommand()),
									(StructureFilter.Relation) cb.getSelectedItem(),
									null,
									null);
				}
			});
			gbl.setConstraints(cbRelation, gbc);
			ps1.add(cbRelation);

			// Num spinner
			spinAmount.setToolTipText("Number of blocks");
			spinAmount.setEnabled(false);
			spinAmount.addChangeListener(new ChangeListener() {
				public void stateChanged(final ChangeEvent e) {
					final JSpinner spin = (JSpinner) e.getSource();
					// The spinner has no action command, so it uses the relation combo's, which
					// carries the same filter mask.
					final String filterMask = cbRelation.getActionCommand();
					OptionsPanel.this.gm.sendUpdateStructureFilter(
									Short.parseShort(filterMask),
									null, spin
											.getValue().toString(), null);
				}
			});
			gbl.setConstraints(spinAmount, gbc);
			ps1.add(spinAmount);

			// comboBox for possible visual states
			final JComboBox<VisualFilterState> cAction =
					new JComboBox<VisualFilterState>(
					VisualFilterState.values());
			cAction.setToolTipText("<html>Select how the nodes are visualized"
					+ "<br>Priority order (from lowest to highest):"
					+ "<br> <i>Mark</i> - Marked in a color"
					+ "<br> <i>Gray</i> - Grayed out"
					+ "<br> <i>Show</i> - Shown as normal (suppress Mark and Gray)"
					+ "<br> <i>Hide</i> - Hide"
					+ "<br> <i>Only</i> - Hide all other</html>");
			// NORMAL is not offered for structure filters, and MARKED is preselected.
			cAction.removeItem(VisualFilterState.NORMAL);
			cAction.setSelectedItem(VisualFilterState.MARKED);
			cAction
					.setActionCommand(String.valueOf(filter.getFilterMask()));
			cAction.setBackground(ps1.getBackground());
			cAction.addActionListener(new ActionListener() {
				@SuppressWarnings("unchecked")
				public void actionPerformed(final ActionEvent e) {
					final VisualFilterState state = (VisualFilterState) ((JComboBox<VisualFilterState>) e
							.getSource()).getSelectedItem();
					// Short.valueOf yields the same short here as Short.parseShort does in the
					// other listeners.
					final short filterMask = Short.valueOf(e
							.getActionCommand());
					OptionsPanel.this.gm.sendUpdateFilter(filterMask,
							state);
				}
			});
			gbc.weightx = 1.0;
			// The width is end: 1 beside a condition combo, or 2 without one.
			gbc.gridwidth = end;
			gbc.anchor = GridBagConstraints.LINE_END;
			gbl.setConstraints(cAction, gbc);
			ps1.add(cAction);

			// Continues the shared colour cycle. For example, after three filter rows the index is
			// 3, so this filter gets key suffix 3 and the next one gets 4.
			Color color = PreferenceManager.getScreenPainter().getColor("color.NodeMarkedBackground" +
					OptionsPanel.this.markColorIndex);
			if (++OptionsPanel.this.markColorIndex == 8) // reset to first
				OptionsPanel.this.markColorIndex = 0;
			filter.setMarkColor(color);
			final ColorChooserButton cBSetColor = new ColorChooserButton(
					OptionsPanel.this, "Set Marked Node Color",
					color);
			cBSetColor
					.setToolTipText("Background color for marked nodes. Click to change");
			cBSetColor.setHorizontalAlignment(JButton.CENTER);
			cBSetColor.setActionCommand(String.valueOf(filter
					.getFilterMask()));
			cBSetColor.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					final ColorChooserButton b = (ColorChooserButton) e
							.getSource();
					b.showDialog();
					OptionsPanel.this.gm.sendChangeFilterMarkColor(
									Short.parseShort(b
											.getActionCommand()), b
											.getColor());
				}
			});
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.0;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.gridwidth = 1;
			gbl.setConstraints(cBSetColor, gbc);
			ps1.add(cBSetColor);
			// Send to core, sets default values
			OptionsPanel.this.gm.sendAddStructureFilter(filter);
			OptionsPanel.this.gm.sendUpdateFilter(filter.getFilterMask(),
					VisualFilterState.MARKED);
			// Revalidates and repaints so the new subpanel shows at once.
			OptionsPanel.this.pFilter.revalidate();
			OptionsPanel.this.revalidate();
			OptionsPanel.this.repaint();
		}
	};
}
