/*
 * Builds an SGXDocument of pages out of an SGX XML DOM tree, using paragraph, text, space and
 * matrix blocks. Each element name maps to a Tag handler registered in the constructor. Tag.parse
 * derives the element's AttributeProperties from its parent's and calls begin. It then wraps the
 * children in begin/end attribute blocks, recurses into child elements or splits text, and finally
 * calls end. Handlers share mutable parser state: the current document and page, a stack of open
 * inline containers whose top receives every new block, and a stack of open matrices with row and
 * column cursors. A document must be begun before a page ends, and a page must exist before a
 * paragraph ends, because end handlers append into them.
 */
package se.melsanor.stratigraph.core.sgx;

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
 * Class with tags for parsing attribute XML elements.
 *
 */
final class SGXPropertiesParser {
    
    /**
     * Point sizes added to baseFontSize per tag; with a base of 12, a paragraph gets 13, an
     * equation 16, math 14, a header 15 and big 18.
     */
    private static final float NORMAL_FONT_SIZE_OFFSET = 1;
    private static final float EQUATION_FONT_SIZE_OFFSET = 4;
    private static final float MATH_FONT_SIZE_OFFSET = 2;
    private static final float HEADER_FONT_SIZE_OFFSET = 3;
    private static final float SUBHEADER_FONT_SIZE_OFFSET = 1;
    private static final float BIG_FONT_SIZE_OFFSET = 6;

