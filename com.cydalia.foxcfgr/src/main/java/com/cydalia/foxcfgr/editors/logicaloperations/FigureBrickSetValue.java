/*
 * Edits a set-value brick that assigns a value to a typed variable. A fixed caption sits above a
 * full-width button showing field2 of the current function object. The button passes the
 * container's variables to createSelectionFieldElement with a set of flags chosen from the
 * function object's variable type, always under SELECT_TYPE_ELEMENT_2. Results return through
 * either changeSelection overload, which store field2 with two flags and colour the label by kind.
 * checkElementButtons runs once from init without pruning and again on each connectionChanged, and
 * it clears field2 only when field2 names a variable that no longer exists.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.cydalia.access.Common;
import com.cydalia.i18n.Loc;

import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class FigureBrickSetValue extends AbstractFigureBrick implements ISelectionChanged {

    /**
     * Value button; enabled only while the container has function objects.
     */
    private CustomButton elementButton;

    /**
     * Shows field2 in a colour that marks a variable reference, an own value or a special value.
     */
    private Label elementLabel;

    /**
     * The type goes straight to the base class; the ModelObject constructor reads it from
     * so.getType(), so so must be non-null.
     */
    public FigureBrickSetValue(FigureCanvas canvas, FigureContainer fContainer, int type) {
        super(canvas, fContainer, true, "Variable", type);
    }

    public FigureBrickSetValue(FigureCanvas canvas, FigureContainer fContainer, ModelObject so) {
        super(canvas, fContainer, true, "Variable", so, so.getType());
    }

    @Override
    protected void init(Figure parent) {
        GridLayout componentsGL = new GridLayout(1, true);
        parent.setLayoutManager(componentsGL);

        Label setValueLabel = new Label("Set value");
        componentsGL.setConstraint(setValueLabel, new GridData(GridData.CENTER, GridData.CENTER, true, true));
        parent.add(setValueLabel);

        elementButton = new CustomButton();
        elementLabel = new Label();
        elementButton.add(elementLabel);
        elementButton.setLayoutManager(new ToolbarLayout());
        componentsGL.setConstraint(elementButton, new GridData(GridData.FILL_HORIZONTAL));
        parent.add(elementButton);

        elementButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                // The flag sets differ by type: string (true, true, true, false, false), tristate
                // (true, false, true, true, true), boolean (true, false, false, true, true), and
                // any other type (true, true, false, false, false) with that type passed through
                // as the filter.
                if (getCurrentFunctionObject().getVariableType() == Common.TYPE_STRING) {
                    createSelectionFieldElement(getFunctionObjectContainer().getVariables(), true, true, true, false, false, FigureBrickSetValue.this, SELECT_TYPE_ELEMENT_2, null, Common.TYPE_STRING);
                } else if (getCurrentFunctionObject().getVariableType() == Common.TYPE_TRISTATE) {
                    createSelectionFieldElement(getFunctionObjectContainer().getVariables(), true, false, true, true, true, FigureBrickSetValue.this, SELECT_TYPE_ELEMENT_2, null, Common.TYPE_TRISTATE);
                } else if (getCurrentFunctionObject().getVariableType() == Common.TYPE_BOOLEAN) {
                    createSelectionFieldElement(getFunctionObjectContainer().getVariables(), true, false, false, true, true, FigureBrickSetValue.this, SELECT_TYPE_ELEMENT_2, null, Common.TYPE_BOOLEAN);
                } else {
                    createSelectionFieldElement(getFunctionObjectContainer().getVariables(), true, true, false, false, false, FigureBrickSetValue.this, SELECT_TYPE_ELEMENT_2, null,
                            getCurrentFunctionObject().getVariableType());
                }
            }
        });
        // onCreate true shows a loaded field2 without checking it against the variables.
        checkElementButtons(true);
    }

    @Override
    protected void connectionChanged() {
        checkElementButtons(false);
    }

    private void checkElementButtons(boolean onCreate) {

        if (!onCreate) {
            // Only a non-special variable reference is checked; own values and special values stay
            // even when no variable carries that name.
            if (getCurrentFunctionObject().getField2() != null && getCurrentFunctionObject().isField2Variable() && !getCurrentFunctionObject().isField2Special()) {
                if (!isVariableExist(getCurrentFunctionObject().getField2())) {
                    getCurrentFunctionObject().setField2(null, false, false);
                }
            }
        }

        if (getFunctionObjectContainer().getFunctionObjects() != null && getFunctionObjectContainer().getFunctionObjects().size() != 0) {
            elementButton.setEnabled(true);
            // A null field2 shows the select placeholder in the error colour.
            if (getCurrentFunctionObject().getField2() == null) {
                elementLabel.setText("(" + Loc.get("select") + ")");
                elementLabel.setForegroundColor(COLOR_ERROR);
            } else {
                elementLabel.setText(getCurrentFunctionObject().getField2());
                // Special is tested first, so a field2 flagged both special and variable is drawn
                // in the special colour.
                if (getCurrentFunctionObject().isField2Special()) {
                    elementLabel.setForegroundColor(COLOR_SPECIAL);
                } else if (!getCurrentFunctionObject().isField2Variable()) {
                    elementLabel.setForegroundColor(COLOR_OWN_VALUE);
                } else {
                    elementLabel.setForegroundColor(COLOR_TEXT);
                }

            }
        } else {
            // With no function objects, the button is disabled and the no-connection text replaces
            // the value; field2 is left as it is.
            elementButton.setEnabled(false);
            elementButton.setForegroundColor(COLOR_DISABLED);
            elementLabel.setText("(" + Loc.get("no_connection") + ")");
        }
    }

    /**
     * Exact, case-sensitive name match; a null or empty variable list returns false.
     */
    private boolean isVariableExist(String variable) {
        if (getFunctionObjectContainer().getVariables() != null && getFunctionObjectContainer().getVariables().size() != 0) {
            for (Iterator iterator = getFunctionObjectContainer().getVariables().iterator(); iterator.hasNext();) {
                FunctionObjectVariable existVariable = (FunctionObjectVariable) iterator.next();
                if (existVariable.getName().equals(variable)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A plain selection is stored with flags (true, false) and drawn in the text colour, the
     * colour checkElementButtons gives a non-special variable reference.
     */
    @Override
    public void changeSelection(int selectionType, String newSelection) {
        if (selectionType == SELECT_TYPE_ELEMENT_2) {
            elementLabel.setText(newSelection);
            getCurrentFunctionObject().setField2(newSelection, true, false);
            elementLabel.setForegroundColor(COLOR_TEXT);
        }
    }

    /**
     * Both flags take isSpecial. For example, false stores (value, false, false) in the own-value
     * colour, and true stores (value, true, true) in the special colour.
     */
    @Override
    public void changeSelection(int selectionType, String newSelection, boolean isSpecial) {
        if (selectionType == SELECT_TYPE_ELEMENT_2) {
            elementLabel.setText(newSelection);
            getCurrentFunctionObject().setField2(newSelection, isSpecial, isSpecial);
            if (isSpecial) {
                elementLabel.setForegroundColor(COLOR_SPECIAL);
            } else {
                elementLabel.setForegroundColor(COLOR_OWN_VALUE);
            }
        }
    }

    @Override
    protected Color getBGColor() {
        // A new Color with RGB 245, 220, 190 is built on every call.
        return new Color(Display.getCurrent(), 245, 220, 190);
    }

    @Override
    protected String getDefaultFunction() {
        return "sv";
    }

    /**
     * Fixes no type here; the button action reads the type from the current function object
     * instead.
     */
    @Override
    protected int getVariableType() {
        return -1;
    }

    @Override
    protected List<Integer> getPossibleVariableTypes() {
        return null;
    }

    @Override
    protected int getType() {
        return TYPE_SET_VALUE;
    }
}
