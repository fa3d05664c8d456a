/*
 * Edits a sequence node as an ordered list of step separators, pauses and command rows, and stores
 * it as the node's "data" property plus its outgoing connections. createControls builds the
 * toolbar, the table viewer, cell editing and drop support, then calls createTableModel.
 * createTableModel parses "data" and attaches each outgoing connection whose source key is
 * "step_total" (step number, then cumulative pause time). Every edit changes the shared seqObjects
 * list, re-sets it as viewer input and marks the part dirty. save calls writeSeqData, which
 * deletes all outgoing connections, rebuilds the string and re-adds one connection per command
 * row.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.Common;
import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.cmds.FoxCmdCategory;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;
import com.cydalia.foxcfgr.dialogs.TimeDlg;
import com.cydalia.foxcfgr.editors.sequence.SelectCmdDlg;
import com.cydalia.foxcfgr.editors.sequence.SeqContentProvider;
import com.cydalia.foxcfgr.editors.sequence.SeqLabelProvider;
import com.cydalia.foxcfgr.editors.sequence.SeqNodeObject;
import com.cydalia.foxcfgr.editors.sequence.SeqObject;
import com.cydalia.foxcfgr.editors.sequence.SeqPauseObject;
import com.cydalia.foxcfgr.editors.sequence.SeqStepObject;
import com.cydalia.foxcfgr.models.AbstractModelObject;
import com.cydalia.foxcfgr.ui.ButtonBorder;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class SequenceEditorPart extends AbstractEditor {

	private Table table;
	private Text textResetTime;
	/**
	 * Single model list and also the viewer input. Order carries the meaning: a step row starts a
	 * new step and resets the time to 0, a pause row adds to the running time, and a node row
	 * fires at the current step and running time.
	 */
	private List<SeqObject> seqObjects=new ArrayList<SeqObject>();
	private TableViewer viewer;
	private TableColumn tblclmnObject;
	private TableColumn tblclmnAction;

	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		this.setMPart(part);

		parent.setLayout(new GridLayout(9, false));
		
		Label sequenceLabel = new Label(parent, SWT.NONE);
		sequenceLabel.setText(Loc.get("sequence")+" : ");
		sequenceLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
		
		Label lblResetTime = new Label(parent, SWT.NONE);
		lblResetTime.setLayoutData(new GridData(GridData.END, GridData.END, false, false));
		lblResetTime.setText(Loc.get("reset_time")+" (0 = "+Loc.get("no_reset")+")");
		
		textResetTime = new Text(parent, SWT.BORDER);
		GridData restTimeTextGD = new GridData(GridData.END, GridData.END, false, false);
		restTimeTextGD.minimumWidth=100;
		textResetTime.setLayoutData(restTimeTextGD);
		// Shows the stored "resettime" value, or an empty field if the property is absent.
		textResetTime.setText(getPartNode().getPropertyValues().get("resettime")==null?"":getPartNode().getPropertyValues().get("resettime")+"");
		textResetTime.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				Text txt = (Text)e.getSource();
				// Each edit that parses as an int is sent to the service at once, before save;
				// text such as "" or "12a" is ignored, so clearing the field sends nothing.
				try {
					int resTime = Integer.parseInt(txt.getText());
					foxService.sendUpdateProperty("resettime", String.valueOf(resTime), getPartNode().getId());
					dirty.setDirty(true);
				}catch (NumberFormatException e1){
					
				}
			}
		});
		ImageButton upButton = new ImageButton(parent, "Up", Loc.get("up"));
		
		upButton.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDown(MouseEvent e) {
				up();
				super.mouseDown(e);
			}
		});
		// Up, down and delete start disabled and are enabled by the selection listener below once
		// a row is selected.
		upButton.setEnabled(false);
		
		ImageButton downButton = new ImageButton(parent, "Down", Loc.get("down"));
		
		downButton.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDown(MouseEvent e) {
				down();
				super.mouseDown(e);
			}
		});
		
		downButton.setEnabled(false);
		
		ImageButton deleteButton = new ImageButton(parent, "Delete", Loc.get("delete")); 
		
		deleteButton.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDown(MouseEvent e) {
				delete();
				super.mouseDown(e);
			}
		});
		deleteButton.setEnabled(false);

		ButtonBorder.setButtonBorder(parent);
		
		ImageButton stepButton = new ImageButton(parent, "Step", Loc.get("step"));
		
		stepButton.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDown(MouseEvent e) {
				step();
				super.mouseDown(e);
			}
		});
		
		ImageButton pauseButton = new ImageButton(parent, "Pause", Loc.get("pause")); 
		
		pauseButton.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDown(MouseEvent e) {
				pause();
				super.mouseDown(e);
			}
		});
		
		// MULTI selection matters only for delete, which removes every selected row; up, down,
		// step and pause act on the first selected row only.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		table = viewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		// Spans all 9 grid columns so the table fills the row below the toolbar.
		table.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,9,1));
		
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection)event.getSelection();
				if (sel.getFirstElement()==null){
					upButton.setEnabled(false);
					downButton.setEnabled(false);
					deleteButton.setEnabled(false);
				}
				else{
					upButton.setEnabled(true);
					downButton.setEnabled(true);
					deleteButton.setEnabled(true);
				}				
			}
		});
		
		upButton.setKeyListener(new KeyListener(viewer, false, KeyListener.STANDARD_UP) {
			@Override
			public void keyPressed() {
				up();				
			}
		});
		
		downButton.setKeyListener(new KeyListener(viewer, false, KeyListener.STANDARD_DOWN) {
			@Override
			public void keyPressed() {
				down();				
			}
		});
		
		deleteButton.setKeyListener(new KeyListener(viewer, false, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				delete();
			}
		});
		
		// Ctrl+T inserts a step row and Ctrl+P a pause row; the listeners are bound to the viewer.
		stepButton.setKeyListener(new KeyListener(viewer, false, SWT.CTRL, 't'){
			@Override
			public void keyPressed() {
				step();
			}
		});
		
		pauseButton.setKeyListener(new KeyListener(viewer, false, SWT.CTRL, 'p'){
			@Override
			public void keyPressed() {
				pause();
			}
		});

		UIUtils.createMenu(viewer, getRenameAction(), getJumpAction());
		
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				jump();
			}
		});
		
		@SuppressWarnings("unused")
		KeyListener kl_rename = new KeyListener(viewer, true, SWT.F2){
			@Override
			public void keyPressed() {
				rename();				
			}
		};
		
		TableViewerColumn tableViewerColumnObject = new TableViewerColumn(viewer, SWT.NONE);
		tblclmnObject = tableViewerColumnObject.getColumn();
		tblclmnObject.setWidth(100);
		tblclmnObject.setText(Loc.get("object"));

		TableViewerColumn tableViewerColumnAction = new TableViewerColumn(viewer, SWT.NONE);
		tblclmnAction = tableViewerColumnAction.getColumn();
		tblclmnAction.setWidth(100);
		tblclmnAction.setText(Loc.get("action"));
		
		viewer.setLabelProvider(new SeqLabelProvider(foxService));
		viewer.setContentProvider(new SeqContentProvider());
		UIUtils.autoResizeColumns(table, tblclmnAction, tblclmnObject);
		
		// Drops carry plain text, which DropListener.drop reads as a ';'-separated list of node
		// ids.
		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
		viewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, new DropListener(viewer));
		
		// Only the action column is editable. A pause row opens a TimeDlg whose result is passed
		// on as a string, and a node row opens a SelectCmdDlg whose result is a FoxCmdEntry; a
		// null result from openDialogBox means the dialog was cancelled.
		tableViewerColumnAction.setEditingSupport(new EditingSupport(viewer) {
			@Override
			protected CellEditor getCellEditor(final Object element) {
				if (element instanceof SeqPauseObject){
					return new DialogCellEditor(viewer.getTable()){ 
						@Override 
						protected Object openDialogBox(Control cellEditorWindow) {
							SeqPauseObject seqPauseObject = (SeqPauseObject)element;
							TimeDlg timeDlg = new TimeDlg(viewer.getTable().getShell(), seqPauseObject.getPause(), true);
							if (timeDlg.open()==Dialog.OK){
								return ""+timeDlg.getTime();
							}
							else{
								return null;
							}
						}
					}; 
				}
				else{
					return new DialogCellEditor(viewer.getTable()){ 
						@Override 
						protected Object openDialogBox(Control cellEditorWindow) {
							SeqNodeObject so = (SeqNodeObject)element;
							SelectCmdDlg dlg = new SelectCmdDlg(cellEditorWindow.getShell(), so.node, so.cmdEntry, foxService);
							if (dlg.open()==Dialog.OK){
								return dlg.getCmdEntry();
							}
							return null;
						}
					}; 
				}	
			}

			@Override
			protected boolean canEdit(Object element) {
				// Step rows cannot be edited.
				if (element instanceof SeqPauseObject || element instanceof SeqNodeObject){
					return true;
				}
				else{
					return false;
				}
			}

			@Override
			protected Object getValue(Object element) {
				if (element instanceof SeqPauseObject){
					SeqPauseObject so = (SeqPauseObject)element;
					return ""+so.getPause();
				}
				else{
					SeqLabelProvider lp = (SeqLabelProvider)viewer.getLabelProvider();
					// A node row's current value is the label provider's text for column 1, the
					// same text the table shows.
					return lp.getColumnText(element, 1);
				}
			}		

			@Override
			protected void setValue(Object element, Object value) {
				
				if (element instanceof SeqPauseObject){
					try{
						// The value is the string from the time dialog; if it does not parse, the
						// pause stays unchanged and nothing is marked dirty.
						long pause = Long.parseLong(value.toString());
						SeqPauseObject so = (SeqPauseObject)element;
						so.setPause(pause);
						viewer.setInput(seqObjects);
						dirty.setDirty(true);
					}
					catch (NumberFormatException e){

					}				
				}
				else if (element instanceof SeqNodeObject){
					SeqNodeObject so = (SeqNodeObject)element;
					System.out.println("SETVALUE:"+value);
					// Replaces the row's entry, key and name. The connection itself changes only
					// on save, when writeSeqData rebuilds every connection from the rows.
					if (value instanceof FoxCmdEntry){
						so.cmdEntry = (FoxCmdEntry)value;
						so.key = so.cmdEntry.getKey();
						so.setName(so.cmdEntry.getName());
						dirty.setDirty(true); //more to write into seqdata
						viewer.refresh();
					}
				}
			}			
		});
		
		// Runs last because setInput needs the content and label providers set above.
		createTableModel();		
	}

	/**
	 * Rebuilds seqObjects from "data": steps are split on ';' (limit -1 keeps trailing empty
	 * steps), and pause values in milliseconds on ','. For example, "0,500;0" gives the rows of
	 * connection 1_0, then Pause 500, then those of 1_500, a Step row, then those of 2_0. An empty
	 * step yields [""], which fails parseInt and is only logged.
	 */
	private void createTableModel() {
		seqObjects.clear();
		String seqData = (String) getPartNode().getPropertyValues().get("data");
		if (seqData != null){
			int iStep = 1;
			String[] steps = seqData.split(";", -1);
			if (steps!=null && steps.length>0){
				for (String step:steps){
					// Every step after the first gets a separator row, matching the ';' that
					// writeSeqData emits.
					if (iStep>1){
						SeqStepObject so = new SeqStepObject();
						so.setName("Step");
						seqObjects.add(so);
					}
					String[] pauses = step.split(",");
					if (pauses!=null && pauses.length>0){
						int iTotal=0;
						for (String pause: pauses){
							try{
								int iPause = Integer.parseInt(pause);
								iTotal+=iPause;
								// A zero pause creates no row; it only marks a time at which
								// connections are looked up.
								if (iPause != 0){
									SeqPauseObject so = new SeqPauseObject();
									so.setName("Pause");
									so.setPause(iPause);
									seqObjects.add(so);
								}
								
								//find connection
								List<FoxConnection> fcs = getPartNode().getOutConns();
								if (fcs != null){
									for (FoxConnection fc:fcs){
										// Matching is by exact "step_total" text. If a total is
										// reached twice in one step (e.g. "0,0"), that key's
										// connections are listed twice.
										if (fc.getSourceOutKey().equals(iStep+"_"+iTotal)){
											SeqNodeObject so = new SeqNodeObject();											
											FoxNode target = foxService.getFoxNodeById(fc.getTargetId());
											so.node = target;
											so.key = fc.getTargetInKey();
											so.cmdEntry = createCmdEntry(target, so.key, fc.getTargetSubKey());
											// A connection whose command key is not found in the
											// target's input model gets no row. Because
											// writeSeqData deletes all outgoing connections first,
											// such a connection is not re-created on the next
											// save.
											if (so.cmdEntry == null){
												System.out.println("Command not found:"+so.key);
												continue;
											}
											so.setName(so.cmdEntry.getName());
											seqObjects.add(so);
										}
									}
								}
							}
							catch(NumberFormatException e){
								System.out.println("Pause could not be parsed:"+pause);
							}
						}
					}
					iStep++;
				}
			}		
		}				
		viewer.setInput(seqObjects);
	}

	/**
	 * Inverse of createTableModel. Trace [Node A, Pause 500, Node B, Step, Node C]: A at total 0
	 * appends "0" and connects with key 1_0; the pause appends ",500" and total becomes 500; B
	 * connects with 1_500; Step appends ";", moves to step 2 and resets the total; C appends "0"
	 * and connects with 2_0. The result "0,500;0" parses back into the same rows.
	 */
	private void writeSeqData() {
		// delete all old connections
		List<FoxConnection> toDelete = getPartNode().getOutConns();
		if (toDelete != null){
			// All outgoing connections are removed up front, so the node rows below are the only
			// source of this node's connections after save.
			this.foxService.sendDeleteConnections(toDelete.toArray(new FoxConnection[0]));
		}
		
		StringBuffer sb = new StringBuffer();
		
		int step = 1;
		int total = 0;
		// has0 records that an implicit "0" was written for node rows at the start of the current
		// step, so a following positive pause needs a leading comma.
		boolean has0=false;
		boolean firstPause=true;
		for (SeqObject so:seqObjects){
			if (so instanceof SeqStepObject){
				sb.append(";");
				step++;
				total = 0;
				has0 = false;
			}
			else if (so instanceof SeqPauseObject){
				SeqPauseObject po = (SeqPauseObject)so;
				if (po.getPause()>0 && has0){
					sb.append(",");
					firstPause=false;
				}
				else{
					// Outside that case, a comma precedes every pause value except the very first
					// one in the string.
					if (firstPause){		
						firstPause=false;						
					}else{
						sb.append(",");
					}						
				}
				
				sb.append(po.getPause());
				
				total+=po.getPause();
			}
			else if (so instanceof SeqNodeObject){
				// Node rows before any pause need a "0" entry so createTableModel reaches total 0
				// and finds their connections.
				if (total==0 && !has0){
					sb.append("0");
					has0=true;
				}
				SeqNodeObject no = (SeqNodeObject)so;
				System.out.println("no:"+no.key);
				String sub = createSubKey(no.cmdEntry);
				System.out.println("subKey created:"+sub);
				// The source key uses the same step and running total that createTableModel
				// rebuilds from the string.
				this.foxService.sendAddConnection(getPartNode().getId(), step+"_"+total, null, null, no.node.getId(), no.key, sub, null);
			}
		}
		
		// The data string is sent after all connections have been re-added.
		this.foxService.sendUpdateProperty("data", sb.toString(), getPartNode().getId());
	}	

	/**
	 * Accepts every drop: validateDrop and performDrop always return true. The rows are actually
	 * inserted in drop, after the adapter's own handling.
	 */
	private class DropListener extends ViewerDropAdapter {
		protected DropListener(Viewer viewer) {
			super(viewer);
		}
		
		@Override
		public void drop(DropTargetEvent event) {
			// Location and target row are taken from the event before super.drop runs.
			int location = this.determineLocation(event);
			System.out.println("event:"+event+", determineTarget:"+this.determineTarget(event));
			Object o = this.determineTarget(event);
			String translatedLocation = "";

			switch (location) {
			case LOCATION_BEFORE:
				translatedLocation = "Dropped before the target ";
				break;
			case LOCATION_AFTER:
				translatedLocation = "Dropped after the target ";
				break;
			case LOCATION_ON:
				translatedLocation = "Dropped on the target ";
				break;
			case LOCATION_NONE:
				translatedLocation = "Dropped into nothing ";
				break;
			}

			Object source = event.getSource();
			System.out.println("source: " + source+", class"+source.getClass());
			System.out.println("data: " + event.data + ", class:"+(event.data != null ? event.data.getClass() : null));
			System.out.println("target: " + o);			
			System.out.println(translatedLocation);

			// The adapter's own drop handling runs first; the text data is then read and inserted
			// here.
			super.drop(event);
			if (event.data != null && event.data instanceof String){
				String[] ids = ((String)event.data).split(";");
				if (ids != null){
					FoxCmdEntry cmdEntry = null;
					int offset = 0;
					Map<String, String> descKeys= new HashMap<String, String>();
					Map<String, FoxCmdEntry> descFoxCmdEntry = new HashMap<String, FoxCmdEntry>();
					for (int i=0; i<ids.length; i++){
						// numOfSame counts later dropped ids whose node has the same descId and is
						// passed to the dialog; ids with no known node are skipped.
						int numOfSame = 0;
						FoxNode fn = foxService.getFoxNodeById(ids[i]);
						if (fn == null){
							continue;
						}
						String descId = fn.getDescId();
						for (int j=i+1; j<ids.length; j++){
							FoxNode other = foxService.getFoxNodeById(ids[j]);
							String compId = other == null ? null : other.getDescId();
							if (descId.equals(compId)){
								numOfSame++;
							}
						}
						if (fn != null){
							// Once a descId has been stored through the dialog's "use same"
							// option, later nodes with it get the same key without a dialog and
							// share the same FoxCmdEntry instance.
							if (descKeys.get(descId)!=null){
								SeqNodeObject so = new SeqNodeObject();
								so.node = fn;
								so.key = descKeys.get(descId);
								so.setName(descFoxCmdEntry.get(descId).getName());
								so.cmdEntry = descFoxCmdEntry.get(descId);
								// offset keeps dropped order for LOCATION_AFTER. With the target
								// at 2 and A, B dropped, A goes to 3, offset becomes 1, and B goes
								// to 4. Before or on the target, the target's own index grows with
								// each insertion, so A lands at 2 and B at 3 without an offset.
								// With no target, rows are appended.
								int index = seqObjects.indexOf(o)+offset;
								if (location == LOCATION_BEFORE || location == LOCATION_ON){
									seqObjects.add(index, so);
								}
								else if (location == LOCATION_AFTER){
									seqObjects.add(index+1, so);
									offset++;
								}
								else if (location == LOCATION_NONE){
									seqObjects.add(seqObjects.size(), so);
								}								
							}
							else{
								// The entry chosen in the previous dialog of this drop is handed
								// to the next dialog, and null is handed to the first one.
								SelectCmdDlg dlg = new SelectCmdDlg(null, fn, cmdEntry, foxService);
								dlg.setNumOfSameDesc(numOfSame);
								if (dlg.open() == Dialog.OK){
									cmdEntry = dlg.getCmdEntry();
									SeqNodeObject so = new SeqNodeObject();
									so.node = fn;
									so.key = cmdEntry.getKey();
									so.setName(cmdEntry.getName());
									so.cmdEntry = cmdEntry;
									System.out.println("SUBKEY:"+createSubKey(so.cmdEntry));
									int index = seqObjects.indexOf(o)+offset;
									if (location == LOCATION_BEFORE || location == LOCATION_ON){
										seqObjects.add(index, so);
									}
									else if (location == LOCATION_AFTER){
										seqObjects.add(index+1, so);
										offset++;
									}
									else if (location == LOCATION_NONE){
										seqObjects.add(seqObjects.size(), so);
									}									
									if (dlg.isUseSame()){
										descKeys.put(descId, so.key);
										descFoxCmdEntry.put(descId, so.cmdEntry);
									}
									dirty.setDirty(true);
								}
								else{
									// Cancelling a dialog stops the remaining ids, but rows
									// already inserted by this drop stay.
									break;
								}
							}																				
						}
					}
					viewer.setInput(seqObjects);
				}				
			}			
		}
		
		@Override
		public boolean performDrop(Object data) {
			System.out.println("PerformDrop called:"+data);			
			return true;
		}
		
		@Override
		public boolean validateDrop(Object target, int operation, TransferData transferType) {
			return true;
		}
		
	}
	
	/**
	 * Looks up the entry with this key in every FoxCmdCategory of the node's input model. Break
	 * leaves only the inner loop, so a later category with the same key wins. The match is copied,
	 * then the decoded sub key values are applied: key "#" sets the main value, and any other key
	 * sets the value of the more entry with that key. Returns null if no category has the key.
	 */
	private FoxCmdEntry createCmdEntry(FoxNode node, String key, String subKey){
		FoxCmdEntry entry = null;
		List<AbstractModelObject> objs = foxService.createInputModel(node);
		if (objs != null){
			for (AbstractModelObject obj: objs){
				if (obj instanceof FoxCmdCategory){
					FoxCmdCategory cats = (FoxCmdCategory)obj;
					if (cats.getCmdObjects()!=null){						
						for (FoxCmdEntry e: cats.getCmdObjects()){
							if (e.getKey().equals(key)){
								entry = createValueModel(e);
								break;
							}
						}
					}
				}
			}
		}
		//set values in entry
		if (entry!=null){
			Map<String, String>values = FoxUtils.decodeSubKey(subKey);
			if (values != null){
				Set<String> keys = values.keySet();
				for (String k:keys){
					String val = values.get(k);
					if ("#".equals(k)){
						entry.setValue(val);
					}
					else{
						//set it in a more entry
						if (entry.getMoreEntries()!=null){
							for (FoxCmdEntry xe: entry.getMoreEntries()){
								if (xe.getKey().equals(k)){
									xe.setValue(val);
									break;
								}
							}
						}
					}
				}
			}
			return entry;
		}	
		else{
			return null;
		}
	}
	
	/**
	 * Copies the entry and each of its more entries one level deep, so setting values on the
	 * result leaves the input model's entries untouched.
	 */
	private FoxCmdEntry createValueModel(FoxCmdEntry selected) {
		if (selected != null){
			FoxCmdEntry e = this.createCopyOf(selected);		
			if (selected.getMoreEntries() != null && !selected.getMoreEntries().isEmpty()){
				List<FoxCmdEntry> entries = new ArrayList<FoxCmdEntry>();
				for (FoxCmdEntry entry: selected.getMoreEntries()){
					FoxCmdEntry copy = this.createCopyOf(entry);
					entries.add(copy);
				}
				e.setMoreEntries(entries);
			}			
			return e;
		}
		else{
			return null;
		}
		
	}
	
	/**
	 * Copies the descriptive fields only: the value and the more entries are not copied.
	 */
	private FoxCmdEntry createCopyOf(FoxCmdEntry e) {
		FoxCmdEntry copy = new FoxCmdEntry();
		copy.setEnumeration(e.getEnumeration());
		copy.setKey(e.getKey());
		copy.setName(e.getName());
		copy.setDesc(e.getDesc());
		copy.setUnit(e.getUnit());
		copy.setSubEntry(e.isSubEntry());
		copy.setType(e.getType());						
		return copy;
	}
	
	/**
	 * Builds the sub key stored on a connection. The main value is written as ":value", and each
	 * more entry that has a value as "key:value", separated by commas. For example, main value 5
	 * and a more entry "d" with 10 give ":5,d:10". Quoting of the more entries follows the main
	 * entry's type, and with no values the result is "".
	 */
	private String createSubKey(FoxCmdEntry cmdEntry) {
		StringBuilder sb = new StringBuilder();
		
		boolean isFirst = true;
		
		if (cmdEntry.getValue() != null){
			sb.append(":");			
			if (cmdEntry.getType() == Common.TYPE_STRING){
				sb.append("\"");
			}
			sb.append(cmdEntry.getValue());
			if (cmdEntry.getType() == Common.TYPE_STRING){
				sb.append("\"");
			}
			isFirst = false;
		}

		
		if (cmdEntry.getMoreEntries()!=null){
			for (FoxCmdEntry e: cmdEntry.getMoreEntries()){
				if (e.getValue() != null){
					if (!isFirst){
						sb.append(",");
					}
					isFirst = false;
					sb.append(e.getKey());
					sb.append(":");			
					if (cmdEntry.getType() == Common.TYPE_STRING){
						sb.append("\"");
					}
					sb.append(e.getValue());
					if (cmdEntry.getType() == Common.TYPE_STRING){
						sb.append("\"");
					}
				}				
			}
		}
		return sb.toString();
	}

	/**
	 * The injected dirty parameter shadows the field; the flag is cleared only after writeSeqData
	 * has sent everything.
	 */
	@Persist
	public void save(MDirtyable dirty) {
		writeSeqData();		
		dirty.setDirty(false);
	}
	
	/**
	 * Moves the first selected row up by one; a row already at index 0 stays put, yet the part is
	 * still marked dirty.
	 */
	private void up() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		if (sel != null){
			SeqObject so = (SeqObject)sel.getFirstElement();
			int index = seqObjects.indexOf(so);
			if (index >0){
				seqObjects.remove(index);
				seqObjects.add(index-1, so);
				
			}			
		}
		viewer.setInput(seqObjects);
		dirty.setDirty(true);
	}
	
	/**
	 * Moves the first selected row down by one when it is not already last.
	 */
	private void down() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		if (sel != null){
			SeqObject so = (SeqObject)sel.getFirstElement();
			int index = seqObjects.indexOf(so);
			if (index < seqObjects.size()-1){
				seqObjects.remove(index);
				seqObjects.add(index+1, so);				
			}			
		}
		viewer.setInput(seqObjects);
		dirty.setDirty(true);
	}
	
	/**
	 * Removes every selected row, not just the first.
	 */
	private void delete() {
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();	        
        selection.getFirstElement();
        List<?> xl = selection.toList();
        for (Object o: xl){
        	seqObjects.remove(o);
        }
        viewer.setInput(seqObjects);
        dirty.setDirty(true);
	}
	
	/**
	 * A new step separator goes before the first selected row, or at the end if nothing is
	 * selected.
	 */
	private void step() {
		SeqStepObject so = new SeqStepObject();
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		if (!sel.isEmpty()){
			Object o = sel.getFirstElement();
			int index = seqObjects.indexOf(o);
			seqObjects.add(index, so);
		}
		else{
			seqObjects.add(seqObjects.size(), so);
		}
		
		viewer.setInput(seqObjects);
		dirty.setDirty(true);
	}

	/**
	 * The dialog proposes 1000 ms and its long result is cast to int. On cancel the list is left
	 * as it was and nothing is marked dirty.
	 */
	private void pause() {
		SeqPauseObject so = new SeqPauseObject();
		TimeDlg dlg = new TimeDlg(table.getShell(), 1000L, true, Loc.get("insert_pause"), Loc.get("enter_duration_of_pause_in_ms"));
		if (dlg.open()==Dialog.OK){
			so.setPause((int)dlg.getTime());
			IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
			if (!sel.isEmpty()){
				Object o = sel.getFirstElement();
				int index = seqObjects.indexOf(o);
				seqObjects.add(index, so);
			}
			else{
				seqObjects.add(seqObjects.size(), so);
			}
			
			viewer.setInput(seqObjects);
			dirty.setDirty(true);
		}				
	}
	
	private Action getRenameAction() {
		final Action renameAction = new Action(){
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
	 * Renames the underlying node through the service rather than the row; the row text updates
	 * when the nodeRenamed event reaches getNotifiedNodeRenamed.
	 */
	private void rename(){
		IStructuredSelection thisSelection = (IStructuredSelection) viewer.getSelection();
		if (thisSelection != null) {
			Object sel = thisSelection.getFirstElement();
			if (sel instanceof SeqNodeObject){
				SeqNodeObject seqObject = (SeqNodeObject)sel;
				if (seqObject.node!=null){
					RenameDlg dlg = new RenameDlg(viewer.getTable().getShell(), seqObject.node);
					if (dlg.open()==Dialog.OK){
						foxService.sendRenameNode(seqObject.node.getId(), dlg.getName(), dlg.getDesc());
					}
				}				
			}
		}
	}
	
	private Action getJumpAction() {
		final Action jumpAction;
		jumpAction = new Action() {
			@Override
			public void run() {
				super.run();
				jump();
			}};
		jumpAction.setText(Loc.get("jump_to_object"));
		jumpAction.setImageDescriptor(ImageCreator.createIconDesc("Jump.png"));
		return jumpAction;
	}
	
	/**
	 * Shared by the context menu and double click: reveals the selected node row's node in the
	 * tree; other row types are ignored.
	 */
	private void jump(){
		IStructuredSelection thisSelection = (IStructuredSelection) viewer.getSelection();
		if (thisSelection != null) {
			Object sel = thisSelection.getFirstElement();
			if (sel instanceof SeqNodeObject){
				SeqNodeObject seqObject = (SeqNodeObject)sel;
				if (seqObject.node!=null){
					foxService.revealFoxNodeInTree(seqObject.node.getId());					
				}				
			}
		}
	}

	@Override
	@PreDestroy
	public void dispose() {
		
	}

	@Override
	@Focus
	public void setFocus() {
		// Gives keyboard focus to the table so the key bindings registered on the viewer are
		// active.
		viewer.getTable().setFocus();
	}
	
	@Inject @Optional
	public void getNotifiedNodeRenamed(@UIEventTopic("nodeRenamed") FoxNode renamedNode) {
		for (SeqObject so: seqObjects){
			if (so instanceof SeqNodeObject){
				SeqNodeObject sno = (SeqNodeObject)so;
				if (sno.node!=null && sno.node.getId().equals(renamedNode.getId())){
					viewer.refresh(so);
				}
			}
		}
	}
	
	@Inject @Optional
	private void getNotifiedConnectionChanged(@UIEventTopic("connChanged") FoxNode changedNode) {
		if (changedNode!=null && changedNode.getId().equals(getPartNode().getId())){
			createTableModel();
		}
	}

}
