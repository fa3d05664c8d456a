/*
 * Models one node of a tree of nodes. It holds the node's child list with back-links to its
 * parent, three value maps (inputs, outputs, properties) and per-key histories of recent
 * timestamps. It also holds the incoming and outgoing connection lists, which can be filtered by
 * event key. Adding a child through the constructors, setFoxNodes or addFoxNode sets that child's
 * parent to this node. updateInput and updateOutput first record a timestamp and then write each
 * sub-value into the matching map under a composite key.
 */
package com.cydalia.access;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * class representing foxNodes in tree
 * 
 *
 */
@JsonIgnoreProperties("values")
public class FoxNode extends AbstractModelObject {

    /**
     * Cap on how many distinct timestamps addInputTimestamp and addOutputTimestamp keep per key.
     */
    private static final int MAX_TIMESTAMPS = 5;

    /**
     * Set only by the JSON constructor or setId; the name-based constructors leave it null, and
     * toString returns it as is.
     */
    private String id;

    private String name = "";

    private String desc = "";

    private String descId = "";

    /**
     * Child nodes. The JSON constructor can set this to null, so addFoxNode recreates it when
     * needed.
     */
    private List<FoxNode> foxNodes = new LinkedList<FoxNode>();

    private List<FoxEventDesc> inDescs;

    private List<FoxEventDesc> outDescs;

    private List<FoxPropertyDesc> propDescs;

    private FoxNode parent;

    private int coreId = 0;

    private int visibility = 0x7f;

    /**
     * Keys are either a plain event key or "key#sub", as written by updateInput.
     */
    private Map<String, Object> inputValues = new HashMap<String, Object>();

    private Map<String, Object> outputValues = new HashMap<String, Object>();

    private Map<String, Object> propertyValues = new HashMap<String, Object>();

    /**
     * Per event key, the recent timestamps, trimmed to MAX_TIMESTAMPS by addInputTimestamp.
     */
    private Map<String, List<Long>> inputTimestamps = new HashMap<String, List<Long>>();

    private Map<String, List<Long>> outputTimestamps = new HashMap<String, List<Long>>();

    /**
     * Connections leaving this node; getOutConns(key) filters them by their source out key.
     */
    private List<FoxConnection> outConns = new ArrayList<FoxConnection>();

    private List<FoxConnection> inConns = new ArrayList<FoxConnection>();

    public FoxNode(String name) {
        this.name = name;
    }

