/*
 * Parses a JSON configuration string into a tree of cores, nested objects and their event
 * descriptors, then answers lookups over that tree. The constructor reads the top-level "foxCores"
 * array with a streaming parser and hands each "objs" array to parseFoxObjects, which recurses
 * into nested "objs" arrays. Every lookup walks the same tree depth first and returns the first
 * match in core order, or null. On a parse error in the constructor the loop stops, and cores
 * keeps whatever cores were added before the error.
 */
package com.cydalia.foxcfgr.editors.db;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EventConfigStruct {
	
	/**
	 * Top-level cores in document order; stays empty for null input or a root that is not a JSON
	 * object.
	 */
	private List<StructCore> cores = new ArrayList<StructCore>();
	
	public EventConfigStruct(String struct) {		
		if(struct != null) {
			JsonFactory f = new JsonFactory();
			try {
				JsonParser jp = f.createParser(struct);
				// The root token is read once, and the outer loop runs only when it is
				// START_OBJECT, so an array or scalar root gives no cores.
				JsonToken root = jp.nextToken();
				
				while(root == JsonToken.START_OBJECT && jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					// Moves onto the field's value; for "foxCores" this is START_ARRAY, so the
					// next token in the core loop is each core's START_OBJECT.
					jp.nextToken();
				
					if("foxCores".equals(fieldName)) {
						// EACH CORE
						while(jp.nextToken() != JsonToken.END_ARRAY) {
							StructCore o = new StructCore();
							// The core is added before its fields are read, so a core without
							// "coreid" still appears, with its fields left unset.
							cores.add(o);

							// FIELDS OF CURRENT CORE
							while(jp.nextToken() != JsonToken.END_OBJECT) {
								fieldName = jp.getCurrentName();
								jp.nextToken();

								if ("coreid".equals(fieldName)) {
									o.setId(jp.getValueAsString());
									continue;
								}
								if ("name".equals(fieldName)) {
									o.setName(jp.getValueAsString());
									continue;
								}
								if ("host".equals(fieldName)) {
									o.setHost(jp.getValueAsString());
									continue;
								}
								if ("objs".equals(fieldName)) {
									List<Struct> structs = new ArrayList<Struct>();
									o.setStructs(structs);
									// parseFoxObjects consumes tokens up to the array's END_ARRAY,
									// so the field loop resumes at the core's next field name.
									parseFoxObjects(jp, structs);
								}
							}
						}
					}
				}
				// Reached only when parsing finishes without an exception.
				jp.close();
			} catch (JsonParseException e) {
				// ignore when invalid JSON, just continue with emtpy configuration
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Precondition: the parser sits on the START_ARRAY of an "objs" list. Each element becomes a
	 * StructObj, added before its fields are read. On return the parser is on that array's
	 * END_ARRAY, which lets the caller keep reading fields of the enclosing object or core.
	 */
	private void parseFoxObjects(JsonParser jp, List<Struct> structs) {
		try {
			while(jp.nextToken() != JsonToken.END_ARRAY) {
				// FOXOBJ
				StructObj o = new StructObj();
				structs.add(o);

				// FIELDS OF CURRENT FOXOBJ
				String fieldName;
				while(jp.nextToken() != JsonToken.END_OBJECT) {
					fieldName = jp.getCurrentName();
					jp.nextToken();

					if("id".equals(fieldName)) {
						o.setId(jp.getValueAsString());
						continue;
					}
					if("name".equals(fieldName)) {
						o.setName(jp.getValueAsString());
						continue;
					}
					if("type".equals(fieldName)) {
						o.setType(jp.getValueAsString());
						continue;
					}
					if("objs".equals(fieldName)) {
						List<Struct> subStructs = new ArrayList<Struct>();
						o.setStructs(subStructs);
						// Recursion builds nested objects to any depth, each level owning its own
						// list.
						parseFoxObjects(jp, subStructs);
						continue;
					}
					if("outEvents".equals(fieldName)) {
						List<EventDesc> eds = new ArrayList<EventDesc>();
						o.setOutEvents(eds);

						// Each element becomes an EventDesc tied to its owning object o and marked
						// outgoing.
						while(jp.nextToken() != JsonToken.END_ARRAY) {
							EventDesc ed = new EventDesc(o);
							ed.setDirOut(true);
							eds.add(ed);

							// FIELDS OF CURRENT FOXEVENT
							while(jp.nextToken() != JsonToken.END_OBJECT) {
								fieldName = jp.getCurrentName();
								jp.nextToken();

								if("eid".equals(fieldName)) {
									ed.setEid(jp.getValueAsInt());
									continue;
								}
								if("key".equals(fieldName)) {
									ed.setKey(jp.getValueAsString());
									continue;
								}
								if("type".equals(fieldName)) {
									ed.setType(jp.getValueAsInt());
									continue;
								}
								if("unit".equals(fieldName)) {
									ed.setUnit(jp.getValueAsString());
									continue;
								}
								if("rows".equals(fieldName)) {
									ed.setRows(jp.getValueAsLong());
									continue;
								}
								// The "e" field is read only for outgoing events; in "inEvents" it
								// is not matched.
								if("e".equals(fieldName)) {
									ed.setError(jp.getValueAsString());
									continue;
								}
								if("from".equals(fieldName)) {
									ed.setFrom(jp.getValueAsLong());
									continue;
								}
								if("to".equals(fieldName)) {
									ed.setTo(jp.getValueAsLong());
									continue;
								}
							}
						}
						continue;
					}
					if("inEvents".equals(fieldName)) {
						List<EventDesc> eds = new ArrayList<EventDesc>();
						o.setInEvents(eds);

						// Same layout as the outgoing loop, but descriptors are marked incoming.
						while(jp.nextToken() != JsonToken.END_ARRAY) {
							EventDesc ed = new EventDesc(o);
							ed.setDirOut(false);
							eds.add(ed);

							// FIELDS OF CURRENT FOXEVENT
							while(jp.nextToken() != JsonToken.END_OBJECT) {
								fieldName = jp.getCurrentName();
								jp.nextToken();

								if("eid".equals(fieldName)) {
									ed.setEid(jp.getValueAsInt());
									continue;
								}
								if("key".equals(fieldName)) {
									ed.setKey(jp.getValueAsString());
									continue;
								}
								if("type".equals(fieldName)) {
									ed.setType(jp.getValueAsInt());
									continue;
								}
								if("unit".equals(fieldName)) {
									ed.setUnit(jp.getValueAsString());
									continue;
								}
								if("rows".equals(fieldName)) {
									ed.setRows(jp.getValueAsLong());
									continue;
								}
								if("from".equals(fieldName)) {
									ed.setFrom(jp.getValueAsLong());
									continue;
								}
								if("to".equals(fieldName)) {
									ed.setTo(jp.getValueAsLong());
									continue;
								}
							}
						}
					}
				}
			}
		} catch (JsonParseException e) {
			// ignore when invalid JSON, just continue with emtpy configuration
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * @return the cores
	 */
	public List<StructCore> getCores() {
		return cores;
	}
	
	/**
	 * Linear scan by id; returns the first core whose id equals coreid, or null.
	 */
	public StructCore getCore(String coreid) {
		for(StructCore core : cores) {
			if (core.getId().equals(coreid)) {
				return core;
			}
		}
		return null;
	}

	// Returns a path to StructObj with EventDesc identified by eid.
	public String getPath(int eid) {	
		// Filled by getPathRecursive from the deepest node upward and shared across cores, but
		// only written when a search succeeds.
		List<Struct> hierarchy = new ArrayList<Struct>();
		for(Struct struct : cores) {
			if (getPathRecursive(eid, struct, hierarchy)) {
				// Example: for core C > X > A > B with the event on B, hierarchy is [B, A, X]. The
				// loop skips index 0 (B) and prepends, giving "X/A". So the path names the
				// ancestors of the event's object below the core. An object directly under a core
				// gives size 1, and the search moves on to the next core.
				if (hierarchy.size() > 1) {
					StringBuilder sb = new StringBuilder();
					for(int i = 1; i < hierarchy.size(); i++) {
						Struct s = hierarchy.get(i);
						if (i != 1) sb.insert(0, "/");
						sb.insert(0, s.getName());
					}
					return sb.toString();					
				}
			}
		}	
		return null;
	}
	
	/**
	 * Returns true if struct or a descendant holds the eid. Each child on the successful branch is
	 * appended while the recursion unwinds, so the list ends up deepest first; struct itself is
	 * never added by its own call.
	 */
	private boolean getPathRecursive(int eid, Struct struct, List<Struct> hierarchy) {
		if(struct instanceof StructObj) {
			StructObj obj = (StructObj)struct;
			if(obj.getInEvents() != null) {
				for(EventDesc ed : obj.getInEvents()) {
					if(ed.getEid() == eid) {
						return true;
					}
				}	
			}
			if(obj.getOutEvents() != null) {
				for(EventDesc ed : obj.getOutEvents()) {
					if(ed.getEid() == eid) {
						return true;
					}
				}	
			}	
		}
		if(struct.getStructs() != null) {
			for(Struct s : struct.getStructs()) {
				if (getPathRecursive(eid, s, hierarchy)) {
					hierarchy.add(s);
					return true;
				}
			}	
		}
		return false;
	}
	
	// Searches through all cores and returns the core containing the EventDesc identified by eid.
	public StructCore getCore(int eid) {
		for(StructCore core : cores) {
			// Reuses the event search and only keeps the core in which it succeeded.
			EventDesc ed = getEventDescRecursiv(eid, core);
			if(ed != null) {
				return core;
			}
		}
		return null;
	}
	
	// Searches through all cores and returns EventDesc identified by eid.
	public EventDesc getEventDesc(int eid) {
		for(Struct core : cores) {
			EventDesc ed = getEventDescRecursiv(eid, core);
			if(ed != null) {
				return ed;
			}
		}
		return null;
	}
	
	/**
	 * Checks struct's own incoming then outgoing events before descending into children, so the
	 * first match in that depth-first order wins when eids repeat.
	 */
	private EventDesc getEventDescRecursiv(int eid, Struct struct) {
		// First check if itself is FoxObj
		if(struct instanceof StructObj) {
			StructObj obj = (StructObj)struct;
			if(obj.getInEvents() != null) {
				for(EventDesc ed : obj.getInEvents()) {
					if(ed.getEid() == eid) {
						return ed;
					}
				}	
			}
			if(obj.getOutEvents() != null) {
				for(EventDesc ed : obj.getOutEvents()) {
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
	 * Starts from each core's children rather than the core, and matches with equals on the
	 * descriptor instead of by eid.
	 */
	public StructObj getParentByEventDesc(EventDesc eventDesc) {
		if(getCores() != null && getCores().size() > 0) {
			for(StructCore core : getCores()) {
				if(core.getStructs() != null) {
					for(Struct struct : core.getStructs()) {
						StructObj found = getParentRek(struct, eventDesc);
						if(found != null) {		
							return found;
						}
					}
				}
			}
			return null;
		}
		else {
			return null;
		}
	}
	
	private StructObj getParentRek(Struct struct, EventDesc eventDesc) {
		if(struct instanceof StructObj) {
			StructObj obj = (StructObj)struct;
			// The descriptor's direction picks which list is searched, so one whose isDirOut
			// disagrees with the list holding it is not found.
			if(eventDesc.isDirOut()) {
				if(obj.getOutEvents() != null) {
					for(EventDesc ed : obj.getOutEvents()) {
						if(ed.equals(eventDesc)) {
							return obj;
						}
					}
				}
			}
			else {
				if(obj.getInEvents() != null) {
					for(EventDesc ed : obj.getInEvents()) {
						if(ed.equals(eventDesc)) {
							return obj;
						}
					}
				}
			}
		}
		if(struct.getStructs() != null) {			
			for(Struct s : struct.getStructs()) {
				StructObj found = getParentRek(s, eventDesc);
				if(found != null) {
					return found;
				}
			}	
		}
		return null;
	}

}
