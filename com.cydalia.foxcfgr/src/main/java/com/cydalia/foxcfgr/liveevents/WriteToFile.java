/*
 * Starts or stops recording live events to a file, following a checkable menu item.
 */
package com.cydalia.foxcfgr.liveevents;

import com.ibm.icu.text.SimpleDateFormat;
import com.cydalia.access.FoxService;

import java.io.File;
import java.util.Date;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class WriteToFile {
	@Execute
    public void execute(Shell shell,MItem me, FoxService foxService) {
		File file;
		// Checking the item opens a save dialog that proposes live_events_ plus the current time
		// in MMM-dd-yyyy_HHmm with a .txt extension; unchecking it stops writing.
		if(me.isSelected()) {
			FileDialog dialog = new FileDialog (shell, SWT.SAVE);
			SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy_HHmm");
			Date date = new Date();
			dialog.setFileName("live_events_"+sdf.format(date)+".txt");
			String res = dialog.open();
			System.out.println("LiveEvents filename to save:"+dialog.getFileName()+" path:"+dialog.getFilterPath()+", result:"+res);
			// If the dialog is cancelled, res is null and writing is not started.
			if(res!=null) {
				file = new File(res);
				foxService.foxEvents.startWritingToFile(file);
			}
		}else foxService.foxEvents.stopWritingToFile();
    }
}
