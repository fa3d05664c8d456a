/*
 * Acts as a part whose only work at creation is to open the bundle dialog. The injected FoxService
 * and event broker are handed to a BundleDlg whose parent is the currently active shell. The
 * parent composite given to the part receives no controls, and the dispose and focus hooks do
 * nothing.
 */
package com.cydalia.foxcfgr.parts;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.bundles.BundleVendors;
import com.cydalia.foxcfgr.bundles.OnlineBundleVendors;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;
import com.cydalia.foxcfgr.bundles.dialog.BundleDlg;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BundleManagerPart {

	private StoreLoginData storeLoginData = null;
	
	private Text text;
	private Text text_1;
	private Text usernameTextField;
	private Text passwordTextField;
	private Label lblLoggedIn;
	private Button btnUpload;
	private Button btnLogin;
	private Button btnLogin2;
	private Button btnInstall;
	private Button btnHideInstalledBundles;
	private Button btnShowNewestVersions;
	private TreeViewer checkboxTreeViewer_1;
	private TreeViewer checkboxTreeViewer_2;

	private StoreOnlineClient boc = null;

	private BundleVendors bundleVendors;
	private OnlineBundleVendors onlineBundleVendors;

	private Composite scrolledComposite;

	private List<Label> testInfoLabels;
	private Label loggedInInfo;
	
	@Inject
	FoxService foxService;
	@Inject
	IEventBroker broker;
	
	/**
	 * Runs after field injection, so foxService and broker are already set when they are passed to
	 * the dialog.
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		// create the bundle dialog
		BundleDlg bundleDlg = new BundleDlg( Display.getCurrent().getActiveShell(), foxService, broker);
		bundleDlg.open();
	}
	
	@PreDestroy
	public void dispose() {
		
	}
	
	@Focus
	public void setFocus() {
		
	}
	
	
}
