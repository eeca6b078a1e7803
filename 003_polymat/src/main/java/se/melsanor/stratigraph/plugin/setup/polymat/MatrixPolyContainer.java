/*
 * Holds a matrix polynomial structure with its size parameters and renders its invariants as text:
 * minimal indices, normal rank and the size of the chosen linearization. getGraphics hands out an
 * inner drawer that reads the container's struct and sp, so both must be set before formatting. On
 * that drawer, format builds and lays out the text and must precede draw. Until format runs,
 * getSize reports an empty size. The size parameters named isigma, csigma and d decide what is
 * printed.
 */
package se.melsanor.stratigraph.plugin.setup.polymat;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Dimension2D;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.graph.GraphContainer;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.SizeParameters;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Size2D;
import se.melsanor.stratigraph.core.util.Text;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;

/**
 * Graph container for the minimal indices and normal rank of matrix polynomials.
 */
public class MatrixPolyContainer extends GraphContainer {
	
	/**
	 * The structure to be drawn.
	 */ 
	private MatrixPolyStructure struct;
	/**
	 * Supplies the isigma, csigma and d values read during formatting; the default constructor
	 * leaves it null.
	 */
	private SizeParameters sp;
	
	/**
	 * Default constructor without structure information.
	 */
	public MatrixPolyContainer() {
		this.struct = null;
	}
	
	/**
	 * Constructor using a structure and its size parameters.
	 * @param struct Structure to be drawn.
	 * @param p Size parameters of the structure.
	 */
	public MatrixPolyContainer(MatrixPolyStructure struct, SizeParameters p) {
		super();
		if (struct == null)
			throw new IllegalArgumentException("Structure cannot be null.");
		this.struct = struct;
		this.sp = p;
	}
	
	/**
	 * Returns a graphics drawer for the invariants.
	 * @return Graphics drawer.
	 */
	public TextFormatterDrawer getGraphics() {
		// Each call returns a fresh drawer with no formatted text yet.
		return new InvariantsDrawer();
	}
	
	public boolean hasData() {
		// Data counts as present once a structure is set, whatever sp holds.
		if (struct != null)
			return true;
		return false;
	}
	
	public void setStructure(Structure<?> struct) {
		if (struct == null)
			throw new IllegalArgumentException("Structure cannot be null.");
		// Any Structure that is not a MatrixPolyStructure makes this cast throw
		// ClassCastException.
		this.struct = (MatrixPolyStructure) struct;
	}
	
	public void setSizeParameters(SizeParameters p) {
		if (p == null)
			throw new IllegalArgumentException("Size parameters cannot be null.");
		this.sp = p;
	}
	
	@Override
	public GraphContainer parseXMLNode(Element element, SGXGraphReader reader)
			throws SGXException {
		return null;
	}

	@Override
	public Element toXMLNode(SGXGraphWriter writer, Element element) {
		return element;
	}
	
	/**
	 * Private class for drawing and formatting.
	 */
	private class InvariantsDrawer extends TextFormatterDrawer {
		
		/**
		 * Null until format runs; draw dereferences it.
		 */
		Text.TextFormatter invariants = null;
		
		public void draw(Graphics2D g2, float dx, float dy) {
			g2.setColor(PreferenceManager.color.text.get());
			invariants.draw(g2, dx, dy);
		}
		
		public float format(Font ptFont, FontRenderContext frc,
				float maxWidth) {
			assert(struct != null);
			Text.TextFormatConstraints constraints = new Text.TextFormatConstraints(maxWidth);
			Charset ch = PreferenceManager.getScreenPainter().getCharset();
			
			// get indices
			SingularIndices rIndices = (SingularIndices) struct.getIndices(BlockType.R);
			SingularIndices lIndices = (SingularIndices) struct.getIndices(BlockType.L);

			Text text = new Text(20);
			text.setSpaceAsWordSeparator(false);
			
			// When both values are zero, the minimal-indices and size sections are skipped and
			// only the normal rank is printed.
			int isigma = sp.getParameter("isigma").getValue();
			int csigma = sp.getParameter("csigma").getValue();

			// print minimal indices
			if ((isigma != 0) || (csigma != 0)) {
				int[] Rsegreidx = 
						rIndices.exists() ? rIndices.getSegreBlocks() : new int[0];
				int[] Lsegreidx = 
						lIndices.exists() ? lIndices.getSegreBlocks() : new int[0];
				if ((Rsegreidx.length > 0) || (Lsegreidx.length > 0)) {
					text.addWord("Minimal indices for P(s):");
					text.addLineBreak();
					
					if (Rsegreidx.length > 0) {
						StringBuilder sb = new StringBuilder();
						sb.append(" ").append(ch.EPSILON).append(": (");
						for (int a : Rsegreidx) {
							sb.append(Integer.toString(a)).append(", ");
						}
						// Drops the trailing separator: indices 1 and 3 build "(1, 3, ", which
						// becomes "(1, 3" before the closing parenthesis is appended.
						sb.delete(sb.length()-2, sb.length());
						text.addWord(sb.toString() + ")");
						text.addLineBreak();
					}
					if (Lsegreidx.length > 0) {
						StringBuilder sb = new StringBuilder();
						sb.append(" ").append(ch.ETA).append(": (");
						for (int a : Lsegreidx) {
							sb.append(Integer.toString(a)).append(", ");
						}
						sb.delete(sb.length()-2, sb.length());
						text.addWord(sb.toString() + ")");
						text.addLineBreak();
					}
					
					text.addWord(" ");
					text.addLineBreak();
				}
			}

			// print normal rank
			int rank = (int) struct.nrank(sp.getParameter("d").getValue());
			text.addWord("Normal rank: ");
			text.addWord(String.valueOf(rank));
			text.addLineBreak();
			text.addWord(" ");
			text.addLineBreak();
			
   			// print structure sizes
			if ((isigma != 0) || (csigma != 0)) {
				text.addWord(struct.size(sp).formatedString());
				// A zero i(SIGMA) means the second companion form, and a zero c(SIGMA) the first;
				// with both nonzero, for example isigma 2 and csigma 1, the Fiedler label is
				// printed.
				if (isigma == 0) {
					text.addWord(" Second companion form:");
				}	else if (csigma == 0) {
					text.addWord(" First companion form:");
				}	else {
					text.addWord(" Fiedler linearization:");
				}
				text.addLineBreak();
				text.addTab();
				text.addWord(" i(" + ch.SIGMA + ") = " + Integer.toString(isigma));
				text.addWord("; " + "c(" + ch.SIGMA + ") = " + Integer.toString(csigma));
			}
			
			invariants = text.getFormatter(constraints, ptFont, frc);
			// The caller receives the laid-out text's minimal height; the formatter is kept for
			// draw and getSize.
			return invariants.getMinHeight();
		}
		
		public Dimension2D getSize() {
			// Before format runs, an empty Size2D is returned.
			if (invariants != null)
				return invariants.getSize();
			else return new Size2D();
		}
		
		public boolean isEmpty() {
			// Emptiness follows hasData, so it depends only on whether a structure is set.
			return !hasData();
		}
	}

}
