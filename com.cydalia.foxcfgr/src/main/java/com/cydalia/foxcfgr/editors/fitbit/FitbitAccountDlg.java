/*
 * A dialog for managing Fitbit accounts that hosts a FitbitComposite and serves as its
 * IFitbitAccountDlgManager. The store client and login data are injected through setters and read
 * back by the composite. Server events such as login, login errors, name availability and account
 * lists reach the composite through this class. Adding, removing or updating an account only asks
 * the server for the account list again.
 */
package com.cydalia.foxcfgr.editors.fitbit;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.List;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class FitbitAccountDlg extends MyDialog implements IFitbitAccountDlgManager {

	private FoxService foxService;
	private IEventBroker broker;
	private FitbitComposite composite;
	private StoreLoginData storeLoginData = null;
	private StoreOnlineClient soc = null;

	public FitbitAccountDlg(Shell parentShell, FoxService foxService, IEventBroker broker) {
		// The base dialog gets the title, a 600x700 size and three boolean options whose meanings
		// are defined by MyDialog.
		super(parentShell, Loc.get("fitbit_account_manager"), "Manager", new Point(600, 700), true, true, false);
		this.foxService = foxService;
		this.broker = broker;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two equal-width columns, although the composite spans both.
		GridLayout gl_container = new GridLayout(2, true);
		container.setLayout(gl_container);
		
		// Passing this as the manager gives the composite access to the store client, login data
		// and event broker held here.
		composite = new FitbitComposite(container, foxService, this);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		return container;
	}
	
	@Override
	public void setStoreOnlineClient(StoreOnlineClient soc) {
		this.soc = soc;
	}
	
	@Override
	public void setStoreLoginData(StoreLoginData sld) {
		this.storeLoginData = sld;
	}

	@Override
	public StoreOnlineClient getStoreOnlineClient() {
		return soc;
	}

	@Override
	public StoreLoginData getStoreLoginData() {
		return storeLoginData;
	}

	@Override
	public IEventBroker getBroker() {
		return broker;
	}

	@Override
	public void logout() {
		// Clears the login data before telling the composite. The composite may still be null
		// before createDialogArea, or disposed after the dialog closes.
		setStoreLoginData(null);
		if (composite != null && !composite.isDisposed()) 
			composite.onLogout();
	}

	/**
	 * Requires createDialogArea to have run, because composite is used without a null check.
	 */
	public void setFitbitAccounts(List<FitbitAccount> accounts) {
		composite.setFitbitAccounts(accounts);
	}

	/**
	 * Add, remove and update all send the same list request, and soc must have been set through
	 * setStoreOnlineClient first.
	 */
	public void addFitbitAccount() {
		soc.sendListFitbitAccounts();
	}

	public void removeFitbitAccount() {
		soc.sendListFitbitAccounts();
	}

	public void updateFitbitAccount() {
		soc.sendListFitbitAccounts();
	}

	public void notifiedServerLogin(StoreLoginData loginData) {
		composite.setServerLogin(loginData);
	}

	public void setUserAvailable(boolean available) {
		composite.setUserAvailable(available);
	}

	public void notifiedServerLoginError(String errMsg) {
		showError(errMsg);
	}

	public void showError(String message) {
		// Puts the localized "server response" prefix in front of the server's own message.
		MessageDialog.openError(getShell(), Loc.get("Error"), Loc.get("server_response") + " : " + message);
	}

}
