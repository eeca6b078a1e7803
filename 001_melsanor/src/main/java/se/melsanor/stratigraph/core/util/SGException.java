/*
 * Unchecked exception whose constructors accept a message, a String.format pattern with values, a
 * cause, or a message plus cause.
 */
package se.melsanor.stratigraph.core.util;

public class SGException
	extends RuntimeException
{

	private static final long serialVersionUID = 6225344795166133254L;

	public SGException( final String p_message )
	{
		super( p_message );
	}

	public SGException( final String p_pattern, final Object... p_values )
	{
		// A malformed pattern or mismatched values throws IllegalFormatException while
		// constructing.
		super( String.format( p_pattern, p_values ) );
	}

	public SGException( final String p_message, final Throwable p_cause )
	{
		super( p_message, p_cause );
	}

	public SGException( final Throwable p_cause )
	{
		super( p_cause );
	}
}
