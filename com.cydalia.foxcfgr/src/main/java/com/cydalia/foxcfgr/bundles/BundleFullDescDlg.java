/*
 * A dialog that shows a bundle's full description as HTML in an embedded browser. createDialogArea
 * builds the browser and then makes the doc request through foxService's login data. The request
 * carries the bundle's symbolic name, its major.minor.micro version and the help language. Nothing
 * is returned to this dialog, so the text reaches the browser only through refreshBrowserHTMLText.
 * The button bar lacks the OK button.
 */
package com.cydalia.foxcfgr.bundles;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Version;

public class BundleFullDescDlg extends MyDialog
{
	private Browser browser;
	private FoxService foxService;
	private OnlineBundleInfo info;
	
	public BundleFullDescDlg(Shell parentShell, FoxService foxService, OnlineBundleInfo info) {
		super(parentShell, Loc.get("description"), "Detail", new Point(500, 500), true, true, false);
		this.foxService = foxService;
		this.info = info;
	}
	
	/**
	 * shell creation
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// create composite with a gridlayout
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		browser = new Browser(container, SWT.NONE);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Version version = info.getVersion();
		// The qualifier is dropped, so a version of 1.2.3 with any qualifier is sent as "1.2.3".
		String versionString = version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
		foxService.getLoginData().getHttpClientDoc().sendGetBundleFullDesc(info.getSymbolicName(), versionString, Loc.getHelpLocale().getLanguage());
		
		return container;
	}
	
	/**
	 * refresh internal data
	 * @param text
	 */
	public void refreshBrowserHTMLText( String text )
	{
		// browser is set only in createDialogArea, so this must not be called before the dialog
		// area exists.
		browser.setText(text);
	}
	
	/**
	 * hack to disable 'ok' button
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		// No button is built for the OK id and null is returned, so only the remaining buttons
		// appear.
		if( id == OK ) return null;
		return super.createButton(parent, id, label, defaultButton);
	}
}
