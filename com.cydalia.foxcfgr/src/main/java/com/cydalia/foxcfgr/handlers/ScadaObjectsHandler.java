/*
 * Opens the SCADA object dialog and relays event broker topics to it while it is open. The dlg
 * field is set before open and cleared once open returns, so each receiver passes its payload to
 * the matching dialog method only in that time and drops it otherwise. Receivers run on the UI
 * thread through @UIEventTopic. They are optional, so they are skipped when no event value is
 * present.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.bundles.JsonResponse;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.scadaobject.ScadaObjectDlg;
import com.cydalia.foxcfgr.scadaobject.ScadaObjectInfo;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.widgets.Shell;

/**
 * Show SCADA object manager dialog (store and controller side). Store and controller replies are
 * forwarded to the dialog while it is open.
 */
public class ScadaObjectsHandler {

	private ScadaObjectDlg dlg;

	@Execute
	public void execute(Shell shell, FoxService foxService, IEventBroker eventBroker) {
		dlg = new ScadaObjectDlg(shell, foxService, eventBroker);
		dlg.open();
		// Clearing it stops later events from reaching a closed dialog.
		dlg = null;
	}

	@CanExecute
	public boolean canExecute(FoxService foxService) {
		return foxService.getLoginData() != null;
	}

	/**
	 * This receiver and the next both listen on "storeLoginData". Injection matches the payload
	 * type, so login data comes here and a String message goes to recvLoginError.
	 */
	@Inject @Optional
	private void recvLogin(@UIEventTopic("storeLoginData") StoreLoginData loginData) {
		if (dlg != null)
			dlg.notifiedScadaServerLogin(loginData);
	}

	@Inject @Optional
	private void recvLoginError(@UIEventTopic("storeLoginData") String msg) {
		if (dlg != null)
			dlg.notifiedBundleServerLoginFailed(msg);
	}

	/**
	 * A failed connection is reported through the same dialog method as a refused login.
	 */
	@Inject @Optional
	private void recvConnectionFailed(@UIEventTopic("storeConnectionFailed") String msg) {
		if (dlg != null)
			dlg.notifiedBundleServerLoginFailed(msg);
	}

	@Inject @Optional
	private void recvServerList(@UIEventTopic("listScadaObjects") List<ScadaObjectInfo> infos) {
		if (dlg != null)
			dlg.notifiedScadaServerList(infos);
	}

	/**
	 * Controller-side list, kept apart from the store list above.
	 */
	@Inject @Optional
	private void recvCoreList(@UIEventTopic("coreListScadaObjects") List<ScadaObjectInfo> infos) {
		if (dlg != null)
			dlg.notifiedServerListFromCore(infos);
	}

	@Inject @Optional
	private void recvImage(@UIEventTopic("scadaObjectImage") ByteArrayInputStream image) {
		if (dlg != null)
			dlg.notifiedScadaInfoImage(image);
	}

	/**
	 * Store-side results; the core-prefixed topics below carry the controller replies.
	 */
	@Inject @Optional
	private void recvDeleted(@UIEventTopic("scadaObjectDeleted") JsonResponse sr) {
		if (dlg != null)
			dlg.notifiedScadaInfoDeleted(sr);
	}

	@Inject @Optional
	private void recvUploaded(@UIEventTopic("scadaObjectUploaded") JsonResponse sr) {
		if (dlg != null)
			dlg.notifiedScadaInfoUploaded(sr);
	}

	/**
	 * An object downloaded from the store is passed on to the controller.
	 */
	@Inject @Optional
	private void recvDownloaded(@UIEventTopic("downloadScadaObject") byte[] data) {
		if (dlg != null)
			dlg.notifiedScadaObjectDonwloaded(data);
	}

	@Inject @Optional
	private void recvUploadedToCore(@UIEventTopic("coreScadaObjectUploaded") JsonResponse sr) {
		if (dlg != null)
			dlg.notifiedScadaObjectUploadedToCore(sr);
	}

	@Inject @Optional
	private void recvDeletedFromCore(@UIEventTopic("coreScadaObjectDeleted") JsonResponse sr) {
		if (dlg != null)
			dlg.notifiedScadaObjectDeletedFromCore(sr);
	}

}
