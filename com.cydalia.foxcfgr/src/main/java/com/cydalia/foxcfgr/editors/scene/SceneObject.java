/*
 * Holds one scene entry: the node it targets, up to two key/value settings with optional unit
 * labels, and change events for bound views. The node id is cached when the node is set, so it
 * stays readable without the node.
 */
package com.cydalia.foxcfgr.editors.scene;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.models.AbstractModelObject;

public class SceneObject extends AbstractModelObject {

    private FoxNode node;
    
    private String nodeId;    
    
    private String key;

    private Object value;

    private String key2;

    private Object value2;

    private String unit;

    private String unit2;

    public void setNode(FoxNode node){
        this.node = node;
        
        if (node != null) {
            // Java evaluates arguments left to right, so the old nodeId is passed before the
            // assignment replaces it. A null node clears the node but keeps the previous nodeId.
            firePropertyChange("nodeId", nodeId, nodeId = node.getId());
        }
    }
    
    public String getNodeId() {
        return nodeId;
    }
    
    public FoxNode getFoxNode(){
        return node;
    }
    
    public void setKey(String key) {
        String oldKey = this.key;
        this.key = key;
        firePropertyChange("key", oldKey, key);
    }

    public String getKey() {
        return key;
    }

    public void setValue(Object value) {
        Object oldValue = this.value;
        this.value = value;
        firePropertyChange("value", oldValue, value);
    }

    public Object getValue() {
        return value;
    }
    
    public void setKey2(String key2) {
        String oldKey2 = this.key2;
        this.key2 = key2;
        firePropertyChange("key2", oldKey2, key2);
    }

    public String getKey2() {
        return key2;
    }

    public void setValue2(Object value2) {
        Object oldValue2 = this.value2;
        this.value2 = value2;
        firePropertyChange("value2", oldValue2, value2);
    }

    public Object getValue2() {
        return value2;
    }

    /**
     * The unit setters fire no property change, unlike the key and value setters.
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit2(String unit2) {
        this.unit2 = unit2;
    }

    public String getUnit2() {
        return unit2;
    }

}
