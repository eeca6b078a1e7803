/*
 * Holds the MCS preferences as static option objects and builds the panel that edits them. The
 * eigenvalue drawer reads epsRoundoff, machineEPS and showDecimals each time it formats, so a
 * change made here shows on the next format. getOptionsPanel seeds every control from the stored
 * option value and attaches a listener that writes each change straight back. No apply step or
 * rollback exists, so values take effect as the user edits them.
 */
package se.melsanor.stratigraph.plugin.extension.mcs;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.melsanor.stratigraph.core.conf.BooleanOption;
import se.melsanor.stratigraph.core.conf.DoubleOption;
import se.melsanor.stratigraph.core.conf.IntegerRangeOption;
import se.melsanor.stratigraph.core.gui.components.OptionsPanelComponent;
import se.melsanor.stratigraph.core.gui.components.SpinnerLogarithmicModel;

/**
 * Here the options of the MCS extension are defined. The 
 * options will be made available for the user to change in the 
 * preferences.
 */
public class MCSOptions {

    /** Tolerance parameter default value 1e-12 */
    public static final DoubleOption tol = new DoubleOption("matlab.Tol", 1e-12);
    /** Gap parameter default value 1e2 */
	public static final DoubleOption gap = new DoubleOption("matlab.Gap", 1e2);
    /** Use eps round off in numerical results i.e. rounds down numbers smaller than eps */
    public static final BooleanOption epsRoundoff =
        new BooleanOption("matlab.EPSRoundOff", true);
    /** eps default value 2.2204e-16 */
    public static final DoubleOption machineEPS =
        new DoubleOption("matlab.MachineEPS", 2.2204e-16);
    /** number of decimals shown in results default value 6 */
    public static final IntegerRangeOption showDecimals =
        new IntegerRangeOption("matlab.ShowDecimals",6,1,16);

    /**
     * Get a preference options panel and adds it to the preferences window.
     * @return a panel holding the default Matlab options for various MCS matlab functions
     */
    public static OptionsPanelComponent getOptionsPanel() {
        final GridBagLayout grid = new GridBagLayout();
        // One constraints object serves every component; GridBagLayout.setConstraints stores a
        // copy, so later edits to it do not move components already placed.
        GridBagConstraints constraints = new GridBagConstraints();
        OptionsPanelComponent c = new OptionsPanelComponent("MCS Settings");
        c.setLayout(grid);
        // The fill is never reset, so every control below stretches horizontally.
        constraints.fill = GridBagConstraints.HORIZONTAL;

        final JCheckBox eps =  new JCheckBox("Show eps");
        eps.setToolTipText("Show small numbers as eps");
        eps.setBackground(c.getBackground());
        eps.setSelected(MCSOptions.epsRoundoff.get());
        // A ChangeListener on a button fires on any model change, such as press or rollover, not
        // only selection, so the option may be set to the same value several times.
        eps.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                boolean state = ((JCheckBox)e.getSource()).isSelected();
                MCSOptions.epsRoundoff.set(state);
            }
        });
        // REMAINDER makes the checkbox fill its whole row, and weightx 3 gives that column the
        // spare width.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 3;
        grid.setConstraints(eps, constraints);
        c.add(eps);

        // Each following row is a label in a single cell, then a spinner with REMAINDER that ends
        // the row, so gridwidth must be switched before each add.
        constraints.weightx = 0;
        JLabel oEps = new JLabel("Eps Value:");
        constraints.gridwidth = 1;
        grid.setConstraints(oEps, constraints);
        c.add(oEps);
        JSpinner oEpsV = new JSpinner();
        final SpinnerNumberModel model = new SpinnerLogarithmicModel(MCSOptions.machineEPS.get(),0, 1);
        oEpsV.setModel(model);
        // The pattern shows scientific notation with at most three fraction digits; for example
        // 2.2204e-16 appears as 2.22E-16, while the stored value keeps full precision.
        oEpsV.setEditor(new JSpinner.NumberEditor(oEpsV, "0.###E0"));
        oEpsV.setToolTipText("Used value for eps");
        oEpsV.setMaximumSize(new Dimension(100,14));
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        grid.setConstraints(oEpsV, constraints);
        c.add(oEpsV);

        // The listener sits on the model rather than the spinner, so it fires for typed and
        // stepped changes alike and writes machineEPS at once.
        model.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                Double v = ((Double)((SpinnerNumberModel)e.getSource()).getNumber());
                MCSOptions.machineEPS.set(v);
            }
        });


        JLabel oTol = new JLabel("Tolerance:");
        constraints.gridwidth = 1;
        grid.setConstraints(oTol, constraints);
        c.add(oTol);
        JSpinner oTolV = new JSpinner();
        final SpinnerNumberModel model2 = new SpinnerLogarithmicModel(MCSOptions.tol.get(),0, 1);
        oTolV.setModel(model2);
        oTolV.setEditor(new JSpinner.NumberEditor(oTolV, "0.###E0"));
        oTolV.setToolTipText("Tolerance parameter used in Matlab");
        oTolV.setMaximumSize(new Dimension(100,14));
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        grid.setConstraints(oTolV, constraints);
        c.add(oTolV);

        // Writes the new tolerance back to the option on every change to the spinner value.
        model2.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                Double v = ((Double)((SpinnerNumberModel)e.getSource()).getNumber());
                MCSOptions.tol.set(v);
            }
        });

        JLabel oGap = new JLabel("Gap:");
        constraints.gridwidth = 1;
        grid.setConstraints(oGap, constraints);
        c.add(oGap);
        JSpinner oGapV = new JSpinner();
        // No NumberEditor is set here, so the gap spinner uses the default editor of its model
        // instead of the scientific pattern.
        final SpinnerNumberModel model3 = new SpinnerLogarithmicModel(MCSOptions.gap.get(), 1, 1E17);
        oGapV.setModel(model3);
        oGapV.setToolTipText("Gap parameter used in Matlab");
        oGapV.setMaximumSize(new Dimension(100,14));
        constraints.gridwidth=GridBagConstraints.REMAINDER;
        grid.setConstraints(oGapV, constraints);
        c.add(oGapV);
        model3.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                Double v = ((Double)((SpinnerNumberModel)e.getSource()).getNumber());
                MCSOptions.gap.set(v);

            }
        });

        JLabel oDec = new JLabel("# decimals:");
        constraints.gridwidth=1;
        grid.setConstraints(oDec, constraints);
        c.add(oDec);
        JSpinner oDecV = new JSpinner();
        // The spinner range comes from the option's own minimum and maximum, so the control and
        // the stored option share one range, with a step of one.
        SpinnerNumberModel model4 = new SpinnerNumberModel(MCSOptions.showDecimals.get().intValue(),
                                                          MCSOptions.showDecimals.getMinimumValue(),
                                                          MCSOptions.showDecimals.getMaximumValue(),1.0);
        oDecV.setModel(model4);
        oDecV.setToolTipText("Number of decimals to be show");
        oDecV.setMaximumSize(new Dimension(100,14));
        constraints.gridwidth=GridBagConstraints.REMAINDER;
        grid.setConstraints(oDecV, constraints);
        c.add(oDecV);

        model4.addChangeListener(new ChangeListener(){
            @Override
            public void stateChanged(ChangeEvent e) {
                // intValue converts whichever Number type the model holds into the int that the
                // decimals option stores.
                int v = ((SpinnerNumberModel)e.getSource()).getNumber().intValue();
                MCSOptions.showDecimals.set(v);

            }
        });
        return c;
    }
}
