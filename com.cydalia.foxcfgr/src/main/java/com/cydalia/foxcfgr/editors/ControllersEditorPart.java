/*
 * Edits the multicore controller setup of one node: it builds a table of Controller entries and
 * lets the user scan for, rename, delete and jump to the nodes behind them. The list starts from
 * the "fox.controller" nodes known to foxService, and then a "scan" command is sent for the part's
 * node. Results come back asynchronously through the injected UI event handlers. Those handlers
 * parse scanned cores from JSON, match new nodes to cores by core id, assign the next free local
 * id and drop entries whose nodes are deleted. The shared Controllers model is the single list
 * that the table observes and that every handler reads or changes.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.controllers.Controller;
import com.cydalia.foxcfgr.editors.controllers.ControllerEditingSupport;
import com.cydalia.foxcfgr.editors.controllers.ControllerTableContentProvider;
import com.cydalia.foxcfgr.editors.controllers.ControllerTableLabelProvider;
import com.cydalia.foxcfgr.editors.controllers.Controllers;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.liveevents.FoxPropertyEvent;
import com.cydalia.foxcfgr.ui.ButtonBorder;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class ControllersEditorPart extends AbstractEditor {

    @Inject
    ECommandService commandService;

    @Inject
    EHandlerService handlerService;

    private TableViewer viewer;

    private ImageButton deleteButton;

    private ImageButton scanButton;

    /**
     * Model behind the table; it is filled before bindUI so the first setInput already sees the
     * known controllers, and the event handlers add, match and remove entries in it afterwards.
     */
    private Controllers controllers;

    /**
     * The node this part was opened for; getNotifiedDescsVals ignores update events from any other
     * node.
     */
    private FoxNode controllersNode;

    @PostConstruct
    public void createControls(Composite parent, MPart part) {
        setMPart(part); // needed for the abstract editor part

        controllers = new Controllers();

        // Two columns; the button row and the table each span both, so they stack vertically at
        // full width.
        parent.setLayout(new GridLayout(2, false));

        controllersNode = (FoxNode) part.getObject();

        final Composite buttonsComposite = new Composite(parent, SWT.NONE);
        GridData buttonsCompositeGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        buttonsCompositeGridData.horizontalSpan = 2;
        buttonsComposite.setLayoutData(buttonsCompositeGridData);
        // Eight columns for the label, buttons and borders placed in this row.
        GridLayout buttonsComGL = new GridLayout(8, false);
        buttonsComGL.marginWidth = 0;
        buttonsComposite.setLayout(buttonsComGL);

        final Label multicoreSetupLabel = new Label(buttonsComposite, SWT.NONE);
        multicoreSetupLabel.setText(Loc.get("multicore_system_setup"));
        multicoreSetupLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

        scanButton = new ImageButton(buttonsComposite, "cmd_Search.gif", Loc.get("scan"));
        scanButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                scan();
                super.mouseDown(e);
            }
        });
        // Scanning is always allowed, unlike delete, which waits for a deletable selection.
        scanButton.setEnabled(true);

        ButtonBorder.setButtonBorder(buttonsComposite);

        deleteButton = new ImageButton(buttonsComposite, "Delete", Loc.get("delete"));
        deleteButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                deleteSelected();
                super.mouseDown(e);
            }
        });
        // Starts disabled; checkSelectedObjects enables it once the selection holds a controller
        // that has a node.
        deleteButton.setEnabled(false);

        this.viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        this.viewer.getTable().setLinesVisible(true);
        this.viewer.getTable().setHeaderVisible(true);

        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.horizontalSpan = 2;
        this.viewer.getTable().setLayoutData(gridData);

        // Double click runs the same jump as the context menu's jump action.
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                jump();
            }
        });

        UIUtils.createMenu(viewer, getRenameAction(), getJumpAction());

        new KeyListener(viewer, true, SWT.F2) {
            @Override
            public void keyPressed() {
                rename();
            }
        };

        // The Delete key checks the button's enabled state, so the key follows the same rule as
        // the button.
        deleteButton.setKeyListener(new KeyListener(viewer, true, KeyListener.STANDARD_DELETE) {
            @Override
            public void keyPressed() {
                if (deleteButton.isEnabled()) {
                    deleteSelected();
                }
            }
        });

        this.viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                checkSelectedObjects();
            }
        });

        // now load the controllers list from foxnet and the current scanned ones
        fillControllers();

        // Bound after fillControllers, so the content provider gets the list with its first
        // entries in place.
        bindUI();

    }

    private void bindUI() {

        // Bind the table
        final ControllerTableContentProvider contentProvider = new ControllerTableContentProvider();
        viewer.setContentProvider(contentProvider);

        // Tracks the foxNode property of every element the content provider knows and hands these
        // maps to the label provider, so rows can react when a controller gains or loses its node.
        IObservableMap foxNodeMap =
            BeanProperties.value("foxNode").observeDetail(contentProvider.getKnownElements());
        IObservableMap[] maps =
            new IObservableMap[] {foxNodeMap};

        ControllerTableLabelProvider labelProvider = new ControllerTableLabelProvider(maps, foxService);

        createColumns(labelProvider);

        viewer.setLabelProvider(labelProvider);

        // The table input is an observable view of the controllers property of the model, not a
        // copied list.
        IObservableList input =
            BeanProperties.list(Controllers.class, "controllers").observe(controllers);
        viewer.setInput(input);

    }

    private void createColumns(ControllerTableLabelProvider labelProvider) {

        // All seven columns share one label provider instance; only the last column, enabled, also
        // gets editing support.
        TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
        col.getColumn().setText(Loc.get("id"));
        col.getColumn().setWidth(20);
        col.setLabelProvider(labelProvider);

        col = new TableViewerColumn(viewer, SWT.NONE);
        col.getColumn().setText(Loc.get("coreId"));
        col.getColumn().setWidth(80);
        col.setLabelProvider(labelProvider);

        col = new TableViewerColumn(viewer, SWT.NONE);
        col.getColumn().setText(Loc.get("name"));
        col.getColumn().setWidth(100);
        col.setLabelProvider(labelProvider);

        col = new TableViewerColumn(viewer, SWT.NONE);
        col.getColumn().setText(Loc.get("host"));
        col.getColumn().setWidth(110);
        col.setLabelProvider(labelProvider);

        col = new TableViewerColumn(viewer, SWT.NONE);
        col.getColumn().setText(Loc.get("password"));
        col.getColumn().setWidth(80);
        col.setLabelProvider(labelProvider);

        col = new TableViewerColumn(viewer, SWT.NONE);
        col.getColumn().setText(Loc.get("state"));
        col.getColumn().setWidth(50);
        col.setLabelProvider(labelProvider);

        col = new TableViewerColumn(viewer, SWT.NONE);
        col.getColumn().setText(Loc.get("enabled"));
        col.getColumn().setWidth(50);
        col.setLabelProvider(labelProvider);
        // and set editable the enabled column, too
        col.setEditingSupport(new ControllerEditingSupport(foxService, viewer, 7, getPartNode()));
    }

    /**
     * Builds the first entries from known controller nodes, then asks for a scan whose answers
     * arrive later as events.
     */
    private void fillControllers() {
        List<FoxNode> nodes = foxService.getFoxNodesWithDescId("fox.controller");

        // create Controller-objects out of them

        for (FoxNode n : nodes) {
            // skip nodes whose id contains '@'
            if (n.getId().contains("@")) {
                continue; // cannot use this one
            }
            Controller c = new Controller(n);
            controllers.addController(c);
        }

        scan();
    }

    /**
     * Sends a fire-and-forget command; nothing is returned here, and the results reach the table
     * through the nodeAdded and updateEvent handlers.
     */
    private void scan() {
        foxService.sendCmd(getPartNode().getId(), "scan");
    }

    /**
     * Requests deletion of the node behind each selected controller that has one; entries without
     * a node are skipped. The table row is not removed here, since getNotifiedDescs removes or
     * keeps the entry when the matching nodeDeleted event arrives.
     */
    private void deleteSelected() {
        // delete an optional foxnode ref of the controller
        if (viewer != null) {
            IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
            if (sel.getFirstElement() != null) {
                for (Object o : sel.toArray()) {
                    if (o instanceof Controller) {
                        Controller c = (Controller) o;
                        if (c.getFoxNode() != null) {
                            foxService.sendDeleteNode(c.getFoxNode().getId());
                            System.out.println("//TODO: also delete it on the other controller!");
                        }
                    }
                }
            }
        }
    }

    @Persist
    public void save(MDirtyable dirty) {
        // NOOP this editor has no savable properties
    }

    /**
     * Enables delete when at least one selected controller has a node, stopping at the first one
     * found; an empty selection leaves the button as it was.
     */
    private void checkSelectedObjects() {
        // check if one or more of the selected objects is deleteable
        IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
        if (sel.getFirstElement() != null) {
            boolean isOneOrMoreDeleteable = false;
            for (Object o : sel.toArray())
                if (o instanceof Controller) {
                    Controller c = (Controller) o;
                    if (c.getFoxNode() != null) {
                        isOneOrMoreDeleteable = true;
                        break;
                    }
                }
            deleteButton.setEnabled(isOneOrMoreDeleteable);
        }
    }

    /**
     * Acts only on the first selected element and only if it has a node; on OK the rename is sent
     * to foxService and the table itself is not changed here.
     */
    private void rename() {
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();

        if (selection != null && selection.getFirstElement() instanceof Controller) {
            Controller c = (Controller) selection.getFirstElement();
            if (c.getFoxNode() != null) {

                RenameDlg dlg =
                    new RenameDlg(Display.getCurrent().getActiveShell(), c.getFoxNode());
                if (dlg.open() == Window.OK) {
                    foxService.sendRenameNode(c.getFoxNode().getId(), dlg.getName(), dlg.getDesc());
                }

            }

        }
    }

    /**
     * Reveals the node of the first selected controller in the tree; controllers that have no node
     * yet do nothing.
     */
    private void jump() {
        Controller c;
        IStructuredSelection thisSelection = (IStructuredSelection) viewer.getSelection();
        if (thisSelection != null) {
            Object sel = thisSelection.getFirstElement();
            if (sel instanceof Controller) {
                c = (Controller) sel;
                if (c.getFoxNode() != null) {
                    foxService.revealFoxNodeInTree(c.getFoxNode().getId());
                }
            }
        }
    }

    /**
     * Context menu entry with the same effect as pressing F2.
     */
    private Action getRenameAction() {
        Action renameAction = new Action() {
            @Override
            public void run() {
                super.run();
                rename();
            }
        };

        renameAction.setText(Loc.get("rename"));
        renameAction.setImageDescriptor(ImageCreator.createIconDesc("cmd_Rename.gif"));
        return renameAction;
    }

    /**
     * Context menu entry with the same effect as a double click.
     */
    private Action getJumpAction() {
        Action jumpAction = new Action() {
            @Override
            public void run() {
                super.run();
                jump();
            }
        };

        jumpAction.setText(Loc.get("jump_to_object"));
        jumpAction.setImageDescriptor(ImageCreator.createIconDesc("Jump.png"));
        return jumpAction;
    }

    /**
     * some added node (should be one of the controllers responding to the scan-Event)
     */
    @Inject
    @Optional
    private void getNotifiedNodeAdded(@UIEventTopic("nodeAdded") FoxNode newNode) {

        // look for new node
        if (newNode.getDescId().equals("fox.controller")) {
            // only interested in those with a "coreid" property...
            String coreId = (String) newNode.getProperty("coreid");
            // Nodes without a coreid property cannot be matched to a scanned core and are ignored.
            if (coreId != null) {
                // look for a controller with this coreId
                for (Controller c : controllers.getControllers()) {
                    // Only the first controller with the same core id gets the node, because of
                    // the break below.
                    if (coreId.equals(c.getCoreId())) {
                        // mark it as matching and set the foxnode
                        c.setFoxNode(newNode);
                        c.setMatch(true);

                        // then send a free local id to this node
                        int nextId = getNextAvailableId();

                        // The local id is sent as a property update and is not stored on the
                        // controller directly; the later updateProperty event lets
                        // getNotifiedProperty refresh the row.
                        foxService.sendUpdateProperty("localid", "" + nextId, newNode.getId());
                        break;
                    }
                }
            }
        }

    }

    /**
     * Returns one more than the highest numeric mapped id over all controllers, or 1 when none has
     * one. Null ids are skipped and non-numeric ones count as 0. Example: mapped ids "3", null,
     * "x" and "1" give 3 as the highest value, so the result is 4.
     */
    private int getNextAvailableId() {
        int nextId = 0x1;

        for (Controller c1 : controllers.getControllers()) {
            // but *all* controllers have to be checked for a free local id..
            String sid = c1.getMappedId();
            if (sid != null) {
                int id;
                try {
                    id = Integer.parseInt(sid);
                } catch (NumberFormatException e) {
                    id = 0;
                }
                if (id >= nextId) {
                    // this controller has an id equal or bigger than suspected next one
                    nextId = id + 1;
                }
            }
        }
        return nextId;
    }

    /**
     * Reacts only to the "controllers" key of this part's own node, whose value under "#" is the
     * JSON list of discovered cores.
     */
    @Inject
    @Optional
    private void getNotifiedDescsVals(@UIEventTopic("updateEvent") FoxEvent event) {
        if (event.getNode().equals(controllersNode)) {
            if (event.getKey().equals("controllers")) {
                // contains all discovered controller/core settings
                String val = (String) event.getValues().get("#");
                // A null result, from a missing value or a parse error, adds nothing.
                List<Controller> scanned = parseControllersfromJson(val);
                if (scanned != null) {
                    for (Controller c : scanned) {
                        controllers.addController(c);
                    }
                }

            }
        }

    }

    /**
     * this method is called when a node is deleted
     * 
     * @param nodeId
     *            the id of the deleted node
     */
    @Inject
    @Optional
    public void getNotifiedDescs(@UIEventTopic("nodeDeleted") String nodeId) {
        // Matches are collected first and removed after the loop, so the controller list is not
        // changed while it is being iterated.
        List<Controller> deletedCtrls = new ArrayList<Controller>();
        for (Controller c : controllers.getControllers()) {
            if (c.getFoxNode() != null) {
                // A controller is affected when its own node is deleted or when foxService reports
                // its node as lying under the deleted one.
                if (c.getFoxNode().getId().equals(nodeId)
                    || foxService.isChildOfDeletedNode(nodeId, c.getFoxNode())) {
                    // A positive status keeps the row as a bare scanned core without a node;
                    // otherwise the whole entry goes.
                    if (c.getStatus() > 0) {
                        // keep the controller with the core id, name and host of its node, only drop its foxnode ref
                        c.setCoreId(c.getCoreId());
                        c.setName(c.getName());
                        c.setHost(c.getHost());
                        c.setFoxNode(null);
                    } else {
                        // marking it for delete existing object in the controllers list
                        deletedCtrls.add(c);
                    }
                }
            }
        }
        for (Controller deletedCtrl : deletedCtrls) {
            controllers.removeController(deletedCtrl);
        }
    }

    /**
     * Reacts only to localid changes on controller nodes, which getNotifiedNodeAdded triggers.
     */
    @Inject
    @Optional
    private void getNotifiedProperty(@UIEventTopic("updateProperty") FoxPropertyEvent property) {
        if (property.getNode().getDescId().equals("fox.controller")
            && property.getKey().equals("localid")) {

            // refresh the corresponding controller in the viewer
            for (Controller c : controllers.getControllers()) {
                if (c.getFoxNode() != null) {
                    String localId = (String) c.getFoxNode().getProperty("localid");
                    if (localId != null) {
                        // Finds the controller whose node already carries the new local id and
                        // refreshes just that row; only the first match is refreshed.
                        if (localId.equals(property.getValue())) {
                            viewer.refresh(c);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * parses the scanned controllers with the jackson streaming parser
     * 
     * @param json
     * @return List<Controller>
     */
    private List<Controller> parseControllersfromJson(String json) {
        // Expects a top-level array of flat objects; a null json, a parse error or an IO error
        // gives null, and an empty array gives an empty list.
        if (json != null) {
            List<Controller> scanned = new ArrayList<Controller>();
            JsonFactory factory = new JsonFactory();
            JsonParser jp;
            try {
                jp = factory.createParser(json);
                // Consumes the opening START_ARRAY so that each pass of the outer loop starts at
                // an object.
                jp.nextToken();
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    String coreId = null, name = null, host = null;
                    // Reads name and value pairs until the object closes; fields other than id,
                    // name and host are read past and ignored.
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        String field = jp.getCurrentName();
                        jp.nextToken(); // Value not Name
                        if ("id".equals(field)) {
                            coreId = jp.getValueAsString();
                        } else if ("name".equals(field)) {
                            name = jp.getValueAsString();
                        } else if ("host".equals(field)) {
                            host = jp.getValueAsString();
                        }
                    }
                    // Objects without an id are dropped. Example:
                    // [{"id":"c1","name":"A"},{"name":"B"}] yields one Controller with core id
                    // "c1", name "A" and host null.
                    if (coreId != null) {
                        Controller c = new Controller(coreId, name, host);
                        scanned.add(c);
                    }
                }
                jp.close();
                return scanned;
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Nothing to release; the widgets belong to the parent composite.
     */
    @Override
    @PreDestroy
    public void dispose() {
        // NOOP
    }

    @Override
    @Focus
    public void setFocus() {
        // Focus goes to the table so F2 and Delete reach their key listeners.
        viewer.getTable().setFocus();
    }

}
