/*
 * Renders the two columns of the value tree for FoxCmdEntry rows: column 0 shows the name and a
 * type icon, and column 1 shows the current value in readable form. Values are stored as strings
 * in the codes written by SelectEditingSupport, so this class turns them back into display text.
 */
package com.cydalia.foxcfgr.editors.sequence;

import com.cydalia.access.Common;
import com.cydalia.access.FoxEnumEntry;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class SelectLabelProviderValues extends LabelProvider implements
		ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		FoxCmdEntry ce=(FoxCmdEntry)element;
		if (columnIndex==0){
			return FoxService.getImageByType(ce.getType());
		}
		else if (columnIndex==1){
			// type 1 is boolean
			if(ce.getType()==Common.TYPE_BOOLEAN){
				// Only "1" shows the checked icon; any other or missing value shows unchecked.
				if ("1".equals(ce.getValue())){
					return FoxService.IMAGE_CHECKED;
				}
				else{
					return FoxService.IMAGE_UNCHECKED;
				}
			}
		}
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (columnIndex==0){
			FoxCmdEntry ce=(FoxCmdEntry)element;
			return ce.getName();
		}
		else if (columnIndex==1){
			FoxCmdEntry ce=(FoxCmdEntry)element;
			StringBuffer sb=new StringBuffer();
			if (ce.getType()==Common.TYPE_BOOLEAN){
				if ("1".equals(ce.getValue())){
					return "true";
				}
				else{
					return "false";
				}
			}
			else if (ce.getType()==Common.TYPE_ENUMERATION){
				// there is an enumeration: value is the key of the entry, show the text
				if (ce.getEnumeration()!=null && ce.getEnumeration().getEntries()!=null){
					// The first entry whose key, as a string, equals the stored value supplies the
					// shown name. No match leaves the cell blank.
					for(FoxEnumEntry e : ce.getEnumeration().getEntries()){
						if (String.valueOf(e.getKey()).equals(ce.getValue())){
							sb.append(e.getName());
							break;
						}
					}
				}
			}
			else{
				if (ce.getValue()!=null){
					sb.append(ce.getValue());
				}
				// The unit follows a space, e.g. value "12" with unit "ms" shows "12 ms".
				if (ce.getUnit()!=null && !ce.getUnit().isEmpty()){
					sb.append(" ");
					sb.append(ce.getUnit());
				}
			}
			return sb.toString();
		}
		else{
			return null;
		}
	}

}
