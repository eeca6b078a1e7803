package se.melsanor.stratigraph.core.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * Retrieve dynamic data-objects from the source repository, whether this
 * is jar or plain path data is transparently resolved.
 * 
 */
public final class ResourceFetcher
{

  /**
   * Determine access rights for the file object.
   * 
   * @return true if the application is authorized to read a given file
   * @param file whose access rights should be checked (File object)
   */
  public static boolean canRead(final File file)
  {
    // Any failure, including a SecurityException or an IOException from getCanonicalPath(), yields
    // false rather than propagating.
    try {
      // A security manager may be blocking file access even
      // if the security policy may (as it often will) allow it.

      final SecurityManager manager = System.getSecurityManager();

      if (manager != null) {
        // Checkread throws exception if security manager
        // says it can not be read.
        manager.checkRead(file.getCanonicalPath());
      }
      // Reached only when there is no security manager or its check passed.
      return file.canRead();
    } catch (final Exception ignored) {
      // Ignore exceptions when asking if something is readable.
      return false;
    }
  }
  
  /**
   * Determine access rights for a file.
   * 
   * @return true if the application is authorized to write to a given file
   * @param file whose access rights should be checked (File object)
   */
  public static boolean canWrite(final File file)
  {
    // Same rule as canRead: every exception maps to false.
    try {
      // A security manager may be blocking file access even
      // if the security policy may (as it often will) allows it.
      final SecurityManager manager = System.getSecurityManager();

      if (manager != null) {
        // Checkwrite throws exception if security manager says it can not be modified.
        manager.checkWrite(file.getCanonicalPath());
      }

      return file.canWrite();
    } catch (final Exception ignored) {
      // Ignore exceptions when asking if something is writable.
      return false;
    }
  }

  /**
   * Generate a TTF-formatted font from the specified resource.
   * 
   * @param path of the font resource (string format)
   * @return font object as generated from path
   * @throws SGResourceNotFoundException 
   */
  public static Font fetchTTFFont(final String path) throws SGResourceNotFoundException
  {
    // The stream stays null if openStream throws, and finally still runs on that path.
    InputStream stream = null;
    try {
      stream = openStream(path);
      final Font font = Font.createFont(Font.TRUETYPE_FONT, stream);
      
      if(font == null) throw new SGResourceNotFoundException(path);
      return font;
    } catch (Exception e) {
      // Every failure, including an unreadable font format, reaches the caller as
      // SGResourceNotFoundException carrying the path.
      throw new SGResourceNotFoundException(path, e);
    } finally {
      // Catching Throwable also absorbs the NullPointerException raised when opening failed and
      // stream is still null.
      try {stream.close();} catch (final Throwable ignored) {}
    }
  }

  /**
   * Go through the classpath and try to find the given class. This method
   * never returns null.
   *
   * @param className
   * @throws SGResourceNotFoundException 
   */
  public static Class<?> getClass(final String className) throws SGResourceNotFoundException
  {
    assert className != null;
    try{
      // With initialize set to false, the class is loaded but its static initialisers do not run
      // until first use.
      return Class.forName(className, false, ResourceFetcher.getClassLoader());
    } catch (Exception e) {
      throw new SGResourceNotFoundException(className, e);
    }
  }

  public static ClassLoader getClassLoader()
  {
    ClassLoader classLoader =  ResourceFetcher.class.getClassLoader();
    // A class loaded by the bootstrap loader reports a null loader, so the system loader is used
    // instead.
    if (classLoader == null) classLoader = ClassLoader.getSystemClassLoader();
    if(classLoader == null)throw new SGException("Could not find a Class Loader.");
    return classLoader;
  }

  /**
   * Generate an BufferedImage.
   * 
   * @param width generated width of the image
   * @param height generated height of the image
   * @return BufferedImage object created within the environment
   * 
   * @see BufferedImage
   */
  public static BufferedImage getImage(final int width, final int height)
  {
    final BufferedImage img;
    try {
      img = GraphicsEnvironment.getLocalGraphicsEnvironment()
      .getDefaultScreenDevice().getDefaultConfiguration()
      .createCompatibleImage(width, height);
    } catch (Exception e) {
      // Any failure, for example a HeadlessException when there is no display, returns null, so
      // callers must check for null.
      return null;
    }
    return img;
  }

