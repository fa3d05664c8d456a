/*
 * Feeds a tree viewer from a list of Area objects. Areas open to their entries, and EntryDetectors
 * entries open to their detectors. All other elements are leaves. hasChildren and getChildren test
 * the same two types, so a node that reports children can also list them.
 */
package com.cydalia.foxcfgr.editors.alarmsystem;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class AlarmSystemContentProvider implements ITreeContentProvider {

	public void dispose() {

	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	@Override
	public Object[] getElements(Object inputElement) {
		if(inputElement != null){
			// The input is cast without a check. A null input yields null, and the viewer then
			// shows no rows.
			List<Area> input = (List<Area>)inputElement;
			return input.toArray();
		}
		return null;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if(parentElement instanceof Area){
			Area area = (Area) parentElement;
			System.out.println("area:"+area.getId());
			return area.getEntries().toArray();
			
		}else if(parentElement instanceof EntryDetectors){
			EntryDetectors detectors = (EntryDetectors) parentElement;
			System.out.println("det:"+detectors.getId());
			return detectors.getDetectors().toArray();
		}
		return null;
	}

	@Override
	public Object getParent(Object element) {
		// No parent is reported, so the tree cannot be walked upward from an element.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if(element instanceof Area){
			Area area = (Area) element;
			// A null or empty entry list makes the area a leaf.
			if(area.getEntries() != null && !area.getEntries().isEmpty()){
				return true;
			}
		}else if(element instanceof EntryDetectors){
			EntryDetectors detectors = (EntryDetectors) element;
			if(detectors.getDetectors() != null && !detectors.getDetectors().isEmpty()){
				return true;
			}
		}
		else{
			System.out.println("element:"+element);
		}
		return false;
	}

	

}
