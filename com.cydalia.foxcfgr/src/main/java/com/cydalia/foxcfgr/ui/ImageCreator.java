package com.cydalia.foxcfgr.ui;

import com.cydalia.access.FoxService;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Class for creating images easy for the user interface.
 */
public class ImageCreator {

  /**
   * Creates a SWT-Image for the normal icons with icons/ as default path.
   * @param name The filename of the icon.
   * @return The Image of this icon.
   */
  @SuppressWarnings("javadoc")
  public static Image createIcon(String name) {
    // Goes through createPicture, so the name is resolved relative to icons/ in the FoxService
    // bundle.
    return createPicture("icons/" + name);
  }

  /**
   * Creates a SWT-Image descriptor for the normal icons with icons/ as default path.
   * @param name The filename of the icon.
   * @return The ImageDescriptor of this icon.
   */
  @SuppressWarnings("javadoc")
  public static ImageDescriptor createIconDesc(String name) {
    // Icons are looked up in the bundle that contains FoxService, not necessarily the bundle of
    // this class.
    Bundle b = FrameworkUtil.getBundle(FoxService.class);
    URL url = FileLocator.find(b, new Path("icons/" + name), null);
    return ImageDescriptor.createFromURL(url);
  }

  /**
   * Creates a SWT-Image for the usual images with images/ as default path.
   * @param name The filename of the image.
   * @return The Image of this picture.
   */
  @SuppressWarnings("javadoc")
  public static Image createImage(String name) {
    return createPicture("images/" + name);
  }

  /**
   * Creates a SWT-Image of the specified filename.
   * @param path The path and filename of the image.
   * @return The Image of this picture.
   */
  private static Image createPicture(String path) {
    Bundle b = FrameworkUtil.getBundle(FoxService.class);
    URL url = FileLocator.find(b, new Path(path), null);
    ImageDescriptor image = ImageDescriptor.createFromURL(url);
    // Each call builds a new Image, which the caller owns and must dispose.
    return image.createImage();
  }
}
