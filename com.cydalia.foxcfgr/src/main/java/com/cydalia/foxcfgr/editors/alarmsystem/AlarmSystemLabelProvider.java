/*
 * Draws each tree cell of the alarm system editor according to the type of its row. Area and
 * Detector rows are painted red when the lists passed to the setters hold them, and black
 * otherwise. Area rows show name with state icon, then id. Detector rows show name with icon, id,
 * alarm zone, and two flags. Entry rows show only name, icon and id.
 */
package com.cydalia.foxcfgr.editors.alarmsystem;

import com.cydalia.foxcfgr.ui.ImageCreator;

import java.util.List;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Dostarczyciel etykiet dla edytora układu alarmowego
 */
public class AlarmSystemLabelProvider extends CellLabelProvider {

	/**
	 * Both lists may stay null, which marks nothing. They are read only inside update, so a change
	 * shows the next time a cell is updated.
	 */
	private List<Area> doubleAreas;
	private List<Detector> doubleDetectors;
	
	/**
	 * ustawia listę zdublowanych obszarów
	 * @param doubleAreas lista zdublowanych obszarów lub <code>null</code>
	 */
	public void setDoubleAreas(List<Area> doubleAreas) {
		this.doubleAreas = doubleAreas;
	}
	/**
	 * ustawia listę zdublowanych detektorów
	 * @param doubleDetectors lista zdublowanych detektorów lub <code>null</code>
	 */
	public void setDoubleDetectors(List<Detector> doubleDetectors) {
		this.doubleDetectors = doubleDetectors;
	}
	@Override
	public void update(ViewerCell cell) {
		if(cell.getElement() instanceof Area){
			Area area = (Area) cell.getElement();
			boolean doubleExist = false;
			if(doubleAreas != null){
				// A match is found by equals, and the search stops at the first hit.
				for(Area doubleIdArea : doubleAreas){
					if(doubleIdArea.equals(area)){
						doubleExist = true;
						break;
					}
				}
			}
			if(doubleExist){
				// The colour is set before the column is checked, so every column of a duplicated
				// row turns red.
				cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
			}else{
				cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
			}
			if(cell.getColumnIndex() == 0){
				cell.setText(area.getName());
				// States 0 to 3 each pick a different state icon. Any other value, for example 4,
				// sets no image and only prints the state.
				switch(area.getState()){
					case 0:{
						cell.setImage(ImageCreator.createIcon("icon_disarmed.png"));
						break;
					}
					case 1:{
						cell.setImage(ImageCreator.createIcon("icon_internal_armed.png"));
						break;
					}
					case 2:{
						cell.setImage(ImageCreator.createIcon("icon_external_armed.png"));
						break;
					}
					case 3:{
						cell.setImage(ImageCreator.createIcon("icon_alarm.png"));
						break;
					}
					default:{
						System.out.println("unknown state:"+area.getState());
					}
				}
				System.out.println("NEW STATE:"+area.getState());
			}else if(cell.getColumnIndex() == 1){
				cell.setText(String.valueOf(area.getId()));
			}
			
		}else if(cell.getElement() instanceof Entry){
			Entry entry = (Entry) cell.getElement();
			if(cell.getColumnIndex() == 0){
				cell.setText(entry.getName());
				// Entries of any other subtype get no icon. Their foreground colour is not set
				// here either.
				if(entry instanceof EntryDetectors){
					cell.setImage(ImageCreator.createIcon("icon_detectors.png"));
				}else if(entry instanceof EntryEvents){
					cell.setImage(ImageCreator.createIcon("icon_alarmevents.png"));
				}
			}else if(cell.getColumnIndex() == 1){
				cell.setText(String.valueOf(entry.getId()));
			}
		}else if(cell.getElement() instanceof Detector){
			Detector detector = (Detector) cell.getElement();
			boolean doubleExist = false;
			if(doubleDetectors != null){
				for(Detector doubleIdDetector : doubleDetectors){
					if(doubleIdDetector.equals(detector)){
						doubleExist = true;
						break;
					}
				}
			}
			if(doubleExist){
				cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
			}else{
				cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
			}
			if(cell.getColumnIndex() == 0){
				cell.setText(detector.getName());
				// A current state of 0 shows the plain icon, which depends on whether the detector
				// is a DetectorType2. Any other state, for example 1, shows the highlighted icon
				// for both kinds.
				if(detector.getCurState() == 0){
					if(cell.getElement() instanceof DetectorType2){
						cell.setImage(ImageCreator.createIcon("icon_detector2.png"));
					}else{
						cell.setImage(ImageCreator.createIcon("icon_detector.png"));
					}
				}else{
					cell.setImage(ImageCreator.createIcon("icon_detector_hi.png"));
				}
			}else if(cell.getColumnIndex() == 1){
				cell.setText(String.valueOf(detector.getId()));
			}else if(cell.getColumnIndex() == 2){
				int az = detector.getAlarmZoneId();
				// A zone id of 0 or below leaves the cell empty, so 3 shows "3" and 0 shows
				// nothing.
				if(az > 0){
					cell.setText(String.valueOf(az));
				}else{
					cell.setText("");
				}
			}else if(cell.getColumnIndex() == 3){
				// Columns 3 and 4 show each flag twice: as "true" or "false" text and as the
				// matching boolean icon.
				cell.setText(detector.isShowCmds()+"");
				if(detector.isShowCmds()){
					cell.setImage(ImageCreator.createIcon("boolean1.png"));
				}else{
					cell.setImage(ImageCreator.createIcon("boolean0.png"));
				}
			}else if(cell.getColumnIndex() == 4){
				cell.setText(detector.isShowStatus()+"");
				if(detector.isShowStatus()){
					cell.setImage(ImageCreator.createIcon("boolean1.png"));
				}else{
					cell.setImage(ImageCreator.createIcon("boolean0.png"));
				}
			}
		}
	}
	
}
