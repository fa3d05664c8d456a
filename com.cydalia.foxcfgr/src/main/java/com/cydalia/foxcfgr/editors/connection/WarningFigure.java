/*
 * A rounded draw2d box placed in a FigureContainer to report a connection problem. A localized
 * message is built from a code and optional extra info, and the code picks a yellow info or red
 * warning background. The message label spans the whole first row. The optional action button, the
 * optional edit-connection button and the ignore button share the row below. Ignore asks the root
 * to remove this figure, and edit-connection asks the root to open a filter for the connection.
 * The SWT background Color is created while the label is built and is released only by cleanUp.
 */
package com.cydalia.foxcfgr.editors.connection;

import com.cydalia.access.FoxConnection;
import com.cydalia.i18n.Loc;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Button;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.widgets.Display;

public class WarningFigure extends RoundedRectangle{
	/**
	 * Receives the removeWarning and openFilter calls and supplies the zoom scale used in paint.
	 */
	private FigureContainer root;
	private Button okButton;
	private Button actionButton;
	/**
	 * Set by getWarningLabel in every constructor. It is an OS resource, so cleanUp must dispose
	 * of it.
	 */
	private Color backgroundColor;
	private FoxConnection connection;
	
	/**
	 * Uses a single column, so the label sits above the ignore button.
	 */
	public WarningFigure(int code, FigureCanvas gefCanvas, FigureContainer root){
		this.root = root;
		new FigureActions(this, gefCanvas, null);	
		
		GridLayout thisLayout = new GridLayout(1, false);
		this.setLayoutManager(thisLayout);
		
		// Add warning label with warning msg
		Label warningLabel = this.getWarningLabel(code, null);
		GridData labelGridData = new GridData(GridData.FILL_HORIZONTAL);
		thisLayout.setConstraint(warningLabel, labelGridData);
		
		// add ok button
		this.addOkButton(thisLayout);
	}
	
	public WarningFigure(int code, FigureCanvas gefCanvas, FigureContainer root, String actionLabel, Object additionalInfo, FoxConnection connection){
		this.root = root;
		this.connection = connection;
		new FigureActions(this, gefCanvas, null);
		
		// There is one column per button: ignore, plus one if an action label is given, plus one
		// if a connection is given. With both, there are 3 columns.
		int layautLength = 1;
		if (actionLabel != null) layautLength++;
			
		if (connection != null){
			layautLength++;
		}
		
		GridLayout thisLayout = new GridLayout(layautLength, false);
		this.setLayoutManager(thisLayout);
		
		// Add warning label with warning msg
		Label warningLabel = this.getWarningLabel(code, additionalInfo);
		GridData labelGridData = new GridData(GridData.FILL_HORIZONTAL);
		// The span always equals the column count, so the label fills the first row and the
		// buttons wrap onto the second. With 3 columns, the label spans 3 and the action, filter
		// and ignore buttons fill row two.
		if (actionLabel == null){
			if (connection == null){
				labelGridData.horizontalSpan = 1;
			}
			else{
				labelGridData.horizontalSpan = 2;
			}
		}
		else{
			if (connection == null){
				labelGridData.horizontalSpan = 2;
			}
			else{
				labelGridData.horizontalSpan = 3;
			}
		}
		thisLayout.setConstraint(warningLabel, labelGridData);
		
		// add action button
		if (actionLabel != null){
			this.actionButton = new Button(actionLabel);
			this.add(this.actionButton);
			GridData buttonGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
			thisLayout.setConstraint(this.actionButton, buttonGridData);
		}
		
		if (connection != null){
			this.addFilterButton(thisLayout);
		}
		
		// add ok button
		this.addOkButton(thisLayout);
	}
	
	/**
	 * Same as the previous constructor, except that FigureActions is attached only when moveAble
	 * is true.
	 */
	public WarningFigure(boolean moveAble, int code, FigureCanvas gefCanvas, FigureContainer root, String actionLabel, Object additionalInfo, FoxConnection connection){
		this.root = root;
		this.connection = connection;
		if (moveAble == true)
			new FigureActions(this, gefCanvas, null);
		
		int layautLength = 1;
		if (actionLabel != null) layautLength++;
			
		if (connection != null){
			layautLength++;
		}
		
		GridLayout thisLayout = new GridLayout(layautLength, false);
		this.setLayoutManager(thisLayout);
		
		// Add warning label with warning msg
		Label warningLabel = this.getWarningLabel(code, additionalInfo);
		GridData labelGridData = new GridData(GridData.FILL_HORIZONTAL);
		if (actionLabel == null){
			if (connection == null){
				labelGridData.horizontalSpan = 1;
			}
			else{
				labelGridData.horizontalSpan = 2;
			}
		}
		else{
			if (connection == null){
				labelGridData.horizontalSpan = 2;
			}
			else{
				labelGridData.horizontalSpan = 3;
			}
		}
		thisLayout.setConstraint(warningLabel, labelGridData);
		
		// add action button
		if (actionLabel != null){
			this.actionButton = new Button(actionLabel);
			this.add(this.actionButton);
			GridData buttonGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
			thisLayout.setConstraint(this.actionButton, buttonGridData);
		}
		
		if (connection != null){
			this.addFilterButton(thisLayout);
		}
		
		// add ok button
		this.addOkButton(thisLayout);
	}
	
