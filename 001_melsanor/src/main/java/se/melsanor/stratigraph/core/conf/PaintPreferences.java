/*
 * Holds the colors, fonts, flags and line stroke that graph painting looks up by string key. Three
 * shared color maps (colored, gray, and black-and-white) are built once during class
 * initialization by createColorMap, one per GraphicsColor variant. The constructor points each
 * instance's colorMap at the colored or the gray map, so getColor and setColor act on that shared
 * map rather than on a private copy. fontMap and booleanMap belong to each instance and start
 * empty. charset is never assigned in this class, so getCharset returns null unless a subclass
 * sets it.
 */
package se.melsanor.stratigraph.core.conf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.datatype.GraphicsColor;
import se.melsanor.stratigraph.core.util.Charset;

public abstract class PaintPreferences {
	/**
	 * Shared by every instance whose constructor selects them, so a setColor made through one
	 * instance is seen by all the others using the same map.
	 */
	public static final HashOption<Color> COLOR_MAP, GRAY_MAP;

	static {
		COLOR_MAP = createColorMap(GraphicsColor.COLOR);
		GRAY_MAP = createColorMap(GraphicsColor.GRAY);
	}

	/**
	 * The constructor never selects this map; it is used only if colorMap is reassigned, which the
	 * public, non-final field allows.
	 */
	protected static final HashOption<Color> BW_MAP = createColorMap(GraphicsColor.BW);

	/**
	 * Fills a fresh map with one Color per key for the given scheme. The key sets differ: only the
	 * colored scheme defines color.EdgeDarkGrayed, the black-and-white scheme lacks
	 * color.NodeGrayedBackground, and the gray scheme lacks color.InvTextShadow. What getColor
	 * returns for one of those keys therefore depends on how HashOption treats an absent key.
	 */
	private static HashOption<Color> createColorMap(GraphicsColor g) {
		HashOption<Color> m = new HashOption<Color>();
		
		// Used only in the GRAY case, for grayed and marked edges and nodes.
		Color textDarkGray = new Color( 64, 64, 64);
		Color textLightGray = new Color( 178, 178, 178);
		
		switch(g) {
		// Everything is black on white, so states such as active, neighbour, grayed and marked
		// cannot be told apart by color here.
		case BW:
			m.set("color.Canvas", Color.WHITE);
			m.set("color.Background", Color.WHITE);
			m.set("color.Shadow", Color.WHITE);
			m.set("color.Text", Color.BLACK);
			m.set("color.InvText", Color.BLACK);
			m.set("color.TextShadow", Color.BLACK);
			m.set("color.InvTextShadow", Color.BLACK);
			m.set("color.LevelLine", Color.BLACK);
			m.set("color.LevelText", Color.BLACK);
			m.set("color.EdgeDefault", Color.BLACK);
			m.set("color.EdgeActive", Color.BLACK);
			m.set("color.EdgeNeighbour", Color.BLACK);
			m.set("color.EdgeGrayed", Color.BLACK);
			m.set("color.EdgeMarked", Color.BLACK);
			m.set("color.NodeDefaultFront", Color.BLACK);
			m.set("color.NodeDefaultBorder", Color.BLACK);
			m.set("color.NodeActiveFront", Color.BLACK);
			m.set("color.NodeActiveBorder", Color.BLACK);
			m.set("color.NodeNeighbourFront", Color.BLACK);
			m.set("color.NodeNeighbourBorder", Color.BLACK);
			m.set("color.NodeSelectedFront", Color.BLACK);
			m.set("color.NodeSelectedBorder", Color.BLACK);
			m.set("color.NodeGrayedFront", Color.BLACK);
			m.set("color.NodeGrayedBorder", Color.BLACK);
			m.set("color.NodeMarkedFront", Color.BLACK);
			m.set("color.NodeMarkedBorder", Color.BLACK);
			m.set("color.NodeMarkedBackground", Color.WHITE);
			// Eight numbered keys, color.NodeMarkedBackground0 through 7, mirror the eight-entry
			// palette of the colored scheme; here all of them are white.
			for (int i = 0; i < 8; i++) {
				m.set("color.NodeMarkedBackground" + i, Color.WHITE);
			}
			break;
		case GRAY:
			m.set("color.Canvas", Color.WHITE);
			m.set("color.Background", Color.WHITE);
			m.set("color.Shadow", new Color(206, 206, 206));
			m.set("color.Text", Color.BLACK);
			m.set("color.InvText", Color.BLACK);
			m.set("color.TextShadow", Color.BLACK);
			m.set("color.LevelLine", Color.BLACK);
			m.set("color.LevelText", Color.BLACK);
			m.set("color.EdgeDefault", Color.BLACK);
			m.set("color.EdgeActive", Color.BLACK);
			m.set("color.EdgeNeighbour", Color.BLACK);
			m.set("color.EdgeGrayed", textLightGray);
			m.set("color.EdgeMarked", textDarkGray);
			m.set("color.NodeDefaultFront", textDarkGray);
			m.set("color.NodeDefaultBorder", Color.BLACK);
			m.set("color.NodeActiveFront", textDarkGray);
			m.set("color.NodeActiveBorder", Color.BLACK);
			m.set("color.NodeNeighbourFront", textDarkGray);
			m.set("color.NodeNeighbourBorder", Color.BLACK);
			m.set("color.NodeSelectedFront", textDarkGray);
			m.set("color.NodeSelectedBorder", Color.BLACK);
			m.set("color.NodeGrayedFront", textLightGray);
			m.set("color.NodeGrayedBorder", textLightGray);
			m.set("color.NodeGrayedBackground", Color.WHITE);
			m.set("color.NodeMarkedFront", textDarkGray);
			m.set("color.NodeMarkedBorder", textDarkGray);
			m.set("color.NodeMarkedBackground", textLightGray);
			// All eight numbered variants share the same light gray as the plain marked
			// background.
			for (int i = 0; i < 8; i++) {
				m.set("color.NodeMarkedBackground" + i, textLightGray);
			}
			break;
		case COLOR:
			// Color is immutable, so the window and decoration preference values are captured when
			// the class initializes; later changes to those preferences do not reach color.Canvas
			// or color.LevelText.
			m.set("color.Canvas", PreferenceManager.color.window.get());
			m.set("color.Background", new Color(229, 225, 216));
			m.set("color.Shadow", new Color(102, 99, 90));
			m.set("color.Text", Color.BLACK);
			m.set("color.InvText", new Color(229, 225, 216));
			m.set("color.TextShadow", new Color(102, 99, 90));
			m.set("color.InvTextShadow", Color.BLACK);
			m.set("color.LevelLine", new Color(70, 70, 70));
			m.set("color.LevelText", PreferenceManager.color.decoration.get());
			m.set("color.EdgeDefault", new Color(70, 70, 70));
			m.set("color.EdgeActive", new Color(179,  74,  74));
			m.set("color.EdgeNeighbour", new Color(74, 74, 179));
			m.set("color.EdgeGrayed", new Color(200, 200, 200));
			m.set("color.EdgeDarkGrayed", new Color(120, 120, 120));
			m.set("color.EdgeMarked", new Color(0, 150, 90));
			m.set("color.NodeDefaultFront", new Color(153, 150, 144));
			m.set("color.NodeDefaultBorder", new Color(77, 75, 71));
			m.set("color.NodeActiveFront", new Color( 200,  90,  90));
			m.set("color.NodeActiveBorder", new Color( 160,  10,  10));
			m.set("color.NodeNeighbourFront", new Color( 90, 90, 200));
			m.set("color.NodeNeighbourBorder", new Color( 10, 10, 160));
			m.set("color.NodeSelectedFront", new Color( 180,  90,  90));
			m.set("color.NodeSelectedBorder", new Color( 160,  10,  10));
			m.set("color.NodeGrayedFront", new Color(120, 120, 120));
			m.set("color.NodeGrayedBorder", new Color(90, 90, 90));
			m.set("color.NodeGrayedBackground", new Color(249,245,236));
			m.set("color.NodeMarkedFront", new Color( 90,165, 55));
			m.set("color.NodeMarkedBorder", new Color( 60,110, 35));
			m.set("color.NodeMarkedBackground", new Color(130,230, 80));
						
			// This palette must keep at least eight entries, or the loop below throws
			// ArrayIndexOutOfBoundsException during class initialization.
			Color[] c1 = new Color[] { 
					new Color(230,255,80),
					new Color(250,150,60),
					new Color(140,215,255),
					new Color(150,255,100),
					new Color(200,140,195),
					new Color(0,175,65),
					new Color(0,165,195),
					new Color(255,50,0),
					};
			
			for (int i = 0; i < 8; i++) {
				m.set("color.NodeMarkedBackground" + i, c1[i]);
			}

			break;
		default:
			break;
		}
		m.hasFixedKeys();
		
		return m;
	}
	
