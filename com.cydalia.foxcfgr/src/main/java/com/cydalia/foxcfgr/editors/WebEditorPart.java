/*
 * Shows the page named by the part node's "url" property in an embedded SWT browser that fills the
 * part; with no url the browser stays blank.
 */
package com.cydalia.foxcfgr.editors;

import javax.annotation.PostConstruct;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class WebEditorPart extends AbstractEditor {
	private Browser browser;

	
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
	   	setMPart(part);
	   	// A single column lets the browser take all the space horizontally and vertically.
	   	parent.setLayout(new GridLayout(1, false));

		browser = new Browser(parent, SWT.NONE);
		browser.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, true));
		
		String url= (String) getPartNode().getProperty("url");
		System.out.println("url=" + url);
		if (url!=null) browser.setUrl(url);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void setFocus() {
	}
	
}
