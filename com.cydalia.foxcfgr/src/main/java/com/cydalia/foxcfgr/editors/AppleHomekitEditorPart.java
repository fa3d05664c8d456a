/*
 * Keeps an ordered list of FoxNodes whose descriptor id is in a fixed set and shows it in a
 * three-column table of name, description and slash path. The list is loaded at creation from the
 * part node's "config" property as comma-separated node ids, and written back in the same form
 * when the part is saved. Nodes are added by dropping text holding semicolon-separated ids and
 * removed with the delete key, and both paths mark the part dirty. Rename and jump act on the
 * first selected row through foxService, and a "nodeRenamed" UI event refreshes matching rows.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class AppleHomekitEditorPart extends AbstractEditor {

	
	private TableViewer viewer;
	/**
	 * Viewer input and the source of the saved config; list order is kept into the config string,
	 * and drops skip nodes already present.
	 */
	private List<FoxNode> appleHomekitNodes = new ArrayList<FoxNode>();
	
	/**
	 * Create contents of the editor.
	 * 
	 * @param parent
	 */
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		setMPart(part);
		
		SashForm sashForm = new SashForm(parent, SWT.NONE);
		
		Composite composite = new Composite(sashForm, SWT.NONE);
		TableColumnLayout tcl_composite = new TableColumnLayout();
		composite.setLayout(tcl_composite);
		viewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};
		// Dropped data arrives as plain text and is parsed into node ids by DropListener.drop.
		viewer.addDropSupport(
				DND.DROP_MOVE | DND.DROP_COPY,
				transferTypes, new DropListener(viewer));
		
		
		TableViewerColumn tableViewerColumnName = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnName = tableViewerColumnName.getColumn();
		tcl_composite.setColumnData(tblclmnName, new ColumnPixelData(182, true, true));
		tblclmnName.setText("Name");
		
		TableViewerColumn tableViewerColumnDescription = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnDescription = tableViewerColumnDescription.getColumn();
		tcl_composite.setColumnData(tblclmnDescription, new ColumnPixelData(210, true, true));
		tblclmnDescription.setText("Description");
		// SWT requires one weight per sash child, and at this point the sash holds only the table
		// composite.
		sashForm.setWeights(new int[] {1});
		
		TableViewerColumn tableViewerColumnPath = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnPath = tableViewerColumnPath.getColumn();
		tcl_composite.setColumnData(tblclmnPath, new ColumnPixelData(300, true, true));
		tblclmnPath.setText("Path");

		// Column indexes 0, 1 and 2 here are the ones TableLabelProvider switches on for name,
		// description and path.
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ContentProvider());
		
		//context action menu for table:
		UIUtils.createMenu(viewer, getRenameAction(), getJumpAction());
		
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				jump();
			}
		});
		
		
		new KeyListener(viewer, true, SWT.F2) {
			@Override
			public void keyPressed() {
				rename();
			}
		};
		// The delete key removes every selected node, matched by equals, then resets the same list
		// as input so the viewer re-reads its elements.
		new KeyListener(viewer, true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				IStructuredSelection selection = (IStructuredSelection) viewer
						.getSelection();
				selection.getFirstElement();
				
				
				for (Object  object: selection.toList()) {
					appleHomekitNodes.remove(object);
				}			
				viewer.setInput(appleHomekitNodes);
				AppleHomekitEditorPart.this.dirty.setDirty(true);

			}
		};

		// Must run after the viewer exists, because it ends by calling viewer.setInput.
		createTableModel();
	}

	/**
	 * Only the first selected element is renamed; the table row is not updated here but when a
	 * nodeRenamed event reaches getNotifiedNodeRenamed.
	 */
	private void rename() {
		IStructuredSelection thisSelection = (IStructuredSelection) viewer.getSelection();
        if (thisSelection == null) {
            return;
        }
        
        Object sel = thisSelection.getFirstElement();

        if (sel instanceof FoxNode) {
			FoxNode node = (FoxNode) sel;
            if (node == null) {
                return;
            }

            RenameDlg dlg = new RenameDlg(viewer.getTable().getShell(), node);

            // The dialog's name and description are sent to the service only when the dialog
            // closes with OK; cancel changes nothing.
            if (dlg.open()==Window.OK)
                foxService.sendRenameNode(node.getId(), dlg.getName(), dlg.getDesc());

        }
    }

	/**
	 * Asks the service to reveal the first selected node in the tree by its id; other selected
	 * rows are ignored.
	 */
	private void jump() {
		IStructuredSelection thisSelection = (IStructuredSelection) viewer.getSelection();
        if (thisSelection == null) {
            return;
        }
        
        Object sel = thisSelection.getFirstElement();

        if (sel instanceof FoxNode) {
			FoxNode node = (FoxNode) sel;
            foxService.revealFoxNodeInTree(node.getId());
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

        renameAction.setText(Loc.get("rename"));
        renameAction.setImageDescriptor(ImageCreator.createIconDesc("cmd_Rename.gif"));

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

        jumpAction.setText(Loc.get("jump_to_object"));
        jumpAction.setImageDescriptor(ImageCreator.createIconDesc("Jump.png"));

        return jumpAction;
    }

	@Override
	@PreDestroy
	public void dispose() {
	}

	@Override
	@Focus
	public void setFocus() {
	}
	
	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex==0) {
				if (element instanceof FoxNode) {
					// The icon comes from the node's descriptor, looked up by the node's
					// descriptor id.
					FoxNodeDesc nd = foxService.getFoxNodeDescById(((FoxNode) element).getDescId());
					return nd.getIcon();
				}
			}
			
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex==0) {
				if (element instanceof FoxNode) {
					return ((FoxNode) element).getName();
				}
			} else if (columnIndex==1) {
				if (element instanceof FoxNode) {
					return ((FoxNode) element).getDesc();
				}
			} else if (columnIndex==2) {
				if (element instanceof FoxNode) {
					return getPath(((FoxNode) element));
				}
			}
			
				// Reached for non-FoxNode elements or a column index outside 0 to 2.
				return element.toString();
		}


		   
		 private String getPath(FoxNode node) {
 			return createPath(node.getParent(), node.getName());
		 }
		
		 // builds the slash-separated path up to (but excluding) the root node
		 private String createPath(FoxNode parent, String currentPath) {
			 // Example: node "lamp" whose parent is "kitchen", whose parent is "root" with no
			 // parent, gives "kitchen/lamp".
			 if (parent==null) {
				 return currentPath;
			 } else {
				 // Any ancestor named "root" is left out of the path, not just the topmost one.
				 if (!"root".equals(parent.getName())) {
					 currentPath =parent.getName()+"/"+ currentPath;
				 }
				 
				 return createPath(parent.getParent(), currentPath);
			 }
		 }
	}
	private static class ContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Every setInput call in this editor passes the List, which this cast relies on.
			return ((List) inputElement).toArray();
		}

	}
	
	private class DropListener extends ViewerDropAdapter {

		protected DropListener(Viewer viewer) {
			super(viewer);
		}

		@Override
		public void drop(DropTargetEvent event) {
			// The ids are parsed only after the base adapter has handled the event, and only when
			// the drop carries a String.
			super.drop(event);
			if (event.data!=null) {
				if (event.data instanceof String) {
					// Example: "a;b;a" where both resolve to allowed nodes adds a and b once each;
					// ids that resolve to null or to another descriptor are skipped.
					String[] ids = ((String) event.data).split(";");
					if (ids!=null) {
						boolean anythingChanged = false;
						for (String id: ids) {
							FoxNode n = foxService.getFoxNodeById(id);
							if (isPossibleNode(n)) {
								if (!appleHomekitNodes.contains(n)) {
									appleHomekitNodes.add(n);
									anythingChanged = true;
								}
							}
						}
						// Dirty flag and input reset happen only when at least one node was really
						// added, so dropping already-listed nodes leaves the part clean.
						if (anythingChanged) {
							dirty.setDirty(true);
							viewer.setInput(appleHomekitNodes);
						}
					}
				}
			}
		}

		@Override
		public boolean performDrop(Object data) {
			// Every drop is accepted here and in validateDrop; filtering of what is added happens
			// only in drop.
			return true;
		}

		
		@Override
		public boolean validateDrop(Object target, int operation,
				TransferData transferType) {
			return true;
		}
	}
	
	/**
	 * A node qualifies when its descriptor id equals one of the ten listed ids; a null node is
	 * rejected.
	 */
	private boolean isPossibleNode(FoxNode node) {
		if (node==null) {
			return false;
		} else {
			List<String> possibleIds = new LinkedList<String>();
			possibleIds.add("fox.light");
			possibleIds.add("fox.dimlight");
			possibleIds.add("fox.rgblight");
			possibleIds.add("fox.actuator.digital");
			possibleIds.add("fox.socket");
			possibleIds.add("fox.rollershutter");
			possibleIds.add("fox.sensor.temp");
			possibleIds.add("fox.sensor.humidity");
			possibleIds.add("fox.sensor.co2");
			possibleIds.add("fox.tempcontrol");
			
			for (String possibleId: possibleIds) {
				if (possibleId.equals(node.getDescId())) {
					return true;
				}
			}
			return false;
		}
	}

	private void createTableModel() {
		// Cleared first so the list always reflects only the stored config.
		appleHomekitNodes.clear();
		
		String config = (String) getPartNode().getPropertyValues().get("config");
		if (config!=null) {
			if (!config.trim().equals("")) {
				// Ids are not trimmed, so "n1, n2" looks up " n2" with a leading space; ids that
				// resolve to null are dropped, so "n1,n2" with n2 unknown loads only n1.
				String[] nodeIds = config.split(",");
				
				if (nodeIds!=null) {
					if (nodeIds.length>0) {
						for (String nodeId: nodeIds) {
							FoxNode node = foxService.getFoxNodeById(nodeId);
							if (node!=null) {
								appleHomekitNodes.add(node);
							}
						}
					}
				}
			}
		}
		
		viewer.setInput(appleHomekitNodes);   
		
	}

	@Persist
	public void save(MDirtyable dirty) {
		// The config is sent before the injected dirty flag is cleared.
		writeConfig();
		dirty.setDirty(false);
	}

	private void writeConfig() {
		// An empty list is written as an empty string, which createTableModel reads back as an
		// empty list.
		String config="";
		if (appleHomekitNodes!=null) {
			if (appleHomekitNodes.size()>0) {
				StringBuffer buffer = new StringBuffer();
				boolean first = true;
				for (FoxNode node: appleHomekitNodes) {
					if (first) {
						first = false;
					} else {
						buffer.append(",");
					}
					// Example: nodes with ids n1, n2, n3 produce "n1,n2,n3", the comma form
					// createTableModel splits, unlike the semicolons used by drops.
					buffer.append(node.getId());
				}
				config = buffer.toString();
			}
		}
		
		
		foxService.sendUpdateProperty("config",config,  getPartNode().getId());
	}
	



	// refresh on renamed nodes
	@Inject
	@Optional
	public void getNotifiedNodeRenamed(@UIEventTopic("nodeRenamed") FoxNode renamedNode) {
		//refresh element in table:
		for (FoxNode node: appleHomekitNodes) {
			// Matched by id rather than by instance, so the row is refreshed whichever FoxNode
			// object the event carries, and the label provider re-reads name, description and
			// path.
			if (node.getId().equals(renamedNode.getId())) {
				viewer.refresh(node);
			} 
		}  
	}
	



}
