/*
 * Holds two door lists: doors added by the user and doors supplied from a scan. getAddedDoors
 * returns only the first list. getDoors builds a new list each call, with added doors first and
 * scanned doors after them.
 */
package com.cydalia.foxcfgr.editors.amdeo;

import java.util.LinkedList;
import java.util.List;

public class AmadeoDoorContainer {
	private List<AmadeoDoor> amadeoDoors;
	private List<AmadeoDoor> scannedDoors;
	
	public AmadeoDoorContainer() {
		amadeoDoors = new LinkedList<AmadeoDoor>();
		scannedDoors = new LinkedList<AmadeoDoor>();
	}
	
	public void addDoor(AmadeoDoor amadeoDoor) {
		amadeoDoors.add(amadeoDoor);
	}
	
	public void removeDoor(AmadeoDoor amadeoDoor) {
		// Removes the door from both lists. The scanned list is stored as passed to
		// setScannedDoors, so this removal also changes the caller's list.
		amadeoDoors.remove(amadeoDoor);
		scannedDoors.remove(amadeoDoor);
	}

	public void removeAll() {
		// Clears only the added doors; scanned doors stay.
		amadeoDoors = new LinkedList<AmadeoDoor>();
	}

	public void setScannedDoors(List<AmadeoDoor> scannedDoors) {
		this.scannedDoors = scannedDoors;
	}

	/**
	 * The added doors only, as the config property holds them.
	 */
	public List<AmadeoDoor> getAddedDoors() {
		return amadeoDoors;
	}

	/**
	 * Changes to the returned list do not reach the container. A door held in both lists appears
	 * twice.
	 */
	public List<AmadeoDoor> getDoors() {
		List<AmadeoDoor> allDoors = new LinkedList<AmadeoDoor>();
		
		for (AmadeoDoor door : amadeoDoors)
			allDoors.add(door);
		
		for (AmadeoDoor door : scannedDoors)
			allDoors.add(door);
		
		return allDoors;
	}
}
