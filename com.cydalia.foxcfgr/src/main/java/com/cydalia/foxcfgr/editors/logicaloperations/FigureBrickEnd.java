/*
 * Builds the end brick for one input/output: a centred label with its name and type icon, and,
 * unless the type is trigger, a button that picks which variable feeds it. The pick is stored as
 * field 1 of the current function object through changeSelection. checkElementButtons re-checks
 * that field on each connectionChanged and clears it when no variable of that name remains.
 * Trigger outputs get no button, so checkElementButtons returns early for them.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.cydalia.access.Common;
import com.cydalia.access.FoxService;
import com.cydalia.i18n.Loc;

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

public class FigureBrickEnd extends AbstractFigureBrick implements ISelectionChanged {

	/**
	 * Stay null for trigger outputs, because init creates them only for other types.
	 */
	private CustomButton elementButton1;
	private Label elementLabel1;

	public FigureBrickEnd(FigureCanvas workFC, FigureContainer figureCont, ModelInputOutput inputoutput) {
		super(workFC, figureCont, inputoutput);
	}

	public FigureBrickEnd(FigureCanvas workFC, FigureContainer figureCont, ModelInputOutput inputoutput,
			ModelObject modelObject) {
		super(workFC, figureCont, inputoutput, modelObject);
	}

	@Override
	protected void init(Figure figure) {
		GridLayout componentsGL = new GridLayout(1, true);
		figure.setLayoutManager(componentsGL);

		// The cast expects getExtraData to hold a ModelInputOutput; anything else throws
		// ClassCastException here.
		final ModelInputOutput output = (ModelInputOutput) this.getExtraData();

		Label variableLabel = new Label(output.getName());
		variableLabel.setForegroundColor(COLOR_TEXT);
		variableLabel.setIcon(FoxService.getImageByType(output.getType()));
		componentsGL.setConstraint(variableLabel, new GridData(GridData.CENTER, GridData.CENTER, true, true));
		figure.add(variableLabel);

		// Trigger outputs take no value, so no selector button is built.
		if (output.getType() != Common.TYPE_TRIGGER) {
			elementButton1 = new CustomButton();
			elementLabel1 = new Label();
			elementButton1.add(elementLabel1);
			elementButton1.setLayoutManager(new ToolbarLayout());

			componentsGL.setConstraint(elementButton1, new GridData(GridData.FILL_HORIZONTAL));
			figure.add(elementButton1);
			elementButton1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Passes the output's own type, so the selector receives the type that this
					// end expects.
					createSelectionFieldElement(getFunctionObjectContainer().getVariables(), false, false,
							FigureBrickEnd.this, SELECT_TYPE_ELEMENT_1, null, output.getType());
				}
			});
			// Inside the branch because it needs the button just created.
			checkElementButtons(true);
		}
	}

	@Override
	protected void connectionChanged() {
		checkElementButtons(false);
	}

	private void checkElementButtons(boolean init) {
		// Trigger outputs reach this point through connectionChanged, since init never created the
		// button for them.
		if (elementButton1 == null || elementLabel1 == null) {
			// No element button has been created, nothing to update
			return;
		}

		// Pruning is skipped during init, so a name loaded from the model is kept even before its
		// variable is listed.
		if (!init) {
			if (getCurrentFunctionObject().getField1() != null
					&& !isVariableExist(getCurrentFunctionObject().getField1())) {
				getCurrentFunctionObject().setField1(null);
			}
		}
		// Enablement depends on function objects being present; e.g. one function object with a
		// null field 1 shows the select prompt in COLOR_ERROR.
		if (getFunctionObjectContainer().getFunctionObjects() != null
				&& getFunctionObjectContainer().getFunctionObjects().size() != 0) {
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
			// The stored field 1 is left as is; only the display switches to no_connection.
			elementLabel1.setText("(" + Loc.get("no_connection") + ")");
		}
	}

	/**
	 * Exact name match over the container's variables; a null or empty list gives false, which
	 * makes checkElementButtons clear field 1.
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
	public void changeSelection(int from, String value) {
		// Only SELECT_TYPE_ELEMENT_1 is handled, because this brick has a single selector.
		if (from == SELECT_TYPE_ELEMENT_1) {
			elementLabel1.setText(value);
			getCurrentFunctionObject().setField1(value);
			elementLabel1.setForegroundColor(COLOR_TEXT);
		}
	}

	@Override
	public void changeSelection(int from, String value, boolean isSpecial) {}

	@Override
	protected Color getBGColor() {
		return new Color(Display.getCurrent(), 85, 103, 196);
	}

	@Override
	protected String getDefaultFunction() {
		// There is no operator choice on this brick, so no default is given.
		return null;
	}

	@Override
	protected int getVariableType() {
		// -1 in place of a Common type, since this brick takes its type from the output instead.
		return -1;
	}

	@Override
	protected List<Integer> getPossibleVariableTypes() {
		return null;
	}

	@Override
	protected int getType() {
		return TYPE_END;
	}

}
