/*
 * Collects change notifications into separate lists, one per kind of change, so they can be handed
 * on together as one object. Each recorder method, such as foxNodeAdded or foxConnRemoved, wraps
 * its arguments in an inner record class and appends it to the matching LinkedList. Each list
 * therefore keeps call order and keeps duplicates. Getters hand out those live lists, and setters
 * swap a whole list by reference, so records appended after a setter land in the list the caller
 * supplied. A separate boolean flag can be raised through setNewConfig and has no reset here.
 */
package com.cydalia.access;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.cydalia.foxcfgr.bundles.BundleInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The record types are non-static inner classes, so each record keeps a reference to the Changes
 * that created it and can only be built through an instance of Changes.
 */
public class Changes {
	/**
	 * Type codes 0 to 3 for changed, added, removed and confirmed. They are package-private, so
	 * only classes in com.cydalia.access can refer to them by name.
	 */
	final static int TYPE_CHANGED = 0; final static int TYPE_ADDED = 1; final static int TYPE_REMOVED = 2; final static int TYPE_CONFIRMED = 3;

	/**
	 * Every list starts empty rather than null, so getters return an empty list until something is
	 * recorded; if a setter is given null, the next matching recorder call throws
	 * NullPointerException on add.
	 */
	private List<FoxNodeAdded> nodesAdded = new LinkedList<FoxNodeAdded>();
	private List<FoxNodeRemoved> nodesRemoved = new LinkedList<FoxNodeRemoved>();
	private List<FoxNodeMoved> nodesMoved = new LinkedList<FoxNodeMoved>();
	private List<FoxNodeRenamed> nodesRenamed = new LinkedList<FoxNodeRenamed>();
	private List<FoxPropertyChanged> propsChanged = new LinkedList<FoxPropertyChanged>();
	private List<FoxSingleNodeDescChanged> singleNodeDescChanged = new LinkedList<FoxSingleNodeDescChanged>();
	private List<FoxNodeDescAdded> nodeDescAdded = new LinkedList<FoxNodeDescAdded>();
	private List<FoxNodeDescRemoved> nodeDescRemoved = new LinkedList<FoxNodeDescRemoved>();
	private List<FoxTplDescChanged> tplDescChanged = new LinkedList<FoxTplDescChanged>();
	private List<FoxEventDispached> events = new LinkedList<FoxEventDispached>();
	private List<InEventDispached> inEvents = new LinkedList<InEventDispached>();
	private List<ValuesRequested> valsRequested = new LinkedList<ValuesRequested>();

	private List<FoxConnAdded> connAdded = new LinkedList<FoxConnAdded>();
	private List<FoxConnRemoved> connRemoved = new LinkedList<FoxConnRemoved>();
	/**
	 * configsChanged has no recorder method; it only grows through setConfigsChanged or by adding
	 * to the list that getConfigsChanged returns.
	 */
	private List<ConfigEntry> configsChanged = new LinkedList<ConfigEntry>();
	private List<FoxBundleEvent> bundleEvents = new LinkedList<FoxBundleEvent>();
	private List<FoxMsgEvent> msgEvents = new LinkedList<FoxMsgEvent>();

	/**
	 * Starts false, and setNewConfig only ever sets it to true; no method in this class clears it.
	 */
	private boolean newConfig = false;

	/**
	 * Appends one FoxNodeAdded built from the three arguments; pos is stored as given with no
	 * range check, so a negative or very large position is kept unchanged.
	 */
	public void foxNodeAdded(@JsonProperty("parent") String parent, @JsonProperty("node") FoxNode newNode, @JsonProperty("pos") int pos)
	{
		FoxNodeAdded fna = new FoxNodeAdded(parent, newNode, pos);
		nodesAdded.add(fna);
	}
	
	/**
	 * Returns the live list, not a copy, so a caller that adds or removes entries changes what
	 * this Changes holds.
	 */
	public List<FoxNodeAdded> getNodesAdded()
	{
		return nodesAdded;
	}
	

	/**
	 * Adopts the given list by reference; later foxNodeAdded calls append to that list, so its
	 * owner sees them.
	 */
	public void setNodesAdded(List<FoxNodeAdded> nodesAdded)
	{
		this.nodesAdded = nodesAdded;
	}
	