  /**
   * Go through the classpath and try to find a resource given its name.
   * 
   * @param uri path id (string format)
   * @return URL for this resource
   * @throws SGResourceNotFoundException 
   */
  public static URL getResource(final String uri) throws SGResourceNotFoundException
  {
    // ClassLoader.getResource signals "not found" with null. It is turned into an exception, so
    // this method never returns null.
    final URL url = ResourceFetcher.getClassLoader().getResource(uri);
    if (url == null) {
      throw new SGResourceNotFoundException("Could not find resource " + uri);
    }
    return url;
  }

  /**
   * Go through the classpath and find the paths for an resource having
   * the specified name.
   * 
   * @param uri path id (string format)
   */
  public static Enumeration<URL> getResources(final String uri)
          throws SGResourceNotFoundException
  {
    try {
      // No match gives an empty enumeration, not an exception. Only an I/O failure while searching
      // throws.
      return ResourceFetcher.getClassLoader().getResources(uri);
    } catch (IOException e) {
      throw new SGResourceNotFoundException("Failed to look for resource " +
              uri, e);
    }
  }

  /**
   * Get metrics for a given screen font.
   * 
   * @return FontMetrics object assigned to the font
   * @param font the Font object (Font)
   * 
   * @see Font
   */
  public static final FontMetrics getScreenFontMetrics(final Font font)
  {
    Image image = null;
    FontMetrics fontMetrics = null;
    try {
      image = GraphicsEnvironment.getLocalGraphicsEnvironment()
      .getDefaultScreenDevice().getDefaultConfiguration()
      .createCompatibleImage(1, 1);
      // The 1x1 image exists only to obtain a Graphics2D. On any failure the method returns null.
      fontMetrics = ((Graphics2D)image.getGraphics()).getFontMetrics(font);
    } catch (Exception ignored) {} finally {
      try {
        // image is still null if creation failed, and the resulting NullPointerException is
        // swallowed.
        image.flush();
      } catch (Exception ignored) {}
    }
    return fontMetrics;
  }
  
  /**
   * Get font rendering context for the designated screen.
   * 
   * @return a FontRenderContext object
   */
  public static final FontRenderContext getScreenFontRenderContext()
  {
    Image image = null;
    FontRenderContext frc = null;
    try {
      image = GraphicsEnvironment.getLocalGraphicsEnvironment()
              .getDefaultScreenDevice().getDefaultConfiguration()
              .createCompatibleImage(1, 1);
      // The same 1x1-image technique as getScreenFontMetrics is used, with null returned on
      // failure.
      frc = ((Graphics2D) image.getGraphics()).getFontRenderContext();
    } catch(Exception ignored) {} finally {
      try {
        image.flush();
      } catch(Exception ignored) {}
    }
    return frc;
  }

  /**
   * Open a file from an external source.
   * 
   * @return the inputStream to read the data from
   * @param file object to be opened
   * @throws SGResourceNotFoundException
   */
  public static InputStream openStream(final File file)
          throws SGResourceNotFoundException
  {
    try {
      // The caller owns the returned stream and must close it.
      return new BufferedInputStream(new FileInputStream(file));
    } catch(final Exception e) {
      throw new SGResourceNotFoundException(file, e);
    }
  }

  /**
   * Open a classpath resource based on its name.
   * 
   * @return the inputStream to read the data from
   * @param uri of the resource
   * @throws SGResourceNotFoundException
   */
  public static InputStream openStream(final String uri)
          throws SGResourceNotFoundException
  {
    try {
      // The name is resolved through getResource, so a missing resource fails there and is wrapped
      // again with the uri.
      return new BufferedInputStream(getResource(uri).openConnection().
              getInputStream());
    } catch (final Exception e) {
      throw new SGResourceNotFoundException(uri, e);
    }
  }

  /**
   * Get a stream to read from the given URL.
   * 
   * @return the inputStream to read the data from
   * @param url to be opened
   * @throws IOException
   */
  public static InputStream openStream(final URL url) throws IOException
  {
    try {
      return new BufferedInputStream(url.openConnection().getInputStream());
    } catch (final Exception e) {
      // Runtime exceptions are wrapped as well, not only I/O failures.
      throw new SGResourceNotFoundException(url, e);
    }
  }
}
