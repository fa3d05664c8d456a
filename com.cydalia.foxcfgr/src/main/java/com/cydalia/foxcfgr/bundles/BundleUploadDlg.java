/*
 * A dialog shown before bundles are uploaded. It displays the name, symbolic name, version and
 * vendor of one bundle from the list and lets the user pick a release state and public visibility.
 * createDialogArea builds an info group, which gets a bundle selector combo only when there are
 * several bundles, and a settings area below it. Listeners on the combo and the checkbox write the
 * status and license fields, and the caller reads these through getStatus and getLicense. The OK
 * button is labelled Upload.
 */
package com.cydalia.foxcfgr.bundles;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class BundleUploadDlg extends Dialog
{
	/**
	 * license info
	 */
	private int license ;
	
	/**
	 * status info
	 */
	private String status ;
	
	/**
	 * info to represent
	 */
	private List<BundleInfo> infos ;
	
	/**
	 * c'tor
	 * @param parentShell
	 * @param infos
	 */
	public BundleUploadDlg(Shell parentShell, List<BundleInfo> infos) {
		// The list is kept by reference. It needs at least one entry, because createDialogArea
		// always shows index 0.
		super(parentShell);
		this.infos = infos;
	}

	/**
	 * shell creation
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// create composite with a gridlayout
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);
		
		// create info group
		Group infoGroup = new Group(container, SWT.NONE);
		infoGroup.setText("Info");
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		infoGroup.setLayoutData(data);
		GridLayout infoGroupLayout = new GridLayout(1, false);
		infoGroup.setLayout(infoGroupLayout);
		
		// is more than one bundle to select?
		if( infos.size() > 1 )
		{
			// create label + combo to select bundle
			Composite showComposite = new Composite(infoGroup, SWT.NONE);
			// BEGINNING alignment and no vertical grab keep the selector row at its natural height
			// at the top of the group.
			data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			showComposite.setLayoutData(data);
			GridLayout showCompositeLayout = new GridLayout(2, false);
			showComposite.setLayout(showCompositeLayout);

			// create label
			Label showLabel = new Label(showComposite, SWT.NONE);
			showLabel.setText("Show info : ");
			data = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
			showLabel.setLayoutData(data);

			// create combo to show bundles
			final Combo showCombo = new Combo(showComposite,
					SWT.BORDER | SWT.READ_ONLY);
			// Names are filled in list order, so combo item i corresponds to infos.get(i), which
			// the selection listener relies on.
			String[] infoNames = new String[infos.size()];
			int index = 0;
			for( BundleInfo info : infos )
			{
				infoNames[index] = info.getName();
				index++;
			}
			showCombo.setItems(infoNames);
			data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			showCombo.setLayoutData(data);
			// Preselecting item 0 matches the changeInfoData(0) call made once the value labels
			// exist.
			showCombo.select(0);
			
			// listener
			showCombo.addSelectionListener(new SelectionAdapter() { 
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The combo index is passed straight through as an index into infos.
					changeInfoData( showCombo.getSelectionIndex() ) ;
					super.widgetSelected(e);
				}
			});
		}
		
		// A two-column grid: each caption label is followed by its value label, and the value
		// labels are stored in fields so changeInfoData can refill them.
		Composite dataComposite = new Composite(infoGroup, SWT.NONE);
		data = new GridData(SWT.FILL, SWT.FILL, true, false);
		dataComposite.setLayoutData(data);
		GridLayout dataCompositeLayout = new GridLayout(2, false);
		dataComposite.setLayout(dataCompositeLayout);
		
		Label nameLabel = new Label(dataComposite, SWT.NONE);
		nameLabel.setAlignment(SWT.RIGHT);
		nameLabel.setText("Name : ");
		data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		nameLabel.setLayoutData(data);
		
		// These value labels must be created before changeInfoData(0) runs further down, or that
		// call would find null fields.
		nameValueLabel = new Label(dataComposite, SWT.NONE);
		data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, true);
		nameValueLabel.setLayoutData(data);
		
		Label symbolicNameLabel = new Label(dataComposite, SWT.NONE);
		symbolicNameLabel.setAlignment(SWT.RIGHT);
		symbolicNameLabel.setText("Symbolic name : ");
		data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		symbolicNameLabel.setLayoutData(data);
		
		symbolicNameValueLabel = new Label(dataComposite, SWT.NONE);
		data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, true);
		symbolicNameValueLabel.setLayoutData(data);
		
		Label versionLabel = new Label(dataComposite, SWT.NONE);
		versionLabel.setAlignment(SWT.RIGHT);
		versionLabel.setText("Version : ");
		data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		versionLabel.setLayoutData(data);
		
		versionValueLabel = new Label(dataComposite, SWT.NONE);
		data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, true);
		versionValueLabel.setLayoutData(data);
		
		Label companyLabel = new Label(dataComposite, SWT.RIGHT);
		companyLabel.setAlignment(SWT.RIGHT);
		companyLabel.setText("Company : ");
		data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		companyLabel.setLayoutData(data);
		
		companyValueLabel = new Label(dataComposite, SWT.NONE);
		data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, true);
		companyValueLabel.setLayoutData(data);
		
		// set init data into composite
		changeInfoData(0);
		
		// The settings area sits in the outer container, outside the info group, so it applies to
		// every listed bundle rather than to the one on display.
		Composite settingsCompoiste = new Composite(container, SWT.NONE);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		settingsCompoiste.setLayoutData(data);
		GridLayout settingsCompoisteLayout = new GridLayout(2, false);
		settingsCompoiste.setLayout(settingsCompoisteLayout);

		// create label
		Label lblBundleStatus = new Label(settingsCompoiste, SWT.NONE);
		lblBundleStatus.setText("Bundle state : ");
		data = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
		lblBundleStatus.setLayoutData(data);
		
		final Combo cmbBundleStatus = new Combo(settingsCompoiste, SWT.READ_ONLY);
		data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		cmbBundleStatus.setLayoutData(data);
		// stable, testing or developing
		cmbBundleStatus.setItems(new String[] { "stable", "testing", "developing" });
		// Index 2 preselects "developing". Programmatic select does not fire the selection
		// listener, so status is also read once at the end of this method.
		cmbBundleStatus.select(2);
		cmbBundleStatus.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// status stores the item text itself, such as "testing", not its index.
				status = cmbBundleStatus.getText();
				super.widgetSelected(e);
			}
		});
		
		final Button btnDistributeForPublic = new Button(settingsCompoiste, SWT.CHECK);
		btnDistributeForPublic.setText("Visible for everybody");
		data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1);
		btnDistributeForPublic.setLayoutData(data);
		btnDistributeForPublic.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// get current state
				boolean publicFlag = btnDistributeForPublic.getSelection(); 
				// A checked box gives license 0 and an unchecked one gives 1.
				license = publicFlag ? 0 : 1 ;
				super.widgetSelected(e);
			}
		});
		// setSelection does not fire the listener either, which is why license and status are set
		// directly just below.
		btnDistributeForPublic.setSelection(true);
		
		// set internal data
		status = cmbBundleStatus.getText() ;
		boolean publicFlag = btnDistributeForPublic.getSelection(); 
		// With the defaults above, an untouched dialog ends with status "developing" and license
		// 0.
		license = publicFlag ? 0 : 1 ;
		
		// return created UI
		return container;
	}
	
	// uis
	private Label nameValueLabel;
	private Label symbolicNameValueLabel;
	private Label versionValueLabel;
	private Label companyValueLabel;
	
	/**
	 * change data internal to display
	 * @param index
	 */
	private void changeInfoData( int index )
	{
		// index must be a valid position in infos. A list of one bundle allows only 0, which is
		// the only call made when no combo exists.
		BundleInfo info = infos.get(index);
		nameValueLabel.setText(info.getName());
		symbolicNameValueLabel.setText(info.getSymbolicName());
		versionValueLabel.setText(info.getVersion().toString());
		companyValueLabel.setText(info.getVendor());
	}
	
	/**
	 * override this to change the way how the dialog looks like
	 */
	@Override
	protected void configureShell(Shell newShell) {
		// Sets the window title before the parent class configures the rest of the shell.
		newShell.setText("Bundle info");
		super.configureShell(newShell);
	}
	
	/**
	 * create buttons for this instance
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		// create upload button
		createButton(parent, IDialogConstants.OK_ID, "Upload", true);

		// create cancel button
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	/**
	 * return initial size
	 */
	@Override
	protected Point getInitialSize() {
		// A fixed start size of 450 by 300 pixels is used in place of the size computed from the
		// contents.
		return new Point(450, 300);
	}
	
	/**
	 * get license info
	 */
	public int getLicense() { return this.license ; }
	
	/**
	 * get status info
	 */
	public String getStatus() { return this.status; }
}
