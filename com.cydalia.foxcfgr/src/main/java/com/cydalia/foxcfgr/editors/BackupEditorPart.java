/*
 * Builds an editor part for online backups of a controller: an account summary, buttons to manage
 * the account or start a backup, and a table of backup history entries. User actions go out
 * through the BackupsOnlineClient held in boc or through foxService. Results come back as events
 * on broker topics, which the @UIEventTopic handlers turn into table input, dialog updates, file
 * writes or an import. createControls must run first, because every handler uses widgets and boc
 * created there. The dlg field is shared state: it is set only while the account dialog is open,
 * and account events reach the dialog only then.
 */
package com.cydalia.foxcfgr.editors;

import com.ibm.icu.text.SimpleDateFormat;
import com.cydalia.foxcfgr.bundles.JsonResponse;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.editors.backup.BackupAccount;
import com.cydalia.foxcfgr.editors.backup.BackupAccountDlg;
import com.cydalia.foxcfgr.editors.backup.BackupEntry;
import com.cydalia.foxcfgr.editors.backup.BackupsOnlineClient;
import com.cydalia.foxcfgr.editors.backup.GetBackupResponse;
import com.cydalia.foxcfgr.editors.backup.LoginData;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.i18n.Loc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class BackupEditorPart extends AbstractEditor {

	@Inject
	IEventBroker broker;

	/**
	 * Non-null only from the dialog's creation until its open() call returns; the account-event
	 * handlers check it and drop their event otherwise.
	 */
	private BackupAccountDlg dlg;
	/**
	 * Created near the end of createControls; button listeners and event handlers call it, so they
	 * rely on the controls having been built first.
	 */
	private BackupsOnlineClient boc;
	private TableViewer tableViewer;
	private Label loginValueLabel;
	private Label passwordValueLabel;
	/**
	 * Its selection is inverted before each sendListConfigs call, here and in the refresh, login
	 * and delete handlers, so every listing uses the same flag.
	 */
	private Button showFromControllerCheckBox;
	
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		setMPart(part);
		// Two columns: the account group fills the left one across two rows while the two push
		// buttons stack in the right one; the history header and table each span both.
		parent.setLayout(new GridLayout(2, false));
		
		Group backupAccGroup=new Group(parent, SWT.NONE);
		backupAccGroup.setText(Loc.get("backup_account"));
		backupAccGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 2));
		backupAccGroup.setLayout(new GridLayout(2, false));
		
		Label loginLabel=new Label(backupAccGroup, SWT.NONE);
		loginLabel.setText(Loc.get("backup_user")+" : ");
		loginLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		loginValueLabel=new Label(backupAccGroup, SWT.NONE);
		loginValueLabel.setText("-");
		loginValueLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		Label passwordLabel=new Label(backupAccGroup, SWT.NONE);
		passwordLabel.setText(Loc.get("password")+" : ");
		passwordLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		passwordValueLabel=new Label(backupAccGroup, SWT.NONE);
		passwordValueLabel.setText("-");
		passwordValueLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		final Button getBackupAccButton=new Button(parent, SWT.PUSH);
		getBackupAccButton.setText(Loc.get("manage_backup_account"));
		getBackupAccButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		getBackupAccButton.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new dialog is made for each click and stored in dlg so the event handlers can
				// reach it; it is cleared once open() returns, so later account events are
				// ignored.
				dlg = new BackupAccountDlg(getBackupAccButton.getShell(), foxService, broker);
				dlg.open();
				dlg=null;
				super.widgetSelected(e);
			}
			
		});
		
		final Button createBackupNowButton=new Button(parent, SWT.PUSH);
		createBackupNowButton.setText(Loc.get("create_backup_now"));
		createBackupNowButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		createBackupNowButton.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sends the fixed command "bnow" addressed by this part's node id; any outcome
				// arrives through events, not here.
				foxService.sendCmd(getPartNode().getId(), "bnow");
				super.widgetSelected(e);
			}
			
		});

		//Backup History
		Composite tableHeader=new Composite(parent, SWT.NONE);
		tableHeader.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		// Six columns for the header row: the history label, the checkbox and the four image
		// buttons, in creation order.
		GridLayout tableHeaderGL=new GridLayout(6, false);
		tableHeaderGL.marginWidth = 0;
		tableHeaderGL.marginHeight = 0;
		tableHeader.setLayout(tableHeaderGL);
		
		Label backupHistoryLabel=new Label(tableHeader, SWT.NONE);
		backupHistoryLabel.setText(Loc.get("backup_history")+" : ");
		backupHistoryLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,true, false));
		
		showFromControllerCheckBox =new Button(tableHeader, SWT.CHECK);
		showFromControllerCheckBox.setText(Loc.get("show_backups_text"));
		// Checked by default, so listings triggered before the user changes it pass false.
		showFromControllerCheckBox.setSelection(true);
		showFromControllerCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING,false, false));
		showFromControllerCheckBox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boc.sendListConfigs(!showFromControllerCheckBox.getSelection());
				super.widgetSelected(e);
			}
			
		});

		final ImageButton deleteButton=new ImageButton(tableHeader, "Delete", Loc.get("delete"));
		deleteButton.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				
	        	IStructuredSelection selection = tableViewer.getStructuredSelection();
	        	// Proceeds only if the first selected element is a BackupEntry; the loop then
	        	// collects the ids of all selected entries in selection order, so a multi-row
	        	// selection is deleted in one request.
	        	if(selection.getFirstElement()!=null && selection.getFirstElement() instanceof BackupEntry) {
	        		Object[] objectIds=selection.toArray();
	        		if (objectIds!=null && objectIds.length>0) {
	        			Integer[] ids=new Integer[objectIds.length];
	        			int index=0;
	        			for(Object beObject:objectIds) {
	        				if (beObject instanceof BackupEntry) {
		        				BackupEntry be=(BackupEntry) beObject;
		        				ids[index]=be.getId();
	        				}
	        				index++;
	        			}
	        			// The table is not refreshed here; getNotifiedDeleted lists again once the
	        			// backupDeleted event reports success.
	        			boc.sendDeleteConfigs(ids);
	        		}
	        	}
	    	    super.mouseDown(e);
			}
		});
		// The three entry buttons start disabled and are switched by the table's selection
		// listener.
		deleteButton.setEnabled(false);
		
		final ImageButton downloadButton=new ImageButton(tableHeader, "Download", Loc.get("send_backup_to_controller"));
		downloadButton.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
	        	IStructuredSelection selection = tableViewer.getStructuredSelection();
	        	if(selection.getFirstElement()!=null && selection.getFirstElement() instanceof BackupEntry) {
	        		// Only the first selected entry is fetched. This button passes false and the
	        		// export button passes true; getNotifiedGetBackup branches on the response's
	        		// isSaveToFile.
	        		boc.sendGetConfig((BackupEntry)selection.getFirstElement(), false);
	        	}
	    	    super.mouseDown(e);
			}
		});
		downloadButton.setEnabled(false);

		final ImageButton backupInFileButton=new ImageButton(tableHeader, "save_edit", Loc.get("export_backup_to_file"));
		backupInFileButton.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
	        	IStructuredSelection selection = tableViewer.getStructuredSelection();
	        	if(selection.getFirstElement()!=null && selection.getFirstElement() instanceof BackupEntry) {
	        		boc.sendGetConfig((BackupEntry)selection.getFirstElement(), true);
	        	}
	    	    super.mouseDown(e);
			}
		});
		backupInFileButton.setEnabled(false);
		
		ImageButton refreshButton=new ImageButton(tableHeader, "Refresh", Loc.get("refresh"));
		refreshButton.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				boc.sendListConfigs(!showFromControllerCheckBox.getSelection());
	    	    super.mouseDown(e);
			}
		});
		
		// MULTI lets several rows be selected for delete; FULL_SELECTION highlights whole rows.
		tableViewer = new TableViewer(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		tableViewer.setContentProvider(new BackupsContentProvider());        
        BackupsLabelProvider lp = new BackupsLabelProvider();
		tableViewer.setLabelProvider(lp);
		
        tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
	        	// The three entry actions are enabled only while the first selected element is a
	        	// BackupEntry, so clearing the selection disables them again.
	        	if(selection.getFirstElement()!=null && selection.getFirstElement() instanceof BackupEntry) {
	        		deleteButton.setEnabled(true);
	        		downloadButton.setEnabled(true);
	        		backupInFileButton.setEnabled(true);
	        	} else {
	        		deleteButton.setEnabled(false);
	        		downloadButton.setEnabled(false);
	        		backupInFileButton.setEnabled(false);
	        	}
			}
		});
        
        // Column creation order fixes the indexes 0 to 5 that BackupsLabelProvider.update switches
        // on, so reordering these blocks means changing that switch too; one provider instance
        // serves all columns.
        TableViewerColumn createdColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        createdColumn.getColumn().setText(Loc.get("created"));
        createdColumn.getColumn().setWidth(140);
        createdColumn.setLabelProvider(lp);

        TableViewerColumn lastUpdateColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        lastUpdateColumn.getColumn().setText(Loc.get("last_update"));
        lastUpdateColumn.getColumn().setWidth(140);
        lastUpdateColumn.setLabelProvider(lp);

        TableViewerColumn versionColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        versionColumn.getColumn().setText(Loc.get("version_info"));
        versionColumn.getColumn().setWidth(150);
        versionColumn.setLabelProvider(lp);

        TableViewerColumn sizeColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        sizeColumn.getColumn().setText(Loc.get("size"));
        sizeColumn.getColumn().setWidth(70);
        sizeColumn.setLabelProvider(lp);

        TableViewerColumn coreIdColumn = new TableViewerColumn(tableViewer, SWT.NONE); //Core Id
        coreIdColumn.getColumn().setText(Loc.get("core_name_id"));
        coreIdColumn.getColumn().setWidth(150);
        coreIdColumn.setLabelProvider(lp);

        TableViewerColumn coreSerialColumn = new TableViewerColumn(tableViewer, SWT.NONE);//Core Serial
        coreSerialColumn.getColumn().setText(Loc.get("core_serial"));
        coreSerialColumn.getColumn().setWidth(150);
        coreSerialColumn.setLabelProvider(lp);

        boc=new BackupsOnlineClient(foxService, broker);
		String url=(String)getPartNode().getProperty("server");
		if(url!=null && !url.startsWith("http://") && !url.startsWith("https://")) {
			url="http://"+url;
		}
		// Login runs only when a server property exists, and then the user and pwd properties must
		// be present, since toString is called on them directly. The first listing follows in
		// getNotifiedLogin.
		if(url!=null) {
			boc.login(url, getPartNode().getProperty("user").toString(), getPartNode().getProperty("pwd").toString());
		}
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public void setFocus() {

	}

	private class BackupsContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			@SuppressWarnings("unchecked")
			List<BackupEntry> backupEntries = (List<BackupEntry>)inputElement;
			// The viewer input must be a List of BackupEntry, as getNotifiedList sets it; each
			// element becomes one row.
			return backupEntries.toArray();
		}
	}

	private class BackupsLabelProvider extends CellLabelProvider {

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement()!=null && cell.getElement() instanceof BackupEntry) {
				BackupEntry be=(BackupEntry)cell.getElement();
				// Column indexes follow the TableViewerColumn creation order in createControls.
				if (cell.getColumnIndex()==0) {
					SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss");
					// The timestamp is formatted as a number, read as milliseconds since the
					// epoch, the same as the new Date(...) calls in getNotifiedGetBackup.
					cell.setText(sdf.format(be.getCreationTs()));
				} else if (cell.getColumnIndex()==1) {
					// An update timestamp of zero or less means there was no update, and a dash is
					// shown.
					if (be.getUpdateTs()>0) {
						SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss");
						cell.setText(sdf.format(be.getUpdateTs()));
					} else {
						cell.setText("-");
					}
				} else if (cell.getColumnIndex()==2) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd.HHmmss.");
					// Joins the core start time, formatted as yyMMdd.HHmmss. with its trailing
					// dot, to the conf and conns versions, giving yyMMdd.HHmmss.<conf>.<conns>.
					String ver=sdf.format(be.getCoreStartTs())+be.getVersionConf()+"."+be.getVersionConns();
					cell.setText(ver);
				} else if (cell.getColumnIndex()==3) {
					String unit=" bytes";
					long size=be.getSize();
					// Thresholds are decimal and strict. The quotient is truncated and then
					// incremented, e.g. 2,500 bytes gives 2 and then "3 KB", and 3,400,000 bytes
					// gives 3 and then "4 MB".
					if (size>1000000) {
						size/=1000000;
						unit=" MB";
					} else if (size>1000) {
						size/=1000;
						unit=" KB";
					}
					size++;
					cell.setText(size+unit);
				} else if (cell.getColumnIndex()==4) {
					//Combined name and id
					String coreName=be.getCoreName();
					String coreId=be.getCoreId();
					String showText;
					// With a core name, e.g. name "Main" and id "7", the text is "Main (7)";
					// without one, only the id is shown.
					if (coreName!=null) {
						showText=coreName+" ("+coreId+")";
					} else {
						showText=coreId;
					}
					cell.setText(showText);
				} else if (cell.getColumnIndex()==5) {
					cell.setText(be.getCoreSerial());
				}
			}
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedLogin(@UIEventTopic("backupLoginData")
								LoginData ld)
	{
		// The labels are filled from the part's user and pwd properties, not from ld, and then the
		// history list is requested.
		if (ld!=null) {
			loginValueLabel.setText(getPartNode().getProperty("user").toString());
			passwordValueLabel.setText(getPartNode().getProperty("pwd").toString());
			boc.sendListConfigs(!showFromControllerCheckBox.getSelection());
		}
	}	

	@Inject
	@Optional
	private void getNotifiedList(@UIEventTopic("backupListEntries")
								List<BackupEntry> backupentries)
	{
		if (backupentries!=null) {
			// Replacing the input rebuilds the table from the new list through
			// BackupsContentProvider.
			tableViewer.setInput(backupentries);
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedDeleted(@UIEventTopic("backupDeleted")
								boolean isOk)
	{
		// Only a successful delete triggers a new listing, using the current checkbox state.
		if (isOk) {
			boc.sendListConfigs(!showFromControllerCheckBox.getSelection());
		}
	}

	@Inject
	@Optional
	private void getNotifiedScadaServerLogin(@UIEventTopic("storeLoginData")
											StoreLoginData loginData)
	{
		// This handler and the account handlers below act only while the account dialog is open;
		// when dlg is null the event is dropped.
		if (dlg!=null) {
			dlg.notifiedScadaServerLogin(loginData);
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedListAccounts(@UIEventTopic("listBackupAccounts")
											List<BackupAccount> accounts)
	{
		if (dlg!=null) {
			dlg.setBackupAccounts(accounts);
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedAccountCreated(@UIEventTopic("backupAccountCreated")
											JsonResponse jr)
	{
		if (dlg!=null) {
			dlg.addBackupAccount();
		}
	}

	@Inject
	@Optional
	private void getNotifiedAccountDeleted(@UIEventTopic("backupAccountDeleted")
											JsonResponse jr)
	{
		if (dlg!=null) {
			dlg.removeBackupAccount();
		}
	}

	@Inject
	@Optional
	private void getNotifiedGetBackup(@UIEventTopic("getBackup")
											GetBackupResponse gbr)
	{
		if (gbr==null) {
			return;
		}
		// The response chooses between writing the received bytes to a file the user picks and
		// importing them into the controller.
		if (gbr.isSaveToFile()) { //Save to file
	        FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
	        SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy_HHmm");
	        Date date=new Date(gbr.getCurrentEntry().getCreationTs());
	        // The suggested name is backup_, then the core name and an underscore if a name
	        // exists, then the creation time as MMM-dd-yyyy_HHmm, then .zip.
	        String coreName=gbr.getCurrentEntry().getCoreName()!=null?gbr.getCurrentEntry().getCoreName()+"_":"";
	        dialog.setFileName("backup_"+coreName+sdf.format(date)+".zip");
	        String res=dialog.open();
	        System.out.println("Config filename to save:"+dialog.getFileName()+" path:"+
	        		dialog.getFilterPath()+", result:"+res);	        	
	        // open() returns null when the user cancels, so nothing is written. The
	        // try-with-resources closes the stream on success and on failure, and either error is
	        // shown in a dialog.
	        if (res!=null) {
                File file = new File(res);
                try (FileOutputStream fos = new FileOutputStream(file)) {
					fos.write(gbr.getRecvBytes());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					MessageDialog.openError(Display.getDefault().getActiveShell(), Loc.get("error"), e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					MessageDialog.openError(Display.getDefault().getActiveShell(), Loc.get("error"), e.getMessage());
				}
	        }
		} else {//Config send to controller
			Map<String, String> params=new HashMap<String, String>();
			
			String message = Loc.get("activate_config_text");
			// The user's yes or no becomes the activate parameter sent with the import.
			boolean activate=MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
					  Loc.get("activate_config"),
					  message);
			if (activate)
				params.put("activate", "yes");
			else
				params.put("activate", "no");
			SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy_HHmm");
			Date date=new Date(gbr.getCurrentEntry().getCreationTs());
			// Unlike the file name above, the import name never includes the core name.
			params.put("name", "backup_"+sdf.format(date));
			// The received bytes are passed unchanged to the import under the "conf" type.
			foxService.sendImportCmd("conf", params, gbr.getRecvBytes());
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedAccountUpdated(@UIEventTopic("backupAccountUpdated")
											JsonResponse jr)
	{
		if (dlg!=null) {
			dlg.updateBackupAccount();
		}
	}

	@Inject
	@Optional
	private void getNotifiedUserAvailable(@UIEventTopic("backupUserAvailable")
											boolean available)
	{
		if (dlg!=null) {
			dlg.setUserAvailable(available);
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedError(@UIEventTopic("backupErrorMessage")
											String message)
	{
		// Null messages are ignored; others are shown with the localized server_response text in
		// front.
		if (message!=null)
			showErrorMessage("Error", message);
	}
	
	private void showErrorMessage(String title, String message) {
		// Display.getCurrent() returns a display only on the UI thread, which is where
		// @UIEventTopic handlers are delivered.
		MessageDialog.openError(Display.getCurrent().getActiveShell(), title, Loc.get("server_response")+" : "+message);
	}
}
