/*
 * Builds a Swing options panel where the user picks which linearization of a matrix polynomial to
 * show and, for the Fiedler group, sets i(SIGMA) with a spinner, while c(SIGMA) is shown as degree
 * minus i(SIGMA) minus one. Radio buttons store the choice in the public linearization option and
 * enable the Fiedler subpanel and spinner only for FiedlerLinearization. Spinner changes store
 * into the public isigma option and refresh the c(SIGMA) label. setDegree must be called once the
 * degree is known, since the spinner's upper bound starts at zero.
 */
package se.melsanor.stratigraph.plugin.setup.polymat;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.melsanor.stratigraph.core.conf.EnumOption;
import se.melsanor.stratigraph.core.conf.IntegerOption;
import se.melsanor.stratigraph.core.gui.components.OptionsPanelComponent;
import se.melsanor.stratigraph.core.util.SGFontCharset;

public final class LinOptionsPanelComponent extends OptionsPanelComponent {

	private static final long serialVersionUID = 1L;
	
	// polynomial degree
	private int degree = 0;
	
	public final IntegerOption isigma = new IntegerOption(0);
	public final EnumOption<Linearization> linearization =
			new EnumOption<Linearization>(Linearization.Polynomial);
	
	private final OptionsSubpanel fiedlerSP;
	private final JSpinner isigmaSpinner;
	private final JLabel csigmaLabel;
	
	
	public LinOptionsPanelComponent(String panelName) {
		
		super(panelName);
		
		final OptionsSubpanel panel = getSubpanel();
		final GridBagLayout gbl = new GridBagLayout();
		final GridBagConstraints c = new GridBagConstraints();
		
		// Five rows hold the heading label and one radio button for each of the four Linearization
		// constants.
		panel.setLayout(new GridLayout(5, 1));
		panel.add(new JLabel("Display the structure information of"));
		
		ButtonGroup bgroup = new ButtonGroup();
		for (final Linearization e : Linearization.values()) {
			JRadioButton b = new JRadioButton(e.label);
			b.setToolTipText(e.tooltiptext);
			b.setBackground(panel.getBackground());
			// Linearization does not override toString, so the command is the constant's name, and
			// valueOf in the listener maps it back.
			b.setActionCommand(e.toString());
			b.setSelected(linearization.get() == e);
			bgroup.add(b);
			panel.add(b);
			
			b.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Linearization l = Linearization.valueOf(e.getActionCommand());
					linearization.set(l);
					fiedlerSP.setEnabled(l == Linearization.FiedlerLinearization);
					isigmaSpinner.setEnabled(l == Linearization.FiedlerLinearization);
				}
			});
		}
		
		fiedlerSP = addOptionsSubpanel();
		fiedlerSP.setLayout(gbl);
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 4;
		c.anchor = GridBagConstraints.WEST;
		
		final JLabel isigmaLabel = new JLabel(
				"   i(" + SGFontCharset.charset.SIGMA + ") ");
		// Every Fiedler component sits on row 1 with width 1, so the default relative gridx lines
		// them up left to right: label, spinner, constant label, value label.
		c.gridy = 1;
		c.gridwidth = 1;
		gbl.setConstraints(isigmaLabel, c);
		fiedlerSP.add(isigmaLabel);
		
		isigmaSpinner = new JSpinner();
		int iValue = isigma.get();
		final SpinnerNumberModel model = new SpinnerNumberModel(iValue, 0, degree, 1);
		isigmaSpinner.setModel(model);
		isigmaSpinner.setToolTipText("Inversions for the Fiedler linearization");
		isigmaSpinner.setMaximumSize(new Dimension(100, 14));
		gbl.setConstraints(isigmaSpinner, c);
		fiedlerSP.setEnabled(linearization.get() == Linearization.FiedlerLinearization);
		isigmaSpinner.setEnabled(linearization.get() == Linearization.FiedlerLinearization);
		fiedlerSP.add(isigmaSpinner);

		model.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				isigma.set(((Integer) ((SpinnerNumberModel) e.getSource())
						.getNumber()).intValue());
				// With degree 4 and i(SIGMA) 1, the label shows 4 - 1 - 1 = 2.
				csigmaLabel.setText(Integer.toString(degree - isigma.get() - 1));
			}	
		});

		final JLabel csigmaConstLabel = new JLabel(
				"  c(" + SGFontCharset.charset.SIGMA + ") = ");
		gbl.setConstraints(csigmaConstLabel, c);
		fiedlerSP.add(csigmaConstLabel);
		
		csigmaLabel = new JLabel("0");
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		gbl.setConstraints(csigmaLabel, c);
		fiedlerSP.add(csigmaLabel);
	}
	
	/**
	 * Caps i(SIGMA) at deg - 1 and moves the spinner there, so c(SIGMA) becomes 0. degree is
	 * assigned first because the change listener reads it. With deg 4, the range is 0..3, the
	 * value is 3 and the label shows 0.
	 */
	public void setDegree(int deg) {
		degree = deg;
		((SpinnerNumberModel) isigmaSpinner.getModel()).setMaximum(deg - 1);
		isigmaSpinner.setValue(deg - 1);
	}

}
