package com.cydalia.foxcfgr.editors.accesscontrol;

/**
 * Pairs a key with its time schedule. The schedule may be null, since removing a schedule from
 * ModelContainer clears it here.
 */
public class AccessDef {
	
	/**
	 * zdefiniowany klucz FoXCfgr
	 */
	private String key;
	/**
	 * plan czasu dla danego klucza
	 */
	private SchedDef scheduler;
	
	/**
	 * zwraca klucz
	 * @return klucz w postaci Stringa
	 */
	public String getKey() {
		return key;
	}
	/**
	 * ustawia klucz 
	 * @param idKey klucz 
	 */
	public void setKey(String idKey) {
		this.key = idKey;
	}
	/**
	 * zwraca plan czasu dla klucza
	 * @return plan czasu
	 */
	public SchedDef getScheduler() {
		return scheduler;
	}
	/**
	 * ustawia plan czasu dla klucza
	 * @param scheduler plan czasu
	 */
	public void setScheduler(SchedDef scheduler) {
		this.scheduler = scheduler;
	}
	
}
