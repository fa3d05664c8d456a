/*
 * Labels the rows built by AlarmZoneContentProvider. Column 0 shows the wrapper's name. Column 1
 * shows the zone id on zone rows, and column 2 shows the camera URL on camera rows. All other
 * cells are blank.
 */
package com.cydalia.foxcfgr.editors.alarmsystem;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class AlarmZoneLabelProvider extends CellLabelProvider {

	@Override
	public void update(ViewerCell cell) {
		if(cell.getElement() instanceof AlarmZoneProviderObject){
			AlarmZoneProviderObject azpo = (AlarmZoneProviderObject) cell.getElement();
			if(cell.getColumnIndex() == 0){
				cell.setText(azpo.getName());
			}else{
				// A wrapper holding any other object type leaves every column after 0 unset.
				if(azpo.getObject() instanceof AlarmZone){
					AlarmZone alarmZone = (AlarmZone) azpo.getObject();
					if(cell.getColumnIndex() == 1){
						cell.setText(alarmZone.getId()+"");
					}else{
						cell.setText("");
					}
				}else if(azpo.getObject() instanceof String){
					if(cell.getColumnIndex() == 2){
						cell.setText((String)azpo.getObject());
					}else{
						cell.setText("");
					}
				}
			}
		}
	}

}
