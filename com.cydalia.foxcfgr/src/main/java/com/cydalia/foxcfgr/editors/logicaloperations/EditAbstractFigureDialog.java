/*
 * A dialog for choosing what variable the current function object of an AbstractFigureBrick uses:
 * none, a new one named in a text field, or an existing variable of the same type picked from a
 * combo to overwrite. The constructors read the brick's current variable once, and
 * createDialogArea reads it again to seed the result fields and the initial radio choice. The
 * radio, text and combo listeners keep noVariable, overwrite and variableName in step with the
 * widgets. Typed names are checked against alreadyExistVariableNames through LoOpUtils, which also
 * enables or disables OK. Callers read the choice through the getters after the dialog closes.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EditAbstractFigureDialog extends MyDialog {

	/**
	 * Label for errors
	 * 
	 */
	private Label errorLabel;

	/**
	 * old AbstractFigureBrick
	 */
	private AbstractFigureBrick abstractFigure;

	/**
	 * Old variable
	 */
	private String oldVariable;

	/**
	 * "No variable"
	 * 
	 */
	private boolean noVariable;

	/**
	 * "variable should be overwriten"
	 * 
	 */
	private boolean overwrite;

	/**
	 * Variable type
	 */
	private int variableType;

	/**
	 * The varible, that has to be used, or created
	 * 
	 */
	private String variableName;

	/**
	 * All names of variables, that can not be used
	 * 
	 */
	private List<String> alreadyExistVariableNames;

	/**
	 * Possible variable types
	 */
	private List<Integer> possibleVariableTypes;

	/**
	 * Constructor
	 * 
	 * @param parentShell
	 * @param abstractFigure
	 *            old AbstractFigureBrick
	 * @param alreadyExistVariableNames
	 *            All names of variables, that can not be used
	 */
	public EditAbstractFigureDialog(Shell parentShell,
			AbstractFigureBrick abstractFigure,
			List<String> alreadyExistVariableNames) {
		super(parentShell, Loc.get("edit_figure"), null, new Point(300, 300));
		this.abstractFigure = abstractFigure;
		this.alreadyExistVariableNames = alreadyExistVariableNames;
		// oldVariable is set only when the current variable exists and is not overwritten, that
		// is, a variable this object created; otherwise it stays null.
		if (abstractFigure.getCurrentFunctionObject().getVariable() != null) {
			if (!abstractFigure.getCurrentFunctionObject().getVariable()
					.isOverwriten()) {
				this.oldVariable = abstractFigure.getCurrentFunctionObject()
						.getVariable().getName();
			}
		}
	}

	/**
	 * Constructor
	 * 
	 * @param parentShell
	 * @param abstractFigure
	 *            old AbstractFigureBrick
	 * @param alreadyExistVariableNames
	 *            All names of variables, that can not be used
	 * @param possibleVariableTypes
	 *            Possible variable types
	 */
	public EditAbstractFigureDialog(Shell parentShell,
			AbstractFigureBrick abstractFigure,
			List<String> alreadyExistVariableNames,
			List<Integer> possibleVariableTypes) {
		super(parentShell, Loc.get("edit_figure"), null, new Point(300, 300));
		this.abstractFigure = abstractFigure;
		this.alreadyExistVariableNames = alreadyExistVariableNames;
		// Same as the three-argument constructor, plus the variable type. Without this constructor
		// variableType stays 0.
		if (abstractFigure.getCurrentFunctionObject().getVariable() != null) {
			if (!abstractFigure.getCurrentFunctionObject().getVariable()
					.isOverwriten()) {
				this.oldVariable = abstractFigure.getCurrentFunctionObject()
						.getVariable().getName();
			}
		}
		this.possibleVariableTypes = possibleVariableTypes;
		this.variableType = abstractFigure.getCurrentFunctionObject()
				.getVariableType();
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		FunctionObjectContainer functionObjectContainer = abstractFigure
				.getFunctionObjectContainer();
		FunctionObject currentSelected = abstractFigure
				.getCurrentFunctionObject();
		FunctionObjectVariable currentVariable = currentSelected.getVariable();

		// With no current variable, variableName and overwrite keep whatever they held before,
		// which is null and false on first use.
		if (currentVariable != null) {
			variableName = currentVariable.getName();
			overwrite = currentVariable.isOverwriten();
			noVariable = false;
		} else {
			noVariable = true;
		}

		parent.setLayout(new GridLayout(1, false));

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		Group variableComposite = new Group(container, SWT.NONE);
		variableComposite.setText(Loc.get("variable"));
		variableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		variableComposite.setLayout(new GridLayout(2, false));

		// No variable
		final Button noVariableRadioButton = new Button(variableComposite,
				SWT.RADIO);
		noVariableRadioButton.setText(Loc.get("no_variable"));
		noVariableRadioButton.setLayoutData(new GridData(SWT.BEGINNING,
				SWT.BEGINNING, false, false, 2, 1));

		// Add new Variable
		final Button newVariableRadioButton = new Button(variableComposite,
				SWT.RADIO);
		newVariableRadioButton.setText(Loc.get("new_variable"));
		newVariableRadioButton.setLayoutData(new GridData(SWT.BEGINNING,
				SWT.BEGINNING, false, false));

		// Overwrite Variable
		final Button overwriteVariableRadioButton = new Button(
				variableComposite, SWT.RADIO);
		overwriteVariableRadioButton.setText(Loc.get("overwrite_variable"));
		overwriteVariableRadioButton.setLayoutData(new GridData(SWT.BEGINNING,
				SWT.BEGINNING, false, false));

		// Add new Variable
		final Text textField = new Text(variableComposite, SWT.BORDER);
		textField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
				false, 2, 1));
		textField.setFocus();
		// This also fires for the setText in the initial-selection block, so a prefilled name is
		// validated and normalized as soon as the dialog opens.
		textField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				checkVariableName(textField.getText());
			}
		});

		// Overwrite Variable
		final Combo combo = new Combo(variableComposite, SWT.READ_ONLY);

		// Only variables of the current object's type are offered. If the list is null or empty,
		// the overwrite radio is disabled and the combo stays empty.
		if (functionObjectContainer.getVariablesByType(currentSelected
				.getVariableType()) != null) {
			if (functionObjectContainer.getVariablesByType(
					currentSelected.getVariableType()).size() > 0) {
				int indexOfSelected = 0;
				int index = 0;
				for (FunctionObjectVariable variable : functionObjectContainer
						.getVariablesByType(currentSelected.getVariableType())) {
					combo.add(variable.getName());
					// If no name matches, indexOfSelected stays 0. For example, with variables [a,
					// b, c] and a current variable named b, index 1 is remembered.
					if (currentVariable != null) {
						if (variable.getName().equals(currentVariable.getName())) {
							indexOfSelected = index;
						}
					}
					index++;
				}

				// The matched entry is preselected only when the current variable is overwritten.
				// Otherwise the first entry is shown, so a later switch to overwrite starts from
				// it.
				if (overwrite) {
					combo.select(indexOfSelected);
				} else {
					combo.select(0);
				}
			} else {
				overwriteVariableRadioButton.setEnabled(false);
			}
		} else {
			overwriteVariableRadioButton.setEnabled(false);
		}

		combo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false,
				2, 1));
		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Picking from the combo sets variableName directly without validation, because
				// its entries are existing variables.
				variableName = combo.getText();
				super.widgetSelected(e);
			}
		});

		// Message
		errorLabel = new Label(variableComposite, SWT.NONE);
		errorLabel.setForeground(ColorConstants.red);
		errorLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true,
				true, 2, 1));

		// Radio button listeners

		noVariableRadioButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A radio selection event reaches both the button that was deselected and the one
				// newly selected. This check makes only the selected button act.
				if (noVariableRadioButton.getSelection()) {
					setOKButtonEnabled();
					textField.setEnabled(false);
					combo.setEnabled(false);
					noVariable = true;
				}
				super.widgetSelected(e);
			}
		});

		newVariableRadioButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (newVariableRadioButton.getSelection()) {
					// This validates and normalizes the current text and sets the OK state before
					// the field is enabled; the assignment below stores the same normalized name
					// again.
					checkVariableName(textField.getText());
					textField.setEnabled(true);
					combo.setEnabled(false);
					textField.setFocus();
					overwrite = false;
					variableName = LoOpUtils.getImprovedVariableName(textField.getText());
					noVariable = false;
				}
				super.widgetSelected(e);
			}
		});

		overwriteVariableRadioButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						if (overwriteVariableRadioButton.getSelection()) {
							// Overwriting an existing variable needs no name check, so OK is
							// enabled and any error text is cleared.
							setOKButtonEnabled();
							textField.setEnabled(false);
							combo.setEnabled(true);
							combo.setFocus();
							overwrite = true;
							variableName = combo.getText();
							noVariable = false;
						}
						super.widgetSelected(e);
					}
				});

		// Setting a radio button's selection in code does not fire its selection listener, so the
		// enabled state of the text field and combo is set here by hand.
		if (currentVariable == null) {
			noVariableRadioButton.setSelection(true);
			combo.setEnabled(false);
			textField.setEnabled(false);
		} else if (currentVariable.isOverwriten()) {
			overwriteVariableRadioButton.setSelection(true);
			combo.setEnabled(true);
			textField.setEnabled(false);
		} else {
			newVariableRadioButton.setSelection(true);
			combo.setEnabled(false);
			textField.setEnabled(true);
			textField.setText(currentVariable.getName());
		}

		return container;
	}

	/**
	 * Stores the normalized name, then asks LoOpUtils whether it may be added among
	 * alreadyExistVariableNames. Only VARIABLE_ADD_TYPE_CORRECT enables OK; any other result
	 * disables OK and shows the matching error text.
	 */
	private void checkVariableName(String variableName) {
		this.variableName = LoOpUtils.getImprovedVariableName(variableName);
		int addType = LoOpUtils.getVariableAddTypeByVariableName(
				alreadyExistVariableNames, this.variableName);
		// 0 means the variable name can be used
		if (addType == LoOpUtils.VARIABLE_ADD_TYPE_CORRECT) {
			setOKButtonEnabled();
		} else {
			// The null check covers calls made while the OK button does not exist yet, such as
			// validation triggered during createDialogArea.
			if (getButton(OK) != null) {
				getButton(OK).setEnabled(false);
			}
			errorLabel.setText(LoOpUtils.getErrorTextByAddType(addType));
		}
	}

	/**
	 * Shared by validation and the radio listeners. It enables OK if it exists and clears the
	 * error label.
	 */
	private void setOKButtonEnabled() {
		if (getButton(OK) != null) {
			getButton(OK).setEnabled(true);
		}
		errorLabel.setText("");
	}

	/**
	 * Null unless the brick had a non-overwritten variable when the dialog was constructed.
	 */
	public String getOldVariable() {
		return oldVariable;
	}

	public boolean isVariableOverwriten() {
		return overwrite;
	}

	/**
	 * For a new variable this is the normalized text; for overwrite it is the combo text. It is
	 * not cleared when no variable is chosen, so check isNoVariable first.
	 */
	public String getVariable() {
		return variableName;
	}

	public boolean isNoVariable() {
		return noVariable;
	}
	
	/**
	 * Filled only by the four-argument constructor, from the current function object's variable
	 * type.
	 */
	public int getVariableType()
	{
		return variableType;
	}
}
