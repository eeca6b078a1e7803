/*
 * Holds shared checkbox and status-panel images as constants, each loaded through
 * ImageFetcher.fetch once when the class is first initialized and then reused by any code that
 * reads these fields.
 */
package se.melsanor.stratigraph.core.gui;

import java.awt.Image;

import se.melsanor.stratigraph.core.util.ImageFetcher;

/**
 * Declared final, and callers read the static images directly, so no instance is needed.
 */
public final class Theme
{
	//--- CheckBox icons ---//
	public static final Image checkboxSelected = ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/system/orbit-checkbox-checked.png");
	public static final Image checkboxUnselected = ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/system/orbit-checkbox-unchecked.png");

	//--- Status panel icons ---//
	public static final Image querySmall = ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/system/orbit-query-small.png");
	public static final Image warningSmall = ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/system/orbit-warning-small.png");
	public static final Image errorSmall = ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/system/orbit-error-small.png");
	public static final Image infoSmall = ImageFetcher.fetch(0, "se/melsanor/stratigraph/lib/images/system/orbit-info-small.png");
};
