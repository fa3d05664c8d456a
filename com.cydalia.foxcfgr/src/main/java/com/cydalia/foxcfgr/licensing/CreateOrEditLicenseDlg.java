/*
 * A dialog for creating or editing a license, working on a private LicenseData copy that the
 * caller reads back through getLicenseData. The constructor fills that copy, either blank or from
 * the given LicenseInfo with its restrictions copied node by node. createDialogArea builds the
 * widgets and wires listeners that write each change straight into the copy. A left-hand table
 * lists the restrictions. Selecting one stores it in currentSelectedValidNode, which the
 * right-hand max-objects spinner and the object-type table and buttons then read and change.
 */
package com.cydalia.foxcfgr.licensing;

import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxValidNode;
import com.cydalia.access.LicenseInfo;
import com.cydalia.foxcfgr.bundles.LicenseData;
import com.cydalia.foxcfgr.dialogs.SelectObjectTypesDlg;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class CreateOrEditLicenseDlg extends MyDialog {

	/**
	 * Working copy edited by every listener. The caller gets this same instance, not a snapshot.
	 */
	private LicenseData licenseData = new LicenseData();
	/**
	 * Last expiration chosen, in epoch milliseconds, kept apart from licenseData so that
	 * re-checking the expiration box restores the date even after unchecking wrote -1 into the
	 * license.
	 */
	private long selectedExpiration;
	/**
	 * Restriction selected in the left table, or null. The object-type and restriction max-objects
	 * handlers act on it.
	 */
	private FoxValidNode currentSelectedValidNode;
	/**
	 * Used to resolve node description ids into names and icons, and handed on to the object-type
	 * picker.
	 */
	private FoxService foxService;

	/**
	 * A null editLicenseInfo selects create mode, which picks the title and the confirm-button
	 * key; the dialog size is fixed at 500 by 500.
	 */
	protected CreateOrEditLicenseDlg(Shell parentShell, FoxService foxService, LicenseInfo editLicenseInfo) {
		super(parentShell, editLicenseInfo == null ? Loc.get("create_license") : Loc.get("edit_license"),
				editLicenseInfo == null ? "cmd_Add" : "edit", new Point(500, 500));
		this.foxService = foxService;
		// A new license starts with no expiration (0) and no object limit (0). Restrictions stay
		// unset here, so the add-restriction handler creates the list on first use.
		if (editLicenseInfo == null) {
			licenseData.setName("");
			licenseData.setLicensee("");
			licenseData.setEndTime(0l);
			licenseData.setMaxObjects(0);
		} else {
			// The description starts empty in both modes, because no name is read from
			// editLicenseInfo.
			licenseData.setName("");
			licenseData.setLicensee(editLicenseInfo.getLicensee());
			licenseData.setEndTime(editLicenseInfo.getEndTime());
			licenseData.setMaxObjects(editLicenseInfo.getMaxObjects());
			System.out.println("endTime=" + editLicenseInfo.getEndTime());
			System.out.println("maxObj=" + editLicenseInfo.getMaxObjects());

			// deep copy of the restrictions so edits do not touch the original license
			List<FoxValidNode> restrictions = new LinkedList<FoxValidNode>();
			if (editLicenseInfo.getRestrictions() != null) {
				for (FoxValidNode restriction : editLicenseInfo.getRestrictions()) {
					FoxValidNode copyRestriction = new FoxValidNode();
					copyRestriction.setName(restriction.getName());
					copyRestriction.setMaxObjects(restriction.getMaxObjects());
					List<String> nodeDescIds = new LinkedList<String>();
					if (restriction.getNodeDescIds() != null) {
						for (String nodeDescId : restriction.getNodeDescIds()) {
							nodeDescIds.add(nodeDescId);
						}
					}
					copyRestriction.setNodeDescIds(nodeDescIds);
					restrictions.add(copyRestriction);
				}
			}
			licenseData.setRestrictions(restrictions);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		Composite dataContainer = new Composite(parent, SWT.NONE);
		dataContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		dataContainer.setLayout(new GridLayout(3, false));

		Label licenseeLabel = new Label(dataContainer, SWT.NONE);
		licenseeLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		licenseeLabel.setText(Loc.get("licensee") + " :");

		final Text licenseeText = new Text(dataContainer, SWT.BORDER);
		licenseeText.setText(licenseData.getLicensee());
		licenseeText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		licenseeText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				licenseData.setLicensee(licenseeText.getText());
			}
		});

		Label descriptionLabel = new Label(dataContainer, SWT.NONE);
		descriptionLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		descriptionLabel.setText(Loc.get("description") + " :");

		final Text descriptionText = new Text(dataContainer, SWT.BORDER);
		descriptionText.setText(licenseData.getName());
		descriptionText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		descriptionText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				licenseData.setName(descriptionText.getText());
			}
		});

		final Button expirationCheckBox = new Button(dataContainer, SWT.CHECK);
		expirationCheckBox.setText(Loc.get("expiration") + " :");
		expirationCheckBox.setLayoutData(new GridData(SWT.BEGINNING));

		final DateTime expirationDateTime = new DateTime(dataContainer, SWT.DATE);
		expirationDateTime.setLayoutData(new GridData(SWT.FILL, GridData.BEGINNING, true, false, 2, 1));

		// Only a positive end time counts as set. For 0 (new) or -1 (unchecked earlier), the box
		// starts unchecked and the picker shows today, so checking the box without touching the
		// date makes the license expire today.
		if (licenseData.getEndTime() > 0l) {
			expirationCheckBox.setSelection(true);
			expirationDateTime.setEnabled(true);
			selectedExpiration = licenseData.getEndTime();
		} else {
			expirationCheckBox.setSelection(false);
			expirationDateTime.setEnabled(false);
			selectedExpiration = System.currentTimeMillis();
		}

		// DateTime uses zero-based months like Calendar, so the MONTH field passes through
		// unchanged.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(selectedExpiration);

		expirationDateTime.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		expirationCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checking the box copies selectedExpiration into the license. Unchecking stores
				// -1, which the positive test above treats as no expiration when the dialog
				// reopens.
				if (expirationCheckBox.getSelection()) {
					licenseData.setEndTime(selectedExpiration);
					expirationDateTime.setEnabled(true);
				} else {
					licenseData.setEndTime(-1l);
					expirationDateTime.setEnabled(false);
				}
				super.widgetSelected(e);
			}
		});

		expirationDateTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Calendar.getInstance carries the current time of day, and set only replaces
				// year, month and day. For example, picking the 10th at 14:30 stores the 10th at
				// 14:30 in epoch milliseconds, not midnight.
				Calendar c = Calendar.getInstance();
				c.set(expirationDateTime.getYear(), expirationDateTime.getMonth(), expirationDateTime.getDay());
				selectedExpiration = c.getTimeInMillis();
				// The date is written whatever the checkbox state. The picker is disabled while
				// unchecked, so only a checked box lets the user reach this.
				licenseData.setEndTime(selectedExpiration);
				super.widgetSelected(e);
			}
		});

		final Button maxObjectsCheckBox = new Button(dataContainer, SWT.CHECK);
		maxObjectsCheckBox.setText(Loc.get("max_objects") + " :");
		maxObjectsCheckBox.setLayoutData(new GridData(SWT.BEGINNING));

		final Spinner maxObjectsSpinner = new Spinner(dataContainer, SWT.BORDER);
		maxObjectsSpinner.setMinimum(0);
		maxObjectsSpinner.setMaximum(1000000);
		// The modify listener is added further down, so these initial setSelection calls do not
		// write back into licenseData.
		maxObjectsSpinner.setSelection(licenseData.getMaxObjects());
		maxObjectsSpinner.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		if (licenseData.getMaxObjects() > 0) {
			maxObjectsCheckBox.setSelection(true);
			maxObjectsSpinner.setSelection(licenseData.getMaxObjects());
			maxObjectsSpinner.setEnabled(true);
		} else {
			maxObjectsCheckBox.setSelection(false);
			maxObjectsSpinner.setSelection(1);
			maxObjectsSpinner.setEnabled(false);
		}

		maxObjectsCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unchecking stores -1 as "no limit"; the dialog reopens with the box unchecked
				// for any value at or below 0.
				if (maxObjectsCheckBox.getSelection()) {
					licenseData.setMaxObjects(maxObjectsSpinner.getSelection());
					maxObjectsSpinner.setEnabled(true);
				} else {
					licenseData.setMaxObjects(-1);
					maxObjectsSpinner.setEnabled(false);
				}
				super.widgetSelected(e);
			}
		});

		maxObjectsSpinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Writes on every change whatever the checkbox state; the spinner is disabled
				// while unchecked.
				licenseData.setMaxObjects(maxObjectsSpinner.getSelection());
				System.out.println("maxObjSet:" + licenseData.getMaxObjects());
			}
		});

		Composite objectRestrictionsContainer = new Composite(dataContainer, SWT.NONE);
		GridLayout objectRestrictionsContainerGL = new GridLayout(1, false);
		objectRestrictionsContainerGL.marginWidth = 0;
		objectRestrictionsContainer.setLayout(objectRestrictionsContainerGL);
		objectRestrictionsContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		final Button objectRestrictionsCheckBox = new Button(objectRestrictionsContainer, SWT.CHECK);
		objectRestrictionsCheckBox.setText(Loc.get("object_restrictions") + " :");
		objectRestrictionsCheckBox.setLayoutData(new GridData(SWT.BEGINNING));

		SashForm restrictionsSashForm = new SashForm(objectRestrictionsContainer, SWT.HORIZONTAL | SWT.BORDER);
		restrictionsSashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite restrictionsContainer = new Composite(restrictionsSashForm, SWT.NONE);
		restrictionsContainer.setLayout(new GridLayout(3, false));

		Label restrictionsHeaderLabel = new Label(restrictionsContainer, SWT.NONE);
		restrictionsHeaderLabel.setText(Loc.get("restrictions"));
		restrictionsHeaderLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.END, true, false));

		final ImageButton deleteRestrictionButton = new ImageButton(restrictionsContainer, "Delete",
				Loc.get("delete"));
		deleteRestrictionButton.setEnabled(false);

		final ImageButton addRestrictionButton = new ImageButton(restrictionsContainer, "cmd_Add", Loc.get("add"));

		final TableViewer restrictionsTableViewer = new TableViewer(restrictionsContainer,
				SWT.BORDER | SWT.FULL_SELECTION);
		restrictionsTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		restrictionsTableViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				// The input is always the live restrictions list, so the table reflects in-place
				// adds and removes once setInput is called again.
				return ((List<?>) inputElement).toArray();
			}
		});
		restrictionsTableViewer.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				if (cell.getElement() != null && cell.getElement() instanceof FoxValidNode) {
					FoxValidNode validNode = (FoxValidNode) cell.getElement();
					String name = validNode.getName();
					// Restrictions with a null or empty name get a generated label built from the
					// cell's visual index, so the row never shows blank.
					if (name == null || name.isEmpty()) {
						name = "Restriction " + (cell.getVisualIndex() + 1);
					}
					cell.setText(name);
				} else {
					cell.setText("");
				}
			}
		});
		restrictionsTableViewer.setInput(licenseData.getRestrictions());

		deleteRestrictionButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				IStructuredSelection sel = restrictionsTableViewer.getStructuredSelection();
				// Only the first selected element is removed. The table uses single selection
				// because SWT.MULTI is not set.
				if (sel != null && sel.getFirstElement() != null && sel.getFirstElement() instanceof FoxValidNode) {
					FoxValidNode fvnToDelete = (FoxValidNode) sel.getFirstElement();
					if (licenseData.getRestrictions() != null) {
						// Removal matches by equals on the list, which edits licenseData directly.
						// setInput then refreshes the table.
						licenseData.getRestrictions().remove(fvnToDelete);
						restrictionsTableViewer.setInput(licenseData.getRestrictions());
					}
				}
				super.mouseDown(e);
			}
		});

		addRestrictionButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				InputDialog inputDialog = new InputDialog(addRestrictionButton.getShell(), Loc.get("add_restriction"),
						Loc.get("add_restriction_msg"), "", new IInputValidator() {
							@Override
							public String isValid(String newText) {
								// Returning null accepts any text, including an empty name; that
								// name then takes the generated label in the table.
								return null;
							}
						});
				if (inputDialog.open() == Window.OK) {
					FoxValidNode newFoxValidNode = new FoxValidNode();
					newFoxValidNode.setName(inputDialog.getValue());
					// A new restriction starts with a limit of 1 and no object types.
					newFoxValidNode.setMaxObjects(1);
					// The list is created lazily for new licenses. Calling setInput afterwards
					// matters because the table's earlier input may have been null rather than
					// this list.
					if (licenseData.getRestrictions() == null) {
						licenseData.setRestrictions(new LinkedList<FoxValidNode>());
					}
					licenseData.getRestrictions().add(newFoxValidNode);
					restrictionsTableViewer.setInput(licenseData.getRestrictions());
				}
				super.mouseDown(e);
			}
		});

		Composite restrictionDataContainer = new Composite(restrictionsSashForm, SWT.NONE);
		restrictionDataContainer.setLayout(new GridLayout(3, false));

		Composite resMaxObjectsContainer = new Composite(restrictionDataContainer, SWT.NONE);
		resMaxObjectsContainer.setLayoutData(new GridData(SWT.FILL, GridData.BEGINNING, true, false, 3, 1));
		GridLayout maxObjectsContainerGL = new GridLayout(2, false);
		maxObjectsContainerGL.marginHeight = 0;
		maxObjectsContainerGL.marginWidth = 0;
		resMaxObjectsContainer.setLayout(maxObjectsContainerGL);

		Label resMaxObjectsLabel = new Label(resMaxObjectsContainer, SWT.NONE);
		resMaxObjectsLabel.setText(Loc.get("max_objects") + " : ");
		resMaxObjectsLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		final Spinner resMaxObjectsSpinner = new Spinner(resMaxObjectsContainer, SWT.BORDER);
		resMaxObjectsSpinner.setMinimum(0);
		resMaxObjectsSpinner.setLayoutData(new GridData(SWT.FILL, GridData.BEGINNING, true, false));

		Label objectTypesLabel = new Label(restrictionDataContainer, SWT.NONE);
		objectTypesLabel.setText(Loc.get("object_types") + " : ");
		objectTypesLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

		final ImageButton deleteObjectTypeButton = new ImageButton(restrictionDataContainer, "Delete",
				Loc.get("delete"));
		deleteObjectTypeButton.setEnabled(false);

		final ImageButton addObjectTypeButton = new ImageButton(restrictionDataContainer, "cmd_Add", Loc.get("add"));
		addObjectTypeButton.setEnabled(false);

		final TableViewer objectTypeTableViewer = new TableViewer(restrictionDataContainer,
				SWT.BORDER | SWT.FULL_SELECTION);
		objectTypeTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		objectTypeTableViewer.getTable().setEnabled(false);
		// Unlike the restrictions table, this provider accepts null, which is what a restriction
		// without node description ids supplies.
		objectTypeTableViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				if (inputElement == null) {
					return new Object[0];
				} else {
					return ((List<?>) inputElement).toArray();
				}
			}
		});
		objectTypeTableViewer.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				if (cell.getElement() != null && cell.getElement() instanceof String) {
					String nodeDescId = (String) cell.getElement();
					// Ids that foxService cannot resolve are still listed, as the bare id with the
					// default node image, so they can be seen and removed.
					FoxNodeDesc nd = foxService.getFoxNodeDescById(nodeDescId);
					if (nd != null) {
						cell.setText(nd.getName() + " [" + nodeDescId + "]");
						cell.setImage(nd.getIcon());
					} else {
						cell.setText(nodeDescId);
						cell.setImage(FoxService.IMAGE_DEFAULT_NODE);
					}
				} else {
					cell.setText("");
				}
			}
		});

		// listeners

		restrictionsTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Assigning currentSelectedValidNode before touching the spinner means any
				// write-back from the spinner's modify listener lands on the node just selected.
				// In the other branch the field is cleared first, so the reset to 0 cannot
				// overwrite the previously selected node's limit.
				IStructuredSelection sel = (IStructuredSelection) restrictionsTableViewer.getSelection();
				if (sel != null && sel.getFirstElement() != null && sel.getFirstElement() instanceof FoxValidNode) {
					currentSelectedValidNode = (FoxValidNode) sel.getFirstElement();

					deleteRestrictionButton.setEnabled(true);

                    resMaxObjectsSpinner.setSelection(currentSelectedValidNode.getMaxObjects());
                    resMaxObjectsSpinner.setEnabled(true);

					addObjectTypeButton.setEnabled(true);
					deleteObjectTypeButton.setEnabled(false);

					// The table is bound to the node's own id list, so the delete handler below
					// edits the restriction directly.
					objectTypeTableViewer.setInput(currentSelectedValidNode.getNodeDescIds());
                    objectTypeTableViewer.getTable().setEnabled(true);

				} else {
					currentSelectedValidNode = null;

					deleteRestrictionButton.setEnabled(false);

                    resMaxObjectsSpinner.setSelection(0);
                    resMaxObjectsSpinner.setEnabled(false);

					addObjectTypeButton.setEnabled(false);
					deleteObjectTypeButton.setEnabled(false);

					// An empty list clears the right pane when nothing is selected, for example
					// after setInput on the restrictions table.
					objectTypeTableViewer.setInput(new LinkedList<String>());
                    objectTypeTableViewer.getTable().setEnabled(false);
				}
			}
		});

		objectTypeTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) objectTypeTableViewer.getSelection();
				if (sel != null && sel.getFirstElement() != null && sel.getFirstElement() instanceof String) {
					deleteObjectTypeButton.setEnabled(true);
				} else {
					deleteObjectTypeButton.setEnabled(false);
				}
			}
		});

		deleteObjectTypeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				IStructuredSelection sel = objectTypeTableViewer.getStructuredSelection();
				// Removes the id from the selected restriction's own list, which is also the
				// table's input, then refreshes.
				if (sel != null && sel.getFirstElement() != null && sel.getFirstElement() instanceof String) {
					String selectedBundleId = (String) sel.getFirstElement();
					if (currentSelectedValidNode != null && currentSelectedValidNode.getNodeDescIds() != null) {
						currentSelectedValidNode.getNodeDescIds().remove(selectedBundleId);
						objectTypeTableViewer.setInput(currentSelectedValidNode.getNodeDescIds());
					}
				}
				super.mouseDown(e);
			}
		});

		addObjectTypeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				System.out.println("addObjectType...");
				// The picker starts from the restriction's current ids. This button is enabled
				// only while a restriction is selected, which is when currentSelectedValidNode is
				// set.
				SelectObjectTypesDlg dlg = new SelectObjectTypesDlg(getShell(), "Select object types", foxService,
						currentSelectedValidNode.getNodeDescIds());
				// The result of open is not checked, so whatever getSelectedIds returns replaces
				// the restriction's id list.
				dlg.open();
				List<String> selectedIds = dlg.getSelectedIds();
				for (String s : selectedIds) {
					System.out.println("selected:" + s);
				}
				currentSelectedValidNode.setNodeDescIds(selectedIds);

				// Re-binding is needed because the node now holds a new list object, and the table
				// would otherwise still show the old one.
				objectTypeTableViewer.setInput(currentSelectedValidNode.getNodeDescIds());

				super.mouseDown(e);
			}
		});

		resMaxObjectsSpinner.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // The null check covers modify events fired while no restriction is selected, such
                // as the reset to 0 in the restrictions selection handler.
                if (currentSelectedValidNode != null) {
                    currentSelectedValidNode.setMaxObjects(resMaxObjectsSpinner.getSelection());
                }
            }
        });

		// Equal weights split the sash evenly between the restrictions list and the restriction
		// details.
		restrictionsSashForm.setWeights(new int[] { 1, 1 });

		return dataContainer;
	}

	/**
	 * Returns the instance the listeners have been editing, so it reflects every change made in
	 * the dialog up to the moment of the call.
	 */
	public LicenseData getLicenseData() {
		return licenseData;
	}

}
