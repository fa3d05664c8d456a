/*
 * Labels the command tree. Categories show their name, command entries show their name and a type
 * icon, and any other element gets neither text nor image.
 */
package com.cydalia.foxcfgr.editors.sequence;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.cmds.FoxCmdCategory;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class SelectLabelProviderCmds extends LabelProvider {
	@Override
	public Image getImage(Object element){
		if (element instanceof FoxCmdEntry){
			FoxCmdEntry ce=(FoxCmdEntry)element;
			// The icon depends only on the entry's type, so all entries of one type share it.
			return FoxService.getImageByType(ce.getType());
		}else{
			return null;
		}
	}

	@Override
	public String getText(Object element){
		if (element instanceof FoxCmdCategory){
			FoxCmdCategory cat=(FoxCmdCategory)element;
			return cat.getName();
		}else if (element instanceof FoxCmdEntry){
			FoxCmdEntry ce=(FoxCmdEntry)element;
			return ce.getName();
		
		}else{
			return null;
		}
	}
}
