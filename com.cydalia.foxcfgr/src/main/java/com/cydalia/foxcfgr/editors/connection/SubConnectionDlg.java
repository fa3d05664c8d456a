/*
 * Builds a dialog for editing or viewing the sub-key filters and set values of a list of
 * connections between a source event on one node and a target event on another. Each connection
 * becomes a numbered tab. The tab's split pane holds a source panel and a target panel, and each
 * panel has an enable checkbox and a key/value tree backed by a map of decoded sub-key values. Tab
 * numbers (1-based) index parallel lists: source and target maps, source and target enable flags
 * and, when each side has one boolean value, invert checkboxes. Adding, closing and renumbering
 * tabs must therefore keep these lists aligned. Cell edits write into the shared maps and trigger
 * revalidation, which sets the OK button and per-tab error icons. After OK, the caller reads one
 * encoded sub key (or null) per tab from the two getters.
 */
package com.cydalia.foxcfgr.editors.connection;

import com.cydalia.access.Common;
import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxEnumEntry;
import com.cydalia.access.FoxEnumeration;
import com.cydalia.access.FoxEventDesc;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxUtils;
import com.cydalia.access.FoxValueDesc;
import com.cydalia.foxcfgr.cmds.FoxCmdCategory;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;
import com.cydalia.foxcfgr.models.AbstractModelObject;
import com.cydalia.foxcfgr.status.FoxStatusCategory;
import com.cydalia.foxcfgr.status.FoxStatusEntry;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Meant to be read after it closes: okPressed snapshots the invert checkboxes so that
 * getNewTargetSubKeys can work once the widgets are gone.
 */
public class SubConnectionDlg extends MyDialog {
	/**
	 * Set by OK and Cancel before the dialog closes, so the tab dispose listeners skip their list
	 * bookkeeping while every tab is torn down.
	 */
	private boolean closed = false;
	private FoxService foxService;
	private CTabFolder folder;
	/**
	 * Maps each real tab to its current 1-based number; the number minus one is the position of
	 * that tab's entries in the parallel lists below. The add tab is not entered here.
	 */
	private Map<CTabItem, Integer> itemDatas = new HashMap<CTabItem, Integer>();
	private List<FoxConnection> connections;
	private boolean editAble;

	/**
	 * Enumerations for enumeration-typed value keys, filled by checkSourceEnumDatas and
	 * checkTargetEnumDatas and read by the combo editor and the label provider to turn stored
	 * entry keys into names.
	 */
	private Map<String, FoxEnumeration> sourceEnumDatas = new HashMap<String, FoxEnumeration>();
	private Map<String, FoxEnumeration> targetEnumDatas = new HashMap<String, FoxEnumeration>();
	/**
	 * Value keys of the event's value descriptors, in descriptor order; each new empty map for
	 * that side gets one entry per key with an empty value.
	 */
	private List<String> sourceKeysTemplate;
	private List<String> targetKeysTemplate;

	/**
	 * One decoded sub-key map per tab (key to string value), shared by reference with that tab's
	 * tree providers and editing support, so cell edits land here directly.
	 */
	private List<Map<String, String>> sourceDescodes = new LinkedList<Map<String, String>>();
	private List<Map<String, String>> targetDescodes = new LinkedList<Map<String, String>>();
	/**
	 * Whether each tab's filter (source) or set-value (target) checkbox is on; an off entry makes
	 * the getters return null for that tab and skips validation of its map.
	 */
	private List<Boolean> sourceFiltersOn = new LinkedList<Boolean>();
	private List<Boolean> targetFiltersOn = new LinkedList<Boolean>();
	private FoxNode sourceNode;
	private FoxNode targetNode;

	/**
	 * The event descriptions' value descriptors give each key's type and unit, which drive the
	 * cell editors, the labels and the validation.
	 */
	private FoxEventDesc sourceDesc;

	private FoxEventDesc targetDesc;

	/**
	 * Cleared when neither event has any value keys; no add tab is then shown, so no further
	 * connection tabs can be created.
	 */
	private boolean addButtonAvailable = true;
	/**
	 * True when each side has exactly one boolean value; only then does the target panel get an
	 * invert checkbox and invertButtons exist.
	 */
	private boolean isDoubleBoolean = false;
	private List<Button> invertButtons;
	/**
	 * Snapshot of the invert checkboxes, one per tab, taken in okPressed; getNewTargetSubKeys
	 * reads it in double-boolean mode, so that getter needs OK to have been pressed first.
	 */
	private List<Boolean> invertValues;

