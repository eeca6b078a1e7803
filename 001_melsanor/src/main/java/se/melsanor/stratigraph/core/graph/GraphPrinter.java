package se.melsanor.stratigraph.core.graph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterIOException;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.PaintPreferences;
import se.melsanor.stratigraph.core.datatype.Align;
import se.melsanor.stratigraph.core.graph.cf.CFEdgeNode;
import se.melsanor.stratigraph.core.graph.cf.CFLevel;
import se.melsanor.stratigraph.core.graph.cf.CFNode;
import se.melsanor.stratigraph.core.graph.cf.CFStructureNode;
import se.melsanor.stratigraph.core.plugin.DesignerSignature;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.structure.MatrixSize;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.Message;
import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.Text;
import se.melsanor.stratigraph.core.util.Text.TextFormatConstraints;
import se.melsanor.stratigraph.core.util.Text.TextFormatter;
import se.melsanor.stratigraph.core.util.TextDrawer;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;

/**
 * This class handles all tasks related to printing a stratification graph.
 */
public final class GraphPrinter {

    /**
     * The horizontal space between columns on list pages
     */
    private static final float COLUMN_SEP = 45f;

    /**
     * The page format denoting page orientation (page size)
     */
    private static PageFormat glPageFormat = null;

    /**
     * A job object handling printing tasks
     */
    private static PrinterJob glPrintJob = null;

    /**
     * The padding between indices and mathematical structures
     */
    private static final float ID_SEP = 3f;


    private static final Insets mBody =
            new Insets(0, 0, 0, 0);

    private static final Insets mFooter =
            new Insets(10, 0, 0, 0);

    private static final Insets mHeader =
            new Insets(0, 0, 10, 0);

    private static final Insets mCodim =
            new Insets(12, 0, 3, 0);

    private static final Insets mStructure =
            new Insets(0, 3, 0, 0);


    /**
     * Returns a page format object configured to the current preferences
     */
    private static PageFormat getPageFormat() {
        // The format from the Page Setup dialog is used once and then cleared, so later calls fall
        // back to the printer's default page until the dialog is shown again.
        if (glPageFormat != null) {
            PageFormat pf = glPageFormat;
            glPageFormat = null;
            return pf;
        }
        // Use standard page format
        return getPrinterJob().defaultPage();
    }

    /**
     * Returns the printer job handler, creating it if not already set
     */
    private static PrinterJob getPrinterJob() {
        if (glPrintJob == null) {
            glPrintJob = PrinterJob.getPrinterJob();
        }
        return glPrintJob;
    }

    /**
     * Displays the Page Setup dialog
     */
    public static void showPageSetupDialog() {
        // pageDialog returns the given format unchanged when the user cancels, so a cancelled
        // dialog still stores a usable format.
        glPageFormat = getPrinterJob().pageDialog(getPageFormat());
    }

    /**
     * Displays the Print dialog, and prints if requested
     */
    public static void showPrintDialog(Frame frame, Graph graph) {

        GraphPrinter printer = new GraphPrinter(graph);

        // If the user presses Ok/Print button
        if (printer.printJob.printDialog()) {
            printer.createPrintJob();
            try {
                printer.printJob.print(printer.attr);
            } catch (PrinterAbortException pae) {
                // Aborted printing is not reported
            } catch (PrinterIOException pioe) {
                Application.error(printer.graph.getWindowID(), Message.Interaction.CONFIRM,
                        pioe, "Printer IO Failure", pioe.getCause().toString());
            } catch (PrinterException pe) {
                Application.error(printer.graph.getWindowID(), Message.Interaction.CONFIRM,
                        pe, "Printing Failed", pe.toString());
            } catch (Exception e) {
                Application.error(printer.graph.getWindowID(), Message.Interaction.CONFIRM,
                        e, "Application Failure", e.toString());
            }
        }
    }

    /**
     * Request attribute set used when printing.
     */
    private PrintRequestAttributeSet attr =
            new HashPrintRequestAttributeSet();

    /**
     * This is the height of the foot of all pages
     */
    private float hFoot = 13f;

    /**
     * This is the height of the head on some pages
     */
    private float hHead = 47f;

    /**
     * The stratification graph to print
     */
    private final Graph graph;

    /**
     * Stores the maximum number of indices in labels over levels
     */
    private int maxPerLevel;

