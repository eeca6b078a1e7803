package se.melsanor.stratigraph.core.structure;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Text;

public final class SingularIndices extends BlockIndices<SingularIndices>
{	
	private final BlockType type;
	
	public SingularIndices( final BlockType type )
	{
		this( type, new int[ 0 ] );
	}

	public SingularIndices( final BlockType type, final int ... coins )
	{
		super( coins );
		// Only R and L are accepted. Any other block type throws IllegalArgumentException, and a
		// null type fails in the switch with NullPointerException.
		switch( type )
		{
			case R:
			case L:
				this.type = type;
				break;
			default:
				throw new IllegalArgumentException();
		}
	}
	
	@Override
	public SingularIndices clone()
	{
		return clone( null );
	}

	@SuppressWarnings( "unused" )
	public SingularIndices clone( final Strata strata )
	{
		// The strata is not used; the copy keeps this block type and passes the same coinTable to
		// the constructor.
		return new SingularIndices( type, coinTable );
	}
	
	/** Computes the codimension contribution of the singular indices.
	 * @return the codimension contribution.
	 */
	public final int codSingular()
	{
		// Walks the table from the last entry towards the first. Only rises add to the result,
		// where a rise is an entry larger than the one after it. Empty and one-entry tables give
		// 0, [2, 1] gives 0, and [3, 2, 1] gives 1.
		int current = coinTable.length > 0 ? coinTable[ coinTable.length - 1 ] : 0;
		int cod = 0;
		int count = current;
		int weight = count * ( coinTable.length - 1 );
		for( int k = coinTable.length; k > 1; k-- )
		{
			final int before = current;
			current = coinTable[ k - 2 ];
			final int diff = current - before;
			if( diff > 0 )
			{
				cod += diff * ( weight - count - count * ( k - 2 ) );
				count += diff;
				weight += diff * ( k - 2 );
			}
		}
		return cod;
	}
	
	/** Computes the codimension interaction term between these and the
	 * given singular indices.
	 * @param indices the other singular indices.
	 * @return the interaction term.
	 */
	public int codSingularInteraction( final SingularIndices indices )
	{
		int before, current = 0;
		int f = 0, g = 0, r = 0, s = 0;
		// Starting at length + 1 with current = 0 counts the last entry as a rise from zero. f
		// sums the rises and g weights each rise by its table index; r and s do the same for the
		// other indices. For example, [2, 1] gives f = 2 and g = 1.
		for( int k = coinTable.length + 1; k > 1; k-- )
		{
			before = current;
			current = coinTable[ k - 2 ];
			final int diff = current - before;
			if( diff > 0 )
			{
				f += diff;
				g += diff * ( k - 2 );
			}
		}
		current = 0;
		for( int k = indices.coinTable.length + 1; k > 1; k-- )
		{
			before = current;
			current = indices.coinTable[ k - 2 ];
			final int diff = current - before;
			if( diff > 0 )
			{
				r += diff;
				s += diff * ( k - 2 );
			}
		}
		// For example, [1] against [1] gives f = r = 1 and g = s = 0, so the result is 2. Two
		// empty tables give 0.
		return f * s + r * g + 2 * f * r;
	}
	
	/** Computes the codimension interaction term between these and the
	 * given singular indices of a matrix polynomial of degree d, called with
	 * k = d - 1. Each pair of a right minimal index e (in these indices) and
	 * a left minimal index h (in the given indices) adds e + h + 2 + k, that is
	 * e + h + d + 1; with k = 0 (a pencil) this is
	 * {@link #codSingularInteraction(SingularIndices)}. For example, the zero
	 * 1x1 polynomial of degree d (e = h = 0) gives d + 1.
	 * @param indices the other singular indices.
	 * @param k the degree of the polynomial minus one.
	 * @return the interaction term.
	 */
	public int codSingularInteraction( final SingularIndices indices, final int k )
	{
		// The number of pairs is the product of the numbers of blocks, the first entries of the
		// two tables.
		return codSingularInteraction( indices ) + k * getRows() * indices.getRows();
	}
	
	@Override
	public int compareTo( final SingularIndices indices )
	{
		return super.compareTo( indices );
	}

	@Override
	public int[] getSegreBlocks()
	{
		return segreBlocks( coinTable, -1 );
	}

	@Override
	public int[] getSegreBlocks( final int shift )
	{
		return segreBlocks( getWeyrBlocks( shift ), -1 );
	}
	
