/*
 * Lists each core login known to the FoxService in a table on the left of a sash, with an empty
 * panel on the right. The table's input is the collection returned by getLoginDatas() at creation.
 * The two event handlers only refresh the viewer, so they pick up changes made to that same
 * collection, and the viewer never switches to a new one. CoresLabelProvider turns each LoginData
 * into the four column texts.
 */
package com.cydalia.foxcfgr.parts;

import com.cydalia.access.DataEvent;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.access.LoginData;
import com.cydalia.i18n.Loc;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * View with a four-column table (id, coreId, Status, Host) of the connected cores on the left of
 * a sash and an empty panel on the right.
 */
public class MultiCorePart {

	/**
	 * Injected before createControls runs, which reads the login list from it.
	 */
	@Inject
	FoxService foxService;

	private Table table;
	private TableViewer tableViewer;

	/**
	 * Create contents of the view part.
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		parent.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		SashForm sashForm = new SashForm(parent, SWT.NONE);
		
		tableViewer = new TableViewer(sashForm, SWT.BORDER | SWT.FULL_SELECTION);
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
		
		new Composite(sashForm, SWT.NONE);
		// Splits the sash about 74 to 26 percent between the table and the empty panel, with one
		// weight per sash child.
		sashForm.setWeights(new int[] {332, 115});

		// ArrayContentProvider turns the input collection into rows on every refresh, one
		// LoginData per row.
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.setLabelProvider(new CoresLabelProvider());
		tableViewer.setInput(foxService.getLoginDatas());
	}

	/**
	 * A core's tree is merged or taken out.
	 */
	@Inject
	@Optional
	private void getNotifiedConf(@UIEventTopic("conf") List<FoxNode> config) {
		// The payload is ignored, and any conf event re-reads every row; UIEventTopic delivers it
		// on the UI thread, as refresh requires.
		tableViewer.refresh();
	}

	/**
	 * A core has finished its login.
	 */
	@Inject
	@Optional
	private void getNotifiedConns(@UIEventTopic("conns") DataEvent data) {
		// Same full refresh for conns events, so a core's status column switches to running once
		// its login is done.
		tableViewer.refresh();
	}

	private class CoresLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Rows must be LoginData, and another element type fails this cast.
			LoginData ld = (LoginData) element;
			if (columnIndex == 0) {
				return String.valueOf(ld.getMcCoreId());
			} else if (columnIndex == 1) {
				return ld.getCoreId();
			} else if (columnIndex == 2) {
				// Status is a localized running text when the core is logged in, otherwise a
				// starting text.
				return Loc.get(ld.isLoggedIn() ? "status_state_running" : "status_state_starting");
			}
			// Column 3, and any index above 2, shows the public host when one is set, else the
			// host.
			return ld.getPublicHost() != null ? ld.getPublicHost() : ld.getHost();
		}
	}

	@PreDestroy
	public void dispose() {
	}

	@Focus
	public void setFocus() {
	}
}
