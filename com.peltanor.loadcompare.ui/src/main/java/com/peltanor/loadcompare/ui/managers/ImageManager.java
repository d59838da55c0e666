package com.peltanor.loadcompare.ui.managers;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Manager class for loading and caching images used throughout the application.
 * Uses Eclipse bundle resources to load images from the plugin.
 */
public class ImageManager {
    
    /**
     * Created lazily by getInstance and never reset, so one instance lives for the rest of the
     * JVM.
     */
    private static ImageManager instance;
    /**
     * Cached SWT image owned by this class and released only through dispose().
     */
    private Image aboutImage;
    
    private ImageManager() {
        // Private constructor for singleton
    }
    
    /**
     * Get the singleton instance of ImageManager.
     * @return ImageManager instance
     */
    public static synchronized ImageManager getInstance() {
        // getInstance is synchronized on the class, so concurrent first calls still create a
        // single instance.
        if (instance == null) {
            instance = new ImageManager();
        }
        return instance;
    }
    
    /**
     * Load the racing car image for the about dialog.
     * @return SWT Image or null if loading fails
     */
    public Image getAboutImage() {
        // A failed load leaves this null, so every later call retries the load. After dispose(),
        // the image is loaded again.
        if (aboutImage == null) {
            aboutImage = loadImage("resources/images/racing-car.png");
        }
        // Callers share this one instance, so disposing it anywhere but dispose() makes this
        // return an already disposed image.
        return aboutImage;
    }
    
    /**
     * Load an image from the bundle resources.
     * @param path relative path to the image within the bundle
     * @return SWT Image or null if loading fails
     */
    private Image loadImage(String path) {
        try {
            System.out.println("ImageManager: Attempting to load image from path: " + path);
            
            // Get the plugin bundle
            Bundle bundle = Platform.getBundle("com.peltanor.loadcompare.ui");
            // Platform.getBundle returns null when no bundle with this symbolic name is present,
            // for example when running outside the OSGi platform.
            if (bundle == null) {
                System.err.println("ImageManager: Bundle not found");
                return null;
            }
            
            System.out.println("ImageManager: Bundle found: " + bundle.getSymbolicName());
            
            // Try different path formats
            IPath imagePath = new Path(path);
            URL imageUrl = FileLocator.find(bundle, imagePath, null);
            
            // Retries the same resource in absolute form, for example
            // "/resources/images/racing-car.png".
            if (imageUrl == null) {
                System.err.println("ImageManager: Image not found at path: " + path);
                System.out.println("ImageManager: Trying alternative path: /" + path);
                
                // Try with leading slash
                imageUrl = FileLocator.find(bundle, new Path("/" + path), null);
            }
            
            if (imageUrl == null) {
                System.err.println("ImageManager: Still no image found");
                return null;
            }
            
            System.out.println("ImageManager: Image URL found: " + imageUrl);
            
            // Create ImageDescriptor and Image
            ImageDescriptor descriptor = ImageDescriptor.createFromURL(imageUrl);
            if (descriptor == null) {
                System.err.println("ImageManager: Failed to create ImageDescriptor");
                return null;
            }
            
            // createImage allocates an operating system resource on the current display. It stays
            // allocated until dispose() releases it.
            Image image = descriptor.createImage();
            if (image == null) {
                System.err.println("ImageManager: Failed to create Image from descriptor");
            } else {
                System.out.println("ImageManager: Image loaded successfully!");
            }
            
            return image;
            
        } catch (Exception e) {
            // Every exception becomes a null return, so callers see failure only as null.
            System.err.println("ImageManager: Error loading image: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Dispose of cached images.
     */
    public void dispose() {
        // Clearing the field lets a later getAboutImage load a fresh image instead of returning
        // the disposed one.
        if (aboutImage != null && !aboutImage.isDisposed()) {
            aboutImage.dispose();
            aboutImage = null;
        }
    }
}
