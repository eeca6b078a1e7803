/*
 * Paints the node and edge counts as two labelled lines, centred vertically, with both numbers
 * aligned in one column; setEdges and setNodes store a count and request a repaint.
 */
package se.melsanor.stratigraph.core.gui.cfdialog;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;

import se.melsanor.stratigraph.core.PreferenceManager;

final class SummaryCanvas extends JPanel
{
  private static final long serialVersionUID = -7827458836462631236L;

  private int nEdges = 0;
  private int nNodes = 0;

  SummaryCanvas()
  {
    setOpaque(true);
    setForeground(PreferenceManager.color.text.get());
    setFont(PreferenceManager.font.normal);
  }

  @Override
  public Dimension getMinimumSize()
  {
    // A fixed 100 by 40 pixels, also used as the preferred size.
    return new Dimension(100, 40);
  }

  @Override
  public Dimension getPreferredSize()
  {
    return getMinimumSize();
  }

  @Override
  public void paintComponent(final Graphics g)
  {
    super.paintComponent(g);

    final Dimension dim = getSize();

    final FontMetrics fontMetrics = g.getFontMetrics();
    final int line_spacing = fontMetrics.getHeight();
    final int value_offset = Math.max(fontMetrics.stringWidth("Number of nodes: "),
                                fontMetrics.stringWidth("Number of edges: "));

    final int text_x = 4 + 9;

    final int block_height = 2 * line_spacing + 0;
    // Centres the two-line block and converts to a baseline; with height 40, line height 15 and
    // descent 3, the first baseline is (40 - 30) / 2 + 15 - 3 = 17 and the second is 32.
    int text_y = (dim.height - block_height) / 2 + line_spacing - fontMetrics.getDescent();

    g.drawString("Number of nodes: ", text_x, text_y);
    g.drawString(Integer.toString(nNodes), text_x + value_offset, text_y);

    text_y += line_spacing + 0;

    g.drawString("Number of edges: ", text_x, text_y);
    g.drawString(Integer.toString(nEdges), text_x + value_offset, text_y);
  }

  public void setEdges(final int nEdges)
  {
    this.nEdges = nEdges;
    repaint();
  }

  public void setNodes(final int nNodes)
  {
    this.nNodes = nNodes;
    repaint();
  }
}
