/*
 * Lets the user edit the name of an install package and remove bundles from its list, shown in a
 * two-column table of bundle id with an availability icon and company. The name field writes every
 * change back into a field, and the delete button removes the selected row from the list passed
 * in, so the caller reads the results through the getters after the dialog closes. The delete
 * button is enabled only while a table row is selected.
 */
package com.cydalia.foxcfgr.bundles.dialog;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.bundles.InstallPkgBundleInfo;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InstallPkgsDialog extends MyDialog {
	
	/**
	 * Loaded once when the class is first used and shared by every dialog; each marks one
	 * availability type of a bundle.
	 */
	private static final Image ACTIVATE_IMAGE_NONE = FoxService
			.getImage("ActiveRed.png");
	
	private static final Image ACTIVATE_IMAGE_OFFLLINE = FoxService
			.getImage("Active.png");
	
	private static final Image ACTIVATE_IMAGE_ONLINE = FoxService
			.getImage("ActiveBlue.png");
	
	private String name;

	/**
	 * Held by reference, so removals made in the dialog change the caller's own list.
	 */
	private List<InstallPkgBundleInfo> installPkgsBundleInfos;
	
	private TableViewer bundleIdsTableViewer;

	public InstallPkgsDialog(Shell parentShell, String name,
			List<InstallPkgBundleInfo> installPkgsBundleInfos) {
		super(parentShell, Loc.get("edit_install_packages"), "edit", new Point(
				400, 500));
		this.name = name;
		this.installPkgsBundleInfos = installPkgsBundleInfos;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, false));

		final Composite nameContainer = new Composite(container, SWT.NONE);
		nameContainer.setLayout(new GridLayout(2, false));
		nameContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false,
				2, 1));
		Label nameLabel = new Label(nameContainer, SWT.NONE);
		nameLabel.setText(Loc.get("name") + " : ");
		nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		final Text nameText = new Text(nameContainer, SWT.BORDER);
		nameText.setText(name == null ? "" : name);
		// Moves the caret past the end of the prefilled name.
		nameText.setSelection(Integer.MAX_VALUE);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Keeps name in step with the field, so getName returns the edited text even after the
		// widget has been disposed.
		nameText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				name = nameText.getText();
			}
		});

		Label bundleIdsLabel = new Label(container, SWT.NONE);
		bundleIdsLabel.setText(Loc.get("bundle_ids"));
		bundleIdsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true,
				false));

		final ImageButton removeBundleButton = new ImageButton(container,
				"Delete", Loc.get("delete"));
		removeBundleButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				
				// The button is created before the table viewer, so the field may still be null
				// when the handler first exists.
				if (bundleIdsTableViewer != null) {
					IStructuredSelection sel = bundleIdsTableViewer
							.getStructuredSelection();
					if (sel != null && sel.getFirstElement() != null
							&& sel.getFirstElement() instanceof InstallPkgBundleInfo) {
						InstallPkgBundleInfo ipbi = (InstallPkgBundleInfo) sel
								.getFirstElement();
						// Removes the entry from the list shared with the caller, then refreshes
						// the viewer so the row disappears.
						installPkgsBundleInfos.remove(ipbi);
						bundleIdsTableViewer.refresh();
					}
				}
				
				super.mouseDown(e);
			}
		});
		// Stays disabled until the selection listener below sees a selected row.
		removeBundleButton.setEnabled(false);

		bundleIdsTableViewer = new TableViewer(container, SWT.BORDER
				| SWT.FULL_SELECTION);
		bundleIdsTableViewer.getTable().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		bundleIdsTableViewer.getTable().setLinesVisible(true);
		bundleIdsTableViewer.getTable().setHeaderVisible(true);
		
		// Enables delete only when the first selected element is a bundle entry, and disables it
		// again when the selection is cleared.
		bundleIdsTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = bundleIdsTableViewer
						.getStructuredSelection();
				if (sel != null && sel.getFirstElement() != null
						&& sel.getFirstElement() instanceof InstallPkgBundleInfo) {
					removeBundleButton.setEnabled(true);
				} else {
					removeBundleButton.setEnabled(false);
				}
			}
		});
		// One provider serves both columns, choosing by column index: 0 gives the bundle id and
		// its availability icon, 1 gives the company, and any other column or element gets empty
		// text and no image.
		CellLabelProvider labelProvider = new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				if (cell.getElement() instanceof InstallPkgBundleInfo) {
					InstallPkgBundleInfo bundleInfo = (InstallPkgBundleInfo) cell
							.getElement();
					if (cell.getColumnIndex() == 0) {
						
						cell.setText(bundleInfo.getBundleId());
						
						Image typeImage = null;
						
						// type 2: no bundle, 1: offline bundle, 0: online bundle
						if (bundleInfo.getType() == InstallPkgBundleInfo.TYPE_AVAILABLE_NONE) {
							typeImage = ACTIVATE_IMAGE_NONE;
						} else if (bundleInfo.getType() == InstallPkgBundleInfo.TYPE_AVAILABLE_OFFLINE) {
							typeImage = ACTIVATE_IMAGE_OFFLLINE;
						} else if (bundleInfo.getType() == InstallPkgBundleInfo.TYPE_AVAILABLE_ONLINE) {
							typeImage = ACTIVATE_IMAGE_ONLINE;
						}	
						
						// A type matching none of the three constants leaves typeImage null, so
						// the cell shows no icon.
						cell.setImage(typeImage);
					} else if (cell.getColumnIndex() == 1) {
						
						cell.setText(bundleInfo.getCompany());
						
						cell.setImage(null);
						
					} else {
						cell.setText("");
						cell.setImage(null);
					}
				} else {
					cell.setText("");
					cell.setImage(null);
				}
			}
		};
		bundleIdsTableViewer.setLabelProvider(labelProvider);
		
		// Treats the viewer input as a List and shows its elements in list order.
		bundleIdsTableViewer.setContentProvider(new IStructuredContentProvider() {
			
			@Override
			public Object[] getElements(Object inputElement) {
				return ((List) inputElement).toArray();
			}
		});
		TableViewerColumn bundleIdColumn = new TableViewerColumn(
				bundleIdsTableViewer, SWT.NONE);
		bundleIdColumn.getColumn().setText(Loc.get("bundle_id"));
		bundleIdColumn.getColumn().setWidth(200);
		bundleIdColumn.setLabelProvider(labelProvider);
		
		TableViewerColumn companyColumn = new TableViewerColumn(
				bundleIdsTableViewer, SWT.NONE);
		companyColumn.getColumn().setText(Loc.get("company"));
		companyColumn.getColumn().setWidth(150);
		companyColumn.setLabelProvider(labelProvider);
		
		// The same list object becomes the input, which is why refresh after a removal shows the
		// change.
		bundleIdsTableViewer.setInput(installPkgsBundleInfos);
		
		return container;
	}
	
	public List<InstallPkgBundleInfo> getInstallPkgsBundleInfos() {
		return installPkgsBundleInfos;
	}
	
	/**
	 * Maps the current entries, in order, to their bundle ids, for example two remaining entries
	 * give a list of two ids; returns null rather than an empty list when no list was given.
	 */
	public List<String> getBundleInfos() {
		if (installPkgsBundleInfos == null)
			return null;
		List<String> bundleInfos = new LinkedList<String>();
		
		for (InstallPkgBundleInfo installPkgBundleInfo : installPkgsBundleInfos) {
			bundleInfos.add(installPkgBundleInfo.getBundleId());
		}
		
		return bundleInfos;
	}

	public String getName() {
		return name;
	}
}
