package se.melsanor.stratigraph.core.sgx;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.font.FontRenderContext;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.datatype.Align;
import se.melsanor.stratigraph.core.sgx.doc.BeginAttributeBlock;
import se.melsanor.stratigraph.core.sgx.doc.BlankBlock;
import se.melsanor.stratigraph.core.sgx.doc.EndAttributeBlock;
import se.melsanor.stratigraph.core.sgx.doc.InlineBoxBlock;
import se.melsanor.stratigraph.core.sgx.doc.ParagraphBlock;
import se.melsanor.stratigraph.core.sgx.doc.SpaceBlock;
import se.melsanor.stratigraph.core.sgx.doc.StringBlock;

/**
 * SGXParserProperties is used to represent the properties of an equivalent SGX document. 
 * Tag is used to create tags that hold the style and content for the parent tag and 
 * AttributeProperties is used to store style information (e.g. font is {@link AttributeProperties#fontStyle}).
 *
 */
final class SGXParserProperties {
    /**
     * Style for one nesting level. A null field means the value is inherited from the parent, so
     * only overrides are stored. The root instance has no parent and must be built with the Font
     * constructor, because the setters and getters dereference the parent.
     */
    static final class AttributeProperties {
        private Font baseFont      = null;
        private Float fontSize     = null;
        private Integer fontStyle = null;
        private Paint paint       = null;
        final AttributeProperties parent;
        
        boolean needChange = false;
        
        AttributeProperties(AttributeProperties parent) {
            this.parent = parent;
        }
        
        AttributeProperties(Font aFont, Paint aPaint) {
            baseFont  = aFont;
            fontStyle = aFont.getStyle();
            fontSize  = aFont.getSize2D();
            paint     = aPaint;
            parent    = null;
        }
        
        public BeginAttributeBlock getAttributeBlock() {
            Font aFont     = null;
            Paint r = null;
            // Set aFont if fontStyle or fontSize or baseFont changed it's values
            if ((baseFont != null) | (fontStyle != null) | (fontSize != null)) {
                aFont = getBaseFont().deriveFont(getFontStyle(), Math.round(getFontSize()));
            }            
            // Set r if the internal paint isn't the parent paint
            if (paint != null) {
                r = getPaint();
            }

            BeginAttributeBlock a;
            // Create and return a new BeginAttributeBlock or null
            if ((aFont == null) & (r == null)) {
                a = null;
            } else if ((aFont != null) & (r == null)) {
                a = new BeginAttributeBlock(aFont);
            } else if ((aFont == null) & (r != null)) {
                a = new BeginAttributeBlock(r);
            } else {
                a = new BeginAttributeBlock(aFont, r);
            }
            return a;
        }
        
        public Font getFont() {
            Font aFont = getBaseFont();
            
            // Derives a new font only when size or style differ from the base font, so an
            // unchanged level reuses the inherited Font.
            if ((aFont.getSize2D() != getFontSize()) | (aFont.getStyle() != getFontStyle())) {
                aFont = aFont.deriveFont(getFontStyle(), getFontSize());
            }
            
            return aFont;
        }
        
        /**
         * Sets the base font if it differs from parent base font. If there is no change 
         * to the base font, the parent base font is used.
         * @param aFont Font
         */
        public void setBaseFont(Font aFont) {
            // Only the family is compared. A font in the parent's family is ignored, so its size
            // and style never override the parent's values.
            if (!parent.getBaseFont().getFamily().equalsIgnoreCase(aFont.getFamily())) {
                baseFont = aFont;
            }
        }
        
        /**
         * Sets the font size if it difference from the parent font and there is a change between 
         * the inherited parent value and the internally set value if it differs. 
         * @param aFontSize
         */
        public void setFontSize(float aFontSize) {
            if (parent.getFontSize() != aFontSize) {
                fontSize = aFontSize;
            }
        }
        
        /**
         * Sets the fontStyle if it differs from parent base font. If there is no change 
         * to the base font, the parent base font is used.
         * @param aFontStyle Font @see Font
         */
        public void setFontStyle(int aFontStyle) {
            if (parent.getFontStyle() != aFontStyle) {
                fontStyle = aFontStyle;
            }
        }
        