    /**
     * This is the page layout for this print job
     */
    private PageFormat pageFormat;


    /**
     * The number of printed pages of the whole print job
     */
    private int nPages;

    /**
     * The number of pages containing the graphical representation
     */
    private int nGraphPages;

    /**
     * Printer job handler
     */
    private final PrinterJob printJob;

    /**
     * Private constructor holding reference to graph component, used through
     * the static method showPrintDialog(..)
     *
     * @param graph
     *        A graph component to be printed
     */
    private GraphPrinter(Graph graph) {
        this.graph = graph;
        this.printJob = getPrinterJob();

        // An empty graph keeps the printer's default job name.
        if (!graph.isEmpty()) {
            // Format print job name
            MatrixSize problemSize = graph.getGraph().getProblemSize();
            printJob.setJobName(graph.getSetupName() + " "
                    + graph.getGraph().getStrata().toString() + " "
                    + problemSize.formatedString());
        }
        // Clear the shared job so the next dialog gets a fresh PrinterJob, while this instance
        // keeps its own reference in printJob.
        glPrintJob = null;
    }

    /**
     * Creates a print job according to the preferences, and orders it to the
     * handler printJob.
     */
    private void createPrintJob() {

        // Check if encapsulated printing is chosen
        if (PreferenceManager.print.printStyle.get().equals(
                PreferenceManager.print.PrintStyle.PRINT_ENCAPSULATED)) {

            pageFormat = new PageFormat();
            Paper paper = new Paper();

            // Get size of the visible graph, i.e. the graph only including
            // visible levels
            Rectangle2D size =
                    graph.getVisibleBounds(pageFormat.getOrientation());

            float width = 0;
            // Resize paper according to level canvas and graph layout
            if (PreferenceManager.print.printLevels.get()) {
                // The level canvas widens the paper only when levels are printed.
                width = PreferenceManager.graph.widthLevelCanvas.get();
            }
            // Check if graph must be resized, i.e. if size is too large
            if (size.getWidth() > 2000 || size.getHeight() > 2000) {
                double mw, mh;
                if (size.getWidth() > size.getHeight()) {
                    double scale = 2000 / size.getWidth();
                    mw = 2000 + width;
                    mh = Math.ceil(scale * size.getHeight());
                } else {
                    double scale = 2000 / size.getHeight();
                    mw = Math.ceil(width + scale * size.getWidth());
                    mh = 2000;
                }
                // The extra 6 units give the 3-unit border that GraphPage insets on each side in
                // encapsulated mode.
                paper.setSize(mw + 6, mh + 6);
                paper.setImageableArea(0, 0, mw + 6, mh + 6);
                pageFormat.setPaper(paper);
            } else {
                double ow = size.getWidth() + width + 6;
                double oh = size.getHeight() + 6;
                // The paper is 30 units taller than its imageable area, which starts at the top.
                paper.setSize(ow, oh + 30);
                paper.setImageableArea(0, 0, ow, oh);
                pageFormat.setPaper(paper);
            }

        } else {
            pageFormat = getPageFormat();
        }

        // pageFormat must be set above before pages are rendered, because the page layout reads
        // it.
        printJob.setPageable(renderPages());

    }

    /**
     * Prints footer for a page with a specified page number.
     *
     * @param g2
     *        A graphics object used to draw
     * @param pFormat
     *        The layout of the page which must conform
     * @param type
     *        The page type label, e.g. "Stratification Graph"
     * @param pageNo
     *        The number of this page
     */
    private void printFooter(Graphics2D g2, PageFormat pFormat, String type,
            int pageNo) {

        // Don't print number if cannot fit (1 page document)
        if (nPages == 1) {
            // nPages is fixed by renderPages before any page prints.
            return;
        }

        float w = (float) pFormat.getImageableWidth() - mFooter.left
                - mFooter.right;
        float x = (float) pFormat.getImageableX() + mFooter.left;
        float y = (float) pFormat.getImageableY()
                + (float) pFormat.getImageableHeight() - mFooter.bottom
                - hFoot;

        // Format page number string
        Font font = PreferenceManager.getPrinterPainter().getFont(
                "font.Text").deriveFont(Font.PLAIN, 10);
        Text pageNoS = new Text(pageNo + " ( of " + nPages + " )");
        TextFormatConstraints cons = new TextFormatConstraints();
        FontRenderContext frc = g2.getFontRenderContext();

        g2.setFont(font);
        TextFormatter pageNoTF = pageNoS.getFormatter(cons, font, frc);
        // The page number is centred horizontally at the bottom of the imageable area, hFoot above
        // its lower edge.
        pageNoTF.draw(g2, x + (w - pageNoTF.getMinWidth()) / 2f, y);
    }

