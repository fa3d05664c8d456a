/*
 * Builds a combo box above an empty table inside one composite; no content, listener or service is
 * attached here.
 */
package com.cydalia.foxcfgr.parts;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class ObjectFinderPart {

	private Table table;

	/**
	 * Create contents of the view part.
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		parent.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		// FillLayout stretches this composite over the part, but the composite has no layout of
		// its own, so the setBounds calls fix the combo and table in place.
		Composite composite = new Composite(parent, SWT.NONE);
		
		Combo combo = new Combo(composite, SWT.NONE);
		combo.setBounds(48, 10, 305, 22);
		
		TableViewer tableViewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);
		table = tableViewer.getTable();
		table.setBounds(48, 38, 330, 136);

	}

	@PreDestroy
	public void dispose() {
	}

	@Focus
	public void setFocus() {
	}
}