	private void addOkButton(GridLayout thisLayout){
		// The built-in listener removes this figure. Listeners added through
		// setOkButtonActionListener run as well.
		this.okButton = new Button(Loc.get("ignore"));
		this.okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				root.removeWarning(WarningFigure.this);
			}
		});
		this.add(this.okButton);
		GridData buttonGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		thisLayout.setConstraint(this.okButton, buttonGridData);	
	}
	
	private void addFilterButton(GridLayout thisLayout){
		Button filterButton = new Button(Loc.get("edit_connection"));
		filterButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				root.openFilter(WarningFigure.this, connection);
			}
		});
		this.add(filterButton);
		GridData buttonGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		thisLayout.setConstraint(filterButton, buttonGridData);	
	}
	
	/**
	 * Must be called when the figure is discarded, because SWT colors are not freed by garbage
	 * collection.
	 */
	public void cleanUp(){
		this.backgroundColor.dispose();
	}
	
	public void setActionButtonActionListener(ActionListener listener){
		if (this.actionButton != null){
			this.actionButton.addActionListener(listener);
		}
	}
	
	public void setOkButtonActionListener(ActionListener listener){
		if (this.okButton != null){
			this.okButton.addActionListener(listener);
		}
	}
	
	private Label getWarningLabel(int code, Object additionalInfo){
		String warningMsg = "";
		
		// Only these two codes get the yellow info style. Every other code, including unknown
		// ones, gets red.
		if ((code == ConnectionConstants.ERROR_coreIsNotLoaded) ||
		(code == ConnectionConstants.WARNING_inputAndOutputNotSameType))
		{
			warningMsg = Loc.get("info") + ": ";
			this.backgroundColor = new Color(Display.getCurrent(), 255, 228, 138);
		}
		else
		{
			warningMsg = Loc.get("warning") + ": ";
			this.backgroundColor = new Color(Display.getCurrent(), 255, 117, 117);
		}
		
		if (code == ConnectionConstants.WARNING_inputAndOutputNotSameType){
			// additionalInfo must be an Integer array holding at least the source and the target
			// data type ids.
			Integer[] info = (Integer[]) additionalInfo;
			warningMsg += Loc.get("error_input_and_output_are_not_the_same_type") +
				"\n (" + ConnectionConstants.getDataTypeName(info[0]) + " to " + ConnectionConstants.getDataTypeName(info[1]) + ")!";
		}
		else if (code == ConnectionConstants.ERROR_notConnectAble){
			warningMsg += Loc.get("error_connection_types_might_be_incompatible");
		}
		else if (code == ConnectionConstants.ERROR_inputToOutput){
			warningMsg += Loc.get("error_only_from_input_to_output_is_possible");
		}
		else if (code == ConnectionConstants.ERROR_nodeAlreadyExist){
			warningMsg += Loc.get("error_node_already_exist_in_this_editor");
		}
		else if (code == ConnectionConstants.ERROR_deadConnection){
			// info format: "<objectId>;<arg1>;<arg2>", objectId "?" if unknown
			String[] info = (((String) additionalInfo).split(";"));
			// Fewer than three fields throws ArrayIndexOutOfBoundsException. "?;a;b" gives the
			// generic error, while "17;a;b" names object 17.
			if (info[0].equals("?")){
				warningMsg += Loc.get("error_connection_error", info[1], info[2]);
			}
			else{
				warningMsg += Loc.get("error_connection_to_none_existing_object", info[1], info[2]) + "(" + Loc.get("object_id") + " = " + info[0] + ")";
			}
		}
		else if (code == ConnectionConstants.ERROR_coreIsNotLoaded){
			// additionalInfo is concatenated as is, so null prints as "null".
			warningMsg += Loc.get("error_core_is_not_connected") + "  (" + Loc.get("object_id") + " = " + additionalInfo + ")";
		}
		else if (code == ConnectionConstants.ERROR_sourceOrTargetNotFound){
			warningMsg += Loc.get("error_source_or_target_not_found");
		}
		// An unknown code leaves only the "warning: " prefix.
		Label warningLabel = new Label(warningMsg);
		
		this.add(warningLabel);
		return warningLabel;
	}
	
	@Override
	public void paint(Graphics graphics){
		Rectangle r = this.getBounds();
		Pattern gradient = null;
		// The gradient runs from backgroundColor at the top-left to white at the bottom-right, and
		// only at a scale of exactly 1.0. Other zoom levels get a flat fill.
		if (this.root.getScale() == 1.0){
			gradient = new Pattern(Display.getCurrent(), r.x, r.y, r.x+r.width, r.y+r.height, this.backgroundColor, ColorConstants.white);
			graphics.setBackgroundPattern(gradient);
		}
		else {
			graphics.setBackgroundColor(this.backgroundColor);	
		}
		graphics.fillRoundRectangle(r, 8, 8);
		
		super.paint(graphics);
		// The pattern is cleared from the Graphics before it is disposed, so later painting does
		// not use a disposed pattern.
		if (gradient != null){
			graphics.setBackgroundPattern(null);
			gradient.dispose();
		}
	}
}
