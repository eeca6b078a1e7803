package se.melsanor.stratigraph.core.structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A collection of {@link SizeParameter SizeParameter} objects.
 */
public final class SizeParameters
{
	private Collection< SizeParameter > parameterList;
	
	public SizeParameters()
	{
		// The list keeps insertion order and allows duplicate names. getParameter returns the
		// first match, or null when nothing matches.
		parameterList = new ArrayList< SizeParameter>( 3 );
	}
		
	public void addParameter( SizeParameter p )
	{
		parameterList.add(p);
	}
	
	public int count()
	{
		return parameterList.size();
	}

	public SizeParameter getParameter(final String paramName )
	{
		for( final SizeParameter p : parameterList )
		{
			if( p.getName().equals( paramName ) ) return p;
		}
	
		return null;
	}
	
	@Override
	public int hashCode()
	{
		// A sum of member hashes, so order does not matter; int overflow wraps.
		int value = 0;
		for( SizeParameter p : parameterList )
			value += p.hashCode();
		return value;
	}
		
	public Iterator<SizeParameter> parameters()
	{
		return parameterList.iterator();
	}
	
	public void validate()
	{
		// Stops at the first parameter whose validate throws.
		for( SizeParameter p : parameterList )
			p.validate();
	}
}
