/*
 * Builds an editor part with two panes in a sash: a structure tree showing the part node's
 * children, and a second pane with its own buttons and tree. Node ids dropped on the structure
 * tree as semicolon-separated text become reference nodes ("fox.ref.container" or
 * "fox.ref.object") whose "refid" property holds the source id. Move, delete, rename, jump and
 * display-page actions read the tree selection and only send requests through foxService; the
 * local model is not edited here. Handlers for the "nodeDeleted" and "nodesMoved" topics refresh
 * the tree and button states and remove references whose target is gone.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.Common;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.editors.bacnetlocal.BacnetLocalTreeContentProvider;
import com.cydalia.foxcfgr.editors.bacnetlocal.BacnetLocalTreeLabelProvider;
import com.cydalia.foxcfgr.editors.visu.VisuNodeContainer;
import com.cydalia.foxcfgr.editors.visu.VisuTreeFilter;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.MyAction;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.databinding.property.list.MultiListProperty;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;

public class BacnetLocalEditor extends AbstractEditor
{	
	
	
	/**
	 * Selection captured by up() and down() before they send move requests; the nodesMoved handler
	 * reapplies it to the tree before refreshing.
	 */
	private IStructuredSelection lastSelection;
	
	/**
	 * Multi-select structure tree whose input is the container around the part node; every action
	 * in this class works on its selection.
	 */
	private TreeViewer objectTreeViewer;
	
	private ImageButton upButton;
	
	private ImageButton downButton;

	private ImageButton removeButton;
	
	
	/**
	 * Tree of the second sash pane, built at the end of createControls.
	 */
	private TreeViewer bacnetObjectsTreeViewer;
	
	private ImageButton upButtonBACObj;
	
	private ImageButton downButtonBACObj;

	private ImageButton removeButtonBACObj;
	
	
	/**
	 * Root input of the structure tree, built from the part node; bindUI then expands the part
	 * node as an element of the tree.
	 */
	private VisuNodeContainer container;
		
	/**
	 * Runs once after injection. The part is stored first, then the container is built from
	 * getPartNode(), so the tree, drop handling and cleanup all work on that same node.
	 */
	@PostConstruct
	public void createControls(Composite parent,MPart part)
	{	
		setMPart(part);
		container = new VisuNodeContainer(getPartNode());
		parent.setLayout(new GridLayout(1,false));
		
		SashForm visuSashForm = new SashForm(parent,SWT.NONE);
		GridData sashFormGridData = new GridData(SWT.FILL,SWT.FILL,true,true);
		visuSashForm.setLayoutData(sashFormGridData);
		

		Composite structureContainer = new Composite(visuSashForm,SWT.NONE);
		// Four columns hold the label and the three buttons in one row; the tree below spans all
		// four columns.
		structureContainer.setLayout(new GridLayout(4,false));
		Label structureLabel = new org.eclipse.swt.widgets.Label(structureContainer,SWT.NONE);
		structureLabel.setText(Loc.get("structure") + " : ");
		structureLabel.setLayoutData(new GridData(SWT.BEGINNING,SWT.BEGINNING,true,false));
		
		upButton = new ImageButton(structureContainer,"Up",Loc.get("up"));
		upButton.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e) {
				// The move is triggered on mouse press, not on release.
				BacnetLocalEditor.this.up();
				super.mouseDown(e);
			}
			
		});
		downButton = new ImageButton(structureContainer,"Down",Loc.get("down"));
		downButton.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e) {
				BacnetLocalEditor.this.down();
				super.mouseDown(e);
			}
			
		});
		
		removeButton = new ImageButton(structureContainer,"Delete",Loc.get("delete"));
		removeButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				deleteSelectedNodes();
				super.mouseDown(e);
			}

		});
				
		objectTreeViewer = new TreeViewer(structureContainer, SWT.MULTI |SWT.BORDER);
		GridData objectTreeViewerGridData = new GridData(SWT.FILL,SWT.FILL,true,true,4,1);
		objectTreeViewer.getTree().setLayoutData(objectTreeViewerGridData);
		objectTreeViewer.getTree().setLinesVisible(true);
		
		
		
		// Only text transfers are accepted; the dragged data is read as node ids joined by ';'.
		Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};
		objectTreeViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, new ViewerDropAdapter(objectTreeViewer) 
		{

			@Override
			public boolean validateDrop(Object target, int operation, TransferData transferType) {
				return true;
			}

			@Override
			public boolean performDrop(Object data) {
				return true;

			}
			
			@Override
			public void drop(DropTargetEvent event) 
			{
				super.drop(event);
				FoxNode[] nodes = null;
				if(event.data instanceof String)
				{
					String ids = (String)event.data;
					// For example "a;b" gives two lookups; an id that foxService cannot resolve
					// leaves a null entry, which addNode skips.
					String[] idsArray = ids.split(";");
					nodes = new FoxNode[idsArray.length];
					int index = 0;
					for(String id:idsArray)
					{
						nodes[index] = foxService.getFoxNodeById(id);
						index++;
					}
				}
				if(nodes != null)
				{
					// A drop on empty space targets the part node, a drop on an item targets that
					// item's node; addNode acts only when the target is "fox.bacnet.local", so
					// drops on other nodes create nothing.
					if(event.item == null)
					{
						addNode(getPartNode(), nodes);
					}
					else if(event.item instanceof TreeItem)
					{
						TreeItem item = (TreeItem)event.item;
						
						FoxNode targetNode = null;
							
						if(item.getData() instanceof FoxNode)
						{
							targetNode = (FoxNode)item.getData();
							addNode(targetNode, nodes);
						}
					}
				}
			}
		});
		objectTreeViewer.getTree().addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Button states are recomputed only when the selected item holds a FoxNode.
				if(e.item instanceof TreeItem)
				{
					TreeItem treeItem = (TreeItem)e.item;
					if(treeItem.getData() instanceof FoxNode)
					{
						checkDeleteButton();
						checkUpDownButtons();
						
						
					}
				}
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		// Context menu with rename, jump and send-display-page; the last decides per selection
		// whether it is shown.
		UIUtils.createMenu(objectTreeViewer, getRenameAction(),getJumpAction(),getSendDisplayPageEvent());
		objectTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				jump();
			}
		});
		// F2 on the structure tree opens the rename dialog.
		new com.cydalia.foxcfgr.ui.KeyListener(objectTreeViewer, true, SWT.F2)
		{
			
			@Override
			public void keyPressed() {
				rename();
			}
		};
		
		removeButton.setKeyListener(new com.cydalia.foxcfgr.ui.KeyListener(objectTreeViewer, true, com.cydalia.foxcfgr.ui.KeyListener.STANDARD_DELETE)
		{
			
			@Override
			public void keyPressed() {
				deleteSelectedNodes();
			}
		});
		upButton.setKeyListener(new com.cydalia.foxcfgr.ui.KeyListener(objectTreeViewer, false, com.cydalia.foxcfgr.ui.KeyListener.STANDARD_UP)
		{
			
			@Override
			public void keyPressed() {
				BacnetLocalEditor.this.up();
			}
		});
		
		downButton.setKeyListener(new com.cydalia.foxcfgr.ui.KeyListener(objectTreeViewer, false, com.cydalia.foxcfgr.ui.KeyListener.STANDARD_DOWN)
		{
			
			@Override
			public void keyPressed() {
				BacnetLocalEditor.this.down();
			}
		});
				
		// Binding must come before clean(null), which removes reference nodes whose "refid" no
		// longer resolves to any node.
		bindUI();
		clean(null);

		
		Composite bacnetObjectsContainer = new Composite(visuSashForm,SWT.NONE);
		bacnetObjectsContainer.setLayout(new GridLayout(4,false));
		Label bacnetObjectsLabel = new org.eclipse.swt.widgets.Label(bacnetObjectsContainer,SWT.NONE);
		bacnetObjectsLabel.setText(Loc.get("bacnet_objects") + " : ");
		bacnetObjectsLabel.setLayoutData(new GridData(SWT.BEGINNING,SWT.BEGINNING,true,false));
		
		upButtonBACObj = new ImageButton(bacnetObjectsContainer,"Up",Loc.get("up"));
		upButtonBACObj.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e) {

				super.mouseDown(e);
			}
			
		});
		downButtonBACObj = new ImageButton(bacnetObjectsContainer,"Down",Loc.get("down"));
		downButtonBACObj.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e) {
				super.mouseDown(e);
			}
			
		});
		
		removeButtonBACObj = new ImageButton(bacnetObjectsContainer,"Delete",Loc.get("delete"));
		removeButtonBACObj.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {

				super.mouseDown(e);
			}

		});
		
		bacnetObjectsTreeViewer = new TreeViewer(bacnetObjectsContainer, SWT.MULTI |SWT.BORDER);
		bacnetObjectsTreeViewer.getTree().setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,4,1));
		bacnetObjectsTreeViewer.getTree().setLinesVisible(true);
		
	}
	/**
	 * Children of every element come from the bean property "foxNodes", labels from the observed
	 * "name" property, so a name change on a known element reaches its label. The VisuTreeFilter
	 * applies before display, and the part node starts expanded.
	 */
	private void bindUI()
	{
		IListProperty childrenProperty = new MultiListProperty(new IListProperty[] { 
				BeanProperties.list("foxNodes") });
		BacnetLocalTreeContentProvider contentProvider = new BacnetLocalTreeContentProvider(childrenProperty.listFactory(), null,foxService);
		IObservableMap nameMap = BeanProperties.value("name").observeDetail(contentProvider.getKnownElements());
		
		IObservableMap[] maps = { nameMap };
		BacnetLocalTreeLabelProvider labelProvider = new BacnetLocalTreeLabelProvider(maps,foxService);
		objectTreeViewer.setContentProvider(contentProvider);
		objectTreeViewer.setLabelProvider(labelProvider);
		objectTreeViewer.addFilter(new VisuTreeFilter());
		objectTreeViewer.setInput(container);
		objectTreeViewer.setExpandedElements(new Object[]{getPartNode()});

	
		
		
	}
	/**
	 * Only reference nodes pass isDeleteAble; one delete request is sent per such node and the
	 * button is disabled, while the tree itself is left unchanged here.
	 */
	private void deleteSelectedNodes()
	{
		IStructuredSelection sel = (IStructuredSelection)objectTreeViewer.getSelection();
		for(Object o:sel.toArray())
		{
			if(o instanceof FoxNode)
			{
				FoxNode selectedNode = (FoxNode)o;
				if(isDeleteAble(selectedNode))
				{
					foxService.sendDeleteNode(selectedNode.getId());
					removeButton.setEnabled(false);
				}
			}
		}
	}
	/**
	 * Enables delete when at least one selected node is a reference node; the null check covers
	 * calls made before the button exists.
	 */
	private void checkDeleteButton()
	{
		if(removeButton != null)
		{
			boolean isDeleteAble = false;
			for(FoxNode node:getCurrentSelectedNodes())
			{
				if(isDeleteAble(node))
				{
					isDeleteAble = true;
					break;
				}
			}
			removeButton.setEnabled(isDeleteAble);
		}
	}
	
	/**
	 * Up/down are judged against the part node's direct children, leaving out "fox.style" nodes. A
	 * selected node counts only if its parent is "fox.bacnet.local" and at least two such children
	 * exist; up is enabled if any counted node is not first, down if any is not last. Example:
	 * children [A, style, B, C] with A selected gives up false, down true; selecting A and C
	 * enables both.
	 */
	private void checkUpDownButtons()
	{
		IStructuredSelection sel = (IStructuredSelection)objectTreeViewer.getSelection();
		if(sel.getFirstElement() != null)
		{
			List<FoxNode> selectedNodes = new LinkedList<FoxNode>();
			for(Object object:sel.toList())
			{
				if(object instanceof FoxNode)
				{
					selectedNodes.add((FoxNode)object);
				}
			}
			if(selectedNodes.size() > 0)
			{
				boolean upEnabled = false;
				boolean downEnabled = false;
				List<FoxNode> nodesWithoutStyles = new LinkedList<FoxNode>();
				if(getPartNode().getFoxNodes() != null)
				{
					for(FoxNode child:getPartNode().getFoxNodes())
					{
						if(!child.getDescId().equals("fox.style"))
						{
							nodesWithoutStyles.add(child);
						}
					}
				}
				for(FoxNode selNode:selectedNodes)
				{
					if(selNode.getParent() != null && 
							selNode.getParent().getDescId().equals("fox.bacnet.local") && 
							nodesWithoutStyles.size() > 1)
					{
						if(!nodesWithoutStyles.get(0).getId().equals(selNode.getId()))
						{
							upEnabled = true;
						}
						if(!nodesWithoutStyles.get(nodesWithoutStyles.size()-1).getId().equals(selNode.getId()))
						{
							downEnabled = true;
						}
					}
				}
				upButton.setEnabled(upEnabled);
				downButton.setEnabled(downEnabled);
			}
			else
			{
				setUpDownEnabled(false);
			}
		}
		else
		{
			setUpDownEnabled(false);
		}
	}
	/**
	 * Used when nothing usable is selected, so both buttons go off together.
	 */
	private void setUpDownEnabled(boolean enabled)
	{
		upButton.setEnabled(enabled);
		downButton.setEnabled(enabled);
	}
	
	/**
	 * Only reference nodes may be deleted; null and every other descriptor give false.
	 */
	private boolean isDeleteAble(FoxNode node)
	{
		if(node == null)
		{
			return false;
		}
		if(node.getDescId().equals("fox.ref.container") ||
				node.getDescId().equals("fox.ref.object"))
		{
			return true;
		}
		return false;
	
	}
	
	/**
	 * Applies the same test as isDeleteAble: only reference nodes take part in reordering.
	 */
	private boolean isMoveAble(FoxNode node)
	{
		if(node == null)
		{
			return false;
		}
		if(node.getDescId().equals("fox.ref.container") ||
				node.getDescId().equals("fox.ref.object"))
		{
			return true;
		}
		return false;
	
	}
	
	/**
	 * For each selected node, positions of movable siblings are collected as indices into the
	 * parent's full child list, so non-movable children still count. If the node is movable and
	 * not the first of them, a move to the previous movable sibling's index is sent. Example:
	 * children [style, R1, X, R2] give positions [1, 3]; R2 sits at 3, indexOf(3) is 1, so R2 is
	 * sent to index 1.
	 */
	private void up()
	{
		IStructuredSelection sel = (IStructuredSelection)objectTreeViewer.getSelection();
		lastSelection = sel;
		if(sel.getFirstElement() != null)
		{
			LinkedList<FoxNode> selectedNodes = new LinkedList<FoxNode>();
			for(Object object:sel.toList())
			{
				if(object instanceof FoxNode)
				{
					selectedNodes.add((FoxNode)object);
				}
			}
			for(FoxNode upNode:selectedNodes)
			{
				//move
				List<Integer> childrenPositions = new LinkedList<Integer>();
				int upNodePos = -1;
				int currentPos = 0;
				for(FoxNode child:upNode.getParent().getFoxNodes())
				{
					if(isMoveAble(child))
					{
						childrenPositions.add(currentPos);
						if(child.getId().equals(upNode.getId()))
						{
							upNodePos = currentPos;
						}
					}
					currentPos++;
				}
				if(upNodePos > -1 && childrenPositions.size() > 1)
				{
					// The Integer from the list is unboxed because upNodePos is an int, so this
					// compares values, not references.
					if(childrenPositions.get(0) != upNodePos)
					{
						int currentNodePos = childrenPositions.indexOf(upNodePos);
						foxService.sendMoveNodes(upNode.getParent().getId(), childrenPositions.get(currentNodePos-1), upNode.getId());
					}	
				}
			}
		}
	}
	/**
	 * Mirror of up(): positions are collected the same way, and a node that is not the last
	 * movable sibling is sent to the next movable sibling's index. Example: children [R1, X, R2,
	 * style] give positions [0, 2]; R1 at 0 is sent to index 2.
	 */
	private void down()
	{
		IStructuredSelection sel = (IStructuredSelection)objectTreeViewer.getSelection();
		lastSelection = sel;
		if(sel.getFirstElement() != null)
		{
			LinkedList<FoxNode> selectedNodes = new LinkedList<FoxNode>();
			for(Object object:sel.toList())
			{
				if(object instanceof FoxNode)
				{
					selectedNodes.add((FoxNode)object);
				}
			}
			
			// Selected nodes are handled last to first, so the lowest selected node is sent first.
			List<FoxNode> selectedNodesReverse = new LinkedList<FoxNode>();
			for(int i=0;i<selectedNodes.size();i++)
			{
				selectedNodesReverse.add(selectedNodes.get(selectedNodes.size()-1-i));
			}
			
			
			for(FoxNode downNode:selectedNodesReverse)
			{
				//move
				List<Integer> childrenPositions = new LinkedList<Integer>();
				int downNodePos = -1;
				int currentPos = 0;
				for(FoxNode child:downNode.getParent().getFoxNodes())
				{
					if(isMoveAble(child))
					{
						childrenPositions.add(currentPos);
						if(child.getId().equals(downNode.getId()))
						{
							downNodePos = currentPos;
						}
					}
					currentPos++;
				}
				if(downNodePos > -1 && childrenPositions.size() > 1)
				{
					if(childrenPositions.get(childrenPositions.size()-1) != downNodePos)
					{
						int currentNodePos = childrenPositions.indexOf(downNodePos);
						foxService.sendMoveNodes(downNode.getParent().getId(), childrenPositions.get(currentNodePos+1), downNode.getId());
					}	
				}
			}
		}
	}
	
	/**
	 * Creates reference nodes under a "fox.bacnet.local" parent only; any other parent is ignored.
	 * Null entries are skipped, and a node already referenced by an existing child with the same
	 * "refid" gets no second reference.
	 */
	private void addNode(FoxNode parentNode,FoxNode[] nodes)
	{
		if(parentNode.getDescId().equals("fox.bacnet.local"))
		{
			for(FoxNode node:nodes)
			{
				
				if(node == null)
				{
					continue;
				}
				boolean isAlreadyAvailable = false;
				if(parentNode.getFoxNodes() != null)
				{
					for(FoxNode child:parentNode.getFoxNodes())
					{	
						if(child.getDescId().equals("fox.ref.container") ||
								child.getDescId().equals("fox.ref.object"))
						{
							String id = (String)child.getPropertyValues().get("refid");
							if(node.getId().equals(id))
							{
								isAlreadyAvailable = true;
								break;
							}
						}
					}
				}
				if(!isAlreadyAvailable)
				{
					FoxNodeDesc nodeDesc = foxService.getFoxNodeDescById(node.getDescId());
					Map<String,String> properties = new HashMap<String, String>();
					properties.put("refid",node.getId());
					// A set container flag in the source's descriptor gives a container reference,
					// otherwise an object reference; either way "refid" carries the source node's
					// id.
					if((nodeDesc.getFlags()& Common.FLAGNDESC_CONTAINER) > 0)
					{
						foxService.sendAddNode("fox.ref.container", parentNode.getId(), "RefC", "", properties);
					}
					else
					{
						foxService.sendAddNode("fox.ref.object", parentNode.getId(), "RefO", "", properties);
					}
				}
			}
		}
	}

	/**
	 * Context-menu entry that opens the same rename dialog as F2.
	 */
	private Action getRenameAction()
	{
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
	 * Context-menu entry doing the same as a double click.
	 */
	private Action getJumpAction()
	{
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
	 * Uses the first selected element; a reference without "refid" resolves to null, so nothing
	 * opens. On OK only a rename request with the new name and description is sent.
	 */
	private void rename()
	{
		IStructuredSelection thisSelection = (IStructuredSelection)objectTreeViewer.getSelection();
		if(thisSelection != null)
		{
			Object sel = thisSelection.getFirstElement();
			if(sel instanceof FoxNode)
			{
				FoxNode fn = (FoxNode)sel;
				if(fn.getDescId().equals("fox.ref.container")
						|| fn.getDescId().equals("fox.ref.object"))//Der Rename befehl soll direkt auf das verknuepfte Objekt wirken!
				{
					String refId = (String)fn.getProperty("refid");
					if(refId != null)
					{
						fn = foxService.getFoxNodeById(refId);
					}
					else
					{
						fn = null;
					}
				}
				if(fn != null)
				{
					RenameDlg dlg = new RenameDlg(objectTreeViewer.getTree().getShell(), fn);
					if(dlg.open() == IDialogConstants.OK_ID)
					{
						foxService.sendRenameNode(fn.getId(), dlg.getName(), dlg.getDesc());
					}
				}
			}
		}
	}
	/**
	 * Shown only when the last selected item holds a container-flagged node or a reference
	 * container. Running it looks up the key page above that item and sends a "disppage" command
	 * addressed to the part node, with the selected node's id and the key page id as "refid".
	 */
	private Action getSendDisplayPageEvent()
	{
		Action action = new MyAction() {
			@Override
			public boolean isVisible() {
				FoxNode curSel = getCurrentSelectedNode();
				if(curSel != null)
				{
					FoxNodeDesc nd = foxService.getFoxNodeDescById(curSel.getDescId());
					if((nd.getFlags() & Common.FLAGNDESC_CONTAINER) > 0 
							|| "fox.ref.container".equals(curSel.getDescId()))
					{
						return true;
					}
				}
				return false;
			}
			
			@Override
			public void run() {
				super.run();
				TreeItem curSelItem = getCurrentSelected();
				// getKeyPage returns null for a null item, so calling it before the null check
				// below gives null.
				FoxNode keyPage = getKeyPage(curSelItem);
				if(curSelItem != null)
				{
					
					Object sel = curSelItem.getData();
					if(sel instanceof FoxNode)
					{
						FoxNode node = (FoxNode)sel;
						if(keyPage != null)
						{
							System.out.println("refid=" + keyPage.getId());
							Map<String,String> subs = new HashMap<String, String>();
							subs.put("refid",keyPage.getId());
							foxService.sendCmd(new String[]{getPartNode().getId()},"disppage",node.getId(),subs);
						}
					}
				}
			}
		};
		action.setText("send display page event");
		action.setImageDescriptor(ImageCreator.createIconDesc("ArrowSend.png"));
		return action;
	}
	
	public FoxNode getKeyPage(TreeItem item)
	{
		return internalGetKeyPage(item,null);
	}
	/**
	 * Walks up from the item through its parent items. The first "fox.ref.container" met is
	 * returned at once; otherwise the lowest container-flagged node passed is remembered and
	 * returned at the root. Example: Obj (container flag) under RefC gives RefC; Obj under a
	 * container-flagged folder with no reference above gives Obj.
	 */
	private FoxNode internalGetKeyPage(TreeItem item,FoxNode nextFoundKeyPage)
	{
		if(item != null)
		{
			FoxNode node = (FoxNode)item.getData();
			if(node != null)
			{
				if("fox.ref.container".equals(node.getDescId()))
				{
					return node;
				}
				else
				{
					if(nextFoundKeyPage == null)
					{
						FoxNodeDesc nd = foxService.getFoxNodeDescById(node.getDescId());
						if((nd.getFlags() & Common.FLAGNDESC_CONTAINER) > 0)
						{
							nextFoundKeyPage = node;
						}
					}
					return internalGetKeyPage(item.getParentItem(),nextFoundKeyPage);
				}
			}
		}
		return nextFoundKeyPage;
	}
	/**
	 * Returns the last item of the widget's selection array, which may differ from the first
	 * element used by rename and jump.
	 */
	private TreeItem getCurrentSelected()
	{
		if(objectTreeViewer.getTree().getSelection().length > 0)
		{
			return objectTreeViewer.getTree().getSelection()[objectTreeViewer.getTree().getSelection().length-1];
		}
		return null;
	}
	private FoxNode getCurrentSelectedNode()
	{
		TreeItem curSelItem = getCurrentSelected();
		if(curSelItem == null)
		{
			return null;
		}
		return (FoxNode)curSelItem.getData();
	}
	/**
	 * Empty list when nothing is selected; non-FoxNode elements are left out.
	 */
	private List<FoxNode> getCurrentSelectedNodes()
	{
		List<FoxNode> selectedNodes = new LinkedList<FoxNode>();
		IStructuredSelection sel = (IStructuredSelection)objectTreeViewer.getSelection();
		if(sel.getFirstElement() != null)
		{
			for(Object object:sel.toList())
			{
				if(object instanceof FoxNode)
				{
					selectedNodes.add((FoxNode)object);
				}
			}
		}
		return selectedNodes;
	}
	/**
	 * Resolves references like rename and asks foxService to reveal the resolved node in its tree;
	 * a missing "refid" does nothing.
	 */
	private void jump()
	{
		IStructuredSelection thisSelection = (IStructuredSelection)objectTreeViewer.getSelection();
		if(thisSelection != null)
		{
			Object sel = thisSelection.getFirstElement();
			if(sel instanceof FoxNode)
			{
				FoxNode fn = (FoxNode)sel;
				if(fn.getDescId().equals("fox.ref.container")
						|| fn.getDescId().equals("fox.ref.object"))//Der Sprung soll direkt zum verknuepften Objekt fuehren!
				{
					String refId = (String)fn.getProperty("refid");
					if(refId != null)
					{
						fn = foxService.getFoxNodeById(refId);
					}
					else
					{
						fn = null;
					}
				}
				if(fn != null)
				{
					foxService.revealFoxNodeInTree(fn.getId());
				}
			}
		}
	}
	/**
	 * Runs on each "nodeDeleted" event: button states are recomputed and references to the deleted
	 * id are removed.
	 */
	@Inject
	@Optional
	private void getNotifiedDescs(@UIEventTopic("nodeDeleted") String nodeId)
	{
		checkUpDownButtons();
		clean(nodeId);	
	}
	/**
	 * With null every reference is checked by resolving its "refid"; with an id only references
	 * whose "refid" equals it are taken. The matches are collected first and only then are delete
	 * requests sent.
	 */
	private void clean(String deleteNodeId)
	{
		List<FoxNode> nodes = new LinkedList<FoxNode>();
		if(deleteNodeId == null)
		{
			deleteNeedlessNodes(getPartNode(),nodes);
		}
		else
		{
			deleteNeedlessNodes(getPartNode(),deleteNodeId,nodes);
		}
		deleteNodes(nodes);
	}
	/**
	 * Recursion enters only non-reference children, so reference nodes are treated as leaves.
	 */
	private void deleteNeedlessNodes(FoxNode parentNode,List<FoxNode> nodes)
	{
		if(parentNode.getFoxNodes() != null)
		{
			for(FoxNode child:parentNode.getFoxNodes())
			{	
				if(child.getDescId().equals("fox.ref.object") ||
						child.getDescId().equals("fox.ref.container"))
				{
					
					String refId = (String)child.getPropertyValues().get("refid");
					// A reference whose target can no longer be found is collected for deletion.
					if(foxService.getFoxNodeById(refId) == null)
					{
						nodes.add(child);	
					}
				}
				else
				{
					deleteNeedlessNodes(child,nodes);
				}
			}
		}
	}
	
	private void deleteNeedlessNodes(FoxNode parentNode,String deletedNodeId,List<FoxNode> nodes)
	{
		if(parentNode.getFoxNodes() != null)
		{
			for(FoxNode child:parentNode.getFoxNodes())
			{	
				if(child.getDescId().equals("fox.ref.object") ||
						child.getDescId().equals("fox.ref.container"))
				{
					
					String refId = (String)child.getPropertyValues().get("refid");
					if(deletedNodeId.equals(refId))
					{
						nodes.add(child);	
					}
				}
				else
				{
					deleteNeedlessNodes(child,deletedNodeId,nodes);
				}
			}
		}
	}
	/**
	 * Sends one delete request per collected node that passes isDeleteAble.
	 */
	private void deleteNodes(List<FoxNode> nodes)
	{
		for(FoxNode node:nodes)
		{
			if(isDeleteAble(node))
			{
				foxService.sendDeleteNode(node.getId());	
			}
		}
	}
	/**
	 * On "nodesMoved" the selection saved by up() or down() is reapplied, the tree refreshed, and
	 * the buttons rechecked against the new order.
	 */
	@Inject
	@Optional
	private void getNotifiedNodesMoved(@UIEventTopic("nodesMoved") FoxNode movedNode)
	{
		if(lastSelection != null)
		{
			objectTreeViewer.setSelection(lastSelection);
		}
		objectTreeViewer.refresh();
		checkUpDownButtons();	
	}
	@Override
	public void dispose() {
				
	}
	/**
	 * Focus goes to the structure tree, where the key bindings are attached.
	 */
	@Override
	public void setFocus() 
	{
		objectTreeViewer.getTree().setFocus();
		
	}
	
}
