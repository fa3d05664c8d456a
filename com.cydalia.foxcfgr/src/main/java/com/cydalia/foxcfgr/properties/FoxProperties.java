/*
 * Holds a list of model objects whose FoxPropertyCategory entries group FoxProperty items. It
 * writes values into those properties either in bulk from a map or one key at a time, and skips
 * other object types in the list.
 */
package com.cydalia.foxcfgr.properties;

import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FoxProperties extends AbstractModelObject {

	private List<AbstractModelObject> propObjects = new ArrayList<AbstractModelObject>();

	public List<AbstractModelObject> getPropObjects() {	return propObjects;	}
	public void setPropObjects(List<AbstractModelObject> propObjects) {
		List<AbstractModelObject> oldValue = this.propObjects;
		this.propObjects = propObjects;
		firePropertyChange("propObjects", oldValue, this.propObjects);
	}

	/**
	 * Every property in every category is overwritten: a key that is absent from the map, or
	 * mapped to null, becomes "", and any other value becomes its toString().
	 */
	public void injectValues(Map<String, Object> values){
		for (AbstractModelObject o : propObjects){
			if (o instanceof FoxPropertyCategory){
				FoxPropertyCategory cat = (FoxPropertyCategory) o;
				List<FoxProperty> props = cat.getProperties();
				if (props != null){
					for (FoxProperty p : props){
						String key = p.getKey();
						Object value = values.get(key);
						if (value == null) {
							// needed to remove previous values
							p.setValue("");
						}
						else {
							String valueString = values.get(key).toString();
							p.setValue(valueString);							
						}
					}
				}
			}
		}
	}

	/**
	 * The break only leaves the current category, so a key present in several categories is set
	 * once in each of them.
	 */
	public void setProperty(String key, String value){
		for (AbstractModelObject o : propObjects){
			if (o instanceof FoxPropertyCategory){
				FoxPropertyCategory cat = (FoxPropertyCategory) o;
				List<FoxProperty> props = cat.getProperties();
				if (props != null){
					for (FoxProperty p : props){
						String k = p.getKey();
						if (key.equals(k)) {
							p.setValue(value);
							break;
						}
					}
				}
			}
		}
	}

}
