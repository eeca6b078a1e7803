/*
 * Holds the application's option objects and their defaults, grouped in the nested holders color,
 * font, gui, graph and print, with shared cursors and one LocalPreferences per window kept in a
 * map keyed by WindowID. Values arrive from command-line -G and -L assignments through
 * parseGlobalArgs and parseLocalArgs, and from the rc-file through readRCFile. Both routes end in
 * setOption, which finds an option by reflection over the holders' public fields. The screen and
 * printer painters are created on first request and follow the font size and print options through
 * listeners. A window id must be registered with addID before local(id), or a local pass that sets
 * -L options, is used for it.
 */
package se.melsanor.stratigraph.core;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JFrame;

import se.melsanor.stratigraph.core.conf.BooleanOption;
import se.melsanor.stratigraph.core.conf.ColorOption;
import se.melsanor.stratigraph.core.conf.DimensionOption;
import se.melsanor.stratigraph.core.conf.EnumOption;
import se.melsanor.stratigraph.core.conf.FileOption;
import se.melsanor.stratigraph.core.conf.FileStackOption;
import se.melsanor.stratigraph.core.conf.FloatRangeOption;
import se.melsanor.stratigraph.core.conf.IntegerOption;
import se.melsanor.stratigraph.core.conf.IntegerRangeOption;
import se.melsanor.stratigraph.core.conf.Option;
import se.melsanor.stratigraph.core.conf.OptionEvent;
import se.melsanor.stratigraph.core.conf.OptionListener;
import se.melsanor.stratigraph.core.conf.PaintPreferences;
import se.melsanor.stratigraph.core.conf.PointOption;
import se.melsanor.stratigraph.core.conf.StringOption;
import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.plugin.ExtensionSignature;
import se.melsanor.stratigraph.core.plugin.PluginSignature;
import se.melsanor.stratigraph.core.util.Application;
import se.melsanor.stratigraph.core.util.ResourceFetcher;
import se.melsanor.stratigraph.core.util.SGFontCharset;
import se.melsanor.stratigraph.core.util.Version;
import se.melsanor.stratigraph.core.util.WindowID;

/**
 * Class containing all graph options and application wide control methods. The default values
 * for the options are stored here.
 * 
 */
@SuppressWarnings( { "nls" })
public class PreferenceManager
{
    // Creating one instance of each holder forces its static fields to initialize here, in this
    // fixed order, and any failure surfaces as an Error naming the group. Static initializers run
    // in textual order, so this block runs before the PreferenceManager fields declared below it.
    static
    {
        try
        {
            new color();
        }
        catch (final Throwable t)
        {
            throw new Error("Failure during static initialization of color preferences", t);
        }
        try
        {
            new font();
        }
        catch (final Throwable t)
        {
            throw new Error("Failure during static initialization of font preferences", t);
        }
        try
        {
            new gui();
        }
        catch (final Throwable t)
        {
            throw new Error("Failure during static initialization of gui preferences", t);
        }
        try
        {
            new print();
        }
        catch (final Throwable t)
        {
            throw new Error("Failure during static initialization of print preferences", t);
        }
        try
        {
            new graph();
        }
        catch (final Throwable t)
        {
            throw new Error("Failure during static initialization of graph preferences", t);
        }
        try
        {
            new cursor();
        }
        catch (final Throwable t)
        {
            throw new Error("Failure during static initialization of cursor preferences", t);
        }
    }

    public static final class cursor
    {
        public static final Cursor def = new Cursor(Cursor.DEFAULT_CURSOR);
        public static final Cursor link = new Cursor(Cursor.HAND_CURSOR);
        public static final Cursor wait = new Cursor(Cursor.WAIT_CURSOR);
    }

