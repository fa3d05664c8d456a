package com.cydalia.foxcfgr.editors.accesscontrol;

/**
 * Callbacks from the access control editor for adding and removing schedules and for saving the
 * whole model.
 */
public interface IAccessControlListener {
	/**
	 * Dodaje nowy harmonogram
	 * @return id harmonogramu
	 */
	int addNewSchedDef(String xml);
	/**
	 * Usunięcie harmonogramu
	 * @param id id harmonogramu
	 */
	void removeSchedDef(int id);
	/**
	 * Zapis całego modelu
	 */
	void save();

}
