package com.peltanor.loadcompare.ui.handlers;

import com.peltanor.loadcompare.ui.managers.ImageManager;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test class for AboutHandler to verify image loading and dialog creation
 */
public class AboutHandlerTest {
    
    /**
     * These tests need a real SWT display. Display.getDefault() creates one on this thread if none
     * exists.
     */
    private Display display;
    private Shell shell;
    
    @Before
    public void setUp() {
        // Create a test display and shell
        display = Display.getDefault();
        shell = new Shell(display);
    }
    
    /**
     * The ImageManager singleton outlives each test. Disposing it here releases the images a test
     * loaded.
     */
    @After
    public void tearDown() {
        // Clean up
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
        
        // Also cleanup the ImageManager
        ImageManager.getInstance().dispose();
    }
    
    @Test
    public void testAboutImageLoading() {
        // Test that the about image loads successfully
        Image racingCarImage = ImageManager.getInstance().getAboutImage();
        
        // The image should not be null
        Assert.assertNotNull("Racing car image should not be null", racingCarImage);
        
        // The image should not be disposed
        Assert.assertFalse("Racing car image should not be disposed", racingCarImage.isDisposed());
        
        // The image should have valid bounds
        Assert.assertNotNull("Image should have bounds", racingCarImage.getBounds());
        // A positive width and height show that the image data was actually decoded, not just that
        // a handle exists.
        Assert.assertTrue("Image width should be greater than 0", racingCarImage.getBounds().width > 0);
        Assert.assertTrue("Image height should be greater than 0", racingCarImage.getBounds().height > 0);
    }
    
    @Test
    public void testAboutDialogCreation() {
        // Test that the AboutHandler can be created without throwing exceptions
        AboutHandler handler = new AboutHandler();
        
        // The handler should not be null
        Assert.assertNotNull("AboutHandler should be created", handler);
    }
    
    @Test
    public void testImageManagerSingleton() {
        // Test that ImageManager is a singleton
        ImageManager instance1 = ImageManager.getInstance();
        ImageManager instance2 = ImageManager.getInstance();
        
        // Both instances should be the same
        Assert.assertSame("ImageManager should return same instance", instance1, instance2);
    }
    
    /**
     * Shows that ImageManager owns the images it hands out: disposing the manager disposes them.
     * This is why callers such as AboutDialog never dispose the image themselves.
     */
    @Test
    public void testImageDisposal() {
        // Test that images can be properly disposed
        Image racingCarImage = ImageManager.getInstance().getAboutImage();
        Assert.assertNotNull("Image should load", racingCarImage);
        
        // The image should still be live before the manager is disposed
        Assert.assertFalse("Image should not be disposed initially", racingCarImage.isDisposed());
        
        ImageManager.getInstance().dispose();
        
        // The image should now be disposed
        Assert.assertTrue("Image should be disposed after ImageManager disposal", racingCarImage.isDisposed());
    }
}
