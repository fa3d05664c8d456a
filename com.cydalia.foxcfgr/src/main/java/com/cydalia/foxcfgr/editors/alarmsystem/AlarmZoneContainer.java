package com.cydalia.foxcfgr.editors.alarmsystem;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Alarm zones keyed by id. Adding a zone whose id already exists replaces the stored zone.
 */
public class AlarmZoneContainer {
	
	/**
	 * Mapa stref - powiązanie ID strefy z obiektem
	 */
	private Map<Integer, AlarmZone> alarmZones = new HashMap<Integer, AlarmZone>();
	
	/**
	 * Uaktualnienie listy na podstawie JSON
	 * @param json JSON
	 */
	public void updateListFromJson(String json) {
		// Cleared first, so null input leaves the map empty. A parse error stops reading and keeps
		// only the zones read before it.
		alarmZones.clear();
		if(json == null){
			return;
		}
		JsonFactory f = new JsonFactory();
		try {
			JsonParser jp = f.createParser(json);
			// Expects an array of zone objects, for example [{"id":3,"cams":[{"url":"u"}]}].
			if (jp.nextToken() != JsonToken.START_ARRAY) { // pierwszy [
				jp.close();
				return;
			}
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				AlarmZone az = new AlarmZone();
				while(jp.nextToken() != JsonToken.END_OBJECT) {
					String field2 = jp.getCurrentName();
					jp.nextToken(); 
					if("id".equals(field2)){
						int id = jp.getValueAsInt();
						az.setId(id);
						// A zone enters the map only once its id is read, so a zone object without
						// an id is dropped.
						alarmZones.put(id, az);
					}else if("cams".equals(field2)){
						// A "cams" field always gives the zone a list, even an empty one.
						List<String> cams = new ArrayList<String>();
						az.setCams(cams);
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							while(jp.nextToken() != JsonToken.END_OBJECT) {
								String field3 = jp.getCurrentName();
								jp.nextToken(); 
								if("url".equals(field3)){
									cams.add(jp.getValueAsString());
								}
							}
						}
					}
				}
			}
			jp.close();
		} catch (JsonParseException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * zwraca mapę stref - powiązanie ID strefy z obiektem strefy
	 * @return mapa stref - powiązanie ID strefy z obiektem strefy
	 */
	public Map<Integer, AlarmZone> getAlarmZones() {
		return alarmZones;
	}
	
	/**
	 * usuwa strefę z listy stref
	 * @param alarmZone strefa do usunięcia
	 */
	public void removeAlarmZone(AlarmZone alarmZone) {
		alarmZones.remove(alarmZone.getId());
	}
	
	/**
	 * Usuwa obiekt kamery ze strefy
	 * @param parent obiekt strefy, z której ma zostać usunięta kamera
	 * @param cam url kamery
	 */
	public void removeCam(AlarmZone parent, String cam) {
		// Removing the last camera sets the list to null, so no cameras is stored as null. addCam
		// recreates the list when needed.
		parent.getCams().remove(cam);
		if(parent.getCams().size() == 0){
			parent.setCams(null);
		}
	}

	public void addAlarmZone(AlarmZone alarmZone) {
		alarmZones.put(alarmZone.getId(), alarmZone);
	}

	/**
	 * Dodaje kamerę do strefy
	 * @param parent obiekt strefy, do której ma zostać dodana kamera
	 * @param cam url kamery
	 */
	public void addCam(AlarmZone parent, String cam) {
		if(parent.getCams() == null){
			parent.setCams(new LinkedList<String>());
		}
		parent.getCams().add(cam);
	}

	/**
	 * zwraca następny wolny PK dla strefy
	 * @return następny wolny PK dla strefy
	 */
	public int getNextFreeAlarmZoneId() {
		// Returns the smallest positive id not in use. With ids 1, 2 and 4 it returns 3; with no
		// zones it returns 1.
		int id = 0;
		boolean exist = true;
		while(exist){
			id ++;
			boolean checkExist = false;
			for(Integer existId : alarmZones.keySet()){
				if(id == existId){
					checkExist = true;
					break;
				}
			}
			if(!checkExist){
				exist = false;
			}
		}
		return id;
	}

}
