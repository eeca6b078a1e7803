/*
 * Shows a modeless help window for an SGX document, with page titles listed on the left and the
 * selected page rendered on the right inside a scroll pane. Every constructor ends in the one
 * taking a parsed SGXDocument. Pages are numbered from 1 and list indices from 0, so each crossing
 * adds or subtracts one. Selecting a title tells HelpPane which page to paint. Resizing or
 * scrolling the viewport reformats the document to the visible width, which sets the page height
 * and so the scroll range. updateHelp swaps in a newly parsed document and keeps the current page
 * number.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.gui.components.UMUDecoration;
import se.melsanor.stratigraph.core.sgx.SGXDocument;
import se.melsanor.stratigraph.core.sgx.SGXDocumentParser;
import se.melsanor.stratigraph.core.util.FrameLocator;

public final class HelpDialog extends JDialog {
  
  private static final long serialVersionUID = 1L;

  private final Dimension size = new Dimension(500, 500);

  private static final String defaultHelpDoc = "se/melsanor/stratigraph/lib/documents/quick-help.xml";
  
  private final HelpPane helpPane;
  private final JViewport scrollViewport;
  private final JList<String> itemsList;
  
  private SGXDocument sgxDocument;

  public HelpDialog(Window window) {
    this(window, defaultHelpDoc, 1);
  }

  public HelpDialog(Window window, int page) {
    this(window, defaultHelpDoc, page);
  }

  public HelpDialog(Window window, String location) {
    this(window, SGXDocumentParser.parse(location), 1);
  }

  public HelpDialog(Window window, String location, int page) {
    this(window, SGXDocumentParser.parse(location), page);
  }

  public HelpDialog(Window window, SGXDocument sgxDocument, int page) {
    super(window);
    // An empty document title falls back to the fixed "StratiGraph Help".
    if( sgxDocument.getTitle().isEmpty() ) {
      setTitle("StratiGraph Help");
    } else {
      setTitle(sgxDocument.getTitle());
    }
    setModalityType(Dialog.ModalityType.MODELESS);
    setBackground(PreferenceManager.color.border.get());

    this.sgxDocument = sgxDocument;

    getContentPane().setLayout(new BorderLayout());
    UMUDecoration p = new UMUDecoration(PreferenceManager.color.profile.get(), 40);
    getContentPane().add(p, BorderLayout.NORTH);

    itemsList = new JList<String>(sgxDocument.getPageTitles());
    itemsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    itemsList.setLayoutOrientation(JList.VERTICAL);
    itemsList.setBorder(new EmptyBorder(5, 3, 0, 10));
    itemsList.setFont(itemsList.getFont().deriveFont(itemsList.getFont().getStyle() | Font.BOLD));
    // Page 1 selects index 0. The selection is made before the listener is added, and while
    // helpPane is still unset, so this first selection triggers no page change; helpPane gets its
    // starting page from setDocument instead.
    itemsList.setSelectedIndex(page - 1);
    itemsList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent event) {
        // Skips intermediate events while a selection is still changing, so the page switches once
        // per final choice.
        if( !event.getValueIsAdjusting() ) {
          final int select = itemsList.getSelectedIndex() + 1;
          // A cleared selection gives index -1, so select is 0 and the event is ignored, as
          // happens when updateHelp replaces the list data.
          if( select > 0 ) {
            helpPane.setPage(select);
            helpPane.revalidate();
            // Scrolls back to the top so each newly chosen page starts at its beginning.
            scrollViewport.setViewPosition(new Point(0, 0));
            repaint();
          }
        }
      }
    });

    final JScrollPane listPane = new JScrollPane(itemsList);
    listPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    listPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    helpPane = new HelpPane();
    helpPane.setDocument(this.sgxDocument, page);

    JScrollPane helpScroll = new JScrollPane(helpPane);
    helpScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    helpScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    helpScroll.setBackground(PreferenceManager.color.window.get());
    helpScroll.setPreferredSize(this.size);
    scrollViewport = helpScroll.getViewport();
    // The viewport fires on both resize and scroll. Each time, the document is reformatted to the
    // visible width, and the pane is revalidated so its preferred height, and thus the scrollbar,
    // follows the new layout.
    scrollViewport.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent event) {
        Dimension extentSize = ((JViewport) event.getSource()).getExtentSize();
        helpPane.reformatPage(extentSize);
        helpPane.revalidate();
      }
    });

    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listPane, helpScroll);
    split.setDividerSize(3);
    getContentPane().add(split, BorderLayout.CENTER);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent event) {
        setVisible(false);
        dispose();
      }
    });

    pack();
    validate();
    // Runs after pack so the dialog's final size is known when it is centred on its owner.
    FrameLocator.center(this, getOwner());
  }
  
  public void updateHelp(String location) {
    if( this.sgxDocument == null ) {
      return;
    }
    // Remembers the 1-based page before setListData clears the selection, so the same page number
    // can be reselected in the new document.
    final int page = itemsList.getSelectedIndex() + 1; // save state
    this.sgxDocument = SGXDocumentParser.parse(location); // replace current help document
    itemsList.setListData(sgxDocument.getPageTitles());
    itemsList.setSelectedIndex(page - 1);
    helpPane.setDocument(sgxDocument, page);
    // Lays the new document out at the current visible width without waiting for a viewport change
    // event.
    helpPane.reformatPage(scrollViewport.getExtentSize());
    revalidate();
  }

  public void setPage(int page) {
    // Takes a 1-based page; the list listener then forwards it to the pane.
    itemsList.setSelectedIndex(page - 1);
  }

  /**
   * Matches titles case-insensitively. The last match wins, and no match selects the first page.
   * For example, titles {"Intro","Keys","keys"} and "KEYS" give index 2. Here page holds a 0-based
   * index, unlike setPage(int).
   */
  public void setPage(String pageTitle) {
    int page = 0;
    final String[] titles = sgxDocument.getPageTitles();
    for(int i = 0; i < titles.length; i++) {
      if( titles[i].equalsIgnoreCase(pageTitle) ) {
        page = i;
      }
    }
    itemsList.setSelectedIndex(page);
  }

  /**
   * Paints one page of the document at the origin and reports that page's size as its preferred
   * size, which the enclosing scroll pane uses for its range.
   */
  private final class HelpPane extends JPanel {

    private static final long serialVersionUID = 1L;
    
    private SGXDocument document;
    private int page;

    public HelpPane() {
      setBackground(PreferenceManager.color.window.get());
      setForeground(PreferenceManager.color.text.get());
      setBorder(new EmptyBorder(0, 0, 0, 0));
    }

    public void setDocument(SGXDocument document, int page) {
      // Passing the same document object again is ignored, which keeps the current page and
      // insets.
      if( this.document == document ) {
        return;
      }
      this.document = document;
      this.page = page;
      this.document.setPageInsets(new Insets(20, 20, 20, 20));
    }

    public void setPage(int page) {
      this.page = page;
    }

    @Override
    public void paintComponent(Graphics g) {
      super.paintComponent(g);
      // Draws on a copy so the rendering hints stay off the shared Graphics; the finally block
      // disposes the copy even if printing throws.
      final Graphics2D g2 = (Graphics2D) g.create();
      PreferenceManager.setRenderingHints(g2);
      try {
        document.getPage(page).print(g2, 0, 0);
      } finally {
        g2.dispose();
      }
    }

    public void reformatPage(Dimension size) {
      document.format(size.width);
    }

    @Override
    public Dimension getPreferredSize() {
      // Width comes from the document for this page, and the page height is truncated to int.
      return new Dimension(document.getWidth(page), (int) document.getPage(page).getHeight());
    }
  }

}
