package com.cydalia.foxcfgr.editors.accesscontrol;

import java.util.LinkedList;
import java.util.List;

/**
 * Model root: the locks with their access definitions, and the schedules those definitions refer
 * to by id.
 */
public class ModelContainer {
	
	/**
	 * lista obiektów reprezentujących zamki - główny kontener modelu
	 */
	private List<Lock> locks = new LinkedList<Lock>();
	/**
	 * Lista obiektów reprezentujących harmonogramy
	 */
	private List<SchedDef> schedDefs = new LinkedList<SchedDef>();
	
	/**
	 * zwraca listę zamków
	 * @return lista zamków
	 */
	public List<Lock> getLocks() {
		return locks;
	}
	/**
	 * ustawia listę zamków
	 * @param locks lista zamków
	 */
	public void setLocks(List<Lock> locks) {
		this.locks = locks;
	}
	/**
	 * Dodaje zamek do listy
	 * @param lock obiekt reprezentujący zamek
	 */
	public void addLock(Lock lock) {
		if(locks == null){
			locks = new LinkedList<Lock>();
		}
		this.locks.add(lock);
	}
	/**
	 * Usuwa wskazany zamek z listy
	 * @param lock obiekt reprezentujący zamek
	 */
	public void removeLock(Lock lock) {
		if(locks != null ){
			this.locks.remove(lock);
		}
	}
	/**
	 * Usuwa klucz z zamka
	 * @param ad obiekt reprezentujący klucz
	 */
	public void removeAccessDef(AccessDef ad) {
		// Finds the first lock holding ad, compared by equals, and removes ad from that lock only.
		// If no lock holds it, nothing changes.
		if(locks != null ){
			Lock parentLock = null;
			for(Lock lock : locks){
				// Ends the outer loop once the owning lock is found.
				if(parentLock != null){
					break;
				}
				if(lock.getAccessDefs() != null){
					for(AccessDef accessDef : lock.getAccessDefs()){
						if(accessDef.equals(ad)){
							parentLock = lock;
							break;
						}
					}
				}
			}
			if(parentLock != null && parentLock.getAccessDefs() != null){
				parentLock.removeAccessDef(ad);
			}
		}
	}
	/**
	 * zwraca listę obiektów reprezentujących harmonogramy
	 * @return lista obiektów reprezentujących harmonogramy
	 */
	public List<SchedDef> getSchedDefs() {
		return this.schedDefs;
	}
	/**
	 * ustawia listę obiektów reprezentujących harmonogramy
	 * @param schedDefs lista obiektów reprezentujących harmonogramy
	 */
	public void setSchedDefs(List<SchedDef> schedDefs) {
		this.schedDefs = schedDefs;
	}
	/**
	 * Dodaje harmonogram do modelu
	 * @param schedDef obiekt reprezentujący harmonogram
	 */
	public void addSchedDef(SchedDef schedDef) {
		this.schedDefs.add(schedDef);
	}
	/**
	 * Usunięcie harmonogramu po ID
	 * @param id ID harmonogramu
	 */
	public void removeSchedDefById(int id) {
		// Looks up the schedule by id, clears it from every access definition pointing to it, then
		// removes it, so no definition keeps a reference to a deleted schedule. An unknown id
		// changes nothing.
		SchedDef removeSchedDef = null;
		if(schedDefs != null){
			for(SchedDef schedDef : schedDefs){
				if(schedDef.getId() == id){
					removeSchedDef = schedDef;
					break;
				}
			}
		}
		if(removeSchedDef != null){
			//usuwanie harmonogramu z powiązanych kluczy
			if(locks != null){
				for(Lock lock : locks){
					if(lock.getAccessDefs() != null){
						for(AccessDef ad : lock.getAccessDefs()){
							// Matches by id rather than identity, so any definition holding an
							// equal-id schedule object is cleared too.
							if(ad.getScheduler() != null && ad.getScheduler().getId() == removeSchedDef.getId()){
								ad.setScheduler(null);
							}
						}
					}
				}
			}
			// usunięcie harmonogramu
			schedDefs.remove(removeSchedDef);
		}
	}
	/**
	 * zwraca obiekt reprezentujący harmonogram po jego ID
	 * @param id ID harmonogramu
	 * @return harmonogram lub <code>null</code> gdy nie znaleziono harmonogramu
	 */
	public SchedDef getSchedDefById(int id) {
		// Returns the first schedule with this id. Returns null when the list is null or no
		// schedule has that id.
		if(schedDefs != null){
			for(SchedDef schedDef : schedDefs){
				if(schedDef.getId() == id){
					return schedDef;
				}
			}
		}
		return null;
	}

}
