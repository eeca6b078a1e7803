package se.melsanor.stratigraph.core.util;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Dimension2D;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import se.melsanor.stratigraph.core.datatype.Align;

/**
 * A sequence of words, joined by a {@link Separator} when converted to a string,
 * that can be laid out in lines using a {@link TextFormatter}.
 * <br>
 * <br>Line breaks ({@code "\n"}) and tabs ({@code "\t"}) are stored as words of their own.
 * <br>
 * <br>The {@link TextFormatter} will layout the text using separate {@link Line}s.
 * <br>A {@link Line} is formed by many {@link Word}s.
 */
public final class Text implements Iterable<String> {
	/**
	 * One laid-out row; its words are chained through nextWord, and y is the baseline used by
	 * draw, relative to the top of the text.
	 */
	private final static class Line {
		Line nextLine;
		Word nextWord;
		float y;

		boolean isEmpty() {
			return nextWord == null;
		}
	}

	/**
	 * Head of the chain of lines; an empty text leaves nextLine null, so draw paints nothing.
	 */
	private final static class Paragraph {
		Line nextLine;
	}

	/**
	 * Spacing character(s) between words.
	 * <br>
	 * Each word has a trailing separator, except for the last word.
	 *
	 */
	public enum Separator {
		NONE(""),
		/** " " */
		SPACE(" "),
		/** "   " */
		QUAD("   "),
		/** ⊕ */
		OPLUS(SGFontCharset.charset.OPLUS),
		/** ∪ */
		UNION(SGFontCharset.charset.UNION),
		/** + */
		PLUS("+"),
		/** , */
		COMMA(", "),
		/** ; */
		SEMICOMMA("; ");

		/** string representation of this separator */
		private final String separator;

		Separator(final char... separatorCh) {
			this.separator = new String(separatorCh);
		}

		Separator(final String separatorStr) {
			this.separator = separatorStr;
		}

		@Override
		public final String toString() {
			return this.separator;
		}
	}

	/**
	 * Visits only the first size entries, never the spare null slots of v.
	 */
	private class StringIterator implements Iterator<String> {
		int i;

		public StringIterator() {
			this.i = 0;
		}

		@Override
		public boolean hasNext() {
			return this.i < Text.this.size;
		}

