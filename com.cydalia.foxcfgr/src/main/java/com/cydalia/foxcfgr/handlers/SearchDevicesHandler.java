package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.DeviceData;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.dialogs.SearchDevicesDlg;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks the controller for devices it can find and lists the answer in the search devices dialog.
 */
public class SearchDevicesHandler {

	/**
	 * Set only while the dialog is open.
	 */
	private SearchDevicesDlg dlg;

	@Execute
	public void execute(Shell shell, FoxService foxService) {
		dlg = new SearchDevicesDlg(shell, foxService);
		// The widgets must exist before the answer can arrive.
		dlg.create();
		foxService.sendSearchDevices(null, null);
		dlg.open();
		dlg = null;
	}

	@Inject @Optional
	private void recvFoundDevices(@UIEventTopic("foundDevices") List<DeviceData> devices) {
		if (dlg != null && devices != null)
			dlg.setDevices(devices);
	}

	@CanExecute
	public boolean canExecute(FoxService foxService) {
		return foxService.getLoginData() != null;
	}

}
