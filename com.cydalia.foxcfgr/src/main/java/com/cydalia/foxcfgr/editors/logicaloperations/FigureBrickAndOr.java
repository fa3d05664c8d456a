/*
 * Draws one logical-operation brick on a draw2d canvas: a button that picks AND, OR, XAND or XOR,
 * two fixed operand buttons, and any number of extra operand buttons. Each button opens a
 * selection field, and the choice comes back through changeSelection, identified by its selection
 * type. The chosen values are written to the current function object from the base class: the
 * function name, field1, field2 and a list of more fields. The extra buttons in moreButtonFields
 * match that list one-to-one by index. init must run first, because it builds every button the
 * other methods touch; the settings dialog and connection changes later resize the brick or
 * refresh its labels through checkElementButtons.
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
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class FigureBrickAndOr extends AbstractFigureBrick implements ISelectionChanged {

	/**
	 * The figure passed to init, which holds every button; its layout manager is the one-column
	 * GridLayout set in init, and addMoreButtons and removeMoreButtons add and remove its
	 * children.
	 */
	private Figure parent;
	private Label functionLabel;
	private CustomButton elementButton1;
	private Label elementLabel1;
	private CustomButton elementButton2;
	private Label elementLabel2;
	/**
	 * Extra operand buttons beyond the two fixed ones, kept in the same order as the function
	 * object's more fields, so entry i matches more field i and selection type SELECT_TYPE_OTHER +
	 * i.
	 */
	private List<ButtonField> moreButtonFields;

	/**
	 * Pairs an extra button with its label so that checkElementButtons and changeSelection can
	 * update the text and colour shown for that operand.
	 */
	private class ButtonField {
		private CustomButton elementButton;
		private Label elementLabel;
	}

	public FigureBrickAndOr(final FigureCanvas canvas, final FigureContainer fContainer) {
		super(canvas, fContainer, true, null);
	}

	/**
	 * Same as the first constructor, but also hands a ModelObject to the base class.
	 */
	public FigureBrickAndOr(final FigureCanvas canvas, final FigureContainer fContainer, ModelObject so) {
		super(canvas, fContainer, true, null, so);
	}

	/**
	 * Buttons are added top to bottom in this order: function, element 1, element 2, then the
	 * extras. FILL_HORIZONTAL makes each one as wide as the brick.
	 */
	@Override
	protected void init(Figure parent) {
		this.parent = parent;
		moreButtonFields = new LinkedList<FigureBrickAndOr.ButtonField>();
		// The only choices the function button offers; the chosen string is stored unchanged
		// through setFunction.
		final List<String> compareFunctions = new LinkedList<String>();
		compareFunctions.add("AND");
		compareFunctions.add("OR");
		compareFunctions.add("XAND");
		compareFunctions.add("XOR");
		final GridLayout componentsGL = new GridLayout(1, true);
		parent.setLayoutManager(componentsGL);
		// Function Button
		final CustomButton functionButton = new CustomButton();
		functionLabel = new Label(getCurrentFunctionObject().getFunction());
		functionButton.add(functionLabel);
		functionButton.setLayoutManager(new ToolbarLayout());
		componentsGL.setConstraint(functionButton, new GridData(GridData.FILL_HORIZONTAL));
		parent.add(functionButton);
		functionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				createSelectionField(compareFunctions, FigureBrickAndOr.this, SELECT_TYPE_FUNCTION, getCurrentFunctionObject().getFunction());
			}
		});
		// Element Button 1
		elementButton1 = new CustomButton();
		// Starts empty; checkElementButtons at the end of init sets its text.
		elementLabel1 = new Label();
		elementButton1.add(elementLabel1);
		elementButton1.setLayoutManager(new ToolbarLayout());
		componentsGL.setConstraint(elementButton1, new GridData(GridData.FILL_HORIZONTAL));
		parent.add(elementButton1);
		elementButton1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Only boolean variables of the container are offered, and the result returns to
				// changeSelection as SELECT_TYPE_ELEMENT_1.
				createSelectionFieldElement(getFunctionObjectContainer().getVariables(),
						false, false,
						FigureBrickAndOr.this,
						SELECT_TYPE_ELEMENT_1, null, Common.TYPE_BOOLEAN);
			}
		});
		// Element Button 2
		elementButton2 = new CustomButton();
		elementLabel2 = new Label("(" + Loc.get("no_connection") + ")");
		elementButton2.add(elementLabel2);
		elementButton2.setLayoutManager(new ToolbarLayout());
		componentsGL.setConstraint(elementButton2, new GridData(GridData.FILL_HORIZONTAL));
		parent.add(elementButton2);
		elementButton2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				createSelectionFieldElement(getFunctionObjectContainer().getVariables(),
						false, false,
						FigureBrickAndOr.this,
						SELECT_TYPE_ELEMENT_2, null, Common.TYPE_BOOLEAN);
			}
		});
		// First Time add More-Buttons if needed
		if (getCurrentFunctionObject().getMoreFields() != null) {
			// Passing onCreate as true builds buttons for more fields already stored on the
			// function object without appending more null entries or resizing the brick.
			addMoreButtons(getCurrentFunctionObject().getMoreFields().size(), true);
		}
		// Settings Listener
		setSettingsListener(new FigureSettingsListener() {
			@Override
			public void onSettingClick() {
				// The dialog works with the total operand count, so the two fixed operands are
				// added going in and subtracted coming out. Example: 3 extras gives 5; if the user
				// picks 4, newSize is 2 and one button is removed.
				FigureAndOrSettingsDialog dialog = new FigureAndOrSettingsDialog(Display.getCurrent().getActiveShell(), moreButtonFields.size() + 2);
				if (dialog.open() == Window.OK) {
					int oldSize = moreButtonFields.size();
					int newSize = dialog.getSize() - 2;
					if (oldSize != newSize) {
						if (newSize > oldSize) { // Add
							addMoreButtons(newSize - oldSize, false);
						} else { // Remove
							removeMoreButtons(oldSize - newSize);
						}
					}
				}
			}
		});
		// Check Elements buttons
		checkElementButtons(true);
	}

	/**
	 * Appends addSize extra buttons at the end. When onCreate is false, each button also appends a
	 * null more field, so the button list and the model list stay the same length, and the brick
	 * is then resized.
	 */
	private void addMoreButtons(int addSize, boolean onCreate) {
		for (int i = 0; i < addSize; i++) {
			final CustomButton elementButton = new CustomButton();
			final Label elementLabel = new Label("(" + Loc.get("no_connection") + ")");
			elementButton.add(elementLabel);
			elementButton.setLayoutManager(new ToolbarLayout());
			parent.getLayoutManager().setConstraint(elementButton, new GridData(GridData.FILL_HORIZONTAL));
			parent.add(elementButton);
			// additional element buttons use selection types starting at 10
			final int finalType = SELECT_TYPE_OTHER + moreButtonFields.size();
			elementButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					createSelectionFieldElement(getFunctionObjectContainer().getVariables(),
							false, false,
							FigureBrickAndOr.this,
							finalType, null, Common.TYPE_BOOLEAN);
				}
			});
			ButtonField bf = new ButtonField();
			bf.elementButton = elementButton;
			bf.elementLabel = elementLabel;
			moreButtonFields.add(bf);
			if (!onCreate) {
				getCurrentFunctionObject().addMoreField(null);
			}
		}
		if (!onCreate) updateConstraint();
	}

	/**
	 * Removes from the end, dropping both the model's last more field and the last button, so the
	 * remaining buttons keep their indexes and selection types. The size check stops early if
	 * removeSize exceeds the number of extras.
	 */
	private void removeMoreButtons(int removeSize) {
		for (int i = 0; i < removeSize; i++) {
			if (moreButtonFields.size() > 0) {
				ButtonField bf = moreButtonFields.get(moreButtonFields.size() - 1);
				getCurrentFunctionObject().removeMoreField(moreButtonFields.size() - 1);
				parent.remove(bf.elementButton);
				moreButtonFields.remove(bf);
			}
		}
		updateConstraint();
	}

	/**
	 * Keeps the brick's x, y and width in its container but takes the height from the current
	 * preferred size, so the brick grows or shrinks with the button count. It then revalidates the
	 * labels and marks the container dirty.
	 */
	private void updateConstraint() {
		Rectangle currentContraint = (Rectangle) getContainer().getLayoutManager().getConstraint(FigureBrickAndOr.this);
		getContainer().setConstraint(FigureBrickAndOr.this, new Rectangle(currentContraint.x, currentContraint.y, currentContraint.width, getPreferredSize().height));
		checkElementButtons(false);
		getContainer().setDirty();
	}

	/**
	 * Stores a value picked in a selection field opened by this brick. The label shows it in the
	 * normal text colour, and the function object is updated to match.
	 */
	@Override
	public void changeSelection(int selectionType, String newSelection) {
		// 3: function, 1 and 2: elements, 10 and above: additional elements
		if (selectionType == SELECT_TYPE_FUNCTION) {
			functionLabel.setText(newSelection);
			getCurrentFunctionObject().setFunction(newSelection);
		} else if (selectionType == SELECT_TYPE_ELEMENT_1) {
			elementLabel1.setText(newSelection);
			getCurrentFunctionObject().setField1(newSelection);
			elementLabel1.setForegroundColor(COLOR_TEXT);
		} else if (selectionType == SELECT_TYPE_ELEMENT_2) {
			elementLabel2.setText(newSelection);
			getCurrentFunctionObject().setField2(newSelection, true, false);
			elementLabel2.setForegroundColor(COLOR_TEXT);
		} else {
			// Example: type SELECT_TYPE_OTHER + 1 gives index 1. The value is replaced in place by
			// removing and reinserting at the same position, so the list length does not change.
			int index = selectionType - SELECT_TYPE_OTHER;
			getCurrentFunctionObject().getMoreFields().remove(index);
			getCurrentFunctionObject().getMoreFields().add(index, newSelection);
			moreButtonFields.get(index).elementLabel.setForegroundColor(COLOR_TEXT);
			moreButtonFields.get(index).elementLabel.setText(newSelection);
		}
	}

	@Override
	public void changeSelection(int selectionType, String newSelection, boolean isSpecial) {
	}

	@Override
	protected void connectionChanged() {
		checkElementButtons(false);
	}

	/**
	 * When onCreate is false, it first clears stored operands whose variable no longer exists in
	 * the container; field2 is checked only when it is a variable and not special. It then sets
	 * enabled state, text and colour for every operand button.
	 */
	private void checkElementButtons(boolean onCreate) {
		if (!onCreate) {
			if (getCurrentFunctionObject().getField1() != null && !isVariableExist(getCurrentFunctionObject().getField1())) {
				getCurrentFunctionObject().setField1(null);
			}
			if (getCurrentFunctionObject().getField2() != null && getCurrentFunctionObject().isField2Variable() && !getCurrentFunctionObject().isField2Special() && !isVariableExist(getCurrentFunctionObject().getField2())) {
				getCurrentFunctionObject().setField2(null, false, false);
			}
			if (getCurrentFunctionObject().getMoreFields() != null) {
				// Indexes are collected first and replaced after the loop, so the for-each loop
				// never changes the list it is walking.
				List<Integer> indexesToSetNull = new LinkedList<Integer>();
				int index = 0;
				for (String moreField : getCurrentFunctionObject().getMoreFields()) {
					if (moreField != null && !isVariableExist(moreField)) {
						indexesToSetNull.add(index);
					}
					index++;
				}
				for (int indexToSetNull : indexesToSetNull) {
					getCurrentFunctionObject().getMoreFields().remove(indexToSetNull);
					getCurrentFunctionObject().getMoreFields().add(indexToSetNull, null);
				}
			}
		}
		// With no function objects in the container, every operand button is disabled and shows
		// the no_connection text. Otherwise the buttons are enabled and show either the stored
		// name or a select prompt in the error colour.
		if (getFunctionObjectContainer().getFunctionObjects() == null || getFunctionObjectContainer().getFunctionObjects().size() == 0) {
			elementButton1.setEnabled(false);
			elementButton2.setEnabled(false);
			elementLabel1.setForegroundColor(COLOR_DISABLED);
			elementLabel2.setForegroundColor(COLOR_DISABLED);
			elementLabel1.setText("(" + Loc.get("no_connection") + ")");
			elementLabel2.setText("(" + Loc.get("no_connection") + ")");
			for (ButtonField bf : moreButtonFields) {
				bf.elementButton.setEnabled(false);
				bf.elementLabel.setForegroundColor(COLOR_DISABLED);
				bf.elementLabel.setText("(" + Loc.get("no_connection") + ")");
			}
		} else {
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
				elementLabel2.setForegroundColor(COLOR_TEXT);
			}
			int index = 0;
			for (ButtonField bf : moreButtonFields) {
				bf.elementButton.setEnabled(true);
				if (getCurrentFunctionObject().getMoreFieldAtIndex(index) == null) {
					bf.elementLabel.setText("(" + Loc.get("select") + ")");
					bf.elementLabel.setForegroundColor(COLOR_ERROR);
				} else {
					bf.elementLabel.setText(getCurrentFunctionObject().getMoreFieldAtIndex(index));
					bf.elementLabel.setForegroundColor(COLOR_TEXT);
				}
				index++;
			}
		}
	}

	/**
	 * Exact, case-sensitive name match by linear search. A null or empty variable list returns
	 * false, so checkElementButtons clears every stored operand it checks.
	 */
	private boolean isVariableExist(String variable) {
		if (getFunctionObjectContainer().getVariables() != null && getFunctionObjectContainer().getVariables().size() != 0) {
			for (FunctionObjectVariable existVariable : getFunctionObjectContainer().getVariables()) {
				if (existVariable.getName().equals(variable)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	protected Color getBGColor() {
		// Light green background for this brick type.
		return new Color(Display.getCurrent(), 225, 245, 225);
	}

	@Override
	protected String getDefaultFunction() {
		// AND is the default, matching the first entry of the function choices.
		return "AND";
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
		return TYPE_AND_OR;
	}
	
}
