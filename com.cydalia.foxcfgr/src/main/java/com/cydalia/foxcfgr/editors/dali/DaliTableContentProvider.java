/*
 * Supplies a JFace tree with a fixed set of root objects and a changeable list of devices. The
 * roots are a devices folder, a groups folder, sixteen group objects numbered 0 to 15 and a
 * broadcast object. Only the two folders and broadcast are shown at top level. The group objects
 * appear as children of the groups folder, and each of them in turn lists the devices whose group
 * membership contains its number. The devices folder lists every device, and both device lists are
 * sorted by address. Callers change the device list through the setter and the add and remove
 * methods, then refresh the viewer.
 */
package com.cydalia.foxcfgr.editors.dali;

import com.cydalia.i18n.Loc;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class DaliTableContentProvider implements ITreeContentProvider
{
	/**
	 * Sorts ascending by address; for example addresses 3 and 10 give -7, so 3 comes first.
	 */
	private class ComparatorDaliDevices implements Comparator<DaliDevice>
	{
		@Override
		public int compare(DaliDevice dd1, DaliDevice dd2)
		{
			return dd1.getAddress()-dd2.getAddress();
		}
		
	}
	private List<DaliObject> rootDaliObjects;	// root objects of the tree (folders for devices...)
	private List<DaliDevice> daliDevices; // devices connected via one serial interface
	
	// object types: 1000 = group, 1001 = broadcast, 1002 = groups folder, 1003 = devices folder
	public DaliTableContentProvider()
	{
		rootDaliObjects = new LinkedList<DaliObject>();
		daliDevices = new LinkedList<DaliDevice>();
		// Insertion order sets the top-level order shown by getElements: devices, groups, then
		// broadcast.
		rootDaliObjects.add(new DaliObject(DaliObject.TYPE_FOLDER_DEVICES, Loc.get("devices")));
		rootDaliObjects.add(new DaliObject(DaliObject.TYPE_FOLDER_GROUPS, Loc.get("groups")));
		// Group numbers run 0 to 15, and each label is the localized word followed by the number,
		// as in "group 7".
		for(int c=0; c<16; c++)
			rootDaliObjects.add(new DaliGroupObject(c, DaliObject.TYPE_GROUP, Loc.get("group")+" "+c));
		rootDaliObjects.add(new DaliConnectionObject(DaliObject.TYPE_BROADCAST, Loc.get("broadcast")));
	}	
	
	@Override
	public void dispose()
	{
	
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
	}
	
	// Get all expandable elements
	@Override
	public Object[] getElements(Object inputElement)
	{
		// Group objects are skipped here so they show up only under the groups folder.
		List<DaliObject> folders = new LinkedList<>();
		for (DaliObject dao : rootDaliObjects)	// add only folders
		{
			if (dao.getType()==DaliObject.TYPE_FOLDER_DEVICES || dao.getType()==DaliObject.TYPE_FOLDER_GROUPS || dao.getType()==DaliObject.TYPE_BROADCAST)
				folders.add(dao);
		}
		return folders.toArray();
	}

	// Get Childrens for given element
	@Override
	public Object[] getChildren(Object parentElement)
	{
		// Broadcast objects, devices and anything that is not a DaliObject fall through to the
		// null return.
		if (parentElement instanceof DaliObject)
		{
			DaliObject daliObject = (DaliObject) parentElement;
			if (daliObject.getType()==DaliObject.TYPE_FOLDER_GROUPS)		// return all groups
			{
				List<DaliObject>groups = new LinkedList<>();
				for (DaliObject dao : rootDaliObjects)
					if (dao.getType()==DaliObject.TYPE_GROUP)
						groups.add(dao);
				return groups.toArray();
			}
			else if (daliObject.getType()==DaliObject.TYPE_FOLDER_DEVICES)	// return all devices
				return sortedDaliDevices(daliDevices);
			else if (daliObject.getType()==DaliObject.TYPE_GROUP)
			{
				DaliGroupObject dgo = (DaliGroupObject) daliObject;
				return sortedDaliDevices(getGroupChildren(dgo));
			}
		}
		return null;
	}
	
	public DaliDevice[] sortedDaliDevices(List<DaliDevice> daliDevices)
	{
		// The list is copied into an array before sorting, so the list's own order is left as it
		// was.
		DaliDevice[] daliDevicesArray = daliDevices.toArray(new DaliDevice[0]);
		Arrays.sort(daliDevicesArray, new ComparatorDaliDevices());
		
		return daliDevicesArray;
	}
	
	/**
	 * Scans the whole device list on each call; hasChildren calls it too, once for every group
	 * row.
	 */
	public List<DaliDevice> getGroupChildren(DaliGroupObject dgo)
	{
		List<DaliDevice>devs = new LinkedList<>();
		for (DaliDevice dd : daliDevices)
		{
			if (dd.containsGroup(dgo.getGroupAddr()))
				devs.add(dd);
		}
		return devs;
	}

	@Override
	public Object getParent(Object element)	{ return null; }

	@Override
	public boolean hasChildren(Object element)
	{
		if (element instanceof DaliObject)
		{
			DaliObject daliObject = (DaliObject) element;
			if (daliObject.getType()==DaliObject.TYPE_FOLDER_GROUPS)
				return true;	// return all groups
			else if (daliObject.getType()==DaliObject.TYPE_FOLDER_DEVICES)	// return all devices
			{
				// An empty devices folder reports no children and falls through to the false at
				// the end.
				if (daliDevices.size()>0) return true;
			}
			else if (daliObject.getType() == DaliObject.TYPE_GROUP)
			{
				if (getGroupChildren((DaliGroupObject)daliObject).size()>0) return true;
				return false;
			}
		}
		return false;
	}

	public void setDaliDevices(List<DaliDevice> daliDevices)
	{
		// Stores the caller's list itself, so later add and remove calls change that same list.
		this.daliDevices = daliDevices;
	}
	
	public List<DaliDevice> getDaliDevices()
	{
		return this.daliDevices;
	}
	
	public void addDaliDevice(DaliDevice daliDevice)
	{
		this.daliDevices.add(daliDevice);
	}
	
	public void removeDaliDevice(DaliDevice daliDevice)
	{
		this.daliDevices.remove(daliDevice);
	}

	public List<DaliObject> getRootDaliObjects()
	{
		return rootDaliObjects;
	}

	/**
	 * Returns the first device with a matching address, or null when none matches.
	 */
	public DaliDevice getDaliDeviceByAddress(int address)
	{
		for(DaliDevice dd : getDaliDevices())
		{
			if (dd.getAddress()==address)
				return dd;
		}
		return null;
	}
}