	@Override
	public MatrixSize getSize()
	{
		// A position past the end counts as 0, so the last entry always closes its blocks. Each
		// drop d - before at position k adds blocks of (k-1)×k for R and k×(k-1) for L. For
		// example, R with [2, 1] gives 1×3, and L with [2, 1] gives 3×1.
		int m = 0, n = 0, before = coinTable.length > 0 ? coinTable[ 0 ] : 0;
		for( int k = 1; k <= coinTable.length; k++ )
		{
			final int d = before;
			before = k < coinTable.length ? coinTable[ k ] : 0;
			m += ( d - before ) * ( type == BlockType.R ? k - 1 : k );
			n += ( d - before ) * ( type == BlockType.L ? k - 1 : k );
		}
		return new MatrixSize( m, n );
	}

	/** The type of blocks in the indices, either {@link BlockType BlockType} R
	 * or {@link BlockType BlockType} L.
	 * @return the type of blocks in the indices.
	 */
	public BlockType getType()
	{
		return type;
	}

	@Override
	public String getXMLNodeName()
	{
		return type.toString();
	}

	@Override
	public Text toMathString( final Charset charset, final Notation notation,
		@SuppressWarnings( "unused" ) final ParamNotation ignored )
	{
		final Text text;
		if( notation == Notation.CANONICAL )
			text = parseBlkstr( charset );
		else if( notation == Notation.SEGRE )
			text = parseSegre( charset );
		else
			text = parseWeyr( charset );
		return text;
	}
	
	@Override
	protected Text parseBlkstr( final Charset charset )
	{
		final Text text = new Text( Math.max( 0, 2 * getRows() - 1 ) );
		StringBuilder buffer = new StringBuilder();
		boolean first = true;
		int before, current = 0;
		// Emits one term per rise, starting from the highest index. The count is written only when
		// it is above 1; the caller's text joins the terms with OPLUS. An empty table yields a
		// single empty word.
		for( int k = coinTable.length; k > 0; k-- )
		{
			before = current;
			current = coinTable[ k - 1 ];
			if( current > before )
			{
				if( !first )
				{
					text.addWord( buffer.toString() );
					buffer = new StringBuilder();
				}
				if( current - before > 1 )
				{
					buffer.append( current - before );
				}
				if( type == BlockType.L )
					buffer.append( charset.LTLIGATURE );
				else
					buffer.append( 'L' );
				buffer.append( charset.subInteger( k - 1 ) );
				first = false;
			}
		}
		text.addWord( buffer.toString() );
		return text;
	}
	
	@Override
	protected Text parseInvariants( final Charset charset )
	{
		// As in toMathString, the notations without a form of their own use the Weyr form.
		return parseWeyr( charset );
	}

	@Override
	protected Text parseSegre( final Charset charset )
	{
		final Text text = new Text( 1 );
		final StringBuilder buffer = new StringBuilder();
		int before = 0;
		if( coinTable.length != 0 )
		{
			if( type == BlockType.L )
			{
				buffer.append( charset.CALL );
			}
			else
			{
				buffer.append( charset.CALR );
			}
			buffer.append( ':' ).append( ' ' );
			for( int p = coinTable.length; p > 0; p-- )
			{
				final int current = before;
				before = coinTable[ p - 1 ];
				// The index p - 1 is repeated once per unit of rise, so [2, 1] lists "1 0". An
				// empty table writes nothing, not even the type prefix.
				for( int i = current; i < before; i++ )
				{
					buffer.append( p - 1 ).append( ' ' );
				}
			}
		}
		text.addWord( buffer.toString() );
		return text;
	}

	@Override
	protected Text parseWeyr( final Charset charset )
	{
		final Text text = new Text( 1 );
		final StringBuilder buffer = new StringBuilder();
		if( coinTable.length != 0 )
		{
			if( type == BlockType.L )
			{
				buffer.append( charset.CALL );
			}
			else
			{
				buffer.append( charset.CALR );
			}
			buffer.append( ':' ).append( ' ' );
			for( int p = 0; p < coinTable.length; p++ )
			{
				// The Weyr form is the raw table in stored order.
				buffer.append( coinTable[ p ] ).append( ' ' );
			}
		}
		text.addWord( buffer.toString() );
		return text;
	}

	@Override
	protected void finalize()
		throws Throwable
	{
		super.finalize();
	}

	@Override
	protected int hashCodeSupplement()
	{
		// Adds the block type to the hash, so R and L indices with the same table are not hashed
		// on the table alone.
		return type.hashCode();
	}

	@Override
	protected SingularIndices newInstance( final int[] coins, final Strata strata )
	{
		return newInstance( coins, strata, null );
	}

	@Override
	protected SingularIndices newInstance( final int[] coins,
		@SuppressWarnings( "unused" ) final Strata strata, final BlockIndices< ? > indices )
	{
		// A null template keeps this object's type, and another SingularIndices passes on its own
		// type. Any other kind of indices yields null. The strata is not used.
		if( indices == null )
		{
			return new SingularIndices( type, coins );
		}
		if( indices instanceof SingularIndices )
		{
			return new SingularIndices( ( ( SingularIndices )indices ).type, coins );
		}
		return null;
	}
}
