package se.melsanor.stratigraph.core.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

/**
 * Utility class for obtaining image resources. Image resources are marked with an integer
 * identifier. The observer mechanism ensures that all (previously) requested images are
 * loaded whenever a certain identifier is being waited upon. Hence, instead of waiting for
 * all images, only the images registered for a certain part of the program are waited for.
 */
public final class ImageFetcher {
	
	/**
	 * Observing image resources for waiting.
	 */
	private static class ImageNode implements ImageObserver {
		
		/** Mark of any error occurring or the load process being aborted */
		boolean error;
		
		/** Mark of the associated resource being ready for usage */
		volatile boolean finished;
		
		/** Resources id telling in what context of the program any request for images occurs */
		final int id;
		
		/** Pointer to next resource node */
		ImageNode next;
		
		/**
		 * Creates a new observer node.
		 * 
		 * @param id the resources id to associate resource {@code source} with
		 * @param source an image resource 
		 */
		public ImageNode(int id, Image source) {
			this.error = false;
			this.finished = false;
			this.id = id;
			this.next = null;
			
			// prepareImage returns true when the image is already fully prepared, so finished may
			// be set immediately.
			prepare(source, -1, -1);
		}
		
		/**
		 * Creates a new observing, preparing node for an image resource.
		 * 
		 * @param id the id to identify the resource by
		 * @param source source of the image
		 * @param width target width of the source
		 * @param height target height of the source
		 */
		public ImageNode(int id, Image source, int width, int height) {
			this.error = false;
			this.finished = false;
			this.id = id;
			this.next = null;
			
			prepare(source, width, height);
		}
		
		@Override
		public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
			// Abort or error flags mark the node failed. Once both dimensions are known,
			// preparation is restarted at the reported size.
			if ((infoflags & ImageObserver.ABORT) > 0
					|| (infoflags & ImageObserver.ERROR) > 0) {
				this.error = true;
			} else if ((infoflags & ImageObserver.HEIGHT) > 0
					&& (infoflags & ImageObserver.WIDTH) > 0) {
				prepare(img, width, height);
			} else if ((infoflags & ImageObserver.ALLBITS) > 0) {
				this.finished = true;
			}
			
			// Interrupt waiting thread
			if ((this.finished || this.error) && waiter != null) {
				// Wakes the thread in waitFor so it rechecks at once instead of sleeping out the
				// full TIMEOUT.
				// Under the class lock, so that no interrupt lands after waitFor has returned.
				synchronized (ImageFetcher.class) {
					try {
						waiter.interrupt();
					} catch (Exception e) {
						// Just stop interrupting
					}
				}
			}
			// By the ImageObserver contract, returning false stops further updates once the image
			// is complete.
			return !this.finished;
		}
		
