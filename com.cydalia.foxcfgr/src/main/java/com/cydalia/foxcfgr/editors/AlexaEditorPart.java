/*
 * Edits a node's Alexa settings in an Eclipse e4 part: an account user name and password, and a
 * table of nodes to expose, each with an optional alias. On construction the widgets are filled
 * from the part node's "user", "pwd" and "config" properties, where config is a comma-separated
 * list of id or id:alias entries. Rows are added by dropping semicolon-separated node ids as text,
 * and removed with the delete button or the Delete key. Each edit marks the part dirty, and save
 * sends the three properties back through foxService. Event broker topics about Alexa accounts are
 * passed to the account dialog, but only while that dialog is open from this part.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.bundles.JsonResponse;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.editors.alexa.AlexaAccount;
import com.cydalia.foxcfgr.editors.alexa.AlexaAccountDlg;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.i18n.Loc;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AlexaEditorPart extends AbstractEditor {
	private Text usernameText;
	private Text passwordText;
	/**
	 * Table model in display order. This same list instance is the viewer input, so changes to it
	 * show after a refresh. The order comes from config on load and from drop order afterwards.
	 */
	private List<ObjectEntry> objectEntries = new LinkedList<ObjectEntry>();
	/**
	 * Set only between creating the account dialog and the return of its open call. Every broker
	 * handler below tests it for null, so events that arrive outside that window are ignored.
	 */
	private AlexaAccountDlg dlg;
	private TableViewer tableViewer;
    
	@Inject
	private IEventBroker broker;

	/**
	 * One table row. A null alias means none. equals is not overridden, so removeObjects matches
	 * selected rows by identity.
	 */
	class ObjectEntry {
		FoxNode node;
		String alias = null;
	}
    
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		// Called before any of the getPartNode calls below.
		setMPart(part);
		
		parent.setLayout(new GridLayout(3, false));
		
		Group alexaAccGroup = new Group(parent, SWT.NONE);
		alexaAccGroup.setText(Loc.get("alexa_account"));
		alexaAccGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
		alexaAccGroup.setLayout(new GridLayout(2, false));		
		
		Label loginLabel = new Label(alexaAccGroup, SWT.NONE);
		loginLabel.setText(Loc.get("alexa_user") + " : ");
		loginLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		usernameText = new Text(alexaAccGroup, SWT.BORDER);
		// The property may be absent, and null is shown as an empty field.
		String user = (String) getPartNode().getProperty("user");
		usernameText.setText(user != null ?  user : "");
		usernameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		usernameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// SWT also fires this listener on programmatic setText, which is why
				// updateUsernameText saves and restores the dirty flag around its setText.
				setDirty(true);
			}
		});

		Label passwordLabel = new Label(alexaAccGroup, SWT.NONE);
		passwordLabel.setText(Loc.get("password") + " : ");
		passwordLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		passwordText = new Text(alexaAccGroup, SWT.BORDER);
		String pwd = (String) getPartNode().getProperty("pwd");
		passwordText.setText(pwd != null ? pwd : "");
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		passwordText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setDirty(true);
			}
		});
		
		Button getAlexaAccButton = new Button(parent, SWT.PUSH);
		getAlexaAccButton.setText(Loc.get("manage_alexa_accounts"));
		getAlexaAccButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		getAlexaAccButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A new dialog is built on every click. Storing it in the field is what lets the
				// broker handlers reach it while it is open.
				dlg = new AlexaAccountDlg(getAlexaAccButton.getShell(), foxService, broker);
				dlg.open();
				// Cleared so that account events arriving after open returns are ignored.
				dlg = null;
			}
		});
		
		Composite tableHeader = new Composite(parent, SWT.NONE);
		tableHeader.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		// Five columns are declared, but only the info label and the delete button are placed
		// here.
		GridLayout tableHeaderGL = new GridLayout(5, false);
		tableHeaderGL.marginWidth = 0;
		tableHeaderGL.marginHeight = 0;
		tableHeader.setLayout(tableHeaderGL);
		
		Label alexaInfoLabel = new Label(tableHeader, SWT.NONE);
		alexaInfoLabel.setText(Loc.get("alexa_info_text"));
		alexaInfoLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
		
		final ImageButton deleteButton = new ImageButton(tableHeader, "Delete", Loc.get("delete"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				removeObjects();
				super.mouseDown(e);
			}
		});
		// Stays disabled until the selection listener below sees an entry selected.
		deleteButton.setEnabled(false);
		
		
		tableViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		tableViewer.setContentProvider(new ObjectsContentProvider());
		ObjectsLabelProvider lp = new ObjectsLabelProvider();
		tableViewer.setLabelProvider(lp);
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				final IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
				// Only the first selected element is checked. A multi-selection therefore enables
				// the button as long as its first element is an entry.
				if (sel.getFirstElement() != null && sel.getFirstElement() instanceof ObjectEntry) {
					deleteButton.setEnabled(true);
				} else {
					deleteButton.setEnabled(false);
				}
			}
		});
		
		Transfer[] transferTypes = new Transfer[] {TextTransfer.getInstance()};
		// Only text transfers are accepted. validateDrop always returns true, so a drop is allowed
		// anywhere on the table.
		tableViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, new ViewerDropAdapter(tableViewer) {

			@Override
			public void drop(DropTargetEvent event) {
				// performDrop does nothing, so all handling happens here after the superclass
				// call. For example, data "12;34" looks up nodes 12 and 34, and any id that
				// foxService does not know is skipped.
				super.drop(event);
				if (event.data instanceof String) {
					String dropData = (String)event.data;
					String[] objs = dropData.split(";");
					if (objs != null && objs.length > 0) {
						boolean somethingChanged = false;
						for (String obj : objs) {
							FoxNode node = foxService.getFoxNodeById(obj);
							if (node != null) {
								if (addNodeAndChildren(node)) {
									somethingChanged = true;
								}
							}
						}
						// The viewer is refreshed once per drop, and only when at least one row
						// was added.
						if (somethingChanged) {
							tableViewer.refresh();
						}
					}
				}
			}

			// Adds the node when its descriptor is supported and it is not already listed, then
			// always recurses into its children, even when the node itself was rejected. For
			// example, dropping an unsupported group that holds a fox.light and a fox.socket adds
			// two rows. Returns true if anything in the subtree was added.
			private boolean addNodeAndChildren(FoxNode node) {
				boolean changed = false;
				if (isSupportedNodeDesc(node.getDescId()) && !containsObjectEntry(node)) {
					ObjectEntry e = new ObjectEntry();
					e.node = node;
					objectEntries.add(e);
					dirty.setDirty(true);
					changed = true;
				}
				List<FoxNode> children = node.getFoxNodes();
				if (children != null) {
					for (FoxNode n : children) {
						if (addNodeAndChildren(n)) {
							changed = true;
						}
					}
				}
				return changed;
			}
			
            public boolean validateDrop(Object target, int operation, TransferData transferType) {
            	return true;
            }
            
            public boolean performDrop(Object data) {
            	return true;
            }
            
            // Compares nodes with equals, which prevents duplicate rows from drops.
            // createTableModel does not run this check.
            private boolean containsObjectEntry(FoxNode node) {
            	for (ObjectEntry e : objectEntries) {
            		if (e.node.equals(node)) {
            			return true;
            		}
            	}
            	return false;
            }
            
            // Node types that can be added to the table. Any other descriptor id is skipped,
            // although its children are still visited.
            private boolean isSupportedNodeDesc(String descId) {
            	switch (descId) {
            		case "fox.dimlight":
            		case "fox.light":
            		case "fox.rgblight":
            		case "fox.twlight":
            		case "fox.socket":
            		case "fox.ac.onoff":
            		case "fox.sensor.temp":
            		case "fox.camera":
            		case "fox.actuator.digital":
            		case "fox.actuator.irrigation":
            		case "fox.hvac.compheat":
            		case "fox.hvac.compcool":
            		case "fox.hvac.comphc":
            		case "fox.tempcontrol":
            		case "fox.scene":
            		case "fox.sequence":
            			return true;
            		default:
            			return false;
            	}
            }
		});
		
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				jump();
			}
		});
		
		// The Delete key removes the selected rows, just as the delete button does.
		new KeyListener(tableViewer, true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				removeObjects();
			}
		};
		
		// The order in which the columns are created sets their indexes. ObjectsLabelProvider
		// relies on this order: 0 is name, 1 alias, 2 description, 3 path.
		TableViewerColumn deviceColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		deviceColumn.getColumn().setText(Loc.get("name"));
		deviceColumn.getColumn().setWidth(140);
		deviceColumn.setLabelProvider(lp);
		
		TableViewerColumn aliasColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		aliasColumn.getColumn().setText(Loc.get("alexa_alias"));
		aliasColumn.getColumn().setWidth(140);
		aliasColumn.setLabelProvider(lp);
		aliasColumn.setEditingSupport(new AliasEditingSupport(tableViewer));
		
		TableViewerColumn descriptionColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		descriptionColumn.getColumn().setText(Loc.get("description"));
		descriptionColumn.getColumn().setWidth(150);
		descriptionColumn.setLabelProvider(lp);
		
		TableViewerColumn pathColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		pathColumn.getColumn().setText(Loc.get("path"));
		pathColumn.getColumn().setWidth(200);
		pathColumn.setLabelProvider(lp);

		// Runs after the columns exist and fills the table from the stored config.
		createTableModel();
	}

	/**
	 * Reveals the node of the first selected entry in the tree. Any further selected entries are
	 * ignored.
	 */
	private void jump() {
		IStructuredSelection thisSelection = (IStructuredSelection) tableViewer.getSelection();
		if (thisSelection != null) {
			Object sel = thisSelection.getFirstElement();
			if (sel instanceof ObjectEntry) {
				FoxNode n = ((ObjectEntry) sel).node;
				foxService.revealFoxNodeInTree(n.getId());
			}
		}
	}

	class AliasEditingSupport extends EditingSupport {
		public AliasEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return new TextCellEditor(tableViewer.getTable());
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		/**
		 * With no alias, the editor opens with the node name. Committing that unchanged text
		 * stores it as the alias. For example, alias null and name "Lamp": the editor shows
		 * "Lamp", setValue gets "Lamp", the alias becomes "Lamp" and the part turns dirty.
		 */
		@Override
		protected Object getValue(Object element) {
			ObjectEntry e = (ObjectEntry) element;
			if (e.alias != null && !e.alias.isEmpty()) {
				return e.alias;
			} else {
				return e.node.getName();
			}
		}

		@Override
		protected void setValue(Object element, Object value) {
			ObjectEntry e = (ObjectEntry) element;
			String alias = null;
			// Commas and colons separate config entries, so they are dropped from the alias. An
			// empty or null value clears the alias. The part is marked dirty only when the
			// alias actually changes, including a change to or from none.
			String text = value != null ? ((String) value).replaceAll("[,:]", "") : "";
			if (!text.isEmpty()) {
				alias = text;
			}
			if ((alias != null && !alias.equals(e.alias)) || (alias == null && e.alias != null)) {
				e.alias = alias;
				setDirty(true);
				tableViewer.refresh();
			}
		}
	}

	/**
	 * Rebuilds the list from config. For example, "12:Hall,34" gives node 12 with alias "Hall" and
	 * node 34 with no alias. Any text after a second colon is ignored. Ids with no known node are
	 * dropped, so they vanish from config at the next save.
	 */
	private void createTableModel() {
		objectEntries.clear();
		String config = (String) getPartNode().getPropertyValues().get("config");
		if (config != null && !config.trim().equals("")) {
			String[] entries = config.split(",");
			if (entries != null) {
				for (String entry : entries) {
					String[] idAlias = entry.split(":");
					if (idAlias != null && idAlias.length > 0) {
						String objId = idAlias[0];
						FoxNode node = foxService.getFoxNodeById(objId);
						if (node != null) {
							ObjectEntry e = new ObjectEntry();
							e.node = node;
							if (idAlias.length > 1) {
								e.alias = idAlias[1];
							}
							objectEntries.add(e);
						}
					}
				}
			}
		}
		// The list itself is handed over as input, so the later add and remove steps only need
		// tableViewer.refresh().
		tableViewer.setInput(objectEntries);
	}

	/**
	 * The inverse of createTableModel. For example, entries 12 with alias "Hall" and 34 with no
	 * alias are written as "12:Hall,34". An empty list writes "", which clears the stored config.
	 */
	private void writeConfig() {
		String config = "";
		if (objectEntries != null && objectEntries.size() > 0) {
			StringBuffer sb = new StringBuffer();
			boolean first = true;
			for (ObjectEntry e : objectEntries) {
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}
				sb.append(e.node.getId());
				if (e.alias != null && !e.alias.isEmpty()) {
					sb.append(":").append(e.alias);
				}
			}
			config = sb.toString();
		}
		foxService.sendUpdateProperty("config", config, getPartNode().getId());
	}

	private class ObjectsContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			// Copies the list on every refresh, so the viewer never iterates the live list.
			return ((List<?>) inputElement).toArray();
		}
	}

	private class ObjectsLabelProvider extends CellLabelProvider {
		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() != null && cell.getElement() instanceof ObjectEntry) {
				ObjectEntry e = (ObjectEntry) cell.getElement();
				if (cell.getColumnIndex() == 0) {
					cell.setText(e.node.getName());
					FoxNodeDesc nd = foxService.getFoxNodeDescById(e.node.getDescId());
					if (nd != null) {
						cell.setImage(nd.getIcon());
					}
				} else if (cell.getColumnIndex() == 1) {
					if (e.alias != null) {
						cell.setText(e.alias);
					} else {
						cell.setText("");
					}
				} else if (cell.getColumnIndex() == 2) {
					cell.setText(e.node.getDesc());
				} else if (cell.getColumnIndex() == 3) {
					cell.setText(getPath(e.node));
				}
			}
		}

		/**
		 * Builds the path by walking parent links up to a null parent. Any ancestor named "root"
		 * is left out. For example, Lamp under Kitchen under root gives "Kitchen/Lamp".
		 */
		private String getPath(FoxNode node) {
			return createPath(node.getParent(), node.getName());
		}

		private String createPath(FoxNode parent, String currentPath) {
			if (parent != null) {
				if (! "root".equals(parent.getName()))
					currentPath = parent.getName() + "/" + currentPath;
				return createPath(parent.getParent(), currentPath);
			}
			return currentPath;
		}

	}
	
	/**
	 * Removes every selected entry from the model by identity, then refreshes the table and marks
	 * the part dirty.
	 */
	private void removeObjects() {
		final IStructuredSelection sel = tableViewer.getStructuredSelection();
		if (sel != null) {
			Iterator<ObjectEntry> it = sel.iterator();
			while (it.hasNext()) {
				objectEntries.remove(it.next());
			}
			tableViewer.refresh();
			setDirty(true);
		}
	}

	@Override
	public void dispose() {

	}

	@Override
	public void setFocus() {

	}

	/**
	 * Sends user, password and config as three separate property updates, then clears the dirty
	 * flag.
	 */
	@Persist
	public void save(MDirtyable dirty) {
		foxService.sendUpdateProperty("user", usernameText.getText(), getPartNode().getId());
		foxService.sendUpdateProperty("pwd", passwordText.getText(), getPartNode().getId());
		writeConfig();
		dirty.setDirty(false);
	}

	@Inject @Optional 
	private void getNotifiedNodeDeleted(@UIEventTopic("nodeDeleted") String nodeId) {}
	
	/**
	 * Reacts only to updates for this part's own node. The user and password fields are reloaded,
	 * but the table is not rebuilt from config.
	 */
	@Inject @Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") FoxNode node) {
	    if (getPartNode() != null && node.getId().equals(getPartNode().getId())) {
			updateUsernameText();
			updatePasswordText();
	    }
	}

	private void updateUsernameText() {
		if (usernameText != null) {
			// The dirty flag is saved and restored here because setText fires the modify listener,
			// which would otherwise mark the part dirty. Only String values are applied, and any
			// other value leaves the field unchanged.
			boolean isDirty = dirty.isDirty();
			Object username = getPartNode().getProperty("user");
			if (username != null && username instanceof String) {
				usernameText.setText((String)username);
			}
			dirty.setDirty(isDirty);
		}
	}

	private void updatePasswordText() {
		if (passwordText != null) {
			boolean isDirty = dirty.isDirty();
			Object password = getPartNode().getProperty("pwd");
			if (password != null && password instanceof String) {
				passwordText.setText((String)password);
			}
			dirty.setDirty(isDirty);
		}
	}
	
	// Handle Alexa account dialog

	@Inject @Optional
	private void getNotifiedLogin(@UIEventTopic("storeLoginData") StoreLoginData ld) {
		if (ld != null && dlg != null) {
			dlg.notifiedServerLogin(ld);
		}
	}

	@Inject @Optional
	private void getNotifiedLoginError(@UIEventTopic("storeLoginData") String errMsg) {
		if (errMsg != null && dlg != null) {
			dlg.notifiedServerLoginError(errMsg);
		}
	}

	@Inject @Optional
	private void getNotifiedAACreated(@UIEventTopic("alexaAccountCreated") JsonResponse jr) {
		if (dlg != null) {
			if (jr.isOk()) {
				dlg.addAlexaAccount();
			} else {
				showErrorAndClose(jr.getMessage());
			}
		}
	}

	@Inject @Optional
	private void getNotifiedAADeleted(@UIEventTopic("alexaAccountDeleted") JsonResponse jr) {
		if (dlg != null) {
			if (jr.isOk()) {
				dlg.removeAlexaAccount();
			} else {
				showErrorAndClose(jr.getMessage());
			}
		}
	}

	@Inject @Optional
	private void getNotifiedAAUpdated(@UIEventTopic("alexaAccountUpdated") JsonResponse jr) {
		if (dlg != null) {
			if (jr.isOk()) {
				dlg.updateAlexaAccount();
			} else {
				showErrorAndClose(jr.getMessage());
			}
		}
	}

	@Inject @Optional
	private void getNotifiedAAUpdated(@UIEventTopic("alexaUserAvailable") boolean available) {
		if (dlg != null) {
			dlg.setUserAvailable(available);
		}
	}

	@Inject @Optional
	private void getNotifiedAAUpdated(@UIEventTopic("listAlexaAccounts") List<AlexaAccount> accounts) {
		if (dlg != null) {
			dlg.setAlexaAccounts(accounts);
		}
	}

	@Inject @Optional
	private void getNotifiedAAError(@UIEventTopic("listAlexaAccounts") JsonResponse jr) {
		if (dlg != null && !jr.isOk()) {
			showErrorAndClose(jr.getMessage());
		}
	}

	/**
	 * Requires dlg to be non-null, which every caller checks first.
	 */
	private void showErrorAndClose(String errMsg) {
		dlg.showError(errMsg);
		dlg.close();
	}
}
