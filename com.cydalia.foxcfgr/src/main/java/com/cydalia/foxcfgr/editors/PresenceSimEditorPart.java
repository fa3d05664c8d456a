/*
 * Builds the editor for a presence-simulation node: fields for record duration and start delay, a
 * continuous-recording checkbox, record, play and delete buttons, and a table of the objects to
 * record. The table shows the "recObjects" bean list of a RecordObjects instance. Rows are added
 * by dropping text holding node ids, and removed with the delete button or the Del key. Duration,
 * start delay and the object list reach the service only in save(), as "recdur", "startdelay" and
 * "config". The checkbox and the record and play buttons send their changes at once. Handlers for
 * UI events keep the widgets in step with changes pushed for this node.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.Common;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.editors.presencesim.PresenceSimTableContentProvider;
import com.cydalia.foxcfgr.editors.presencesim.PresenceSimTableLabelProvider;
import com.cydalia.foxcfgr.editors.presencesim.RecordObjects;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.liveevents.FoxPropertyEvent;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.i18n.Loc;

import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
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
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The presence simulator editor.
 *
 */
public class PresenceSimEditorPart extends AbstractEditor {

	/**
	 * Its input is the observed "recObjects" list, so its rows are the nodes held by recObjects.
	 */
	private TableViewer tableViewer;
    private Text txtDuration;
    private Text txtStartDelay;
    private Button chkContRecording;
    private ImageButton btnPlay;
    private ImageButton btnRecord;
    /**
     * Holds the nodes chosen for recording. save() sends its toString() form as the "config"
     * property.
     */
    private RecordObjects recObjects;

    @Inject
    public PresenceSimEditorPart() {
    }

