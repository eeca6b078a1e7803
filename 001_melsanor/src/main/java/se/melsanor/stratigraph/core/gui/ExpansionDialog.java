/*
 * Shows a modeless dialog with three live counters (nodes, edges, levels) for a running expansion
 * and records whether the user asked to stop. The expanding code pushes progress in by calling
 * update with an ExpansionMonitor, and polls abort() to learn whether to stop. The Abort button
 * and closing the window both set the same flag.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.melsanor.stratigraph.core.graph.ExpansionMonitor;

final class ExpansionDialog
extends JDialog
implements ActionListener, WindowListener {
  
  private static final long serialVersionUID = 1L;
  
  JLabel nodes;
  JLabel edges;
  JLabel levels;

  JButton bcancel;

  /**
   * Set by either the Abort button or window closing; nothing in this class clears it, so once
   * true it stays true for this dialog instance.
   */
  private boolean abort = false;

  public ExpansionDialog(Frame frame) {
    // The false argument makes the dialog modeless, so the owner frame stays usable while the
    // counters update.
    super(frame, "Expansion", false);

    JPanel p = new JPanel();
    p.setLocation(2, 2);
    p.setLayout(new GridLayout(5,2));
    
    p.add(new JLabel("  Nodes"));
    this.nodes = new JLabel();
    p.add(this.nodes);
    
    p.add(new JLabel("  Edges"));
    this.edges = new JLabel();
    p.add(this.edges);
    
    p.add(new JLabel("  Levels"));
    this.levels = new JLabel();
    p.add(this.levels);

    bcancel = new JButton("Abort");
    bcancel.addActionListener(this);
    bcancel.setHorizontalAlignment(SwingConstants.CENTER);
    p.add(bcancel);

    add(p);
    // Closing the dialog from its decorations aborts the expansion, as Abort does.
    addWindowListener(this);
    validate();
  }

  /**
   * Only reports the flag; stopping the work is left to the caller that polls it.
   */
  public boolean abort() { return this.abort; }
  
  // ActionListener -------------------------

  @Override
  public void actionPerformed(ActionEvent aev) {
    this.abort = true;
  }
  
  /**
   * Copies the monitor's three counts into the labels as decimal text, then repaints each label.
   */
  public void update(ExpansionMonitor monitor) {
    this.nodes.setText(String.valueOf(monitor.getNodes()));
    this.edges.setText(String.valueOf(monitor.getEdges()));
    this.levels.setText(String.valueOf(monitor.getLevels()));
    this.nodes.repaint();
    this.edges.repaint();
    this.levels.repaint();
  }

  // WindowListener -------------------------

  @Override
  public void windowActivated(WindowEvent we) {}
  @Override
  public void windowClosed(WindowEvent we) {}
  @Override
  public void windowClosing(WindowEvent we) { this.abort = true; }
  @Override
  public void windowDeactivated(WindowEvent we) {}
  @Override
  public void windowDeiconified(WindowEvent we) {}
  @Override
  public void windowIconified(WindowEvent we) {}
  @Override
  public void windowOpened(WindowEvent we) {}

}
