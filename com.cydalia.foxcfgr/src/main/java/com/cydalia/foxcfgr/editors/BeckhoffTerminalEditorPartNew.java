/*
 * Shows the terminals attached to a Beckhoff coupler node as table rows and lets the user scan,
 * reorder, add, delete and create them. The row list comes from the coupler's "config" property at
 * startup and is merged with scan results from "updateVals" events. A terminal sits at row n when
 * it is wired to the coupler through a connection whose terminal side is keyed "IO" and whose
 * coupler side is keyed "IO"+n. Most actions only send requests through the inherited foxService,
 * and the rows change when the matching "nodeDeleted", "connChanged" or "updateProperty" event
 * arrives. Saving writes the IP address and the ordered "config" id list; the resulting "config"
 * update then rewires each connection to its row index.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.editors.beckhoff.BeckhoffObject;
import com.cydalia.foxcfgr.editors.beckhoff.BeckhoffObjects;
import com.cydalia.foxcfgr.editors.beckhoff.BeckhoffTableContentProvider;
import com.cydalia.foxcfgr.editors.beckhoff.BeckhoffTableLabelProvider;
import com.cydalia.foxcfgr.ui.ButtonBorder;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.MyWizardDialog;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.foxcfgr.wizards.NewFoxNodeWizard;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.util.ArrayList;
import java.util.LinkedList;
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
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.window.Window;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BeckhoffTerminalEditorPartNew extends AbstractEditor {
	@Inject
	 ECommandService commandService;
	@Inject
	 EHandlerService handlerService;
	
	private TableViewer viewer;	
	
	private ImageButton deleteButton;
	
	private ImageButton upButton;
	
	private ImageButton downButton;

	private ImageButton scanButton;
	private ImageButton fixButton;
	
	/**
	 * Model behind the table; each entry pairs an optional terminal FoxNode with the code reported
	 * by a scan, and the table input observes its "beckhoffObjects" list.
	 */
	private BeckhoffObjects beckhoffObjects;
	
	/**
	 * Created only for couplers that are not EtherCAT, so it stays null when isEthercatBKcoupler
	 * is true and every use is guarded by that flag.
	 */
	private Text ipAddressText;
	
	/**
	 * Set once in createControls from the node's descriptor id and never changed afterwards; it
	 * decides whether the IP field exists and whether scan() needs the started state.
	 */
	private boolean isEthercatBKcoupler = false;

	/** Set while terminal changes are unsaved, so the address typed back does not clear their dirty mark. */
	private boolean terminalsChanged = false;

	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		this.setMPart(part);		
		beckhoffObjects = new BeckhoffObjects();		
		parent.setLayout(new GridLayout(2, false));
		
		// The part's object must be the coupler FoxNode; a descriptor id containing ".ec." marks
		// the EtherCAT variant, which gets no IP field.
		FoxNode node = (FoxNode)part.getObject();
		
		if (node.getDescId().contains(".ec.")) {
			isEthercatBKcoupler = true;
		}
		
		if (!isEthercatBKcoupler) {
			Label ipAddressLabel = new Label(parent, SWT.NONE);
			ipAddressLabel.setText(Loc.get("ip_address")+" : ");
			ipAddressLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

			ipAddressText  = new Text(parent, SWT.BORDER);
			ipAddressText.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING, true, false));
			// A missing "ipaddress" shows as an empty field; any other stored value is turned into
			// text by string concatenation.
			ipAddressText.setText((getPartNode().getPropertyValues().get("ipaddress") == null) ? "" : ""+getPartNode().getPropertyValues().get("ipaddress"));


			ipAddressText.addModifyListener(new ModifyListener(){
				@Override
				public void modifyText(ModifyEvent e) {
					// The editor is clean only while the text equals the stored value and no
					// terminal change is unsaved. A stored value that is not a String never
					// compares equal.
					if (ipAddressText.getText().equals(getPartNode().getPropertyValues().get("ipaddress")) && !terminalsChanged) {
						dirty.setDirty(false);
					} else {
						dirty.setDirty(true);
					}
				}			
			});
		}
		Composite buttonsComposite = new Composite(parent, SWT.NONE);
		GridData buttonsCompositeGridData = new GridData(SWT.FILL,SWT.FILL, true, false);
		buttonsCompositeGridData.horizontalSpan = 2;
		buttonsComposite.setLayoutData(buttonsCompositeGridData);
		GridLayout buttonsComGL = new GridLayout(8, false);
		buttonsComGL.marginWidth = 0;
		buttonsComposite.setLayout(buttonsComGL);
		
		Label configLabel = new Label(buttonsComposite, SWT.NONE);
		configLabel.setText(Loc.get("config")+" : ");
		configLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		
		scanButton = new ImageButton(buttonsComposite, "cmd_Search.gif", Loc.get("scan"));
		scanButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				scan();
				super.mouseDown(e);
			}						
		});		
		
		if (isEthercatBKcoupler) {
			scanButton.setEnabled (true);
		} else {
			// Enabled only when an IP address is already present; typing does not change this,
			// only an "ipaddress" updateProperty event re-evaluates it.
			scanButton.setEnabled(ipAddressText.getText().length() > 0);
		}

		fixButton = new ImageButton(buttonsComposite, "Marker", Loc.get("create_scanned_terminals"));
		fixButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				fix();
				super.mouseDown(e);
			}						
		});		
		// Stays disabled until a scan result or a table change leaves rows that have a scan code
		// but no node.
		fixButton.setEnabled(false);
		
		ButtonBorder.setButtonBorder(buttonsComposite);
		
		upButton = new ImageButton(buttonsComposite, "Up", Loc.get("up"));
		upButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				up();

				super.mouseDown(e);
			}						
		});	
		upButton.setEnabled(false);
		
		downButton = new ImageButton(buttonsComposite, "Down", Loc.get("down"));
	
		downButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				
				down();
				super.mouseDown(e);
			}						
		});		
		downButton.setEnabled(false);
		
		deleteButton = new ImageButton(buttonsComposite, "Delete", Loc.get("delete"));						
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteSelected();
				super.mouseDown(e);
			}						
		});		
		deleteButton.setEnabled(false);
		
		ImageButton addButton = new ImageButton(buttonsComposite, "cmd_Add", Loc.get("add"));				
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				add();
				super.mouseDown(e);
			}						
		});		
		
		// SWT.MULTI allows several rows to be moved or deleted together.
		viewer = new TableViewer(parent,SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setHeaderVisible(true);
		GridData gridData = new GridData(SWT.FILL,SWT.FILL, true, true);
		gridData.horizontalSpan = 2;
		viewer.getTable().setLayoutData(gridData);
		viewer.addDoubleClickListener(new IDoubleClickListener(){
			@Override
			public void doubleClick(DoubleClickEvent event) {				
				jump();
			}			
		});
		UIUtils.createMenu(viewer, getRenameAction(), getJumpAction());		
		// F2 on the table opens the rename dialog for the first selected terminal.
		new KeyListener(viewer, true, SWT.F2) {
			@Override
			public void keyPressed() {
				rename();															
			}				
		};
		
		scanButton.setKeyListener(new KeyListener(viewer, false, SWT.CTRL, 115) {
			@Override
			public void keyPressed() {
				if (scanButton.isEnabled()) {
					scan();
				}
			}			
		});
		
		fixButton.setKeyListener(new KeyListener(viewer, false, SWT.CTRL, 102) {
			@Override
			public void keyPressed() {
				if (fixButton.isEnabled()) {
					fix();
				}
			}			
		});
		
		upButton.setKeyListener(new KeyListener(viewer, false, KeyListener.STANDARD_UP) {
			@Override
			public void keyPressed() {
				if (upButton.isEnabled()) {
					up();
				}
			}			
		});
		downButton.setKeyListener(new KeyListener(viewer, false, KeyListener.STANDARD_DOWN) {
			@Override
			public void keyPressed() {
				if (downButton.isEnabled()) {
					down();
				}
			}			
		});
		
		deleteButton.setKeyListener(new KeyListener(viewer, true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				if (deleteButton.isEnabled()) {
					deleteSelected();
				}
			}			
		});
		
		addButton.setKeyListener(new KeyListener(viewer, true, KeyListener.STANDARD_ADD) {
			@Override
			public void keyPressed() {
				if (addButton.isEnabled()) {
					add();
				}
			}			
		});
		
		
		// Each selection change recomputes which row buttons are enabled.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				checkSelectedObject();
			}
		});
		
		Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};
		// Dropped text is a semicolon-separated list of node ids; the drop only sends connection
		// requests and does not touch the table itself.
		viewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, new ViewerDropAdapter(viewer){
			@Override
			public void drop(DropTargetEvent event) {
				String data = (String)event.data;
				if(data != null) {
					String[] splitedDatas = data.split(";");
					for (int i = 0; i < splitedDatas.length; i++) {
						// Ids that resolve to no node are skipped, but their position still counts
						// in i.
						FoxNode node = foxService.getFoxNodeById(splitedDatas[i]);
						if (node != null) {
							// Whether the dropped node's descriptor defines an "IO" output or
							// input decides the direction of the link to the coupler.
							boolean outDescExist = (foxService.getOutDesc(node.getDescId(), "IO") != null);
							boolean inDescExist =  (foxService.getInDesc(node.getDescId(), "IO") != null);
							boolean alreadyConnectionExist = false;
							// When both directions exist, only the terminal-to-coupler direction
							// is checked for an existing link.
							if (outDescExist) {
								for (FoxConnection con:node.getOutConns()) {
									if (con.getSourceOutKey().equals("IO") && con.getTargetId().equals(getPartNode().getId())) {
										alreadyConnectionExist = true;
										break;
									}
								}
							} else if (inDescExist) {
								for (FoxConnection con:node.getInConns()) {
									if (con.getTargetInKey().equals("IO") && con.getSourceId().equals(getPartNode().getId())) {
										alreadyConnectionExist = true;
										break;
									}
								}
							}
							
							
							if (!alreadyConnectionExist) {
								if (outDescExist || inDescExist) {
									// Same slot search as add(): 0 for an empty table, the index
									// of the first row without a node when any row is scan-only,
									// else the row count; i then spreads several dropped nodes
									// over successive slots.
									int nextFreeId = 0;
									if (beckhoffObjects.getBeckhoffObjects().size() != 0) {
										// If no row turns out to lack a node, the loop finds
										// nothing and nextFreeId stays 0.
										if (beckhoffObjects.getOnlyScannedBeckhoffObjects().size() != 0) {
											int index = 0;
											for (BeckhoffObject bo : beckhoffObjects.getBeckhoffObjects()) {
												if (bo.getFoxNode() == null) {
													nextFreeId = index;
													break;
												}
												index++;
											}
										} else {
											// Example: three rows, all with nodes, dropping two
											// ids gives the coupler keys "IO3" and "IO4".
											nextFreeId = beckhoffObjects.getBeckhoffObjects().size();				
										}
									}
									
									nextFreeId += i;
									if (outDescExist) {
										// Output side: terminal "IO" feeds coupler
										// "IO"+nextFreeId; the row appears later through
										// getNotifiedConnectionChanged.
										foxService.sendAddConnection(node.getId(), "IO", getPartNode().getId(), "IO"+nextFreeId);
									}
									
									if (inDescExist) {
										foxService.sendAddConnection(getPartNode().getId(), "IO"+nextFreeId, node.getId(), "IO");
									}								 
								}
							}
						}
					}
				}					
				
				super.drop(event);
			}

			@Override
			public boolean performDrop(Object data) {
				return true;
			}

			@Override
			public boolean validateDrop(Object target, int operation,
					TransferData transferType) {
				return true;
			}
		});
		
		// Binding must happen before loadTerminals so the rows it adds are observed by the viewer.
		bindUI();
		// When the coupler's output "state" equals 3, a "readconfig" command is sent at once, as
		// scan() does for non-EtherCAT couplers.
		Integer isStarted = (Integer)getPartNode().getOutputValues().get("state");
		if (isStarted != null && isStarted == 3) {
			foxService.sendCmd(getPartNode().getId(), "readconfig");
		}
		
		loadTerminals();
	}
	
	
	/**
	 * Connects the viewer to the model: the content provider tracks known rows, and the three
	 * observed bean properties let the label provider refresh a cell when a row's node, scan code
	 * or match value changes.
	 */
	private void bindUI() {
		BeckhoffTableContentProvider contentProvider = new BeckhoffTableContentProvider();
		viewer.setContentProvider(contentProvider);
		IObservableMap foxNodeMap = BeanProperties.value("foxNode").observeDetail(contentProvider.getKnownElements());
		IObservableMap scannedMap = BeanProperties.value("scanned").observeDetail(contentProvider.getKnownElements());
		IObservableMap matchMap = BeanProperties.value("match").observeDetail(contentProvider.getKnownElements());
		IObservableMap[] maps = {foxNodeMap,scannedMap,matchMap};
		BeckhoffTableLabelProvider labelProvider = new BeckhoffTableLabelProvider(maps, foxService);
		createColumns(labelProvider);
		viewer.setLabelProvider(labelProvider);

		// The input is the model's observed list property, so lists set or rows added through
		// BeckhoffObjects show up without a manual refresh.
		IObservableList input = BeanProperties.list(BeckhoffObjects.class, "beckhoffObjects").observe(beckhoffObjects);		
	    viewer.setInput(input);		
		
	}
	

	/**
	 * Two columns, terminal name and scan result, share one label provider.
	 */
	private void createColumns(BeckhoffTableLabelProvider labelProvider) {
		TableViewerColumn terminalColumn = new TableViewerColumn(viewer, SWT.NONE);
		terminalColumn.getColumn().setText(Loc.get("terminals"));
		terminalColumn.getColumn().setWidth(150);
		terminalColumn.setLabelProvider(labelProvider);
		
		TableViewerColumn scanResultColumn = new TableViewerColumn(viewer, SWT.NONE);
		scanResultColumn.getColumn().setText(Loc.get("scan_results"));
		scanResultColumn.getColumn().setWidth(100);
		scanResultColumn.setLabelProvider(labelProvider);

	}
	
	/**
	 * Reads the "config" property as comma-separated node ids in row order; ids that resolve to no
	 * node are left out, so "n1,n2,n3" with n2 missing yields two rows.
	 */
	private void loadTerminals() {
		
		if (getPartNode().getPropertyValues().get("config") != null) {
			String config = (String)getPartNode().getPropertyValues().get("config");
			String[] ids = config.split(",");
			for (String id:ids) {
				FoxNode terminalNode = foxService.getFoxNodeById(id);
				if (terminalNode != null) {
					BeckhoffObject terminal = new BeckhoffObject(terminalNode);
					beckhoffObjects.addBeckhoffObject(terminal);
				}
			}
		}
	}

	/**
	 * Requests a fresh scan; the answer arrives as an "updateVals" event handled by
	 * getNotifiedDescsVals. For a non-EtherCAT coupler the request is sent only when its "state"
	 * output is 3.
	 */
	private void scan() {		
		if (!isEthercatBKcoupler) {
			Integer isStarted = (Integer)getPartNode().getOutputValues().get("state");
			if (isStarted != null && isStarted == 3) {
				foxService.sendCmd(getPartNode().getId(), "readconfig");
			}
		} else {
			foxService.sendCmd(getPartNode().getId(), "readconfig");
		}
	}
	/**
	 * After confirmation, creates a terminal node for every row that has a scan code but no node,
	 * using descriptor "fox.beckhoff.t" plus the scanned code.
	 */
	private void fix() {
		if (beckhoffObjects.getBeckhoffObjects().size() > 0 && MessageDialog.open(MessageDialog.QUESTION, viewer.getTable().getShell(), "Create Terminals", "Shall the scanned Terminals be created?", SWT.NONE)) {
				// pos counts every row, with or without a node, so each created terminal is named
				// and wired at its own row index.
				int pos = 0;
				for (BeckhoffObject bo : beckhoffObjects.getBeckhoffObjects()) {
					if (bo.getFoxNode() == null) {
						int code = bo.getScanned();
						// Example: a row at index 2 with scan code 4 requests descriptor
						// "fox.beckhoff.t4", named "[2] " plus the descriptor name and linked at
						// "IO2".
						String ndId = "fox.beckhoff.t"+code;					
						FoxNodeDesc nd = foxService.getFoxNodeDescById(ndId);
						if (nd != null) {
							boolean outDescExist = (foxService.getOutDesc(ndId, "IO") != null);
							boolean inDescExist = (foxService.getInDesc(ndId, "IO") != null);
							// Connection ends are filled only for the "IO" directions the
							// descriptor defines; the others are passed as null.
							foxService.sendAddNode(ndId, getPartNode().getId(), "["+pos+"] "+nd.getName(), null, null,
										(inDescExist) ? getPartNode().getId() : null,
									    (inDescExist) ? "IO"+pos : null,
									    (inDescExist) ? "IO" : null,
									    (outDescExist) ? getPartNode().getId() : null,
									    (outDescExist) ? "IO" : null,
									    (outDescExist) ? "IO"+pos : null);
						} else {
							// Codes without a descriptor are only printed and their rows stay
							// scan-only.
							System.out.println("FoxNodeDesc '"+ndId+"' not found!");
						}
					}
					pos++;
				}
		}
	}

	/**
	 * Moves the terminals of the selected rows up by one by swapping FoxNodes between rows; the
	 * rows and their scan codes stay where they are, so the scan column does not move.
	 */
	private void up(){
		IStructuredSelection sel = (IStructuredSelection)viewer.getSelection();
		if (sel.getFirstElement() == null) {
			return;
		}
		if (beckhoffObjects.getBeckhoffObjects().size() > 1) {
			int[] selectedIndexes = viewer.getTable().getSelectionIndices();
			// If any selected row is already at index 0, nothing moves at all.
			boolean toppestOnTop = false;
			for (int selIndex:selectedIndexes) {
				if (selIndex == 0) {
					toppestOnTop = true;
					break;
				}
			}			
			if (!toppestOnTop) {
				// Indices are handled in the order the table returns them; with ascending indices
				// 2 and 3, the node at 2 goes to 1 and then the node at 3 goes to 2, so both rise
				// together.
				for (int i = 0; i < selectedIndexes.length; i++) {
					BeckhoffObject bo = beckhoffObjects.getBeckhoffObjects().get(selectedIndexes[i]);
					// Rows without a node are not moved, and a node swapped into a node-less row
					// leaves that row empty.
					if (bo.getFoxNode() != null) {
						BeckhoffObject upBo = beckhoffObjects.getBeckhoffObjects().get(selectedIndexes[i]-1);
						FoxNode selectedNode = bo.getFoxNode();
						
						bo.setFoxNode(upBo.getFoxNode());
						upBo.setFoxNode(selectedNode);
						viewer.getTable().select(selectedIndexes[i]-1);
						viewer.getTable().deselect(selectedIndexes[i]);
					}
				}
				// Only the table order changes here; the new order reaches the node through
				// save().
				terminalsChanged = true;
				dirty.setDirty(true);
			}
		}
	}
	
	/**
	 * Mirror of up(): swaps each selected row's FoxNode with the row below.
	 */
	private void down(){
		IStructuredSelection sel = (IStructuredSelection)viewer.getSelection();
		if (sel.getFirstElement() == null) {
			return;
		}
		if (beckhoffObjects.getBeckhoffObjects().size() > 1) {
			int[] selectedIndexesNotReversed = viewer.getTable().getSelectionIndices();
			
			// Reversed so that, for ascending indices, the lowest row moves first; with rows 3 and
			// 4 selected, 4 goes to 5 before 3 goes to 4, and no node is swapped twice.
			int[] selectedIndexes = new int[selectedIndexesNotReversed.length];
			for (int i = 0; i < selectedIndexesNotReversed.length; i++) {
				selectedIndexes[selectedIndexesNotReversed.length-(i+1)] = selectedIndexesNotReversed[i];
			}
			
			// If any selected row is the last one, the whole move is skipped.
			boolean uppestOnBottom = false;
			for (int selIndex:selectedIndexes) {
				if (selIndex == beckhoffObjects.getBeckhoffObjects().size()-1) {
					uppestOnBottom = true;
					break;
				}
			}
			if (!uppestOnBottom) {
				for (int i = 0; i < selectedIndexes.length; i++) {
					BeckhoffObject bo = beckhoffObjects.getBeckhoffObjects().get(selectedIndexes[i]);
					if (bo.getFoxNode() != null) {
						BeckhoffObject downBo = beckhoffObjects.getBeckhoffObjects().get(selectedIndexes[i]+1);
						FoxNode selectedNode = bo.getFoxNode();
						
						bo.setFoxNode(downBo.getFoxNode());
						downBo.setFoxNode(selectedNode);
						viewer.getTable().select(selectedIndexes[i]+1);
						viewer.getTable().deselect(selectedIndexes[i]);
					}
				}
				terminalsChanged = true;
				dirty.setDirty(true);
			}
		}
	}
	
	/**
	 * Sends a delete request for each selected terminal; rows are cleared or removed only when the
	 * "nodeDeleted" event comes back.
	 */
	private void deleteSelected() {
		if (viewer == null) {
			return;
		}
		
		IStructuredSelection sel = (IStructuredSelection)viewer.getSelection();
		if (sel.getFirstElement() == null) {
			return;
		}
		
		for (Object object:sel.toArray()) {
			if (object instanceof BeckhoffObject) {
				BeckhoffObject bo = (BeckhoffObject)object;
				if (bo.getFoxNode() != null) {
					foxService.sendDeleteNode(bo.getFoxNode().getId());
				}
			}
		}		
	}
	
	/**
	 * Lets the user pick a terminal descriptor limited to the "fox.beckhoff.t" prefix and a count,
	 * then requests that many new terminals.
	 */
	private void add() {			
		NewFoxNodeWizard wizard = new NewFoxNodeWizard(foxService, commandService, handlerService, false, null, 0, null, "fox.beckhoff.t");
		MyWizardDialog dialog = new MyWizardDialog(Display.getCurrent().getActiveShell(), wizard);
		if (dialog.open() == Window.OK){
			FoxNodeDesc selFoxDesc = wizard.getSelectedFoxDesc();
			
			for (int i = 0; i < wizard.getNumbers(); i++) {
				boolean outDescExist = (foxService.getOutDesc(selFoxDesc.getId(), "IO") != null);
				boolean inDescExist = (foxService.getInDesc(selFoxDesc.getId(), "IO") != null);
				
				// Same slot search as the drop handler; example: rows at 0 and 1 with nodes and a
				// count of 2 give "[2] …" on "IO2" and "[3] …" on "IO3".
				int nextFreeId = 0;
				if (beckhoffObjects.getBeckhoffObjects().size() != 0) {
					if (beckhoffObjects.getOnlyScannedBeckhoffObjects().size() != 0) {
						int index = 0;
						for (BeckhoffObject bo : beckhoffObjects.getBeckhoffObjects()) {
							if (bo.getFoxNode() == null) {
								nextFreeId = index;
								
								break;
							}
							index++;
						}
					} else {
						nextFreeId = beckhoffObjects.getBeckhoffObjects().size();						
					}
				}
				
				nextFreeId += i;
				// The rows are not added here; they appear once the connection events for the new
				// nodes are handled.
				foxService.sendAddNode(selFoxDesc.getId(), getPartNode().getId(), "["+nextFreeId+"] "+selFoxDesc.getName(), null, null,
					(inDescExist) ? getPartNode().getId() : null,
				    (inDescExist) ? "IO"+nextFreeId : null,
				    (inDescExist) ? "IO" : null,
				    (outDescExist) ? getPartNode().getId() : null,
				    (outDescExist) ? "IO" : null,
				    (outDescExist) ? "IO"+nextFreeId : null);
			}
			
		}
	}
	
	/**
	 * Writes the IP address first, then saves the terminal list only when the rows are consistent;
	 * in either failure branch the editor stays dirty.
	 */
	@Persist
	public void save(MDirtyable dirty) {
		// The address is sent even when the terminal part below is refused.
		if (!isEthercatBKcoupler && 
				!ipAddressText.getText().equals(getPartNode().getPropertyValues().get("ipaddress"))) {			
			foxService.sendUpdateProperty("ipaddress", ipAddressText.getText(), getPartNode().getId());
		}
		
		// Refused when some rows have a scan code but no node, unless every row is like that.
		if (beckhoffObjects.getOnlyScannedBeckhoffObjects().size() > 0 && 
			beckhoffObjects.getOnlyScannedBeckhoffObjects().size() != beckhoffObjects.getBeckhoffObjects().size()) {
			
			MessageDialog.openWarning(viewer.getTable().getShell(), 
					"Warning in "+getMPart().getLabel()+"!", 
					"Terminal save not possible! Terminals are incomplete!");
			
		} else if (beckhoffObjects.errorsOccured()){
			MessageDialog.openError(viewer.getTable().getShell(), 
					"Error in "+getMPart().getLabel()+"!", 
					"Errors occured! Please check the terminals in the editors, if every terminal is on the correct place.");
		} else {
			if (beckhoffObjects.getBeckhoffObjects().size() > 0) {
				StringBuffer sb = new StringBuffer();
				
				List<FoxConnection> connsToDelete = new LinkedList<FoxConnection>();
				
				// Removes the coupler's connections whose coupler-side key is exactly "IO" before
				// the new config is sent.
				for (FoxConnection con:getPartNode().getInConns()) {
					if (con.getTargetInKey().equals("IO")) {
						connsToDelete.add(con);
					}
				}
				for (FoxConnection con:getPartNode().getOutConns()) {
					if (con.getSourceOutKey().equals("IO")) {
						connsToDelete.add(con);
					}
				}
				foxService.sendDeleteConnections(connsToDelete.toArray(new FoxConnection[0]));
				
				int index = 0;
				// The config lists node ids of rows that have a node, in row order, separated by
				// commas; empty rows are left out.
				for (BeckhoffObject bo : beckhoffObjects.getBeckhoffObjects()) {
					if (bo.getFoxNode() != null) {
						if (index > 0) {
							sb.append(",");
						}
						sb.append(""+(bo.getFoxNode().getId()));
						index++;
					}
				}
				String strConfig = sb.toString();
				
	
				foxService.sendUpdateProperty("config", strConfig, getPartNode().getId());			
				
				// index counts every row, so names follow row positions, and only rows whose scan
				// code is not negative are renamed.
				index = 0;
				for (BeckhoffObject bo : beckhoffObjects.getBeckhoffObjects()) {
					if (bo.getFoxNode() != null && bo.getScanned() >= 0) {
						// Compares only the second character; "[2] X" at index 2 is kept, while at
						// index 12 the single character never equals "12", so the node is renamed
						// on each save.
						if (bo.getFoxNode().getName().length() < 2 || !(""+bo.getFoxNode().getName().charAt(1)).equals(""+index)) {
							FoxNodeDesc desc = foxService.getFoxNodeDescById(bo.getFoxNode().getDescId());
							int iNameStart = -1;
							String oldName = bo.getFoxNode().getName();
							if (oldName != null) {
								// The old "[n] " prefix is cut off: "[0] Input" at index 1 becomes
								// "[1] Input"; a name without "]" is replaced by "[1] " plus the
								// descriptor name.
								iNameStart = oldName.indexOf("]");
							}
							String newName = null;
							if (iNameStart > 0) {
								if (oldName.length() > iNameStart+2) {
									newName = oldName.substring(iNameStart+2);
								}
								
							} else {
								newName = desc.getName();
							}
							foxService.sendRenameNode(bo.getFoxNode().getId(), "["+index+"] "+newName, bo.getFoxNode().getDesc());
						}
					}
					index++;
				}
			}
			// Reset only on this branch, which also lets later IP edits clear the dirty mark
			// again.
			terminalsChanged = false;
			dirty.setDirty(false);
		}
		
	}
	

	
	
	/**
	 * Enables delete, up and down when at least one selected row has a node; an empty selection
	 * returns early and leaves the buttons as they were.
	 */
	private void checkSelectedObject() {
		IStructuredSelection sel = (IStructuredSelection)viewer.getSelection();
		if (sel.getFirstElement() == null) {
			return;
		}
		
		boolean isOneOrMoreDeleteAble = false;
		for (Object object:sel.toArray()) {
			if (object instanceof BeckhoffObject) {
				BeckhoffObject bo = (BeckhoffObject)object;
				if (bo.getFoxNode() != null) {
					isOneOrMoreDeleteAble = true;
					break;
				}
			}
		}
		
		deleteButton.setEnabled(isOneOrMoreDeleteAble);
		upButton.setEnabled(isOneOrMoreDeleteAble);
		downButton.setEnabled(isOneOrMoreDeleteAble);
	}
	
	/**
	 * Renames the node of the first selected row through the shared rename dialog; rows without a
	 * node are ignored.
	 */
	private void rename() {
		IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
		if (selection != null && selection.getFirstElement() instanceof BeckhoffObject) {
			BeckhoffObject bo = (BeckhoffObject) selection.getFirstElement();
			if (bo.getFoxNode() != null) {
				RenameDlg dlg = new RenameDlg(Display.getCurrent().getActiveShell(), bo.getFoxNode());
			    if (dlg.open() == IDialogConstants.OK_ID) {
			        foxService.sendRenameNode (bo.getFoxNode().getId(), dlg.getName(), dlg.getDesc());			        	
			    }
			}
		}
	}

	/**
	 * Reveals the first selected row's node in the tree, used by double-click and the context
	 * menu.
	 */
	private void jump() {
		IStructuredSelection thisSelection = (IStructuredSelection) viewer.getSelection();		
		
		if(thisSelection != null){
			Object sel = thisSelection.getFirstElement();		
			if(sel instanceof BeckhoffObject){				
				BeckhoffObject beckhoffObject = (BeckhoffObject)sel;
				if (beckhoffObject.getFoxNode() != null) {
					foxService.revealFoxNodeInTree(beckhoffObject.getFoxNode().getId());
				}
			}
		}	
	}
	

	/**
	 * Context-menu action that delegates to rename().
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
	 * Context-menu action that delegates to jump().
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
	
	
	@Inject
	@Optional
	private void getNotifiedNodeAdded (@UIEventTopic("nodeAdded") FoxNode newNode) {	
	}

	/**
	 * The event text is "nodeId" or "nodeId;key"; only this coupler's id with no key or the key
	 * "config" is handled.
	 */
	@Inject
	@Optional
	private void getNotifiedDescsVals (@UIEventTopic("updateVals") String data) {
		
		String[] splitedData = data.split(";");

		if (splitedData.length == 1 || splitedData[1].equals("config")) {
			if (splitedData[0].equals(getPartNode().getId())) {
				// The output "config" holds the scanned codes as comma-separated integers;
				// Integer.parseInt throws NumberFormatException for any other entry.
				Object o = getPartNode().getOutputValues().get("config");
				if (o != null && o instanceof String) {					
					if (((String)o).length() > 0) {
						String[] terminals = ((String)o).split(",");
						if (terminals != null) {							
							beckhoffObjects.changeScalResults(terminals.length);
							if (terminals.length > 0) {
								int pos = 0;
								if (getPartNode() != null) {
									List<FoxNode> nodes = new ArrayList<FoxNode>();
									boolean found = true;
									
									List<FoxConnection> inConns = getPartNode().getInConns();
									List<FoxConnection> outConns = getPartNode().getOutConns();
									
									// Collects connected nodes at "IO0", "IO1" and so on until a
									// position has no connection in either direction; with links
									// at IO0, IO1 and IO3 only two nodes are found.
									while (found) {
										found = false;
										
										for (FoxConnection iC : inConns) {
											if (("IO"+pos).equals(iC.getTargetInKey())) {
												FoxNode node = foxService.getFoxNodeById(iC.getSourceId());
												nodes.add(node);
												
												found = true;
												break;										
											}
										}
										if (!found) {
											for (FoxConnection oC : outConns) {
												if (("IO"+pos).equals(oC.getSourceOutKey())) {
													FoxNode node = foxService.getFoxNodeById(oC.getTargetId());
													found = true;
													
													nodes.add(node);
													
													break;										
												}
											}
										}
										pos++;
									}
									
									// An empty model is rebuilt by pairing codes and nodes by
									// position: three codes and two nodes give two full rows and
									// one scan-only row.
									if (beckhoffObjects.getBeckhoffObjects().size() == 0) {
										List<BeckhoffObject> beckhoffObjects = new LinkedList<BeckhoffObject>();
										int index = 0;
										for (String terminal : terminals) {
											FoxNode beckhoffObjectNode = null;								
											if (nodes.size() > index) {
												beckhoffObjectNode = nodes.get(index);
											}
											
											BeckhoffObject beckhoffObject = new BeckhoffObject(beckhoffObjectNode);
											beckhoffObject.setScanned(Integer.parseInt(terminal));
											beckhoffObjects.add(beckhoffObject);
											
											index++;
										}
										
										// Nodes beyond the last scanned code still get rows,
										// without a scan code.
										if (nodes.size() > terminals.length) {
											for (; index < nodes.size(); index++) {
												BeckhoffObject beckhoffObject = new BeckhoffObject(nodes.get(index));
												beckhoffObjects.add(beckhoffObject);
											}								
										}
										// Replacing the whole list through the setter updates the
										// bound table in one step.
										this.beckhoffObjects.setBeckhoffObjects(beckhoffObjects);
										
									} else {
										// Existing rows keep their nodes and only receive new
										// codes; extra codes become new rows that take the node at
										// that position when one was found.
										int index = 0;
										for (String terminal : terminals) {
											if (index < this.beckhoffObjects.getBeckhoffObjects().size()) {
												BeckhoffObject object = this.beckhoffObjects.getBeckhoffObjects().get(index);
												object.setScanned(Integer.parseInt(terminal));
											} else {
												FoxNode beckhoffObjectNode = null;								
												if (nodes.size() > index) {
													beckhoffObjectNode = nodes.get(index);
												}
												
												BeckhoffObject beckhoffObject = new BeckhoffObject(beckhoffObjectNode);
												beckhoffObject.setScanned(Integer.parseInt(terminal));
												this.beckhoffObjects.addBeckhoffObject(beckhoffObject);
											}							
											index++;
										}
										
										// When more nodes were found than codes, rows past the
										// last code get -1, which also keeps save() from renaming
										// them.
										if (nodes.size() > terminals.length) {
											for (; index < this.beckhoffObjects.getBeckhoffObjects().size(); index++) {
												this.beckhoffObjects.getBeckhoffObjects().get(index).setScanned(-1);
											}								
										}
									}
								}
							}
						}
					}
				}		
			}
		}
		// Runs for every "updateVals" event, so the create button tracks the current scan-only
		// rows.
		fixButton.setEnabled (beckhoffObjects.getOnlyScannedBeckhoffObjects().size() > 0);
	}

	
	@Inject
	@Optional
	public void getNotifiedDescs (@UIEventTopic("nodeDeleted") String nodeId) {
		BeckhoffObject deleteBO = null;
		for (BeckhoffObject beckhoffObj : beckhoffObjects.getBeckhoffObjects()) {
			if (beckhoffObj.getFoxNode() != null) {		
				if (beckhoffObj.getFoxNode().getId().equals(nodeId) ||
					foxService.isChildOfDeletedNode(nodeId, beckhoffObj.getFoxNode())) {
					
					// A row with a positive scan code keeps its place and becomes scan-only; other
					// matching rows are removed.
					if (beckhoffObj.getScanned() > 0) {
						beckhoffObj.setFoxNode(null);
						terminalsChanged = true;
						dirty.setDirty(true);
					} else {						
						// Holds one row; when several rows match, the last one found is removed.
						deleteBO = beckhoffObj;
					}
				}
			}
		}
				
		if (deleteBO != null) {
			// Removed after the loop so the list is not changed while it is iterated.
			beckhoffObjects.removeBeckhoffObject(deleteBO);
			checkSelectedObject();
			terminalsChanged = true;
			dirty.setDirty(true);
		}
		
		fixButton.setEnabled (beckhoffObjects.getOnlyScannedBeckhoffObjects().size() > 0);
	}
	@Inject
	@Optional
	public void getNotifiedNodeRenamed (@UIEventTopic("nodeRenamed") FoxNode renamedNode) {
		for (BeckhoffObject bo: beckhoffObjects.getBeckhoffObjects()) {
			if (bo.getFoxNode() != null && bo.getFoxNode().getId().equals(renamedNode.getId())) {
				viewer.refresh(bo);
			}
		}
	}
	
	@Inject
	@Optional
	private void getNotifiedConnectionChanged(@UIEventTopic("connChanged") FoxNode changedNode) {
		// Only nodes with the terminal descriptor prefix are candidates for a new row.
		if (changedNode != null && changedNode.getDescId().startsWith("fox.beckhoff.t")) {			
			boolean connectionExist = false;
			for (FoxConnection con:changedNode.getOutConns()) {
				if (con.getTargetId().equals(getPartNode().getId())) {
					if (con.getTargetInKey().startsWith("IO")) {
						connectionExist = true;
						break;
					}
				}
			}
			if (!connectionExist) {
				for (FoxConnection con:changedNode.getInConns()) {
					if (con.getSourceId().equals(getPartNode().getId())) {
						if (con.getSourceOutKey().startsWith("IO")) {
							connectionExist = true;
							break;
						}
					}
				}				
			}
			if (connectionExist) {
				boolean alreadyInList = false;
				for (BeckhoffObject bo :beckhoffObjects.getBeckhoffObjects()) {
					if (bo.getFoxNode() != null) {
						if (bo.getFoxNode().getId().equals(changedNode.getId())) {
							alreadyInList = true;								
						}
					}
				}
				if (!alreadyInList) {
					boolean created = false;
					// A new terminal fills the first row without a node, which lets drops and adds
					// land on scan-only rows; otherwise it gets a new row at the end.
					for (BeckhoffObject bo :beckhoffObjects.getBeckhoffObjects()) {
						if (bo.getFoxNode() == null) {
							created = true;
							bo.setFoxNode(changedNode);
							checkSelectedObject();
							break;
						}
					}
					if (!created) {
						BeckhoffObject bo = new BeckhoffObject(changedNode);
						beckhoffObjects.addBeckhoffObject(bo);
						checkSelectedObject();
					}
					terminalsChanged = true;
					dirty.setDirty(true);
					fixButton.setEnabled (beckhoffObjects.getOnlyScannedBeckhoffObjects().size() > 0);
				}
			}			
		}
		// Runs for any changed node: a listed terminal needs a terminal "IO" to coupler "IO…" link
		// or the reverse, and without one a delete request is sent for it.
		for (BeckhoffObject bo :beckhoffObjects.getBeckhoffObjects()) {
			if (changedNode != null && bo.getFoxNode() != null && bo.getFoxNode().getId().equals(changedNode.getId())) {				
				boolean connectedWithCoupler = false;
				for (FoxConnection con:changedNode.getOutConns()) {
					if (con.getTargetId().equals(getPartNode().getId())) {
						if (con.getSourceOutKey().equals("IO") &&
							con.getTargetInKey().startsWith("IO")) {
							
							connectedWithCoupler = true;
							break;
						}
					}
				}
				if (!connectedWithCoupler) {
					for (FoxConnection con:changedNode.getInConns()) {
						if (con.getSourceId().equals(getPartNode().getId())) {
							if (con.getTargetInKey().equals("IO") && con.getSourceOutKey().startsWith("IO") ) {
								
								connectedWithCoupler = true;
								break;
							}
						}
					}				
				}
				if (!connectedWithCoupler) {
					foxService.sendDeleteNode(bo.getFoxNode().getId());
				}
			}
		}
		
	}
	
	
	@Inject
	@Optional
	private void getNotifiedProperty(@UIEventTopic("updateProperty") String data) {
		if (data != null) {		
			String[] datas = data.split(";");
			if (datas.length > 1 && datas[0].equals(getPartNode().getId())) {
				if (datas[1].equals("ipaddress")) {
					// Setting the text fires the modify listener, which compares it with the
					// stored value and clears the dirty flag again, unless terminal changes are
					// unsaved.
					ipAddressText.setText(""+getPartNode().getPropertyValues().get("ipaddress"));	
					scanButton.setEnabled(ipAddressText.getText().length() > 0);
				} else if (datas[1].equals("config")) {					
					// After a "config" update, each row's terminal is rewired so its coupler-side
					// key is "IO" plus its row index, counting empty rows too.
					List<FoxConnection> connsToDelete = new LinkedList<FoxConnection>();
					int index = 0;
					for (BeckhoffObject bo : beckhoffObjects.getBeckhoffObjects()) {
						if (bo.getFoxNode() != null) {
							for (FoxConnection con:bo.getFoxNode().getOutConns()) {
								if (con.getTargetId().equals(getPartNode().getId())) {
									if (con.getSourceOutKey().equals("IO") &&
										!con.getTargetInKey().endsWith(""+index)) {
										
										connsToDelete.add(con);										
										// The new connection is requested before the old one, and
										// all old ones are deleted together after the loop.
										foxService.sendAddConnection (con.getSourceId(), con.getSourceOutKey(), 
												getPartNode().getId(), "IO"+index);
									}
								}
							}
							for (FoxConnection con:bo.getFoxNode().getInConns()) {
								if (con.getSourceId().equals(getPartNode().getId())) {
									if (con.getTargetInKey().equals("IO") && 
											!con.getSourceOutKey().endsWith(""+index)) {
										
										connsToDelete.add(con);											
										foxService.sendAddConnection ( getPartNode().getId(), "IO"+index,
												con.getTargetId(), "IO");
									}
								}					
							}				
						}
						index++;
					}
				
					foxService.sendDeleteConnections(connsToDelete.toArray(new FoxConnection[0]));
				}
			}
		}
	}

	@PreDestroy
	@Override
	public void dispose() {		
		
	}

	@Override
	@Focus
	public void setFocus() {
		// Puts the cursor in the IP field while a non-EtherCAT coupler has no address; otherwise
		// focuses the table.
		if (!isEthercatBKcoupler &&
			ipAddressText.getText().trim().equals("")) {
			
			ipAddressText.setFocus();
		} else {
			viewer.getTable().setFocus();
		}
	}

}