        /**
         * Set the internal paint to aPaint if it differs from the parent paint.
         * @param aPaint
         */
        public void setPaint(Paint aPaint) {
            // Requires a parent with a non-null paint. An equal paint is not stored, so no
            // attribute block is produced for it.
            if (!parent.getPaint().equals(aPaint)) {
                paint = aPaint;
            }
        }
        
        /**
         * Get the base font for internal use.  
         * @return Font
         */
        private Font getBaseFont() {
            return (baseFont == null)  ? parent.getBaseFont() : baseFont;
        }
        
        /**
         * Get the base font size for internal use. Returns the inherited fontSize from the parent 
         * object if the parent exists and no change to the internal fontSize exists. 
         * @return float
         */
        private float getFontSize() {
            return (fontSize == null)  ? parent.getFontSize() : fontSize;
        }
        
        /**
         * Get the base font style for internal use. Returns the inherited fontStyle from the parent 
         * object if the parent exists and no change to the internal fontStyle exists. 
         * @return int
         */
        private int getFontStyle() {
            return (fontStyle == null) ? parent.getFontStyle() : fontStyle;
        }
        
        /**
         * Get the paint for internal use. If no change to this.paint exists and 
         * parent exists, it returns the parent paint.
         * @return Paint
         */
        private Paint getPaint() {
            return (paint == null)     ? parent.getPaint()     : paint;
        }
    }
    
    /**
     * Used for tag specific paragraph initialization
     */
    abstract static class ParTag extends TextTag {
        final Align align;
        final Insets insets;
        
        public ParTag(SGXParserProperties properties, Insets anInset, Align anAlign) {
            super(properties);
            this.insets = anInset;
            this.align  = anAlign;
        }

        /**
         * Used for initialization
         */
        public void begin(Element e, AttributeProperties p) {
            // This must run before Tag.parse appends the begin-attribute block, so that the block
            // lands inside the new paragraph rather than in an outer one.
            properties.pStack.push(new ParagraphBlock(insets, align));
        }

        public void end() {
            // Trailing spaces are trimmed before the paragraph is appended to the page. The
            // paragraph is popped only after the end-attribute block has been appended to it.
            super.end();
            properties.page.append((ParagraphBlock) properties.pStack.peek());
            properties.pStack.pop();
       }
    }

    /** Class used for creating a tag for parsing SGX XML */
    abstract static class Tag {
        
        /** The parser properties object where this tag belongs to */
        SGXParserProperties properties;
        
        Tag(SGXParserProperties aProperties) {
            this.properties = aProperties;
        }
        
        public void begin(Element e, AttributeProperties p) {}
        
        public void end() {}
        
        public AttributeProperties getAttributeProperties(AttributeProperties aProperty) {
            return aProperty;
        }
        
        /**
         * Parses code according to the tag. There are two implementations of a tag, one is text, which handles
         * the parsing of Strings which inserts blank blocks in the parser. Secondly, one other level of design 
         * is a ParTags which handles the parsing of <p> and <equation>.
         * @param e Element parsable by the Parser Tag
         * @param initProp an AtributeProperties instance
         * @throws ParseException Error caused by when the element is not supported by any Tag instance in map
         * @see SGXParserProperties.map
         */
        public void parse(final Element e, AttributeProperties initProp) throws ParseException {
            // Order matters. The style is resolved first, then begin may push a new target block,
            // then the attribute block is appended to the top of pStack. The same block receives
            // the matching end-attribute block before end runs and pops it.
            AttributeProperties aTmpProperty = getAttributeProperties(initProp);
            begin(e, aTmpProperty);       
            
            // The properties are null under "document" and "page", so those levels add no
            // attribute blocks.
            BeginAttributeBlock a = (aTmpProperty == null) ? null : aTmpProperty.getAttributeBlock();
            if (a != null) {
                properties.pStack.peek().append(a);
            }
            
            NodeList nodes = e.getChildNodes();
            final int n = nodes.getLength();
            for (int i = 0; i < n; i++) {
                Node node = nodes.item(i);
                // Handle children that are elements, possibly tag specific initialization properties
                if (node instanceof Element) {
                    Element elm = (Element) node;
                    properties.getTag(elm).parse(elm, aTmpProperty);
                // Handles children that are text
                } else if (node instanceof Text) {
                    // Text directly under a plain Tag is ignored, because only TextTag and "td"
                    // override text.
                    text(((Text) node).getTextContent(), aTmpProperty);
                }
            }
            
            if (a != null) {
                properties.pStack.peek().append(new EndAttributeBlock(a));
            }
            
            end();
        }

