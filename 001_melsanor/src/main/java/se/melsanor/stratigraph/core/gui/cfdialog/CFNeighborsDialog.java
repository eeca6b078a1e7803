/*
 * Builds the cover-structures dialog around a new CFNeighborsCanvas for the parent frame's window
 * and passes the showNeighborsWin preference to CFDialog. It adds a decoration strip at the top
 * with a 5-pixel vertical gap and takes its preferred size from the preferences.
 */
package se.melsanor.stratigraph.core.gui.cfdialog;

import java.awt.BorderLayout;
import java.awt.Dimension;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.gui.components.UMUDecoration;
import se.melsanor.stratigraph.core.util.ApplicationFrame;

/**
 * A dialog window displaying all covering relations to and from the selected
 * structure.
 **/
public final class CFNeighborsDialog extends CFDialog
{
  private static final long serialVersionUID = 4219079002266332972L;

  public CFNeighborsDialog(final ApplicationFrame parent)
  {
    super(new CFNeighborsCanvas(parent.getId()), parent,
        "Cover structures", PreferenceManager.local(parent.getId()).showNeighborsWin);

    // The NORTH constraint and the cast that follows both require the content pane's layout to be
    // a BorderLayout.
    getContentPane().add(BorderLayout.NORTH, new UMUDecoration(PreferenceManager.color.profile.get(), 40));
    ((BorderLayout) super.getContentPane().getLayout()).setVgap(5);
  }

  @Override
  public final Dimension getPreferredSize()
  {
    return PreferenceManager.gui.sizeNeighborsDlgStart.get();
  }
}
