/*
 * Splits the window into a card panel on the left and graph options on the right. The card panel
 * shows a logo at start and switches to the graph view when the graph reports graphCleared. The
 * options side is shown or hidden to follow the showGraphSettings preference, both at start and on
 * every later change, and the divider position is saved on hide and restored on show. Graph
 * request listeners are registered with both the graph panel and the options panel.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.CardLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import se.melsanor.stratigraph.core.GraphManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.OptionEvent;
import se.melsanor.stratigraph.core.conf.OptionListener;
import se.melsanor.stratigraph.core.graph.Graph;
import se.melsanor.stratigraph.core.graph.GraphDisplayAdapter;
import se.melsanor.stratigraph.core.graph.GraphRequestListener;
import se.melsanor.stratigraph.core.graph.GraphRequestProducer;
import se.melsanor.stratigraph.core.util.WindowID;

/** Panel element of the StratiGraph GUI responsible for visualisation
 *  of the analyzed graph. */
public final class MainPanel extends JSplitPane implements GraphRequestProducer {

  /**
   * Card names used both when adding panels to mainPanel and when choosing which one CardLayout
   * shows.
   */
  final static String LOGO = "logo";
  final static String GRAPH = "graph";

  final GraphPanel gPanel;
  final OptionsPanel graphPrefsPanel;

  final JPanel mainPanel;
  final CardLayout mainPanelLayout;
  
  /**
   * Divider position remembered while the options panel is hidden, restored when it is shown
   * again.
   */
  int dividerLoc;

  private static final long serialVersionUID = -5857238616214581791L;

  public MainPanel(WindowID windowId) {
    Graph graph = GraphManager.local(windowId);

    setOpaque(true);
    setBackground(PreferenceManager.color.control.get());
    setForeground(PreferenceManager.color.text.get());

    mainPanelLayout = new CardLayout();
    mainPanel = new JPanel(mainPanelLayout);
    mainPanel.setBorder(BorderFactory.createLoweredBevelBorder());

    LogoPanel logoPanel = new LogoPanel();
    gPanel = new GraphPanel(windowId);
    mainPanel.add(logoPanel, LOGO);
    mainPanel.add(gPanel, GRAPH);

    graphPrefsPanel = new OptionsPanel(windowId);
    graphPrefsPanel.setBorder(BorderFactory.createLineBorder(
        PreferenceManager.color.border.get(), 1));

    setRightComponent(graphPrefsPanel);
    setLeftComponent(mainPanel);

    // A weight of 1.0 gives all extra width from resizing to the left, graph side.
    setResizeWeight(1.0);

    // Total width minus the right inset, the divider and the options panel's preferred width. For
    // example, 800 - 0 - 3 - 200 = 597 leaves the options panel its preferred width.
    dividerLoc = getSize().width - getInsets().right - getDividerSize() -
        graphPrefsPanel.getPreferredSize().width;
    setDividerLocation(dividerLoc);

    Dimension d = new Dimension(50, 200);
    // Both sides get a 50 by 200 minimum, which limits how far the divider can be dragged.
    mainPanel.setMinimumSize(d);
    graphPrefsPanel.setMinimumSize(d);

    showPanel(LOGO);
    setShowGraphSettings(PreferenceManager.gui.showGraphSettings.get().booleanValue());
    PreferenceManager.gui.showGraphSettings.addOptionListener(new OptionListener() {
      @Override
      public void optionChanged(OptionEvent evt) {
        setShowGraphSettings(PreferenceManager.gui.showGraphSettings.get().booleanValue());
      }
    });

    // This is the only place that leaves the logo card; nothing here switches back to it.
    graph.addGraphDisplayListener(new GraphDisplayAdapter() {
      @Override
      public void graphCleared() {
        showPanel(GRAPH);
      }
    });
    validate();
  }

  public GraphPanel getGraphPanel() {
    return gPanel;
  }

  @Override
  public void addGraphRequestListener(GraphRequestListener listener) {
    gPanel.addGraphRequestListener(listener);
    graphPrefsPanel.addGraphRequestListener(listener);
  }

  @Override
  public void removeGraphRequestListener(GraphRequestListener listener) {
    gPanel.removeGraphRequestListener(listener);
    graphPrefsPanel.removeGraphRequestListener(listener);
  }

  private void setShowGraphSettings(boolean show) {
    graphPrefsPanel.setVisible(show);
    if( show ) {
      setDividerLocation(dividerLoc);
    } else {
      // Saves the current position on hide so the next show restores it.
      dividerLoc = getDividerLocation();
    }
  }

  private void showPanel(String panel) {
    mainPanelLayout.show(mainPanel, panel);
    validate();
    // Repaints the graph panel after the card switch so it draws at its new size.
    gPanel.repaint();
  }

}
