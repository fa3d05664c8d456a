/*
 * Opens the license information dialog for the logged-in server and forwards store and license
 * events to it while it is open. execute builds the dialog from the login data's license info,
 * opens it and then clears the field. Each event method passes its payload on only when the field
 * is set, so events at other times are dropped. The command is enabled only while login data is
 * present.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxService;
import com.cydalia.access.LicenseInfo;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.licensing.LicenseInfoDlg;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.widgets.Shell;

public class LicensingHandler {

	/**
	 * Holds the dialog from its creation until open returns; the event methods check it for null.
	 */
	LicenseInfoDlg dlg = null;
	
	@Execute
	public void execute(Shell shell, FoxService foxService) {
		System.out.println("LicensingHandler, execute loginData=" + foxService.getLoginData());		
		dlg = new LicenseInfoDlg(shell, foxService, foxService.getLoginData().getLicenseInfo());
		dlg.open();
		dlg = null;
	}
	
	@CanExecute
	public boolean canExecute(FoxService foxService) {	
		if (foxService.getLoginData() != null) {
			return true;
		}
		return false;
	}	
	
	
	@Inject @Optional
	private void getNotifiedBundleServerLogin(@UIEventTopic("storeLoginData") StoreLoginData data) {
		if (dlg != null) {
			dlg.notifyLicenseServerLogin(data);
		}				
	}
	
	@Inject @Optional
	private void getNotifiedBundleServerLogin(@UIEventTopic("storeConnectionFailed") String info) {
		if (dlg != null) {
			dlg.notifyLicenseServerLoginFailed(info);
		}				
	}
	
	@Inject @Optional
	private void getNotifiedLicenseUpdated(@UIEventTopic("licenseUpdated") String msg) {
		if (dlg != null) {
			dlg.notifyLicenseReceived(msg);
		}				
	}
	
	/**
	 * A created license is passed to the same dialog call as an updated one.
	 */
	@Inject @Optional
	private void getNotifiedLicenseCreated(@UIEventTopic("licenseCreated") String msg) {
		if (dlg != null) {
			dlg.notifyLicenseReceived(msg);
		}				
	}
	
	@Inject
	@Optional
	private void recvLicenseInjected(@UIEventTopic("licenseInjected") LicenseInfo licenseInfo) { 		 		
		if (dlg != null) {
			dlg.notifyLicenseInjected(licenseInfo);
		}
 	}

}
