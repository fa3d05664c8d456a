/*
 * Builds a pop-up figure of buttons stacked in a single grid column. Each button reports a choice
 * to an ISelectionChanged callback, tagged with selectionType, and then asks the FigureContainer
 * to remove the figure. The first constructor offers Cancel, an optional own value typed into
 * SetValueDialog, optional NULL, TRUE and FALSE literals, and one button per variable of the
 * accepted type. It adds a gray info line when no variable button appears. The second constructor
 * offers Cancel plus one button per plain string, graying the current one.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.cydalia.access.Common;
import com.cydalia.access.FoxService;

import java.util.List;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Button;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class SelectionFigure extends RoundedRectangle {

	/**
	 * The set-value, NULL, TRUE and FALSE flags take effect only when writeAble is true. A
	 * selectAbleType of -1 accepts variables of every type; any other value accepts only variables
	 * whose getType() equals it.
	 */
	public SelectionFigure(List<FunctionObjectVariable> variables, boolean writeAble, boolean setValueAllowed, boolean specialNullAllowed, boolean specialTrueAllowed, boolean specialFalseAllowed, ISelectionChanged selectionChanged, 
			int selectionType, FigureContainer container, String currentSelection, int selectAbleType) {
		// One column of equal width; every row gets a FILL_HORIZONTAL constraint so all buttons
		// stretch to the figure's width.
		GridLayout gl = new GridLayout(1, true);
		this.setLayoutManager(gl);

		System.out.println("WRITEABLE = " + writeAble);
		System.out.println("SET VALUE ALLOWED = " + setValueAllowed);
		System.out.println("NULL ALLOWED = " + specialNullAllowed);
		System.out.println("TRUE ALLOWED = " + specialTrueAllowed);
		System.out.println("FALSE ALLOWED = " + specialFalseAllowed);

		//CANCEL
		Button cancelButton = new Button();
		cancelButton.setLayoutManager(new ToolbarLayout());
		gl.setConstraint(cancelButton, new GridData(GridData.FILL_HORIZONTAL));

		Label cancelButtonTextLabel = new Label("Cancel");
		cancelButtonTextLabel.setForegroundColor(ColorConstants.red);
		cancelButton.add(cancelButtonTextLabel);
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Cancel reports nothing to the callback; it only closes the figure.
				container.removeSelectionFigure();
			}
		});
		this.add(cancelButton);

		//SET VALUE
		if (writeAble) {
			if (setValueAllowed) {
				Button writeAbleButton = new Button();
				writeAbleButton.setLayoutManager(new ToolbarLayout());
				gl.setConstraint(writeAbleButton, new GridData(GridData.FILL_HORIZONTAL));

				Label buttonTextLabel = new Label("Set value");
				buttonTextLabel.setForegroundColor(AbstractFigureBrick.COLOR_OWN_VALUE);
				writeAbleButton.add(buttonTextLabel);

				writeAbleButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						// The figure is removed before the modal dialog opens, so it is gone
						// whether the dialog ends with OK or Cancel.
						container.removeSelectionFigure();
						SetValueDialog setValueDialog = new SetValueDialog(Display.getCurrent().getActiveShell());
						if (setValueDialog.open() == Window.OK) {
							// The final false marks an own value, neither a variable nor a special
							// literal. If OK is pressed without typing, getText() is null.
							selectionChanged.changeSelection(selectionType, setValueDialog.getText(), false);
						}
					}
				});

				this.add(writeAbleButton);
			}

			if (specialNullAllowed) {
				//NULL
				Button nullButton = new Button();
				nullButton.setLayoutManager(new ToolbarLayout());
				gl.setConstraint(nullButton, new GridData(GridData.FILL_HORIZONTAL));

				Label nullButtonTextLabel = new Label("NULL");
				nullButtonTextLabel.setForegroundColor(AbstractFigureBrick.COLOR_SPECIAL);
				nullButton.add(nullButtonTextLabel);
				nullButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent event) {
						// The true flag marks a special literal. The callback runs before the
						// figure is removed, the same order the TRUE, FALSE and variable buttons
						// use.
						selectionChanged.changeSelection(selectionType, "NULL", true);
						container.removeSelectionFigure();
					}
				});
				this.add(nullButton);
			}

			if (specialTrueAllowed) {
				//TRUE
				Button trueButton = new Button();
				trueButton.setLayoutManager(new ToolbarLayout());
				gl.setConstraint(trueButton, new GridData(GridData.FILL_HORIZONTAL));

				Label trueButtonTextLabel = new Label("TRUE");
				trueButtonTextLabel.setForegroundColor(AbstractFigureBrick.COLOR_SPECIAL);
				trueButton.add(trueButtonTextLabel);
				trueButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent event) {
						selectionChanged.changeSelection(selectionType, "TRUE", true);
						container.removeSelectionFigure();
					}
				});
				this.add(trueButton);
			}

			if (specialFalseAllowed) {
				//FALSE
				Button falseButton = new Button();
				falseButton.setLayoutManager(new ToolbarLayout());
				gl.setConstraint(falseButton, new GridData(GridData.FILL_HORIZONTAL));

				Label falseButtonTextLabel = new Label("FALSE");
				falseButtonTextLabel.setForegroundColor(AbstractFigureBrick.COLOR_SPECIAL);
				falseButton.add(falseButtonTextLabel);
				falseButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent event) {
						selectionChanged.changeSelection(selectionType, "FALSE", true);
						container.removeSelectionFigure();
					}
				});
				this.add(falseButton);
			}
		}

		// Counts only the variables that passed the type filter; the info message chosen below
		// depends on it.
		int addedFields = 0;
		if (variables != null)
		for (final FunctionObjectVariable data : variables) {
			// For example, a selectAbleType of 2 skips a variable of type 1, while -1 lets it
			// through.
			if (selectAbleType == -1 || selectAbleType == data.getType()) {

				Button dataButton = new Button();
				dataButton.setLayoutManager(new ToolbarLayout());
				gl.setConstraint(dataButton, new GridData(GridData.FILL_HORIZONTAL));

				final Label buttonTextLabel = new Label(data.getName());
				buttonTextLabel.setIcon(FoxService.getImageByType(data.getType()));
				dataButton.add(buttonTextLabel);
				dataButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						// Uses the two-argument changeSelection with the variable's name, read
						// back from the label.
						selectionChanged.changeSelection(selectionType, buttonTextLabel.getText());
						container.removeSelectionFigure();
					}
				});
				this.add(dataButton);
				addedFields++;
			}
		}
		// A null or empty list gives the generic message. The type message can appear only for a
		// concrete selectAbleType, because -1 accepts every variable and so leaves addedFields
		// equal to the list size.
		if (variables == null || variables.size() == 0) {
			Label infoLabel = new Label("No variable available!");
			infoLabel.setForegroundColor(AbstractFigureBrick.COLOR_DISABLED);
			gl.setConstraint(infoLabel, new GridData(GridData.FILL_HORIZONTAL));
			this.add(infoLabel);
		}else if(addedFields == 0){
			// getType(selectAbleType).text gives the display name of the one type that would have
			// been accepted.
			Label infoLabel = new Label("Only type of "+Common.getInstance().getType(selectAbleType).text+"!");
			infoLabel.setForegroundColor(AbstractFigureBrick.COLOR_DISABLED);
			gl.setConstraint(infoLabel, new GridData(GridData.FILL_HORIZONTAL));
			this.add(infoLabel);
		}
	}

	/**
	 * datas must be non-null, since the loop iterates it directly. This variant offers no own
	 * value or special literals and sends each string through the two-argument changeSelection.
	 */
	public SelectionFigure(List<String> datas, ISelectionChanged selectionChanged, int selectionType, FigureContainer container, String currentSelection) {
		GridLayout gl = new GridLayout(1, true);
		this.setLayoutManager(gl);

		Button cancelButton = new Button();
		cancelButton.setLayoutManager(new ToolbarLayout());
		gl.setConstraint(cancelButton, new GridData(GridData.FILL_HORIZONTAL));

		Label cancelButtonTextLabel = new Label("Cancel");
		cancelButtonTextLabel.setForegroundColor(ColorConstants.red);
		cancelButton.add(cancelButtonTextLabel);
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				container.removeSelectionFigure();
			}
		});
		this.add(cancelButton);

		for (final String data : datas) {
			Button dataButton = new Button();
			dataButton.setLayoutManager(new ToolbarLayout());
			gl.setConstraint(dataButton, new GridData(GridData.FILL_HORIZONTAL));

			final Label buttonTextLabel = new Label(data);
			dataButton.add(buttonTextLabel);
			// The entry equal to currentSelection is only grayed, not disabled, so clicking it
			// still reports it; a null currentSelection grays nothing.
			if (currentSelection != null && data.equals(currentSelection)) {
				buttonTextLabel.setForegroundColor(AbstractFigureBrick.COLOR_DISABLED);
			}
			dataButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					selectionChanged.changeSelection(selectionType, buttonTextLabel.getText());
					container.removeSelectionFigure();
				}
			});
			this.add(dataButton);
		}
	}

}
