/*
 * Edits a logical invert brick with one boolean operand. A centred, localized caption sits above a
 * full-width button, and the button's inner label shows the operand held in field1 of the current
 * function object. Pressing the button passes the container's variables, this brick and the
 * boolean type to createSelectionFieldElement. A chosen name comes back through changeSelection,
 * which writes field1 and the label together. init runs checkElementButtons once without pruning,
 * and each later connectionChanged runs it again so that a field1 whose name has left the
 * container's variables is cleared before the view is redrawn.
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

public class FigureBrickInvert extends AbstractFigureBrick implements ISelectionChanged {

    /**
     * Operand button; checkElementButtons enables it only while the container holds at least one
     * function object.
     */
    private CustomButton elementButton1;

    /**
     * Child of the button that shows the field1 name, or a bracketed localized placeholder when
     * nothing is picked or nothing is connected.
     */
    private Label elementLabel1;

    public FigureBrickInvert(FigureCanvas canvas, FigureContainer fContainer) {
        super(canvas, fContainer, false, null);
    }

    public FigureBrickInvert(FigureCanvas canvas, FigureContainer fContainer, ModelObject so) {
        super(canvas, fContainer, false, null, so);
    }

    @Override
    protected void init(Figure parent) {
        // A single column stacks the caption above the button.
        GridLayout componentsGL = new GridLayout(1, true);
        parent.setLayoutManager(componentsGL);

        Label invertLabel = new Label(Loc.get("logical_invert"));
        invertLabel.setToolTip(new Label(Loc.get("logical_invert")));
        componentsGL.setConstraint(invertLabel, new GridData(GridData.CENTER, GridData.CENTER, true, true));
        parent.add(invertLabel);

        elementButton1 = new CustomButton();
        elementLabel1 = new Label();
        elementButton1.add(elementLabel1);
        elementButton1.setLayoutManager(new ToolbarLayout());
        componentsGL.setConstraint(elementButton1, new GridData(GridData.FILL_HORIZONTAL));
        parent.add(elementButton1);

        elementButton1.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {

                // SELECT_TYPE_ELEMENT_1 is the only selection type that changeSelection(int,
                // String) acts on, and the boolean filter matches getVariableType.
                createSelectionFieldElement(getFunctionObjectContainer().getVariables(), false, false, FigureBrickInvert.this, SELECT_TYPE_ELEMENT_1, null, Common.TYPE_BOOLEAN);
            }
        });
        // With onCreate true, a field1 that came with the model is shown without being checked
        // against the variables.
        checkElementButtons(true);
    }

    @Override
    protected void connectionChanged() {
        checkElementButtons(false);
    }

    /**
     * Example: field1 is "A", the variables no longer contain A and onCreate is false, so field1
     * becomes null; if function objects exist, the label then shows the localized select text in
     * brackets in the error colour.
     */
    private void checkElementButtons(boolean onCreate) {
        if (!onCreate) {
            if (getCurrentFunctionObject().getField1() != null && !isVariableExist(getCurrentFunctionObject().getField1())) {
                getCurrentFunctionObject().setField1(null);
            }
        }

        // Without function objects the button is disabled and the no-connection placeholder
        // replaces the label text, whatever field1 holds.
        if (getFunctionObjectContainer().getFunctionObjects() != null && getFunctionObjectContainer().getFunctionObjects().size() != 0) {
            elementButton1.setEnabled(true);

            if (getCurrentFunctionObject().getField1() == null) {
                elementLabel1.setText("(" + Loc.get("select") + ")");
                elementLabel1.setForegroundColor(COLOR_ERROR);
            } else {
                elementLabel1.setText(getCurrentFunctionObject().getField1());
                elementLabel1.setForegroundColor(COLOR_TEXT);
            }
        } else {
            elementButton1.setEnabled(false);
            elementButton1.setForegroundColor(COLOR_DISABLED);
            elementLabel1.setText("(" + Loc.get("no_connection") + ")");
        }
    }

    /**
     * Scans for an exact, case-sensitive name match and stops at the first one; a null or empty
     * variable list gives false, so the caller then clears field1.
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
     * Label text, field1 and colour are changed together, so the view and the model agree without
     * another check.
     */
    @Override
    public void changeSelection(int selectionType, String newSelection) {
        if (selectionType == SELECT_TYPE_ELEMENT_1) {
            elementLabel1.setText(newSelection);
            getCurrentFunctionObject().setField1(newSelection);
            elementLabel1.setForegroundColor(COLOR_TEXT);
        }
    }

    /**
     * This brick ignores selections that carry the special flag.
     */
    @Override
    public void changeSelection(int selectionType, String newSelection, boolean isSpecial) {
    }

    @Override
    protected Color getBGColor() {
        // A new Color with RGB 225, 225, 225 is created on every call.
        return new Color(Display.getCurrent(), 225, 225, 225);
    }

    @Override
    protected String getDefaultFunction() {
        return "Invert";
    }

    @Override
    protected int getVariableType() {
        return Common.TYPE_BOOLEAN;
    }

    @Override
    protected List<Integer> getPossibleVariableTypes() {
        return null;
    }

    @Override
    protected int getType() {
        return TYPE_INVERT;
    }
}