    /**
     * Prints a header for a page with a specified type and page number.
     *
     * @param g2
     *        A graphics object used to draw
     * @param pFormat
     *        The layout of the page which must conform
     * @param type
     *        The page type label, e.g. "Stratification Graph"
     * @param pageNo
     *        The number of this page
     */
    private void printHeader(Graphics2D g2, PageFormat pFormat, String type,
            int pageNo) {

        FontRenderContext frc = g2.getFontRenderContext();

        PaintPreferences painter = PreferenceManager.getPrinterPainter();
        Font font = painter.getFont("font.Text");
        Font smallFont = font.deriveFont(Font.PLAIN, 8);
        Font font1 = font.deriveFont(Font.PLAIN, 12);
        Font font1b = font.deriveFont(Font.BOLD, 12);

        // Setup text format
        Text stratigraph = new Text("StratiGraph");
        Text version = new Text("v" + PreferenceManager.version.toString());
        Text subject = new Text(type);
        Text date = new Text(DateFormat.getDateInstance().format(
                new Date()));
        MatrixSize problemSize = graph.getGraph().getProblemSize();
        SetupSignature setupSig = graph.getGraph().getSetup();
        DesignerSignature[] desSigs = graph.getGraph().getDesignerSignatures();
        Text info = new Text(12);
        if (PreferenceManager.print.printInfo.get()) {
            // Write info data
            info.addWord("Setup: ");
            info.addTab();
            info.addWord(setupSig.getName() + " v" + setupSig.getVersion().toString());
            info.addLineBreak();
            info.addWord("Notation: ");
            info.addTab();
            info.addWord(PreferenceManager.local(graph.getWindowID()).graph.notation.get().getLabel());
            info.addLineBreak();
            info.addWord("Designer: ");
            for (DesignerSignature ds : desSigs) {
                info.addTab();
                info.addWord(ds.getName() + " v" + ds.getVersion().toString());
                info.addLineBreak();
            }
        }
        // Format notation and problem size string
        StringBuilder graphTitle = new StringBuilder();
        graphTitle.append(graph.getSetupName());
        String expansion = graph.getGraph().getExpander().getLabel();
        // No expansion label means no extra space in the title.
        if (!expansion.isEmpty()) {
            graphTitle.append(' ');
            graphTitle.append(expansion);
        }
        graphTitle.append(' ');
        graphTitle.append(graph.getGraph().getExpander().getStrata().toString());
        graphTitle.append(" (");
        graphTitle.append(problemSize.formatedString());
        graphTitle.append(")");
        Text formulaString = new Text(graphTitle.toString());

        g2.setColor(Color.BLACK);
        TextFormatConstraints cons = new TextFormatConstraints();
        float w = (float) pFormat.getImageableWidth() - mHeader.left
                - mHeader.right;
        float x = (float) pFormat.getImageableX() + mHeader.left;
        float y = (float) pFormat.getImageableY() + mHeader.top;

        // Format stratigraph and version
        float yoffset = 0;
        float xoffset = 0;
        g2.setFont(font1b);
        TextFormatter sgtf = stratigraph.getFormatter(cons, font1b, frc);
        sgtf.draw(g2, x + xoffset, y + yoffset);
        // The version follows the program name on the same line, 6 units to its right.
        xoffset = sgtf.getMinWidth() + 6;
        g2.setFont(font1);
        TextFormatter verf = version.getFormatter(cons, font1, frc);
        verf.draw(g2, x + xoffset, y + yoffset);

        // Format page type
        xoffset = 0;
        g2.setFont(font1b);
        TextFormatter subjf = subject.getFormatter(cons, font1b, frc);
        // Page type, title and date are right-aligned on the header width.
        subjf.draw(g2, x + (w - subjf.getMinWidth()), y + yoffset);
        yoffset += subjf.getLineDistance();

        // Format notation and problem size string
        xoffset = 0;
        g2.setFont(smallFont);
        TextFormatter fsf = formulaString.getFormatter(cons, smallFont, frc);
        fsf.draw(g2, x + (w - fsf.getMinWidth()), y + yoffset);
        // Two line distances leave a blank line. The date and the info block then start on the
        // same row.
        yoffset += 2 * fsf.getLineDistance();

        // Format date
        xoffset = 0;
        TextFormatter datef = date.getFormatter(cons, smallFont, frc);
        datef.draw(g2, x + (w - datef.getMinWidth()), y + yoffset);

        // Format additional information
        xoffset = 0;
        TextFormatter inff = info.getFormatter(cons, smallFont, frc);
        inff.draw(g2, x + xoffset, y + yoffset);

        // Header height is given by the taller of date and additional information
        if (datef.getMinHeight() >= inff.getMinHeight()) {
            // hHead is updated here. renderListPages calls this on a scratch image before
            // laying out, so its page height uses the real header height.
            hHead = yoffset + datef.getMinHeight();
        } else {
            hHead = yoffset + inff.getMinHeight();
        }
    }

