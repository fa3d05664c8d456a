/*
 * Groups the ScadaObjectInfo entries under one type id. This is the root level of the scada tree
 * and the unit the filter and content provider inspect.
 */
package com.cydalia.foxcfgr.scadaobject;

import java.util.LinkedList;
import java.util.List;

public class ScadaType {

    private List<ScadaObjectInfo> scadaObjectInfos = new LinkedList<ScadaObjectInfo>();
    private String type;
    
    public ScadaType(String type, List<ScadaObjectInfo> scadaObjectInfos) {
        this.type = type;
        // The given list replaces the default one and is kept as passed, so it must not be null
        // for addScadaObjectInfo to work.
        this.scadaObjectInfos = scadaObjectInfos;
    }

    public List<ScadaObjectInfo> getScadaObjectInfos() {
        return scadaObjectInfos;
    }

    public void setScadaObjectInfos(List<ScadaObjectInfo> scadaObjectInfos) {
        this.scadaObjectInfos = scadaObjectInfos;
    }
    
    /**
     * Appends to whichever list is current, which is the caller's list when set through the
     * constructor or setter.
     */
    public void addScadaObjectInfo(ScadaObjectInfo soi) {
        this.scadaObjectInfos.add(soi);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    
}