	public class FoxNodeAdded
	{
		private String parent;
		private FoxNode node;
		private int pos;

		/**
		 * parent and node are assigned directly, while pos goes through setPos; all three end up
		 * stored exactly as passed, null included.
		 */
		public FoxNodeAdded(String parent, FoxNode node, int pos)
		{
			this.parent = parent;
			this.node = node;
			setPos(pos);
		}

		public String getParent()
		{
			return parent;
		}

		public void setParent(String parent)
		{
			this.parent = parent;
		}

		public FoxNode getNode()
		{
			return node;
		}

		public void setNode(FoxNode node)
		{
			this.node = node;
		}

		public int getPos()
		{
			return pos;
		}

		public void setPos(int pos)
		{
			this.pos = pos;
		}
	}
	
	/**
	 * Writes the record's private fields directly, which Java allows from the enclosing class;
	 * both strings are stored as given, and removing the same pair twice leaves two entries.
	 */
	public void foxNodeRemoved(String parent, String node)
	{
		FoxNodeRemoved f = new FoxNodeRemoved();
		f.node = node;
		f.parent = parent;
		nodesRemoved.add(f);
	}
	
	public List<FoxNodeRemoved> getNodesRemoved()
	{
		return nodesRemoved;
	}
	
	public void setNodesRemoved(List<FoxNodeRemoved> nodesRemoved)
	{
		this.nodesRemoved = nodesRemoved;
	}
	
	public class FoxNodeRemoved
	{
		private String parent;
		public String getParent()
		{
			return parent;
		}

		public void setParent(String parent)
		{
			this.parent = parent;
		}

		public String getNode()
		{
			return node;
		}

		public void setNode(String node)
		{
			this.node = node;
		}

		private String node;
		
	}

	/**
	 * Records parent, node and pos in one entry; moving the same node twice leaves two entries in
	 * call order, with the later one last.
	 */
	public void foxNodeMoved(String parent, String node, int pos)
	{
		FoxNodeMoved f = new FoxNodeMoved();
		f.node = node;
		f.parent = parent;
		f.pos = pos;
		nodesMoved.add(f);
	}
	
	public List<FoxNodeMoved> getNodesMoved()
	{
		return nodesMoved;
	}
	
	public void setNodesMoved(List<FoxNodeMoved> nodesMoved)
	{
		this.nodesMoved = nodesMoved;
	}

	public class FoxNodeMoved
	{
		private String parent;
		public String getParent()
		{
			return parent;
		}

		public void setParent(String parent)
		{
			this.parent = parent;
		}

		public String getNode()
		{
			return node;
		}

		public void setNode(String node)
		{
			this.node = node;
		}

		public int getPos()
		{
			return pos;
		}

		public void setPos(int pos)
		{
			this.pos = pos;
		}

		private String node;
		private int pos;
	}
	
	/**
	 * Stores nodeId, name and desc through the record's setters as one entry; renaming the same
	 * node twice keeps both entries, in order.
	 */
	public void foxNodeRenamed(String nodeId, String name, String desc)
	{
		FoxNodeRenamed f = new FoxNodeRenamed();
		f.setNodeId(nodeId);
		f.setName(name);
		f.setDesc(desc);
		nodesRenamed.add(f);
	}
	
	public List<FoxNodeRenamed> getNodesRenamed()
	{
		return nodesRenamed;
	}
	
	public void setNodesRenamed(List<FoxNodeRenamed> nodesRenamed)
	{
		this.nodesRenamed = nodesRenamed;
	}
	public class FoxNodeRenamed
	{
		private String nodeId;
		private String name;
		private String desc;

		public String getNodeId()
		{
			return nodeId;
		}

		public void setNodeId(String nodeId)
		{
			this.nodeId = nodeId;
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getDesc()
		{
			return desc;
		}

		public void setDesc(String desc)
		{
			this.desc = desc;
		}
	
	}
	
	/**
	 * nodeId is written to the field directly, while key and value go through setters; the
	 * record's own setter for the id is named setNode.
	 */
	public void foxPropertyChanged(String nodeId, String key, String newValue)
	{
		FoxPropertyChanged f = new FoxPropertyChanged();
		f.nodeId = nodeId;
		f.setKey(key);
		f.setValue(newValue);
		propsChanged.add(f);
	}
	
