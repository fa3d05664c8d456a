/*
 * Shows which visualization node the part's node refers to through its "visu" property, and lets
 * the user pick one in a dialog or clear it. The add and delete actions, from mouse or keyboard,
 * only send a property update to foxService and never touch the text field. The text and button
 * states are set solely in updateVisuName, which runs when the controls are created and again on
 * the nodeDeleted and matching updateProperty events.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.dialogs.SelectObjectDlg;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.i18n.Loc;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class UserEditorPart extends AbstractEditor {
	
	private Text text;
	private ImageButton deleteButton;
	private ImageButton addButton;

	
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		setMPart(part);
		
		// Four columns: the label plus the text spanning three on the first row, then a two-column
		// spacer and the two buttons on the second.
		parent.setLayout(new GridLayout(4, false));
		Label lblVisualizationSetting = new Label(parent, SWT.NONE);
		lblVisualizationSetting.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		lblVisualizationSetting.setText(Loc.get("visualization_assigment")+" : ");
		
		text = new Text(parent,  SWT.BORDER | SWT.READ_ONLY);
		text.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false,3,1));
		
		// The spacer fills two cells, which pushes the delete and add buttons into the last two
		// columns.
		Label spaceLabel = new Label(parent, SWT.NONE);
		spaceLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false,2,1));
		
		
		
	
		deleteButton = new ImageButton(parent, "Delete", Loc.get("delete"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				delete();
				super.mouseDown(e);
			}
		});
		

		addButton = new ImageButton(parent, "SelectVisu", Loc.get("select_visualization"));
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				add();
				super.mouseDown(e);
			}
		});

		
		
		// Keyboard shortcuts are attached to the text field and call the same actions as the mouse
		// handlers.
		deleteButton.setKeyListener(new KeyListener(text, true, KeyListener.STANDARD_DELETE) {
			
			@Override
			public void keyPressed() {
				delete();
			}
		});
		

		addButton.setKeyListener(new KeyListener(text, true, KeyListener.STANDARD_ADD) {
			
			@Override
			public void keyPressed() {
				add();
			}
		});
		
		// Runs last because it sets the enabled state of both buttons, which must exist by then.
		updateVisuName();
		
	}
	
	private void delete() {
		// Sending null as the new value clears the assignment.
		foxService.sendUpdateProperty("visu", null, getPartNode().getId());
	}


	private void add() {
		String visuId = null;
		if (getPartNode() != null) {
			// The current id is handed to the dialog, and it stays null when the part has no node.
			visuId = (String) getPartNode().getPropertyValues().get("visu");
		}
		SelectObjectDlg dlg = new SelectObjectDlg(null, foxService, true, "fox.visu", visuId, Loc.get("select_visualization"));
		// Nothing is sent if the dialog is cancelled.
		if (dlg.open() ==  Dialog.OK) {
			visuId = dlg.getSelectedId();
			if (getPartNode() != null) {
				foxService.sendUpdateProperty("visu", visuId, getPartNode().getId());
			}
		}
		
	}

	
	
	
	
	
	
	@Override
	@PreDestroy
	public void dispose() {
	}
	
	@Override
	@Focus
	public void setFocus() {
		text.setFocus();
	}
	
	
	
	/**
	 * Resolves the visu id to a node name. The text is left empty when there is no part node, no
	 * visu property, or the id matches no node.
	 */
	private void updateVisuName() {
		String name = null;
		if (getPartNode() != null) {
			String visuId = (String) getPartNode().getPropertyValues().get("visu");
			if (visuId != null) {
				FoxNode visuNode = foxService.getFoxNodeById(visuId);
				if (visuNode != null) {
					name = visuNode.getName();
				}
			}
		}
		if (name != null) {
			text.setText(name);
		}
		else {
			text.setText("");
		}
		// Exactly one button is enabled: add while nothing is assigned, delete while something is.
		if (name == null) {
			addButton.setEnabled(true);
			deleteButton.setEnabled(false);
		}
		else {
			addButton.setEnabled(false);
			deleteButton.setEnabled(true);
		}
	}
	
	@Inject @Optional  
	private void getNotifiedNodeDeleted(@UIEventTopic("nodeDeleted") String nodeId) { 
		updateVisuName();
	}
	

	@Inject @Optional  
	private void getNotifiedProperty(@UIEventTopic("updateProperty") FoxNode node) { 
		// Only updates to this part's own node matter here.
		if (getPartNode() != null && node.getId().equals(getPartNode().getId())) {
			updateVisuName();
		}
	}
	
}