    /**
     * Created by the "document" tag's begin; each finished page is appended here.
     */
    SGXDocument doc = null;
    final FontRenderContext fontContext;
    final float baseFontSize;
    /**
     * Element name to handler; filled once in the constructor and read by getTag.
     */
    final Map<String, Tag> map = new HashMap<String, Tag>();
    /**
     * Matrices currently open; row/column tags always work on the top one, so a nested matrix is
     * filled before its outer one resumes.
     */
    final Stack<MatrixBlock> mStack = new Stack<MatrixBlock>();
    /**
     * Page being filled; set by the "page" tag's begin and cleared after it is appended to doc.
     */
    SGXPage page = null;
    /**
     * Open inline containers (paragraphs and table cells); text, spaces and attribute blocks
     * always go into the top one.
     */
    final Stack<InlineBoxBlock> pStack = new Stack<InlineBoxBlock>();
    SGXPropertiesParser(FontRenderContext context) {
        this.fontContext = context;
        // The preference size is truncated to an integer before use, so every offset is added to a
        // whole number.
        this.baseFontSize = (float) PreferenceManager.font.size.get().intValue();
        // Field initializers in these anonymous handlers run here, once per parser, so their
        // derived fonts reflect the preferences at construction time.
        map.put("document", new Tag(this) {
            private final Insets INSETS = new Insets(5, 5, 5, 5);
            @Override
            public void begin(Element element, AttributeProperties aProps) {
                properties.doc = new SGXDocument(INSETS);
                properties.doc.setTitle(element.getAttribute("title"));
            }
            @Override
            public AttributeProperties getAttributeProperties(AttributeProperties defaultProps) {
                return defaultProps;
            }
        });
        map.put("page", new Tag(this) {
            @Override
            public void begin(Element element, AttributeProperties aProps) {
                properties.page = new SGXPage();
                properties.page.setTitle(element.getAttribute("title"));
            }
            @Override
            public void end() {
                super.end();
                // Appends the finished page and clears the field, so a later paragraph outside a
                // page has no page to append into.
                properties.doc.append(properties.page);
                properties.page = null;
            }
            @Override
            public AttributeProperties getAttributeProperties(AttributeProperties defaultProps) {
                return defaultProps;
            }
        });
        // Paragraph handler; its begin reads an optional align attribute, otherwise it uses
        // JUSTIFY.
        map.put("p", new ParTag(this, new Insets(6, 0, 0, 0), Align.JUSTIFY) {
            private final Font FONT = PreferenceManager.font.normal.deriveFont(
                    baseFontSize + NORMAL_FONT_SIZE_OFFSET);
            @Override
            public void begin(Element element, AttributeProperties attr) {
                Align align = this.align;
                String alignAttr = element.getAttribute("align");
                if (alignAttr != null && alignAttr.length() > 0) {
                    // The attribute is upper-cased to match the enum constants, e.g. "center"
                    // becomes CENTER; an unknown name makes Align.valueOf throw
                    // IllegalArgumentException.
                    align = Align.valueOf(alignAttr.toUpperCase());
                }
                properties.pStack.push(new ParagraphBlock(insets, align));
            }
            @Override
            public AttributeProperties getAttributeProperties(AttributeProperties defaultProps) {
                // Returns a parentless root, so a paragraph ignores inherited styling and restarts
                // from the normal font and text color.
                return new AttributeProperties(FONT, PreferenceManager.color.text.get());
            }
        });
        map.put("equation", new ParTag(this, new Insets(6, 0, 0, 0), Align.CENTER) {
            private final Font FONT = PreferenceManager.font.mathrm.deriveFont(
                    baseFontSize + EQUATION_FONT_SIZE_OFFSET);
            private final Paint PAINT = PreferenceManager.color.mathText.get();
            @Override
            public AttributeProperties getAttributeProperties(AttributeProperties defaultProps) {
                // Unlike the other paragraph tags, it keeps the parent link, so values it does not
                // set still resolve through the inherited chain.
                return new AttributeProperties(defaultProps, FONT, PAINT);
            }
        });
        map.put("header", new ParTag(this, new Insets(3, 0, 2, 0), Align.LEFT) {
            private final Font FONT = PreferenceManager.font.normal.deriveFont(
                    Font.BOLD, baseFontSize + HEADER_FONT_SIZE_OFFSET);
            @Override
            public AttributeProperties getAttributeProperties(AttributeProperties defaultProps) {
                return new AttributeProperties(FONT, PreferenceManager.color.decoration.get());
            }
        });
        map.put("subheader", new ParTag(this, new Insets(8, 0, 0, 0), Align.LEFT) {
            private final Font FONT = PreferenceManager.font.normal.deriveFont(
                    Font.BOLD, baseFontSize + SUBHEADER_FONT_SIZE_OFFSET);
            @Override
            public AttributeProperties getAttributeProperties(AttributeProperties defaultProps) {
                return new AttributeProperties(FONT, PreferenceManager.color.decoration.get());
            }
        });
        // The three space tags differ only in the first SpaceBlock argument: 8 for space, 2 for
        // smallspace, 16 for quad.
        map.put("space", new TextTag(this) {
            @Override
            public void begin(Element element, AttributeProperties attr) {
                properties.pStack.peek().append(new SpaceBlock(8, 0));
            }
        });
        map.put("smallspace", new TextTag(this) {
            @Override
            public void begin(Element element, AttributeProperties attr) {
                properties.pStack.peek().append(new SpaceBlock(2, 0));
            }
        });
        map.put("quad", new TextTag(this) {
            @Override
            public void begin(Element element, AttributeProperties attr) {
                properties.pStack.peek().append(new SpaceBlock(16, 0));
            }
        });
        map.put("br", new TextTag(this) {
            @Override
            public void begin(Element element, AttributeProperties attr) {
                // The alignment is read before the paragraph is closed, so the continuation
                // paragraph keeps it. This requires the top of pStack to be a ParagraphBlock;
                // inside a td cell the cast fails.
                Align align = ((ParagraphBlock) properties.pStack.peek()).getAlignment();
                // This is TextTag.end, so it only trims trailing spaces of the current paragraph
                // before it is moved to the page.
                end();
                properties.page.append((ParagraphBlock) properties.pStack.peek());
                properties.pStack.pop();
                // The continuation paragraph gets zero insets, so no extra top gap appears after
                // the break; the tag's own end later trims this new paragraph.
                properties.pStack.push(new ParagraphBlock(new Insets(0, 0, 0, 0), align));
            }
        });
        map.put("code", new TextTag(this) {
            @Override
            public AttributeProperties getAttributeProperties(AttributeProperties defaultProps) {
                AttributeProperties aProps = new AttributeProperties(defaultProps);
                // setBaseFont and the other setters store a value only when it differs from the
                // inherited one, so an unchanged attribute produces no attribute block.
                aProps.setBaseFont(PreferenceManager.font.tt);
                aProps.setFontStyle(Font.BOLD);
                aProps.setPaint(PreferenceManager.color.mathText.get());
                return aProps;
            }
        });
        map.put("tt", new TextTag(this) {
            @Override
            public AttributeProperties getAttributeProperties(AttributeProperties defaultProps) {
                AttributeProperties aProps = new AttributeProperties(defaultProps);
                aProps.setBaseFont(PreferenceManager.font.tt);
                return aProps;
            }
        });
        map.put("math", new TextTag(this) {
            private final Font FONT = PreferenceManager.font.mathrm.deriveFont(
                    baseFontSize + MATH_FONT_SIZE_OFFSET);
            @Override
            public AttributeProperties getAttributeProperties(AttributeProperties defaultProps) {
                return new AttributeProperties(FONT, PreferenceManager.color.mathText.get());
            }
        });
        map.put("emph", new TextTag(this) {
            @Override
            public AttributeProperties getAttributeProperties(AttributeProperties defaultProps) {
                AttributeProperties aProps = new AttributeProperties(defaultProps);
                aProps.setFontStyle(Font.ITALIC);
                return aProps;
            }
        });
        map.put("b", new TextTag(this) {
            @Override
            public AttributeProperties getAttributeProperties(AttributeProperties defaultProps) {
                AttributeProperties aProps = new AttributeProperties(defaultProps);
                aProps.setFontStyle(Font.BOLD);
                return aProps;
            }
        });
        map.put("roman", new TextTag(this) {
            @Override
            public AttributeProperties getAttributeProperties(AttributeProperties defaultProps) {
                AttributeProperties aProps = new AttributeProperties(defaultProps);
                aProps.setBaseFont(PreferenceManager.font.normal);
                // The +1 and -1 cancel, so this is the inherited size minus MATH_FONT_SIZE_OFFSET:
                // inside math at base 12 (size 14) roman text returns to 12.
                aProps.setFontSize(defaultProps.getFontSize() + 1 - MATH_FONT_SIZE_OFFSET - 1);
                aProps.setPaint(PreferenceManager.color.text.get());
                return aProps;
            }
        });
        map.put("big", new TextTag(this) {
            @Override
            public AttributeProperties getAttributeProperties(AttributeProperties defaultProps) {
                AttributeProperties aProps = new AttributeProperties(defaultProps);
                // Absolute rather than relative: always baseFontSize + 6, e.g. 18 at base 12,
                // whatever the enclosing size.
                aProps.setFontSize(baseFontSize + BIG_FONT_SIZE_OFFSET);
                return aProps;
            }
        });
        map.put("entry", new TextTag(this) {
            private final Font FONT = PreferenceManager.font.mathrm.deriveFont(
                    baseFontSize + MATH_FONT_SIZE_OFFSET);
            @Override
            public AttributeProperties getAttributeProperties(AttributeProperties defaultProps) {
                AttributeProperties aProps = new AttributeProperties(defaultProps);
                // Only the family of FONT is taken; size and style still come from the inherited
                // chain, because getFont derives from the inherited values.
                aProps.setBaseFont(FONT);
                return aProps;
            }
        });
        map.put("matrix", new Tag(this) {
            final Insets INSETS = new Insets(1, 2, 1, 2);
            @Override
            public void begin(Element element, AttributeProperties attr) {
                // rows and cols must be decimal integers, otherwise Integer.valueOf throws
                // NumberFormatException; frame must name a MatrixBlock.Frame constant in any
                // letter case.
                int rows = Integer.valueOf(element.getAttribute("rows"));
                int cols = Integer.valueOf(element.getAttribute("cols"));
                MatrixBlock.Frame frame = MatrixBlock.Frame
                    .valueOf(element.getAttribute("frame").toUpperCase());
                properties.mStack.push(new MatrixBlock(INSETS, frame, rows, cols));
            }
            @Override
            public void end() {
                // The finished matrix is popped and appended as one inline item to the enclosing
                // container, so a matrix must sit inside a paragraph or cell.
                properties.pStack.peek().append(properties.mStack.pop());
            }
        });
        map.put("colgroup", new Tag(this) {
            @Override
            public void begin(Element element, AttributeProperties attr) {
                // Resetting the column cursor on both begin and end makes the following col or tr
                // tags start again at column 0.
                properties.mStack.peek().col = 0;
            }
            @Override
            public void end() {
                properties.mStack.peek().col = 0;
            }
        });
        map.put("col", new Tag(this) {
            @Override
            public void begin(Element element, AttributeProperties attr) {
                String label = element.getAttribute("label");
                if (label != null) {
                    properties.mStack.peek().setColLabel(properties.mStack.peek().col,
                            new StringBlock(label, properties.fontContext, attr.getFont()));
                }
                String width = element.getAttribute("width");
                // The last character of the width is dropped before parsing, so "25%" gives 25; a
                // one-character value is ignored.
                if (width != null && width.length() > 1) {
                    int w = Integer.valueOf(width.substring(0, width.length() - 1));
                    properties.mStack.peek().setColWidth(properties.mStack.peek().col, w);
                }
            }
            @Override
            public void end() {
                // The column cursor advances once per col element, so labels and widths are
                // assigned in document order.
                properties.mStack.peek().col++;
            }
        });
        map.put("tr", new Tag(this) {
            @Override
            public void begin(Element element, AttributeProperties attr) {
                String label = element.getAttribute("label");
                if (label != null) {
                    properties.mStack.peek().setRowLabel(properties.mStack.peek().row,
                            new StringBlock(label, properties.fontContext, attr.getFont()));
                }
                String height = element.getAttribute("height");
                if (height != null && height.length() > 1) {
                    int h = Integer.valueOf(height.substring(0, height.length() - 1));
                    properties.mStack.peek().setRowHeight(properties.mStack.peek().row,
                            h);
                }
                // Each row starts writing its cells at column 0; end then advances the row cursor.
                properties.mStack.peek().col = 0;
            }
            @Override
            public void end() {
                properties.mStack.peek().row++;
            }
        });
        map.put("td", new TextTag(this) {
            final Insets insets = new Insets(0, 0, 0, 0);
            @Override
            public void begin(Element element, AttributeProperties attr) {
                // Each cell gets its own zero-inset container on pStack, so its text and attribute
                // blocks collect there instead of in the paragraph.
                properties.pStack.push(new InlineBoxBlock(insets));
                String filling = element.getAttribute("filling");
                if (filling != null && filling.length() > 0) {
                    MatrixBlock.Filling f = MatrixBlock.Filling.valueOf(filling.toUpperCase());
                    properties.mStack.peek().setFilling(
                            properties.mStack.peek().row,
                            properties.mStack.peek().col, f);
                }
                String align = element.getAttribute("align");
                if (align != null && align.length() > 0) {
                    Align a = Align.valueOf(align.toUpperCase());
                    properties.mStack.peek().setAlign(
                            properties.mStack.peek().row,
                            properties.mStack.peek().col, a);
                }
            }
            @Override
            public void end() {
                // Trims the cell's trailing spaces before it is popped and stored at the current
                // row and column; the column cursor then moves to the next cell.
                super.end();
                properties.mStack.peek().addData(properties.mStack.peek().row,
                        properties.mStack.peek().col, properties.pStack.pop());
                properties.mStack.peek().col++;
            }
            @Override
            public void text(String string, AttributeProperties attr) {
                properties.pStack.peek().append(new StringBlock(string,
                        properties.fontContext, attr.getFont()));
            }
        });
        map.put("description", new Tag(this) {
            @Override
            public void begin(Element element, AttributeProperties attr) {
            }
        });
    }
    /**
     * Every element in the character namespace is handled by "entry", whatever its local name;
     * other elements are looked up by tag name, and an unknown name raises ParseException at
     * offset 0.
     */
    Tag getTag(Element element) throws ParseException {
        // map element in character namespace to the "entry" XML element
        String name;
        if (element.getNamespaceURI().equals("urn:cs-umu-se:sgx-character")) {
            name = "entry";
        } else {
            name = element.getTagName();
        }
        Tag tag = map.get(name);
        if (tag == null) {
            throw new ParseException("Unknown tag '" + element.getTagName() + "'", 0);
        }
        return tag;
    }
    /**
     * A chain of styling levels: each level stores only the values it overrides (null meaning
     * inherit), and the getters walk parent links until a root built from a Font supplies every
     * value.
     */
    static final class AttributeProperties {
        boolean needChange = false;
        final AttributeProperties parent;
        private Font baseFont = null;
        private Float fontSize = null;
        private Integer fontStyle = null;
        private Paint paint = null;
        AttributeProperties(AttributeProperties parent) {
            this.parent = parent;
        }
        /**
         * Root constructor: all four values are filled in from the font and paint, so lookups from
         * descendants always stop here.
         */
        AttributeProperties(Font f, Paint p) {
            this.baseFont = f;
            this.fontStyle = f.getStyle();
            this.fontSize = f.getSize2D();
            this.paint = p;
            this.parent = null;
            
        }
        AttributeProperties(AttributeProperties parent, Font f, Paint p) {
            this.baseFont = f;
            this.fontStyle = f.getStyle();
            this.fontSize = f.getSize2D();
            this.paint = p;
            this.parent = parent;
        }
        /**
         * Builds the block that switches styling for this level. Any font override produces a full
         * font from the resolved family, style and rounded size (13.6 becomes 14). The block
         * carries a font, a paint or both; null is returned when the level changes nothing, and
         * then no begin/end pair is emitted.
         */
        public BeginAttributeBlock getAttributeBlock() {
            Font f = null;
            Paint p = null;
            if (baseFont != null || fontStyle != null || fontSize != null) {
                f = getBaseFont().deriveFont(getFontStyle(), Math.round(getFontSize()));
            }
            if (paint != null) {
                p = getPaint();
            }
            if (f == null & p == null) {
                return null;
            }
            if (f != null & p == null) {
                return new BeginAttributeBlock(f);
            }
            if (f == null & p != null) {
                return new BeginAttributeBlock(p);
            }
            return new BeginAttributeBlock(f, p);
        }
        private Font getBaseFont() {
            return baseFont == null ? parent.getBaseFont() : baseFont;
        }
        /**
         * A new font is derived only when the resolved size or style differs from the base font's
         * own, e.g. a bold tt base under a bold parent is returned as is.
         */
        public Font getFont() {
            Font font = getBaseFont();
            if (font.getSize2D() != getFontSize() || font.getStyle() != getFontStyle()) {
                font = font.deriveFont(getFontStyle(), getFontSize());
            }
            return font;
        }
        private float getFontSize() {
            return fontSize == null ? parent.getFontSize() : fontSize;
        }
        private int getFontStyle() {
            return fontStyle == null ? parent.getFontStyle() : fontStyle;
        }
        private Paint getPaint() {
            return paint == null ? parent.getPaint() : paint;
        }
        public void setBaseFont(Font f) {
            // Only a different family is stored (compared case-insensitively). These setters all
            // read the parent, so they only work on levels created with a parent.
            if (!parent.getBaseFont().getFamily().equalsIgnoreCase(f.getFamily())) {
                this.baseFont = f;
            }
        }
        public void setFontSize(float x) {
            if (parent.getFontSize() != x) {
                this.fontSize = x;
            }
        }
        public void setFontStyle(int x) {
            if (parent.getFontStyle() != x) {
                this.fontStyle = x;
            }
        }
        public void setPaint(Paint p) {
            if (!parent.getPaint().equals(p)) {
                this.paint = p;
            }
        }
    }
    /**
     * Paragraph-like handler: begin opens a ParagraphBlock with fixed insets and alignment, and
     * end moves it to the current page.
     */
    abstract static class ParTag extends TextTag {
        final Insets insets;
        final Align align;
        public ParTag(SGXPropertiesParser fileParser, Insets insets, Align align) {
            super(fileParser);
            this.insets = insets;
            this.align = align;
        }
        @Override
        public void begin(Element element, AttributeProperties attr) {
            properties.pStack.push(new ParagraphBlock(insets, align));
        }
        @Override
        public void end() {
            // Trailing spaces are trimmed and the paragraph is appended while it is still on top
            // of the stack; only then is it popped.
            super.end();
            properties.page.append((ParagraphBlock) properties.pStack.peek());
            properties.pStack.pop();
        }
    }
    abstract static class Tag {
        SGXPropertiesParser properties;
        Tag(SGXPropertiesParser fParser) {
            this.properties = fParser;
        }
        public void begin(Element element, AttributeProperties attr) {
        }
        public void end() {
        }
        public AttributeProperties getAttributeProperties(AttributeProperties defaultProps) {
            return defaultProps;
        }
        /**
         * Order matters. Props are computed before begin, so begin can see them. The begin block
         * is appended after begin, so a tag that pushes a container gets it inside. The end block
         * is appended before end, so it lands in the same container before end pops it.
         */
        public void parse(Element element, AttributeProperties parentAttr) throws ParseException {
            AttributeProperties attr = getAttributeProperties(parentAttr);
            begin(element, attr);
            BeginAttributeBlock attributeBlock = attr == null ? null : attr.getAttributeBlock();
            if (attributeBlock != null) {
                properties.pStack.peek().append(attributeBlock);
            }
            NodeList nList = element.getChildNodes();
            for (int i = 0, len = nList.getLength(); i < len; ++i) {
                Node node = nList.item(i);
                if (node instanceof Element) {
                    Element subElement = (Element) node;
                    // Children are resolved through the shared map and parsed with this element's
                    // props as their parent, so styling nests with the XML.
                    Tag subTag = properties.getTag(subElement);
                    // apply tags recursively
                    subTag.parse(subElement, attr);
                } else if (node instanceof Text) {
                    // Text nodes go to the handler's text method; other node kinds such as
                    // comments are skipped.
                    text(((Text) node).getTextContent(), attr);
                }
            }
            if (attributeBlock != null) {
                properties.pStack.peek().append(new EndAttributeBlock(attributeBlock));
            }
            end();
        }
        public void text(String string, AttributeProperties attr) {
        }
    }
    abstract static class TextTag extends Tag {
        public TextTag(SGXPropertiesParser fileParser) {
            super(fileParser);
        }
        @Override
        public void end() {
            // Removes trailing blanks from whichever container is on top when the element closes.
            properties.pStack.peek().trimTrailingSpaces();
        }
        @Override
        public void text(String string, AttributeProperties attr) {
            int start = 0;
            int end = 0;
            int len = string.length();
            char c = len > 0 ? string.charAt(end) : ' ';
            while (end < len) {
                if (Character.isWhitespace(c)) {
                    do {
                        end++;
                        c = end < len ? string.charAt(end) : ' ';
                    } while (Character.isWhitespace(c) && end < len);
                    properties.pStack.peek().append(new BlankBlock(
                            properties.fontContext, attr.getFont()));
                } else {
                    start = end;
                    do {
                        end++;
                        c = end < len ? string.charAt(end) : ' ';
                    } while (!Character.isWhitespace(c) && end < len);
                    properties.pStack.peek().append(new StringBlock(string.substring(start, end),
                            properties.fontContext, attr.getFont()));
                }
            }
        }
    }
}