    // Colour options whose defaults mostly follow the platform's SystemColor values at the time
    // the class is loaded.
    public static final class color
    {
        public static final ColorOption border = new ColorOption(Color.DARK_GRAY.brighter());
        public static final ColorOption text = new ColorOption(SystemColor.controlText);
        public static final ColorOption control = new ColorOption(SystemColor.control);
        public static final ColorOption decoration = new ColorOption(SystemColor.textHighlight);
        public static final ColorOption decorationText = new ColorOption(SystemColor.textHighlightText);
        public static final ColorOption highlight = new ColorOption(SystemColor.textHighlight);
        public static final ColorOption highlightText = new ColorOption(SystemColor.textHighlightText);
        public static final ColorOption info = new ColorOption(SystemColor.info);
        public static final ColorOption infoText = new ColorOption(SystemColor.infoText);
        public static final ColorOption menu = new ColorOption(SystemColor.menu);
        public static final ColorOption profile = new ColorOption(new Color(0, 96, 165));
        public static final ColorOption profileText = new ColorOption(Color.white);
        public static final ColorOption mathText = new ColorOption(Color.blue);
        public static final ColorOption window = new ColorOption(Color.white);
        public static final ColorOption windowGrayed = new ColorOption(SystemColor.control);
        /**
         * The default mixes 80% of the window colour with 20% of the control text colour. With a
         * white window and black text each channel is 0.8, about 204 out of 255.
         */
        public static final ColorOption shadow = new ColorOption(createCompoundColor(SystemColor.window,
                                                                                     SystemColor.controlText,
                                                                                     0.8f));

        /**
         * Blends two colours channel by channel, weighting front by fraction and behind by 1 -
         * fraction. The fourth component from getRGBComponents (alpha) is ignored, so the result
         * is opaque. fraction must lie in 0..1, or a channel can leave the 0..1 range and the
         * float Color constructor throws IllegalArgumentException. For example, red channels 1.0
         * and 0.2 with fraction 0.8 give 0.8 + 0.04 = 0.84.
         */
        static Color createCompoundColor(final Color front, final Color behind, final float fraction)
        {
            final float a[] = front.getRGBComponents(null);
            final float b[] = behind.getRGBComponents(null);
            final Color out = new Color((a[0] * fraction) + b[0] * (1 - fraction),
                                        ((a[1] * fraction) + b[1] * (1 - fraction)),
                                        ((a[2] * fraction) + b[2] * (1 - fraction)));
            return out;
        }

    }

    // Each font is derived once, at class initialization, from size's value at that moment, and
    // nothing in this class re-derives these fields later. ScreenPaintPreferences instead listens
    // to size and rebuilds its own fonts.
    public static final class font
    {
        public static IntegerOption size = new IntegerOption(12);

        public static Font header = new Font("Dialog", Font.BOLD, size.get());

        /**
         * The two math fonts come from bundled TrueType resources and are rescaled with
         * deriveFont. Any exception while loading them is wrapped by the outer static block as a
         * font-preferences Error.
         */
        public static Font mathrm = ResourceFetcher.fetchTTFFont("se/melsanor/stratigraph/lib/font/sgfontmi.ttf")
            .deriveFont((float) size.get());

        public static Font mathsf = ResourceFetcher.fetchTTFFont("se/melsanor/stratigraph/lib/font/sgfontss.ttf")
            .deriveFont((float) size.get());

        public static Font menu = new Font("SansSerif", Font.PLAIN, size.get());

        public static Font normal = new Font("Dialog", Font.PLAIN, size.get());

        public static Font subheader = new Font("Dialog", Font.PLAIN, size.get());

        public static Font tt = new Font("Monospaced", Font.BOLD, size.get());
    }

    // Options for window and GUI behaviour. As the usage text shows with gui.ShowSplash, their
    // keys are the names that -G and the rc-file give to setOption.
    public static final class gui
    {
        /**
         * Read by setRenderingHints; when false, graphics keep whatever hints they already have.
         */
        public static final BooleanOption antiAliasing = new BooleanOption("gui.AntiAliasing", true);
        public static final BooleanOption showActiveCanvas = new BooleanOption("gui.ShowActiveCanvas", false);
        public static final BooleanOption showGraphSettings = new BooleanOption("gui.ShowGraphSettings", true);
        public static final BooleanOption showSplash = new BooleanOption("gui.ShowSplash", false);
        public static final BooleanOption showStartWizard = new BooleanOption("gui.ShowStartWizard", true);
        public static final BooleanOption showStatusbar = new BooleanOption("gui.ShowStatusBar", true);
        public static final BooleanOption showToolbar = new BooleanOption("gui.ShowToolbar", true);
        public static final BooleanOption askOnExit = new BooleanOption("gui.AskOnExit", true);
        public static final BooleanOption askOnClose = new BooleanOption("gui.AskOnClose", true);
       