        /**
         * Used for textual content of a tag
         * @param aString
         * @param p
         */
        public void text(final String aString, AttributeProperties p) {}
        
    }
    
    /**
     * TextTag handles the parsing of character Strings to set their type sizes and the default parsing of space
     * handling in XML String
     */
    abstract static class TextTag extends Tag {

        /**
         * Create a new TextTag instance and set it's internal property properties to aProperties
         * @param aProperties SGXParserProperties from where it is called
         */
        public TextTag(SGXParserProperties aProperties) {
            super(aProperties);
        }

        /**
         * Clears for trailing white spaces
         */
        public void end() {
            // Removes blanks produced by whitespace before the closing tag of the element.
            properties.pStack.peek().trimTrailingSpaces();
        }
        
        /**
         * Parse content in case of any textual content
         * @param t Content
         * @param aProperty internal aProperty
         */
        public void text(final String t, AttributeProperties aProperty) {
            // Splits the text into alternating whitespace runs and words. Each whitespace run,
            // whatever its length, becomes one BlankBlock. "  ab  c" gives blank, "ab", blank,
            // "c". An empty string appends nothing. aProperty must not be null.
            boolean space;
            final int n = t.length();
            boolean w = (n > 0) ? Character.isWhitespace(t.charAt(0)) : true;
            int s = 0;
            while (s < n) {
                if (w) {
                    space = false;
                    while((s < n) && (w = Character.isWhitespace(t.charAt(s)))) {
                        space = true;
                        s++;
                    }
                    if (space) {
                        properties.pStack.peek().append(new BlankBlock(properties.fontContext, aProperty.getFont()));
                    }
                } else {
                    // The start of a word
                    int a = s;
                    while((s < n) && !(w = Character.isWhitespace(t.charAt(s)))) s++;
                    properties.pStack.peek().append(new StringBlock(t.substring(a, s), 
                            properties.fontContext, aProperty.getFont()));
                }
            }
        }
    }
    
    /** The document being built by the parser */
    SGXDocument doc    = null;
    
    /** Font render context for style transformation */
    final FontRenderContext fontContext;
    /**
     * Internal Map with all tags supported by this SGX version.
     */
    final Map<String, Tag> map = new HashMap<String, Tag>();
    /**
     * Stack with the internal MatrixBlocks created by the parser
     */
    final Stack<MatrixBlock> mStack = new Stack<MatrixBlock>();
    /** New page object to be added */
    SGXPage page       = null;
    
    /**
     * The block that text and inline blocks are appended to. Every tag that pushes onto it pops
     * exactly once in its end.
     */
    final Stack<InlineBoxBlock> pStack = new Stack<InlineBoxBlock>();
    
