/*
 * Reads a JSON description of the database configuration once, in the constructor, using Jackson's
 * streaming parser. It fills a list of cores, each holding a nested tree of objects whose inbound
 * and outbound event descriptors carry numeric event ids. It also fills a list of watch
 * definitions and three space figures. The lookup methods then walk that tree depth-first. By
 * event id they find the descriptor, the core that holds it, or a slash-joined path of object
 * names; by descriptor equality they find the object that owns it. The getters return the internal
 * lists themselves, not copies.
 */
package com.cydalia.foxcfgr.editors.database;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.foxcfgr.editors.db.EventDesc;
import com.cydalia.foxcfgr.editors.db.Struct;
import com.cydalia.foxcfgr.editors.db.StructCore;
import com.cydalia.foxcfgr.editors.db.StructObj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class DatabaseConfigStruct {

	Logger logger = (Logger) LoggerFactory.getLogger(getClass());
		
	/**
	 * Cores are kept in the order they appear in the "foxCores" array; every lookup tries them in
	 * that order.
	 */
	private List<StructCore> cores = new ArrayList<StructCore>();	
	private List<DBWatchDef> watchDefs = new LinkedList<DBWatchDef>();
	
	private long totalSpace;
	private long freeSpace;
	private long dbSize;
	
	/**
	 * A null json leaves both lists empty and the space figures at 0. The root is expected to be
	 * an object with the fields "foxCores", "totalSpace", "freeSpace", "dbSize" and "watchDefs".
	 */
	public DatabaseConfigStruct(String json) {		
		logger.info("Read database config struct");
		if(json != null) {
			JsonFactory factory = new JsonFactory();
			JsonParser jp;
			try	{
				jp = factory.createParser(json);				
				JsonToken first = jp.nextToken(); // START_OBJECT {
				// Nothing is read unless the document starts with an object. Each pass lands on a
				// field name, and the nextToken() below then moves onto that field's value.
				while(first == JsonToken.START_OBJECT && jp.nextToken() != JsonToken.END_OBJECT) {
					String rootField = jp.getCurrentName();
					jp.nextToken(); 
					if("foxCores".equals(rootField)){
						// The parser now sits on the array's START_ARRAY. Each nextToken() yields
						// either the START_OBJECT of the next core or the closing END_ARRAY.
						while(jp.nextToken() != JsonToken.END_ARRAY) {							
							StructCore core = new StructCore();
							cores.add(core);
							while(jp.nextToken() != JsonToken.END_OBJECT) {
								String field = jp.getCurrentName();
								jp.nextToken();
								if("coreid".equals(field)){
									core.setId(jp.getValueAsString());
								} else if("name".equals(field)){
									core.setName(jp.getValueAsString());
								} else if("host".equals(field)){
									core.setHost(jp.getValueAsString());
								} else if("objs".equals(field)){
									List<Struct> objs = new ArrayList<Struct>();
									core.setStructs(objs);
									// parseFoxObjects consumes everything up to the matching
									// END_ARRAY, so the enclosing field loop resumes at the core's
									// next field.
									parseFoxObjects(jp, objs);																		
								}																
							}							
						}
					} else if("totalSpace".equals(rootField)) {
						// Jackson's getValueAsLong gives 0 when the value cannot be converted, so
						// a non-numeric figure reads as 0.
						totalSpace = jp.getValueAsLong();
					} else if("freeSpace".equals(rootField)) {
						freeSpace = jp.getValueAsLong();
					} else if("dbSize".equals(rootField)) {
						dbSize = jp.getValueAsLong();
					} else if("watchDefs".equals(rootField)) {
						while(jp.nextToken() != JsonToken.END_ARRAY) {
							DBWatchDef def = new DBWatchDef();							
							while(jp.nextToken() != JsonToken.END_OBJECT) {
								String field = jp.getCurrentName();
								jp.nextToken();
								if("id".equals(field)){
									def.setId(jp.getValueAsInt());
									// A definition enters watchDefs when its "id" field is read.
									// Fields that come later still reach it, because the list
									// holds the same object.
									watchDefs.add(def);
								} else if("u".equals(field)){
									def.setUpperLimit(jp.getValueAsDouble());
								} else if("l".equals(field)){
									def.setLowerLimit(jp.getValueAsDouble());
								} else if("i".equals(field)){
									def.setMaxIntervalSec(jp.getValueAsInt());
								} else if("n".equals(field)){
									def.setName(jp.getValueAsString());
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
		logger.info("database config struct read");
	}
			
	/**
	 * Expects the parser on the START_ARRAY of an object list and leaves it on the matching
	 * END_ARRAY. It recurses once for each nested "objs" array, so the resulting tree mirrors the
	 * JSON nesting.
	 */
	private void parseFoxObjects(JsonParser jp, List<Struct> structs){			
		try {
			while(jp.nextToken() != JsonToken.END_ARRAY) {							
				StructObj obj = new StructObj();
				structs.add(obj);
				while(jp.nextToken() != JsonToken.END_OBJECT) {
					String field = jp.getCurrentName();
					jp.nextToken();
					if("id".equals(field)){
						obj.setId(jp.getValueAsString());
					} else if("name".equals(field)){
						obj.setName(jp.getValueAsString());
					} else if("type".equals(field)){
						obj.setType(jp.getValueAsString());
					} else if("objs".equals(field)){
						List<Struct> objs = new ArrayList<Struct>();
						obj.setStructs(objs);
						parseFoxObjects(jp, objs);																		
					} else if("outEvents".equals(field)){
						List<EventDesc> events = new ArrayList<EventDesc>();
						obj.setOutEvents(events);
						while(jp.nextToken() != JsonToken.END_ARRAY) {							
							// Each descriptor keeps a reference to the object it belongs to and is
							// marked as outbound. The "e" error field is read only in this
							// outbound branch.
							EventDesc ed = new EventDesc(obj);
							ed.setDirOut(true);
							events.add(ed);
							while(jp.nextToken() != JsonToken.END_OBJECT) {
								String field2 = jp.getCurrentName();
								jp.nextToken();								
								if("eid".equals(field2)){
									ed.setEid(jp.getValueAsInt());
								} else if("key".equals(field2)){
									ed.setKey(jp.getValueAsString());
								} else if("type".equals(field2)){
									ed.setType(jp.getValueAsInt());
								} else if("unit".equals(field2)){
									ed.setUnit(jp.getValueAsString());
								} else if("rows".equals(field2)){
									ed.setRows(jp.getValueAsLong());
								} else if("e".equals(field2)){
									ed.setError(jp.getValueAsString());
								} else if("from".equals(field2)){
									ed.setFrom(jp.getValueAsLong());
								} else if("to".equals(field2)){
									ed.setTo(jp.getValueAsLong());
								} else if("wid".equals(field2)){
									ed.setWatchId(jp.getValueAsInt());
								}								
							}
						}
					} else if("inEvents".equals(field)){
						List<EventDesc> events = new ArrayList<EventDesc>();
						obj.setInEvents(events);
						while(jp.nextToken() != JsonToken.END_ARRAY) {							
							EventDesc ed = new EventDesc(obj);
							// Inbound descriptors are marked with dirOut false, which getParentRek
							// uses to choose which list to search.
							ed.setDirOut(false);
							events.add(ed);
							while(jp.nextToken() != JsonToken.END_OBJECT) {
								String field2 = jp.getCurrentName();
								jp.nextToken();								
								if("eid".equals(field2)){
									ed.setEid(jp.getValueAsInt());
								} else if("key".equals(field2)){
									ed.setKey(jp.getValueAsString());
								} else if("type".equals(field2)){
									ed.setType(jp.getValueAsInt());
								} else if("unit".equals(field2)){
									ed.setUnit(jp.getValueAsString());
								} else if("rows".equals(field2)){
									ed.setRows(jp.getValueAsLong());
								} else if("from".equals(field2)){
									ed.setFrom(jp.getValueAsLong());
								} else if("to".equals(field2)){
									ed.setTo(jp.getValueAsLong());
								} else if("wid".equals(field2)){
									ed.setWatchId(jp.getValueAsInt());
								}								
							}
						}
					}
				}							
			}				
		} catch (JsonParseException e) {			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public List<StructCore> getCores() {
		return cores;
	}
	
	/**
	 * Returns the first core whose id equals coreId, or null if none does.
	 */
	public StructCore getCore(String coreId) {
		for(StructCore core: cores) {
			if(core.getId().equals(coreId)) {
				return core;
			}
		}		
		return null;
	}
	
	/**
	 * getPathRecursive fills the list from the inside out: the owning object first, then each
	 * ancestor, but never the core itself. For core C → A → B → D, where D owns the event, the
	 * list is [D, B, A]. Skipping index 0 and prepending each name gives "A/B". An object directly
	 * under a core gives a one-element list, so the search moves to the next core and may end with
	 * null. The list stays empty after a failed core, because entries are added only on success.
	 */
	public String getPath(int eid) {
		List<Struct> list = new ArrayList<Struct>();
		for(Struct struct: cores) {
			if(getPathRecursive(eid, struct, list)) {
				if(list.size() > 1) {
					StringBuilder sb = new StringBuilder();
					for(int i=1; i<list.size(); i++) {
						Struct s = list.get(i);
						if(i != 1) {
							sb.insert(0, "/");
						}
						sb.insert(0, s.getName());
					}					
					return sb.toString(); 
				}
			}
		}		
		return null;
	}
	
	/**
	 * Returns true when this struct or a descendant holds the event id. The parent adds the child
	 * it descended into, so the owner itself is added by its parent.
	 */
	private boolean getPathRecursive(int eid, Struct struct , List<Struct> list) {
		if(struct instanceof StructObj) {
			StructObj obj = (StructObj) struct;
			if(obj.getInEvents() != null) {
				for(EventDesc ed: obj.getInEvents()) {
					if(ed.getEid() == eid) {
						return true;
					}
				}
			}
			if(obj.getOutEvents() != null) {
				for(EventDesc ed: obj.getOutEvents()) {
					if(ed.getEid() == eid) {
						return true;
					}
				}				
			}			
		}	 		
		if(struct.getStructs() != null) {	
			for(Struct s : struct.getStructs()) {
				if(getPathRecursive(eid, s, list)) {
					list.add(s);
					return true;
				}
			}
		}		
		return false;
	}
	
	/**
	 * Returns the first core, in list order, whose tree holds a descriptor with this event id.
	 */
	public StructCore getCore(int eid) {
		for(StructCore coreStruct: cores) {	
			EventDesc ed = getEventDescRecursiv(eid, coreStruct);
			if(ed != null) {
				return coreStruct;
			}
		}		
		return null;
	}
	
	public EventDesc getEventDesc(int eid) {
		for(Struct struct: cores) {			
			EventDesc ed = getEventDescRecursiv(eid, struct);
			if(ed != null) {
				return ed;
			}
		}		
		return null;
	}
	
	/**
	 * The order is depth-first: the object's inbound events, then its outbound events, then its
	 * children in order. If an event id appears more than once, the first one reached in this
	 * order wins.
	 */
	private EventDesc getEventDescRecursiv(int eid, Struct struct) {
		if(struct instanceof StructObj) {
			StructObj obj = (StructObj) struct;
			if(obj.getInEvents() != null) {
				for(EventDesc ed: obj.getInEvents()) {
					if(ed.getEid() == eid) {
						return ed;
					}
				}
			}
			if(obj.getOutEvents() != null) {
				for(EventDesc ed: obj.getOutEvents()) {
					if(ed.getEid() == eid) {
						return ed;
					}
				}				
			}			
		}	 		
		if(struct.getStructs() != null) {	
			for(Struct s : struct.getStructs()) {
				EventDesc ed = getEventDescRecursiv(eid, s);
				if(ed != null) {
					return ed;
				}
			}
		}		
		return null;
	}
	
	/**
	 * The search starts at each core's children, so events attached to a core itself are never
	 * matched. A match is found with EventDesc.equals, in the list chosen by the descriptor's
	 * direction.
	 */
	public StructObj getParentByEventDesc(EventDesc eventDesc) {		
		if(getCores() == null || getCores().size() <= 0) {
			return null;			
		}
		for(StructCore core : getCores()) {
			if(core.getStructs() != null) {
				for(Struct s: core.getStructs()) {
					StructObj obj = getParentRek(s, eventDesc);
					if(obj != null) {
						return obj;
					}
				}		
			}
		}
		return null;
	}

	private StructObj getParentRek(Struct s, EventDesc eventDesc) {
		if(s instanceof StructObj) {
			StructObj obj = (StructObj) s;
			if(eventDesc.isDirOut()) {
				if(obj.getOutEvents() != null) {
					for(EventDesc ed: obj.getOutEvents()) {
						if(ed.equals(eventDesc)) {
							return obj;
						}
					}					
				}
			} else {
				if(obj.getInEvents() != null) {
					for(EventDesc ed: obj.getInEvents()) {
						if(ed.equals(eventDesc)) {
							return obj;
						}
					}
				}				
			}
		}
		if(s.getStructs() != null) {
			for(Struct child : s.getStructs()) {
				StructObj obj = getParentRek(child, eventDesc);
				if(obj != null) {
					return obj;
				}
			}			
		}
		return null;
	}

	public long getTotalSpace() {
		return totalSpace;
	}

	public long getFreeSpace() {
		return freeSpace;
	}

	public long getDbSize() {
		return dbSize;
	}

	public List<DBWatchDef> getWatchDefs() {
		return watchDefs;
	}
	
	public DBWatchDef getWatchDefById(int id) {
		// An id of -1 returns null without searching; otherwise the first definition with that id
		// is returned.
		if(id == -1 || watchDefs == null || watchDefs.size() == 0) {
			return null;
		}
		for(DBWatchDef watchDef: watchDefs) {
			if(watchDef.getId() == id) {
				return watchDef;
			}
		}		
		return null;
	}
	
}
