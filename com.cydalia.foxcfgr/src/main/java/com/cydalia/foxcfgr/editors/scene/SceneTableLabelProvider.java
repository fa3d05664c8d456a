/*
 * Draws each column of the scene table from a SceneObject and the node it points to. The node is
 * looked up again by id through the service on every update. Columns 0 and 1 show the node's name
 * with its type icon and its description. Columns 2 and 3 show the stored primary and secondary
 * setting with its unit, and column 4 shows the node's current output values, chosen by node type.
 * Elements that are not SceneObjects are left as they are.
 */
package com.cydalia.foxcfgr.editors.scene;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class SceneTableLabelProvider extends ObservableMapCellLabelProvider {

    private FoxService foxService;

    public SceneTableLabelProvider(IObservableMap[] attributeMap, FoxService foxService) {
        super(attributeMap);
        this.foxService = foxService;
    }

    @Override
    public void update(ViewerCell cell) {
        if (cell.getElement() instanceof SceneObject) {
            SceneObject sceneObject = (SceneObject) cell.getElement();

            FoxNode node = foxService.getFoxNodeById(sceneObject.getNodeId());
            if (node != null) {
                switch (cell.getColumnIndex()) {
                case 0:
                    cell.setText(node.getName());
                    FoxNodeDesc nd = foxService.getFoxNodeDescById(node.getDescId());
                    // The icon comes from the node's type descriptor, looked up by the node's
                    // descId.
                    cell.setImage(nd.getIcon());
                    break;
                case 1:
                    cell.setText(node.getDesc() == null ? "" : node.getDesc());
                    break;
                case 2:
                    // A unit is shown after a space. Key "dim", value 50.0 and unit "%" give "dim
                    // : 50.0 %". A null value gives empty text even when a key is set.
                    String unit = sceneObject.getUnit();
                    if (unit == null) {
                        unit = "";
                    } else {
                        unit = " " + unit;
                    }
                    cell.setText(sceneObject.getValue() == null ? "" : sceneObject.getKey() + " : " + sceneObject.getValue() + unit);
                    break;
                case 3:
                    unit = sceneObject.getUnit2();
                    if (unit == null) {
                        unit = "";
                    } else {
                        unit = " " + unit;
                    }
                    cell.setText(sceneObject.getValue2() == null ? "" : sceneObject.getKey2() + " : " + sceneObject.getValue2() + unit);
                    break;
                case 4:
                    // Column 4 builds up to three "key : value unit" parts from the node's output
                    // values. Each part appears only when its value is non-null, and the second
                    // and third parts are prefixed with ", ".
                    String currentKey = null;
                    Object currentValue = null;
                    unit = "";
                    String currentKey2 = null;
                    Object currentValue2 = null;
                    String unit2 = "";
                    String currentKey3 = null;
                    Object currentValue3 = null;
                    String unit3 = "";
                    // Known type ids are matched first; any other node falls back to the templates
                    // listed in its descriptor.
                    if (node.getDescId().equals("fox.dimlight")) {
                        currentKey = "cl";
                        currentValue = node.getOutputValues().get("cl");
                        unit = " %";
                    } else if (node.getDescId().equals("fox.rgblight")) {
                        currentKey = "cl";
                        currentValue = node.getOutputValues().get("cl");
                        unit = " %";
                        currentKey2 = "cc";
                        currentValue2 = node.getOutputValues().get("cc");
                        unit2 = " %";
                        currentKey3 = "cs";
                        currentValue3 = node.getOutputValues().get("cs");
                        unit3 = " %";
                    } else if (node.getDescId().equals("fox.blinds")) {
                        currentKey = "pos";
                        currentValue = node.getOutputValues().get("pos");
                        unit = " %";
                        currentKey2 = "blades";
                        // The blades value is read from the output key "pos#blades" but labelled
                        // "blades". Output pos 30 and pos#blades 45 give "pos : 30 %, blades : 45
                        // %".
                        currentValue2 = node.getOutputValues().get("pos#blades");
                        unit2 = " %";
                    } else if (node.getDescId().equals("fox.twilight")) {
                        currentKey = "cl";
                        currentValue = node.getOutputValues().get("cl");
                        unit = " %";
                        currentKey2 = "cwl";
                        currentValue2 = node.getOutputValues().get("cwl");
                        unit2 = " %";
                    } else {
                        FoxNodeDesc desc = foxService.getFoxNodeDescById(node.getDescId());

                        // Every template is checked, and a later matching template overwrites the
                        // key and value set by an earlier one. An actuator's value gets no unit,
                        // and a motor-driven "pos" gets "%" with no space, as in "pos : 30%".
                        for (String tplId : desc.getTplIds()) {
                            if (tplId.equals("fox.tpl.actuator")) {
                                currentKey = "pw";
                                currentValue = node.getOutputValues().get("pw");
                            } else  if (tplId.equals("fox.tpl.motordriven")) {
                                currentKey = "pos";
                                currentValue = node.getOutputValues().get("pos");
                                unit = "%";
                            }
                        }
                    }

                    cell.setText((currentValue == null ? "" : (currentKey + " : " + currentValue + unit))
                            + (currentValue2 == null ? "" : (", " + currentKey2 + " : " + currentValue2 + unit2))
                            + (currentValue3 == null ? "" : (", " + currentKey3 + " : " + currentValue3 + unit3)));

                    break;
                }
            } else {
                // For a node that can't be found, only column 0 is given text; the other columns'
                // cells are not set by this update.
                if (cell.getColumnIndex() == 0) {
                    cell.setText("<not found>");
                }

            }
        }
    }
}
