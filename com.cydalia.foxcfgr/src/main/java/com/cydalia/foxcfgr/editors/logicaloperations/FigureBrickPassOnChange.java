/*
 * Edits a pass-on-change brick that watches one boolean variable. It lays out a localized caption
 * above a full-width button whose label mirrors field1 of the current function object. The button
 * hands the container's variables to createSelectionFieldElement, limited to the boolean type and
 * tagged SELECT_TYPE_ELEMENT_1. The picked name returns through changeSelection and is stored in
 * field1. checkElementButtons runs once from init with the stored value trusted, and again on
 * every connectionChanged, where a name missing from the variables is cleared before the button
 * state and label are refreshed.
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

public class FigureBrickPassOnChange extends AbstractFigureBrick implements ISelectionChanged {

    /**
     * Stays disabled while the container has no function objects.
     */
    private CustomButton elementButton1;

    /**
     * Text is either the chosen variable name or a bracketed localized placeholder.
     */
    private Label elementLabel1;

    public FigureBrickPassOnChange(FigureCanvas canvas, FigureContainer fContainer) {
        super(canvas, fContainer, false, null);
    }

    public FigureBrickPassOnChange(FigureCanvas canvas, FigureContainer fContainer, ModelObject so) {
        super(canvas, fContainer, false, null, so);
    }

    @Override
    protected void init(Figure parent) {
        // One column, so the caption lies above the button.
        GridLayout componentsGL = new GridLayout(1, true);
        parent.setLayoutManager(componentsGL);

        Label passOnChangeLabel = new Label(Loc.get("logical_pass_on_change"));
        passOnChangeLabel.setToolTip(new Label(Loc.get("logical_pass_on_change")));
        componentsGL.setConstraint(passOnChangeLabel, new GridData(GridData.CENTER, GridData.CENTER, true, true));
        parent.add(passOnChangeLabel);

        elementButton1 = new CustomButton();
        elementLabel1 = new Label();
        elementButton1.add(elementLabel1);
        elementButton1.setLayoutManager(new ToolbarLayout());
        // FILL_HORIZONTAL makes the button span the full column width.
        componentsGL.setConstraint(elementButton1, new GridData(GridData.FILL_HORIZONTAL));
        parent.add(elementButton1);

        elementButton1.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {

                // The selection is routed back under SELECT_TYPE_ELEMENT_1 and filtered to
                // Common.TYPE_BOOLEAN, the same type getVariableType reports.
                createSelectionFieldElement(getFunctionObjectContainer().getVariables(), false, false, FigureBrickPassOnChange.this, SELECT_TYPE_ELEMENT_1, null, Common.TYPE_BOOLEAN);
            }
        });
        // onCreate true skips the existence check, so a loaded field1 is displayed as it is.
        checkElementButtons(true);
    }

    @Override
    protected void connectionChanged() {
        checkElementButtons(false);
    }

    /**
     * Example: with onCreate false and field1 "X" absent from the variables, field1 is set to null
     * and the label falls back to the select placeholder in the error colour, provided function
     * objects exist.
     */
    private void checkElementButtons(boolean onCreate) {
        if (!onCreate) {
            if (getCurrentFunctionObject().getField1() != null && !isVariableExist(getCurrentFunctionObject().getField1())) {
                getCurrentFunctionObject().setField1(null);
            }
        }

        // A null or empty function-object list disables the button and shows the no-connection
        // text; field1 is not modified in this branch.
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
     * Compares names with equals, returns on the first hit, and returns false when the variable
     * list is null or empty.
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
     * Writes the picked name to both the label and field1 and switches to the normal text colour.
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
     * Selections with the special flag are not handled by this brick.
     */
    @Override
    public void changeSelection(int selectionType, String newSelection, boolean isSpecial) {
    }

    @Override
    protected Color getBGColor() {
        // Builds a new light-grey Color, RGB 240, 240, 240, on each call.
        return new Color(Display.getCurrent(), 240, 240, 240);
    }

    @Override
    protected String getDefaultFunction() {
        return "PassOnChange";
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
        return TYPE_PASS_ON_CHANGE;
    }
}