        public static final PointOption positionMainWindowStart = new PointOption("gui.MainWindowPosition", 2,
                                                                                   30);
        public static final DimensionOption sizeMainWindowStart = new DimensionOption("gui.MainWindowSize", 800,
                                                                                      600);
        public static final DimensionOption sizeListDlgStart = new DimensionOption("gui.ListDialogSize", 260,
                                                                                    600);
        public static final DimensionOption sizeNeighborsDlgStart = new DimensionOption("gui.NeighborsDialogSize", 260,
                                                                                         300);
        public static final IntegerRangeOption startWizardDefault = new IntegerRangeOption("gui.StartWizardDefault", 0, 0,
                                                                                           2);
        public static final DimensionOption sizeOptionsPanelStart = new DimensionOption("gui.OptionsPanelSize", 200, 200);
           
    }

    public static final class graph
    {
        public static final FloatRangeOption marginCanvas = new FloatRangeOption("graph.CanvasMargin", 20f, 10f,
                                                                                 1000f);
        public static final IntegerRangeOption marginPaper = new IntegerRangeOption("graph.PaperMargin", 20, 0,
                                                                                    1000);
        public static final IntegerRangeOption marginWindow = new IntegerRangeOption("graph.WindowMargin", 20, 0,
                                                                                     1000);
        public static final IntegerRangeOption maxInputEigenvalues = new IntegerRangeOption("graph.MaxInputEigenvalues", 20, 1, 1000);

        public static final IntegerRangeOption animationSpeed = new IntegerRangeOption("graph.AnimationSpeed", 20, 20, 280);
        public static final IntegerOption animationSteps = new IntegerOption("graph.AnimationSteps", 10);
        
        public static IntegerOption widthLevelCanvas = new IntegerOption(60);
    }
    
    public static final class print
    {
        /**
         * PrinterPaintPreferences reads this to pick its level font size and listens for later
         * changes.
         */
        public static final EnumOption<PrintStyle> printStyle = new EnumOption<PrintStyle>("print.Style",
                                                                                          PrintStyle.PRINT_GRAPH);
        public static final BooleanOption printLevels = new BooleanOption("print.Levels", true);
        public static final BooleanOption printGraphData = new BooleanOption("print.GraphData", true);
        public static final BooleanOption printInfo = new BooleanOption("print.Info", false);
        public static final BooleanOption printColor = new BooleanOption("print.Color", false);

        /**
         * toString returns the label, so string conversion shows "Paper" or "Encapsulated figure"
         * rather than the constant name.
         */
        public enum PrintStyle {
            PRINT_GRAPH("Paper"), PRINT_ENCAPSULATED("Encapsulated figure");
            private final String label;

            private PrintStyle(final String label)
            {
                this.label = label;
            }

            @Override
            public String toString()
            {
                return label;
            }
        }
    }

    public static final FileStackOption prevFiles = new FileStackOption("PreviousFiles", 5);

    public static final String dataFilePrefix = "sgx"; // NON-NLS-1
    // The default is the user's home directory as returned by getDefaultDir.
    public static final FileOption currentDir = new FileOption("CurrentDirectory", getDefaultDir()); // NON-NLS-1
    // readRCFile strips this prefix from each key and writeRCFile adds it back.
    public static final String rcPrefix = "stratigraph."; // NON-NLS-1
    /**
     * The rc-file ".stratigraphrc", beside the user's preferences store (the home directory unless
     * java.util.prefs.userRoot names another). It holds one line "stratigraph.key=value" for each
     * stored option.
     */
    public static final File rcFile = new File(System.getProperty("java.util.prefs.userRoot", getDefaultDir()), // NON-NLS-1
                                               ".stratigraphrc"); // NON-NLS-1
    public static final Version version = Version.getSGVersion();

    /*
     * local options...
     */
    private static final HashMap<WindowID, LocalPreferences> locals = new HashMap<WindowID, LocalPreferences>();

    // Switched on only by -d/--debug during the global pass.
    public static final BooleanOption verbose = new BooleanOption("Verbose", false);

    public static final BooleanOption killOnExit = new BooleanOption("KillOnExit", false);

    // Switched on only by -b/--boundingbox during the global pass.
    public static final BooleanOption showBoundingBox = new BooleanOption(false);

    // Stay null until getPrinterPainter or getScreenPainter builds them. They are then reused, so
    // each painter registers its listeners only once.
    private static PrinterPaintPreferences painterPrinter = null;
    private static ScreenPaintPreferences painterScreen = null;

