/*
 * Hosts an AlexaComposite and acts as the manager it calls back into, holding the
 * StoreOnlineClient and StoreLoginData that the composite reads and sets. Server notifications for
 * the account list, login, name availability and login errors are passed to the composite or shown
 * in an error box. Add, remove and update each ask the client for a fresh account list instead of
 * changing local state; the result is expected back through setAlexaAccounts. The forwarding
 * methods use composite directly, so createDialogArea must have run first.
 */
package com.cydalia.foxcfgr.editors.alexa;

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

public class AlexaAccountDlg extends MyDialog implements IAlexaAccountDlgManager {

	private FoxService foxService;
	private IEventBroker broker;
	private StoreLoginData storeLoginData = null;
	private StoreOnlineClient soc = null;
	private AlexaComposite composite;


	
	public AlexaAccountDlg(Shell parentShell, FoxService fs, IEventBroker broker) {
		super(parentShell, Loc.get("alexa_account_manager"), "Manager", new Point(600,700), true, true, false);
		this.foxService = fs;
		this.broker = broker;
	}
	
	


	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		Composite container = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		container.setLayoutData(layoutData);
		container.setLayout(new GridLayout(2, true));
		// Passing this lets the composite reach the client, login data and broker through the
		// manager interface.
		composite = new AlexaComposite(container, foxService, this);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,2,1));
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
		// Login data is cleared before onLogout runs, so the composite already sees null from
		// getStoreLoginData during that call.
		setStoreLoginData(null);
		// The check skips the notice once the dialog's widgets are gone, for example after it has
		// closed.
		if (composite!=null && !composite.isDisposed()) {
			composite.onLogout();
		}
	}

	public void setAlexaAccounts(List<AlexaAccount> alexaAccounts) {
		composite.setAlexaAccounts(alexaAccounts);
	}
	
	/**
	 * This needs setStoreOnlineClient to have been called first, because soc starts as null.
	 */
	public void addAlexaAccount() {
		soc.sendListAlexaAccounts();
	}

	public void removeAlexaAccount() {
		soc.sendListAlexaAccounts();
	}	
	
	public void updateAlexaAccount() {
		soc.sendListAlexaAccounts();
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

	/**
	 * The message is prefixed with a localized server-response label.
	 */
	public void showError(String message) {
		MessageDialog.openError(
				getShell(),
				Loc.get("Error"),
				Loc.get("server_response") + " : " + message);
	}
}
