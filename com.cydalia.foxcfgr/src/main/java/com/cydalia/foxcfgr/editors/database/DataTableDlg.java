/*
 * Shows one series of a DataSets object as a read-only table with three columns: timestamp, value
 * and the time since the previous row. createDialogArea first adds labels for the time range and
 * the point count, then builds the table. All three columns share a single label provider, which
 * chooses the cell text by column index. The content provider turns the input list into the
 * table's rows. The duration column reads the row above back from the viewer, so it depends on the
 * rows staying in list order, and no sorter is set.
 */
package com.cydalia.foxcfgr.editors.database;

import com.ibm.icu.text.SimpleDateFormat;
import com.cydalia.access.FoxUtils;
import com.cydalia.i18n.Loc;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class DataTableDlg extends Dialog {
	
	private TableViewer viewer;		
	private DataSets dataSets;
	
	public DataTableDlg(Shell parentShell, DataSets dataSets) {
		super(parentShell);
		// This replaces the dialog's default shell style with a resizable window that can be
		// minimised and maximised; no modality bit is included.
		setShellStyle(SWT.MIN | SWT.RESIZE | SWT.CLOSE | SWT.MAX | SWT.TITLE);
		this.dataSets = dataSets;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		
		// The cast relies on the JFace Dialog dialog area using a GridLayout; the margins and
		// spacing are then reduced so the table gets most of the space.
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.horizontalSpacing = 1;
		gridLayout.marginWidth = 1;
		gridLayout.marginHeight = 1;
		gridLayout.verticalSpacing = 2;
		
		Label lblRange = new Label(container, SWT.NONE);
		// Both ends of the range are epoch-millisecond values, formatted the same way as the
		// timestamp column.
		lblRange.setText("Range: " + tsToText(dataSets.getFrom()) + " - "  + tsToText(dataSets.getTo()));
		Label lblSize = new Label(container, SWT.NONE);
		// Only the first series is counted and shown in the table; with no series the size is 0
		// and the table is empty.
		lblSize.setText("Size: " + (dataSets.getPoints().isEmpty() ? 0 : dataSets.getPoints().get(0).size()));

		viewer = new TableViewer(container, SWT.BORDER | SWT.HIDE_SELECTION | SWT.NO_FOCUS);
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setHeaderVisible(true);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 1;
		viewer.getTable().setLayoutData(gridData);
		TableContentProvider contentProvider = new TableContentProvider();	
		TableLabelProvider labelProvider = new TableLabelProvider();
		// Each column gets the same provider instance, so update() must tell the columns apart by
		// cell.getColumnIndex().
		createColumns(labelProvider);
		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(labelProvider);				
		// An empty list stands in when there are no series, so the content provider's List cast
		// always receives a list and never null.
		List<DataSets.Point> entries = dataSets.getPoints().isEmpty() ? new LinkedList<DataSets.Point>() : dataSets.getPoints().get(0);
		viewer.setInput(entries);
		
		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,	true);
		createButton(parent, IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL, false);
	}
	
	/**
	 * The dialog always opens at 600 by 800 pixels, whatever its content.
	 */
	protected Point getInitialSize() {
		return new Point(600, 800);
	}
	
	private void createColumns(TableLabelProvider labelProvider) {
		TableViewerColumn c; 		
		c = new TableViewerColumn(viewer, SWT.NONE);
		c.getColumn().setText(Loc.get("timestamp"));
		c.getColumn().setWidth(180);		
		c.setLabelProvider(labelProvider);
		c = new TableViewerColumn(viewer, SWT.NONE);
		c.getColumn().setText(Loc.get("value"));
		c.getColumn().setWidth(300);
		c.setLabelProvider(labelProvider);
		c = new TableViewerColumn(viewer, SWT.NONE);
		c.getColumn().setText(Loc.get("duration"));
		c.getColumn().setWidth(100);
		c.setLabelProvider(labelProvider);
	}
	
	/**
	 * This formats epoch milliseconds in the default time zone, for example "2020/01/31 -
	 * 13:05:09.042", using a new formatter on each call.
	 */
	private String tsToText(long ts) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd - HH:mm:ss.SSS");
		return sdf.format(new Date(ts));
	}
	

	public class TableContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			// Any input that is not a List would throw ClassCastException here.
			return ((List) inputElement).toArray();
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}		
	}
	
	public class TableLabelProvider extends CellLabelProvider {
						
		@Override
		public void update(ViewerCell cell) {
			// Elements that are not points leave the cell unchanged.
			if(cell.getElement() instanceof DataSets.Point) {
				DataSets.Point p = (DataSets.Point) cell.getElement();
				switch(cell.getColumnIndex()) {
    			case 0:
    				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd - HH:mm:ss.SSS");
    				cell.setText(sdf.format(new Date(p.ts)));
    				cell.setImage(null);
    				break;
    			case 1:
    				// A null value shows as an empty cell; any other value shows its toString()
    				// text.
    				cell.setText(p.value != null ? "" + p.value : "");
    				break;
    			case 2:
    				// A duration is the gap to the row above it in the list. The first row shows "-".
    				int idx = viewer.getTable().indexOf((TableItem) cell.getItem());
    				if(idx > 0) {
    					// Timestamps are in milliseconds, so a row at 1750 below a row at 1000
    					// gives dur = 750 ms. The value is negative if the list is not in
    					// ascending time order.
    					long dur = p.ts - ((DataSets.Point) viewer.getElementAt(idx - 1)).ts;
    					System.out.println("dur=" + dur);
    					cell.setText(FoxUtils.getDurationAsText(dur));
    				} else {
    					cell.setText("-");
    				}
    				break;    				
    			}
			}
		}		
	}		

}
