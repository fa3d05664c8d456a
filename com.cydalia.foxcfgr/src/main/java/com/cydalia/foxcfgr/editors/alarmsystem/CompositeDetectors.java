/*
 * Lists detectors in a table under a "Detectors" label. The panel uses FormLayout, with every
 * attachment at a fixed pixel offset from the top-left corner. setDetectors stores the list and
 * hands the viewer an array copy of it as input. ContentProvider returns that array as the rows,
 * and TableLabelProvider turns each detector into cell text according to its subtype.
 */
package com.cydalia.foxcfgr.editors.alarmsystem;

import java.util.List;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

public class CompositeDetectors extends Composite {
	private List<Detector> detectors;
	private Table table;
	private TableViewer tableViewer;

	public CompositeDetectors(Composite parent, int style) {
		super(parent, style);

		setLayout(new FormLayout());

		Label lblDetectors = new Label(this, SWT.NONE);
		FormData fd_lblDetectors = new FormData();
		fd_lblDetectors.right = new FormAttachment(0, 70);
		fd_lblDetectors.top = new FormAttachment(0, 10);
		fd_lblDetectors.left = new FormAttachment(0, 10);
		lblDetectors.setLayoutData(fd_lblDetectors);
		lblDetectors.setText("Detectors");

		// Once layout runs, the FormData attachments set this composite's bounds, giving a fixed
		// box from (10, 30) to (273, 277). The TableColumnLayout then sizes the table's columns
		// inside it.
		Composite composite = new Composite(this, SWT.NONE);
		composite.setBounds(10, 30, 64, 64);
		FormData fd_composite = new FormData();
		fd_composite.bottom = new FormAttachment(0, 277);
		fd_composite.right = new FormAttachment(0, 273);
		fd_composite.top = new FormAttachment(0, 30);
		fd_composite.left = new FormAttachment(0, 10);
		composite.setLayoutData(fd_composite);
		composite.setLayout(new TableColumnLayout());

		tableViewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);
		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		tableViewer.setLabelProvider(new TableLabelProvider());
		tableViewer.setContentProvider(new ContentProvider());
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void setDetectors(List<Detector> detectors) {
		this.detectors = detectors;
		updateData();
	}

	/**
	 * A null list is ignored, so the table keeps its previous rows. toArray makes a new array, so
	 * later changes to the list appear only after setDetectors is called again.
	 */
	private void updateData() {
		if (detectors != null) {
			tableViewer.setInput(detectors.toArray());
		}
	}

	private class TableLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Column 0 is the name. Column 1 shows the enable state by subtype: a DetectorType2 with
		 * the internal flag on and the external flag off gives "Int:ON,Ext:OFF". Other columns,
		 * and column 1 for a plain Detector, fall back to toString.
		 */
		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex==0) {
				return ((Detector)element).getName();
			}

			if (columnIndex==1) {
				if (element instanceof DetectorType1) {
					return ((DetectorType1)element).getValue()?"ON":"OFF";
				} else if (element instanceof DetectorType2) {
					String valInt = ((DetectorType2)element).isValInt()?"Int:ON":"Int:OFF";
					String valExt = ((DetectorType2)element).isValExt()?"Ext:ON":"Ext:OFF";
					return valInt+","+valExt;
				}
			}
			return element.toString();
		}
	}

	private static class ContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			// The cast holds because updateData only ever sets an Object[] as input.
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
