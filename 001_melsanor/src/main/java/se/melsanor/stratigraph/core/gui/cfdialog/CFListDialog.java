/*
 * Builds the expanded-structures dialog around a new CFListCanvas for the parent frame's window
 * and passes the showListWin preference to CFDialog. Above the canvas it stacks a decoration strip
 * and the canvas's node and edge summary, and its preferred size comes from the preferences.
 */
package se.melsanor.stratigraph.core.gui.cfdialog;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.gui.components.UMUDecoration;
import se.melsanor.stratigraph.core.util.ApplicationFrame;

/**
 * A dialog window listing the expanded structures of the graph.
 **/
public final class CFListDialog extends CFDialog
{
    private static final long serialVersionUID = 4219079002266332972L;

    public CFListDialog(final ApplicationFrame parent)
    {
        super(new CFListCanvas(parent.getId()), parent,
            "Expanded structures", PreferenceManager.local(parent.getId()).showListWin);

        final JPanel pNorth = new JPanel();
        pNorth.setLayout(new BorderLayout());
        pNorth.add(new UMUDecoration(PreferenceManager.color.profile.get(), 40), BorderLayout.NORTH);
        // The cast relies on cvsPane being the CFListCanvas given to the super constructor.
        pNorth.add(((CFListCanvas) cvsPane).cvsSummary, BorderLayout.CENTER);

        getContentPane().add(BorderLayout.NORTH, pNorth);
    }

    @Override
    public final Dimension getPreferredSize()
    {
        return PreferenceManager.gui.sizeListDlgStart.get();
    }
}
