/*
 * Shows the members of a scene node in a table and keeps that table in step with the scene's
 * stored "data" property. SceneObjects parses that property into SceneObject rows, and the table
 * observes the row list through data binding. Dropping node ids adds rows and the Delete key
 * removes them; both then send the whole list back as JSON under the scene node's id. Event-broker
 * topics refresh a row when its node's values or name change, rebuild the list when the scene's
 * own "data" changes, and drop rows whose node was deleted.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.editors.scene.SceneObject;
import com.cydalia.foxcfgr.editors.scene.SceneObjects;
import com.cydalia.foxcfgr.editors.scene.SceneTableContentProvider;
import com.cydalia.foxcfgr.editors.scene.SceneTableEditingSupport;
import com.cydalia.foxcfgr.editors.scene.SceneTableLabelProvider;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Editor for the objects of a scene.
 */
public class SceneEditorPart extends AbstractEditor {

	/**
	 * This viewer's input is the observable row list. The event handlers read it to refresh single
	 * rows and to check whether a cell editor is open.
	 */
	private TableViewer viewer;

	/**
	 * The one model shared by the table binding, both editing supports and every handler. Its
	 * getSceneObject() gives the scene node whose id goes with every update sent.
	 */
	private SceneObjects sceneObjects;

	/**
	 * Holds the table. createTableColumns gives it a TableColumnLayout, so it must be assigned
	 * before bindUI runs.
	 */
	private Composite composite;

	/**
	 * Creates the scene table.
	 * 
	 * @param parent
	 *            the parent composite.
	 */
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		setMPart(part);
		sceneObjects = new SceneObjects(foxService, getPartNode());

		SashForm sashForm = new SashForm(parent, SWT.NONE);

		composite = new Composite(sashForm, SWT.NONE);

		int style = SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER;
		viewer = new TableViewer(composite, style);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// Adds a context menu with the rename and jump actions, which do the same as F2 and
		// double-click.
		UIUtils.createMenu(viewer, getRenameAction(), getJumpAction());