		/**
		 * Prepares an image for drawing.
		 * 
		 * @param source source of the image 
		 * @param width target width of the source
		 * @param height target height of the source
		 */
		private void prepare(Image source, int width, int height) {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			// Preparation runs on the default toolkit with this node as observer, so progress
			// arrives through imageUpdate.
			// The image may finish on the loader thread before prepareImage returns, so a finished
			// node stays finished.
			this.finished = toolkit.prepareImage(source, width, height, this) || this.finished;
		}
	}
	
	/**
	 * List of image resources as set by the {@link #fetch(int, String)} or
	 * {@link #fetchAll(int, String...)} method.
	 */
	private static ImageNode head = null;
	
	/**
	 * Time to wait before re-checking the state of the requested resources being loaded.
	 */
	private static final long TIMEOUT = 4000;
	
	/**
	 * Interruptible thread waiting for images being fetched.
	 */
	private static Thread waiter = null;
	
	/**
	 * Adds an image to this fetcher associated with a certain identifier.
	 * 
	 * @param id an identifier to represent a certain object in the program
	 * @param image image to represent the object associated with <code>id</code>
	 */
	public static void add(int id, Image image) {
		ImageNode node = new ImageNode(id, image);
		// New nodes go to the front of the list, so it holds the newest request first.
		node.next = head;
		head = node;
	}
	
	/**
	 * Adds an image to this fetcher associated with a certain identifier.
	 * 
	 * @param id an identifier to represent a certain object in the program
	 * @param image image to represent the object associated with <code>id</code>
	 * @param width the width of the resource to add
	 * @param height the height of the resource to add
	 */
	public static void add(int id, Image image, int width, int height) {
		ImageNode node = new ImageNode(id, image, width, height);
		node.next = head;
		head = node;
	}

	/**
	 * Cleans out finished resources.
	 * 
	 * This method should only be invoked after all resources have been loaded since it removes
	 * the waiting references to the (possibly) loaded image resources.
	 */
	public static synchronized void clean() {
		ImageNode current = head;
		// Removes finished nodes after head first. After that, head.next is unfinished, so
		// checking head once afterwards is enough.
		while (current != null && current.next != null) {
			if (current.next.finished) {
				current.next = current.next.next;
			} else {
				current = current.next;
			}
		}
		if (head != null && head.finished) {
			head = head.next;
		}
	}
	
	/**
	 * Draws the given image into a new <code>BufferedImage</code> of the given size and type.
	 * 
	 * @param source the image to draw
	 * @param width width of the new image
	 * @param height height of the new image
	 * @param imageType type of the new image
	 * @return a new <code>BufferedImage</code> this fetcher does not keep track of
	 */
	public static BufferedImage createBuffered(Image source, int width, int height, int imageType) {
		BufferedImage bufferedImg = new BufferedImage(width, height, imageType);
		Graphics2D g = bufferedImg.createGraphics();
		// Drawn at the origin without scaling, so a larger source is cropped to width by height.
		// This observer is not added to the list, so waitFor does not cover it.
		g.drawImage(source, new AffineTransform(), new ImageNode(0, bufferedImg));
		g.dispose();
		return bufferedImg;
	}
	
	/**
	 * Obtains an image resource using the default toolkit and observing a fetch request
	 * associated with a constant <code>id</code>.
	 * 
	 * @param id an integer identifier associated with this resource
	 * @param path the resources path to obtain
	 * @return an image fetched from the given path
	 */
	public static Image fetch(int id, String path) {
		Object image = null;
		try {
			// Any failure, whether from getResource, createImage or registration, is rethrown as
			// SGResourceNotFoundException carrying the path.
			image = Toolkit.getDefaultToolkit().createImage(ResourceFetcher.getResource(path));
			add(id, (Image) image);
			return (Image) image;
		} catch (Exception e) {
			throw new SGResourceNotFoundException(path, e);
		}
	}
	
	/**
	 * Obtains an image resource using the default toolkit and observing a fetch request
	 * associated with a constant <code>id</code>.
	 * 
	 * @param id an integer identifier associated with this resource
	 * @param path the resources path to obtain
	 * @param width the target width of this resource
	 * @param height the target height of this resource
	 * @return an image fetched from the given path
	 */
	public static Image fetch(int id, String path, int width, int height) {
		Object image = null;
		try {
			image = Toolkit.getDefaultToolkit().createImage(ResourceFetcher.getResource(path));
			add(id, (Image) image, width, height);
			return (Image) image;
		} catch (Exception e) {
			throw new SGResourceNotFoundException(path, e);
		}
	}
	
	/**
	 * Obtains several image resources using the default toolkit and associating all
	 * fetch requests with a constant <code>id</code>.
	 * 
	 * @param id an integer identifier associated with this resource
	 * @param paths the resources paths to obtain
	 */
	public static Image[] fetchAll(int id, String... paths) {
		Image[] images = new Image[paths.length];
		for (int i = 0; i < paths.length; i++) {
			// A failing path aborts the loop; images fetched before it stay registered under id.
			images[i] = fetch(id, paths[i]);
		}
		return images;
	}
	
	/**
	 * @return a new observer with <code>id</code> 0
	 */
	public static ImageObserver getImageObserver() {
		// Not added to the list, so waitFor never waits on it.
		return new ImageNode(0, null);
	}
	
	/**
	 * Utility method for checking whether an error occurred for a given
	 * resource identifier.
	 * 
	 * @param id the identifier to check for error marks
	 * @return true if an error occurred somewhere in the process of loading an image
	 */
	private static boolean hasErrors(int id) {
		ImageNode current = head;
		
		boolean error = false;
		while (!error && current != null) {
			// Integer.MAX_VALUE acts as a wildcard matching every id.
			if ((current.id == id || id == Integer.MAX_VALUE) && current.error) {
				error = true;
			}
			current = current.next;
		}
		return error;
	}
	
	/**
	 * Determines the loading states of all image resources being of same identifier as parameter
	 * <code>id</code>.
	 * 
	 * @param id resources identifier that all waiting resources of this type have to match
	 * @return true if all images previously being fetched for the given identifier has finished
	 * 		loading
	 */
	private static boolean isAllFinished(int id) {
		ImageNode current = head;
		
		boolean finished = true;
		while (finished && current != null) {
			// A node counts if its id matches or id is the Integer.MAX_VALUE wildcard. An empty
			// list counts as finished.
			if (!(current.id != id && id != Integer.MAX_VALUE) && !current.finished) {
				finished = false;
			}
			
			current = current.next;
		}
		return finished;
	}
	
	/**
	 * Blocking wait for all resources marked with a certain identifier to be ready for usage.
	 * 
	 * @param id identifying constant to the resources that must be ready before returning when
	 * 		this method has terminated
	 */
	public static void waitFor(int id) {
		// TIMEOUT is a polling interval, not an overall limit: the loop runs until every matching
		// image has finished.
		while (!isAllFinished(id)) {
			try {
				if (hasErrors(id)) throw new SGError("errorCoreImage");
				// Only one waiting thread is tracked; the last one to start sleeping receives the
				// interrupts.
				waiter = Thread.currentThread();
				Thread.sleep(TIMEOUT);
			} catch (InterruptedException e) {
				// Errors are checked before each sleep and after an observer interrupts it; a
				// failed image of this id ends the wait with SGError.
				if (hasErrors(id)) throw new SGError("errorCoreImage");
			} finally {
				// Cleared so that later image updates do not interrupt this thread after it has
				// returned, together with an interrupt that came after the sleep ended.
				synchronized (ImageFetcher.class) {
					waiter = null;
					Thread.interrupted();
				}
			}
		}
	}
}
