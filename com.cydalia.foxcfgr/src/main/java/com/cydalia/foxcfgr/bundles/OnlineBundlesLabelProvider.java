/*
 * Fills the bundle tree's cells: column 0 shows the vendor name for vendor rows and the bundle
 * name for bundle rows, and column 1 shows the bundle version, left empty for vendor rows.
 */
package com.cydalia.foxcfgr.bundles;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class OnlineBundlesLabelProvider extends CellLabelProvider {

	@Override
	public void update(ViewerCell cell) {
		if (cell.getElement() instanceof AbstractBundleVendor) {
			if (cell.getColumnIndex() == 0) {
				AbstractBundleVendor bundleVendor = (AbstractBundleVendor) cell.getElement();
				cell.setText(bundleVendor.getVendor());
			}
		}
		else if (cell.getElement() instanceof OnlineBundleInfo) {
			OnlineBundleInfo bundleInfo = (OnlineBundleInfo) cell.getElement();
			if (cell.getColumnIndex() == 0) {
				cell.setText(bundleInfo.getName());
			}
			else if (cell.getColumnIndex() == 1) {
				cell.setText(bundleInfo.getVersion().toString());
			}
		}
	}

}