	protected final HashOption<Boolean> booleanMap;
	public final HashOption<Font> fontMap;
	
	/**
	 * By default this is the shared static map chosen in the constructor, not a copy.
	 */
	public HashOption<Color> colorMap;

	/**
	 * Both fonts are created anew for each instance; textFont can be reached only from subclasses.
	 */
	protected Font textFont = new Font("Serif", Font.PLAIN, 12);
	public Font infoFont = new Font("SansSerif",Font.PLAIN, 12);
	
	protected Charset charset;

	private final Stroke lineStroke;
	
	/**
	 * colored picks between the shared colored and gray maps, and the stroke is fixed for the
	 * lifetime of the object.
	 */
	protected PaintPreferences(boolean colored, Stroke lineStroke) {
		this.lineStroke = lineStroke;
		if (colored) {
			colorMap = COLOR_MAP;
		} else {
			colorMap = GRAY_MAP;
		}
		fontMap = new HashOption<Font>();
		booleanMap = new HashOption<Boolean>();
	}
	
	/**
	 * These lookups delegate to HashOption.value, so the result for an unknown key is decided
	 * there.
	 */
	public final boolean getBoolean(String key) {
		return booleanMap.value(key);
	}

	public final Charset getCharset() {
		return charset;
	}
	
	public final Color getColor(String key) {
		return colorMap.value(key);		
	}
	
	/**
	 * Writes into whatever map colorMap currently refers to. With the default shared map, the
	 * change applies to every instance that uses it and to all instances created later.
	 */
	public void setColor(String key, Color c) {
		colorMap.set(key, c);
	}

	public final Font getFont(String key) {
		return fontMap.value(key);
	}

	public final Stroke getLineStroke() {
		return lineStroke;
	}
	
}