	public List<FoxPropertyChanged> getPropsChanged()
	{
		return propsChanged;
	}
	
	public void setPropsChanged(List<FoxPropertyChanged> propsChanged)
	{
		this.propsChanged = propsChanged;
	}

	public class FoxPropertyChanged
	{
		private String key;
		private String value;

		private String nodeId;

		public String getNodeId()
		{
			return nodeId;
		}

		public void setNode(String nodeId)
		{
			this.nodeId = nodeId;
		}

		public String getKey()
		{
			return key;
		}

		public void setKey(String key)
		{
			this.key = key;
		}

		public String getValue()
		{
			return value;
		}

		public void setValue(String value)
		{
			this.value = value;
		}
	}
	
	/**
	 * The two lists and the map are stored by reference, not copied, so changes the caller makes
	 * to inVals, outVals or propVals afterwards show through the recorded entry.
	 */
	public void valuesRequested(String nodeId, List<FoxValue> inVals, List<FoxValue> outVals, Map<String, Object> propVals)
	{
		ValuesRequested f = new ValuesRequested();
		f.nodeId = nodeId;
		f.inVals = inVals;
		f.outVals = outVals;
		f.propVals = propVals;
		valsRequested.add(f);
	}
	
	/**
	 * This getter is named getValuesRequested while the setter is setValsRequested; both act on
	 * the same valsRequested list.
	 */
	public List<ValuesRequested> getValuesRequested()
	{
		return valsRequested;
	}
	
	public void setValsRequested(List<ValuesRequested> valsRequested)
	{
		this.valsRequested = valsRequested;
	}
	
	public class ValuesRequested
	{
		private String nodeId;
		private List<FoxValue> inVals;
		private List<FoxValue> outVals;
		private Map<String, Object> propVals;
		
		/**
		 * Besides direct field access from Changes, this capitalised SetNodeId is the only way to
		 * change nodeId after the record is created.
		 */
		public void SetNodeId(String nodeId) {
			this.nodeId = nodeId;
		}
		
		public String getNodeId()
		{
			return nodeId;
		}

		public List<FoxValue> getInVals()
		{
			return inVals;
		}

		public void setInVals(List<FoxValue> inVals)
		{
			this.inVals = inVals;
		}

		public List<FoxValue> getOutVals()
		{
			return outVals;
		}

		public void setOutVals(List<FoxValue> outVals)
		{
			this.outVals = outVals;
		}

		public Map<String, Object> getPropVals()
		{
			return propVals;
		}

		public void setPropVals(Map<String, Object> propVals)
		{
			this.propVals = propVals;
		}
	}
	
	/**
	 * timestamp and prio are stored as passed, with no check on their range, and the values map is
	 * kept by reference; an entry with ts 0 and prio -1 is recorded as such.
	 */
	public void foxEventDispached(String nodeId, String key, long timestamp, int prio, Map<String, Object> values)
	{
		FoxEventDispached e = new FoxEventDispached();
		e.setNodeId(nodeId);
		e.setKey(key);
		e.setTs(timestamp);
		e.setPrio(prio);
		e.setValues(values);
		events.add(e);
	}
	
	public List<FoxEventDispached> getEvents()
	{
		return events;
	}
	
	public void setEvents(List<FoxEventDispached> events)
	{
		this.events = events;
	}
	


	public class FoxEventDispached
	{
		private String nodeId;
		private String key;
		private long ts;
		private int prio;
		private Map<String, Object> values;

		public String getNodeId()
		{
			return nodeId;
		}

		public void setNodeId(String nodeId)
		{
			this.nodeId = nodeId;
		}

		public String getKey()
		{
			return key;
		}

		public void setKey(String key)
		{
			this.key = key;
		}

		public long getTs()
		{
			return ts;
		}

		public void setTs(long timestamp)
		{
			this.ts = timestamp;
		}

		public int getPrio()
		{
			return prio;
		}

		public void setPrio(int prio)
		{
			this.prio = prio;
		}

		public Map<String, Object> getValues()
		{
			return values;
		}

		public void setValues(Map<String, Object> values)
		{
			this.values = values;
		}
	}
	
