/*
 * Builds the editor figure for a calculation brick. init stacks three buttons in a one-column
 * grid, and each button opens a selection field that reports back through changeSelection with its
 * own selection type. changeSelection writes the choice into the current function object and
 * recolours the label. The three-argument variant handles operand 2 values that are not plain
 * variables. checkElementButtons redraws every label from the model and, after a connection
 * change, first clears operand references to variables that are gone. init must run before
 * changeSelection or connectionChanged, because it creates the labels they update.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.cydalia.access.Common;
import com.cydalia.i18n.Loc;

import java.util.LinkedList;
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

/**
 * Calculation brick laid out top to bottom as operand 1, operator, operand 2. Operand 1 is always
 * a variable; operand 2 may also be a special or own value.
 */
public class FigureBrickCalculate extends AbstractFigureBrick implements ISelectionChanged {

	private Label functionLabel;
	private CustomButton elementButton1;
	private Label elementLabel1;
	private CustomButton elementButton2;
	private Label elementLabel2;

	public FigureBrickCalculate(final FigureCanvas canvas, final FigureContainer fContainer) {
		super(canvas, fContainer, true, "Result");
	}

	public FigureBrickCalculate(final FigureCanvas canvas, final FigureContainer fContainer, ModelObject so) {
		super(canvas, fContainer, true, "Result", so);
	}

