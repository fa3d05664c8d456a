/*
 * Keeps the entry list for one scene node and converts between it and JSON array text.
 * createSceneList reads an array of objects: it resolves each "id" through the FoxService and maps
 * known setting keys into a SceneObject's primary or secondary slot. createSceneDataJson writes
 * the current list back as an array of objects holding "id" plus the keys that are set. The
 * mutators fire "sceneObjects" with null as the old value, since after add or remove the list
 * object itself is unchanged.
 */
package com.cydalia.foxcfgr.editors.scene;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SceneObjects extends AbstractModelObject {
    /**
     * Starts as an empty list. setSceneObjects swaps in the caller's list itself, so later add and
     * remove calls change that list.
     */
    private List<SceneObject> sceneObjects = new LinkedList<SceneObject>();

    private FoxNode sceneObject;

    private FoxService foxService;
    
    public SceneObjects(FoxService foxService, FoxNode sceneObject) {
        this.sceneObject = sceneObject;
        this.foxService = foxService;
    }

    public void setSceneObjects(List<SceneObject> sceneObjects) {
        // A null argument is ignored and the current list is kept.
        if (sceneObjects != null) {
            this.sceneObjects = sceneObjects;
            firePropertyChange("sceneObjects", null, sceneObjects);
        }
    }

    public List<SceneObject> getSceneObjects() {
        return sceneObjects;
    }

    public void addSceneObject(SceneObject sceneObject) {
        sceneObjects.add(sceneObject);
        firePropertyChange("sceneObjects", null, sceneObjects);
    }

    public void removeSceneObject(SceneObject sceneObject) {
        sceneObjects.remove(sceneObject);
        firePropertyChange("sceneObjects", null, sceneObjects);
    }
    
    public void setSceneObject(FoxNode sceneObject){
        this.sceneObject = sceneObject;
    }

    public FoxNode getSceneObject() {
        return sceneObject;
    }

    /**
     * Returns null for null or empty text and after a parse or I/O error. Otherwise it returns a
     * new list and leaves sceneObjects alone, so the caller decides whether to install it.
     */
    public List<SceneObject> createSceneList(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        List<SceneObject> sceneData = new ArrayList<SceneObject>();
        SceneObject objData;
        JsonFactory factory = new JsonFactory();

        JsonParser jp;
        try {
            jp = factory.createParser(data);
            // The first token is taken as the array start without checking it, so the text must be
            // a top-level array of objects.
            jp.nextToken(); // skip start array token

            while (jp.nextToken() != JsonToken.END_ARRAY) {
                objData = new SceneObject();
                // Only one token is advanced per value, so every field value must be a single
                // scalar.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String field = jp.getCurrentName();
                    jp.nextToken(); // move to value token
                    if ("id".equals(field)) {
                        // The entry is added as soon as its id resolves, and fields after "id"
                        // still reach it because the list holds the same object. An unknown id or
                        // a missing "id" field drops the entry, and its parsed fields are
                        // discarded.
                        objData.setNode(foxService.getFoxNodeById(jp.getValueAsString()));
                        if (objData.getFoxNode() != null){
                            sceneData.add(objData);
                        }
                    } else {
                        // Unrecognised keys are skipped. If two primary keys appear, the later one
                        // overwrites the earlier key and value.
                        String key = field;
                        if ("sw".equals(key)) {
                            objData.setKey(key);
                            // "sw" is stored as a Boolean and "hsv" as its text. Every other key is stored as a Double.
                            objData.setValue(jp.getValueAsBoolean());
                        } else if ("dim".equals(key)) {
                            objData.setKey(key);
                            objData.setValue(jp.getValueAsDouble());
                            objData.setUnit("%");
                        } else if ("pos".equals(key)) {
                            objData.setKey(key);
                            objData.setValue(jp.getValueAsDouble());
                            objData.setUnit("%");
                        } else if ("setpb".equals(key)) {
                            objData.setKey(key);
                            objData.setValue(jp.getValueAsDouble());
                            objData.setUnit("%");
                        } else if ("blades".equals(key)) {
                            // "blades" and "color" fill the secondary slot and every other known
                            // key fills the primary slot. So {"id":"n1","pos":30,"blades":45}
                            // gives key pos=30.0 and key2 blades=45.0, both with unit %.
                            objData.setKey2(key);
                            objData.setValue2(jp.getValueAsDouble());
                            objData.setUnit2("%");
                        } else if ("setpos".equals(key)) {
                            objData.setKey(key);
                            objData.setValue(jp.getValueAsDouble());
                            objData.setUnit("%");
                        } else if ("color".equals(key)) {
                            objData.setKey2(key);
                            objData.setValue2(jp.getValueAsDouble());
                            objData.setUnit2("%");
                        } else if ("hsv".equals(key)) {
                            objData.setKey(key);
                            objData.setValue(jp.getValueAsString());
                        } 
                    }
                }
            }
            jp.close(); // ensure resources get cleaned up timely and properly
            return sceneData;
        } catch (JsonParseException e) {
            e.printStackTrace();
        }  catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An empty list produces an empty string rather than "[]". Returns null only on an I/O error.
     */
    public String createSceneDataJson() {
        JsonFactory jFactory = new JsonFactory();
        try {
            StringWriter sw = new StringWriter();
            JsonGenerator jg = jFactory.createGenerator(sw);
            
            if (sceneObjects.size() > 0){
                jg.writeStartArray();
                for (SceneObject objData : sceneObjects) {
                    jg.writeStartObject();
                    jg.writeStringField("id", objData.getNodeId());
                    if (objData.getKey() != null){
                        // Example: id "n1" with key "dim" and Double 50.0 writes
                        // {"id":"n1","dim":50.0}. A String value, as stored after a table edit, is
                        // written as a JSON string.
                        jg.writeObjectField(objData.getKey(), objData.getValue());
                    }
                    if (objData.getKey2() != null){
                        jg.writeObjectField(objData.getKey2(), objData.getValue2());
                    }
                    jg.writeEndObject();
                }
                jg.writeEndArray();
            }
            // Closing flushes the generator's buffered output into the StringWriter; without it
            // toString could return incomplete text.
            jg.close();
            
            return sw.toString();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
}