	/**
	 * Same shape as foxEventDispached but appends to inEvents, so the two kinds stay in separate
	 * lists even when nodeId and key match.
	 */
	public void foxInEventDispached(String nodeId, String key, long timestamp, int prio, Map<String, Object> values)
	{
		InEventDispached e = new InEventDispached();
		e.setNodeId(nodeId);
		e.setKey(key);
		e.setTs(timestamp);
		e.setPrio(prio);
		e.setValues(values);
		inEvents.add(e);
	}
	
	public List<InEventDispached> getInEvents()
	{
		return inEvents;
	}
	
	public void setInEvents(List<InEventDispached> inEvents)
	{
		this.inEvents = inEvents;
	}
	
	/**
	 * Field for field the same as FoxEventDispached, but a distinct type, so an entry of one kind
	 * can't be placed in the other kind's list.
	 */
	public class InEventDispached
	{
		private String nodeId;
		private String key;
		private long ts;
		private int prio;
		private Map<String, Object> values;

		public String getNodeId()
		{
			return nodeId;
		}

		public void setNodeId(String nodeId)
		{
			this.nodeId = nodeId;
		}

		public String getKey()
		{
			return key;
		}

		public void setKey(String key)
		{
			this.key = key;
		}

		public long getTs()
		{
			return ts;
		}

		public void setTs(long timestamp)
		{
			this.ts = timestamp;
		}

		public int getPrio()
		{
			return prio;
		}

		public void setPrio(int prio)
		{
			this.prio = prio;
		}

		public Map<String, Object> getValues()
		{
			return values;
		}

		public void setValues(Map<String, Object> values)
		{
			this.values = values;
		}
	}
	
	/**
	 * Keeps the three descriptor lists by reference under one nodeId; passing null for any of them
	 * stores null in the record.
	 */
	public void foxSingleNodeDescChanged(String nodeId, List<FoxEventDesc> inDescs,
			List<FoxEventDesc> outDescs, List<FoxPropertyDesc> propDescs)
	{
		FoxSingleNodeDescChanged c = new FoxSingleNodeDescChanged();
		c.setNodeId(nodeId);
		c.setInDescs(inDescs);
		c.setOutDescs(outDescs);
		c.setPropDescs(propDescs);
		singleNodeDescChanged.add(c);
	}
	
	public List<FoxSingleNodeDescChanged> getSingleNodeDescChanged()
	{
		return singleNodeDescChanged;
	}
	
	public void setSingleNodeDescChanged(List<FoxSingleNodeDescChanged> singleNodeDescChanged)
	{
		this.singleNodeDescChanged = singleNodeDescChanged;
	}
	
	public class FoxSingleNodeDescChanged
	{
		private String nodeId;
		private List<FoxEventDesc> inDescs;
		private List<FoxEventDesc> outDescs;
		private List<FoxPropertyDesc> propDescs;

		public String getNodeId()
		{
			return nodeId;
		}

		public void setNodeId(String nodeId)
		{
			this.nodeId = nodeId;
		}

		public List<FoxEventDesc> getInDescs()
		{
			return inDescs;
		}

		public void setInDescs(List<FoxEventDesc> inDescs)
		{
			this.inDescs = inDescs;
		}

		public List<FoxEventDesc> getOutDescs()
		{
			return outDescs;
		}

		public void setOutDescs(List<FoxEventDesc> outDescs)
		{
			this.outDescs = outDescs;
		}

		public List<FoxPropertyDesc> getPropDescs()
		{
			return propDescs;
		}

		public void setPropDescs(List<FoxPropertyDesc> propDescs)
		{
			this.propDescs = propDescs;
		}
	}

	/**
	 * Synchronized on this Changes instance, as are foxNodeDescRemoved, foxBundleChanged and
	 * foxMsgEvent; the other recorders, getters and setters don't take this lock, so it only
	 * orders these four against each other.
	 */
	public synchronized void foxNodeDescAdded(FoxNodeDesc nodeDesc)
	{
		FoxNodeDescAdded c = new FoxNodeDescAdded();
		c.setNodeDesc(nodeDesc);
		nodeDescAdded.add(c);
	}
	
	public List<FoxNodeDescAdded> getNodeDescAdded ()
	{
		return nodeDescAdded;
	}
	