    /**
     * Renders a page using the current page format.
     */
    private Printable renderGraphPage() {
        // The whole graph always goes on exactly one page.
        nGraphPages = 1;
        return new GraphPage();
    }

    /**
     * Walks thru the graph data and generates a collection of printable pages,
     * paginating if necessary, according to the preferences.
     */
    private Iterable<Printable> renderListPages() {

        List<Printable> pages = new LinkedList<Printable>();
        ListPage page = new ListPage();
        pages.add(page);

        // Format data strings
        FontRenderContext frc = ResourceFetcher.getScreenFontRenderContext();
        PaintPreferences painter = PreferenceManager.getPrinterPainter();
        Font font = painter.getFont("font.Math").deriveFont(10f);
        Font font1 = painter.getFont("font.Header").deriveFont(12f);

        List<TextFormatterDrawer> delayedAdd = new LinkedList<TextFormatterDrawer>();
        TextFormatterDrawer lastHeader = null;

        // Body height left for one column of a list page. It uses the same header, footer and body
        // insets that ListPage.print adds before drawing, so item y values are relative to the
        // body top.
        Graphics2D hg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        printHeader(hg, pageFormat, "Structure Information", 1);
        hg.dispose();
        float wpp = (float) pageFormat.getImageableHeight()
                - hHead - mHeader.top - mHeader.bottom
                - hFoot - mFooter.top - mFooter.bottom
                - mBody.top - mBody.bottom;
        float h;

        float x = 0;
        float y = 0;

        /* Column index */
        int col = 1;

        // Calculate number of columns, taking all space into account
        double width = pageFormat.getImageableWidth();
        // Each column is counted as 210 wide including one separator, with the extra COLUMN_SEP
        // covering the last column that has none. Example: width 468 gives floor(513 / 210) = 2
        // columns, each (468 - 45) / 2 = 211.5 wide.
        int nCols = (int) Math.floor((width + COLUMN_SEP
                - mBody.left - mBody.right) / 210);
        float colWidth = 0;
        colWidth = (float)((width -  mBody.left - mBody.right 
                - (nCols - 1)* COLUMN_SEP) / nCols);

        // Get max number of digits per level
        maxPerLevel = 0;
        for (CFLevel level : graph.getGraph().getDownwardLevels()) {
            // Get number of nodes in level
            int v = 0;
            for (CFNode node : level.getNodes()) {
                if (node instanceof CFEdgeNode) {
                    continue;
                }
                v++;
            }
            // Example: v = 99 gives ceil(1.996) + 1 = 3, and v = 100 gives 2 + 1 = 3, so the
            // result is one more than the digit count unless v is a power of ten.
            double lg10 = Math.log10(v);
            // TODO: Why add 1?
            maxPerLevel = Math.max(maxPerLevel, ((int) Math.ceil(lg10)) + 1);
        }

        // Calculate width for index x.xx
        StructureDrawer.wID = (float) font.getStringBounds(":", frc).getWidth()
                        + maxPerLevel * (float) font.getStringBounds("0", frc).getWidth();

        for (CFLevel level : graph.getGraph().getDownwardLevels()) {

            TextFormatterDrawer lcodim = new CodimHeaderDrawer(
                    new Text("Codimension " + level.level));
            lastHeader = lcodim;
            // Height of the codimension header, placed above the first
            // structure of the level
            float hCodim = lcodim.format(font1, frc, colWidth - mCodim.left + mCodim.right) 
                    + mCodim.bottom;

            // Height to be added to the first structure of the level
            float hPending = hCodim;

            for (CFNode node : level.getNodes()) {
                // Is it an edge level? Since nodes above lower levels are
                // returned, we must check each node in graph
                if (node instanceof CFEdgeNode) {
                    continue;
                }

                // Lines of a structure are held back until its column and y position are known,
                // then added together below.
                delayedAdd.clear();

                // Print math name
                int index = ((CFStructureNode) node).getIndex();
                TextFormatterDrawer lname = new StructureDrawer(
                        node.getMathString(), index);
                h = hPending;
                // New row
                h += lname.format(font, frc, colWidth
                        - mStructure.left - mStructure.right);
                // Only the first structure of a level has hCodim > 0 here. hCodim is zeroed once
                // the header has been placed.
                h += hCodim > 0 ? mStructure.top : 0;
                delayedAdd.add(lname);

                // Print data

                if (PreferenceManager.print.printGraphData.get()) {
                    for (GraphContainer container : node.getDataContainers()) {
                        TextFormatterDrawer graphics = container.getGraphics();

                        h += graphics.format(font, frc, colWidth
                                - mStructure.left - mStructure.right 
                                - StructureDrawer.getIDWidth());

                        delayedAdd.add(graphics);
                    }
                }

                // Have we reached end of page?
                if (y + (h + (y > 0 ? (lastHeader == lcodim 
                		                   ? mCodim.top : mStructure.top) : 0)) > wpp) {
                    x += colWidth + COLUMN_SEP;
                    y = 0;
                    col++;
                }
                // Past the last column, start a new page at its first column.
                if (col > nCols) {
                    col = 1;
                    y = 0;
                    x = 0;
                    // New page:
                    page = new ListPage();
                    pages.add(page);
                }

                // First structure of the level? Put codimension header here!
                if (lastHeader == lcodim) {
                    y += y > 0 ? mCodim.top : 0;
                    GraphicsItem gi = new GraphicsItem(lcodim);
                    gi.set(font1, Align.LEFT,
                            x + mCodim.left, y);
                    page.add(gi);
                    y += hCodim;
                    lastHeader = null;
                    hCodim = 0;
                }

                // Add lines
                y += (y > 0 ? mStructure.top : 0);
                for (TextFormatterDrawer g : delayedAdd) {
                    GraphicsItem gi = new GraphicsItem(g);
                    gi.set(font, Align.LEFT,
                            x + mStructure.left + StructureDrawer.getIDWidth(), y);
                    page.add(gi);
                    // Advance by the laid-out height of each line, which is set by the earlier
                    // format call.
                    y += g.getSize().getHeight();
                }
                y += mStructure.bottom;
                hPending = 0;

            }
        }

        return pages;
    }

