/*
 * Shows the help page for the descriptor of the part's node in an embedded browser. Creation sends
 * an asynchronous request for the full description, keyed by descriptor id, release and help
 * language. The HTML reaches recvNewConfig later through the "getDocFullDesc" event and is loaded
 * into the browser there.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.DocFullDesc;
import com.cydalia.i18n.Loc;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.osgi.framework.Version;

public class HelpEditorPart extends AbstractEditor{
	
	private Browser browser;
	
	public HelpEditorPart() {
		super();
	}
	
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		this.setMPart(part);
		
		parent.setLayout(new GridLayout(1, false));
		browser = new Browser(parent, SWT.NONE);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		String releaseCut;
		// OSGi Version parsing keeps only major.minor.micro and drops any qualifier, so
		// "2.1.3.beta" becomes "2.1.3" and "2.1" becomes "2.1.0". A malformed string throws
		// IllegalArgumentException.
		String versionString=foxService.getFoxNodeDescById(getPartNode().getDescId()).getVersion();
		Version version=new Version(versionString);
		releaseCut = version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
		
		// Only sends the request; the page is set by recvNewConfig when the reply event arrives.
		foxService.getLoginData().getHttpClientDoc().sendGetFullDesc(getPartNode().getDescId(),releaseCut, Loc.getHelpLocale().getLanguage());
	}
	
	@Inject
	@Optional
	private void recvNewConfig(@UIEventTopic("getDocFullDesc") DocFullDesc dfd) {
		// A missing descriptor or HTML, or the page of another node type, leaves the browser
		// content unchanged.
		if(dfd != null && getPartNode().getDescId().equals(dfd.getId())) {
			String html = dfd.getHtml();
			if (html != null) {
				browser.setText(html);
			}
		}
	}
	
	@Override
	public void dispose() {
		
	}
	
	@Override
	public void setFocus() {
		
	}

}