	/**
	 * Replaces the nodeDescAdded list by reference; although it shares the record class's name,
	 * this is an ordinary void method, not a constructor, and it doesn't take the lock.
	 */
	public void FoxNodeDescAdded(List<FoxNodeDescAdded> nodeDescAdded )
	{
		this.nodeDescAdded = nodeDescAdded;
	}
	
	public class FoxNodeDescAdded
	{
		private FoxNodeDesc nodeDesc;

		public FoxNodeDesc getNodeDesc()
		{
			return nodeDesc;
		}

		public void setNodeDesc(FoxNodeDesc nodeDesc)
		{
			this.nodeDesc = nodeDesc;
		}
	}

	/**
	 * Records only the descriptor's id, unlike foxNodeDescAdded, which keeps the whole FoxNodeDesc
	 * object.
	 */
	public synchronized void foxNodeDescRemoved(String nodeDescId)
	{
		FoxNodeDescRemoved  c = new FoxNodeDescRemoved();
		c.setNodeDescId(nodeDescId);
		nodeDescRemoved.add(c);
	}
	
	public List<FoxNodeDescRemoved> getNodeDescRemoved ()
	{
		return nodeDescRemoved;
	}
	
	/**
	 * Replaces the nodeDescRemoved list by reference, in the same way as the method named
	 * FoxNodeDescAdded does for its list.
	 */
	public void FoxNodeDescRemoved(List<FoxNodeDescRemoved> nodeDescRemoved)
	{
		this.nodeDescRemoved = nodeDescRemoved;
	}
	public class FoxNodeDescRemoved
	{
		private String nodeDescId;

		public String getNodeDescId()
		{
			return nodeDescId;
		}

		public void setNodeDescId(String nodeDescId)
		{
			this.nodeDescId = nodeDescId;
		}
	}
	
	/**
	 * Works like foxSingleNodeDescChanged but is keyed by tplId and carries an extra enums list;
	 * all four lists are stored by reference.
	 */
	public void foxTplDescChanged(String tplId, List<FoxEventDesc> inDescs,
			List<FoxEventDesc> outDescs, List<FoxPropertyDesc> propDescs,
			List<FoxEnumeration> enums)
	{
		FoxTplDescChanged c = new FoxTplDescChanged();
		c.setTplId(tplId);
		c.setInDescs(inDescs);
		c.setOutDescs(outDescs);
		c.setPropDescs(propDescs);
		c.setEnums(enums);
		tplDescChanged.add(c);
	}
	
	public List<FoxTplDescChanged> getTplDescChanged()
	{
		return tplDescChanged;
	}
	
	public void setTplDescChanged(List<FoxTplDescChanged> tplDescChanged)
	{
		this.tplDescChanged = tplDescChanged;
	}
	
	public class FoxTplDescChanged
	{
		private String tplId;
		private List<FoxEventDesc> inDescs;
		private List<FoxEventDesc> outDescs;
		private List<FoxPropertyDesc> propDescs;
		private List<FoxEnumeration> enums;

		public String getTplId()
		{
			return tplId;
		}

		public void setTplId(String tplId)
		{
			this.tplId = tplId;
		}

		public List<FoxEventDesc> getInDescs()
		{
			return inDescs;
		}

		public void setInDescs(List<FoxEventDesc> inDescs)
		{
			this.inDescs = inDescs;
		}

		public List<FoxEventDesc> getOutDescs()
		{
			return outDescs;
		}

		public void setOutDescs(List<FoxEventDesc> outDescs)
		{
			this.outDescs = outDescs;
		}

		public List<FoxPropertyDesc> getPropDescs()
		{
			return propDescs;
		}

		public void setPropDescs(List<FoxPropertyDesc> propDescs)
		{
			this.propDescs = propDescs;
		}

		public List<FoxEnumeration> getEnums()
		{
			return enums;
		}

		public void setEnums(List<FoxEnumeration> enums)
		{
			this.enums = enums;
		}
	}

	/**
	 * Connection getters and setters sit above their recorders here, but they act on the same
	 * connAdded and connRemoved lists in the same way as the other kinds.
	 */
	public List<FoxConnAdded> getConnAdded()
	{
		return connAdded;
	}

	public void setConnAdded(List<FoxConnAdded> connAdded)
	{
		this.connAdded = connAdded;
	}
	