		viewer.getTable().addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Delete removes every selected row and pushes the new list. F2 renames the node
				// of the first selected row.
				if (e.keyCode == SWT.DEL) {
					deleteSelected();
				} else if (e.keyCode == SWT.F2) {
					rename();
				}
			}
		});

		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				jump();
			}
		});

		Transfer[] types = { TextTransfer.getInstance() };
		// Drops are accepted only as text. The drop listener reads the text as node ids separated
		// by semicolons.
		viewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY, types, new DropListener(viewer));

		// Binding runs before the rows are set, so the observed list hands the initial rows to the
		// viewer.
		bindUI();

		// The initial rows come from the scene node's "data" property, which is cast to String.
		List<SceneObject> objects = sceneObjects
				.createSceneList((String) sceneObjects.getSceneObject().getPropertyValues().get("data")); //$NON-NLS-1$
		sceneObjects.setSceneObjects(objects);
	}

	/**
	 * performDrop and validateDrop both return true, so every text drop is accepted whatever the
	 * target. The real work is in drop.
	 */
	private class DropListener extends ViewerDropAdapter {
		protected DropListener(Viewer viewer) {
			super(viewer);
		}

		@Override
		public void drop(DropTargetEvent event) {
			// The adapter's own handling runs first, including its call to performDrop. The
			// dropped ids are handled afterwards.
			super.drop(event);
			if (event.data != null && event.data instanceof String) {
				String data = (String) event.data;
				// For example, "a;b;;c" gives "a", "b", "" and "c". Ids with no matching node are
				// skipped.
				String[] ids = data.split(";"); //$NON-NLS-1$
				if (ids != null) {
					for (String id : ids) {
						FoxNode n = foxService.getFoxNodeById(id);
						if (n == null) {
							continue;
						}
						FoxNodeDesc desc = foxService.getFoxNodeDescById(n.getDescId());
						// A node qualifies if its description id is directly accepted or its
						// description lists an accepted template, and no row already has its id.
						// For example, a "fox.light" node qualifies only through a template.
						if ((checkPossibleDescId(n.getDescId()) || checkPossibleTemplate(desc.getTplIds()))
								&& !checkAlreadyExist(n.getId()) && n != null
								&& !sceneObjects.getSceneObjects().contains(n)) {
							SceneObject sceneObject = new SceneObject();
							if (n != null) {
								sceneObject.setNode(n);
								// Each known type gets its default key with value 0, and blinds
								// also get a second key. Other types keep whatever SceneObject
								// starts with.
								if (n.getDescId().equals("fox.light")) { //$NON-NLS-1$
									sceneObject.setKey("sw"); //$NON-NLS-1$
									sceneObject.setValue(0);
								} else if (n.getDescId().equals("fox.dimlight")) { //$NON-NLS-1$
									sceneObject.setKey("dim"); //$NON-NLS-1$
									sceneObject.setValue(0);
								} else if (n.getDescId().equals("fox.twilight")) { //$NON-NLS-1$
									sceneObject.setKey("sw"); //$NON-NLS-1$
									sceneObject.setValue(0);
								} else if (n.getDescId().equals("fox.rgblight")) { //$NON-NLS-1$
									sceneObject.setKey("hsv"); //$NON-NLS-1$
									sceneObject.setValue(0);
								} else if (n.getDescId().equals("fox.blinds")) { //$NON-NLS-1$
									sceneObject.setKey("setpb"); //$NON-NLS-1$
									sceneObject.setValue(0);
									sceneObject.setKey2("blades"); //$NON-NLS-1$
									sceneObject.setValue2(0);
								} else if (n.getDescId().equals("fox.rollershutter")) { //$NON-NLS-1$
									sceneObject.setKey("setpos"); //$NON-NLS-1$
									sceneObject.setValue(0);
								}
								// The full JSON is sent after each added node, so dropping three
								// qualifying nodes sends three updates.
								sceneObjects.addSceneObject(sceneObject);
								foxService.sendUpdateProperty("data", sceneObjects.createSceneDataJson(), //$NON-NLS-1$
										sceneObjects.getSceneObject().getId());
							}
						}
					}
				}
			}
		}

		@Override
		public boolean performDrop(Object data) {
			return true;
		}

		@Override
		public boolean validateDrop(Object target, int operation, TransferData transferType) {
			return true;
		}
	}

	private boolean checkPossibleDescId(String descId) {
		// Only these three description ids pass directly. Every other type must pass the template
		// check instead.
		if (descId.equals("fox.dimlight") || descId.equals("fox.rgblight") || descId.equals("fox.blinds")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return true;
		}
		return false;
	}

	private boolean checkPossibleTemplate(List<String> templateIds) {
		// A null template list counts as no match.
		if (templateIds != null) {
			for (String templateId : templateIds) {
				if (templateId.equals("fox.tpl.actuator") || templateId.equals("fox.tpl.motordriven")) { //$NON-NLS-1$ //$NON-NLS-2$
					return true;
				}
			}
		}
		return false;
	}

	private boolean checkAlreadyExist(String nodeId) {
		for (SceneObject sceneObject : sceneObjects.getSceneObjects()) {
			// Rows without a node id never match, so they never block a drop.
			if (sceneObject.getNodeId() != null && sceneObject.getNodeId().equals(nodeId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes every selected SceneObject row, then sends the list once. It sends even when the
	 * selection was empty.
	 */
	private void deleteSelected() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		Object[] selectedNodes = sel.toArray();
		for (Object selection : selectedNodes) {
			if (selection instanceof SceneObject) {
				SceneObject sceneObject = (SceneObject) selection;
				sceneObjects.removeSceneObject(sceneObject);
			}
		}
		foxService.sendUpdateProperty("data", sceneObjects.createSceneDataJson(), sceneObjects.getSceneObject().getId()); //$NON-NLS-1$
	}

	private void rename() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		// Only the first selected row is used. The rename goes to the server only on OK, and the
		// row is refreshed later when the nodeRenamed event arrives.
		if (sel != null && sel.getFirstElement() != null && sel.getFirstElement() instanceof SceneObject) {
			SceneObject sceneObject = (SceneObject) sel.getFirstElement();
			FoxNode node = foxService.getFoxNodeById(sceneObject.getNodeId());
			if (node != null) {
				RenameDlg dlg = new RenameDlg(Display.getCurrent().getActiveShell(), node);
				if (dlg.open() == Window.OK) {
					foxService.sendRenameNode(node.getId(), dlg.getName(), dlg.getDesc());
				}
			}
		}
	}

	private void jump() {
		IStructuredSelection thisSelection = (IStructuredSelection) viewer.getSelection();
		if (thisSelection != null) {
			final Object sel = thisSelection.getFirstElement();
			if (sel instanceof SceneObject) {
				SceneObject sceneObject = (SceneObject) sel;
				// Reveals the node of the first selected row in the node tree.
				foxService.revealFoxNodeInTree(sceneObject.getNodeId());
			}
		}
	}

	private Action getRenameAction() {
		Action renameAction = new Action() {
			@Override
			public void run() {
				super.run();
				rename();
			}
		};

		renameAction.setText(Loc.get("rename")); //$NON-NLS-1$
		renameAction.setImageDescriptor(ImageCreator.createIconDesc("cmd_Rename.gif")); //$NON-NLS-1$
		return renameAction;
	}

	private Action getJumpAction() {
		Action jumpAction = new Action() {
			@Override
			public void run() {
				super.run();
				jump();
			}
		};

		jumpAction.setText(Loc.get("jump_to_object")); //$NON-NLS-1$
		jumpAction.setImageDescriptor(ImageCreator.createIconDesc("Jump.png")); //$NON-NLS-1$
		return jumpAction;
	}

	private void bindUI() {
		SceneTableContentProvider contentProvider = new SceneTableContentProvider();
		viewer.setContentProvider(contentProvider);
		
		IObservableMap description = BeanProperties.value("key") //$NON-NLS-1$
				.observeDetail(contentProvider.getKnownElements());
		IObservableMap val1 = BeanProperties.value("value") //$NON-NLS-1$
				.observeDetail(contentProvider.getKnownElements());
		IObservableMap description2 = BeanProperties.value("key2") //$NON-NLS-1$
				.observeDetail(contentProvider.getKnownElements());
		IObservableMap val2 = BeanProperties.value("value2") //$NON-NLS-1$
				.observeDetail(contentProvider.getKnownElements());
		// The four maps, in the order key, value, key2, value2, track those bean properties on
		// every element the viewer shows. This lets the label provider update cells when they
		// change.
		IObservableMap[] factoryMaps = { description, val1, description2, val2 };

		SceneTableLabelProvider labelProvider = new SceneTableLabelProvider(factoryMaps, foxService);
		// The columns must exist before the label provider is set, so it has columns to serve.
		createTableColumns(labelProvider);
		viewer.setLabelProvider(labelProvider);

		// Observes the "sceneObjects" bean property. Each setSceneObjects call replaces the list
		// and the table follows.
		IObservableList input = BeanProperties.list(SceneObjects.class, "sceneObjects") //$NON-NLS-1$
				.observe(sceneObjects);
		viewer.setInput(input);
	}

	/**
	 * Create the Table columns.
	 */
	private void createTableColumns(SceneTableLabelProvider labelProvider) {
		// Five resizable pixel columns: name 150, description 50, two value columns of 90 each,
		// and current values 120. Only the value columns are editable, and they pass index 1 or 2
		// to the editing support.
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		composite.setLayout(tableColumnLayout);

		TableViewerColumn tableViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		final TableColumn name = tableViewerColumn.getColumn();
		tableColumnLayout.setColumnData(name, new ColumnPixelData(150, true, true));
		name.setText(Loc.get("name")); //$NON-NLS-1$

		TableViewerColumn descriptionViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		final TableColumn desc = descriptionViewerColumn.getColumn();
		tableColumnLayout.setColumnData(desc, new ColumnPixelData(50, true, true));
		desc.setText(Loc.get("description")); //$NON-NLS-1$

		TableViewerColumn sceneValue = new TableViewerColumn(viewer, SWT.NONE);
		final TableColumn sceneValue1Column = sceneValue.getColumn();
		tableColumnLayout.setColumnData(sceneValue1Column, new ColumnPixelData(90, true, true));
		sceneValue1Column.setText(Loc.get("scene_value") + " 1"); //$NON-NLS-1$ //$NON-NLS-2$
		sceneValue.setEditingSupport(new SceneTableEditingSupport(viewer, 1, foxService, sceneObjects));

		TableViewerColumn sceneValue2 = new TableViewerColumn(viewer, SWT.NONE);
		final TableColumn sceneValue2Column = sceneValue2.getColumn();
		tableColumnLayout.setColumnData(sceneValue2Column, new ColumnPixelData(90, true, true));
		sceneValue2Column.setText(Loc.get("scene_value") + " 2"); //$NON-NLS-1$ //$NON-NLS-2$
		sceneValue2.setEditingSupport(new SceneTableEditingSupport(viewer, 2, foxService, sceneObjects));

		TableViewerColumn currentValues = new TableViewerColumn(viewer, SWT.NONE);
		final TableColumn currentValuesColumn = currentValues.getColumn();
		tableColumnLayout.setColumnData(currentValuesColumn, new ColumnPixelData(120, true, true));
		currentValuesColumn.setText(Loc.get("current_values")); //$NON-NLS-1$
	}

	@Inject
	@Optional
	private void getNotifiedVals(@UIEventTopic("updateEvent") FoxEvent event) {
		// Refreshes only the first row with the event's node, and only when no cell editor is
		// open, so an edit in progress is not interrupted.
		if (event.getNode() != null) {
			for (SceneObject sceneObject : sceneObjects.getSceneObjects()) {
				if (sceneObject.getNodeId() != null && sceneObject.getNodeId().equals(event.getNode().getId())) {
					if (!viewer.isCellEditorActive()) {
						viewer.refresh(sceneObject);
					}
					break;
				}
			}
		}
	}

	@Inject
	@Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") FoxNode node) {
		// Acts only when the updated node is this scene. The rows are then rebuilt from its new
		// "data" value.
		if (node.getId().equals(sceneObjects.getSceneObject().getId())) {
			List<SceneObject> objects = sceneObjects
					.createSceneList((String) node.getPropertyValues().get("data")); //$NON-NLS-1$
			sceneObjects.setSceneObjects(objects);
		}
	}

	@Inject
	@Optional
	private void getNotifiedDescs(@UIEventTopic("nodeDeleted") String nodeId) {
		// Rows are gathered first and removed afterwards, so the list is not changed while it is
		// being iterated. A row is removed if its node or an ancestor of it was deleted. Nothing
		// is sent back to the server here.
		List<SceneObject> removeSceneObjects = new LinkedList<>();
		for (SceneObject sceneObject : sceneObjects.getSceneObjects()) {
			if ((sceneObject.getNodeId() != null && sceneObject.getNodeId().equals(nodeId))
					|| foxService.isChildOfDeletedNode(nodeId, sceneObject.getFoxNode())) {
				removeSceneObjects.add(sceneObject);
			}
		}
		for (SceneObject deleteSceneObject : removeSceneObjects) {
			sceneObjects.removeSceneObject(deleteSceneObject);
		}
	}

	@Inject
	@Optional
	private void getNotifiedRenamed(@UIEventTopic("nodeRenamed") FoxNode node) {
		for (SceneObject sceneObject : sceneObjects.getSceneObjects()) {
			// Refreshes the first row with the renamed node so the name column shows the new name.
			if (sceneObject.getNodeId() != null && sceneObject.getNodeId().equals(node.getId())) {
				viewer.refresh(sceneObject);
				break;
			}
		}
	}

	@PreDestroy
	@Override
	public void dispose() {
	}

	@Override
	public void setFocus() {
		// Focus goes to the table so the Delete and F2 keys reach it.
		viewer.getTable().setFocus();
	}
}