    SGXParserProperties(FontRenderContext context) {
        this.fontContext = context;
        // The document structure tags
        map.put("document", new Tag(this) {
            // The same insets instance is passed to every document created by this tag.
            private final Insets INSETS = new Insets(5,5,5,5);
            public void begin(Element e, AttributeProperties p2) {
                properties.doc = new SGXDocument(INSETS);
            }
            public AttributeProperties getAttributeProperties(AttributeProperties p2) {
                return p2;
            }
        });
        
        map.put("page", new Tag(this) {
            public void begin(Element e, AttributeProperties p2) {
                properties.page = new SGXPage();
            }
            public void end() {
                super.end();
                properties.doc.append(properties.page);
                properties.page = null;
            }
            public AttributeProperties getAttributeProperties(AttributeProperties p2) {
                return p2;
            }
        });
        
        // Paragraph tags
        map.put("p", new ParTag(this, new Insets(6, 0, 0, 0), Align.JUSTIFY) {
            private final Font     FONT  = PreferenceManager.font.normal.deriveFont(13f);
            public AttributeProperties getAttributeProperties(AttributeProperties p) {
                return new AttributeProperties(FONT, PreferenceManager.color.text.get());
            }
            public void begin(Element e, AttributeProperties p2) {
                Align anAlign = this.align;
                
                // Detect align attributes on the <p align="..."> element
                String attr = e.getAttribute("align");
                // DOM getAttribute returns an empty string for a missing attribute, so the length
                // check keeps the default alignment. The value is matched case-insensitively
                // against the Align constants, and an unknown name makes valueOf throw
                // IllegalArgumentException.
                if (attr != null && attr.length() > 0) {
                    anAlign = Align.valueOf(attr.toUpperCase());
                }
                // Replaces ParTag.begin so the alignment from the attribute is used for the
                // paragraph.
                properties.pStack.push(new ParagraphBlock(insets, anAlign));
            }
        });
        
        map.put("equation", new ParTag(this, new Insets(6, 0, 0, 0), Align.CENTER) {
            private final Font     FONT  = PreferenceManager.font.mathrm.deriveFont(13f);
            private final Paint    PAINT = Color.blue;
            public AttributeProperties getAttributeProperties(AttributeProperties p) {
                return new AttributeProperties(FONT, PAINT);
            }
        });
        
        map.put("header", new ParTag(this, new Insets(3, 0, 2, 0), Align.LEFT) {
            private final Font     FONT  = PreferenceManager.font.normal.deriveFont(Font.BOLD, 15f);
            public AttributeProperties getAttributeProperties(AttributeProperties p) {
                return new AttributeProperties(FONT, PreferenceManager.color.decoration.get());
            }
        });
        
        map.put("space", new TextTag(this) {
            public void begin(Element e, AttributeProperties p) {
                // A fixed horizontal space of 8. "quad" below uses 16.
                properties.pStack.peek().append(new SpaceBlock(8, 0));
            }
        });
        
        map.put("quad", new TextTag(this) {
            public void begin(Element e, AttributeProperties p) {
                properties.pStack.peek().append(new SpaceBlock(16, 0));
            }
        });
        
        map.put("code", new TextTag(this) {
            public AttributeProperties getAttributeProperties(AttributeProperties p) {
                AttributeProperties inherit = new AttributeProperties(p);
                inherit.setBaseFont(PreferenceManager.font.tt);
                inherit.setFontStyle(Font.BOLD);
                inherit.setPaint(Color.blue);
                return inherit;
            }
        });
        
        // character tags
        map.put("math", new TextTag(this) {
            public AttributeProperties getAttributeProperties(AttributeProperties p) {
                AttributeProperties inherit = new AttributeProperties(p);
                inherit.setBaseFont(PreferenceManager.font.mathrm);
                inherit.setPaint(Color.blue);
                return inherit;
            }
        });
        
        map.put("emph", new TextTag(this) {
            public AttributeProperties getAttributeProperties(AttributeProperties p) {
                AttributeProperties inherit = new AttributeProperties(p);
                inherit.setFontStyle(Font.ITALIC);
                return inherit;
            }
        });
        
        map.put("big", new TextTag(this) {
            public AttributeProperties getAttributeProperties(AttributeProperties p) {
                AttributeProperties inherit = new AttributeProperties(p);
                inherit.setFontSize(18);
                return inherit;
            }
        });
        
        map.put("entry", new TextTag(this) {
            public AttributeProperties getAttributeProperties(AttributeProperties p) {
                AttributeProperties inherit = new AttributeProperties(p);
                inherit.setBaseFont(PreferenceManager.font.mathrm);
                return inherit;
            }
        });
        
        // Matrix tags
        map.put("matrix", new Tag(this) {
            final Insets INSETS = new Insets(1, 2, 1, 2);
            public void begin(Element e, AttributeProperties p) {
                int rows, cols;
                MatrixBlock.Frame frame;
                
                // The rows and cols attributes must be integers, otherwise valueOf throws
                // NumberFormatException. The frame is matched case-insensitively against
                // MatrixBlock.Frame.
                rows  = Integer.valueOf(e.getAttribute("rows"));
                cols  = Integer.valueOf(e.getAttribute("cols"));
                frame = MatrixBlock.Frame.valueOf(e.getAttribute("frame").toUpperCase());
                properties.mStack.push(new MatrixBlock(INSETS, frame, rows, cols));
            }
            public void end() {
                // The finished matrix is appended to whatever block is on top of pStack, so a
                // matrix inside a cell ends up in that cell's box.
                properties.pStack.peek().append(properties.mStack.pop());
            }
        });
        
        map.put("colgroup", new Tag(this) {
            public void begin(Element e, AttributeProperties p) {
                // Column numbering for col elements restarts at 0 both on entering and on leaving
                // a colgroup.
                properties.mStack.peek().col = 0;
            }
            public void end() {
                properties.mStack.peek().col = 0;
            }            
        });
        
        map.put("col", new Tag(this) {
            public void begin(Element e, AttributeProperties p) {
                String attr;
                attr = e.getAttribute("label");
                if (attr != null) {
                    properties.mStack.peek().setColLabel(properties.mStack.peek().col, new StringBlock(attr, properties.fontContext, 
                            p.getFont()));
                }
                attr = e.getAttribute("width");
                if (attr != null && attr.length() > 1) {
                    // Drops the final character before parsing, so "12%" sets 12. A value must
                    // have at least two characters to be applied.
                    int len = Integer.valueOf(attr.substring(0, attr.length()-1));
                    properties.mStack.peek().setColWidth(properties.mStack.peek().col, len);
                }
            }
            public void end() {
                properties.mStack.peek().col++;
            }                    
        });
        
        map.put("tr", new Tag(this) {
            public void begin(Element e, AttributeProperties p) {
                String attr;
                
                attr = e.getAttribute("label");
                if (attr != null) {
                    properties.mStack.peek().setRowLabel(properties.mStack.peek().row, new StringBlock(attr, properties.fontContext, 
                            p.getFont()));
                }
                
                attr = e.getAttribute("height");
                if (attr != null && attr.length() > 1) {
                    int len = Integer.valueOf(attr.substring(0, attr.length()-1));
                    properties.mStack.peek().setRowHeight(properties.mStack.peek().row, len);
                }
                // Each row starts again at column 0. Row and column indices are advanced by end,
                // so cells are placed in document order.
                properties.mStack.peek().col = 0;
            }
            public void end() {
                properties.mStack.peek().row++;
            }
        });
        
        map.put("td", new TextTag(this) {
            final Insets insets = new Insets(0, 0, 0, 0);
            
            public void begin(Element e, AttributeProperties p) {
                // Each cell gets its own box on pStack, so its text and nested blocks are
                // collected apart from the surrounding paragraph.
                properties.pStack.push(new InlineBoxBlock(insets));
                String attr;
                
                attr = e.getAttribute("filling");
                if (attr != null && attr.length() > 0) {
                    MatrixBlock.Filling filling = MatrixBlock.Filling.valueOf(attr.toUpperCase());
                    properties.mStack.peek().setFilling(properties.mStack.peek().row, properties.mStack.peek().col, filling);
                }
                
                attr = e.getAttribute("align");
                if (attr != null && attr.length() > 0) {
                    Align align = Align.valueOf(attr.toUpperCase());
                    properties.mStack.peek().setAlign(properties.mStack.peek().row, properties.mStack.peek().col, align);
                }
            }
            
            public void end() {
                // Trailing spaces are trimmed from the cell box before it is popped and stored at
                // the current row and column. The column then advances for the next td.
                super.end();
                properties.mStack.peek().addData(properties.mStack.peek().row, properties.mStack.peek().col, 
                        properties.pStack.pop());
                properties.mStack.peek().col++;
            }
            
            // Unlike TextTag.text, cell text is not split at whitespace. The whole string becomes
            // one StringBlock.
            public void text(final String t, AttributeProperties p) {
                properties.pStack.peek().append(new StringBlock(t, properties.fontContext, p.getFont()));
            }
        });

    }
    
    /**
     * Return the registered {@link SGXParserProperties.Tag} for the element. Elements in the
     * character namespace are handled by the "entry" tag.
     * @param element
     * @return the Tag handling the element
     * @throws ParseException if no tag is registered for the element
     */
    Tag getTag(final Element element) throws ParseException {
        // Any element in the character namespace is handled by "entry", whatever its local name.
        // All other elements are looked up by tag name.
        String key = (element.getNamespaceURI().equals("urn:cs-umu-se:sgx-character")) ? "entry" : element.getTagName();
        Tag t = map.get(key);
        if (t == null) {
            // The offset is always 0, because element positions are not tracked.
            throw new ParseException("Unknown tag '" + element.getTagName() + "'", 0);
        } else {
            return t;
        }
    }

    
}
