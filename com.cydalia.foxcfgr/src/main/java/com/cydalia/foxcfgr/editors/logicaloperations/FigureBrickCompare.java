/*
 * Builds a draw2d brick that compares two operands with one of =, >, >=, < or <=, shown as three
 * stacked buttons for the left operand, the operator and the right operand of the current function
 * object. Each button opens a selector, passing this brick and a SELECT_TYPE constant. The chosen
 * value comes back through changeSelection, which writes both the label and the function object.
 * checkElementButtons keeps the labels in step with the model: it runs once at the end of init and
 * again on every connectionChanged, where it first clears operands that name variables no longer
 * in the container.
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

public class FigureBrickCompare extends AbstractFigureBrick implements ISelectionChanged {
	private Label functionLabel;
	/**
	 * Button and label pairs for the left (1) and right (2) operand; changeSelection and
	 * checkElementButtons both rewrite these labels, so text and colour reflect whichever ran
	 * last.
	 */
	private CustomButton elementButton1;
	private Label elementLabel1;
	private CustomButton elementButton2;
	private Label elementLabel2;

	public FigureBrickCompare(FigureCanvas workFC, FigureContainer figureCont) {
		super(workFC, figureCont, true, null);
	}

	public FigureBrickCompare(FigureCanvas workFC, FigureContainer figureCont, ModelObject modelObject) {
		super(workFC, figureCont, true, null, modelObject);
	}

	@Override
	protected void init(Figure figure) {
		// Operator choices for the function button; its listener captures the list, and
		// getDefaultFunction returns the first entry.
		List<String> compareFunctions = new LinkedList<String>();
		compareFunctions.add("=");
		compareFunctions.add(">");
		compareFunctions.add(">=");
		compareFunctions.add("<");
		compareFunctions.add("<=");

		// One column, so the buttons stack vertically in the order they are added: operand 1,
		// operator, operand 2.
		GridLayout componentsGL = new GridLayout(1, true);
		figure.setLayoutManager(componentsGL);

		elementButton1 = new CustomButton();
		// Starts empty; checkElementButtons(true) at the end of init sets its text and colour.
		elementLabel1 = new Label();
		elementButton1.add(elementLabel1);
		elementButton1.setLayoutManager(new ToolbarLayout());

		componentsGL.setConstraint(elementButton1, new GridData(GridData.FILL_HORIZONTAL));
		figure.add(elementButton1);
		elementButton1.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Offers the container's variables, and the reply arrives as changeSelection with
				// SELECT_TYPE_ELEMENT_1.
				createSelectionFieldElement(getFunctionObjectContainer().getVariables(), false, false,
						FigureBrickCompare.this, SELECT_TYPE_ELEMENT_1, null);
			}
		});

		CustomButton functionButton = new CustomButton();
		// Shows the operator already stored in the function object, so a brick built from a
		// ModelObject displays its saved choice.
		functionLabel = new Label(getCurrentFunctionObject().getFunction());
		functionButton.add(functionLabel);
		functionButton.setLayoutManager(new ToolbarLayout());

		componentsGL.setConstraint(functionButton, new GridData(GridData.FILL_HORIZONTAL));
		figure.add(functionButton);
		functionButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// The stored operator is passed along with the list, e.g. ">=" when that is the
				// current value.
				createSelectionField(compareFunctions, FigureBrickCompare.this, SELECT_TYPE_FUNCTION, getCurrentFunctionObject()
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
				// Unlike operand 1, both boolean flags are true here; the reply carries
				// SELECT_TYPE_ELEMENT_2.
				createSelectionFieldElement(getFunctionObjectContainer().getVariables(), true, true,
						FigureBrickCompare.this, SELECT_TYPE_ELEMENT_2, null);
			}
		});
		// Must run after both operand buttons exist, since it dereferences them; init=true keeps
		// stored operands even when no variable of that name is listed.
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
			// A pick through this overload is stored with the fixed flags true, false; the
			// three-argument overload lets the caller set them.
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
		// Runs the full check with init false, so operands that name vanished variables are
		// cleared before the labels are redrawn.
		checkElementButtons(false);
	}

	/**
	 * With init false, it first nulls any operand that names a variable missing from the
	 * container. For operand 2, only a value flagged as a variable and not special is checked, so
	 * own values and special values survive. Then it redraws both labels from the function object.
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
		// Enablement depends on function objects being present, not on variables: e.g. with one
		// function object and no variables, the buttons are enabled, and a cleared operand shows
		// the select prompt in COLOR_ERROR.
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
				// The special check comes first, so a special value is coloured COLOR_SPECIAL even
				// if it is also flagged as a variable.
				if (getCurrentFunctionObject().isField2Special()) {
					elementLabel2.setForegroundColor(COLOR_SPECIAL);
				} else if (!getCurrentFunctionObject().isField2Variable()) {
					elementLabel2.setForegroundColor(COLOR_OWN_VALUE);
				} else {
					elementLabel2.setForegroundColor(COLOR_TEXT);
				}
			}
		} else {
			// No function objects: both operands are disabled and show the no_connection text in
			// COLOR_DISABLED, whatever is stored.
			elementButton1.setEnabled(false);
			elementButton2.setEnabled(false);
			elementLabel1.setForegroundColor(COLOR_DISABLED);
			elementLabel2.setForegroundColor(COLOR_DISABLED);
			elementLabel1.setText("(" + Loc.get("no_connection") + ")");
			elementLabel2.setText("(" + Loc.get("no_connection") + ")");
		}
	}

	/**
	 * Matches by exact name over the container's variables; a null or empty list gives false. E.g.
	 * with variables a and b, the name c returns false, which makes checkElementButtons clear that
	 * operand.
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
		// A new Color is built on each call, and Display.getCurrent() is non-null only on the SWT
		// UI thread.
		return new Color(Display.getCurrent(), 225, 225, 245);
	}

	@Override
	protected String getDefaultFunction() {
		// Same as the first entry of compareFunctions.
		return "=";
	}

	@Override
	protected int getVariableType() {
		// Reports boolean as this brick's variable type, independent of the operand types.
		return Common.TYPE_BOOLEAN;
	}

	@Override
	protected List<Integer> getPossibleVariableTypes() {
		return null;
	}

	@Override
	protected int getType() {
		return TYPE_COMPARE;
	}
}
