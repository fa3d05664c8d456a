/*
 * Builds a resizable modal dialog with a status line, a read-only log box and Start, Stop and
 * Close buttons; subclasses supply only the title, the command key and the running bit. Pressing
 * Start or Stop sends the command and sets the local running flag at once. updateStatus, called
 * from outside with each message, appends it to the log and may correct the flag from the message
 * code. Both paths end in updateControls, which enables Start only while not running and Stop only
 * while running.
 */
package com.cydalia.foxcfgr.editors.dali;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.i18n.Loc;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal dialog that starts and stops a long-running process of the DALI node and shows the node's
 * "msg" output while it is open. Start sends the command key with "true", stop with "false". The
 * running state follows the given bit of the message code.
 */
public abstract class AbstractDaliProcessDlg extends Dialog {

	/**
	 * Custom button ids are offset from CLIENT_ID so they do not clash with the standard ids the
	 * base Dialog handles, such as CANCEL_ID.
	 */
	private static final int START_ID = IDialogConstants.CLIENT_ID + 1;
	private static final int STOP_ID = IDialogConstants.CLIENT_ID + 2;

	private final FoxService foxService;
	private final FoxNode node;
	private final String title;
	private final String cmdKey;
	private final int runningBit;
	/**
	 * Set by the constructor, then changed both by button presses and by message codes; it decides
	 * which of Start and Stop is enabled.
	 */
	private boolean running;

	private Label statusLabel;
	private Text logText;

	protected AbstractDaliProcessDlg(Shell parentShell, FoxService foxService, FoxNode node, boolean alreadyRunning,
			String title, String cmdKey, int runningBit) {
		super(parentShell);
		// Adds SWT.RESIZE so the log area can grow with the window; the shell style has to be set
		// before the shell is created.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.foxService = foxService;
		this.node = node;
		this.running = alreadyRunning;
		this.title = title;
		this.cmdKey = cmdKey;
		this.runningBit = runningBit;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		statusLabel = new Label(container, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		logText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Size hints give the log a starting size of about 420 by 220 pixels; with fill and grab
		// on both axes it then grows with the shell.
		gd.widthHint = 420;
		gd.heightHint = 220;
		logText.setLayoutData(gd);
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, START_ID, Loc.get("start"), false);
		createButton(parent, STOP_ID, Loc.get("stop"), false);
		createButton(parent, IDialogConstants.CANCEL_ID, Loc.get("close"), true);
		// Runs after the buttons exist so their enabled state matches the running flag given to
		// the constructor; a null message makes the status line show the running state.
		updateControls(null);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == START_ID || buttonId == STOP_ID) {
			boolean start = buttonId == START_ID;
			// The command goes to this one node only; start sends the text "true", stop sends
			// "false". The flag is set without waiting for the node to confirm.
			foxService.sendCmd(new String[] { node.getId() }, cmdKey, String.valueOf(start));
			running = start;
			updateControls(null);
		} else {
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * Shows a message of the node's "msg" output. A null code leaves the running state as it is.
	 */
	public void updateStatus(String msg, Integer code) {
		if (code != null) {
			// For example, with bit 0x2 a code of 3 gives 3 & 2 = 2, so running; a code of 1 gives
			// 0, so stopped.
			running = (code.intValue() & runningBit) > 0;
		}
		// These checks let messages arrive before the dialog area exists or after it is disposed
		// without touching the widget.
		if (logText != null && !logText.isDisposed() && msg != null) {
			// Each message goes on its own line, using the platform line delimiter.
			logText.append(msg + Text.DELIMITER);
		}
		updateControls(msg);
	}

	private void updateControls(String msg) {
		if (statusLabel != null && !statusLabel.isDisposed()) {
			// A message takes precedence over the state; with no message the line shows the
			// localized running text or a dash.
			statusLabel.setText(Loc.get("status") + ": " + (msg != null ? msg : (running ? Loc.get("running") : "-")));
		}
		// getButton returns null before createButtonsForButtonBar has run, hence the null checks.
		Button startButton = getButton(START_ID);
		if (startButton != null && !startButton.isDisposed()) {
			startButton.setEnabled(!running);
		}
		Button stopButton = getButton(STOP_ID);
		if (stopButton != null && !stopButton.isDisposed()) {
			stopButton.setEnabled(running);
		}
	}
}