    /**
     * Sets up the header and footer, and renders the graph on the first
     * printable page.
     */
    private Pageable renderPages() {
        Book bk = new Book();
        // The graph page is always the first page of the book.
        bk.append(renderGraphPage(), pageFormat, 1);

        // Add the rest only if printable style is not encapsulated
        if (PreferenceManager.print.printGraphData.get()) {
            if (!PreferenceManager.print.printStyle.get().equals(
                    PreferenceManager.print.PrintStyle.PRINT_ENCAPSULATED)) {
                for (Printable pp : renderListPages()) {
                    bk.append(pp, pageFormat, 1);
                }
            }
        }
        // nPages must be set before printing starts, since printFooter and ListPage.print read it.
        nPages = bk.getNumberOfPages();
        return bk;
    }

    private static class CodimHeaderDrawer extends TextDrawer {

		public CodimHeaderDrawer(Text text) {
			super(text);
		}

    }

    /**
     * Printable object handling printing of the stratification graph.
     */
    private class GraphPage implements Printable {

        /**
         * {@inheritDoc}
         */
        @Override
        public int print(Graphics g, PageFormat pf, int page) throws PrinterException {

            // invalid page?
            if (page < 0 | page >= nGraphPages) {
                return Printable.NO_SUCH_PAGE;
            }

            Graphics2D g2d = (Graphics2D) g;
            // The graph is always laid out with this job's pageFormat, not the format passed in.
            pf = pageFormat;

            Rectangle2D layoutSize =
                    graph.getVisibleBounds(pf.getOrientation());

            double width = 0;
            // Get part of the paper to be used for level canvas
            if (PreferenceManager.print.printLevels.get()) {
                // The extra 5 units separate the level canvas from the graph.
                width = PreferenceManager.graph.widthLevelCanvas.get() + 5;
            }

            Rectangle2D printBox;
            // Scale of the graph shapes
            double scale;
            // Scale of the graphics while drawing levels
            double sy;
            double shiftV;
            double shiftH;
            // Scale of the level shapes
            double sy2;

            // Check if encapsulated printing is chosen
            if (PreferenceManager.print.printStyle.get()
                    .equals(PreferenceManager.print.PrintStyle.PRINT_ENCAPSULATED)) {

                // Box of the printable paper; real size
                printBox = new Rectangle2D.Double(
                        pageFormat.getImageableX() + 3,
                        pageFormat.getImageableY() + 3,
                        pageFormat.getImageableWidth() - 6,
                        pageFormat.getImageableHeight() - 6);

                // Scale factor of the graph
                sy = Math.min(Math.min(
                        printBox.getHeight() / layoutSize.getHeight(),
                        (printBox.getWidth() - width)
                                / layoutSize.getWidth()),
                        1);
                scale = sy;

                // Centre the graph horizontally in the space right of the level canvas. Its top is
                // aligned to the top of the box.
                shiftH = printBox.getX() + width
                        - layoutSize.getX() * sy
                        + (printBox.getWidth() - width - layoutSize.getWidth()
                                * sy) / 2;
                shiftV = printBox.getY()
                        - layoutSize.getY() * sy;
                sy2 = 1;
            } else {
                // Draw page header/footer
                printHeader(g2d, pageFormat, "Stratification Graph", page + 1);
                printFooter(g2d, pageFormat, "Stratification Graph", page + 1);

                // Box of the printable paper; real size
                printBox = new Rectangle2D.Double(
                        pageFormat.getImageableX() + mBody.left,
                        pageFormat.getImageableY() + hHead 
                                + mHeader.top + mHeader.bottom
                                + mBody.top,
                        pageFormat.getImageableWidth() - mBody.left - mBody.right,
                        pageFormat.getImageableHeight() 
                                - hHead - mHeader.top - mHeader.bottom 
                                - hFoot - mFooter.top - mFooter.bottom
                                - mBody.top - mBody.bottom);

                // Scale factor of the graph
                sy2 = Math.min(
                        printBox.getHeight() / layoutSize.getHeight(),
                        (printBox.getWidth() - width) / layoutSize.getWidth());

                // Paged output is never drawn above half size. Example: a 600-high box and an
                // 800-high layout give 0.75, which is capped to 0.5.
                sy2 = Math.min(sy2, 0.5);
                scale = sy2;
                sy = 1;

                shiftH = printBox.getX() + width
                        - layoutSize.getX() * sy2
                        + (printBox.getWidth() - width
                        - layoutSize.getWidth()* sy2) / 2;
                shiftV = printBox.getY()
                        - layoutSize.getY() * sy2;
            }

            // Calculate transformation matrix from real size to page size
            AffineTransform at = new AffineTransform();

            at.translate(shiftH, shiftV);
            at.scale(scale, scale);

            // Draw graph
            graph.drawGraphShapes(g2d, PreferenceManager.getPrinterPainter(),
                                  at, layoutSize);

            // Draw a red box around graph
            if (PreferenceManager.showBoundingBox.get()) {
            	g2d.setColor(Color.RED);
            	int h = (int) layoutSize.getHeight() - 3;
            	g2d.drawRect(3, 3, (int)(layoutSize.getWidth() + width) - 3, h);
            	g2d.setColor(Color.BLACK);
			}
            // Draw levels!
            if (PreferenceManager.print.printLevels.get()) {
                double shiftH2 = printBox.getX();
                double shiftV2 = printBox.getY()
                        - layoutSize.getY() * scale;

                AffineTransform at2 = new AffineTransform();
                // Level shapes are drawn after g2d has been scaled by sy, so the translation is
                // divided by sy to land at printBox in page units. Encapsulated mode has sy =
                // scale and sy2 = 1; paged mode has sy = 1 and sy2 = scale. Either way levels get
                // the same overall scale as the graph. drawLevelShapes uses only the vertical part
                // of at2, so the horizontal shift goes to g2d.
                at2.translate(0, shiftV2 * 1.0 / sy);
                at2.scale(sy2, sy2);

                g2d.translate(shiftH2, 0);
                g2d.scale(sy, sy);
                graph.drawLevelShapes(g2d, PreferenceManager.getPrinterPainter(),
                                      at2, layoutSize);
                // Undo the sy scaling and the shift so later drawing on g2d is unaffected.
                g2d.scale(1.0 / sy, 1.0 / sy);
                g2d.translate(-shiftH2, 0);
            }

            return PAGE_EXISTS;
        }
    }