	protected SubConnectionDlg(Shell parentShell, FoxService foxService, List<FoxConnection> connections,
			boolean editAble, Boolean sourceFocus, FoxNode sourceNode, FoxNode targetNode, FoxEventDesc sourceDesc,
			FoxEventDesc targetDesc) {
		super(parentShell, editAble ? Loc.get("edit_connection") : Loc.get("show_connection"), null,
				new Point(700, 500), true, false, false);
		this.foxService = foxService;
		this.connections = connections;
		this.editAble = editAble;
		this.sourceNode = sourceNode;
		this.targetNode = targetNode;
		this.sourceDesc = sourceDesc;
		this.targetDesc = targetDesc;

		// exactly one boolean value (type 1) on both sides
		if (sourceDesc != null && targetDesc != null && sourceDesc.getValueDescs() != null
				&& targetDesc.getValueDescs() != null && sourceDesc.getValueDescs().size() > 0
				&& sourceDesc.getValueDescs().size() < 2 && targetDesc.getValueDescs().size() > 0
				&& targetDesc.getValueDescs().size() < 2
				&& sourceDesc.getValueDescs().get(0).getType() == Common.TYPE_BOOLEAN
				&& targetDesc.getValueDescs().get(0).getType() == Common.TYPE_BOOLEAN) {
			// Size > 0 and < 2 means exactly one descriptor per side; e.g. source [boolean] with
			// target [boolean] qualifies, target [boolean, int] does not.
			isDoubleBoolean = true;
			invertButtons = new LinkedList<Button>();
		}
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		// The templates must exist before checkToolbarButtons reads their sizes and before any tab
		// builds an empty map from them.
		createSourceKeysTemplate();
		createTargetKeysTemplate();

		checkToolbarButtons();
		folder = new CTabFolder(parent, SWT.NONE);
		folder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		folder.setLayout(new GridLayout(3, false));
		// Selecting the trailing add tab turns it into a new connection tab. createTabItem
		// disposes that add tab and builds the new tab numbered getItemCount() (real tabs plus the
		// add tab, so 2 real tabs give 3). It then appends a fresh add tab.
		folder.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final CTabItem item = (CTabItem) e.item;
				if (item.getText() == "") {
					item.setImage(null);
					createTabItem(null, folder.getItemCount());
					checkTabItemsCloseAble(false);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Tabs are numbered from 1 in list order, and each tab appends its maps in the same order,
		// which keeps number minus one equal to its list position.
		int index = 1;
		for (FoxConnection connection : connections) {
			createTabItem(connection, index);
			index++;
		}

		checkTabItemsCloseAble(true);
		return parent;
	}

	private void removeAddTabItem() {
		// Only the last tab can be the add tab, and it is recognised by its empty text; real tabs
		// carry a numbered title.
		if (addButtonAvailable && folder.getItemCount() > 0) {
			CTabItem item = folder.getItem(folder.getItemCount() - 1);
			if (item != null && item.getText().equals("")) {
				item.dispose();
			}
		}
	}

	/**
	 * Appends the add tab as an icon-only item with no close button; because it is not entered in
	 * itemDatas, it has no list entries.
	 */
	private void createAddTabItem() {
		if (addButtonAvailable) {
			final CTabItem item = new CTabItem(folder, SWT.NONE);
			item.setImage(ImageCreator.createIcon("cmd_Add.png"));
			item.setShowClose(false);
		}
	}

	/**
	 * Builds one connection tab at the end of the folder. The add tab is removed first so that the
	 * new tab lands before it. The two panels then each append this tab's map and flag, and the
	 * add tab is put back last. index must be the current real tab count plus one, so that the
	 * panels' index-1 lookups find the maps they just appended.
	 */
	private void createTabItem(final FoxConnection con, int index) {
		removeAddTabItem();
		final CTabItem item = new CTabItem(folder, SWT.NONE);
		item.setShowClose(false);
		item.setText(Loc.get("filter") + " / " + Loc.get("set_value") + "(" + index + ")");
		// Closing a tab removes its entries at number-1 from every parallel list and renumbers the
		// rest; e.g. closing tab 2 of 3 drops list position 1, and the old tab 3 becomes tab 2.
		// The add tab is removed first so that it is not renumbered, and it is recreated at the
		// end.
		item.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (!closed) {
					removeAddTabItem();
					checkTabItemsCloseAble(false);
					// Read before itemDatas.remove below; this is the tab's current number,
					// including any earlier renumbering.
					int indexOfThisItem = itemDatas.get(item);

					sourceDescodes.remove(indexOfThisItem - 1);
					targetDescodes.remove(indexOfThisItem - 1);
					sourceFiltersOn.remove(indexOfThisItem - 1);
					targetFiltersOn.remove(indexOfThisItem - 1);
					if (isDoubleBoolean && invertButtons != null) {
						invertButtons.remove(indexOfThisItem - 1);
					}

					itemDatas.remove(item);

					// renumber the remaining tabs
					int index = 1;
					for (CTabItem item : folder.getItems()) {
						if (!item.isDisposed()) {
							itemDatas.put(item, index);
							item.setText(Loc.get("filter") + " / " + Loc.get("set_value") + "(" + index + ")");
							index++;
						}
					}

					createAddTabItem();
				}
			}
		});

		SashForm sourceTargetSashForm = new SashForm(folder, SWT.NONE);
		sourceTargetSashForm.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		Composite sourceComposite = new Composite(sourceTargetSashForm, SWT.BORDER);
		Color c = folder.getBackground();
		// Tints the source panel by taking 15 off red and blue, so a 240,240,240 background
		// becomes 225,240,225; the target panel below takes 15 off red and green instead.
		final Color sourceColor = new Color(folder.getDisplay(), c.getRed() - 15, c.getGreen(), c.getBlue() - 15);
		sourceComposite.setBackground(sourceColor);
		createCompositeStandardComponents(con, sourceComposite, true, index, item);

		Composite targetComposite = new Composite(sourceTargetSashForm, SWT.BORDER);
		c = targetComposite.getBackground();
		final Color targetColor = new Color(folder.getDisplay(), c.getRed() - 15, c.getGreen() - 15, c.getBlue() - 0);
		targetComposite.setBackground(targetColor);
		createCompositeStandardComponents(con, targetComposite, false, index, item);

		// The two Colors are OS resources created here, so they are freed together with the tab's
		// sash form.
		sourceTargetSashForm.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				sourceColor.dispose();
				targetColor.dispose();
			}
		});

		item.setControl(sourceTargetSashForm);

		// Registering the number ties the tab to the list entries its two panels just appended.
		itemDatas.put(item, index);
		folder.setSelection(item);
		createAddTabItem();
	}

	/**
	 * Shows close buttons on the real tabs only when closing one would still leave a tab, and
	 * hides it on the empty-text add tab. With start true the count excludes the add tab: 2
	 * connections give 3 items and 3-1 = 2, so both get close buttons, while 1 connection leaves
	 * tab 0 without one. With start false the raw item count is compared against 1.
	 */
	private void checkTabItemsCloseAble(boolean start) {
		if (start) {
			if (folder.getItemCount() - 1 >= 2) {
				for (CTabItem item : folder.getItems()) {
					if (!item.isDisposed()) {
						if (item.getText().equals("")) {
							item.setShowClose(false);
						} else {
							item.setShowClose(true);
						}
					}
				}
			} else {
				folder.getItem(0).setShowClose(false);
			}

		} else {
			if (folder.getItemCount() != 1) {
				for (CTabItem item : folder.getItems()) {
					if (!item.isDisposed()) {
						if (item.getText().equals("")) {
							item.setShowClose(false);
						} else {
							item.setShowClose(true);
						}
					}
				}
			} else {
				folder.getItem(0).setShowClose(false);
			}
		}
	}

	/**
	 * Appends an empty map for the chosen side, one entry per template key with an empty value,
	 * plus its flag. The caller reads the map back at position index-1, so this must run once per
	 * side for each new tab.
	 */
	private void add(boolean source, boolean target, boolean filterOn) {

		if (source) {
			Map<String, String> newSourceFilterMap = new HashMap<String, String>();
			for (String key : sourceKeysTemplate) {
				newSourceFilterMap.put(key, "");
			}
			addSourceMap(newSourceFilterMap, filterOn);
		}
		if (target) {
			Map<String, String> newTargetFilterMap = new HashMap<String, String>();
			for (String key : targetKeysTemplate) {
				newTargetFilterMap.put(key, "");
			}
			addTargetMap(newTargetFilterMap, filterOn);
		}
	}

	/**
	 * A null map is skipped together with its flag, so the map and flag lists keep equal lengths.
	 */
	private void addSourceMap(Map<String, String> sourceMap, boolean filterOn) {
		if (sourceMap != null) {
			sourceDescodes.add(sourceMap);
			sourceFiltersOn.add(filterOn);
		}
	}

	private void addTargetMap(Map<String, String> targetMap, boolean filterOn) {
		if (targetMap != null) {
			targetDescodes.add(targetMap);
			targetFiltersOn.add(filterOn);
		}
	}

	/**
	 * With no value keys on either side there is nothing to filter or set, so the add tab is
	 * disabled.
	 */
	private void checkToolbarButtons() {
		if (sourceKeysTemplate.size() == 0 && targetKeysTemplate.size() == 0) {
			addButtonAvailable = false;
		}
	}

	/**
	 * Fills one side of a tab: a header with the node name, an optional invert checkbox (target
	 * side, double-boolean only), the enable checkbox and a two-column key/value tree. It appends
	 * this side's map and flag to the lists, taken from con's sub key when there is one and from
	 * the empty template otherwise. The tree providers and the editing support are wired to that
	 * same map object.
	 */
	private void createCompositeStandardComponents(final FoxConnection con, final Composite parent,
			final boolean source, final int index, final CTabItem item) {
		// The target side needs a third column for the invert checkbox; the tree below spans the
		// same column count.
		parent.setLayout(new GridLayout(!source && isDoubleBoolean ? 3 : 2, false));

		Label headerLabel = new Label(parent, SWT.NONE);
		headerLabel.setText(source ? Loc.get("source") + " (" + sourceNode.getName() + ") : "
				: Loc.get("target") + " (" + targetNode.getName() + ") : ");
		headerLabel.setBackground(parent.getBackground());
		headerLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.END, true, false));

		Button invertButton = null;
		if (!source && isDoubleBoolean) {
			invertButton = new Button(parent, SWT.CHECK);
			invertButton.setText(Loc.get("Invert"));
			invertButton.setBackground(parent.getBackground());
			invertButton.setLayoutData(new GridData(GridData.END, GridData.END, false, false));
			if (con == null) {
				invertButton.setSelection(false);
			} else {
				// A target sub key ending in "!" marks an inverted connection; for such a key the
				// set-value checkbox below stays unchecked.
				if (con.getTargetSubKey() != null && con.getTargetSubKey().endsWith("!")) {
					invertButton.setSelection(true);
				} else {
					invertButton.setSelection(false);
				}
			}
			// Appended in tab order so that position number-1 matches the other lists; the tab's
			// dispose listener removes it at that same position.
			invertButtons.add(invertButton);
			if (!editAble) {
				invertButton.setVisible(false);
			}
		}

		final Button subKeyOn = new Button(parent, SWT.CHECK);
		subKeyOn.setText(source ? Loc.get("filter") : Loc.get("set_value"));
		subKeyOn.setBackground(parent.getBackground());
		subKeyOn.setLayoutData(new GridData(GridData.END, GridData.END, false, false));

		if (con == null) {
			subKeyOn.setSelection(false);
		} else {
			// Checked when this side has a sub key that does not end in "!"; having no sub key
			// means the filter or set value is off.
			subKeyOn.setSelection(source
					? (con.getSourceSubKey() != null && !con.getSourceSubKey().endsWith("!")) ? true : false
							: (con.getTargetSubKey() != null && !con.getTargetSubKey().endsWith("!")) ? true : false);
		}

		if (!editAble) {
			subKeyOn.setVisible(false);
		}

		final TreeViewer treeViewer = new TreeViewer(parent, SWT.FULL_SELECTION | SWT.BORDER);
		final Tree tree = treeViewer.getTree();
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		tree.setLayoutData(
				new GridData(GridData.FILL, GridData.FILL, true, true, !source && isDoubleBoolean ? 3 : 2, 1));

		// While invert is on, the set-value checkbox and the tree are disabled; turning invert off
		// restores them according to the checkbox.
		if (editAble) {
			if (invertButton != null) {
				if (invertButton.getSelection()) {
					treeViewer.getTree().setEnabled(false);
					subKeyOn.setEnabled(false);
				} else {
					subKeyOn.setEnabled(true);
					boolean subKeySel = subKeyOn.getSelection();
					treeViewer.getTree().setEnabled(subKeySel);
				}
				invertButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {

						boolean sel = ((Button) e.widget).getSelection();
						if (sel) {
							treeViewer.getTree().setEnabled(false);
							subKeyOn.setEnabled(false);
						} else {
							subKeyOn.setEnabled(true);
							boolean subKeySel = subKeyOn.getSelection();
							treeViewer.getTree().setEnabled(subKeySel);
						}
						// Inverted tabs skip map validation, so toggling invert can change the OK
						// state.
						checkAllDatasCorrect();
						super.widgetSelected(e);
					}

				});
			}

			subKeyOn.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					treeViewer.getTree().setEnabled(subKeyOn.getSelection());
					// The number is looked up when the event fires rather than taken from the
					// captured index, because closing an earlier tab renumbers this one.
					int index = itemDatas.get(item);
					index--;
					if (source) {
						// The flag is replaced in place so that the list positions of the other
						// tabs do not shift.
						sourceFiltersOn.remove(index);
						sourceFiltersOn.add(index, subKeyOn.getSelection());
					} else {
						targetFiltersOn.remove(index);
						targetFiltersOn.add(index, subKeyOn.getSelection());
					}
					checkAllDatasCorrect();
					super.widgetSelected(e);
				}

			});
		} else {
			tree.setEnabled(false);
		}

		Map<String, String> decodes = null;
		// With no connection, or no sub key on this side, the panel starts from an empty template
		// map with its flag off.
		if (con == null || (source ? con.getSourceSubKey() == null : con.getTargetSubKey() == null)) {
			TreeViewerColumn keyViewerColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
			TreeColumn keyColumn = keyViewerColumn.getColumn();
			keyColumn.setText(Loc.get("key"));
			keyColumn.setWidth(150);

			TreeViewerColumn valueViewerColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
			TreeColumn valueColumn = valueViewerColumn.getColumn();
			valueColumn.setText(Loc.get("value"));
			valueColumn.setWidth(150);

			decodes = new HashMap<String, String>();
			if (source) {
				checkSourceEnumDatas();
				// The map just appended sits at index-1 because tabs append in number order.
				add(true, false, false);
				if (this.sourceDescodes.size() > 0) {
					decodes = this.sourceDescodes.get(index - 1);
				}
			} else {
				checkTargetEnumDatas();
				add(false, true, false);
				if (this.targetDescodes.size() > 0) {
					decodes = this.targetDescodes.get(index - 1);
				}
			}

			// A side without value keys has nothing to filter or set, so its checkbox is disabled
			// as well.
			if (decodes.keySet().size() == 0) {
				tree.setEnabled(false);
				subKeyOn.setEnabled(false);
			}
			treeViewer.setContentProvider(new SubConContentProvider(decodes));
			treeViewer.setLabelProvider(new SubConLabelProvider(source, decodes));
			treeViewer.setInput("data");
			treeViewer.expandAll();
			// The tree starts disabled because the flag is off; ticking the checkbox enables it.
			tree.setEnabled(false);

			if (editAble) {
				valueViewerColumn.setEditingSupport(new SubConEditingSupport(treeViewer, source, decodes));
			}

		} else {
			TreeViewerColumn keyViewerColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
			TreeColumn keyColumn = keyViewerColumn.getColumn();
			keyColumn.setText(Loc.get("key"));
			keyColumn.setWidth(150);

			TreeViewerColumn valueViewerColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
			TreeColumn valueColumn = valueViewerColumn.getColumn();
			valueColumn.setText(Loc.get("value"));
			valueColumn.setWidth(150);

			if (source) {
				// For an existing sub key, its decoded map is appended with the flag on and then
				// read back at index-1, as in the empty case.
				addSourceMap(FoxUtils.decodeSubKey(con.getSourceSubKey()), true);
				checkSourceEnumDatas();
				if (this.sourceDescodes.size() > 0) {
					decodes = this.sourceDescodes.get(index - 1);
				}
			} else {
				addTargetMap(FoxUtils.decodeSubKey(con.getTargetSubKey()), true);
				checkTargetEnumDatas();
				if (this.targetDescodes.size() > 0) {
					decodes = this.targetDescodes.get(index - 1);
				}
			}

			treeViewer.setContentProvider(new SubConContentProvider(decodes));
			treeViewer.setLabelProvider(new SubConLabelProvider(source, decodes));
			treeViewer.setInput("data");
			treeViewer.expandAll();

			if (editAble) {
				valueViewerColumn.setEditingSupport(new SubConEditingSupport(treeViewer, source, decodes));
			}

		}
	}

	/**
	 * Expects sourceDesc to be non-null; an event without value descriptors yields an empty
	 * template.
	 */
	private void createSourceKeysTemplate() {
		this.sourceKeysTemplate = new LinkedList<String>();
		if (sourceDesc.getValueDescs() != null) {
			for (FoxValueDesc fvd : sourceDesc.getValueDescs()) {
				this.sourceKeysTemplate.add(fvd.getKey());
			}
		}
	}

	private void createTargetKeysTemplate() {
		this.targetKeysTemplate = new LinkedList<String>();
		if (targetDesc.getValueDescs() != null) {
			for (FoxValueDesc fvd : targetDesc.getValueDescs()) {
				this.targetKeysTemplate.add(fvd.getKey());
			}
		}
	}

	@Override
	protected void cancelPressed() {
		this.closed = true;
		super.cancelPressed();
	}

	@Override
	protected void okPressed() {
		this.closed = true;
		// The checkboxes are read here while they still exist; after super.okPressed closes the
		// dialog, only this list remains for getNewTargetSubKeys.
		this.invertValues = new LinkedList<Boolean>();
		if (invertButtons != null) {
			for (Button invertButton : invertButtons) {
				this.invertValues.add(invertButton.getSelection());
			}
		}
		super.okPressed();
	}

	/**
	 * Recomputes the OK button and every tab's error icon from scratch. If the four map and flag
	 * lists differ in length, OK is disabled and no icons change. Otherwise a tab fails when a
	 * side with its checkbox on holds any null or blank value. For example, source on with {level:
	 * ""} fails, while source off with the same map passes. Failed tabs get the error icon and
	 * disable OK; the other tabs lose the icon.
	 */
	private void checkAllDatasCorrect() {
		boolean okPossible = true;

		if ((sourceFiltersOn.size() == targetFiltersOn.size()) && (sourceFiltersOn.size() == sourceDescodes.size())
				&& (sourceFiltersOn.size() == targetDescodes.size())) {
			for (int i = 0; i < sourceFiltersOn.size(); i++) {
				// Inverted tabs send a fixed value, so their maps are not checked.
				if (isDoubleBoolean && invertButtons.get(i).getSelection()) {
					// The tab for list position i is found by scanning itemDatas for number i+1.
					for (CTabItem item : itemDatas.keySet()) {
						Integer itemData = itemDatas.get(item);
						if (itemData.intValue() - 1 == i) {
							item.setImage(null);
						}
					}
				} else {
					boolean roundPossible = true;
					if (sourceFiltersOn.get(i) || targetFiltersOn.get(i)) {
						if (sourceFiltersOn.get(i)) {
							Map<String, String> sourceDecodes = this.sourceDescodes.get(i);

							if (sourceDecodes != null) {
								for (String key : sourceDecodes.keySet()) {
									String value = sourceDecodes.get(key);
									if (value == null || value.trim().equals("")) {
										okPossible = false;
										roundPossible = false;
										// One blank value is enough to fail the round; the target
										// side is still checked but cannot undo the failure.
										break;
									}
								}
							}
						}

						if (targetFiltersOn.get(i)) {
							Map<String, String> targetDecodes = this.targetDescodes.get(i);

							if (targetDecodes != null) {
								for (String key : targetDecodes.keySet()) {
									String value = targetDecodes.get(key);
									if (value == null || value.trim().equals("")) {
										okPossible = false;
										roundPossible = false;
										break;
									}
								}
							}
						}
					}

					if (!roundPossible) {
						for (CTabItem item : itemDatas.keySet()) {
							Integer itemData = itemDatas.get(item);
							if (itemData.intValue() - 1 == i) {
								item.setImage(ImageCreator.createIcon("16x8/ExcError.png"));
							}
						}
					} else {
						for (CTabItem item : itemDatas.keySet()) {
							Integer itemData = itemDatas.get(item);
							if (itemData.intValue() - 1 == i) {
								item.setImage(null);
							}
						}
					}
				}

			}
		} else {
			okPossible = false;
		}

		getButton(Dialog.OK).setEnabled(okPossible);
	}

	/**
	 * Returns one entry per tab, in tab order: null when the filter checkbox was off, otherwise
	 * the map encoded by FoxUtils.encodeSubKey. With no tabs it returns an empty list.
	 */
	public List<String> getNewSourceSubKeys() {
		List<String> sourceSubKeys = new LinkedList<String>();

		if (sourceDescodes.size() == 0) {
			return sourceSubKeys;
		} else {
			int index = 0;
			for (Map<String, String> sourceDecode : this.sourceDescodes) {
				if (!sourceFiltersOn.get(index)) {
					sourceSubKeys.add(null);
				} else {
					sourceSubKeys.add(FoxUtils.encodeSubKey(sourceDecode));
				}
				index++;
			}
		}

		return sourceSubKeys;
	}

	/**
	 * Same shape as the source list, with an extra rule in double-boolean mode that applies before
	 * the set-value flag is checked. An inverted tab yields ":!", and a tab whose encoded map ends
	 * in "!" yields null. For example, two tabs, the first inverted and the second on with a map
	 * encoding to X, give [":!", X]. Reads invertValues, which only okPressed fills.
	 */
	public List<String> getNewTargetSubKeys() {
		List<String> targetSubKeys = new LinkedList<String>();

		if (targetDescodes.size() == 0) {
			return targetSubKeys;
		} else {
			int index = 0;
			for (Map<String, String> targetDecode : this.targetDescodes) {
				if (isDoubleBoolean) {
					System.out.println("isDoubleBoolean");
					if (invertValues.get(index)) {
						targetSubKeys.add(":!");
						index++;
						continue;
					} else {
						String dec = FoxUtils.encodeSubKey(targetDecode);
						if (dec != null && dec.endsWith("!")) {
							targetSubKeys.add(null);
							index++;
							continue;
						}
					}
				}

				System.out.println("targetFiltersOn=" + targetFiltersOn.get(index));
				if (!targetFiltersOn.get(index)) {
					targetSubKeys.add(null);
				} else {
					String dec = FoxUtils.encodeSubKey(targetDecode);
					targetSubKeys.add(dec);
				}
				index++;
			}
		}
		return targetSubKeys;
	}

	/**
	 * For each source value key of type 5 (enumeration), stores the enumeration of the source
	 * node's status entry whose key is the event's key, taken from the node's output model. Each
	 * enumeration-typed key on this side therefore gets that one entry's enumeration. Running it
	 * again for a later tab overwrites the same keys.
	 */
	private void checkSourceEnumDatas() {
		if (sourceDesc != null || sourceKeysTemplate != null) {
			for (String element : sourceKeysTemplate) {
				if (this.getType(sourceDesc, element) == 5) {
					sourceEnumDatas.put(element, getStatusEntry(sourceNode, sourceDesc.getKey()).getEnumeration());
				}
			}
		}
	}

	/**
	 * Target counterpart of checkSourceEnumDatas: the enumeration comes from the target node's
	 * command entry for the event's key, found in the node's input model.
	 */
	private void checkTargetEnumDatas() {
		if (targetDesc != null && targetKeysTemplate != null) {
			for (String element : targetKeysTemplate) {
				if (this.getType(targetDesc, element) == 5) {
					targetEnumDatas.put(element, getCmdEntry(targetNode, targetDesc.getKey()).getEnumeration());
				}
			}
		}
	}

	/**
	 * Linear lookup of a value key's type in the event's descriptors; returns -1 when the key is
	 * absent or the event has no descriptors.
	 */
	private int getType(FoxEventDesc eventDesc, Object element) {
		int type = -1;
		if (eventDesc.getValueDescs() != null) {
			for (FoxValueDesc fvd : eventDesc.getValueDescs()) {
				if (fvd.getKey().equals(element)) {
					type = fvd.getType();
					break;
				}
			}
		}
		return type;
	}

	/**
	 * Edits the value column of one panel. It writes straight into the map it was given, which is
	 * the same object held in sourceDescodes or targetDescodes for that tab, so the getters see
	 * edits without any copying.
	 */
	private class SubConEditingSupport extends EditingSupport {

		private FoxEventDesc eventDesc;
		private boolean source;
		private Map<String, String> decodesSubKeys;
		private TreeViewer viewer;

		public SubConEditingSupport(ColumnViewer viewer, boolean source, Map<String, String> decodesSubKeys) {
			super(viewer);
			this.source = source;
			this.eventDesc = source ? sourceDesc : targetDesc;
			this.decodesSubKeys = decodesSubKeys;
			this.viewer = (TreeViewer) viewer;
		}

		@Override
		protected boolean canEdit(Object element) {
			// Trigger-typed keys are not editable; every other key is, including keys of unknown
			// type.
			if (getType(element) == Common.TYPE_TRIGGER) {
				return false;
			}
			return true;
		}

		// value types: 1 boolean, 9 tristate, 5 enumeration, 3 double, 8 float, 2 int, 7 long
		@Override
		protected CellEditor getCellEditor(Object element) {
			int type = getType(element);
			if (type == Common.TYPE_BOOLEAN) {
				return new CheckboxCellEditor(viewer.getTree(), SWT.CHECK | SWT.READ_ONLY);
			} else if (type == Common.TYPE_TRISTATE) {
				// The combo shows these labels, and setValue maps them to "1", "0" and "2" in the
				// map.
				List<String> listTristate = new ArrayList<>();
				listTristate.add("true");
				listTristate.add("false");
				listTristate.add("<undefined>");

				ComboBoxViewerCellEditor editor = new ComboBoxViewerCellEditor(viewer.getTree(),
						SWT.READ_ONLY | SWT.SINGLE);
				editor.setContentProvider(new IStructuredContentProvider() {

					@Override
					public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
					}

					@Override
					public void dispose() {
					}

					@Override
					public Object[] getElements(Object inputElement) {
						List<?> list = (List<?>) inputElement;
						return list.toArray();
					}

				});
				editor.setInput(listTristate);
				editor.activate();
				return editor;
			} else if (type == Common.TYPE_ENUMERATION) {
				final FoxEnumeration en;
				if (source) {
					// en is null when no enumeration was stored for the key; in that case no input
					// is set on the combo.
					en = sourceEnumDatas.get(element);
				} else {
					en = targetEnumDatas.get(element);
				}

				ComboBoxViewerCellEditor editor = new ComboBoxViewerCellEditor(viewer.getTree(),
						SWT.READ_ONLY | SWT.SINGLE);
				editor.setContentProvider(new IStructuredContentProvider() {

					@Override
					public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
					}

					@Override
					public void dispose() {
					}

					@Override
					public Object[] getElements(Object inputElement) {
						if (en == null) {
							return null;
						}
						return en.getEntries().toArray();
					}

				});

				if (en != null) {
					editor.setInput(en.getEntries());
				}
				return editor;
			} else {
				// Numeric and any other types are edited as text and checked in setValue.
				return new TextCellEditor(viewer.getTree());
			}
		}

		@Override
		protected Object getValue(Object element) {
			int type = getType(element);
			if (type == Common.TYPE_BOOLEAN) {
				// Maps store booleans as "1" or "0"; anything other than "1", including a fresh
				// empty value, shows as unchecked.
				if ("1".equals(decodesSubKeys.get(element))) {
					return true;
				} else {
					return false;
				}
			} else if (type == Common.TYPE_TRISTATE) {
				String value = decodesSubKeys.get(element);
				if ("1".equals(value)) {
					return "true";
				} else if ("0".equals(value)) {
					return "false";
				} else {
					// Any stored value other than "1" or "0", such as "2" or an empty template
					// value, is shown as undefined.
					return "<undefined>";
				}
			} else {
				return decodesSubKeys.get(element);
			}
		}

		/**
		 * Converts the editor's value back to the map's string form and rejects input that does
		 * not fit the type, leaving the map unchanged. Only accepted input refreshes the tree and
		 * revalidates the dialog. For an int key, "12" is stored as typed, while "12.5" fails
		 * Integer.parseInt and is dropped.
		 */
		@Override
		protected void setValue(Object element, Object newValue) {

			boolean typeCorrect = true;
			int type = getType(element);
			if (type == Common.TYPE_BOOLEAN) {
				Boolean val = (Boolean) newValue;
				String valueString = "";
				if (val.booleanValue()) {
					valueString = "1";
				} else {
					valueString = "0";
				}
				decodesSubKeys.put((String) element, valueString);
			} else if (type == Common.TYPE_TRISTATE) {
				String value = (String) newValue;
				if (value != null && (value.equals("true") || value.equals("false") || value.equals("<undefined>"))) {
					if (value.equals("true")) {
						value = "1";
					} else if (value.equals("false")) {
						value = "0";
					} else {
						value = "2";
					}
					decodesSubKeys.put((String) element, value);
				} else {
					typeCorrect = false;
				}
			} else if (type == Common.TYPE_ENUMERATION) {
				if (newValue instanceof FoxEnumEntry) {
					FoxEnumEntry entry = (FoxEnumEntry) newValue;
					// The entry's numeric key is stored as text, so key 3 becomes "3"; the label
					// provider maps it back to the entry name.
					decodesSubKeys.put((String) element, "" + entry.getKey());
				} else {
					typeCorrect = false;
				}
			} else {
				// Parsing only validates: the typed text is stored, not the parsed number. Types
				// other than these four numeric ones are stored without a check.
				if (type == Common.TYPE_DOUBLE) {
					try {
						Double.parseDouble((String) newValue);
					} catch (Exception ex) {
						typeCorrect = false;
					}
				} else if (type == Common.TYPE_FLOAT) {
					try {
						Float.parseFloat((String) newValue);
					} catch (Exception ex) {
						typeCorrect = false;
					}
				} else if (type == Common.TYPE_INT) {
					try {
						Integer.parseInt((String) newValue);
					} catch (Exception ex) {
						typeCorrect = false;
					}
				} else if (type == Common.TYPE_LONG) {
					try {
						Long.parseLong((String) newValue);
					} catch (Exception ex) {
						typeCorrect = false;
					}
				}
				if (typeCorrect) {
					decodesSubKeys.put((String) element, (String) newValue);
				}
			}
			if (typeCorrect) {
				this.viewer.refresh();
				checkAllDatasCorrect();
			}
		}

		private int getType(Object element) {
			int type = -1;
			if (eventDesc.getValueDescs() != null) {
				for (FoxValueDesc fvd : eventDesc.getValueDescs()) {
					if (fvd.getKey().equals(element)) {
						type = fvd.getType();
						break;
					}
				}
			}
			return type;
		}
	}

	/**
	 * Renders both columns of a panel's tree from its shared map. Column 0 shows the event name
	 * for the "#" root and the key otherwise, and column 1 shows the value formatted by its type.
	 * setImage then adds a type or checkbox icon.
	 */
	private class SubConLabelProvider extends CellLabelProvider {

		private boolean source;
		private FoxEventDesc eventDesc;
		private Map<String, String> decodesSubKeys;

		private SubConLabelProvider(boolean source, Map<String, String> decodesSubKeys) {
			this.source = source;
			this.eventDesc = source ? sourceDesc : targetDesc;
			this.decodesSubKeys = decodesSubKeys;
		}

		@Override
		public void update(ViewerCell cell) {
			cell.setImage(null);
			if (cell.getElement() instanceof String) {
				String element = (String) cell.getElement();
				if (cell.getColumnIndex() == 0) {
					if (element == null) {
						cell.setText("");
					}
					if (element.equals("#")) {
						cell.setText(eventDesc.getName());
					} else {
						cell.setText(element);
					}
				} else {
					int type = this.getType(element);
					if (type == Common.TYPE_BOOLEAN || type == Common.TYPE_TRISTATE) {
						String value = decodesSubKeys.get(element);
						// Values other than "0" and "1" (and "2" for tristate) leave the cell text
						// unchanged.
						if (value.equals("0")) {
							cell.setText("False");
						} else if (value.equals("1")) {
							cell.setText("True");
						} else if (value.equals("2") && type == Common.TYPE_TRISTATE) {
							cell.setText("<undefined>");
						}
					} else if (type == Common.TYPE_ENUMERATION) {
						FoxEnumeration enumeration;
						if (source) {
							enumeration = sourceEnumDatas.get(element);
						} else {
							enumeration = targetEnumDatas.get(element);
						}
						// value doubles as a found flag: it is reset to -1 once a matching entry's
						// name is shown. A stored key with no entry, such as "7" when the entries
						// have keys 1 and 2, ends with value 7, and the cell is blanked.
						int value = -1;
						try {
							value = Integer.parseInt(decodesSubKeys.get(element));
							for (FoxEnumEntry entry : enumeration.getEntries()) {
								if (entry.getKey() == value) {
									value = -1;
									cell.setText(entry.getName());
									break;
								}
							}
						} catch (Exception ex) {
							// leave the text untouched if the value can't be resolved
							value = -1;
						}

						if (value != -1) {
							cell.setText("");
						}
					} else {
						String value = decodesSubKeys.get(element);
						if (value == null) {
							cell.setText("");
						} else {
							// A unit is appended after a space, so "12.5" with unit V shows "12.5
							// V".
							cell.setText(value + getUnit(element));
						}
					}
				}
				setImage(cell);
			} else {
				cell.setText("");
			}
		}

		/**
		 * Column 0 gets the icon for the key's type. Column 1 gets a checked or unchecked icon for
		 * boolean and tristate values "1" and "0" and no icon otherwise, so tristate "2" has text
		 * but no icon.
		 */
		private void setImage(ViewerCell cell) {
			if (eventDesc.getValueDescs() == null || cell.getElement() == null) {
				cell.setImage(null);
				return;
			}

			if (cell.getColumnIndex() == 0) {
				for (FoxValueDesc fvd : eventDesc.getValueDescs()) {
					if (fvd.getKey().equals(cell.getElement())) {
						cell.setImage(FoxService.getImageByType(fvd.getType()));
						return;
					}
				}
			} else {
				int type = this.getType(cell.getElement());
				if (type == Common.TYPE_BOOLEAN || type == Common.TYPE_TRISTATE) {
					String value = decodesSubKeys.get(cell.getElement());
					if (value == null || value.equals("")) {
						cell.setImage(null);
					} else {

						if (value.equals("0")) {
							cell.setImage(FoxService.IMAGE_UNCHECKED);
						} else if (value.equals("1")) {
							cell.setImage(FoxService.IMAGE_CHECKED);
						} else {
							cell.setImage(null);
						}
					}
				}

			}

		}

		private int getType(Object element) {
			int type = -1;
			if (eventDesc.getValueDescs() != null) {
				for (FoxValueDesc fvd : eventDesc.getValueDescs()) {
					if (fvd.getKey().equals(element)) {
						type = fvd.getType();
						break;
					}
				}
			}
			return type;
		}

		/**
		 * Returns the unit with a leading space, or an empty string when the key has no descriptor
		 * or its descriptor has no unit.
		 */
		private String getUnit(String key) {
			if (this.eventDesc.getValueDescs() == null) {
				return "";
			}
			for (FoxValueDesc fvd : this.eventDesc.getValueDescs()) {
				if (fvd.getKey().equals(key)) {
					if (fvd.getUnit() == null) {
						return "";
					} else {
						return " " + fvd.getUnit();
					}
				}
			}

			return "";
		}

	}

	/**
	 * Builds the node's input model and returns the first command entry, across all command
	 * categories, whose key equals key. Returns null when the model is null or nothing matches.
	 */
	private FoxCmdEntry getCmdEntry(FoxNode node, String key) {
		List<AbstractModelObject> objs = foxService.createInputModel(node);
		if (objs != null) {
			for (AbstractModelObject obj : objs) {
				if (obj instanceof FoxCmdCategory) {
					FoxCmdCategory cats = (FoxCmdCategory) obj;
					System.out.println("CAT NAME = " + cats.getName());
					if (cats.getCmdObjects() != null) {
						for (FoxCmdEntry e : cats.getCmdObjects()) {
							System.out.println("ENTRY = " + e.getName());
							System.out.println(e.getKey() + "... " + key);
							System.out.println("E = " + e);
							if (e.getKey().equals(key)) {
								return e;
							}
						}
					}
				}
			}
		} else {
			return null;
		}

		return null;
	}

	/**
	 * Same search over the node's output model and its status categories, returning the first
	 * status entry with the given key, or null.
	 */
	private FoxStatusEntry getStatusEntry(FoxNode node, String key) {
		List<AbstractModelObject> objs = foxService.createOutputModel(node);
		if (objs != null) {
			for (AbstractModelObject obj : objs) {
				if (obj instanceof FoxStatusCategory) {
					FoxStatusCategory cats = (FoxStatusCategory) obj;
					if (cats.getStatusObjects() != null) {
						for (FoxStatusEntry e : cats.getStatusObjects()) {
							if (e.getKey().equals(key)) {
								return e;
							}
						}
					}
				}
			}
		} else {
			return null;
		}

		return null;
	}

	/**
	 * Presents a panel's map as a one-level tree: a single "#" root, labelled with the event name,
	 * whose children are all map keys except "#".
	 */
	private class SubConContentProvider implements ITreeContentProvider {

		private Map<String, String> decodesSubKeys;

		private SubConContentProvider(Map<String, String> decodedSubKeys) {
			this.decodesSubKeys = decodedSubKeys;
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			List<String> childrenKeys = new LinkedList<String>();
			if (decodesSubKeys != null) {
				for (String key : decodesSubKeys.keySet()) {
					if (!key.equals("#")) {
						childrenKeys.add(key);
					}
				}
			}
			return childrenKeys.toArray();
		}

		@Override
		public Object[] getElements(final Object inputElement) {
			// The object passed to setInput is ignored, since the root is fixed.
			return new String[] { "#" };
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			if (element.equals("#") && decodesSubKeys != null && decodesSubKeys.size() > 1) {
				return true;
			}

			return false;
		}
	}

}
