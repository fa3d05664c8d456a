/*
 * Shows a read-only snapshot of server diagnostics: memory, CPU, OS and disk figures, counts of
 * active sessions, and the server version. All values are read from the Diagnostics object and
 * FoxService passed to the constructor. Byte counts go through getMemStr, and session ages go
 * through getTimeStr. The session detail buttons read the same Diagnostics object again when
 * clicked and list each session in a message box. Refresh asks the service for new diagnostics and
 * closes the dialog. Halt and reboot buttons appear only when the server version parses to an
 * integer above 200.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.access.Diagnostics;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DiagnosticsDlg extends MyDialog {

	/**
	 * Used for the server version, the halt and reboot requests and the refresh request. It must
	 * be non-null by the time JFace calls createDialogArea, because the version row dereferences
	 * it there.
	 */
	private FoxService foxService = null ;
	/**
	 * The snapshot that every row is filled from. The constructor sets it after the super call,
	 * and createDialogArea reads it without a null check.
	 */
	Diagnostics diag ;
	private Text freeMemText;
	private Text allocMemText;
	private Text maxMemText;
	private Text totalFreeText;
	private Text usedMemText;
	private Text availCpusText;
	private Text osNameText;
	private Text osArchText;
	private Text osVersionText;
	private Text diskFreeText;
	private Text diskUsableText;
	private Text diskTotalText;
	private Text textCoreVersion;
	private Text activeCfgrSesText;
	private Text activeVisuSesText;
	
	/**
	 * Create the dialog.
	 */
	public DiagnosticsDlg(Shell parentShell, FoxService foxService, Diagnostics diag) {
		super(parentShell, Loc.get("server_diagnostic"),
				"Diagnostic", new Point(500, 600), true, true, true);
		this.foxService = foxService ;
		this.diag = diag ;
	}
	
	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The outer parent gets one column. The real form is the three-column container below, and
		// that container is what the method returns.
		parent.setLayout(new GridLayout(1, false));

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The columns are label, value and an optional third cell. Rows without a button let the
		// value span columns two and three so every row fills the grid.
		container.setLayout(new GridLayout(3, false));

		Label usedMemLabel = new Label(container, SWT.NONE);
		usedMemLabel.setText(Loc.get("used_memory") + " :");
		usedMemLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		usedMemText = new Text(container, SWT.BORDER);
		usedMemText.setEditable(false);
		// Shows the value in decimal units with one truncated decimal, for example 1234567 becomes
		// "1.2 MB".
		usedMemText.setText(getMemStr(diag.getUsedMem()));
		usedMemText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));


		Label freeMemLabel = new Label(container, SWT.NONE);
		freeMemLabel.setText(Loc.get("free_memory") + " :");
		freeMemLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		freeMemText = new Text(container, SWT.BORDER);
		freeMemText.setEditable(false);
		freeMemText.setText(getMemStr(diag.getFreeMem()));
		freeMemText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		Label allocMemLabel = new Label(container, SWT.NONE);
		allocMemLabel.setText(Loc.get("allocated_memory") + " :");
		allocMemLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		allocMemText = new Text(container, SWT.BORDER);
		allocMemText.setEditable(false);
		allocMemText.setText(getMemStr(diag.getAllocMem()));
		allocMemText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		Label totalFreeLabel = new Label(container, SWT.NONE);
		totalFreeLabel.setText(Loc.get("total_free_memory") + " :");
		totalFreeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		totalFreeText = new Text(container, SWT.BORDER);
		totalFreeText.setEditable(false);
		totalFreeText.setText(getMemStr(diag.getTotalFree()));
		totalFreeText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));


		Label maxMemLabel = new Label(container, SWT.NONE);
		maxMemLabel.setText(Loc.get("max_memory") + " :");
		maxMemLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		maxMemText = new Text(container, SWT.BORDER);
		maxMemText.setEditable(false);
		maxMemText.setText(getMemStr(diag.getMaxMem()));
		maxMemText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));


		// When the count is zero or negative, both the label and the text are skipped. The grid
		// stays aligned because a whole row is dropped.
		if(diag.getAvailableCpus()>0) {
			Label lblAvailableCpus = new Label(container, SWT.NONE);
			lblAvailableCpus.setText(Loc.get("available_cpus") + " :" );
			lblAvailableCpus.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

			availCpusText = new Text(container, SWT.BORDER);
			availCpusText.setEditable(false);
			// Chooses singular or plural, so 1 gives "1 Core" and 8 gives "8 Cores".
			availCpusText.setText(diag.getAvailableCpus()+(diag.getAvailableCpus()>1?" Cores":" Core"));
			availCpusText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		}

		Label osNameLabel = new Label(container, SWT.NONE);
		osNameLabel.setText(Loc.get("os_name") + " :");
		osNameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		osNameText = new Text(container, SWT.BORDER);
		osNameText.setEditable(false);
		// SWT's Text.setText rejects null, so these OS getters must return a string.
		osNameText.setText(diag.getOsName());
		osNameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		Label osArchLabel = new Label(container, SWT.NONE);
		osArchLabel.setText(Loc.get("os_arch") + " :");
		osArchLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		osArchText = new Text(container, SWT.BORDER);
		osArchText.setEditable(false);
		osArchText.setText(diag.getOsArch());
		osArchText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));


		Label osVersionLabel = new Label(container, SWT.NONE);
		osVersionLabel.setText(Loc.get("os_version") + " :");
		osVersionLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		osVersionText = new Text(container, SWT.BORDER);
		osVersionText.setEditable(false);
		osVersionText.setText(diag.getOsVersion());
		osVersionText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));


		Label diskFreeLabel = new Label(container, SWT.NONE);
		diskFreeLabel.setText(Loc.get("disk_free_space") + " :");
		diskFreeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		diskFreeText = new Text(container, SWT.BORDER);
		diskFreeText.setEditable(false);
		diskFreeText.setText(getMemStr(diag.getDiskFree()));
		diskFreeText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		Label diskUsableLabel = new Label(container, SWT.NONE);
		diskUsableLabel.setText(Loc.get("disk_useable_space") + " :");
		diskUsableLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		diskUsableText = new Text(container, SWT.BORDER);
		diskUsableText.setEditable(false);
		diskUsableText.setText(getMemStr(diag.getDiskUsable()));
		diskUsableText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));


		Label diskTotalLabel = new Label(container, SWT.NONE);
		diskTotalLabel.setText(Loc.get("disk_total_space") + " :");
		diskTotalLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		diskTotalText = new Text(container, SWT.BORDER);
		diskTotalText.setEditable(false);
		diskTotalText.setText(getMemStr(diag.getDiskTotal()));
		diskTotalText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		
		// Three empty labels fill exactly one row of the three-column grid and leave a blank
		// spacer line before the session rows.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		{
			Label activeCfgrSesLabel = new Label(container, SWT.NONE);
			activeCfgrSesLabel.setText(Loc.get("active_sessions") + " :");
			activeCfgrSesLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
	
			activeCfgrSesText = new Text(container, SWT.BORDER);
			activeCfgrSesText.setEditable(false);
			List<Diagnostics.CfgrSession> sesCfgr = diag.getActiveCfgrSessions() ;
			// A null list is shown as 0 sessions rather than failing.
			int numSes = sesCfgr!=null?sesCfgr.size():0 ;
			activeCfgrSesText.setText(numSes+"");
			// Spans only one column, so the details button takes the third cell of this row.
			activeCfgrSesText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));

			Button btnCfgrSesDetails = new Button(container, SWT.NONE);
			btnCfgrSesDetails.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The text is built when the button is clicked from whatever diag returns at
					// that moment. A null or empty list opens an empty message box.
					StringBuffer sb = new StringBuffer() ;
					long now = System.currentTimeMillis() ;
					List<Diagnostics.CfgrSession> sessions = diag.getActiveCfgrSessions() ;
					if(sessions!=null) {
						for(Diagnostics.CfgrSession ses: sessions) {
							sb.append(ses.getSessionId()) ;
							sb.append(" (") ;
							sb.append(ses.getUser()) ;
							sb.append(") from ") ;
							sb.append(ses.getFromHost()) ;
							sb.append(" since ") ;
							// Age is the current time minus the login time, so both are taken as
							// epoch milliseconds. For example, a session that logged in 3725000 ms
							// ago shows "since 1 hour(s) 2 min".
							sb.append(getTimeStr(now-ses.getLoginTime())) ;
							sb.append("\n") ;
						}
					}
					MessageDialog.openInformation(getParentShell() , Loc.get("active_configurator_sessions"), sb.toString());
				}
			});
			// This details button grabs spare horizontal space in the third column.
			GridData gd_btnCfgrSesDetails = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
			btnCfgrSesDetails.setLayoutData(gd_btnCfgrSesDetails);
			btnCfgrSesDetails.setText(Loc.get("details"));
		}
		{
			Label activeVisuSesLabel = new Label(container, SWT.NONE);
			activeVisuSesLabel.setText(Loc.get("active_visu_session") + " :");
			activeVisuSesLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
	
			activeVisuSesText = new Text(container, SWT.BORDER);
			activeVisuSesText.setEditable(false);
			List<Diagnostics.VisuSession> sesVisu = diag.getActiveVisuSessions() ;
			int numSes = sesVisu!=null?sesVisu.size():0 ;
			activeVisuSesText.setText(numSes+"");
			activeVisuSesText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));

			Button btnVisuSesDetails = new Button(container, SWT.NONE);
			btnVisuSesDetails.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					StringBuffer sb = new StringBuffer() ;
					long now = System.currentTimeMillis() ;
					List<Diagnostics.VisuSession> sessions = diag.getActiveVisuSessions() ;
					if(sessions!=null) {
						for(Diagnostics.VisuSession ses: sessions) {
							sb.append(ses.getSessionId()) ;
							sb.append(" (") ;
							sb.append(ses.getUser()) ;
							sb.append(") from ") ;
							sb.append(ses.getFromHost()) ;
							sb.append(" since ") ;
							sb.append(getTimeStr(now-ses.getLoginTime())) ;
							sb.append("\n") ;
						}
					}
					MessageDialog.openInformation(getParentShell() , Loc.get("active_visu_sessions"), sb.toString());
					
				}
			});
			GridData gd_btnVisuSesDetails = new GridData(SWT.FILL, SWT.BEGINNING, false, false, 1, 1);
			btnVisuSesDetails.setLayoutData(gd_btnVisuSesDetails);
			btnVisuSesDetails.setText(Loc.get("details"));
		}
		
		// This is a second blank spacer row, made of three empty cells, before the server version.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label lblServerVersion = new Label(container, SWT.NONE);
		lblServerVersion.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		lblServerVersion.setText(Loc.get("server_version")+" :");
		
		textCoreVersion = new Text(container, SWT.BORDER);
		// The version string comes from the service's login data, not from diag, and it is
		// dereferenced without a null check.
		textCoreVersion.setText(foxService.getLoginData().getCoreVersion());
		textCoreVersion.setEditable(false);
		textCoreVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		{
			// The empty first cell pushes the halt and reboot buttons into columns two and three.
			new Label(container, SWT.NONE) ;
			int coreVersion = 0 ;
			try {
				coreVersion = Integer.parseInt(foxService.getLoginData().getCoreVersion());
			}
			catch (Exception e) {
				// non-numeric version: system buttons stay hidden
			}
			// The buttons appear only when the version parses to an integer above 200. "201" shows
			// them, while "200" or a parse failure, which leaves 0, does not.
			if(coreVersion>200) {
				Button btnHaltSystem = new Button(container, SWT.NONE);
				btnHaltSystem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// A QUESTION dialog offers Yes and No and returns true only for Yes.
						boolean result = MessageDialog.open(
								MessageDialog.QUESTION, 
								getShell(), 
								Loc.get("shutdown_system"), 
								Loc.get("shutdown_system_text"), 
								SWT.NONE);

						if (!result) {
							return;
						}
						// The halt request is sent first, and then the diagnostics dialog is
						// closed.
						foxService.sendHaltServer();
						close();
					}
				});
				GridData gd_btnHaltSystem = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
				btnHaltSystem.setLayoutData(gd_btnHaltSystem);
				btnHaltSystem.setText(Loc.get("shutdown_system"));
				
				Button btnRebootSystem = new Button(container, SWT.NONE);
				btnRebootSystem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						boolean result = MessageDialog.open(MessageDialog.QUESTION, 
								getShell(), 
								Loc.get("reboot_system"), 
								Loc.get("reboot_system_text"), 
								SWT.NONE);

						if (!result) {
							return;
						}
						// This works the same way as halt: the reboot request is sent only after
						// confirmation, and then the dialog closes.
						foxService.sendRebootServer();
						close();
					}
				});
				GridData gd_btnRebootSystem = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
				btnRebootSystem.setLayoutData(gd_btnRebootSystem);
				btnRebootSystem.setText(Loc.get("reboot_system"));

			}
		}
	
		return container;
	}

	
	/**
	 * Divides by 1000 while the value exceeds 1000, counting the units passed. Before each
	 * division it keeps the first decimal digit of the remainder. For 1234567: the first pass
	 * gives mem 1234 and digit 5, and the second gives mem 1 and digit 2, so unit is 2 and the
	 * result is "1.2 MB". Exactly 1000 stays "1000 bytes". A value that needs more than four
	 * divisions matches no case and gets only the number.
	 */
	private String getMemStr(long mem) {
		int unit = 0 ;
		long digit = 0 ;
		while(mem>1000) {
			unit++ ;
			digit = mem ;
			mem /= 1000 ;
			// The remainder of the last division is truncated to its leading digit, so 1999 gives
			// "1.9 KB" and is not rounded.
			digit = (digit-mem*1000)/100 ;
		}
		StringBuilder sb = new StringBuilder() ;
		sb.append(mem) ;
		switch(unit) {
		case 0:
			sb.append(" bytes") ;
			break ;
		case 1:
			sb.append(".") ;
			sb.append(digit) ;
			sb.append(" KB") ;
			break ;
		case 2:
			sb.append(".") ;
			sb.append(digit) ;
			sb.append(" MB") ;
			break ;
		case 3:
			sb.append(".") ;
			sb.append(digit) ;
			sb.append(" GB") ;
			break ;
		case 4:
			sb.append(".") ;
			sb.append(digit) ;
			sb.append(" TB") ;
			break ;
		}
		return sb.toString() ;
	}

	/**
	 * Converts milliseconds into the largest unit reached, with the remainder of the last division
	 * shown as the next smaller unit. Smaller units are dropped. For 3725000: it gives 3725 sec
	 * with remainder 0, then 62 min with remainder 5, then 1 hour with remainder 2, so the result
	 * is "1 hour(s) 2 min".
	 */
	private String getTimeStr(long time) {
		int unit = 0 ;
		long digits = 0 ;
		
		if(time>=1000) {
			digits = time ;
			time /= 1000 ;
			// digits keeps the remainder of the latest division, which becomes the secondary
			// figure in the output.
			digits -= time*1000 ;
			unit++ ;
		}
		if(time>=60) {
			digits = time ;
			time /= 60 ;
			digits -= time*60 ;
			unit++ ;
		}
		if(time>=60) {
			digits = time ;
			time /= 60 ;
			digits -= time*60 ;
			unit++ ;
		}
		// Days is the last step, so any span of a day or more ends in case 4, for example 50 hours
		// gives "2 day(s) 2 hour(s)".
		if(time>=24) {
			digits = time ;
			time /= 24 ;
			digits -= time*24 ;
			unit++ ;
		}
		
		StringBuilder sb = new StringBuilder() ;
		sb.append(time) ;
		// unit counts how many of the divisions ran, and that count picks the pair of unit names.
		switch(unit) {
		case 0:
			sb.append("ms") ;
			break ;
		case 1:
			sb.append(" sec ") ;
			sb.append(digits) ;
			sb.append(" ms") ;
			break ;
		case 2:
			sb.append(" min ") ;
			sb.append(digits) ;
			sb.append(" sec") ;
			break ;
		case 3:
			sb.append(" hour(s) ") ;
			sb.append(digits) ;
			sb.append(" min") ;
			break ;
		case 4:
			sb.append(" day(s) ") ;
			sb.append(digits) ;
			sb.append(" hour(s)") ;
			break ;
		}
		return sb.toString() ;
	}
	
	
	
	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Cancel is given the Close label and is the default button, so Enter dismisses the
		// dialog. Refresh uses its own id, 901, which the dialog does not otherwise handle.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, true);
		Button refreshButton = createButton(parent, 901, "Refresh", false) ;
		refreshButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The request is sent and the dialog closes at once. This dialog never shows the
				// new diagnostics itself.
				foxService.sendGetDiagnostics() ;
				close() ;
				super.widgetSelected(e);
			}
		});

	}

	
}
