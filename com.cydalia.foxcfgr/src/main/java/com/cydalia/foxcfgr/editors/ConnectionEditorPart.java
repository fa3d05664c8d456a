/*
 * Shows FoxNode figures on a draw2d canvas inside an e4 part and keeps the part in step with model
 * events. On creation, the figures come either from a semicolon-separated id string given as the
 * part object, or from the "data" property of the connection-editor node bound to the part. Nodes
 * dropped as text ids are only remembered by the drop listener and are placed later, when the
 * mouse enters the canvas. saveView writes the figure positions back, either by creating a new
 * tree node or by updating the bound one.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.dialogs.AddNodeDlg;
import com.cydalia.foxcfgr.editors.connection.ConnectionSettings;
import com.cydalia.foxcfgr.editors.connection.FigureCanvas;
import com.cydalia.foxcfgr.editors.connection.FigureContainer;
import com.cydalia.foxcfgr.editors.connection.NodeFigure;
import com.cydalia.foxcfgr.editors.connection.WarningFigure;
import com.cydalia.i18n.Loc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ConnectionEditorPart extends AbstractEditor {

	private Shell shell;

	private FigureContainer root;

	private FigureCanvas canvas;

	/**
	 * Set by the drop listener and read by mouseEnter; null means no drop is waiting to be placed.
	 */
	private String droppedNodeIds = null;

	/**
	 * Set just before saveView asks for a new node; the first nodeAdded event with the
	 * connection-editor desc id clears it and binds the part to that node.
	 */
	private boolean newSave = false;

	private static final Color CANVAS_BACKGROUND = ColorConstants.white;

	/**
	 * Created lazily in dragEnter and released in dispose, because an SWT Color holds an OS
	 * resource.
	 */
	private Color dragBackground;

	@PostConstruct
	public void createControls(Composite parent, MPart part) {

		shell = parent.getShell();

		setMPart(part);

		// part contains certain node, that is shown in editor?
		if (part.getObject() instanceof FoxNode) {
			// A part node whose desc id is not the connection editor is dropped, so a later
			// saveView creates a new node instead of overwriting it.
			FoxNode node = (FoxNode) part.getObject();
			// is view attached to this object?
			if (!node.getDescId().equals("fox.connectioneditor")) {
				// no, clear the part node
				setPartNode(null);
			}
		} else {
			setPartNode(null);
		}

		parent.setLayout(new GridLayout(1, false));
		ConnectionSettings settings = new ConnectionSettings(partService);
		root = new FigureContainer(foxService, settings);
		root.setFont(parent.getFont());
		// Settings and root refer to each other, so the root can only be set on the settings after
		// the container exists.
		settings.setRoot(root);

		canvas = new FigureCanvas(parent, root);

		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The canvas needs the root in its constructor, and the root gets the canvas only
		// afterwards.
		root.setCanvas(canvas);

		Object obj = part.getObject();
		// Ids are laid out in one row at y=100, each starting 20 px right of the previous figure;
		// for widths 80 and 60 the x values are 100 and 200.
		if ((obj != null) && (obj instanceof String)) {
			String strNodes = (String) obj;
			String[] nodeUids = strNodes.split(";");
			int currentX = 100;
			for (String nodeUid : nodeUids) {
				FoxNode node = foxService.getFoxNodeById(nodeUid);
				NodeFigure nodeFigure = new NodeFigure(node, root, canvas,
						foxService);
				root.addNodeFigure(nodeFigure);
				canvas.getRootLayout().setConstraint(
						nodeFigure,
						new Rectangle(currentX, 100, nodeFigure
								.getPreferredSize().width, nodeFigure
								.getPreferredSize().height));
				currentX = currentX + 20 + nodeFigure.getPreferredSize().width;
				nodeFigure.repaint();
			}
		} else if ((getPartNode() != null)
				&& (getPartNode().getPropertyValues() != null)
				&& (getPartNode().getPropertyValues().get("data") != null)) {
			// Saved format is "id,x,y" entries joined by "#"; entries without exactly three fields
			// or with an unknown id are skipped, and a non-numeric coordinate makes parseInt
			// throw.
			String datas = (String) getPartNode().getPropertyValues().get("data");
			if ((datas != null) && (datas.length() > 0)) {
				String[] nodeFieldsDatas = datas.split("#");
				for (String nodeFieldsData : nodeFieldsDatas) {
					String[] nodeFieldDatas = nodeFieldsData.split(",");
					if (nodeFieldDatas.length == 3) {
						FoxNode node = foxService
								.getFoxNodeById(nodeFieldDatas[0]);
						if (node != null) {
							NodeFigure nodeFigure = new NodeFigure(node, root,
									canvas, foxService);
							root.addNodeFigure(nodeFigure);
							canvas.getRootLayout()
									.setConstraint(
											nodeFigure,
											new Rectangle(Integer
													.parseInt(nodeFieldDatas[1]),
													Integer
															.parseInt(nodeFieldDatas[2]),
													nodeFigure
															.getPreferredSize().width,
													nodeFigure
															.getPreferredSize().height));
							nodeFigure.repaint();
						}
					}
				}
			}
		}

		// Places the nodes dropped on the canvas (ids separated by ";") once
		// the mouse enters it.
		canvas.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				if (droppedNodeIds != null) {
					// All ids are resolved first so the node count can decide between centred and
					// row placement below.
					String[] nodeIds = droppedNodeIds.split(";");
					FoxNode[] nodes = new FoxNode[nodeIds.length];
					int index = 0;
					for (String id : nodeIds) {
						nodes[index] = foxService.getFoxNodeById(id);
						index++;
					}

					int currentX = e.x;
					for (FoxNode node : nodes) {
						if (node != null) {

							// 0 means add the figure; 10 marks a node already on the canvas and is
							// handed to the WarningFigure.
							int resultType = 0;

							for (NodeFigure nodeFigure : root.getNodeFigures()) {
								if (nodeFigure.getFoxNode().equals(node)) {
									resultType = 10;
									break;
								}
							}

							if (resultType == 0) {
								NodeFigure nodeFigure = new NodeFigure(node,
										root, canvas, foxService);
								root.addNodeFigure(nodeFigure);
								// A single node is centred on the cursor, so width 80 and height
								// 40 at (300,200) give (260,180,80,40); several nodes start with
								// their left edge at the cursor, then run rightward with 20 px
								// gaps, each centred vertically on it.
								canvas.getRootLayout()
										.setConstraint(
												nodeFigure,
												new Rectangle(
														nodes.length > 1 ? currentX
																: currentX
																		- nodeFigure
																				.getPreferredSize().width
																		/ 2,
														e.y
																- nodeFigure
																		.getPreferredSize().height
																/ 2,
														nodeFigure
																.getPreferredSize().width,
														nodeFigure
																.getPreferredSize().height));
								currentX = currentX
										+ nodeFigure.getPreferredSize().width
										+ 20;
								nodeFigure.repaint();

							} else {
								// new warning pane
								WarningFigure warningFigure = new WarningFigure(
										resultType, canvas, root);
								root.addWarning(warningFigure, new Point(e.x,
										e.y), true);
							}
							// Cleared once any id resolves, so the same drop is not placed again
							// on the next mouse enter; if no id resolves, the drop stays pending.
							droppedNodeIds = null;
						}
					}
				}
			}
		});

		// Only text transfers are accepted; the drop itself just stores the id string and restores
		// the background.
		DropTarget dt = new DropTarget(canvas, DND.DROP_COPY
				| DND.DROP_MOVE | DND.DROP_LINK);
		dt.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		dt.addDropListener(new DropTargetAdapter() {
			@Override
			public void drop(DropTargetEvent event) {
				canvas.setBackground(CANVAS_BACKGROUND);
				droppedNodeIds = (event.data == null ? null
						: (String) event.data);
			}

			@Override
			public void dragEnter(DropTargetEvent event) {
				// The highlight colour is built once per part and reused on every later drag.
				if (dragBackground == null) {
					dragBackground = new Color(Display.getCurrent(), 254, 255,
							225);
				}
				canvas.setBackground(dragBackground);
				// Restoring the plain background here and in drop undoes the highlight set in
				// dragEnter.
				super.dragEnter(event);
			}

			@Override
			public void dragLeave(DropTargetEvent event) {
				canvas.setBackground(CANVAS_BACKGROUND);
				super.dragLeave(event);
			};
		});

	}

	@Override
	@PreDestroy
	public void dispose() {
		if (dragBackground != null) {
			dragBackground.dispose();
			dragBackground = null;
		}
	}

	// not yet implemented
	@Override
	@Focus
	public void setFocus() {

	}

	@Inject
	@Optional
	private void getNotifiedNodeAdded(
			@UIEventTopic("nodeAdded") FoxNode nodeAdded) {
		// The flag check keeps connection-editor nodes added by other parts from being taken over,
		// unless this part is itself waiting for its own save.
		if (newSave && nodeAdded.getDescId().equals("fox.connectioneditor")) {
			newSave = false;
			getMPart().setLabel(nodeAdded.getName());
			setPartNode(nodeAdded);
		}
	}

	@Inject
	@Optional
	private void getConfigInjected(@UIEventTopic("conf") List<FoxNode> nodes) {

		// Loaded configuration, description, value, delete, rename and connection events are all
		// passed to the root container, which owns the figures.
		root.notifiyConfigLoaded(nodes);

	}

	@Inject
	@Optional
	private void getNotifiedDescs(
			@UIEventTopic("singleDescChanged") FoxNode node) {
		root.changeDescs(node);
	}

	@Inject
	@Optional
	private void getNotifiedValues(@UIEventTopic("updateVals") FoxNode node) {
		root.changeValues(node);
	}

	@Inject
	@Optional
	private void getNotifiedNodeDeleted(
			@UIEventTopic("nodeDeleted") String nodeId) {
		root.refreshNodes(nodeId);
	}

	@Inject
	@Optional
	private void getNotifiedRenamed(@UIEventTopic("nodeRenamed") FoxNode node) {
		root.refreshNodeName(node);

	}

	@Inject
	@Optional
	private void getNotified(@UIEventTopic("connChanged") FoxNode node) {

		// Null connection events are ignored.
		if (node != null)
			root.changeConnection(node);

	}

	/**
	 * Without a bound node, the user names a new node under "root" and the positions go into its
	 * "data" property; otherwise only that property is updated on the existing node.
	 */
	public void saveView() {
		if (getPartNode() == null) {
			// create new connection editor node in tree
			AddNodeDlg addNodeDialog = new AddNodeDlg(shell,
					Loc.get("connection_editor"));
			if (addNodeDialog.open() == IDialogConstants.OK_ID) {
				Map<String, String> properties = new HashMap<String, String>();
				properties.put("data", getSaveValue());
				// Set before sending, so the resulting nodeAdded event finds the flag already
				// raised.
				newSave = true;
				foxService.sendAddNode("fox.connectioneditor",
						"root", addNodeDialog.getName(),
						addNodeDialog.getDesc(), properties);
			}
		} else {
			foxService.sendUpdateProperty("data", getSaveValue(), getPartNode()
					.getId());
		}

	}
	
	/**
	 * Produces the format parsed in createControls from the figures' current bounds, e.g.
	 * "a,10,20#b,120,20"; with no figures it returns an empty string.
	 */
	private String getSaveValue() {
		String saveValue = "";
		int index = 0;
		for (NodeFigure figure : root.getNodeFigures()) {
			// The index only tells the first entry apart, so "#" goes between entries and never at
			// the start.
			if (index == 0) {
				saveValue = figure.getFoxNode().getId() + ","
						+ figure.getBounds().x + "," + figure.getBounds().y;
				index ++;
			} else {
				saveValue = saveValue + "#" + figure.getFoxNode().getId() + ","
					+ figure.getBounds().x + "," + figure.getBounds().y;
			}
		}
		return saveValue;
	}

	@Inject
	public void setSelection(@Optional @Named(IServiceConstants.ACTIVE_SELECTION)
	IStructuredSelection selection) {
	}

	/**
	 * Gives other code access to the container that holds the figures.
	 */
	public FigureContainer getRoot() {
		return root;
	}

}
