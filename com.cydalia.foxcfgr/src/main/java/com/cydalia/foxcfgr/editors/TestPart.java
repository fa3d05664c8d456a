/*
 * Shows a single row in a seven-column grid. A right-aligned "URL base:" label spans two columns,
 * and a bordered text field fills the other five and takes any extra width. The dispose and focus
 * hooks have empty bodies.
 */
package com.cydalia.foxcfgr.editors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TestPart {
	private Text text;

	@PostConstruct
	public void createControls(Composite parent) {
		parent.setLayout(new GridLayout(7, false));
		
		Label lblUrlBase = new Label(parent, SWT.NONE);
		lblUrlBase.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		lblUrlBase.setText("URL base:");
		
		text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
	}

	@PreDestroy
	public void dispose() {
	}

	@Focus
	public void setFocus() {
	}	
}
