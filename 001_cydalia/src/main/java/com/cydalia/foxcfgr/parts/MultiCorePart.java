package com.cydalia.foxcfgr.parts;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * View with a four-column table (id, coreId, Status, Host) on the left of a sash and an empty
 * panel on the right.
 */
public class MultiCorePart {

	private Table table;

	/**
	 * Create contents of the view part.
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		parent.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		SashForm sashForm = new SashForm(parent, SWT.NONE);
		
		TableViewer tableViewer = new TableViewer(sashForm, SWT.BORDER | SWT.FULL_SELECTION);
		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		TableViewerColumn tableViewerColumnId = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnId = tableViewerColumnId.getColumn();
		tblclmnId.setWidth(49);
		tblclmnId.setText("id");
		
		TableViewerColumn tableViewerColumnCoreId = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnCoreId = tableViewerColumnCoreId.getColumn();
		tblclmnCoreId.setWidth(100);
		tblclmnCoreId.setText("coreId");
		
		TableViewerColumn tableViewerColumnStatus = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnStatus = tableViewerColumnStatus.getColumn();
		tblclmnStatus.setWidth(100);
		tblclmnStatus.setText("Status");
		
		TableViewerColumn tableViewerColumnHost = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnHost = tableViewerColumnHost.getColumn();
		tblclmnHost.setWidth(100);
		tblclmnHost.setText("Host");
		
		// Second child of the sash. setWeights needs exactly one weight per child, so removing
		// this composite would make the two-element array below throw.
		new Composite(sashForm, SWT.NONE);
		// Splits the width 332:115, about 74% for the table and 26% for the panel.
		sashForm.setWeights(new int[] {332, 115});
	}

	@PreDestroy
	public void dispose() {
	}

	@Focus
	public void setFocus() {
	}
}
