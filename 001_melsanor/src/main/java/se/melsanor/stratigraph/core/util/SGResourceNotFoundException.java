/*
 * Signals that an external resource could not be loaded, carrying as its message either the given
 * text, a file's absolute path or a URL's string form, with an optional cause passed through to
 * SGException.
 */
package se.melsanor.stratigraph.core.util;

import java.io.File;
import java.net.URL;

/**
 * The {@link SGResourceNotFoundException} indicates that something
 * went wrong when loading an external resource.
 */
public class SGResourceNotFoundException extends SGException {
	private static final long serialVersionUID = 1522050097278424457L;
	
	/**
	 * Relative files are reported resolved against the working directory.
	 */
	public SGResourceNotFoundException(final File file) {
		super(file.getAbsolutePath());
	}
	public SGResourceNotFoundException(final File file, final Throwable cause) {
		super(file.getAbsolutePath(), cause);
	}
	public SGResourceNotFoundException(final String error) {
		super(error);
	}
	public SGResourceNotFoundException(final String error, final Throwable cause) {
		super(error, cause);
	}
	public SGResourceNotFoundException(final URL url) {
		super(url.toString());
	}
	public SGResourceNotFoundException(final URL url, final Throwable cause) {
		super(url.toString(), cause);
	}
}
