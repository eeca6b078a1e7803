package se.melsanor.stratigraph.core.util;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Utility class for validating and calculating an appropriate position for a
 * window to be shown.
 */
public final class FrameLocator {
	
	/** 
	 * Puts the given window to the center of the window passed.
	 * 
	 * @param window the window to be positioned in the center of {@code relativeTo}
	 * @param relativeTo the window {@code window} is centered relative to
	 * @return the validated location the window was moved to
	 * @see #validate(GraphicsDevice, Window, Point)
	 */
	public static Point center(Window window, Window relativeTo) {
		Dimension wSize = window.getSize();
		// The screen is taken from relativeTo, or the default screen when it is null.
		GraphicsDevice device = showOnScreen(relativeTo);
		
		int centerX, centerY;
		if (relativeTo != null) {
			Point position = relativeTo.getLocation();
			Dimension size = relativeTo.getSize();
			
			centerX = position.x + size.width / 2;
			centerY = position.y + size.height / 2;
		} else {
			// With no reference window, the window is centered on the default toolkit's screen
			// size.
			Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
			centerX = size.width / 2;
			centerY = size.height / 2;
		}
		
		// Example: relativeTo at (100,50) sized 800x600 has its center at (500,350), so a 200x100
		// window targets (400,300) before clamping.
		int targetX = centerX - wSize.width / 2;
		int targetY = centerY - wSize.height / 2;
		
		Point suggestedPosition = new Point(targetX, targetY);
		Point validated = validate(device, window, suggestedPosition);
		
		window.setLocation(validated);		
		return validated;
	}
	
	/**
	 * @param window a dialog
	 * @return the screen device <code>window</code> resides on; defaults to main
	 */
	private static GraphicsDevice showOnScreen(Window window) {
		GraphicsDevice device;
		
		if (window != null) {
			device = window.getGraphicsConfiguration().getDevice();
		} else {
			// Use the default screen device
			GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
			device = env.getDefaultScreenDevice();
		}
		
		return device;
	}
	
	/**
	 * Stacks the given window next to a given window so that any other window 
	 * residing next to it are taken into account. The position is moved
	 * below or beside the other windows if the target window would cover them.
	 * 
	 * @param window the window to stack next to a given window
	 * @param relativeTo the window to put {@code window} next to
	 * @param existing any other window being already present
	 * @return the location the window was moved to
	 */
	public static Point stack(Window window, Window relativeTo, Window... existing) {
		// Checked only when assertions are enabled; otherwise a null argument fails later with
		// NullPointerException.
		assert (window != null && relativeTo != null);
		
		GraphicsDevice device = showOnScreen(relativeTo);
		
		// Get the bounds of the other windows
		Rectangle others = new Rectangle(0, 0, 0, 0);
		// The union of all existing bounds. The empty start rectangle is replaced by the first
		// window's bounds rather than being merged into it.
		for (Window e : existing) {
			if (others.isEmpty()) {
				others = e.getBounds();
			} else {
				others.add(e.getBounds());
			}
		}
		
		Point relativePos = relativeTo.getLocation();
		Dimension relativeSize = relativeTo.getSize();
		Dimension windowSize = window.getSize();
		// The default spot is to the right of relativeTo, aligned to its top.
		int targetX = relativePos.x + relativeSize.width;
		int targetY = relativePos.y;
		
		Point defaultTarget = new Point(targetX, targetY);
		Rectangle targetBounds = new Rectangle(targetX, targetY, windowSize.width, windowSize.height);
		Point targetAuxPos = null;
		// An empty union never intersects, so with no existing windows the default spot is used.
		if (targetBounds.intersects(others)) {
			// Try below the other windows, then beside them
			defaultTarget.setLocation(targetX, targetY + others.height);
			targetBounds.translate(0, others.height);
			// The spot below the others is kept only if validate leaves it unchanged, meaning it
			// fits on screen.
			targetAuxPos = validate(device, window, (Point) defaultTarget.clone());
			if (!defaultTarget.equals(targetAuxPos)) {
				defaultTarget.setLocation(targetX + others.width, targetY);
				targetBounds.translate(others.width, -others.height);
				// If the spot beside the others also fits it is used; otherwise the clamped
				// position below the others is used.
				Point pos2 = validate(device, window, (Point) defaultTarget.clone());
				defaultTarget = (defaultTarget.equals(pos2) ? pos2 : targetAuxPos);
			}
		} else {
			defaultTarget = validate(device, window, defaultTarget);
		}
		window.setLocation(defaultTarget);
		return defaultTarget;
	}
	
	/**
	 * Validates the location of the GraphicsDevice shown window is on and ensuring the window is not
	 * shown off screen.
	 * 
	 * @param device the screen device the window to show relies on
	 * @param window the window to move to position {@code targetPosition}
	 * @param targetPosition the target position / location of {@code window}
	 */
	private static Point validate(GraphicsDevice device, Window window, Point targetPosition) {
		// Get screen size the dialog is shown on
		GraphicsConfiguration graphicsConf = device.getDefaultConfiguration();
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Insets insets = toolkit.getScreenInsets(graphicsConf);
		Dimension windowSize = window.getSize();
		DisplayMode displaySize = device.getDisplayMode();
		
		// Position the window so that it is not displayed off the screen
		int x = targetPosition.x;
		int y = targetPosition.y;
		
		// Right and bottom limits are applied before left and top, so a window larger than the
		// screen ends up aligned to the top-left inset. Example: a 1920-wide display, no insets, a
		// 400-wide window and x=1800 give x=1520.
		x = Math.min(graphicsConf.getBounds().x + displaySize.getWidth() -
				insets.right - windowSize.width, x);
		x = Math.max(graphicsConf.getBounds().x + insets.left, x);
		y = Math.min(graphicsConf.getBounds().y + displaySize.getHeight() -
				insets.bottom - windowSize.height, y);
		y = Math.max(graphicsConf.getBounds().y + insets.top, y);

		
		return new Point(x, y);
	}
	
	public static Point validate(Window window, Point targetPosition) {
		GraphicsEnvironment graphics = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] devices = graphics.getScreenDevices();
		for (int i = 0; i < devices.length; i++) {
			Point valid = validate(devices[i], window, targetPosition);
			// Zero distance means the position already fits entirely on this screen.
			if (valid.distance(targetPosition) == 0) return valid;
		}
		// When no screen holds the position unchanged, it is clamped to the default screen.
		return validate(showOnScreen(null), window, targetPosition);
	}
}
