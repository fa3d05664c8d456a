/*
 * Editor for a Fitbit node. It edits the node's "user" and "pwd" properties in two text fields and
 * opens a dialog for managing Fitbit accounts. Saving sends both properties to the service.
 * Event-topic handlers keep the fields in step with property updates on this node. Server
 * responses about login and accounts are forwarded to the dialog, but only while the dlg field
 * holds one.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.bundles.JsonResponse;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.editors.fitbit.FitbitAccount;
import com.cydalia.foxcfgr.editors.fitbit.FitbitAccountDlg;
import com.cydalia.i18n.Loc;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FitbitEditorPart extends AbstractEditor {

	private Text usernameText;
	private Text passwordText;
	/**
	 * Set when the manage button opens the dialog and cleared once open returns; handlers check
	 * it, so responses that arrive outside that window are dropped.
	 */
	private FitbitAccountDlg dlg;
	
	@Inject
	private IEventBroker broker;
	
	class ObjectEntry {
		FoxNode	node;
		String	alias	= null;
	}

	@PostConstruct
	public void createControls(final Composite parent, final MPart part) {
		setMPart(part);

		parent.setLayout(new GridLayout(3, false));

		// ----------------------------------
		// Account
		// ----------------------------------
		final Group accountGrp = new Group(parent, SWT.NONE);
		accountGrp.setText(Loc.get("fitbit_account"));
		accountGrp.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
		accountGrp.setLayout(new GridLayout(2, false));
		
		Label loginLabel = new Label(accountGrp, SWT.NONE);
		loginLabel.setText(Loc.get("fitbit_user") + " : ");
		loginLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		usernameText = new Text(accountGrp, SWT.BORDER);
		// A missing user property shows as an empty field.
		String user = (String) getPartNode().getProperty("user");
		usernameText.setText(user != null ? user : "");
		usernameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		usernameText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// Any edit marks the part dirty, even one that restores the stored value, because
				// no comparison is made.
				setDirty(true);
			}
		});
		
		Label passwordLabel = new Label(accountGrp, SWT.NONE);
		passwordLabel.setText(Loc.get("password") + " : ");
		passwordLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		passwordText = new Text(accountGrp, SWT.BORDER);
		String pwd = (String) getPartNode().getProperty("pwd");
		passwordText.setText(pwd != null ? pwd : "");
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		passwordText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				setDirty(true);
			}
		});
		
		final Button getAccButton = new Button(parent, SWT.PUSH);
		getAccButton.setText(Loc.get("manage_fitbit_accounts")); 
		getAccButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		getAccButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				dlg = new FitbitAccountDlg(getAccButton.getShell(), foxService, broker);
				dlg.open();
				// Cleared after open returns so later events no longer reach the closed dialog.
				dlg = null;
			}
		});
		
		Composite infoContainer = new Composite(parent, SWT.NONE);
		infoContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		GridLayout infoContainerGL = new GridLayout(5, false);
		infoContainerGL.marginWidth = 0;
		infoContainerGL.marginHeight = 0;
		infoContainer.setLayout(infoContainerGL);

		Label infoLabel = new Label(infoContainer, SWT.NONE);
		infoLabel.setText(Loc.get("fitbit_info_text"));
		infoLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		
	}
	
	@Override
	public void dispose() {
	}

	@Override
	public void setFocus() {
	}
	
	@Persist
	public void save(final MDirtyable dirty) {
		// Both properties are sent every time, changed or not, and then dirty is cleared.
		foxService.sendUpdateProperty("user", usernameText.getText(), getPartNode().getId());
		foxService.sendUpdateProperty("pwd", passwordText.getText(), getPartNode().getId());
		dirty.setDirty(false);
	}

	@Inject
	@Optional
	private void getNotifiedNodeDeleted(@UIEventTopic("nodeDeleted") String nodeId) {
	}

	@Inject
	@Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") FoxNode node) {
		// Only updates for this editor's own node refresh the fields.
		if (getPartNode() != null && node.getId().equals(getPartNode().getId())) {
			updateUsernameText();
			updatePasswordText();
		}
	}
	
	private void updateUsernameText() {
		if (usernameText != null) {
			// setText fires the modify listener, which sets dirty. Saving and restoring the flag
			// keeps a property update from the service from marking the editor dirty. A null or
			// non-String value leaves the text as it was.
			final boolean isDirty = dirty.isDirty();
			final Object username = getPartNode().getProperty("user");
			if (username != null && username instanceof String) {
				usernameText.setText((String)username);
			}
			dirty.setDirty(isDirty);
		}
	}

	private void updatePasswordText() {
		if (passwordText != null) {
			final boolean isDirty = dirty.isDirty();
			final Object password = getPartNode().getProperty("pwd");
			if (password != null && password instanceof String) {
				passwordText.setText((String)password);
			}
			dirty.setDirty(isDirty);
		}
	}

	@Inject
	@Optional
	private void getNotifiedLogin(@UIEventTopic("storeLoginData") StoreLoginData ld) {
		if (ld != null && dlg != null) {
			dlg.notifiedServerLogin(ld);
		}
	}

	@Inject
	@Optional
	private void getNotifiedLoginError(@UIEventTopic("storeLoginData") String errMsg) {
		if (errMsg != null && dlg != null) {
			dlg.notifiedServerLoginError(errMsg);
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedAACreated(@UIEventTopic("fitbitAccountCreated") JsonResponse jr) {
		if (dlg != null) {
			// On success the dialog adds the account; otherwise it shows the server message and
			// closes.
			if (jr.isOk()) {
				dlg.addFitbitAccount();
			}
			else
				showErrorAndClose(jr.getMessage());
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedAADeleted(@UIEventTopic("fitbitAccountDeleted") JsonResponse jr) {
		if (dlg != null) {
			if (jr.isOk()) {
				dlg.removeFitbitAccount();
			}
			else
				showErrorAndClose(jr.getMessage());
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedAAUpdated(@UIEventTopic("fitbitAccountUpdated") JsonResponse jr) {
		if (dlg != null) {
			if (jr.isOk()) {
				dlg.updateFitbitAccount();
			}
			else
				showErrorAndClose(jr.getMessage());
		}
	}

	@Inject
	@Optional
	private void getNotifiedAAUpdated(@UIEventTopic("fitbitUserAvailable") boolean available) {
		if (dlg != null) {
			dlg.setUserAvailable(available);
		}
	}

	@Inject
	@Optional
	private void getNotifiedAAUpdated(@UIEventTopic("listFitbitAccounts") List<FitbitAccount> accounts) {
		if (dlg != null) {
			dlg.setFitbitAccounts(accounts);
		}
	}

	@Inject
	@Optional
	private void getNotifiedAAError(@UIEventTopic("listFitbitAccounts") JsonResponse jr) {
		// A successful list response needs no action here, and only a failure shows the error and
		// closes the dialog.
		if (dlg != null && !jr.isOk()) {
			showErrorAndClose(jr.getMessage());
		}
	}
	
	/**
	 * Callers check that dlg is not null first; the message is shown before the dialog closes.
	 */
	private void showErrorAndClose(String errMsg) {
		dlg.showError(errMsg);
		dlg.close();
	}

}
