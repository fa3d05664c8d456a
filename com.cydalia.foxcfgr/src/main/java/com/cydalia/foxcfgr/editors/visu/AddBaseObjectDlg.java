/*
 * Two-list dialog for choosing base objects from the direct children of a visualization node. The
 * left table lists page and reference-container children that are not yet chosen, and the right
 * table lists the chosen ones. Next adds the left selection to the shared currentSelectedNodes
 * list, skipping ids already present, and Back removes the right selection. Both then call
 * refreshTables, which rebuilds both tables from that list. Callers read the result through
 * getSelectedNodes or getSelectedNodeIds.
 */
package com.cydalia.foxcfgr.editors.visu;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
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

public class AddBaseObjectDlg extends MyDialog {
	private FoxService foxService;
	private FoxNode visuNode;
	/**
	 * The caller's list is kept as given and not copied, so Next and Back change it directly; null
	 * is replaced by a new empty list.
	 */
	private List<FoxNode> currentSelectedNodes;
	private TableViewer notSelectedTableViewer;
	private TableViewer selectedTableViewer;
	private ImageButton nextButton;
	private ImageButton backButton;

	public AddBaseObjectDlg(Shell parentShell, List<FoxNode> currentSelectedNodes, FoxService foxService,
			FoxNode visuNode) {
		super(parentShell, Loc.get("add_base_objects"), "cmd_Add", new Point(500, 300), true, true, true);
		this.currentSelectedNodes = currentSelectedNodes;
		if (this.currentSelectedNodes == null) {
			this.currentSelectedNodes = new LinkedList<FoxNode>();
		}
		this.foxService = foxService;
		this.visuNode = visuNode;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, true));

		Composite notSelectedHeader = new Composite(container, SWT.NONE);
		notSelectedHeader.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		GridLayout notSelectedContainerGL = new GridLayout(2, false);
		notSelectedContainerGL.marginWidth = 0;
		notSelectedContainerGL.marginHeight = 0;
		notSelectedHeader.setLayout(notSelectedContainerGL);

		Label notSelectedLabel = new Label(notSelectedHeader, SWT.NONE);
		notSelectedLabel.setText(Loc.get("not_selected"));
		notSelectedLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false));

		nextButton = new ImageButton(notSelectedHeader, "Next", Loc.get("visu_next"));
		nextButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				// Duplicates are found by comparing ids, so a node whose id is already chosen is
				// not added again.
				IStructuredSelection sel = (IStructuredSelection) notSelectedTableViewer.getSelection();
				if (sel.getFirstElement() != null) {
					for (Object object : sel.toArray()) {
						if (object instanceof FoxNode) {
							FoxNode node = (FoxNode) object;
							boolean alreadySelected = false;
							for (FoxNode selNode : currentSelectedNodes) {
								if (selNode.getId().equals(node.getId())) {
									alreadySelected = true;
									break;
								}
							}
							if (!alreadySelected) {
								currentSelectedNodes.add(node);
							}
						}
					}
					refreshTables();
				}
			}
		});

		Composite selectedHeader = new Composite(container, SWT.NONE);
		selectedHeader.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		GridLayout selectedContainerGL = new GridLayout(2, false);
		selectedContainerGL.marginWidth = 0;
		selectedContainerGL.marginHeight = 0;
		selectedHeader.setLayout(selectedContainerGL);

		backButton = new ImageButton(selectedHeader, "Back", Loc.get("visu_back"));
		backButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				IStructuredSelection sel = (IStructuredSelection) selectedTableViewer.getSelection();
				if (sel.getFirstElement() != null) {
					for (Object object : sel.toArray()) {
						// List.remove(Object) matches by equals and drops one occurrence per
						// selected row.
						currentSelectedNodes.remove(object);
					}
					refreshTables();
				}
			}
		});

		Label selectedLabel = new Label(selectedHeader, SWT.NONE);
		selectedLabel.setText(Loc.get("selected"));
		selectedLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));

		// MULTI lets several rows be moved with one press.
		notSelectedTableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		notSelectedTableViewer.getTable().setLinesVisible(true);
		notSelectedTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		notSelectedTableViewer.setContentProvider(new NotSelectedContentProvider());
		notSelectedTableViewer.setLabelProvider(new SelectedAndNotSelectedLabelProvider());
		notSelectedTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) notSelectedTableViewer.getSelection();
				if (sel.getFirstElement() != null) {
					nextButton.setEnabled(true);
				} else {
					nextButton.setEnabled(false);
				}
				// Clearing the other table's selection and disabling its button keeps each button
				// tied to this table's selection only.
				selectedTableViewer.getTable().deselectAll();
				backButton.setEnabled(false);
			}

		});

		selectedTableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		selectedTableViewer.getTable().setLinesVisible(true);
		selectedTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		selectedTableViewer.setContentProvider(new SelectedContentProvider());
		selectedTableViewer.setLabelProvider(new SelectedAndNotSelectedLabelProvider());
		selectedTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) selectedTableViewer.getSelection();
				if (sel.getFirstElement() != null) {
					backButton.setEnabled(true);
				} else {
					backButton.setEnabled(false);
				}
				notSelectedTableViewer.getTable().deselectAll();
				nextButton.setEnabled(false);
			}

		});

		// The input only triggers getElements; both content providers ignore it and read visuNode
		// and currentSelectedNodes directly.
		notSelectedTableViewer.setInput(visuNode);
		selectedTableViewer.setInput(visuNode);

		// Also disables both buttons and any table with no rows.
		refreshTables();

		return container;
	}

	private class NotSelectedContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

		@Override
		public Object[] getElements(Object inputElement) {

			// A fresh list is built on each call, so removing the chosen nodes does not touch the
			// tree; removal relies on FoxNode.equals.
			List<FoxNode> allNodes = getAllPossibleBaseObjectNodes();

			for (FoxNode curSelNode : currentSelectedNodes) {
				if (curSelNode != null) {
					allNodes.remove(curSelNode);
				}
			}

			return allNodes.toArray();
		}

	}

	private class SelectedContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

		@Override
		public Object[] getElements(Object inputElement) {

			return currentSelectedNodes.toArray();
		}

	}

	private class SelectedAndNotSelectedLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof FoxNode) {
				FoxNode fn = (FoxNode) element;

				// A page shows its own name, and a reference container shows the name of the node
				// its refid property points to. Any other node, a missing refid or an unknown
				// referenced node gives "<undefined>".
				if (fn == null || (!fn.getDescId().equals("fox.ref.container") && !fn.getDescId().equals("fox.page"))) {
					return "<undefined>";
				}

				if (fn.getDescId().equals("fox.page")) {
					return fn.getName();
				} else {

					String refid = (String) fn.getProperty("refid");

					if (refid == null) {
						return "<undefined>";
					}

					FoxNode refNode = foxService.getFoxNodeById(refid);

					if (refNode == null) {
						return "<undefined>";
					}
					return refNode.getName();
				}

			}
			return null;
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof FoxNode) {
				FoxNode fn = (FoxNode) element;

				// Mirrors getText. A page uses its own descriptor's icon, other nodes use the
				// descriptor icon of the node named by refid, and any missing link along the way
				// gives no image.
				if (fn.getDescId().equals("fox.page")) {

					FoxNodeDesc desc = foxService.getFoxNodeDescById(fn.getDescId());

					if (desc == null) {
						return null;
					}

					return desc.getIcon();
				} else {

					String refid = (String) fn.getProperty("refid");

					if (refid == null) {
						return null;
					}

					FoxNode refNode = foxService.getFoxNodeById(refid);

					if (refNode == null) {
						return null;
					}

					FoxNodeDesc desc = foxService.getFoxNodeDescById(refNode.getDescId());

					if (desc == null) {
						return null;
					}
					return desc.getIcon();
				}

			}
			return null;
		}

	}

	private List<FoxNode> getAllPossibleBaseObjectNodes() {
		List<FoxNode> possibleBaseObjectNodes = new LinkedList<FoxNode>();
		addAllPossibleBaseObjectChildren(visuNode, possibleBaseObjectNodes);
		return possibleBaseObjectNodes;
	}

	/**
	 * Only direct children of the given node are collected, with no recursion; a null or empty
	 * child list adds nothing.
	 */
	private void addAllPossibleBaseObjectChildren(FoxNode node, List<FoxNode> possibleBaseObjectNodes) {
		if (node.getFoxNodes() == null || node.getFoxNodes().size() <= 0) {
			return;
		}
		for (FoxNode child : node.getFoxNodes()) {
			if (isBaseObjectPossibleNode(child)) {
				possibleBaseObjectNodes.add(child);
			}
		}
	}

	private boolean isBaseObjectPossibleNode(FoxNode node) {
		if (!node.getDescId().equals("fox.ref.container") && !isPageNode(node)) {
			return false;
		}
		return true;
	}

	private boolean isPageNode(FoxNode node) {
		return node.getDescId().equals("fox.page");
	}

	private void refreshTables() {
		notSelectedTableViewer.refresh();
		selectedTableViewer.refresh();

		// Both buttons start disabled because a refresh can leave stale selections; a selection
		// change enables them again.
		nextButton.setEnabled(false);
		backButton.setEnabled(false);

		notSelectedTableViewer.getTable().setEnabled(notSelectedTableViewer.getTable().getItemCount() > 0);
		selectedTableViewer.getTable().setEnabled(selectedTableViewer.getTable().getItemCount() > 0);
	}

	public List<FoxNode> getSelectedNodes() {
		return currentSelectedNodes;
	}

	/**
	 * Ids follow the order of the chosen list; null entries are skipped.
	 */
	public List<String> getSelectedNodeIds() {
		List<String> selectedNodeIds = new LinkedList<String>();
		for (FoxNode node : currentSelectedNodes) {
			if (node != null) {
				selectedNodeIds.add(node.getId());
			}
		}
		return selectedNodeIds;
	}
}