    @PostConstruct
    public void createControls(Composite parent, MPart part) {
        // setMPart runs first because every later step reads the node through getPartNode(),
        // including the RecordObjects constructor below.
        setMPart(part);

        recObjects = new RecordObjects(foxService, getPartNode());

        parent.setLayout(new GridLayout(1, true));

        Composite headerComposite = new Composite(parent, SWT.NONE);
        headerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // A three-column grid: a label column followed by fields that span two columns. The table
        // further down spans all three.
        headerComposite.setLayout(new GridLayout(3, false));

        Label lblDuration = new Label(headerComposite, SWT.NONE);
        lblDuration.setText(Loc.get("record_duration") + " :");
        lblDuration.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

        txtDuration = new Text(headerComposite, SWT.BORDER);
        GridData txtDurationGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        txtDurationGridData.horizontalSpan = 2;
        txtDuration.setLayoutData(txtDurationGridData);
        // The stored value is shown through toString(). A missing value gives an empty field.
        Object recDuration = getPartNode().getPropertyValues().get("recdur");
        String strRecDuration = recDuration == null ? "" : recDuration.toString();
        txtDuration.setText(strRecDuration);
        txtDuration.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // The part is marked dirty when the text differs from the stored value. A null or
                // non-String stored value always marks it dirty.
                if (!txtDuration.getText().equals(
                        getPartNode().getPropertyValues().get("recdur"))) {
                    dirty.setDirty(true);
                }
            }
        });
        
        Label lblStartDelay = new Label(headerComposite, SWT.NONE);
        lblStartDelay.setText(Loc.get("start_delay") + " :");
        lblStartDelay.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

        txtStartDelay = new Text(headerComposite, SWT.BORDER);
        GridData txtStartDelayGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        txtStartDelayGridData.horizontalSpan = 2;
        txtStartDelay.setLayoutData(txtStartDelayGridData);
        Object startDelay = getPartNode().getPropertyValues().get("startdelay");
        String strStartDelay = startDelay == null ? "" : startDelay.toString();
        txtStartDelay.setText(strStartDelay);
        txtStartDelay.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Uses the same dirty rule as the duration field, against "startdelay".
                if (!txtStartDelay.getText().equals(
                        getPartNode().getPropertyValues().get("startdelay"))) {
                    dirty.setDirty(true);
                }
            }
        });
        
        chkContRecording = new Button(headerComposite, SWT.CHECK);
        GridData chkContRecordingGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        chkContRecordingGridData.horizontalSpan = 2;
        chkContRecording.setLayoutData(chkContRecordingGridData);
        // Only the exact String "true" checks the box. A Boolean or any other value leaves it
        // unchecked.
        Object contrec = getPartNode().getPropertyValues().get("conrec");
        if ("true".equals(contrec)) {
        	chkContRecording.setSelection(true);
        } else {
        	chkContRecording.setSelection(false);
        }
        chkContRecording.setText(Loc.get("continuous_recording"));
        chkContRecording.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sent at once as "true" or "false" through string concatenation. The part is not
				// marked dirty, and save() does not send "conrec".
				foxService.sendUpdateProperty("conrec", chkContRecording.getSelection()+"", getPartNode().getId());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
        
        Composite buttonsComposite = new Composite(headerComposite, SWT.NONE);
        GridData buttonsCompositeGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        buttonsCompositeGridData.horizontalSpan = 2;
        buttonsComposite.setLayoutData(buttonsCompositeGridData);
        // Four columns: the caption label, then the record, play and delete buttons.
        buttonsComposite.setLayout(new GridLayout(4, false));

        final Label objectsToRecordLabel = new Label(buttonsComposite, SWT.NONE);
        objectsToRecordLabel.setText(Loc.get("objects_to_record"));
        objectsToRecordLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        
        btnRecord = new ImageButton(buttonsComposite, "ActiveRed", Loc.get("record"));
        // The output is cast to Boolean. A null output is treated as not recording.
        Boolean isRecording = (Boolean)getPartNode().getOutput("recording");
        if (isRecording != null && isRecording) {
        	btnRecord.setSelection(true);
        } else {
        	btnRecord.setSelection(false);
        }
        btnRecord.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseDown(MouseEvent e) {
        		// Requests the opposite of the button's current state. This handler never calls
        		// setSelection; getNotifiedOutEvent sets the button from the "recording" event
        		// that follows.
        		String val = btnRecord.isSelected() ? "false" : "true";
        		foxService.sendCmd(new String [] {getPartNode().getId()}, "record", val);
        		super.mouseDown(e);
        	}
        });
        
        btnRecord.setEnabled(true);
        
        btnPlay = new ImageButton(buttonsComposite, "Play", Loc.get("play"));
        Boolean isPlaying = (Boolean)getPartNode().getOutput("playing");
        if (isPlaying != null && isPlaying) {
        	btnPlay.setSelection(true);
        } else {
        	btnPlay.setSelection(false);
        }
        btnPlay.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseDown(MouseEvent e) {
        		// Uses the same toggle as record, with the "play" command; the button follows the
        		// "playing" event.
        		String val = btnPlay.isSelected() ? "false" : "true";
        		foxService.sendCmd(new String [] {getPartNode().getId()}, "play", val);
        		super.mouseDown(e);
        	}
        });
        
        btnPlay.setEnabled(true);

        final ImageButton btnDelete = new ImageButton(buttonsComposite, "Delete", Loc.get("delete"));
        btnDelete.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				removeSelectedObjects();
				super.mouseDown(e);
			}
        });
        // Starts disabled and is enabled by the table's selection listener below.
        btnDelete.setEnabled(false);

        // MULTI selection lets removeSelectedObjects remove several rows in one action.
        tableViewer = new TableViewer(headerComposite, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
        GridData tableViewerGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableViewerGridData.horizontalSpan = 3;
        tableViewer.getTable().setLayoutData(tableViewerGridData);
        tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // enable the delete button only while something is selected
                IStructuredSelection sel = (IStructuredSelection)tableViewer.getSelection();
                if(sel.getFirstElement() != null) {
                    btnDelete.setEnabled(true);
                }  else {
                    btnDelete.setEnabled(false);
                }
            }
        });

        btnDelete.setKeyListener(new KeyListener(tableViewer,
                true, KeyListener.STANDARD_DELETE) {
            @Override
            public void keyPressed() {
            }
        });

        // recObjects is refreshed before bindUI gives the table its input.
        recObjects.refresh();
        bindUI();

		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
		// The payload is text holding node ids separated by ";". For example, "id1;id2" looks up
		// both ids. Ids that resolve to no node are skipped. Supported node types are added
		// directly, containers are searched recursively, and any other node is ignored.
		tableViewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY, transferTypes, new ViewerDropAdapter(tableViewer) {

			@Override
			public void drop(DropTargetEvent event) {
				// After the default handling, the drop data is processed here. validateDrop and
				// performDrop both return true, so a drop on any target and with either operation
				// is accepted.
				super.drop(event);
				if(event.data instanceof String) {
					String dropData = (String)event.data;
					String[] objs = dropData.split(";");
					if(objs != null && objs.length > 0) {
						for(String obj: objs) {
							FoxNode node = PresenceSimEditorPart.this.foxService.getFoxNodeById(obj);
							if(node != null) {
								if(isSupportedNodeDesc(node.getDescId())) {
									// The part turns dirty only when addFoxNode reports that it
									// added the node.
									if(recObjects.addFoxNode(node)) {
										dirty.setDirty(true);
									}
								} else {
									// containers: add their supported descendants
									FoxNodeDesc nd = foxService.getFoxNodeDescById(node.getDescId());
		    						if((nd.getFlags() & Common.FLAGNDESC_CONTAINER) > 0) {
		    							addChildren(node);
		    						} 
								}
							}
						}
					}
				}
			}

			@Override
			public boolean validateDrop(Object target, int operation,
					TransferData transferType) {
				return true;
			}

			@Override
			public boolean performDrop(Object data) {
				return true;
			}
			
			// Depth-first walk that adds the node if its type is supported and then visits every
			// child whatever its type. For example, container → room → light adds only the light.
			private void addChildren(FoxNode node) {
				if(isSupportedNodeDesc(node.getDescId())) {
					if(recObjects.addFoxNode(node)) {
						dirty.setDirty(true);
					}
				}
				List<FoxNode> children = node.getFoxNodes();
				if(children != null) {
					for(FoxNode n: children) {
						addChildren(n);
					}
				}
			}
		});
      
		// A double-click reveals the first selected node in the tree.
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				jump();
			}
		});

		new KeyListener(tableViewer, true, SWT.F2) {
			@Override
			public void keyPressed() {
			}
		};
		
		// The Del key removes the selection in the same way as the delete button.
		new KeyListener(tableViewer, true, SWT.DEL) {
			@Override
			public void keyPressed() {
				removeSelectedObjects();
			}
		};
		
    }
    
    /**
     * Acts on the first selected element only, and only when that element is a FoxNode.
     */
    private void jump() {
		IStructuredSelection thisSelection = (IStructuredSelection)tableViewer.getSelection();
		if(thisSelection != null) {
			Object sel = thisSelection.getFirstElement();
			if(sel instanceof FoxNode) {
				FoxNode n = (FoxNode)sel;
				foxService.revealFoxNodeInTree(n.getId());
			}
		}
	}
    
    /**
     * Whitelist of the twelve node description ids that can be recorded. Every other id returns
     * false.
     */
    private boolean isSupportedNodeDesc(String nodeDescId) {
    	switch(nodeDescId) {
		case "fox.socket":
    	case "fox.light":
    	case "fox.dimlight":
    	case "fox.rgblight":
    	case "fox.actuator.digital":
    	case "fox.actuator.irrigation":
    	case "fox.window":
    	case "fox.awning":
    	case "fox.blinds":
		case "fox.curtain":
		case "fox.rollershutter":
		case "fox.screen":
			return true;
    	}
    	return false;
    }

    /**
     * The label provider receives an empty array of observable maps and the service. The content
     * provider takes the observed list as its input.
     */
    private void bindUI() {
        final PresenceSimTableContentProvider contentProvider = new PresenceSimTableContentProvider();
        tableViewer.setContentProvider(contentProvider);

        @SuppressWarnings("rawtypes")
		IObservableMap[] maps = {};
        PresenceSimTableLabelProvider labelProvider = new PresenceSimTableLabelProvider(maps, foxService);
        createTableColumns(labelProvider);

        tableViewer.setLabelProvider(labelProvider);
    	// Observes the "recObjects" list property of this recObjects instance.
    	IObservableList input = BeanProperties.list(RecordObjects.class,
                "recObjects").observe(recObjects);

        tableViewer.setInput(input);
    }

    /**
     * All three columns share one label provider. The widths are 150, 75 and 400 pixels.
     */
    private void createTableColumns(PresenceSimTableLabelProvider labelProvider) {
        TableViewerColumn nameColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        nameColumn.getColumn().setText(Loc.get("name"));
        nameColumn.getColumn().setWidth(150);
        nameColumn.setLabelProvider(labelProvider);

        TableViewerColumn addressColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        addressColumn.getColumn().setText(Loc.get("object_id"));
        addressColumn.getColumn().setWidth(75);
        addressColumn.setLabelProvider(labelProvider);

        TableViewerColumn pathColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        pathColumn.getColumn().setText(Loc.get("path"));
        pathColumn.getColumn().setWidth(400);
        pathColumn.setLabelProvider(labelProvider);
    }

    @Override
    public void dispose() {
    }

    @Override
    public void setFocus() {
    }

    /**
     * Each selected element is cast to FoxNode before removal. The table is refreshed and the part
     * marked dirty even when the selection is empty.
     */
    private void removeSelectedObjects() {
        IStructuredSelection sel = (IStructuredSelection)tableViewer.getSelection();
        Iterator<FoxNode> itr = sel.iterator();
        FoxNode sub;
        while (itr.hasNext()) {
        	sub = itr.next();
            recObjects.removeObject(sub);
        }
        tableViewer.refresh();
        dirty.setDirty(true);
    }

    /**
     * Sends, in order, the object list as "config", then the duration, then the start delay, each
     * as the current text without checks. It then clears the injected dirty flag.
     */
    @Persist
    public void save(MDirtyable dirty) {
        String prop = recObjects.toString();
        foxService.sendUpdateProperty("config", prop, getPartNode().getId());
        foxService.sendUpdateProperty("recdur", txtDuration.getText(), getPartNode().getId());
        foxService.sendUpdateProperty("startdelay", txtStartDelay.getText(), getPartNode().getId());
        dirty.setDirty(false);
    }

    @Inject
    @Optional
    private void getNotified(@UIEventTopic("connChanged") FoxNode node) {
        // Only a connection change for this editor's own node reloads the object list.
        if ((node != null) && node.getId().equals(getPartNode().getId())) {
        	recObjects.refresh();
        }
    }
    
    @Inject
    @Optional
    private void getNotifiedRenamed(@UIEventTopic("nodeRenamed") FoxNode node) {
    	// Refreshes for a rename of any node, not just this one, since a renamed node may appear
    	// in the table.
    	recObjects.refresh();
    }

    @Inject
    @Optional
    private void getNotifiedProperty(@UIEventTopic("updateProperty") FoxPropertyEvent prop) {
        // Updates whose node is null or belongs to another node are ignored. Keys other than the
        // three handled ones change nothing.
        if (prop.getNode() != null && prop.getNode().getId().equals(getPartNode().getId())) {
            switch (prop.getKey()) {
            case "recdur":
                // setText fires the ModifyListener above, which marks the part dirty if the text
                // differs from the node's stored "recdur".
                txtDuration.setText(prop.getValue());
                break;
            case "startdelay":
                txtStartDelay.setText(prop.getValue());
                break;
            case "conrec":
            	// A pushed update checks the box only for the value "true", as at start.
            	chkContRecording.setSelection("true".equals(prop.getValue()));
            	break;
            }
        }
    }

    @Inject
    @Optional
    private void getNotifiedOutEvent(@UIEventTopic("updateEvent") FoxEvent event) {
        if (event.getNode() != null
                && event.getNode().getId().equals(getPartNode().getId())) {
        	switch (event.getKey()) {
        	case "recording":
        		// The value under the key "#" is cast to Boolean and becomes the button's
        		// selection.
        		btnRecord.setSelection((Boolean)event.getValues().get("#"));
        		break;        	
        	case "playing":
        		btnPlay.setSelection((Boolean)event.getValues().get("#"));
        		break;
        	}
        }
    }
}
