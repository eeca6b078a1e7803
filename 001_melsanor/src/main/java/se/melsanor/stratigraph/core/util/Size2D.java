/*
 * A Dimension2D that stores width and height as floats, so doubles passed to setSize are narrowed
 * and lose precision; the float getters return them without widening.
 */
package se.melsanor.stratigraph.core.util;

import java.awt.geom.Dimension2D;

/**
 * Sets size values of a 2D structure in float values
 */
public final class Size2D
	extends Dimension2D
{

	float	w;
	float	h;

	public Size2D()
	{
		this( 0.0F, 0.0F );
	}

	public Size2D( final float p_width, final float p_height )
	{
		setSize( p_width, p_height );
	}

	public float getFHeight()
	{
		return h;
	}

	public  float getFWidth()
	{
		return w;
	}

	@Override
	public double getHeight()
	{
		return h;
	}

	@Override
	public  double getWidth()
	{
		return w;
	}

	@Override
	public void setSize( double p_width, double p_height )
	{
		w = ( float )p_width;
		h = ( float )p_height;
	}

	@Override
	public String toString()
	{
		// Height comes first, so w=3 and h=2 prints "2.0x3.0".
		return h + "x" + w;
	}
}
