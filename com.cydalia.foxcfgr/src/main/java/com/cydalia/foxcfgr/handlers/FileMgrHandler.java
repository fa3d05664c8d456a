/*
 * Opens the file manager dialog and relays file-operation results that arrive on the event broker
 * to it. The dialog is kept in a field from its creation until open returns. Each event receiver
 * forwards its payload only while that field is set, and events outside that span are ignored.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.FoxService;
import com.cydalia.access.RequestGetFile;
import com.cydalia.access.RequestListFiles;
import com.cydalia.foxcfgr.dialogs.FileManagerDlg;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.widgets.Display;

/**
 * Show File Manager dialog
 *
 */
public class FileMgrHandler {
	private FileManagerDlg fileManagerDlg;

	@Execute
	public void execute(FoxService foxService, IEventBroker eventBroker) {
		fileManagerDlg = new FileManagerDlg(Display.getCurrent().getActiveShell(), foxService, eventBroker);
		fileManagerDlg.open();
		fileManagerDlg = null;
	}

	@CanExecute
	public boolean canExecute(FoxService foxService) {
        boolean canExecute = false;
		// The core version from the login data must parse as an integer of at least 227. A missing
		// or non-numeric value leaves 0 and disables the command, so "226" is off and "227" is on.
		if (foxService.getLoginData() != null) {
            int coreVersion = 0;
            try {
                coreVersion = Integer.parseInt(foxService.getLoginData().getCoreVersion());
            } catch (Exception e) {
                // nothing to do
            }

            // if core older than 227 then no file mgr
            canExecute = coreVersion >= 227;
        }

        return canExecute;
	}

	/**
	 * These receivers are injected with optional event topics and run on the UI thread when their
	 * named topic is posted. Each one maps one topic to the matching dialog notification.
	 */
	@Inject @Optional
	private void recvListFiles(@UIEventTopic("listFiles") RequestListFiles listFiles) {
		if (fileManagerDlg != null)
			fileManagerDlg.notifiedListFiles(listFiles);
	}

	@Inject @Optional
	private void recvFileRequested(@UIEventTopic("getFile") RequestGetFile getFile) {
		if (fileManagerDlg != null)
			fileManagerDlg.notifiedGetFile(getFile);
	}

	@Inject @Optional
	private void recvFileRenamed(@UIEventTopic("fileRenamed") String data) {
		if (fileManagerDlg != null)
			fileManagerDlg.notifiedFileRenamed(data);
	}

	@Inject @Optional
	private void recvDirCreated(@UIEventTopic("dirCreated") String data) {
		if (fileManagerDlg != null)
			fileManagerDlg.notifiedDirCreated(data);
	}

	@Inject @Optional
	private void recvFileUploaded(@UIEventTopic("fileUploaded") String data) {
		if (fileManagerDlg != null)
			fileManagerDlg.notifiedFileUploaded(data);
	}

	@Inject @Optional
	private void recvFileDeleted(@UIEventTopic("fileDeleted") String data) {
		if (fileManagerDlg != null)
			fileManagerDlg.notifiedFileDeleted(data);
	}

}