    // Paint settings for on-screen drawing, built only by getScreenPainter. It registers itself on
    // font.size so that its text fonts follow the size option.
    public static final class ScreenPaintPreferences extends PaintPreferences implements OptionListener
    {
        private ScreenPaintPreferences()
        {
            // Passes true as the first flag and a stroke of width 1, whereas the printer variant
            // passes the print colour option and a stroke of 0.5.
            super(true, new BasicStroke(1.0f));
            final Font mathsf = font.mathsf;
            final Font defFont = new Font("Dialog", Font.PLAIN, 12);
            final Font snFnt = new Font("Dialog", Font.PLAIN, 12);

            charset = new SGFontCharset();

            fontMap.set("font.Text", defFont.deriveFont(Font.PLAIN, font.size.get()));
            fontMap.set("font.NodeInfo", snFnt.deriveFont(Font.PLAIN, font.size.get()));
            // The level font stays bold 12 whatever font.size holds.
            fontMap.set("font.Level", snFnt.deriveFont(Font.BOLD, 12));
            fontMap.set("font.Math", mathsf.deriveFont(Font.PLAIN, font.size.get()));
            fontMap.set("font.Header", snFnt.deriveFont(Font.PLAIN, font.size.get()));

            booleanMap.set("draw.Simplified", false);
            booleanMap.set("decorate.Shadow", true);
            booleanMap.set("decorate.Expandable", true);
            booleanMap.set("decorate.Leafs", true);
            booleanMap.set("decorate.HiddenPath", true);
            booleanMap.set("decorate.StartNode", true);

            // Only getScreenPainter calls this private constructor, and only once, so a single
            // listener is added to font.size.
            font.size.addOptionListener(this);
        }
        
        @Override
        public void optionChanged(final OptionEvent event)
        {
            final Font mathsf = font.mathsf;
            final Font defFont = new Font("Dialog", Font.PLAIN, 12);
            final Font snFnt = new Font("Dialog", Font.PLAIN, 12);

            charset = new SGFontCharset();

            fontMap.set("font.Text", defFont.deriveFont(Font.PLAIN, font.size.get()));
            fontMap.set("font.NodeInfo", snFnt.deriveFont(Font.PLAIN, font.size.get()));
            fontMap.set("font.Math", mathsf.deriveFont(Font.PLAIN, font.size.get()));
        }
        
        
    }

    // Paint settings for printing, built only by getPrinterPainter. Its colour mode and level font
    // start from the print options at creation, and two listeners keep them in step with later
    // changes.
    public static final class PrinterPaintPreferences extends PaintPreferences
    {
        private PrinterPaintPreferences()
        {
            // The colour flag is read only here; later changes arrive through the printColor
            // listener below.
            super(print.printColor.get(), new BasicStroke(0.5f));
            // The Math font is derived from font.mathrm, whereas the screen painter uses
            // font.mathsf.
            final Font mathsf = font.mathrm;

            charset = new SGFontCharset();
          
            // textFont and infoFont are inherited from PaintPreferences.
            fontMap.set("font.Text", textFont.deriveFont(Font.PLAIN, font.size.get()));
            fontMap.set("font.NodeInfo", infoFont.deriveFont(Font.PLAIN, font.size.get()));
            fontMap.set("font.Math", mathsf.deriveFont(Font.PLAIN, font.size.get()));
            fontMap.set("font.Header", infoFont.deriveFont(Font.PLAIN, font.size.get()));
            // Encapsulated figures get 20-point level labels and paper prints get 10-point labels;
            // the listener below repeats the same choice.
            if (print.printStyle.get().equals(print.PrintStyle.PRINT_ENCAPSULATED))
                fontMap.set("font.Level", infoFont.deriveFont(Font.PLAIN, 20f));
            else
                fontMap.set("font.Level", infoFont.deriveFont(Font.PLAIN, 10f));

            colorMap.set("color.Text", Color.BLACK);
            colorMap.set("color.InvText", Color.BLACK);
            // In colour mode, node borders and edges are forced to black as well as the text.
            if (print.printColor.get())
            {
                colorMap.set("color.NodeDefaultBorder", Color.BLACK);
                colorMap.set("color.EdgeDefault", Color.BLACK);
            }

            booleanMap.set("draw.Simplified", true);
            booleanMap.set("decorate.Shadow", false);
            booleanMap.set("decorate.Expandable", true);
            booleanMap.set("decorate.Leafs", true);
            booleanMap.set("decorate.StartNode", true);

            // The event's option is printStyle, so its value is a PrintStyle and can be compared
            // with PRINT_ENCAPSULATED.
            print.printStyle.addOptionListener(new OptionListener() {
                @Override
                public void optionChanged(final OptionEvent event)
                {
                    if (event.getOption().get().equals(print.PrintStyle.PRINT_ENCAPSULATED))
                        fontMap.set("font.Level", infoFont.deriveFont(Font.PLAIN, 20f));
                    else
                        fontMap.set("font.Level", infoFont.deriveFont(Font.PLAIN, 10f));
                }
            });
            // Swaps the active colour map with the colour option. true selects COLOR_MAP and
            // writes the four black entries into that same map object; false selects GRAY_MAP
            // without changing it.
            print.printColor.addOptionListener(new OptionListener() {
                @Override
                public void optionChanged(final OptionEvent event)
                {
                    if (((Boolean) event.getOption().get()).booleanValue())
                    {
                        colorMap = COLOR_MAP;
                        colorMap.set("color.Text", Color.BLACK);
                        colorMap.set("color.InvText", Color.BLACK);
                        colorMap.set("color.NodeDefaultBorder", Color.BLACK);
                        colorMap.set("color.EdgeDefault", Color.BLACK);
                    }
                    else
                    {
                        colorMap = GRAY_MAP;
                    }
                }
            });
        }
    }

