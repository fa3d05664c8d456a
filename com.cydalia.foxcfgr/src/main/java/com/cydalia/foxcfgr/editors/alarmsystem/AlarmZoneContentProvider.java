/*
 * Builds a two-level tree from an AlarmZoneContainer. Each zone becomes an AlarmZoneProviderObject
 * named "Zone <id>" at the top level. Each of its camera URLs becomes a child wrapper named "Cam
 * <n>" that points back to the zone wrapper. New wrappers are created on every call. Zones appear
 * in the order the container's map returns its keys.
 */
package com.cydalia.foxcfgr.editors.alarmsystem;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class AlarmZoneContentProvider implements ITreeContentProvider {

	@Override
	public void dispose() {

	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Any input that is not an AlarmZoneContainer gives null rather than an empty array.
		if(inputElement instanceof AlarmZoneContainer){
			AlarmZoneContainer container = (AlarmZoneContainer) inputElement;
			List<AlarmZoneProviderObject> alarmZoneProviderObjects = new LinkedList<AlarmZoneProviderObject>();
			for(Integer id : container.getAlarmZones().keySet()){
				AlarmZoneProviderObject azpo = new AlarmZoneProviderObject("Zone "+id, container.getAlarmZones().get(id));
				alarmZoneProviderObjects.add(azpo);
			}
			return alarmZoneProviderObjects.toArray();
		}else{
			return null;
		}
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if(parentElement != null && parentElement instanceof AlarmZoneProviderObject){
			AlarmZoneProviderObject azpo = (AlarmZoneProviderObject) parentElement;
			if(azpo.getObject() instanceof AlarmZone){
				AlarmZone alarmZone = (AlarmZone) azpo.getObject();
				if(alarmZone.getCams() != null && alarmZone.getCams().size() > 0){
					List<AlarmZoneProviderObject> cams = new LinkedList<AlarmZoneProviderObject>();
					// Cameras are numbered from 1 in list order, so a zone with two URLs yields
					// "Cam 1" and "Cam 2".
					int index = 1;
					for(String cam : alarmZone.getCams()){
						AlarmZoneProviderObject azpoCam = new AlarmZoneProviderObject("Cam "+index, cam);
						azpoCam.setParent(azpo);
						cams.add(azpoCam);
						index++;
					}
					return cams.toArray();
				}
			}
		}
		return null;
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if(element != null && element instanceof AlarmZoneProviderObject){
			AlarmZoneProviderObject alarmZoneProviderObject = (AlarmZoneProviderObject) element;
			if(alarmZoneProviderObject.getObject() instanceof AlarmZone){
				AlarmZone alarmZone = (AlarmZone)alarmZoneProviderObject.getObject();
				// A null or empty cam list makes the zone a leaf, which matches getChildren
				// returning null for it.
				if(alarmZone.getCams() != null && alarmZone.getCams().size() > 0){
					return true;
				}
			}
		}
		return false;
	}

}