    private static final class GraphicsItem {
        final TextFormatterDrawer graphics;
        float x, y;
        Align align;
        Font font;

        public GraphicsItem(TextFormatterDrawer g) {
            this.graphics = g;
        }

        /**
         * Item coordinates are relative to the body origin of the page given by x and y.
         */
        public void draw(Graphics2D g, float x, float y) {
            g.setFont(font);
            graphics.draw(g, x + this.x, y + this.y);
        }

        public void set(Font font, Align align, float x, float y) {
        	this.font = font; this.x = x; this.y = y; this.align = align;
        }
    }
    
    private final class ListPage implements Printable {

        List<GraphicsItem> list = new LinkedList<GraphicsItem>();

        public void add(GraphicsItem item) {
            list.add(item);
        }

        @Override
        public int print(Graphics g, PageFormat pf, int pageNo) 
        		throws PrinterException {

            // Invalid page or no data
            if (list.isEmpty() 
                    | pageNo < nGraphPages 
                    | pageNo > (nPages - nGraphPages)) {
                return Printable.NO_SUCH_PAGE;
            }

            Graphics2D g2d = (Graphics2D) g;

            float x = (float) pf.getImageableX();
            float y = (float) pf.getImageableY();

            // only print header/footer if style is not encapsulated
            if (!PreferenceManager.print.printStyle.get()
                    .equals(PreferenceManager.print.PrintStyle.PRINT_ENCAPSULATED)) {
                // Draw page header/footer
                printHeader(
                        g2d,
                        pf,
                        "Structure Information",
                        pageNo + 1);
                printFooter(
                        g2d,
                        pf,
                        "Structure Information",
                        pageNo + 1);

                // The same offset as in the height calculation of renderListPages, so items stay
                // inside the body.
                y += hHead + mHeader.top + mHeader.bottom + mBody.top;
                x += mBody.left;
            }

            g.setColor(Color.black);

            for (GraphicsItem g1 : list) {
                g1.draw(g2d, x, y);
            }
            return PAGE_EXISTS;
        }
    }

