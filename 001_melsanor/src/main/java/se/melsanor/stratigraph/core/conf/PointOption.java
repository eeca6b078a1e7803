/*
 * Keeps a java.awt.Point as an option and persists it as text of the form (x,y). encode writes
 * that form and decode parses it back; for example, "(12,-3)" becomes Point(12, -3). restore falls
 * back to its argument when the stored text fails to decode. The constructors copy the given
 * point, so later changes by the caller do not alter the option.
 */
package se.melsanor.stratigraph.core.conf;

import java.awt.Point;
import java.text.ParseException;

/**
 * Represents Point in an object of a persistent PreferenceManager.
 */
public final class PointOption extends Option<Point> {
	private static final long serialVersionUID = 3978422524918640953L;

	public PointOption(int x, int y) {
		super( new Point(x, y) );
	}

	public PointOption(Point live) {
		super( new Point(live.x, live.y) );
	}

	public PointOption(String key, int x, int y) {
		super( key, new Point(x, y) );
	}
	
	public PointOption(String key, Point initial) {
		super( key, new Point(initial.x, initial.y) );
	}

	/**
	 * Uses the first '(', ',' and ')' in the text. Integer.parseInt rejects spaces, so "(1, 2)"
	 * fails. If ')' comes before the comma, substring throws, and restore's catch of Exception
	 * absorbs that too.
	 */
	private Point decode(String s) throws ParseException {
		int sp, comma, ep;
		if ((sp = s.indexOf('(')) < 0) throw new ParseException("Not a valid point", 0); 
		if ((comma = s.indexOf(',')) < 0) throw new ParseException("Not a valid point", 0);
		if ((ep = s.indexOf(')')) < 0) throw new ParseException("Not a valid point", 0);
		
		try {
			int x = Integer.parseInt( s.substring( sp+1, comma ) );
			int y = Integer.parseInt( s.substring( comma+1, ep ) );
			return new Point( x, y );
		} catch (NumberFormatException err) {
			throw new ParseException("Not a valid point", 0);
		}
	}
			
	private String encode(Point p) {
		return "(" + p.x + "," + p.y + ")";
	}
	
	@Override
	protected void restore(Point p) {
		try {
			value = decode( restoreString( key, "") );
		} catch (Exception err) {
			value = p;
		}
	}

	/**
	 * Encodes the current value from get(), not the argument p.
	 */
	@Override
	protected void save(Point p) {
		saveString( key, encode( get() ) );
	}

	public void set(int x, int y) {
		set( new Point( x, y ) );
	}
	
}
