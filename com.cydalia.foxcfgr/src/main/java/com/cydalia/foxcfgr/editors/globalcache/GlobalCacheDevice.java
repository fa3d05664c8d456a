/*
 * Bindable model of a named device with an integer id and an ordered list of functions. Each
 * setter and each list change reports through firePropertyChange, so observers bound to the model
 * see the update.
 */
package com.cydalia.foxcfgr.editors.globalcache;

import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.LinkedList;
import java.util.List;

public class GlobalCacheDevice extends AbstractModelObject {

    private int id;
    private String name;
    private List<GlobalCacheDeviceFunction> globalCacheDeviceFunctions = new LinkedList<GlobalCacheDeviceFunction>();

    public GlobalCacheDevice(int id, String name) {
        setId(id);
        setName(name);
    }

    /**
     * Leaves id at 0 and name null, for callers that fill the device through the setters.
     */
    public GlobalCacheDevice() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        // The old int is boxed so it can be passed as an Object in the change event.
        Integer oldId = this.id;
        this.id = id;
        firePropertyChange("id", oldId, id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String oldName=this.name;
        this.name = name;
        firePropertyChange("name", oldName, name);
    }

    public List<GlobalCacheDeviceFunction> getGlobalCacheDeviceFunctions() {
        return globalCacheDeviceFunctions;
    }

    public void addGlobalCacheDeviceFunction(GlobalCacheDeviceFunction globalCacheDeviceFunction) {
        this.globalCacheDeviceFunctions.add(globalCacheDeviceFunction);
        // The list is changed in place, so the same object would be both the old and the new
        // value; null is passed as the old value instead.
        firePropertyChange("globalCacheDeviceFunctions", null, this
                .globalCacheDeviceFunctions);
    }

    public void removeGlobalCacheDeviceFunction(GlobalCacheDeviceFunction globalCacheDeviceFunction) {
        globalCacheDeviceFunctions.remove(globalCacheDeviceFunction);
        firePropertyChange("globalCacheDeviceFunctions", null, this
                .globalCacheDeviceFunctions);
   }

}