    // Options that belong to one window, created by addID and looked up by local(id). For a window
    // id, setOption searches this object's public fields first and then those of its graph.
    public static final class LocalPreferences
    {
        public JDialog firstDialog = null;
        /**
         * The default save name is "stratigraph.sgx", built from dataFilePrefix.
         */
        public final StringOption saveFile = new StringOption("stratigraph" + '.'
            + dataFilePrefix);
        public final FloatRangeOption scale = new FloatRangeOption(0.5f, 0.05f, 1f);
        public final BooleanOption showListWin = new BooleanOption(false);
        public final BooleanOption showNeighborsWin = new BooleanOption(false);

        /**
         * An inner, non-static class, so each instance belongs to one LocalPreferences and every
         * window has its own drawing options.
         */
        public final class Graph
        {
            public final EnumOption<Notation> notation = new EnumOption<Notation>("font.Notation",
                                                                                   Notation.CANONICAL);
            public final EnumOption<ParamNotation> paramNotation = new EnumOption<ParamNotation>("font.paramNotation",
                                                                                                  ParamNotation.MU);
            public final BooleanOption markStartNode = new BooleanOption("graph.MarkStartNode", true);
            public final BooleanOption markLeafNode = new BooleanOption("graph.MarkLeafNode", true);
            public final BooleanOption markHiddenPath = new BooleanOption("graph.MarkHiddenPath", true);
            public final BooleanOption markExpandable = new BooleanOption("graph.MarkExpandable", true);
            public final BooleanOption markShadows = new BooleanOption("graph.MarkShadows", true);
            public final BooleanOption animations = new BooleanOption("graph.Animations", false);
            public final BooleanOption highlightSelected = new BooleanOption(false);

            public final IntegerRangeOption gridH = new IntegerRangeOption("graph.GridH", 60, 1, 200);
            public final FloatRangeOption snapGridH = new FloatRangeOption("graph.SnapGridH", 0.3f, 0f, 1f);
            public final BooleanOption snapToGrid = new BooleanOption("graph.SnapToGrid", true);
            public final IntegerRangeOption nodeHSpace = new IntegerRangeOption("graph.NodeHSpace", 40,
                                                                                 1, 200);
            public final IntegerRangeOption nodeVSpace = new IntegerRangeOption("graph.NodeVSpace", 40,
                                                                                 1, 200);
        }

        /**
         * Written once through setWindow and read through getWindow; both methods throw
         * IllegalStateException to enforce that order.
         */
        private JFrame window = null;
        public final FloatRangeOption fitScale = new FloatRangeOption(0.5f, 0.05f, 1f);

        public Graph graph = null;

        /**
         * graph is built here rather than at its declaration so that a failure is reported as an
         * Error naming the local graph preferences.
         */
        public LocalPreferences()
        {
            try
            {
                graph = new Graph();
            }
            catch (final Throwable t)
            {
                throw new Error("Failure during initialization of local graph preferences", t);
            }
        }

