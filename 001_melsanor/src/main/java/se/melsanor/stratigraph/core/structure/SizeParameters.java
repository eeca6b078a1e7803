package se.melsanor.stratigraph.core.structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;

/**
 * A collection of {@link SizeParameter SizeParameter} objects.
 */
public final class SizeParameters implements SGXGraphNode<SizeParameters>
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
	
	/**
	 * Tells whether some parameter shown to the user has no value.
	 */
	public boolean anyEmpty()
	{
		for( final SizeParameter p : parameterList )
		{
			if( !p.isHidden() && !p.hasValue() ) return true;
		}
		return false;
	}

	/**
	 * Makes this collection hold the parameters of sizes.
	 */
	public void copy( final SizeParameters sizes )
	{
		parameterList = new ArrayList< SizeParameter >( sizes.parameterList );
	}

	public int count()
	{
		return parameterList.size();
	}

	/**
	 * The title of a group of parameters: the names of its parameters.
	 */
	public String getGroupDescription( final byte group )
	{
		final StringBuilder text = new StringBuilder();
		for( final SizeParameter p : parameterList )
		{
			if( p.getGroup() == group )
				text.append( text.length() > 0 ? ", " : "" ).append( p.getName() );
		}
		return text.toString();
	}

	/**
	 * The number of groups, the highest group of the parameters; 0 means no groups.
	 */
	public int getGroupSize()
	{
		int size = 0;
		for( final SizeParameter p : parameterList )
			size = Math.max( size, p.getGroup() );
		return size;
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
		
	@Override
	public String getXMLNodeName()
	{
		return "sizes";
	}

	public Iterator<SizeParameter> parameters()
	{
		return parameterList.iterator();
	}

	/**
	 * Reads the values of the size elements; a parameter that this collection
	 * lacks is added.
	 */
	@Override
	public SizeParameters parseXMLNode( final Element node, final SGXGraphReader reader )
		throws SGXException
	{
		for( final Element size : reader.getElements( node, "size" ) )
		{
			SizeParameter p = getParameter( size.getAttribute( "name" ) );
			if( p == null )
			{
				p = new SizeParameter( size.getAttribute( "name" ) );
				addParameter( p );
			}
			// A size written without a value has none.
			if( size.hasAttribute( "value" ) )
				p.setValue( Integer.parseInt( size.getAttribute( "value" ) ) );
			else
				p.clearValue();
		}
		return this;
	}

	/**
	 * Writes one size element with name and value (if any) per parameter.
	 */
	@Override
	public Element toXMLNode( final SGXGraphWriter writer )
	{
		final Element sizes = writer.createElement( this );
		for( final SizeParameter p : parameterList )
		{
			final Element size = writer.createElement( "size" );
			size.setAttribute( "name", p.getName() );
			if( p.hasValue() )
				size.setAttribute( "value", String.valueOf( p.getValue() ) );
			sizes.appendChild( size );
		}
		return sizes;
	}
	
	public void validate()
	{
		// Stops at the first parameter whose validate throws.
		for( SizeParameter p : parameterList )
			p.validate();
	}
}