	/**
	 * Stores the given FoxConnection reference; if the same connection object is added and later
	 * removed, connAdded and connRemoved hold the very same instance.
	 */
	public void foxConnAdded(FoxConnection foxConn)
	{
		FoxConnAdded c = new FoxConnAdded();
		c.setFoxConn(foxConn);
		connAdded.add(c);
	}
	
	public class FoxConnAdded
	{
		private FoxConnection foxConn;

		public FoxConnection getFoxConn()
		{
			return foxConn;
		}

		public void setFoxConn(FoxConnection foxConn)
		{
			this.foxConn = foxConn;
		}
	}

	public List<FoxConnRemoved> getConnRemoved()
	{
		return connRemoved;
	}

	public void setConnRemoved(List<FoxConnRemoved> connRemoved)
	{
		this.connRemoved = connRemoved;
	}

	/**
	 * Appends to connRemoved only; it doesn't look for or take out a matching entry in connAdded,
	 * so both lists can hold the same connection.
	 */
	public void foxConnRemoved(FoxConnection foxConn)
	{
		FoxConnRemoved c = new FoxConnRemoved();
		c.setFoxConn(foxConn);
		connRemoved.add(c);
	}
	
	public class FoxConnRemoved
	{
		private FoxConnection foxConn;

		public FoxConnection getFoxConn()
		{
			return foxConn;
		}

		public void setFoxConn(FoxConnection foxConn)
		{
			this.foxConn = foxConn;
		}
	}

	public List<FoxBundleEvent> getBundleEvents()
	{
		return bundleEvents;
	}
	
	public void setBundleEvents( List<FoxBundleEvent>  bundleEvents)
	{
		this.bundleEvents = bundleEvents;
	}
	
	/**
	 * type is stored unchanged, and nothing here checks it against the TYPE_ codes, so a value
	 * such as 7 is recorded as 7.
	 */
	public synchronized void foxBundleChanged(BundleInfo bundleInfo, int type)
	{
		FoxBundleEvent c = new FoxBundleEvent();
		c.setBundleInfo(bundleInfo);
		c.setType(type);
		bundleEvents.add(c);
	}
	
	public class FoxBundleEvent
	{
		private BundleInfo bundleInfo;

		private int type;
		public BundleInfo getBundleInfo()
		{
			return bundleInfo;
		}
		public void setBundleInfo(BundleInfo bundleInfo)
		{
			this.bundleInfo = bundleInfo;
		}
		
		public int getType()
		{
			return type;
		}

		public void setType(int type)
		{
			this.type = type;
		}


	}

	/**
	 * Returns the live configsChanged list; since there is no recorder for this kind, adding to
	 * this list is one way to fill it.
	 */
	public List<ConfigEntry> getConfigsChanged()
	{
		return configsChanged;
	}

	public void setConfigsChanged(List<ConfigEntry> configs)
	{
		this.configsChanged = configs;
	}

	public boolean isNewConfig()
	{
		return newConfig;
	}

	/**
	 * Takes no argument and only raises the flag, so once it is called, isNewConfig returns true
	 * for the life of this object.
	 */
	public void setNewConfig()
	{
		this.newConfig = true;
	}

	public List<FoxMsgEvent> getMsgEvents() {
		return msgEvents;
	}
	
	public void setMsgEvents(List<FoxMsgEvent> msgEvents)
	{
		this.msgEvents = msgEvents;
	}
	
	/**
	 * Synchronized like foxBundleChanged; type is again an unchecked int, and message is kept by
	 * reference.
	 */
	public synchronized void foxMsgEvent(int type, FoxMessage message) {
		FoxMsgEvent e = new FoxMsgEvent();
		e.setType(type);
		e.setMessage(message);
		msgEvents.add(e);
	}
	
	/**
	 * Pairs an int type with a FoxMessage; both are set only through the setters, which
	 * foxMsgEvent calls right after construction.
	 */
	public class FoxMsgEvent
	{
		private int type;
		private FoxMessage message;
		public FoxMessage getMessage()
		{
			return message;
		}
		public void setMessage(FoxMessage message)
		{
			this.message = message;
		}

		public int getType()
		{
			return type;
		}

		public void setType(int type)
		{
			this.type = type;
		}
	}
}
