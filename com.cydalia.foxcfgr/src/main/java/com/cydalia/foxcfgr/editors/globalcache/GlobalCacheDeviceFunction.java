/*
 * Bindable model of one device function: an id, a display name, an integer generic code from
 * GlobalCacheConstants, and two code strings. setId, setName, setGenericCode and setCode each fire
 * a property change carrying the old and new values.
 */
package com.cydalia.foxcfgr.editors.globalcache;

import com.cydalia.foxcfgr.models.AbstractModelObject;

public class GlobalCacheDeviceFunction extends AbstractModelObject {

    private int id;
    private String name;
    private int genericCode;
    private String code;
    private String code2;

    /**
     * Goes through the setters, so construction also fires change events, with old values of 0 or
     * null.
     */
    public GlobalCacheDeviceFunction(int id, String name, int genericCode, String code) {
        setId(id);
        setName(name);
        setGenericCode(genericCode);
        setCode(code);
    }

    /**
     * Leaves the ints at 0 and the strings null; generic code 0 is displayed as "--NONE--" and a
     * null name as "<undefined>" by the label provider.
     */
    public GlobalCacheDeviceFunction() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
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

    public int getGenericCode() {
        return genericCode;
    }

    public void setGenericCode(int genericCode) {
        Integer oldGenericCode=this.genericCode;
        this.genericCode = genericCode;
        firePropertyChange("genericCode", oldGenericCode, genericCode);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        String oldCode=this.code;
        this.code = code;
        firePropertyChange("code", oldCode, code);
    }

    public String getCode2() {
        return code2;
    }

    /**
     * code2 has no constructor parameter and is set only here, with no change event, so views
     * showing it must refresh themselves, as the functions editing support does with
     * viewer.refresh.
     */
    public void setCode2(String code2) {
        this.code2 = code2;
    }
}
