/*
 * Supplies the icon and text for each cell of the sequence table, whose rows are node, pause and
 * step objects. Column 0 shows an icon and the row's name. A node row takes its icon from the node
 * descriptor looked up through the FoxService, while pause and step rows use fixed images. Any
 * other column shows details: a node's command entry value and any further entries formatted by
 * type, or a pause's duration as text.
 */
package com.cydalia.foxcfgr.editors.sequence;

import com.cydalia.access.Common;
import com.cydalia.access.FoxEnumEntry;
import com.cydalia.access.FoxEnumeration;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;
import com.cydalia.foxcfgr.ui.ImageCreator;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class SeqLabelProvider extends LabelProvider implements ITableLabelProvider {
	private FoxService foxService;
	
	public SeqLabelProvider(FoxService foxService) {
		this.foxService = foxService;
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0) {
			if (element instanceof SeqNodeObject) {
				SeqNodeObject so = (SeqNodeObject) element;
				// Precondition: the service must know a descriptor for the node's descriptor id,
				// since its icon is read directly.
				return foxService.getFoxNodeDescById(so.node.getDescId()).getIcon();
			} else if (element instanceof SeqPauseObject) {
				return ImageCreator.createIcon("Pause.png");
			} else if (element instanceof SeqStepObject) {
				return ImageCreator.createIcon("Step.png");
			}
		}
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof SeqNodeObject) {
			SeqNodeObject so = (SeqNodeObject) element;

			if (columnIndex == 0) {
				String name = so.node.getName();
				// Example: name "Lamp" with desc "Hall" gives "Lamp (Hall)".
				if (so.node.getDesc() != null) {
					name += " (" + so.node.getDesc() + ")";
				}
				return name;
			} else {
				StringBuffer sb = new StringBuffer();

				sb.append(so.getName());

				// A trigger entry gets no " : " separator, and getFormattedValue returns "" for
				// it, so only the name and any unit are shown. Example: a boolean entry with value
				// "1" and an empty unit gives "name : true".
				if (so.cmdEntry != null && so.cmdEntry.getValue() != null) {
					// type 0 is an entry without a value
					if (so.cmdEntry.getType() != Common.TYPE_TRIGGER) {
						sb.append(" : ");
					}
					sb.append(getFormattedValue(so.cmdEntry, so.cmdEntry.getValue()));
					if (so.cmdEntry.getUnit() != null && !so.cmdEntry.getUnit().isEmpty()) {
						sb.append(so.cmdEntry.getUnit());
					}
				}

				// Further entries follow as ", [k1 : v1, k2 : v2]"; isFirst keeps the separator
				// from appearing before the first one.
				if (so.cmdEntry != null && so.cmdEntry.getMoreEntries() != null) {
					sb.append(", [");

					boolean isFirst = true;
					for (FoxCmdEntry ee : so.cmdEntry.getMoreEntries()) {
						if (isFirst) {
							isFirst = false;
						} else {
							sb.append(", ");
						}

						sb.append(ee.getKey());
						sb.append(" : ");
						sb.append(getFormattedValue(ee, ee.getValue()));

						if (ee.getUnit() != null && !ee.getUnit().isEmpty()) {
							sb.append(ee.getUnit());
						}
					}
					sb.append("]");
				}
				return sb.toString();
			}
		} else if (element instanceof SeqPauseObject) {
			SeqPauseObject pause = (SeqPauseObject) element;
			if (columnIndex == 0) {
				return pause.getName();
			} else {
				return FoxUtils.getDurationAsText(pause.getPause());
			}
		} else if (element instanceof SeqStepObject) {
			SeqStepObject step = (SeqStepObject) element;
			if (columnIndex == 0) {
				return step.getName();
			}
		}
		// Reached for unknown element types and for step rows outside column 0.
		return null;
	}

	// entry types: 0 = empty, 1 = boolean, 5 = enumeration
	private String getFormattedValue(FoxCmdEntry ce, String value) {
		// Trigger gives "" and boolean maps "1"/"0" to "true"/"false". Enumeration returns the
		// name of the entry whose integer key equals the parsed value, e.g. "2" with an entry of
		// key 2 named "Auto" gives "Auto". Any other type returns the raw value unchanged.
		switch (ce.getType()) {
		case Common.TYPE_TRIGGER:
			return "";
		case Common.TYPE_BOOLEAN:
			if ("1".equals(value))
				return "true";
			else if ("0".equals(value))
				return "false";
			break;
		case Common.TYPE_ENUMERATION:
			FoxEnumeration en = ce.getEnumeration();
			// A missing or non-integer stored value is treated as unmatched.
			int val;
			try {
				val = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				break;
			}
			if (en != null) {
				for (FoxEnumEntry ee : en.getEntries()) {
					if (ee.getKey() == val) {
						return ee.getName();
					}
				}
			}
			break;
		default:
			return value;
		}
		// Reached only by a boolean value other than "1"/"0", or an enumeration value with no
		// matching key.
		return null;
	}
}
