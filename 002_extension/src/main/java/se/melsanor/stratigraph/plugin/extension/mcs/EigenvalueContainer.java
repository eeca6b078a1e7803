package se.melsanor.stratigraph.plugin.extension.mcs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Dimension2D;
import java.util.Iterator;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.graph.GraphContainer;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Eigenvalue;
import se.melsanor.stratigraph.core.util.Size2D;
import se.melsanor.stratigraph.core.util.Text;
import se.melsanor.stratigraph.core.util.TextFormatterDrawer;

/**
 *
 * This class only holds a copy of the Structure from the parent tree so
 * compiled data can be drawn with the correct format. If this class is not
 * used then data may be only numbers.
 */
public class EigenvalueContainer extends GraphContainer {

    /**
     * Null until a structure is given; hasData() reports only whether one is set.
     */
    private Structure<?> struct;
    
    /**
     * Creates a container with structure set to null. If this graph should be
     * able to hold compiled MCS data then a call to setStructure with the 
     * correct parent structure should be called.
     */
    public EigenvalueContainer() {
        this.struct = null;
    }

    /**
     * Constructor that sets the correct parent structure and thereby included
     * compiled data.
     * @param struct Structure object of the parent tree.
     */
    public EigenvalueContainer(Structure<?> struct) {
        if (struct == null)
            throw new IllegalArgumentException("Structure cannot be null.");
        this.struct = struct;
    }

    /**
     * Each call returns a new drawer, and format() must run on it before draw(), because fEigv
     * stays null until then.
     */
    public TextFormatterDrawer getGraphics() {
        return new EigenvalueDrawer();
    }

    public boolean hasData() {
        if (struct != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public GraphContainer parseXMLNode(Element node, SGXGraphReader reader)
            throws SGXException {
        return null;
    }

    public Element toXMLNode(SGXGraphWriter writer, Element node) {
        return node;
    }
    
    public void setStructure(Structure<?> struct) {
        if (struct == null)
            throw new IllegalArgumentException("Structure cannot be null.");
        this.struct = struct;
    }

    /**
     * Drawer that will draw the data with the structure from the parent tree.
     */
    private class EigenvalueDrawer extends TextFormatterDrawer {
        Text.TextFormatter fEigv;

        public EigenvalueDrawer() {
            this.fEigv = null;
        }
        
        @Override
        public void draw(Graphics2D g, float x, float y) {
            g.setColor(PreferenceManager.color.text.get());
            fEigv.draw(g, x, y);
        }

        @Override
        public float format(Font f, FontRenderContext fctx, float width) {
            // Needs a structure set first; this check is active only with assertions enabled.
            assert struct != null;
            Text.TextFormatConstraints constraints =
                    new Text.TextFormatConstraints(width);
            Charset cs = PreferenceManager.getScreenPainter().getCharset();
            int res = 0;
            RegularIndicesList regIdxList = struct.getRegularIndices();
            // With eps round-off on, machineEPS is passed as the round-off threshold; otherwise
            // Double.MIN_VALUE, the smallest positive double.
            double roundOff = MCSOptions.epsRoundoff.get()?MCSOptions.machineEPS.get():Double.MIN_VALUE;
            Integer showDecimals = MCSOptions.showDecimals.get();

            // Capacity is two entries, a word and a line break, per non-null eigenvalue. Infinite
            // and NaN values are counted too, so it may exceed what gets added.
            for (RegularIndices idx: regIdxList){
                res += idx.getEigenvalue()==null?0:1;
            }
            Text t = new Text(2*res);
            int nres = 0;
            for (RegularIndices idx: regIdxList) {
                Eigenvalue e = idx.getEigenvalue();
                // Infinite values are skipped without advancing the label number; null and NaN
                // advance it but print nothing. For [1.0, Inf, null, 2.0] the labels are 1 and 3.
                if (e!=null && e.isInfinite()) {
                    continue;
                }
                nres++;
                if (e!=null && !e.isNaN()) {
                    t.addWord(RegularIndices.createEigenvalueString(cs,false,nres)+ "= " + e.toString(cs, showDecimals, roundOff));
                    t.addLineBreak();
                }
            }
            fEigv = t.getFormatter(constraints, f, fctx);
            return fEigv.getMinHeight();
        }

        @Override
        public Dimension2D getSize() {
            // Before format() has run, the size is an empty Size2D.
            return(fEigv!=null)?fEigv.getSize():new Size2D();
        }

        @Override
        public boolean isEmpty() {
            // True when there is no structure or it holds no eigenvalue, so there is nothing to format.
            if (struct == null || !struct.getRegularIndices().hasEigenvalues()) {
                return true;
            } else {
                return false;
            }
        }
    }

}