    private static class StructureDrawer extends TextDrawer {

        static float wID = 0;

        /**
         * Width reserved left of each formula for its index plus padding.
         */
        public static float getIDWidth() {
			return wID + ID_SEP;
		}

		// Index
        private TextFormatter fID;
        private Text tID;

        public StructureDrawer(Text mathFormulae, int index) {
			super(mathFormulae);
            tID = new Text(String.format("%d:", index));
        }

        @Override
        public void draw(Graphics2D g, float x, float y) {
        	super.draw(g, x, y);
            
            // Math ID
            
            if (fID != null) {
	            FontMetrics fm = g.getFontMetrics();
	            // The index is right-aligned so it ends ID_SEP left of the formula. It uses the
	            // current font's metrics, which GraphicsItem.draw sets just before.
	            float x1 = x - ID_SEP - fm.stringWidth(tID.toString());
	            fID.draw(g, x1, y);
            }
        	
        }

		@Override
		public float format(Font font, FontRenderContext frc, float width) {
			
			// With no text the drawer takes no vertical space.
			float mh = 0;
	        if (text != null) {
	            // The formula wraps within the width left after the index column.
	            float w = width - getIDWidth();
	            
	            // Get the format for the math formulae
	        
	            TextFormatConstraints cons = new TextFormatConstraints(w);
	            ftext = text.getFormatter(cons, font, frc);
	            
	            // Get the format for the index
	            cons = new TextFormatConstraints();
	            fID = tID.getFormatter(cons, font, frc);
	            
	            // Only the formula height is returned. The index is drawn on the formula's first
	            // line and adds no height.
	            mh = ftext.getMinHeight();
	        }
			return mh;
		}
        
    }
    
}
