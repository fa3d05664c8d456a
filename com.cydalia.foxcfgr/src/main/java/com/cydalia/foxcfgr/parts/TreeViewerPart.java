/*
 * Shows the configuration node tree held by foxService in a JFace TreeViewer inside an e4 part,
 * and turns user actions on it into foxService requests. createPartControl builds the viewer,
 * picks a filter from the part's variables, binds content and labels in bindUI, and wires
 * double-click, keys, a context menu, and drag and drop. Double-click and the help item go through
 * addEditorPart, which reuses or creates an editor part in the editor stack. Edits go out as send*
 * calls, and the tree follows the bound bean lists plus the revealFoxNode, nodesMoved and
 * nodeAdded broker topics handled near the end. copySelection links copy() to paste(), and sel
 * links up() and down() to the nodesMoved handler.
 */
package com.cydalia.foxcfgr.parts;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxTemplateDesc;
import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.editors.AbstractEditor;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.FoxNodesContentProvider;
import com.cydalia.jface.treeviewer.provider.FoxNodesLabelProvider;
import com.cydalia.jface.treeviewer.provider.GenericObservableMapCellLabelProvider;
import com.cydalia.jface.treeviewer.provider.MyDropListener;
import com.cydalia.jface.treeviewer.provider.ObjectTreeFilter;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.swing.tree.TreePath;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.databinding.property.list.MultiListProperty;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class TreeViewerPart {

	@Inject
	ESelectionService selectionService;

	@Inject
	ECommandService commandService;

	@Inject
	EHandlerService handlerService;

	@Inject
	EPartService partService;

	@Inject
	IEventBroker eventBroker;

	@Inject
	EModelService modelService;

	/**
	 * The data source for the whole part: bindUI takes the tree input from getFoxConf, and
	 * deletes, copies, renames, moves and visibility changes are sent to it rather than applied to
	 * the tree here.
	 */
	@Inject
	FoxService foxService;

	/**
	 * Created in createPartControl and also stored in the part's context under TreeViewer.class,
	 * so other objects in that context can look it up by type.
	 */
	private TreeViewer viewer;

	public static final String ID = "com.cydalia.foxcfgr.parts.treeviewer.view"; //$NON-NLS-1$

	/**
	 * Written by copy() and read by paste(); while it is null, paste does nothing. It is not
	 * cleared after a paste, so the same nodes can be pasted several times.
	 */
	private ISelection copySelection = null;

	/**
	 * Chosen in createPartControl from the part's model variables and added to the viewer before
	 * the input is set.
	 */
	private ObjectTreeFilter treeFilter;

	private IEclipseContext context;

	/**
	 * Set once the "systemtree" variable is seen; in this class it is read only by the debug
	 * output of the revealFoxNode handler.
	 */
	private boolean isSystemTree = false;

	/**
	 * Selection saved by up() and down() just before they send a move, and restored by the
	 * nodesMoved handler once the service reports the change.
	 */
	private ISelection sel;

	public TreeViewerPart() {
	}

	/**
	 * Order matters here: the filter and the auto-expand level are set before bindUI sets the
	 * input, so the first rendering is already filtered and expanded. The listeners and menus
	 * added afterwards all read the viewer's live selection when they fire.
	 */
	@SuppressWarnings("restriction")
	@PostConstruct
	public void createPartControl(final Composite parent,
			final IEclipseContext context, final MPart part) {
		this.context = context;
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL);
		// Makes this viewer available to anything resolved from the same context by type.
		context.set(TreeViewer.class, viewer);

		List<String> vars = part.getVariables();

		// Each variable is checked; if both "systemtree" and "objecttree" appear, the later one in
		// the list decides the filter, while isSystemTree stays true once set.
		for (String s : vars) {
			if ("systemtree".equals(s)) {
				treeFilter = new ObjectTreeFilter(true, ObjectTreeFilter.TYPE_SYSTEMTREE, foxService, null);
				isSystemTree = true;
			}
			if ("objecttree".equals(s)) {
				treeFilter = new ObjectTreeFilter(true, ObjectTreeFilter.TYPE_OBJECTTREE, foxService, null);
			}

		}

		viewer.addFilter(treeFilter);

		// Level 2 expands the input and its direct children when the input is first set.
		viewer.setAutoExpandLevel(2);

		//For tool tip
		ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);

		bindUI();

		// Dispatches on the descriptor id of the first selected element only; each branch passes
		// the node name as the part label and the node as the part object to addEditorPart, which
		// reuses an open editor for the same node when allowed.
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(final DoubleClickEvent event) {
				IStructuredSelection thisSelection = (IStructuredSelection) event
						.getSelection();
				if (thisSelection != null) {
					Object selectedNode = thisSelection.getFirstElement();
					if (selectedNode instanceof FoxNode) {
						FoxNode fn = (FoxNode) selectedNode;
						String ndId = fn.getDescId();
						if (ndId.equals("fox.connectioneditor")) {
							addEditorPart("com.cydalia.editors.connectioneditor",fn.getName(), fn);
						}

						if (ndId.equals("fox.sequence")) {
							addEditorPart("com.cydalia.editors.sequence",fn.getName(), fn);
						} else if (ndId.equals("fox.beckhoff.ads.controller")) {
							// Ids starting with any of these prefixes open the same terminals
							// editor as the controller id above, so a whole family of descriptor
							// ids is matched without listing each one.
							addEditorPart(
									"com.cydalia.editors.beckhoff.terminals",
									fn.getName(), fn);
						} else if (ndId.startsWith("fox.ec.0x04e22c22")
								|| ndId.startsWith("fox.ec.0x04602c22")
								|| ndId.startsWith("fox.ec.0x47e2c22")) {
							addEditorPart(
									"com.cydalia.editors.beckhoff.terminals",
									fn.getName(), fn);
						} else if (ndId.equals("fox.visu")) {
							addEditorPart("com.cydalia.editors.visu",
									fn.getName(), fn);
						} else if (ndId.equals("fox.dmx.artnetgw")) {
							addEditorPart("com.cydalia.editors.dmxgateway",fn.getName(), fn);
						} else if (ndId.equals("fox.enocean.gateway")) {
							addEditorPart("com.cydalia.editors.enoceangateway",fn.getName(), fn);
						} else if (ndId.equals("fox.enocean.thermokon.stc")) {
							addEditorPart("com.cydalia.editors.enoceangateway",fn.getName(), fn);
						} else if (ndId.startsWith("fox.grp.")) {
							addEditorPart("com.cydalia.editors.groups",fn.getName(), fn);
						} else if (ndId.equals("fox.scene")) {
							addEditorPart("com.cydalia.editors.scene",fn.getName(), fn);
						} else if (ndId.equals("fox.tridonic.dalirs232")
								|| ndId.equals("fox.beckhoff.t6811")) {

							addEditorPart("com.cydalia.editors.dali",fn.getName(), fn);

						} else if (ndId.equals("fox.scheduler")) {
							addEditorPart("com.cydalia.editors.scheduler",fn.getName(), fn);
						} else if (ndId.equals("fox.user")) {
							addEditorPart("com.cydalia.foxcfgr.editors.user",fn.getName(), fn);
						} else if(ndId.equals("fox.globalcache.gc100")){
							addEditorPart("com.cydalia.foxcfgr.editors.globalcache", fn.getName(), fn);
						} else if (ndId.equals("fox.modbus.tcp.master") || ndId.equals("fox.modbus.serial.master")) {
							addEditorPart("com.cydalia.foxcfgr.editors.modbus", fn.getName(), fn);
						} else if (ndId.equals("fox.multiroom.zonegrp")) {
							addEditorPart("com.cydalia.foxcfgr.zonegroup",fn.getName(), fn);
						} else if (ndId.equals("fox.multiroom.matrix")) {
							addEditorPart("com.cydalia.foxcfgr.zonematrix",fn.getName(), fn);
						} else if (ndId.equals("fox.upnp.contentdirectory")) {
							addEditorPart("com.cydalia.foxcfgr.editors.contentdirectory",fn.getName(), fn);
						} else if (ndId.equals("fox.upnp.linn.sekritdsm")) {
							addEditorPart("com.cydalia.foxcfgr.editors.linnstreamer",fn.getName(), fn);
						} else if (ndId.equals("fox.httpclient")) {
							addEditorPart("com.cydalia.foxcfgr.editors.httpclient",fn.getName(), fn);
						} else if (ndId.equals("fox.honeywell.mb48")) {
							addEditorPart("com.cydalia.foxcfgr.editors.alarmsystem",fn.getName(), fn);
						} else if (ndId.equals("fox.voipdialer")) {
							addEditorPart("com.cydalia.foxcfgr.editors.voipdialer", fn.getName(), fn);
						} else if (ndId.equals("fox.doorstation")) {
							addEditorPart("com.cydalia.foxcfgr.editors.doorstation", fn.getName(), fn);
						} else if (ndId.equals("fox.camctrl")) {
							addEditorPart("com.cydalia.foxcfgr.editors.cameraserver", fn.getName(), fn);
						} else if (ndId.equals("fox.philips.hue")) {
							addEditorPart("com.cydalia.foxcfgr.editors.hue", fn.getName(), fn);
						} else if (ndId.equals("fox.bacnet.local")) {
							addEditorPart("com.cydalia.foxcfgr.editors.bacnetlocal", fn.getName(), fn);
						} else if (ndId.equals("fox.bacnet.remote")) {
							addEditorPart("com.cydalia.foxcfgr.editors.bacnetremote", fn.getName(), fn);
						} else if (ndId.equals("fox.hvac.weeklysched")) {
							addEditorPart("com.cydalia.foxcfgr.editor.bacnetsched", fn.getName(), fn);
						} else if (ndId.equals("fox.amadeo")) {
							addEditorPart("com.cydalia.foxcfgr.editor.amadeo", fn.getName(), fn);
						} else if (ndId.equals("fox.presencesimulator")) {
							addEditorPart("com.cydalia.foxcfgr.editor.presencesim", fn.getName(), fn);
						} else if (ndId.equals("fox.controllers")) {
							addEditorPart("com.cydalia.foxcfgr.editors.controllers",fn.getName(), fn);
						} else if (ndId.equals("fox.httpserver")) {
							addEditorPart("com.cydalia.foxcfgr.editors.httpserver", fn.getName(), fn);
						} else if (ndId.equals("fox.kwikwai") || ndId.equals("ch.sallegra.kwikwai")) {
							addEditorPart("com.cydalia.foxcfgr.editors.kwikwai", fn.getName(), fn);
						} else if (ndId.equals("fox.visu.webpage")  ) {
							addEditorPart("com.cydalia.foxcfgr.partdescriptor.web", fn.getName(), fn);
						} else if (ndId.equals("fox.logic.module") || ndId.equals("ch.sallegra.logic.module")) {
							addEditorPart("com.cydalia.foxcfgr.editor.logicaloperations", fn.getName(), fn);
						} else if (ndId.equals("fox.apple.homekit.bridge")) {
							addEditorPart("com.cydalia.foxcfgr.editor.applehomekit", fn.getName(), fn);
						} else if (ndId.equals("fox.db")) {
							addEditorPart("com.cydalia.foxcfgr.editor.db", fn.getName(), fn);
						} else if (ndId.equals("fox.charts.lines")) {
							addEditorPart("com.cydalia.foxcfgr.editor.charts", fn.getName(), fn);
						} else if (ndId.equals("fox.charts.table")) {
							addEditorPart("com.cydalia.foxcfgr.editor.tableview", fn.getName(), fn);
						} else if (ndId.equals("fox.charts.livetext")) {
							addEditorPart("com.cydalia.foxcfgr.editor.livetext", fn.getName(), fn);
						} else if (ndId.equals("fox.backup")) {
							addEditorPart("com.cydalia.foxcfgr.editor.backup", fn.getName(), fn);
						} else if (ndId.equals("fox.alexa")) {
							addEditorPart("com.cydalia.foxcfgr.editor.alexa", fn.getName(), fn);
						} else if (ndId.equals("ch.sallegra.fitbit")) {
							addEditorPart("com.cydalia.foxcfgr.editor.fitbit", fn.getName(), fn);
						} else if (ndId.equals("fox.system")) {
							addEditorPart("com.cydalia.foxcfgr.editor.system", fn.getName(), fn);
						} else if (ndId.equals("fox.calendar")) {
							addEditorPart("com.cydalia.foxcfgr.editor.calendar", fn.getName(), fn);
						} else if (ndId.equals("fox.database")) {
							addEditorPart("com.cydalia.foxcfgr.editor.database", fn.getName(), fn);
						} else if (ndId.equals("fox.reports")) {
							addEditorPart("com.cydalia.foxcfgr.editor.reports", fn.getName(), fn);
						} else if (ndId.equals("fox.charts.column")) {
							addEditorPart("com.cydalia.foxcfgr.editor.charts.column", fn.getName(), fn);
						} else if (ndId.equals("fox.charts.pie")) {
							addEditorPart("com.cydalia.foxcfgr.editor.charts.pie", fn.getName(), fn);
						} else if (ndId.equals("fox.beckhoff.ads.client")) {
							addEditorPart("com.cydalia.foxcfgr.editor.beckhoff.ads.client", fn.getName(), fn);
						} else if (ndId.equals("fox.auth")) {
							addEditorPart("com.cydalia.foxcfgr.editor.accesscontrol", fn.getName(), fn);
						} else if (ndId.equals("fox.keychain")) {
							addEditorPart("com.cydalia.foxcfgr.editor.accesscontrol.keychain", fn.getName(), fn);
						} else if (ndId.equals("fox.irtrans")) {
							addEditorPart("com.cydalia.foxcfgr.editor.irtrans", fn.getName(), fn);
						} else if (ndId.equals("fox.service.vpn")) {
							addEditorPart("com.cydalia.foxcfgr.editor.vpnserver", fn.getName(), fn);
						} else if (ndId.equals("myvitali.enocean.slc152") || ndId.equals("fox.enocean.psc132")) {
							addEditorPart("com.cydalia.foxcfgr.editor.permundo", fn.getName(), fn);
						} else if (ndId.equals("fox.remotesupport")) {
							addEditorPart("com.cydalia.foxcfgr.editor.remotesupport", fn.getName(), fn);
						} else {
							// Nodes with a serial port template get the serial interface editor
							FoxNodeDesc fnd = foxService.getFoxNodeDescById(ndId);
							// A descriptor that is unknown to the service or has no templates
							// opens nothing. Otherwise the templates are scanned in order and the
							// first "fox.tpl.serialport" match opens the serial interface editor;
							// the break keeps it to one part per double-click.
							if (fnd != null && fnd.getTemplateDescs() != null) {
								Iterator iterator = fnd.getTemplateDescs().iterator();
								while (iterator.hasNext()) {
									FoxTemplateDesc ftd = (FoxTemplateDesc) iterator.next();
									if (ftd.getId().equals("fox.tpl.serialport")) {
										addEditorPart("com.cydalia.foxcfgr.editors.serialinterface", fn.getName(), fn);
										break;
									}
								}
							}
						}
					}
				}
			}
		});

		// Handles Delete, MOD1+C, MOD1+V, MOD1+N and F2. stateMask is compared with ==, so a
		// shortcut fires only when MOD1 is the sole modifier; MOD1 plus Shift, for example,
		// matches none of them.
		viewer.getTree().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				if (e.keyCode == SWT.DEL) {
					IStructuredSelection selection = (IStructuredSelection) viewer
							.getSelection();

					// The list is created only on the first FoxNode found, so a null list means
					// the selection held no FoxNode and the method can return without showing the
					// dialog.
					List<String> toDelete = null;
					for (Iterator<Object> it = selection.iterator(); it
							.hasNext();) {
						Object o = it.next();
						if (o instanceof FoxNode) {
							if (toDelete == null) {
								toDelete = new LinkedList<>();
							}
							toDelete.add(((FoxNode) o).getId());
						}
					}

					// If empty, no need to remove
					if (toDelete == null) {
						return;
					}

					// The ids are sent only when the user confirms; the tree itself is not changed
					// here and follows whatever the service reports back.
					if (MessageDialog
							.openQuestion(viewer.getTree().getShell(), Loc
									.get("delete_object"), Loc
									.get("delete_object_text"))) {
						foxService.sendDeleteNodes(toDelete.toArray(new String[0]));
					}

				} else if (e.stateMask == SWT.MOD1 && (e.keyCode == 'c')) {

					copy();

				} else if (e.stateMask == SWT.MOD1 && (e.keyCode == 'v')) {

					paste();

				} else if (e.stateMask == SWT.MOD1 && (e.keyCode == 'n')) {

					// Runs the same new-object command as the context menu item. Here any
					// exception from creating or running it is caught and printed, so a failing
					// handler does not escape the key event.
					try {
						ParameterizedCommand cmd = commandService
								.createCommand(
										"com.cydalia.foxcfgr.newObject", null); //$NON-NLS-1$
						handlerService.executeHandler(cmd);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				} else if ((e.keyCode == SWT.F2)) {

					// Null when nothing is selected or the first element is not a FoxNode.
					FoxNode node = getSelectedNode();

					if (node != null) {
						renameNode(node);
					} else {
						System.out.println("Rename: No node selected!!");
					}
				}
			}
		});

		// Post-selection events come after the plain selection event and, for keyboard navigation,
		// only once the user pauses, so the service's selected node follows that slower stream.
		// getSelectedNode gives null for an empty or non-FoxNode selection, and that null is
		// passed on.
		viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				Object node = getSelectedNode();

				foxService.setSelectedFoxNode((FoxNode) node);

			}
		});

		// The plain selection listener passes the whole multi-selection to the service on every
		// change, including elements that are not FoxNodes.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) viewer
						.getSelection();

				foxService.setSelection(selection);
			}
		});

		// removeAllWhenShown empties the menu each time it opens, so the listener rebuilds it from
		// the current selection every time instead of keeping stale items.
		MenuManager menuManager = new MenuManager("#PopupMenu");
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(final IMenuManager manager) {
				System.out
						.println("menuAboutToShow:" + getSelectedNode());
				fillContextMenu(manager);

				// Only nodes with descriptor "fox.controller" get the extra item. Their "localid"
				// property is parsed as the core id; a missing localid gives core 0, and a
				// non-numeric one returns after the standard items from fillContextMenu are
				// already in the menu.
				if (getSelectedNode() != null
						&& getSelectedNode().getDescId().equals(
								"fox.controller")) {

					String strCoreId = (String) getSelectedNode().getProperty(
							"localid");
					int coreId = 0;

					if (strCoreId != null) {
						try {
							coreId = Integer.parseInt(strCoreId);
						} catch (NumberFormatException e) {
							return;
						}
					}

					// The connect item appears only while the service reports that core as not
					// logged in.
					if (!foxService.isMulticoreLoggedIn(coreId)) {
						Bundle bundle = FrameworkUtil
								.getBundle(FoxNodesLabelProvider.class);

						URL url = FileLocator.find(bundle, new Path(
								"icons/cmd_Add.png"), null);
						ImageDescriptor image = ImageDescriptor
								.createFromURL(url);
						Action action = new Action(
								Loc.get("connect_to_multicore")) {
							@Override
							public void run() {
								super.run();

								// The selection is read again when the item is clicked, not when
								// the menu was built; a non-numeric localid is silently ignored at
								// that point.
								String strCoreId = (String) getSelectedNode()
										.getProperty("localid");
								if (strCoreId != null) {
									try {
										int coreId = Integer
												.parseInt(strCoreId);
										foxService.multiCoreLogin(coreId);
									} catch (NumberFormatException e) {

									}
								}

							}
						};
						action.setImageDescriptor(image);
						manager.add(action);
					}
				}
			}
		});

		final Menu menu = menuManager.createContextMenu(viewer.getControl());
		viewer.getTree().setMenu(menu);

		//Drag
		viewer.addDragSupport(DND.DROP_LINK | DND.DROP_MOVE | DND.DROP_COPY,
				new Transfer[] { TextTransfer.getInstance() },
				new DragSourceListener() {
					// Captured in dragStart and reused in dragSetData and dragFinished, so every
					// callback of one drag sees the same selection.
					private IStructuredSelection selection = null;

					@Override
					public void dragStart(final DragSourceEvent event) {
						selection = (IStructuredSelection) viewer.getSelection();
						// An empty selection cancels the drag before any data is requested.
						event.doit = !selection.isEmpty();
						System.out.println("dragStart:" + selection);
					}

					@Override
					public void dragSetData(final DragSourceEvent event) {
						System.out.println("dragSetData called:"
								+ event.dataType);
						if (TextTransfer.getInstance().isSupportedType(
								event.dataType)) {
							String pre = "";
							// event.detail holds the operation chosen for the drop; any other
							// value leaves the prefix empty.
							switch (event.detail) {
							case DND.DROP_COPY:
								pre = "copy:";
								break;
							case DND.DROP_LINK:
								pre = "link:";
								break;
							case DND.DROP_MOVE:
								pre = "move:";
								break;
							}

							// Ids are joined with ";" in selection order; for example, moving
							// nodes "a" and "b" produces "move:a;b".
							String ids = null;
							for (Iterator<Object> it = selection.iterator(); it
									.hasNext();) {
								Object o = it.next();
								if (o instanceof FoxNode) {
									if (ids == null) {
										ids = new String(((FoxNode) o).getId());
									} else {
										ids = ids + ";" + ((FoxNode) o).getId();
									}
								}
							}

							event.data = pre + ids;

							System.out.println("2:" + event.data);
						}
					}

					@Override
					public void dragFinished(final DragSourceEvent event) {
						event.data = selection;
						System.out.println("finish (in TreeViewerPart):"
								+ selection);
					}
				});

		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };

		//Drop
		viewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes,
				new MyDropListener(viewer, foxService));
	}

	/**
	 * Reuses an open editor when possible, otherwise creates one. A candidate must be an
	 * AbstractEditor with a part node that is not marked multiple, and it matches only when both
	 * the node id and the part element id equal the requested ones, so the same node can be open
	 * in different editor types at once. For example, double-clicking sequence node "n1" twice
	 * activates the first part instead of opening a second.
	 */
	private void addEditorPart(String partId, String label, Object object) {
		boolean alreadyActive = false;
		if (object instanceof FoxNode) {
			FoxNode node = (FoxNode)object;

			for (MPart p : partService.getParts()) {
				if (p.getObject() instanceof AbstractEditor) {
					AbstractEditor editor = (AbstractEditor)p.getObject();
					if (editor.getPartNode() != null && (!editor.isMultiple())) {
						System.out.println("ID = " + editor.getMPart().getElementId());
						if (editor.getPartNode().getId().equals(node.getId()) && editor.getMPart().getElementId().equals(partId)) {
							alreadyActive = true;
							partService.activate(p);
							break;
						}
					}
				}
			}
		}
		if (!alreadyActive) {
			// The part comes from its descriptor id; a null label keeps the descriptor's label,
			// and the tooltip shows the node id.
			MPart part = partService.createPart(partId);
			part.setLabel(label != null ? label : part.getLabel());
			part.setObject(object);
			if (object instanceof FoxNode) {
				FoxNode node = (FoxNode)object;
				part.setTooltip("Object id : " + node.getId());
			}

			MApplication app = context
					.get(MApplication.class);

			// The new part is added to the editor part stack found by id in the application model;
			// if that stack is missing it is not added there, and it is activated in either case.
			MUIElement uiElement = modelService.find(
					"com.cydalia.partstack.editors", app);

			if (uiElement != null && uiElement instanceof MPartStack) {
				MPartStack ps = (MPartStack) uiElement;
				ps.getChildren().add(part);
				System.out.println("addEditorPart:" + partId + ", label:" + label + ", object:" + object);
			} else {
				System.out.println("MPartStack for editor not found!");
			}
			partService.activate(part);

		}
	}

	/**
	 * New, copy and paste are always added; rename, the visibility submenu and help need a FoxNode
	 * as the first selected element. Icons are looked up in the bundle that contains
	 * FoxNodesLabelProvider.
	 */
	private void fillContextMenu(final IMenuManager menuManager) {
		Action action = new Action(Loc.get("command_new_object")) {
			@Override
			public void run() {
				super.run();
				ParameterizedCommand cmd = commandService.createCommand(
						"com.cydalia.foxcfgr.newObject", null); //$NON-NLS-1$
				handlerService.executeHandler(cmd);
			}
		};

		Bundle bundle = FrameworkUtil.getBundle(FoxNodesLabelProvider.class);

		URL url = FileLocator.find(bundle, new Path("icons/cmd_Add.png"), null);
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		action.setImageDescriptor(image);

		menuManager.add((IAction) action);

		action = new Action(Loc.get("e_command_copy")) {
			@Override
			public void run() {
				super.run();
				copy();
			}
		};

		url = FileLocator.find(bundle, new Path("icons/cmd_Copy.gif"), null);
		image = ImageDescriptor.createFromURL(url);
		action.setImageDescriptor(image);

		menuManager.add((IAction) action);

		action = new Action(Loc.get("e_command_paste")) {
			@Override
			public void run() {
				super.run();
				paste();
			}
		};

		url = FileLocator.find(bundle, new Path("icons/cmd_Paste.gif"), null);
		image = ImageDescriptor.createFromURL(url);
		action.setImageDescriptor(image);

		menuManager.add((IAction) action);

		// Captured when the menu is built, so rename acts on this node even if the selection
		// changes before the click; the visibility and help actions instead read the selection
		// again when they run.
		final FoxNode selectedFoxNode = getSelectedNode();

		if (selectedFoxNode != null) {
			action = new Action(Loc.get("e_command_rename")) {
				@Override
				public void run() {
					super.run();
					renameNode(selectedFoxNode);
				}
			};

			url = FileLocator.find(bundle, new Path("icons/cmd_Rename.gif"),
					null);
			image = ImageDescriptor.createFromURL(url);
			action.setImageDescriptor(image);

			menuManager.add((IAction) action);

			// Picks the submenu icon and which item is checked: 0 or 63 map to All, 255 maps to
			// None, and any other value, including the 127 that Default sends, maps to Default.
			// For example, visibility 63 shows the All icon with All checked.
			int visibility = selectedFoxNode.getVisibility();

			Boolean visibilityAll = null;
			if ((visibility == 0)
					|| (visibility == 63)) {
				visibilityAll = true;
			} else if (visibility == 255) {
				visibilityAll = false;
			}

			url = FileLocator.find(bundle, new Path(visibilityAll == null ? "icons/VisibilityDefault.png"
					: (visibilityAll ? "icons/VisibilityAll.png"
							: "icons/VisibilityNone.png")), null);

			MenuManager subMenu = new MenuManager(
					Loc.get("e_command_visibility"),
					ImageDescriptor.createFromURL(url), "Test");
			menuManager.add(subMenu);

			// -------- Default -----------------------------------
			action = new Action(Loc.get("e_command_visibility_default")) {
				@Override
				public void run() {
					super.run();
					FoxNode[] selNodes = getSelectedFoxNodes();

					// Sends the new value for every selected FoxNode, then sets it on the local
					// nodes as well, so the next menu shows the new state without waiting for the
					// service.
					foxService.sendSetVisibility(127, getFoxNodeIds(selNodes));

					if (selNodes != null) {
						for (FoxNode n : selNodes) {
							n.setVisibility(127);
						}
					}
				}
			};

			url = FileLocator.find(bundle, new Path(
					"icons/VisibilityDefault.png"), null);
			image = ImageDescriptor.createFromURL(url);
			action.setImageDescriptor(image);

			subMenu.add((IAction) action);

			// Exactly one of the three items ends up checked, because visibilityAll is null, true
			// or false.
			if (visibilityAll == null) {
				action.setChecked(true);
			}

			// -------- All -----------------------------------
			action = new Action(Loc.get("e_command_visibility_all")) {
				@Override
				public void run() {
					super.run();

					FoxNode[] selNodes = getSelectedFoxNodes();
					foxService.sendSetVisibility(0, getFoxNodeIds(selNodes));

					if (selNodes != null) {
						for (FoxNode n : selNodes) {
							n.setVisibility(0);
						}
					}
				}
			};

			url = FileLocator.find(bundle, new Path("icons/VisibilityAll.png"),
					null);
			image = ImageDescriptor.createFromURL(url);
			action.setImageDescriptor(image);

			subMenu.add((IAction) action);

			if (visibilityAll != null) {
				if (visibilityAll) {
					action.setChecked(true);
				}
			}

			// -------- None -----------------------------------
			action = new Action(Loc.get("e_command_visibility_none")) {
				@Override
				public void run() {
					super.run();

					FoxNode[] selNodes = getSelectedFoxNodes();

					foxService.sendSetVisibility(255, getFoxNodeIds(selNodes));

					if (selNodes != null) {
						for (FoxNode n : selNodes) {
							n.setVisibility(255);
						}
					}
				}
			};

			url = FileLocator.find(bundle, new Path(
					"icons/VisibilityNone.png"), null);
			image = ImageDescriptor.createFromURL(url);
			action.setImageDescriptor(image);

			subMenu.add((IAction) action);

			if (visibilityAll != null) {
				if (!visibilityAll) {
					action.setChecked(true);
				}
			}

			// The help item depends on a build-wide branding flag; it opens the help part for the
			// first selected FoxNode through addEditorPart, so a help part already open for that
			// node is reused.
			if (Branding.SHOW_HELP) {
				// -------- Help -----------------------------------
				action = new Action(Loc.get("e_command_help")) {
					@Override
					public void run() {
						super.run();

						FoxNode[] selNodes = getSelectedFoxNodes();

						FoxNode selNode = null;

						if (selNodes != null && selNodes.length > 0) {
							selNode = selNodes[0];
						}

						if (selNode != null) {
							addEditorPart(
									"com.cydalia.foxcfgr.partdescriptor.help",
									selNode.getName(), selNode);
						}
					}
				};

				Bundle b = FrameworkUtil
						.getBundle(FoxNodesLabelProvider.class);

				url = FileLocator
						.find(b, new Path(
								"icons/Help.png"),
								null);
				image = ImageDescriptor.createFromURL(url);
				action.setImageDescriptor(image);

				menuManager.add((IAction) action);
			}
		}
	}

	/**
	 * The whole selection is kept for paste(), but the system clipboard gets only the first node's
	 * id, as plain text and as RTF; for id "n1" these are "n1" and {\rtf1\b\i n1}. The Clipboard
	 * is disposed right after setContents, since SWT clipboards hold native resources.
	 */
	private void copy() {

		copySelection = viewer.getSelection();

		if (copySelection != null) {
			Object node = ((IStructuredSelection) copySelection)
					.getFirstElement();

			if (node != null && node instanceof FoxNode) {
				String id = ((FoxNode) node).getId();

				Clipboard clipboard = new Clipboard(viewer.getTree()
						.getDisplay());

				String textData = id;

				String rtfData = "{\\rtf1\\b\\i " + id + "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				TextTransfer textTransfer = TextTransfer.getInstance();

				RTFTransfer rtfTransfer = RTFTransfer.getInstance();

				Transfer[] transfers = new Transfer[] { textTransfer,
						rtfTransfer };

				Object[] data = new Object[] { textData, rtfData };

				clipboard.setContents(data, transfers);

				clipboard.dispose();
			}
		}
	}

	/**
	 * Uses copySelection, not the system clipboard. The copied ids are joined with ";" and the
	 * target is the first selected node, or "root" when nothing is selected; for example, copying
	 * n1 and n2 and then pasting on n5 sends sendCopyNodes("n5", "n1;n2").
	 */
	private void paste() {
		if (copySelection != null) {
			FoxNode node = (FoxNode) ((IStructuredSelection) viewer
					.getSelection()).getFirstElement();

			String ids = null;
			for (Iterator<Object> it = ((IStructuredSelection) copySelection)
					.iterator(); it.hasNext();) {
				Object o = it.next();
				if (o instanceof FoxNode) {
					if (ids == null) {
						ids = new String(((FoxNode) o).getId());
					} else {
						ids = ids + ";" + ((FoxNode) o).getId();
					}
				}
			}

			String targetId = node == null ? "root" : node.getId();

			foxService.sendCopyNodes(targetId, ids);
		}

	}

	/**
	 * Only an OK result sends the new name and description; the label changes once the node's name
	 * property changes, through the binding in bindUI.
	 */
	private void renameNode(final FoxNode node) {
		RenameDlg dlg = new RenameDlg(viewer.getTree().getShell(), node);
		if (Window.OK == dlg.open()) {
			System.out.println("Rename:" + dlg.getName() + ", desc:"
					+ dlg.getDesc());
			foxService.sendRenameNode(node.getId(), dlg.getName(), dlg.getDesc());
		}
	}

	/**
	 * Looks at the first element only, so with several nodes selected it returns the topmost
	 * selected one, and it returns null for an empty selection or a non-FoxNode element.
	 */
	public FoxNode getSelectedNode() {
		ISelection selection = this.viewer.getSelection();
		Object selected = ((IStructuredSelection) selection).getFirstElement();
		if (selected == null) {
			return null;
		}
		if (selected instanceof FoxNode) {
			return (FoxNode) selected;
		} else {
			return null;
		}
	}

	@Focus
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * The children of each element are its "foxNodes" list followed by its "config" list, so an
	 * element with both shows its nodes first. The label provider observes "name" on every element
	 * the content provider knows, so a renamed node relabels itself.
	 */
	@SuppressWarnings({ "restriction", "unchecked" })
	private void bindUI() {
		IListProperty children = new MultiListProperty(new IListProperty[] {
				BeanProperties.list("foxNodes"),
				BeanProperties.list("config") });

		ObservableListTreeContentProvider contentProvider = new FoxNodesContentProvider(
				children.listFactory(), null);

		viewer.setContentProvider(contentProvider);

		GenericObservableMapCellLabelProvider labelProvider = new FoxNodesLabelProvider(
				BeanProperties.value("name").observeDetail(
						contentProvider.getKnownElements()), foxService);

		viewer.setLabelProvider(labelProvider);

		viewer.setInput(foxService.getFoxConf());

	}

	/**
	 * Walks up from the node to build the ancestor list root first and expands each ancestor
	 * top-down, so the node's tree item exists before it is selected with reveal. For node C under
	 * B under A, the list is [A, B]. An unknown id does nothing.
	 */
	@Inject
	@Optional
	private void getNotifiedDescs(
			@UIEventTopic("revealFoxNode") final String nodeId) {
		FoxNode node = foxService.getFoxNodeById(nodeId);

		List<FoxNode> tpNodes = new LinkedList<>();

		if (node != null) {
			FoxNode parent = node.getParent();
			while (parent != null) {
				tpNodes.add(0, parent);
				parent = parent.getParent();
			}

			if (!tpNodes.isEmpty()) {
				TreePath tp = new TreePath(tpNodes.toArray());

				System.out.println("treePath:" + tp + ", count:"
						+ tp.getPathCount());
			}

			for (FoxNode n : tpNodes) {
				viewer.setExpandedState(n, true);
			}

			ISelection sel = new StructuredSelection(node);

			System.out.println("reveal:" + nodeId + ", :" + node + ", sel:"
					+ sel + ", systemtree:" + isSystemTree);
			foxService.setSelectedFoxNode(node);

			viewer.setSelection(sel, true);
		}
	}

	/**
	 * Moves each selected node one place up within its own parent, in selection order; a node
	 * already at index 0 is skipped. For example, a node at index 3 is sent as a move to index 2.
	 * The selection is saved first so the nodesMoved handler can restore it.
	 */
	public void up() {
		sel = viewer.getSelection();
		FoxNode[] selNodes = getSelectedFoxNodes();
		if (selNodes != null) {
			for (FoxNode node : selNodes) {
				int indexOfNode = node.getParent().getFoxNodes().indexOf(node);
				if (indexOfNode != 0)
					foxService.sendMoveNodes(node.getParent().getId(), indexOfNode - 1, node.getId());
			}
		}
	}

	/**
	 * Same as up() in the other direction, but the selection is reversed first so the lowest node
	 * moves first; a node already last among its siblings is skipped. With 5 siblings, a node at
	 * index 2 goes to 3 and one at index 4 stays.
	 */
	public void down() {
		sel = viewer.getSelection();
		FoxNode[] selNodes = getSelectedFoxNodes();
		if (selNodes != null) {
			List<FoxNode> selNodesList = Arrays.asList(selNodes);
			Collections.reverse(selNodesList);
			for (FoxNode node : selNodesList) {
				int indexOfNode = node.getParent().getFoxNodes().indexOf(node);
				if (indexOfNode + 1 < node.getParent().getFoxNodes().size())
					foxService.sendMoveNodes(node.getParent().getId(), indexOfNode + 1, node.getId());
			}
		}
	}

	/**
	 * Returns null rather than an empty array when nothing is selected. Elements that are not
	 * FoxNodes are skipped.
	 */
	private FoxNode[] getSelectedFoxNodes() {
		// The first element separates an empty selection from a non-empty one; a selection made
		// only of non-FoxNode elements gives an empty array, not null.
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		if (sel.getFirstElement() != null) {
			List<FoxNode> selFoxNodes = new ArrayList<>();
			for (Object obj : sel.toArray()) {
				if (obj instanceof FoxNode) {
					selFoxNodes.add((FoxNode) obj);
				}
			}
			return selFoxNodes.toArray(new FoxNode[0]);
		} else {
			return null;
		}
	}

	/**
	 * Restores the selection saved by up() or down() once the service reports the move. The
	 * filtered tree shows an inserted node last among its siblings, so it is refreshed.
	 */
	@Inject
	@Optional
	private void getNotifiedDescs(
			@UIEventTopic("nodesMoved") final FoxNode movedNode) {
		viewer.setSelection(sel);
		viewer.refresh();
	}

	/**
	 * The filtered tree shows a node inserted before its last sibling (a copy dropped at a
	 * position) last too, so it is refreshed then.
	 */
	@Inject
	@Optional
	private void getNotifiedAdded(@UIEventTopic("nodeAdded") final FoxNode newNode) {
		// For siblings [a, b, c], a new node b at index 1 is below the last index 2, so the tree
		// is refreshed; a node added last, or one with no parent, leaves it as is.
		List<FoxNode> siblings = newNode.getParent() == null ? null : newNode.getParent().getFoxNodes();
		if (siblings != null && siblings.indexOf(newNode) < siblings.size() - 1) {
			viewer.refresh();
		}
	}

	/**
	 * Keeps the order of the given array and maps a null array to null instead of an empty one.
	 */
	private String[] getFoxNodeIds(FoxNode[] nodes) {
		if (nodes != null) {
			List<String> ids = new ArrayList<>();
			for (FoxNode n: nodes) {
				ids.add(n.getId());
			}
			return ids.toArray(new String[0]);
		}
		return null;
	}
}