		@Override
		public String next() {
			if (this.i >= Text.this.size) {
				throw new NoSuchElementException();
			}
			return v[this.i++];
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Invariable text formatting constraints.
	 *
	 * @see Text
	 * @see TextFormatter
	 */
	public static final class TextFormatConstraints {
		/** horizontal alignment of the text */
		public final Align alignment;

		/** indentation of the first line */
		public final float indent;

		/** maximum text width, allowed */
		public final float width;

		/** minimum text width, allowed */
		public final float minWidth;

		/**
		 * Constructs new constraints with the following default values:
		 * <pre>{@code
		 * width = Float.MAX_VALUE
		 * indent = 0
		 * minWidth = 0
		 * alignment = JUSTIFY
		 * }</pre>
		 */
		public TextFormatConstraints() {
			this(Float.MAX_VALUE);
		}

		/**
		 * Constructs new constraints with the given {@code width} and these default values:
		 * <pre>{@code
		 * indent = 0
		 * minWidth = 0
		 * alignment = JUSTIFY
		 * }</pre>
		 *
		 * @param width maximum width of the box
		 */
		public TextFormatConstraints(final float width) {
			this(width, 0);
		}

		/**
		 * Constructs new constraints with the given {@code width} and {@code indent},
		 * and these default values:
		 * <pre>{@code
		 * minWidth = 0
		 * alignment = JUSTIFY
		 * }</pre>
		 *
		 * @param width the maximum width allowed
		 * @param indent the indentation of the first line
		 */
		public TextFormatConstraints(final float width, final float indent) {
			this(width, 0, indent, Align.JUSTIFY);
		}

		/**
		 * Constructs new constraints with the given {@code width}, {@code minWidth},
		 * {@code indent} and {@code alignment}.
		 *
		 * @param width maximum width allowed
		 * @param minWidth minimum width allowed
		 * @param indent indentation of the first line
		 * @param alignment horizontal alignment of the text
		 */
		public TextFormatConstraints(final float width, final float minWidth, final float indent,
				final Align alignment) {
			// These checks run only with assertions enabled; width must exceed minWidth, so a
			// width of 0 with minWidth 0 fails there.
			assert minWidth >= 0;
			assert width > minWidth;
			assert indent >= 0;

			this.width = width;
			this.minWidth = minWidth;
			this.indent = indent;
			this.alignment = alignment;
		}

		/**
		 * Returns a copy of this text format constraints.
		 * 
		 * @return a copy of this constraints
		 */
		private TextFormatConstraints copy() {
			return new TextFormatConstraints(this.width, this.minWidth, this.indent,
					this.alignment);
		}
	}

	/**
	 * Immutable structure that results from formatting a {@link Text}.
	 * <br>
	 * It holds the results of a text format, i.e. {@link Word}s and {@link Line}s, but these
	 * store little information, just the minimum information needed by a {@link TextFormatter}
	 * to work properly.
	 * <br>
	 * In fact a {@link Word} only stores the string it represents and the X coordinate of
	 * its position.
	 * 
	 * @see Text
	 */
	public static final class TextFormatter {
		private final TextFormatConstraints constraints;

		/** largest line height met while formatting */
		private float maxLineDistance;

		/** minimum height needed for fully drawing the text */
		private final float minHeight;

		/** minimum width needed for fully drawing the text */
		private final float minWidth;

		/** number of lines needed for fully drawing the text */
		private final int textLines;

		/** root of the formatted text */
		private final Paragraph text;

		private static float getBaseLine(final LineMetrics metrics) {
			return metrics.getAscent() + metrics.getLeading();
		}

		private static final float getLineHeight(final LineMetrics metrics) {
			return metrics.getAscent() + metrics.getLeading() + metrics.getDescent();
		}

		/**
		 * Constructor that does not use the separation character.
		 *
		 * @param text the words to format
		 * @param constraints constraints to use for the formatting
		 * @param minLineDistance extra horizontal distance between words
		 * @param font the {@link Font} used to layout the words
		 * @param context graphics manager
		 */
		public TextFormatter(final Text text, final TextFormatConstraints constraints,
				final float minLineDistance, final Font font,
				final FontRenderContext context) {
			this(text, constraints, Separator.NONE, minLineDistance, font, context);
		}

		/**
		 * Constructor that uses a separation character, but no extra distance between words.
		 *
		 * @param text the words to format
		 * @param constraints constraints to use for the formatting
		 * @param separator the separator among words
		 * @param font the {@link Font} used to layout the words
		 * @param context graphics manager
		 */
		public TextFormatter(final Text text, final TextFormatConstraints constraints,
				final Separator separator, final Font font,
				final FontRenderContext context) {
			this(text, constraints, separator, 0, font, context);
		}

		/**
		 * Main constructor, automatically called by other constructors.
		 * <br>
		 * Uses both the separation character and the given extra distance between words.
		 *
		 * @param text the words to format
		 * @param constraints constraints to use for the formatting
		 * @param separator the separator among words
		 * @param minLineDistance extra horizontal distance between words
		 * @param font the {@link Font} used to layout the words
		 * @param context graphics manager
		 */
		public TextFormatter(final Text text, final TextFormatConstraints constraints,
				final Separator separator, final float minLineDistance,
				final Font font, final FontRenderContext context) {
			// constraints copy
			this.constraints = constraints.copy();
			// text initialization
			this.text = new Paragraph();
			// initialize line surrogates
			Line curLine = new Line();
			Line prevLine = null;
			Word lastWord = null;
			LineMetrics metrics = null;
			float lineHeight = 0;
			float baseLine = 0;
			float width = constraints.width - constraints.indent;
			float maxwidth = constraints.width;
			float x = constraints.indent;
			final float separatorWidth = (float) font.getStringBounds(separator.toString(), context).getWidth();
			float minWidth = constraints.minWidth;
			float y = 0;
			int textLines = 0;
			// words and their metrics are measured first
			int i = 0;
			int j = 0;
			// Tab stops must be known before placing words, because a later line can push a stop
			// further right; so all words are measured first.
			final Word[] words = new Word[text.size];
			final float[] widths = new float[text.size];
			final float[] heights = new float[text.size];
			final float[] baselines = new float[text.size];
			final Vector<Float> tabs = new Vector<Float>(10);

			// each tab stop is placed at the largest position it is reached at
			for (final String word : text) {
				metrics = font.getLineMetrics(word, context);
				widths[i] = (float) font.getStringBounds(word, context).getWidth();
				if (word.equals("\n")) {
					words[i] = new Word(word);
					// A line break restarts the tab count and x at 0, so only the first line is
					// measured from the indent.
					x = 0;
					j = 0;
				} else if (word.equals("\t")) {
					words[i] = new Word(word);
					// The j-th tab of every line shares stop j; a stop is created on first use and
					// only moves right. Until all lines are measured, stop j holds the widest text
					// between tab j-1 (or the line start) and tab j.
					if (tabs.size() < j + 1) {
						tabs.add(j, x);
					} else {
						tabs.set(j, Math.max(tabs.get(j), x));
					}
					x = 0;
					j++;
				} else {
					// Every word but the text's last carries the separator in its string, even one
					// followed by a line break.
					if (i < text.size - 1) {
						words[i] = new Word(word + separator.toString());
						x += widths[i] + minLineDistance + separatorWidth;
					} else {
						words[i] = new Word(word);
						x += widths[i] + minLineDistance;
					}
					// Line breaks and tabs keep height and baseline 0, so they never enlarge a
					// line.
					heights[i] = Text.TextFormatter.getLineHeight(metrics);
					baselines[i] = Text.TextFormatter.getBaseLine(metrics);
				}
				i++;
			}
			for (int k = 1; k < tabs.size(); k++) {
				tabs.set(k, tabs.get(k - 1) + tabs.get(k));
			}

			// tab stops are counted per line
			j = 0;
			// The second pass counts tabs per line exactly as the first did, so tabs.get(j) always
			// finds a stop.
			x = constraints.indent;
			for (i = 0; i < widths.length; ++i) {
				if (words[i].str.equals("\n")) {
					// save data for the current line
					curLine.y += baseLine;
					if (prevLine != null) {
						prevLine.nextLine = curLine;
						y += 1.6f;
					} else {
						this.text.nextLine = curLine;
					}
					prevLine = curLine;

					// A line break closes the line even when empty, counting it; a blank line adds
					// only the 1.6 gap.
					y += lineHeight;
					curLine = new Line();
					curLine.y = y + 1.6f;
					textLines++;
					lastWord = null;
					lineHeight = 0;
					baseLine = 0;
					j = 0;
					// Only the first line is narrowed by the indent; later lines get the full
					// width.
					width = constraints.width;
					x = 0;
				} else if (words[i].str.equals("\t")) {
					// advance to the tab stop
					x = Math.max(x, tabs.get(j));
					j++;
				} else {
					// formatting
					final Word word = words[i];
					// A word wider than the available width gets a line of its own, after any
					// partly filled line is closed; minWidth grows to fit it.
					if ((widths[i] > width) || (widths[i] > maxwidth)) {
						// the word does not fit this line
						if (curLine.isEmpty() == false) {
							this.maxLineDistance = Math.max(this.maxLineDistance, lineHeight);
							curLine.y += baseLine;
							// save data for the current line
							if (prevLine != null) {
								prevLine.nextLine = curLine;
								y += 1.6f;
							} else {
								this.text.nextLine = curLine;
							}
							prevLine = curLine;

							// advance the Y direction
							y += lineHeight;
							// restart for the next line
							curLine = new Line();
							curLine.y = y + 1.6f;
							// restart for the next word
							textLines++;
							width = constraints.width;
							x = 0;
						}
						minWidth = Math.max(minWidth, widths[i]);
						lineHeight = heights[i];
						word.x = x;
						curLine.nextWord = word;
						baseLine = baselines[i];

						// the oversized word takes a line of its own
						this.maxLineDistance = Math.max(this.maxLineDistance, lineHeight);
						curLine.y += baseLine;
						y += lineHeight;
						if (prevLine != null) {
							prevLine.nextLine = curLine;
							y += 1.6f;
						} else {
							this.text.nextLine = curLine;
						}
						prevLine = curLine;

						curLine = new Line();
						curLine.y = y + 1.6f;
						textLines++;
						lastWord = null;
						width = constraints.width;
						x = 0;
					} else {
						// Wraps when the word itself, without its separator, would pass the right
						// edge.
						if (x + widths[i] > constraints.width) {
							// next line: new row
							this.maxLineDistance = Math.max(this.maxLineDistance, lineHeight);
							curLine.y += baseLine;
							if (prevLine != null) {
								prevLine.nextLine = curLine;
								y += 1.6f;
							} else {
								this.text.nextLine = curLine;
							}
							prevLine = curLine;

							y += lineHeight;
							curLine = new Line();
							curLine.y = y + 1.6f;
							textLines++;
							width = constraints.width;
							x = 0;
							lineHeight = heights[i];
							baseLine = baselines[i];

							word.x = x;
							curLine.nextWord = word;
							lastWord = word;

							// include the separator into the line width
							x += widths[i] + minLineDistance + separatorWidth;
							// minWidth includes the trailing separator and word distance of the
							// widest line.
							minWidth = Math.max(minWidth, x);
						} else {
							// next word: same row
							this.maxLineDistance = Math.max(this.maxLineDistance, lineHeight);
							lineHeight = Math.max(lineHeight, heights[i]);
							word.x = x;
							if (lastWord == null) {
								curLine.nextWord = word;
							} else {
								lastWord.nextWord = word;
							}
							lastWord = word;

							// include the separator into the line width
							x += widths[i] + minLineDistance + separatorWidth;
							minWidth = Math.max(minWidth, x);
							// The line's baseline is the largest among its words, so they all
							// share one baseline.
							baseLine = Math.max(baseLine, baselines[i]);
						}
					}
				}
			}

			// complete the last line, only if it holds at least 1 word
			if (curLine.isEmpty() == false) {
				this.maxLineDistance = Math.max(this.maxLineDistance, lineHeight);
				// according to the top to down direction, as in the other lines
				curLine.y += baseLine;
				y += lineHeight;
				// save data for the current line
				if (prevLine != null) {
					prevLine.nextLine = curLine;
					y += 1.6f;
				} else {
					this.text.nextLine = curLine;
				}
				textLines++;
			}
			this.textLines = textLines;

			// a single line does not need its trailing separator
			minWidth -= textLines == 1 ? separatorWidth : 0;
			this.minWidth = minWidth;
			// The height includes the 1.6 gaps added between lines.
			this.minHeight = y;
		}

		/**
		 * Draws this formatter.
		 * 
		 * @param g the renderer that will paint the {@link Text}
		 * @param x horizontal position of the text
		 * @param y vertical position of the text
		 */
		public void draw(final Graphics2D g, final float x, final float y) {
			// scanning lines
			Word word = null;
			for (Line line = this.text.nextLine; line != null; line = line.nextLine) {
				for (word = line.nextWord; word != null; word = word.nextWord) {
					// line.y is a baseline, as Graphics2D.drawString expects.
					g.drawString(word.str, word.x + x, line.y + y);
				}
			}
		}

		/**
		 * Returns constraints for the text formatting.
		 * 
		 * @return constraints
		 */
		public final TextFormatConstraints getConstraints() {
			// Returns a copy so callers never share this formatter's constraints.
			return this.constraints.copy();
		}

		/**
		 * Returns the largest line height.
		 * 
		 * @return the largest line height
		 */
		public final float getLineDistance() {
			return this.maxLineDistance;
		}

		/**
		 * Returns the number of lines.
		 * 
		 * @return the number of rows
		 */
		public final int getLines() {
			return this.textLines;
		}

		/**
		 * Returns the minimum height required to draw this text.
		 * 
		 * @return the minimum height
		 */
		public final float getMinHeight() {
			return this.minHeight;
		}

		/**
		 * Returns the minimum width required to draw this text.
		 * 
		 * @return the minimum width
		 */
		public final float getMinWidth() {
			return this.minWidth;
		}

		/**
		 * Returns the minimum size required to draw this text.
		 * 
		 * @return the minimum size
		 */
		public Dimension2D getSize() {
			return new Size2D(this.getMinWidth(), this.getMinHeight());
		}
	}

	/**
	 * A word's str includes its trailing separator; x is its offset from the left edge of the
	 * text.
	 */
	private static final class Word {
		Word nextWord;
		final String str;
		/** line offset */
		float x;

		private Word(final String s) {
			super();
			this.str = s;
		}
	}

	/** separator used in the text used to distinguish different words */
	private Separator separator;

	/** size of this text, in words */
	private int size;

	/** array of words or operators */
	private String[] v;

	/**
	 * Constructs an empty text.
	 */
	public Text() {
		// Capacity 1; the array grows by exactly what each addition needs.
		this(1);
	}

	/**
	 * Constructs an empty text, with a starting capacity of the given number of words.
	 * 
	 * @param words the starting array size
	 */
	public Text(final int words) {
		super();
		this.separator = Separator.SPACE;
		this.v = new String[words];
		this.size = 0;
	}

	/**
	 * Constructs a text with a single {@link String} word, and {@link Separator#SPACE}
	 * as {@link Separator}.
	 *
	 * @param word
	 */
	public Text(final String word) {
		this(1);
		// A null or empty word is skipped, leaving the text empty.
		this.addWord(word);
	}

	/**
	 * Constructs a text with the given words.
	 *
	 * @param strings the {@link String} objects that will be inserted into the text
	 */
	public Text(final String... strings) {
		// Null and empty strings are skipped, so words() can be less than strings.length.
		this(strings.length);
		for (final String word : strings) {
			this.addWord(word);
		}
	}

	/**
	 * Constructs a new {@link Text}, as a copy of another text.
	 * 
	 * @param space
	 */
	public Text(final Text space) {
		// Words are shared by reference; the separator is taken from space after the copy.
		this(space.words());
		this.append(space);
		this.separator = space.separator;
	}

	/**
	 * Adds all the given words to this space.
	 * 
	 * @param c the list of words that will be inserted into this space
	 * 
	 * @return {@code true} if this space changed as a result of the call
	 */
	public boolean addAll(final Collection<? extends String> c) {
		boolean changed = false;
		// Reserves room for all of c up front; true if at least one word was non-null and
		// non-empty.
		this.ensureCapacity(this.size + c.size());
		for (final String word : c) {
			changed = this.addWord(word) || changed;
		}
		return changed;
	}

	/**
	 * Adds a {@code "\n"} word.
	 * 
	 * @return {@code true} if this space changed as a result of the call
	 */
	public boolean addLineBreak() {
		this.ensureCapacity(this.size + 1);
		this.v[this.size++] = "\n";
		return true;
	}

	/**
	 * Adds a {@code "\t"} (tab) word.
	 * 
	 * @return {@code true} if this space changed as a result of the call
	 */
	public boolean addTab() {
		this.ensureCapacity(this.size + 1);
		this.v[this.size++] = "\t";
		return true;
	}

	/**
	 * Adds the given word as a {@link String}.
	 * 
	 * @param word the word that will be inserted into this space
	 * 
	 * @return {@code true} if the word is not {@code null} and not empty
	 */
	public boolean addWord(final char... word) {
		if ((word == null) || (word.length == 0)) {
			return false;
		} else {
			this.ensureCapacity(this.size + 1);
			this.v[this.size++] = new String(word);
			return true;
		}
	}

	/**
	 * Adds the given word.
	 * 
	 * @param word the word that will be inserted into this space
	 * 
	 * @return {@code true} if the word is not {@code null} and not empty
	 */
	public boolean addWord(final String word) {
		if ((word == null) || (word.length() == 0)) {
			return false;
		} else {
			this.ensureCapacity(this.size + 1);
			this.v[this.size++] = word;
			return true;
		}
	}

	/**
	 * Performs a {@link System#arraycopy(Object, int, Object, int, int)} and increases the size
	 * of this space accordingly to the parameter length.
	 * 
	 * @param append the space that will be appended at the tail of this space
	 */
	public void append(final Text append) {
		// The separator of append is ignored; its words take this text's separator.
		this.ensureCapacity(this.size + append.size);
		System.arraycopy(append.v, 0, this.v, this.size, append.size);
		this.size += append.size;
	}

	/**
	 * Expand the capacity of the internal array to the provided number,
	 * if this array is currently smaller than that value.
	 * 
	 * @param capacity the capacity needed
	 */
	private void ensureCapacity(final int capacity) {
		// Grows to exactly capacity with no spare room, copying only the first size entries.
		if (this.v.length < capacity) {
			final String[] v = new String[capacity];
			System.arraycopy(this.v, 0, v, 0, this.size);
			this.v = v;
		}
	}

	/**
	 * Returns the separator associated to this text.
	 * 
	 * @return the separator
	 */
	public Separator getWordSeparator() {
		return this.separator;
	}

	/**
	 * Returns a new formatter that can draw this text.
	 *
	 * @param constraints constraints to use for the formatting
	 * @param font the {@link Font} used to layout the words
	 * @param context graphics manager
	 * @return a text formatter
	 */
	public TextFormatter getFormatter(final TextFormatConstraints constraints, final Font font,
			final FontRenderContext context) {
		// Uses 1.6 as extra horizontal distance between words.
		return new TextFormatter(this, constraints, this.separator, 1.6f,
				font, context);
	}

	/**
	 * Returns {@code true} if the words of this {@code Text} are separated
	 * by {@link Separator#SPACE}.
	 * 
	 * @return {@code true} if and only if the separator is the {@link Separator#SPACE}
	 */
	public boolean isSpaceWordSeparator() {
		return (this.separator == Separator.SPACE) ? true : false;
	}

	/**
	 * Returns {@code true} if the words of this {@code Text} are separated
	 * by a separator.
	 * 
	 * @return {@code true} if and only if the separator is not {@link Separator#NONE}
	 */
	public boolean hasWordSeparator() {
		return (this.separator != Separator.NONE) ? true : false;
	}

	/**
	 * Returns a read-only iterator that scans all the words of the current {@link Text}.
	 * 
	 * @return an iterator that does not support {@link Iterator#remove()}
	 */
	@Override
	public Iterator<String> iterator() {
		return new StringIterator();
	}

	/**
	 * Configure the separator for this {@code Text}.
	 * 
	 * @param use {@code true} to use the {@link Separator#SPACE} as separator;
	 *      {@code false} to use no separator
	 */
	public void setSpaceAsWordSeparator(final boolean use) {
		// Only SPACE or NONE; other separators need setWordSeparator.
		this.separator = use ? Separator.SPACE : Separator.NONE;
	}

	/**
	 * Set the word separator for this {@code Text}.
	 * 
	 * @param wordSeparator the separator that will be used between words
	 */
	public void setWordSeparator(final Separator wordSeparator) {
		this.separator = wordSeparator;
	}

	/**
	 * Returns a {@link String} representation of this text, using the separator
	 * between words, without any trailing separator.
	 * 
	 * @return a text representation of this space
	 */
	@Override
	public String toString() {
		// calculates the maximum length, keeping in mind the separator
		int length = 0;
		final char[] separator = this.separator.toString().toCharArray();
		int sepLength = separator.length;
		// trim shrinks v to size, so the loops below see only real words; this object's array is
		// replaced.
		this.trim();
		for (final String word : this.v) {
			length += word.length();
		}
		// Example: "a" and "bc" with COMMA give 1 + 2 + 2 = 5 chars, "a, bc".
		length += sepLength * Math.max(this.v.length - 1, 0);

		final char[] text = new char[length];
		int i = 0;
		for (final String word : this.v) {
			final int wordLength = word.length();
			System.arraycopy(word.toCharArray(), 0, text, i, wordLength);
			// the current length + the next trailing separator length must be
			// less than the total length
			if (i + wordLength < length) {
				System.arraycopy(separator, 0, text, i + wordLength, sepLength);
				i += wordLength + sepLength;
			}
		}
		return new String(text);
	}

	/**
	 * Trims the internal array, in order to have no more space than needed.
	 * 
	 * @return this object
	 */
	public Text trim() {
		// trim v
		if (this.v.length > this.size) {
			// An empty text leaves a zero-length array; the next addition grows it again.
			final String[] v = new String[this.size];
			System.arraycopy(this.v, 0, v, 0, this.size);
			this.v = v;
		}
		return this;
	}

	/**
	 * Returns the number of words.
	 * 
	 * @return the number of words
	 */
	public int words() {
		return this.size;
	}
}
