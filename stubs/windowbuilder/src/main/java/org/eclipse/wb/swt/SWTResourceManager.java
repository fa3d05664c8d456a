// Small stand-in for WindowBuilder's generated SWTResourceManager helper: only the member the
// application calls.
package org.eclipse.wb.swt;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	private SWTResourceManager() {
	}

	/**
	 * Returns the system color for an SWT.COLOR_* id. System colors belong to the display and
	 * must not be disposed by the caller.
	 */
	public static Color getColor(int systemColorId) {
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		return display.getSystemColor(systemColorId);
	}
}
