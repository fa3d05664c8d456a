/*
 * Shows alarm-system events in a four-column SWT table. setEvents stores the list and pushes it to
 * the viewer as an array. The content provider returns that array unchanged, and the label
 * provider turns each Event into the column texts. The titles array, the weights array and the
 * switch in getColumnText must stay in the same column order.
 */
package com.cydalia.foxcfgr.editors.alarmsystem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

/**
 * Lists events in a table with the columns id, time, title and text. The time is the event's
 * ts taken as milliseconds.
 */
public class CompositeEvents extends Composite {
	private List<Event> events;
	private Table table;
	private TableViewer tableViewer;

	public CompositeEvents(Composite parent, int style) {
		super(parent, style);

		// Both children are placed by fixed pixel offsets from the top-left corner, so the layout
		// does not grow when this composite is resized.
		setLayout(new FormLayout());

		Label lblEvents = new Label(this, SWT.NONE);
		FormData fd_lblEvents = new FormData();
		fd_lblEvents.right = new FormAttachment(0, 70);
		fd_lblEvents.top = new FormAttachment(0, 10);
		fd_lblEvents.left = new FormAttachment(0, 10);
		lblEvents.setLayoutData(fd_lblEvents);
		lblEvents.setText("Events");

		Composite composite = new Composite(this, SWT.NONE);
		FormData fd_composite = new FormData();
		// The table holder is fixed at left 10 to right 473 and top 30 to bottom 277, a box of 463
		// by 247 pixels.
		fd_composite.bottom = new FormAttachment(0, 277);
		fd_composite.right = new FormAttachment(0, 473);
		fd_composite.top = new FormAttachment(0, 30);
		fd_composite.left = new FormAttachment(0, 10);
		composite.setLayoutData(fd_composite);
		// A TableColumnLayout only works on a composite whose only child is the table. That is why
		// the table lives inside this extra composite and not directly in this one.
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		composite.setLayout(tableColumnLayout);

		tableViewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);
		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		String[] titles = new String[] {"Id", "Time", "Title", "Text"};
		// The weights add up to 12, so the Id column gets about 1/12 of the width and Text gets
		// 5/12. For a table near 460 pixels wide, that is roughly 38 and 190 pixels.
		int[] weights = new int[] {1, 3, 3, 5};
		for (int i = 0; i < titles.length; i++) {
			TableViewerColumn column = new TableViewerColumn(tableViewer, SWT.NONE);
			column.getColumn().setText(titles[i]);
			tableColumnLayout.setColumnData(column.getColumn(), new ColumnWeightData(weights[i]));
		}

		// The providers are set here, but no input is given until setEvents, so the table starts
		// out empty.
		tableViewer.setLabelProvider(new TableLabelProvider());
		tableViewer.setContentProvider(new ContentProvider());
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void setEvents(List<Event> events) {
		this.events = events;
		updateData();
	}

	/**
	 * A null list keeps the previous input.
	 */
	private void updateData() {
		if (events != null) {
			// toArray takes a copy. Adding to or removing from the list later does not show in the
			// table until setEvents is called again.
			tableViewer.setInput(events.toArray());
		}
	}

	private class TableLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		/**
		 * One formatter is kept per label provider and reused for every time cell. It formats in
		 * the JVM's default time zone.
		 */
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			Event event = (Event)element;
			switch (columnIndex) {
			case 0:
				return String.valueOf(event.getId());
			case 1:
				// A ts of 0 or below shows an empty cell. Any other value is read as milliseconds
				// since the epoch; for example, 1000 formats as one second past the epoch in local
				// time.
				return event.getTs() > 0 ? dateFormat.format(new Date(event.getTs())) : "";
			case 2:
				return event.getTitle() != null ? event.getTitle() : "";
			case 3:
				return event.getText() != null ? event.getText() : "";
			}
			return "";
		}
	}

	private static class ContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			// The input must be an Object array. updateData is the only place that sets it, and it
			// always passes one.
			return (Object[])inputElement;
		}

		@Override
		public void dispose() {
			// Do nothing
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Do nothing
		}
	}
}