        /**
         * Throws until setWindow has stored a non-null frame.
         */
        public JFrame getWindow()
        {
            if (window == null) throw new IllegalStateException("No window");
            return window;
        }

        /**
         * Accepts one non-null window for the life of this object, and a second call throws even
         * with the same frame. Passing null leaves the field unset, so a later call still
         * succeeds.
         */
        public void setWindow(final JFrame window)
        {
            if (this.window != null) throw new IllegalStateException("Can not change window");
            this.window = window;
        }
    }

    // A duplicate id keeps its existing preferences rather than replacing them, so options already
    // set for that window survive.
    public static void addID(final WindowID id)
    {
        if (!locals.containsKey(id)) locals.put(id, new LocalPreferences());
    }

    // Returns the user.home property, or an empty string when a security manager refuses access or
    // any other exception occurs. It runs during static initialization for currentDir and rcFile,
    // and it reads no static field.
    private static String getDefaultDir()
    {
        try
        {
            final SecurityManager sec = System.getSecurityManager();
            if (sec != null) sec.checkPropertyAccess("user.home"); // NON-NLS-1

            return System.getProperty("user.home"); // NON-NLS-1
        }
        catch (final Exception x)
        {
            return "";
        }
    }

    // Builds the hints that setRenderingHints applies: subpixel text antialiasing for horizontal
    // RGB displays plus general shape antialiasing.
    private static RenderingHints getDefaultRenderingHints()
    {
        final RenderingHints out = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
                                                      RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        out.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return out;
    }

    public static final PaintPreferences getPrinterPainter()
    {
        if (painterPrinter == null) painterPrinter = new PrinterPaintPreferences();
        return painterPrinter;
    }

    public static final PaintPreferences getScreenPainter()
    {
        if (painterScreen == null) painterScreen = new ScreenPaintPreferences();
        return painterScreen;
    }

    // Throws IllegalArgumentException for an id that was never passed to addID or has since been
    // removed.
    public static LocalPreferences local(final WindowID id)
    {
        if (!locals.containsKey(id)) throw new IllegalArgumentException("Illegal Window id.");
        return locals.get(id);
    }

