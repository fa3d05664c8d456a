// Small stand-in for WindowBuilder's generated ResourceManager helper: only the member the
// application calls.
package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class ResourceManager {

	private static final Map<String, Image> IMAGES = new HashMap<String, Image>();

	private ResourceManager() {
	}

	/**
	 * Loads an image from a file inside the named bundle, e.g. ("com.cydalia.foxcfgr",
	 * "icons/Stop.png"). Loaded images are cached and shared, so callers must not dispose them.
	 * Returns null when the bundle or file is not found, also when not running inside OSGi.
	 */
	public static synchronized Image getPluginImage(String bundleSymbolicName, String path) {
		if (bundleSymbolicName == null || path == null) {
			return null;
		}
		String key = bundleSymbolicName + '|' + path;
		Image image = IMAGES.get(key);
		if (image != null && !image.isDisposed()) {
			return image;
		}
		URL url = findEntry(bundleSymbolicName, path);
		if (url == null) {
			return null;
		}
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		try (InputStream in = url.openStream()) {
			image = new Image(display, in);
		} catch (IOException | SWTException e) {
			return null;
		}
		IMAGES.put(key, image);
		return image;
	}

	private static URL findEntry(String bundleSymbolicName, String path) {
		Bundle own = FrameworkUtil.getBundle(ResourceManager.class);
		if (own == null) {
			return null;
		}
		Bundle bundle = null;
		if (bundleSymbolicName.equals(own.getSymbolicName())) {
			bundle = own;
		} else {
			BundleContext context = own.getBundleContext();
			if (context != null) {
				for (Bundle b : context.getBundles()) {
					if (bundleSymbolicName.equals(b.getSymbolicName())) {
						bundle = b;
						break;
					}
				}
			}
		}
		if (bundle == null) {
			return null;
		}
		return FileLocator.find(bundle, new Path(path), null);
	}
}
