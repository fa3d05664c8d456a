/*
 * Hosts a BAComposite that manages backup accounts, and gives it access to the store client, login
 * data and event broker through the manager interface. The online client and login data are set
 * from outside. addBackupAccount, removeBackupAccount and updateBackupAccount each only ask the
 * client to send the account list again. setBackupAccounts hands the received list to the
 * composite. The forwarding methods need createDialogArea to have run, because composite is null
 * before that.
 */
package com.cydalia.foxcfgr.editors.backup;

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

public class BackupAccountDlg extends MyDialog implements IBackupAccountDlgManager {
	private FoxService foxService;

	private IEventBroker broker;

	private BAComposite composite;

	private StoreLoginData storeLoginData = null;
	private StoreOnlineClient soc = null;

	/**
	 * Create the dialog.
	 */
	public BackupAccountDlg(Shell parentShell, FoxService foxService, IEventBroker broker) {
		super(parentShell, Loc.get("backup_account_manager"), "Manager", new Point(600, 700),
				true, true, false);
		this.foxService = foxService;
		this.broker = broker;
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The parent gets one column. The container has two equal columns, which the composite
		// spans.
		parent.setLayout(new GridLayout(1, false));

		Composite container = new Composite(parent, SWT.NULL);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, true));

		composite = new BAComposite(container, foxService, this);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		return container;
	}

	@Override
	public void logout() {
		// Clears the login data first, then notifies the composite only if it still exists and is
		// not disposed, since logout may arrive after the dialog has closed.
		setStoreLoginData(null);
		if (composite != null && !composite.isDisposed())
			composite.onLogout();
	}

	@Override
	public StoreOnlineClient getStoreOnlineClient() {
		return soc;
	}

	public void notifiedScadaServerLogin(StoreLoginData loginData) {
		// Unlike logout, this assumes the composite exists and is not disposed.
		composite.setScadaServerLogin(loginData);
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
	public IEventBroker getBroker() {
		return broker;
	}

	@Override
	public StoreLoginData getStoreLoginData() {
		return storeLoginData;
	}

	private void showErrorMessage(String title, String message) {
		// The message is shown as the localised "server_response" text, then " : ", then the
		// message.
		MessageDialog.openError(getShell(), title,
				Loc.get("server_response") + " : " + message);
	}

	public void setBackupAccounts(List<BackupAccount> accounts) {
		composite.setBackupAccounts(accounts);
	}

	public void addBackupAccount() {
		// Requires setStoreOnlineClient to have been called; with soc still null this throws.
		soc.sendListBackupAccounts();
	}

	public void removeBackupAccount() {
		soc.sendListBackupAccounts();
	}

	public void updateBackupAccount() {
		soc.sendListBackupAccounts();
	}

	public void setUserAvailable(boolean available) {
		composite.setUserAvailable(available);
	}

}