	@Override
	protected void init(Figure parent) {
		// Operators offered by the function button, in the order given to the selection field; the
		// default "+" from getDefaultFunction is the first entry.
		final List<String> compareFunctions = new LinkedList<String>();
		compareFunctions.add("+");
		compareFunctions.add("-");
		compareFunctions.add("x");
		compareFunctions.add(":");
		compareFunctions.add("%");
		compareFunctions.add("AND");
		compareFunctions.add("OR");
		// One column with equal widths, so the order of the parent.add calls below fixes the
		// top-to-bottom order of the buttons.
		final GridLayout componentsGL = new GridLayout(1, true);
		parent.setLayoutManager(componentsGL);
		// Element Button 1
		elementButton1 = new CustomButton();
		// Starts empty; the checkElementButtons(true) call at the end of init sets its text and
		// colour.
		elementLabel1 = new Label();
		elementButton1.add(elementLabel1);
		elementButton1.setLayoutManager(new ToolbarLayout());
		componentsGL.setConstraint(elementButton1, new GridData(GridData.FILL_HORIZONTAL));
		parent.add(elementButton1);
		elementButton1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				createSelectionFieldElement(getFunctionObjectContainer().getVariables(),
						false, false,
						FigureBrickCalculate.this,
						SELECT_TYPE_ELEMENT_1, null);
			}
		});
		// Function Button
		final CustomButton functionButton = new CustomButton();
		// The label starts from the function already stored in the model, so a reopened brick
		// shows its saved operator.
		functionLabel = new Label(getCurrentFunctionObject().getFunction());
		functionButton.add(functionLabel);
		functionButton.setLayoutManager(new ToolbarLayout());
		componentsGL.setConstraint(functionButton, new GridData(GridData.FILL_HORIZONTAL));
		parent.add(functionButton);
		functionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				createSelectionField(compareFunctions, FigureBrickCalculate.this, SELECT_TYPE_FUNCTION, getCurrentFunctionObject().getFunction());
			}
		});
		// Element Button 2
		elementButton2 = new CustomButton();
		// Placeholder only; checkElementButtons(true) at the end of init replaces it.
		elementLabel2 = new Label("(" + Loc.get("no_connection") + ")");
		elementButton2.add(elementLabel2);
		elementButton2.setLayoutManager(new ToolbarLayout());
		componentsGL.setConstraint(elementButton2, new GridData(GridData.FILL_HORIZONTAL));
		parent.add(elementButton2);
		elementButton2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// This overload lets operand 2 take non-variable choices, which arrive through the
				// three-argument changeSelection.
				createSelectionFieldElement(getFunctionObjectContainer().getVariables(),
						true, true,
						false, false, false,
						FigureBrickCalculate.this,
						SELECT_TYPE_ELEMENT_2, null);
			}
		});
		// Check Elements buttons
		checkElementButtons(true);
	}

	/**
	 * Any selection type other than the three checked below falls through and changes nothing.
	 */
	@Override
	public void changeSelection(int selectionType, String newSelection) {
		// 3: function, 1 and 2: elements
		if (selectionType == SELECT_TYPE_FUNCTION) {
			functionLabel.setText(newSelection);
			getCurrentFunctionObject().setFunction(newSelection);
		} else if (selectionType == SELECT_TYPE_ELEMENT_1) {
			elementLabel1.setText(newSelection);
			getCurrentFunctionObject().setField1(newSelection);
			elementLabel1.setForegroundColor(COLOR_TEXT);
		} else if (selectionType == SELECT_TYPE_ELEMENT_2) {
			elementLabel2.setText(newSelection);
			// Stores operand 2 as a plain variable with the special flag cleared, so a later
			// connection check can clear it if that variable disappears.
			getCurrentFunctionObject().setField2(newSelection, true, false);
			elementLabel2.setForegroundColor(COLOR_TEXT);
		}
	}

	/**
	 * Only type 2 is handled. With isSpecial true the value is stored with both flags set; with
	 * false, both flags are cleared and it is shown as an own value.
	 */
	@Override
	public void changeSelection(int selectionType, String newSelection, boolean isSpecial) {
		// Only operand 2 accepts special or own values; calls with any other type are ignored.
		if (selectionType == SELECT_TYPE_ELEMENT_2) {
			elementLabel2.setText(newSelection);
			getCurrentFunctionObject().setField2(newSelection, isSpecial, isSpecial);
			if (isSpecial) {
				elementLabel2.setForegroundColor(COLOR_SPECIAL);
			} else {
				elementLabel2.setForegroundColor(COLOR_OWN_VALUE);
			}
		}
	}

	@Override
	protected void connectionChanged() {
		// Passes false so that stale variable references are pruned before the labels are redrawn.
		checkElementButtons(false);
	}

	private void checkElementButtons(boolean onCreate) {
		// On creation the stored references are shown as they are; only later calls clear names
		// that match no variable.
		if (!onCreate) {
			if (getCurrentFunctionObject().getField1() != null && !isVariableExist(getCurrentFunctionObject().getField1())) {
				// Operand 1 only ever holds a variable name, so a name with no match is cleared
				// and shows "(select)" in the error colour below.
				getCurrentFunctionObject().setField1(null);
			}
			// Own values and special entries survive even when no variable has that name.
			if (getCurrentFunctionObject().getField2() != null && getCurrentFunctionObject().isField2Variable() && !getCurrentFunctionObject().isField2Special() && !isVariableExist(getCurrentFunctionObject().getField2())) {
				getCurrentFunctionObject().setField2(null, false, false);
			}
		}
		// With no function objects, both operand buttons are disabled and read "no connection".
		if (getFunctionObjectContainer().getFunctionObjects() == null || getFunctionObjectContainer().getFunctionObjects().size() == 0) {
			// The test counts function objects, not variables. With objects present but no
			// variables, the buttons stay enabled and any variable operand has already been
			// cleared above, because isVariableExist returns false.
			elementButton1.setEnabled(false);
			elementButton2.setEnabled(false);
			elementLabel1.setForegroundColor(COLOR_DISABLED);
			elementLabel2.setForegroundColor(COLOR_DISABLED);
			elementLabel1.setText("(" + Loc.get("no_connection") + ")");
			elementLabel2.setText("(" + Loc.get("no_connection") + ")");
		} else {
			elementButton1.setEnabled(true);
			elementButton2.setEnabled(true);
			// A null operand is flagged in the error colour so an unfinished brick stands out.
			if (getCurrentFunctionObject().getField1() == null) {
				elementLabel1.setText("(" + Loc.get("select") + ")");
				elementLabel1.setForegroundColor(COLOR_ERROR);
			} else {
				elementLabel1.setText(getCurrentFunctionObject().getField1());
				elementLabel1.setForegroundColor(COLOR_TEXT);
			}
			if (getCurrentFunctionObject().getField2() == null) {
				elementLabel2.setText("(" + Loc.get("select") + ")");
				elementLabel2.setForegroundColor(COLOR_ERROR);
			} else {
				elementLabel2.setText(getCurrentFunctionObject().getField2());
				// The special flag is checked first, so a special entry shows the special colour
				// even though its variable flag is also set.
				if (getCurrentFunctionObject().isField2Special()) {
					elementLabel2.setForegroundColor(COLOR_SPECIAL);
				} else if (!getCurrentFunctionObject().isField2Variable()) {
					elementLabel2.setForegroundColor(COLOR_OWN_VALUE);
				} else {
					elementLabel2.setForegroundColor(COLOR_TEXT);
				}
			}
		}
	}

	/**
	 * Matches by exact name. Returns false when the variable list is null or empty.
	 */
	private boolean isVariableExist(String variable) {
		// A null or empty variable list means no name can match.
		if (getFunctionObjectContainer().getVariables() != null && getFunctionObjectContainer().getVariables().size() != 0) {
			for (FunctionObjectVariable existVariable : getFunctionObjectContainer().getVariables()) {
				// Exact, case-sensitive name match. Callers pass only non-null names, since each
				// call site checks for null first.
				if (existVariable.getName().equals(variable)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	protected Color getBGColor() {
		// A new light red Color is built on every call from the current display.
		return new Color(Display.getCurrent(), 245, 225, 225);
	}

	@Override
	protected String getDefaultFunction() {
		return "+";
	}

	@Override
	protected int getVariableType() {
		// Double is also the first entry of getPossibleVariableTypes below.
		return Common.TYPE_DOUBLE;
	}
	
	@Override
	protected List<Integer> getPossibleVariableTypes() {
		// A new list is built on each call, holding the four numeric types in a fixed order.
		List<Integer> possibleVariableTypes = new LinkedList<Integer>();
		possibleVariableTypes.add(Common.TYPE_DOUBLE);
		possibleVariableTypes.add(Common.TYPE_FLOAT);
		possibleVariableTypes.add(Common.TYPE_LONG);
		possibleVariableTypes.add(Common.TYPE_INT);
		return possibleVariableTypes;
	}

	@Override
	protected int getType() {
		return TYPE_CALCULATE;
	}
	
}