    // Runs one pass over the command line: global when local is false and id is null, otherwise
    // for one window. Every flag is recognized in both passes, so each pass skips the same values,
    // but each flag acts only in its own pass. Returns true as soon as an argument ends processing
    // (version, help, an error, or a trailing -e listing). Returns false when the arguments are
    // empty or all were consumed.
    private static boolean parseArgs(final WindowID id, final boolean local, final String args[])
    {
        Application.debug("Parsing " + (local ? "local" : "global") + " command line arguments.");
        if ((args == null) || (args.length == 0)) return false;
        int i;
        // This pass applies its own assignment flag below and steps over the other one together
        // with its value.
        final String devArg = local ? "-L" : "-G"; // NON-NLS-1

        for (i = 0; i < args.length; i++)
        {
            // *-v | --version (global)
            if (args[i].equals("-v") || args[i].equals("--version")) // NON-NLS-1
                                                                      // NON-NLS-2
            {
                // Only the global pass prints the version; the local pass just moves past the
                // flag.
                if (!local)
                {
                    version();
                    return true;
                }
                continue;
            }
            // *-h | --help (global)
            if (args[i].equals("-h") || args[i].equals("--help")) // NON-NLS-1 // NON-NLS-2
            {
                if (!local)
                {
                    version();
                    usage();
                    return true;
                }
                continue;
            }
            // * --debug (global)
            if (args[i].equals("-d") || args[i].equals("--debug")) // NON-NLS-1 // NON-NLS-2
            {
                if (!local)
                {
                    Application.info(null, "Activate debug mode", "");
                    PreferenceManager.verbose.set(true);
                }
                continue;
            }
            // * --boundingbox (global)
            if (args[i].equals("-b") || args[i].equals("--boundingbox")) // NON-NLS-1 // NON-NLS-2
            {
                if (!local)
                {
                    PreferenceManager.showBoundingBox.set(true);
                }
                continue;
            }
            // *-e extension (local)
            if (args[i].equals("-e")) // NON-NLS-1
            {
                // The index advances to -e's value before it is read; the global pass then moves
                // on without loading anything.
                i++;
                /* extensions... */
                if (i >= args.length)
                {
                    // A trailing -e lists the available extensions in either pass and ends
                    // processing.
                    for (final ExtensionSignature xs : PluginManager.getExtensions())
                        Application.info(null, null, xs.getName());
                    return true;
                }

                if (local)
                {
                    final String name = args[i];
                    // A value that looks like a flag, as in "-e -G", means the extension name is
                    // missing.
                    if (name.startsWith("-")) // NON-NLS
                    {
                        Application.error("Flag %s needs an additional argument.", args[i - 1]);
                        usage();
                        return true;
                    }
                    try
                    {
                        // An extension already loaded for this window is not loaded a second time.
                        if (!PluginManager.isLoaded(id, name))
                        {
                            final PluginSignature psig = PluginManager.getPluginSignature(name);
                            PluginManager.local(id).loadPlugin(psig);
                        }
                    }
                    catch (final Exception x)
                    {
                        Application.error("Unknown extension '%s' or failure when loading:\n  %s",
                                          name, x.getMessage());
                        return true;
                    }
                }
                continue;
            }
            // *-L options, -G options
            if (args[i].equals(devArg))
            {
                if (i + 1 >= args.length)
                {
                    Application.error("Flag %s needs additional argument.", devArg);
                    usage();
                    return true;
                }

                i++;
                final String opts = args[i];
                // Splits the value on ';' and each piece at its first '='. So
                // "gui.ShowSplash=true; graph.CanvasMargin=30" makes two assignments, and "a=b=c"
                // sets a to "b=c". A piece with no '=' or an unknown key only triggers a warning,
                // and the remaining pieces are still applied.
                final StringTokenizer stk = new StringTokenizer(opts, ";");
                while (stk.hasMoreTokens())
                {
                    final String tk = stk.nextToken().trim();
                    if ((tk != null) && (tk.length() != 0))
                    {
                        // assignment
                        final int pos = tk.indexOf('=');
                        if (pos < 0)
                        {
                            Application.warning("Missing = in argument %s.", tk);
                            continue;
                        }
                        final String name = tk.substring(0, pos).trim();
                        final String value = tk.substring(pos + 1).trim();
                        // In the local pass setOption calls local(id), which throws for an
                        // unregistered id, so addID must come before a local pass that carries -L.
                        if (!setOption(id, name, value))
                        {
                            Application.warning("Unkown argument %s.", name);
                        }
                    }
                }
                continue;
            }
            // The other pass's flag: its value is skipped too.
            if (args[i].equals("-G") || args[i].equals("-L"))
            {
                // If this flag is the last argument, the index moves past the end and the loop
                // simply stops.
                i++;
                continue;
            }
            if (args[i].startsWith("-")) // NON-NLS
            {
                Application.error("Unknown flag '%s'.", args[i]);
                usage();
                return true;
            }
            // Any other bare word, such as a file name, counts as invalid usage.
            Application.error("Invalid usage.");
            usage();
            return true;
        }
        return false;
    }

    public static boolean parseGlobalArgs(final String[] args)
    {
        return parseArgs(null, false, args);
    }

    // id must already be registered with addID if the arguments contain -L assignments.
    public static boolean parseLocalArgs(final WindowID id, final String args[])
    {
        return parseArgs(id, true, args);
    }

    /**
     * Reads the rc-file: each line "stratigraph.key=value" sets the option with that key, as -G
     * does. A line that no global option takes, such as a window or plugin option, is stored in
     * the preferences store, and the windows and plugins built afterwards read it.
     */
    public static void readRCFile() throws IOException
    {
        final Properties rc = new Properties();
        // A missing file throws FileNotFoundException before any option changes. The finally block
        // closes the stream even when load throws on a malformed file.
        final InputStream in = new FileInputStream(rcFile);
        try
        {
            rc.load(in);
        }
        finally
        {
            in.close();
        }
        for (final String key : rc.stringPropertyNames())
        {
            // Keys without the prefix are ignored. For example, "stratigraph.gui.ShowSplash=false"
            // becomes setOption(null, "gui.ShowSplash", "false").
            if (key.startsWith(rcPrefix) && !setOption(null, key.substring(rcPrefix.length()), rc.getProperty(key)))
                Option.putText(key.substring(rcPrefix.length()), rc.getProperty(key));
        }
    }

