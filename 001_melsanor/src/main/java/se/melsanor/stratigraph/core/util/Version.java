/*
 * Parses dotted version text into four integer parts, reads the implementation version of loaded
 * code, and orders versions. Every path into a Version from text goes through valueOf:
 * getImplVersion, getSGVersion and compareTo(String). Null or malformed text therefore becomes 0.0
 * instead of an exception, and instances cannot change after construction.
 */
package se.melsanor.stratigraph.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Class for representing software version.
 * 
 */
public final class Version implements Serializable, Comparable<Version> {

	static final long serialVersionUID = 4202127374619041059L;

	public static Version valueOf(final String version) {
		if (version == null) {
			return new Version(0, 0);
		}
		// Up to four dot-separated parts are read, and any part past the fourth is ignored.
		// Missing trailing parts default to 0, so "2.3" gives 2.3.0:0.
		final StringTokenizer tkn = new StringTokenizer(version, ".");
		Version v;
		try {
			final int ma = Integer.valueOf(tkn.nextToken());
			final int mi = tkn.hasMoreElements() ? Integer.valueOf(tkn.nextToken())
					: 0;
			final int fi = tkn.hasMoreElements() ? Integer.valueOf(tkn.nextToken())
					: 0;
			final int bu = tkn.hasMoreElements() ? Integer.valueOf(tkn.nextToken())
					: 0;
			v = new Version(ma, mi, fi, bu);
		} catch (final Exception e) {
			v = new Version(0, 0);
		}
		return v;
	}

	public static Version getImplVersion(Object o) {
		return valueOf(o.getClass().getPackage().getImplementationVersion());
	}

	public static Version getSGVersion() {
		String ver = Version.class.getPackage().getImplementationVersion();
		// Without package metadata, each manifest visible to the ResourceFetcher loader is
		// scanned. The first one whose Implementation-Title matches the core title supplies the
		// version. An unreadable manifest is skipped and the scan goes on; if the lookup itself
		// fails, the result is 0.0.
		if (ver == null) {
			try {
				Enumeration<URL> urls = ResourceFetcher.getClassLoader().getResources(
						"META-INF/MANIFEST.MF");
				while (urls.hasMoreElements()) {
					try (InputStream in = urls.nextElement().openStream()) {
						Manifest mf = new Manifest(in);
						Attributes attr = mf.getMainAttributes();
						if ("StratiGraph Core".equals(
								attr.getValue("Implementation-Title"))) {
							ver = attr.getValue("Implementation-Version");
							break;
						}
					} catch (IOException e) {}
				}
			} catch (IOException e) {
				ver = null;
			}
		}
		return valueOf(ver);
	}

	public final int major;
	public final int minor;
	public final int maintenance;
	public final int build;

	public Version(final int major, final int minor) {
		this.major = major;
		this.minor = minor;
		this.maintenance = 0;
		this.build = 0;
	}

	public Version(
			final int major,
			final int minor,
			final int maintenance,
			final int build) {
		this.major = major;
		this.minor = minor;
		this.maintenance = maintenance;
		this.build = build;
	}

	/**
	 * 
	 * @param version
	 *          Version.valueOf(versionString)
	 * @return 0 if equal, <0 if this version is older than <b>version</b>, >0
	 *         otherwise
	 */
	public int compareTo(final String version) {
		return compareTo(valueOf(version));
	}

	/**
	 * 
	 * @param version
	 * @return 0 if equal, <0 if this version is older than <b>version</b>, >0
	 *         otherwise
	 */
	public int compareTo(final Version version) {
		// Only major and minor take part, and the result is clamped to -1, 0 or 1. For example,
		// 1.4 against 1.10 gives u = -6 and so -1, while 1.4.2 and 1.4.9 compare equal.
		final int c = (major - version.major);
		final int u = (minor - version.minor);
		return ((c == 0) ? (u == 0) ? 0 : (u < 0) ? -1 : 1 : (c < 0) ? -1 : 1);
	}

	public String toFullString() {
		return major + "." + minor + "." + maintenance + ":" + build;
	}

	@Override
	public String toString() {
		// Maintenance is printed only when positive and build is never printed, so 1.2.0:7 shows
		// as "1.2".
		return major + "." + minor + ((maintenance > 0) ? "." + maintenance : "");
	}

}