    public FoxNode(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    public FoxNode(String name, String desc, String descId) {
        this.name = name;
        this.desc = desc;
        this.descId = descId;
    }

    /**
     * JSON entry point. The value maps are read from "propVals", "outVals" and "inVals" rather
     * than from the field names.
     */
    @JsonCreator
    public FoxNode(@JsonProperty("id") String id, @JsonProperty("name") String name,
            @JsonProperty("desc") String desc, @JsonProperty("descId") String descId,
            @JsonProperty("foxNodes") List<FoxNode> foxNodes, @JsonProperty("inDescs") List<FoxEventDesc> inDescs,
            @JsonProperty("outDescs") List<FoxEventDesc> outDescs,
            @JsonProperty("propDescs") List<FoxPropertyDesc> propDescs,
            @JsonProperty("propVals") Map<String, Object> propertyValues,
            @JsonProperty("outVals") Map<String, Object> outputValues,
            @JsonProperty("inVals") Map<String, Object> inputValues) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.descId = descId;
        // Each incoming child is pointed back to this node before the list is stored, so every
        // deserialized subtree has working parent links.
        if (foxNodes != null) {
            for (FoxNode fn : foxNodes) {
                fn.setParent(this);
            }
        }
        this.foxNodes = foxNodes;
        this.inDescs = inDescs;
        this.outDescs = outDescs;
        this.propDescs = propDescs;
        // When a map is missing, the empty default map is kept, so updateInput and updateOutput
        // can put into it right away.
        if (propertyValues != null) {
            this.propertyValues = propertyValues;
        }
        if (outputValues != null) {
            this.outputValues = outputValues;
        }
        if (inputValues != null) {
            this.inputValues = inputValues;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String oldValue = this.name;
        this.name = name;
        firePropertyChange("name", oldValue, name);
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        String oldValue = this.desc;
        this.desc = desc;
        firePropertyChange("desc", oldValue, desc);
    }

    public List<FoxNode> getFoxNodes() {
        return foxNodes;
    }

    /**
     * Re-parents every node in the new list. Nodes in the old list keep their parent reference.
     */
    public void setFoxNodes(List<FoxNode> foxNodes) {
        if (foxNodes != null) {
            for (FoxNode fn : foxNodes) {
                fn.setParent(this);
            }
        }
        List oldValue = this.foxNodes;
        this.foxNodes = foxNodes;
        firePropertyChange("foxNodes", oldValue, foxNodes);
    }

    /**
     * A pos of -1 appends the node; any other pos inserts it there and shifts later children
     * right. A pos outside the list size makes List.add throw.
     */
    public void addFoxNode(FoxNode foxNode, int pos) {
        if (foxNodes == null) {
            foxNodes = new ArrayList<FoxNode>();
        }
        foxNode.setParent(this);
        if (pos != -1) {
            foxNodes.add(pos, foxNode);
        } else {
            foxNodes.add(foxNode);
        }
        // The list is changed in place, so old and new would be the same object; null is passed as
        // the old value instead.
        firePropertyChange("foxNodes", null, foxNodes);
    }

    /**
     * Only removes the node from the list; its parent reference still points here.
     */
    public void removeFoxNode(FoxNode foxNode) {
        foxNodes.remove(foxNode);
        firePropertyChange("foxNodes", null, foxNodes);
    }

    public String getDescId() {
        return descId;
    }

    public void setDescId(String descId) {
        this.descId = descId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, Object> getInputValues() {
        return inputValues;
    }

    public Map<String, Object> getOutputValues() {
        return outputValues;
    }

    public Map<String, Object> getPropertyValues() {
        return propertyValues;
    }

    /**
     * Null-checked because setValues stores whatever map it is given, including null.
     */
    public Object getOutput(String key) {
        if (outputValues != null) {
            return outputValues.get(key);
        }
        return null;
    }

    public Object getInput(String key) {
        if (inputValues != null) {
            return inputValues.get(key);
        }
        return null;
    }

    public Object getProperty(String key) {
        if (propertyValues != null) {
            return propertyValues.get(key);
        }
        return null;
    }

    /**
     * A null argument is replaced by a fresh empty map, unlike setValues.
     */
    public void setInputValues(Map<String, Object> inputValues) {
        this.inputValues = inputValues != null ? inputValues : new HashMap<String, Object>();
    }

    public void setOutputValues(Map<String, Object> outputValues) {
        this.outputValues = outputValues != null ? outputValues : new HashMap<String, Object>();
    }

    public void setPropertyValues(Map<String, Object> propertyValues) {
        this.propertyValues = propertyValues != null ? propertyValues : new HashMap<String, Object>();
    }

    /**
     * Writes straight into the current property map under the given key.
     */
    public void setProperty(String key, Object value) {
        propertyValues.put(key, value);
    }

    /**
     * Stores the three maps as given, with no null replacement.
     */
    public void setValues(Map<String, Object> inputValues, Map<String, Object> outputValues,
            Map<String, Object> propertyValues) {
        this.inputValues = inputValues;
        this.outputValues = outputValues;
        this.propertyValues = propertyValues;
    }

    /**
     * Writes each sub-value under a composite key: the "#" entry goes under the key itself, any
     * other entry s goes under key#s. Example: key "temp" with {"#"=21, "unit"="C"} stores temp=21
     * and temp#unit=C.
     */
    public void updateOutput(String key, Map<String, Object> values, long timestamp) {
        // The timestamp is recorded even when values is null.
        addOutputTimestamp(key, timestamp);
        if (values != null) {
            Set<String> keys = values.keySet();
            for (String s : keys) {
                if ("#".equals(s)) {
                    outputValues.put(key, values.get(s));
                } else {
                    outputValues.put(key + "#" + s, values.get(s));
                }
            }
        }
    }

    /**
     * Same mapping as updateOutput, but into the input map and the input timestamp history.
     */
    public void updateInput(String key, Map<String, Object> values, long timestamp) {
        addInputTimestamp(key, timestamp);
        if (values != null) {
            Set<String> keys = values.keySet();
            for (String s : keys) {
                if ("#".equals(s)) {
                    inputValues.put(key, values.get(s));
                } else {
                    inputValues.put(key + "#" + s, values.get(s));
                }
            }
        }
    }

    /**
     * adds timestamp to input timestamps list, if size exceeds MAX_TIMESTAMPS, oldest timestamp is removed from list
     * 
     * @param key
     * @param timestamp
     */
    public void addInputTimestamp(String key, long timestamp) {
        List<Long> tStamps = inputTimestamps.get(key);
        if (tStamps == null) {
            tStamps = new ArrayList<Long>();
        }

        // remove oldest if size exceeds max
        if (tStamps.size() >= MAX_TIMESTAMPS) {
            // Once the list holds MAX_TIMESTAMPS entries, the smallest value is found. For
            // example, with [10, 40, 20, 50, 30], 10 is the one removed.
            long oldest = Long.MAX_VALUE;
            for (long ts : tStamps) {
                if (oldest > ts) {
                    oldest = ts;
                }
            }
            // The long is boxed to Long, so this calls remove(Object) and removes that value, not
            // an index. If the new timestamp is already present, the oldest is still dropped and
            // nothing is added, so the list shrinks by one.
            tStamps.remove(oldest);
        }

        // finally add timestamp
        if (tStamps.contains(timestamp) == false) {
            // Keeps the values distinct, so an identical timestamp arriving twice is stored once.
            tStamps.add(timestamp);
        }

        // Stores the list back, which is needed the first time a key is seen.
        inputTimestamps.put(key, tStamps);
    }

    /**
     * Scans for the largest stored value. It returns 0 for an unknown key, for example 0 for no
     * list and 50 for [10, 50, 30].
     */
    public long getNewestInputTimestamp(String key) {
        List<Long> tStamps = inputTimestamps.get(key);
        if (tStamps == null) {
            return 0L;
        }

        long newest = 0L;
        for (long ts : tStamps) {
            if (newest < ts) {
                newest = ts;
            }
        }
        return newest;
    }

    /**
     * Returns the stored list itself, or null when no timestamp was ever added for the key.
     */
    public List<Long> getInputTimestamps(String key) {
        return inputTimestamps.get(key);
    }

    public List<Long> getOutputTimestamps(String key) {
        return outputTimestamps.get(key);
    }

    /**
     * adds timestamp to output timestamps list, if size exceeds MAX_TIMESTAMPS, oldest timestamp is removed from list
     * 
     * @param key
     * @param timestamp
     */
    public void addOutputTimestamp(String key, long timestamp) {
        // Same trimming and de-duplication as addInputTimestamp, applied to the output history.
        List<Long> tStamps = outputTimestamps.get(key);
        if (tStamps == null) {
            tStamps = new ArrayList<Long>();
        }

        // remove oldest if size exceeds max
        if (tStamps.size() >= MAX_TIMESTAMPS) {
            long oldest = Long.MAX_VALUE;
            for (long ts : tStamps) {
                if (oldest > ts) {
                    oldest = ts;
                }
            }
            tStamps.remove(oldest);
        }

        // finally add timestamp
        if (tStamps.contains(timestamp) == false) {
            tStamps.add(timestamp);
        }

        outputTimestamps.put(key, tStamps);
    }

    /**
     * Largest output timestamp for the key, or 0 when none was recorded.
     */
    public long getNewestOutputTimestamp(String key) {
        List<Long> tStamps = outputTimestamps.get(key);
        if (tStamps == null) {
            return 0L;
        }

        long newest = 0L;
        for (long ts : tStamps) {
            if (newest < ts) {
                newest = ts;
            }
        }
        return newest;
    }

    public List<FoxEventDesc> getInDescs() {
        return inDescs;
    }

    public void setInDescs(List<FoxEventDesc> inDescs) {
        this.inDescs = inDescs;
    }

    public List<FoxEventDesc> getOutDescs() {
        return outDescs;
    }

    public void setOutDescs(List<FoxEventDesc> outDescs) {
        this.outDescs = outDescs;
    }

    public List<FoxPropertyDesc> getPropDescs() {
        return propDescs;
    }

    public void setPropDescs(List<FoxPropertyDesc> propDescs) {
        this.propDescs = propDescs;
    }

    public List<FoxConnection> getOutConns() {
        return outConns;
    }

    /**
     * Builds a new list of the connections whose source out key equals key. The result is empty,
     * not null, when none match.
     */
    public List<FoxConnection> getOutConns(String key) {
        List<FoxConnection> conns = new ArrayList<FoxConnection>();
        if (outConns != null) {
            for (FoxConnection fc : outConns) {
                if (fc.getSourceOutKey().equals(key)) {
                    conns.add(fc);
                }
            }
        }
        return conns;
    }

    /**
     * Builds a new list of the incoming connections whose target in key equals key. The result is
     * empty when none match.
     */
    public List<FoxConnection> getInConns(String key) {
        List<FoxConnection> conns = new ArrayList<FoxConnection>();
        if (inConns != null) {
            for (FoxConnection fc : inConns) {
                if (fc.getTargetInKey().equals(key)) {
                    conns.add(fc);
                }
            }
        }
        return conns;
    }

    public void setOutConns(List<FoxConnection> outConns) {
        this.outConns = outConns;
    }

    public List<FoxConnection> getInConns() {
        return inConns;
    }

    public void setInConns(List<FoxConnection> inConns) {
        this.inConns = inConns;
    }

    public void addInConn(FoxConnection c) {
        inConns.add(c);
    }

    public void removeInConn(FoxConnection c) {
        inConns.remove(c);
    }

    public void addOutConn(FoxConnection c) {
        outConns.add(c);
    }

    public void removeOutConn(FoxConnection c) {
        outConns.remove(c);
    }

    /**
     * Removes the first connection with the given id and returns at once, so the loop never
     * continues over the list it has just changed.
     */
    public void removeOutConn(int id) {
        if (outConns != null) {
            for (FoxConnection fc : outConns) {
                if (fc.getId() == id) {
                    removeOutConn(fc);
                    return;
                }
            }
        }
    }

    /**
     * Same as removeOutConn(int), applied to the incoming list.
     */
    public void removeInConn(int id) {
        if (inConns != null) {
            for (FoxConnection fc : inConns) {
                if (fc.getId() == id) {
                    removeInConn(fc);
                    return;
                }
            }
        }
    }

    public FoxNode getParent() {
        return parent;
    }

    /**
     * Sets only this node's side of the link; it does not add the node to the parent's child list.
     */
    public void setParent(FoxNode parent) {
        this.parent = parent;
    }

    public int getCoreId() {
        return coreId;
    }

    public void setCoreId(int coreId) {
        this.coreId = coreId;
    }

    @Override
    public String toString() {
        return id;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public int getVisibility() {
        return visibility;
    }

}
