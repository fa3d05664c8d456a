/*
 * A dialog that lets the user pick a size between 2 and 100 with a spinner, starting from the
 * caller's current size. The spinner's modify listener copies each change into the size field, and
 * getSize returns it after the dialog closes. If the user never changes the spinner, getSize
 * returns the value passed to the constructor.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class FigureAndOrSettingsDialog extends MyDialog {

	/**
	 * Selected Size
	 */
	private int size = 2;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            The Shell
	 * @param currentSize
	 *            selected Size
	 */
	public FigureAndOrSettingsDialog(Shell parent, int currentSize) {
		super(parent, Loc.get("refresh_size"), null, new Point(300, 150));
		size = currentSize;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		parent.setLayout(new GridLayout(1, false));

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		final Label sizeLabel = new Label(container, SWT.NONE);
		sizeLabel.setText(Loc.get("size") + " : ");
		sizeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,
				false, false));

		final Spinner sizeSpinner = new Spinner(container, SWT.BORDER
				| SWT.READ_ONLY);
		// The spinner keeps its shown value within 2..100. The size field is updated only by the
		// modify listener, so an out-of-range currentSize passes through unchanged unless a modify
		// event arrives.
		sizeSpinner.setSelection(size);
		sizeSpinner.setMinimum(2);
		sizeSpinner.setMaximum(100);
		sizeSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
				false));

		sizeSpinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// Because the spinner is read-only, the value can change only through its arrow
				// controls, and each change lands here.
				size = sizeSpinner.getSelection();
			}
		});

		return container;
	}

	/**
	 * Gets selected size
	 * 
	 * @return selected size
	 */
	public int getSize() {
		return size;
	}
}
