package se.melsanor.stratigraph.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tests of the tinting of {@link RGBAdjustFilter}.
 */
public class RGBAdjustFilterTest {

	@Test
	public void scalesEachChannelAndKeepsAlpha() {
		// Red doubled, green kept, blue halved; red is clamped at 255.
		final RGBAdjustFilter f = new RGBAdjustFilter(1f, 0f, -0.5f);
		assertEquals(0x80ff8040, f.filterRGB(0, 0, 0x80a08080));
	}

	@Test
	public void nanFactorsGiveBlack() {
		// Color.BLACK gives 0/0 factors in the ball node designer.
		final RGBAdjustFilter f = new RGBAdjustFilter(Float.NaN, Float.NaN, Float.NaN);
		assertEquals(0xff000000, f.filterRGB(0, 0, 0xff808080));
	}
}
