/*
 * Builds a draw2d brick that compares two text operands with equal, contains, starts with or ends
 * with. It uses the same layout as the = / > comparison brick: stacked buttons for the left
 * operand, the operator and the right operand. Each opens a selector that answers through
 * changeSelection with the SELECT_TYPE constant it was given, and both operand selectors are
 * passed Common.TYPE_STRING. checkElementButtons syncs the labels with the function object after
 * init and on each connectionChanged, dropping operands that name variables no longer present.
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

public class FigureBrickCompareText extends AbstractFigureBrick implements ISelectionChanged {
	private Label functionLabel;
	/**
	 * Left (1) and right (2) operand controls; their labels are rewritten by changeSelection on a
	 * pick and by checkElementButtons on every refresh.
	 */
	private CustomButton elementButton1;
	private Label elementLabel1;
	private CustomButton elementButton2;
	private Label elementLabel2;

	public FigureBrickCompareText(FigureCanvas workFC, FigureContainer figureCont) {
		super(workFC, figureCont, true, null);
	}

	public FigureBrickCompareText(FigureCanvas workFC, FigureContainer figureCont, ModelObject modelObject) {
		super(workFC, figureCont, true, null, modelObject);
	}

	@Override
	protected void init(Figure figure) {
		// Text operators offered by the function button; the listener captures this list, and
		// getDefaultFunction returns its first entry.
		List<String> compareFunctions = new LinkedList<String>();
		compareFunctions.add("equal");
		compareFunctions.add("contains");
		compareFunctions.add("starts with");
		compareFunctions.add("ends with");
		

		// A single column stacks operand 1, operator and operand 2 in insertion order.
		GridLayout componentsGL = new GridLayout(1, true);
		figure.setLayoutManager(componentsGL);

		elementButton1 = new CustomButton();
		// Left empty until checkElementButtons(true) runs at the end of init.
		elementLabel1 = new Label();
		elementButton1.add(elementLabel1);
		elementButton1.setLayoutManager(new ToolbarLayout());

		componentsGL.setConstraint(elementButton1, new GridData(GridData.FILL_HORIZONTAL));
		figure.add(elementButton1);
		elementButton1.addActionListener(new ActionListener() {

			
			public void actionPerformed(ActionEvent e) {
				// Passes Common.TYPE_STRING as the extra type argument with the container's
				// variables; the reply comes back with SELECT_TYPE_ELEMENT_1.
				createSelectionFieldElement(getFunctionObjectContainer().getVariables(), false, false,
						FigureBrickCompareText.this, SELECT_TYPE_ELEMENT_1, null, Common.TYPE_STRING);
			}
		});

		CustomButton functionButton = new CustomButton();
		// Displays the operator already held by the function object, so a reloaded brick keeps its
		// saved choice.
		functionLabel = new Label(getCurrentFunctionObject().getFunction());
		functionButton.add(functionLabel);
		functionButton.setLayoutManager(new ToolbarLayout());

		componentsGL.setConstraint(functionButton, new GridData(GridData.FILL_HORIZONTAL));
		figure.add(functionButton);
		functionButton.addActionListener(new ActionListener() {

			
			public void actionPerformed(ActionEvent e) {
				// Sends the current operator with the list, e.g. "contains" when that is stored.
				createSelectionField(compareFunctions, FigureBrickCompareText.this, SELECT_TYPE_FUNCTION, getCurrentFunctionObject()
						.getFunction());
			}
		});

		elementButton2 = new CustomButton();
		elementLabel2 = new Label("(" + Loc.get("no_connection") + ")");
		elementButton2.add(elementLabel2);
		elementButton2.setLayoutManager(new ToolbarLayout());

		componentsGL.setConstraint(elementButton2, new GridData(GridData.FILL_HORIZONTAL));
		figure.add(elementButton2);
		elementButton2.addActionListener(new ActionListener() {

			
			public void actionPerformed(ActionEvent e) {
				// Uses the longer overload with six flags and the string type; the reply is tagged
				// SELECT_TYPE_ELEMENT_2.
				createSelectionFieldElement(getFunctionObjectContainer().getVariables(), true, true, true, false, false,
						FigureBrickCompareText.this, SELECT_TYPE_ELEMENT_2, null, Common.TYPE_STRING);
			}
		});
		// Needs both operand buttons built first; init=true skips pruning, so operands loaded from
		// the model stay even if their variable is not yet listed.
		checkElementButtons(true);
	}

	@Override
	public void changeSelection(int from, String value) {
		if (from == SELECT_TYPE_FUNCTION) {
			functionLabel.setText(value);
			getCurrentFunctionObject().setFunction(value);
		} else if (from == SELECT_TYPE_ELEMENT_1) {
			elementLabel1.setText(value);
			getCurrentFunctionObject().setField1(value);
			elementLabel1.setForegroundColor(COLOR_TEXT);
		} else if (from == SELECT_TYPE_ELEMENT_2) {
			elementLabel2.setText(value);
			// This overload always stores the flags true, false; only the three-argument form lets
			// the caller choose them.
			getCurrentFunctionObject().setField2(value, true, false);

			elementLabel2.setForegroundColor(COLOR_TEXT);
		}
	}

	@Override
	public void changeSelection(int from, String value, boolean isSpecial) {
		if (from == SELECT_TYPE_ELEMENT_2) {
			elementLabel2.setText(value);
			getCurrentFunctionObject().setField2(value, isSpecial, isSpecial);
			if (isSpecial) {
				elementLabel2.setForegroundColor(COLOR_SPECIAL);
			} else {
				elementLabel2.setForegroundColor(COLOR_OWN_VALUE);
			}
		}
	}

	@Override
	protected void connectionChanged() {
		// Calls the check with init false, so stale variable names are nulled before the redraw.
		checkElementButtons(false);
	}

	/**
	 * With init false, it clears operand 1 when its name is absent from the variables, and clears
	 * operand 2 only when it is flagged as a variable and not special. It then paints both labels:
	 * a select prompt in COLOR_ERROR for null operands, or the stored text.
	 */
	private void checkElementButtons(boolean init) {
		if (!init) {
			if (getCurrentFunctionObject().getField1() != null
					&& !isVariableExist(getCurrentFunctionObject().getField1())) {
				getCurrentFunctionObject().setField1(null);
			}
			if (getCurrentFunctionObject().getField2() != null && getCurrentFunctionObject().isField2Variable()
					&& !getCurrentFunctionObject().isField2Special()
					&& !isVariableExist(getCurrentFunctionObject().getField2())) {
				getCurrentFunctionObject().setField2(null, false, false);
			}
		}

		// The test is on function objects, not variables; e.g. zero function objects disables both
		// buttons even if variables exist.
		if (getFunctionObjectContainer().getFunctionObjects() != null
				&& getFunctionObjectContainer().getFunctionObjects().size() != 0) {
			elementButton1.setEnabled(true);
			elementButton2.setEnabled(true);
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
				// Special wins over the variable flag; a value that is neither special nor a
				// variable is treated as an own value.
				if (getCurrentFunctionObject().isField2Special()) {
					elementLabel2.setForegroundColor(COLOR_SPECIAL);
				} else if (!getCurrentFunctionObject().isField2Variable()) {
					elementLabel2.setForegroundColor(COLOR_OWN_VALUE);
				} else {
					elementLabel2.setForegroundColor(COLOR_TEXT);
				}
			}
		} else {
			// Disabled state: the stored operands are left untouched, and only the display changes
			// to no_connection in COLOR_DISABLED.
			elementButton1.setEnabled(false);
			elementButton2.setEnabled(false);
			elementLabel1.setForegroundColor(COLOR_DISABLED);
			elementLabel2.setForegroundColor(COLOR_DISABLED);
			elementLabel1.setText("(" + Loc.get("no_connection") + ")");
			elementLabel2.setText("(" + Loc.get("no_connection") + ")");
		}
	}

	/**
	 * Exact name comparison over the container's variables; null or empty gives false, e.g. the
	 * name x against variables y and z gives false.
	 */
	private boolean isVariableExist(String variableName) {
		if (getFunctionObjectContainer().getVariables() == null
				|| getFunctionObjectContainer().getVariables().size() == 0) {
			return false;
		} else {
			for (FunctionObjectVariable var : getFunctionObjectContainer().getVariables()) {
				if (var.getName().equals(variableName)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	protected Color getBGColor() {
		// Returns a fresh Color each call and needs the SWT UI thread for Display.getCurrent().
		return new Color(Display.getCurrent(), 245, 245, 190);
	}

	@Override
	protected String getDefaultFunction() {
		// First entry of compareFunctions.
		return "equal";
	}

	@Override
	protected int getVariableType() {
		// Boolean result type, independent of the text operands.
		return Common.TYPE_BOOLEAN;
	}

	@Override
	protected List<Integer> getPossibleVariableTypes() {
		return null;
	}

	@Override
	protected int getType() {
		return TYPE_COMPARE_TEXT;
	}

}
