/*
 * Labels rows of ConfigObject transfer objects through update. Column 0 shows the node name, or a
 * placeholder when no node exists yet. Other columns get the formatted terminal code only when a
 * positive code was scanned. The table-provider methods always return null.
 */
package com.cydalia.foxcfgr.editors.beckhoff;

import com.cydalia.access.FoxService;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class BeckhoffLabelProvider2 extends CellLabelProvider implements
		ITableLabelProvider {

	private FoxService foxService;

	public BeckhoffLabelProvider2(FoxService foxService) {
		this.foxService = foxService;
	}

	public void update(ViewerCell cell) {

		if (cell.getElement() instanceof ConfigObject) {
			ConfigObject c = (ConfigObject) cell.getElement();
			
			if (cell.getColumnIndex() == 0) {
				if(c.node != null) {
					cell.setText(c.node.getName());
				} else {
					cell.setText("<not yet created>");
				}
			} else {
				if(c.scanned > 0) {
					cell.setText(BeckhoffTerminals.getTerminalFormattedCode(c.scanned));
				}
			}
		}
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {

		return null;
	}

}
