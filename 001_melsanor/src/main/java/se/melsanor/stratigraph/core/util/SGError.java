/*
 * Message-only Error subtype, so handlers catching Exception never intercept it.
 */
package se.melsanor.stratigraph.core.util;

public final class SGError
	extends Error
{

	private static final long serialVersionUID = -8541950634645027771L;

	public SGError( final String p_message )
	{
		super( p_message );
	}
}