    /**
     * Writes every stored option to the rc-file, as a line "stratigraph.key=value".
     */
    public static void writeRCFile() throws IOException
    {
        final Properties rc = new Properties();
        for (final String key : Option.options())
            rc.setProperty(rcPrefix + key, Option.getText(key));
        // Opening the stream truncates the file, so the old file's lines are replaced by exactly
        // the keys Option.options() returns.
        final OutputStream out = new FileOutputStream(rcFile);
        try
        {
            rc.store(out, "StratiGraph options");
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Sets the option with the given key (case is ignored) from its text form: with a null id a
     * global option, otherwise one of that window's options. A key that only the preferences
     * store knows, such as a window or plugin option, is stored there, and options built later
     * read it. Returns false when the key is unknown.
     */
    private static boolean setOption(final WindowID id, final String name, final String value)
    {
        // Global lookups scan PreferenceManager's static fields and then those of its five option
        // holders. Window lookups scan the window's LocalPreferences and then its Graph. The first
        // matching field wins.
        final Object[] holders = (id == null)
            ? new Object[] { PreferenceManager.class, gui.class, graph.class, print.class, font.class, color.class }
            : new Object[] { local(id), local(id).graph };
        for (final Object holder : holders)
        {
            // For a class holder the fields are static and are read with a null receiver; for an
            // object holder they are read from that instance.
            final Class<?> c = (holder instanceof Class) ? (Class<?>) holder : holder.getClass();
            // getFields returns only public fields, so private fields such as the painters and
            // locals are never visited. Non-option fields such as graph or firstDialog fail the
            // instanceof test.
            for (final Field f : c.getFields())
            {
                try
                {
                    final Object o = f.get(holder instanceof Class ? null : holder);
                    // The comparison ignores case, so "gui.showsplash" and "gui.ShowSplash" reach
                    // the same option.
                    if ((o instanceof Option) && ((Option<?>) o).getXMLNodeName().equalsIgnoreCase(name))
                    {
                        ((Option<?>) o).setText(value);
                        return true;
                    }
                }
                catch (final IllegalAccessException x)
                {
                    // Not an option field.
                }
            }
        }
        // Only global lookups fall back to the preferences store. An unknown window key returns
        // false, and the caller reports it.
        if ((id == null) && Option.keyExists(name))
        {
            Option.putText(name, value);
            return true;
        }
        return false;
    }

    public static void removeAllID()
    {
        // Drops every window's preferences; local(id) throws for all ids until they are added
        // again.
        locals.clear();
    }

    public static void removeID(final WindowID id)
    {
        locals.remove(id);
    }

    public static void setRenderingHints(final Graphics g)
    {
        // Does nothing for non-2D graphics or when antialiasing is off, so g keeps its current
        // hints. Otherwise it replaces all of g's hints with the defaults. renderingHints is the
        // last static field initialized, so a call made before static initialization finishes sees
        // null and is skipped.
        if ((g instanceof Graphics2D) && gui.antiAliasing.get() && (renderingHints != null))
            ((Graphics2D) g).setRenderingHints(renderingHints);
    }

    private static void usage()
    {
        // Printed after help and after each usage error found in parseArgs.
        Application.info(null, null, "Usage:\n" +
                                     "java stratigraph [-h | --help] [-v | --version]\n" +
                                     "                 [-d | --debug] [-b | --boundingbox]\n" +
                                     "                 [-e ext] [-G key=value;...] [-L key=value;...]\n" +
                                     "\n" +
                                     "where\n" +
                                     "   -h, --help       - Display this help text and exit.\n" +
                                     "   -v, --version    - Display program version and exit.\n" +
                                     "   -e ext           - Load the extension 'ext' at startup.\n" +
                                     "   -e               - As last argument -e list all available extensions.\n" +
                                     "   -d, --debug      - Show debug messages.\n" +
                                     "   -b, --boundingbox - Draw the bounding box of the graph.\n" +
                                     "   -G key=value;... - Set options, e.g. -G gui.ShowSplash=true.\n" +
                                     "   -L key=value;... - Set options of the new window, e.g. -L graph.NodeHSpace=60.\n");
    }

    private static void version()
    {
        Application.info(null, null, "StratiGraph version " + version.toFullString());
    }

    /* rendering */
    private static RenderingHints renderingHints = getDefaultRenderingHints();
}
