/*
 * Shows the events held by the FoxService in a table, newest first, and lets the user narrow that
 * table to events from chosen nodes. Rows are dragged as text of the form "move:id1;id2" and
 * dropped on either table; drop() resolves the ids to nodes, adds them to filteredNodes and turns
 * the filter on through switchFilter, which syncs a toolbar toggle and calls setSettingsOn. The
 * fields filterOn and filteredTableOn together decide the layout: a side panel with the editable
 * filter list, a one-line summary strip below, or neither. createControls must run first, since
 * every other method uses the widgets it builds.
 */
package com.cydalia.foxcfgr.parts;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.liveevents.FilteredNodesList;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.liveevents.FoxEvents;
import com.cydalia.foxcfgr.liveevents.FoxEventsContentProvider;
import com.cydalia.foxcfgr.liveevents.FoxEventsFilter;
import com.cydalia.foxcfgr.liveevents.FoxEventsFilterContentProvider;
import com.cydalia.foxcfgr.liveevents.FoxEventsFilterLabelProvider;
import com.cydalia.foxcfgr.liveevents.FoxEventsLabelProvider;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.i18n.Loc;

import java.util.Iterator;
import java.util.LinkedList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.model.application.ui.menu.impl.HandledToolItemImpl;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;

public class LiveEventsPart {
	
	@Inject
	FoxService foxService;
	@Inject
	EPartService partService;
	private Composite parent;
	private TableViewer tableViewer;
	private TableViewer filterTableViewer;
	private Text filterText;
	private FoxEventsFilter eventsFilter;
	/**
	 * True while the node filter is applied to the events table; set only in setSettingsOn.
	 */
	private boolean filterOn = false;
	/**
	 * Chooses, while filterOn is true, between the expanded side panel (true) and the compact
	 * summary strip (false).
	 */
	private boolean filteredTableOn = false;
	private Composite settingsComposite;
	private Composite smallFilteredCompostie;
	/**
	 * Nodes whose events stay visible while filtering; also the input bean of the filter table in
	 * bindUI.
	 */
	private FilteredNodesList filteredNodes;	
	private ImageButton deleteAllButton;
	
	
	@PostConstruct
	public void createControls(Composite parent, FoxService foxService) {
		
		this.parent = parent;
		filteredNodes = new FilteredNodesList();
		// Two columns: the events table on the left and settingsComposite on the right, with
		// smallFilteredCompostie spanning both in the row below.
		parent.setLayout(new GridLayout(2, false));
		
		// table
		tableViewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.setSorter(new Sorter());
		Table table = tableViewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		// filter 
		// for showing/hiding hidden columns
		eventsFilter = new FoxEventsFilter(false, null);
		tableViewer.addFilter(eventsFilter);
		
		// columns
		TableViewerColumn tableViewerTimestamp = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnTimestamp = tableViewerTimestamp.getColumn();
		tblclmnTimestamp.setWidth(100);
		tblclmnTimestamp.setText(Loc.get("timestamp"));
		
		TableViewerColumn tableViewerSource = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnSource = tableViewerSource.getColumn();
		tblclmnSource.setWidth(110);
		tblclmnSource.setText(Loc.get("source"));
				
		TableViewerColumn tableViewerEvent = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnEvent = tableViewerEvent.getColumn();
		tblclmnEvent.setWidth(110);
		tblclmnEvent.setText(Loc.get("event"));
		
		TableViewerColumn tableViewerValues = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnValues = tableViewerValues.getColumn();
		tblclmnValues.setWidth(800);
		tblclmnValues.setText(Loc.get("values"));
		
		// copy to clipboard listener
		tableViewer.getTable().addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				// Key code 99 is the character 'c', so together with MOD1 (Ctrl, or Command on
				// macOS) this reacts to the usual copy shortcut.
				if ((e.stateMask == SWT.MOD1) && (e.keyCode == 99)) {
					// copy the values of the first selected event as RTF and plain text
					IStructuredSelection sel = (IStructuredSelection)tableViewer.getSelection();
					if (sel != null) {
						Object o = sel.getFirstElement();
						if (o instanceof FoxEvent) {
							FoxEvent fe = (FoxEvent)o;
							Clipboard clipboard = new Clipboard(Display.getCurrent());
							String textData = fe.getValues().toString();
							// Backslashes are escaped before braces; in the other order the
							// backslashes added for braces would be doubled again. For example a{b
							// becomes a\{b. \bi turns on bold and italic in RTF.
							String rtfData = "{\\rtf1\\bi " + textData.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}") + "}";
							Transfer[] transfers = new Transfer[] { RTFTransfer.getInstance(), TextTransfer.getInstance() };
							Object[] data = new Object[] { rtfData, textData };
							clipboard.setContents(data, transfers);
							clipboard.dispose();
						}						
					}
				} 
			}
		});
	
		// double-click listener
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
		    public void doubleClick(DoubleClickEvent event) {
		        IStructuredSelection thisSelection = (IStructuredSelection) event.getSelection();
		        if (thisSelection != null) {
		        	Object sel = thisSelection.getFirstElement();
					if (sel instanceof FoxEvent) {
						FoxEvent fe = (FoxEvent)sel;
						// Reveals the source node of the first selected event in the tree, using
						// the node id.
						foxService.revealFoxNodeInTree(fe.getNode().getId());
					}
		        }
		    }
		});
		
		// The content provider must be set before setInput, which JFace requires; the label
		// provider only needs to be in place before rows are drawn.
		tableViewer.setContentProvider(new FoxEventsContentProvider());
		
		// Observes the "events" list property of foxService.foxEvents, so the table follows that
		// list instead of holding a copy.
		IObservableList input = BeanProperties.list(FoxEvents.class,"events").observe(foxService.foxEvents);
		tableViewer.setLabelProvider(new FoxEventsLabelProvider(foxService));
		tableViewer.setInput(input);
		
		// drag and drop
		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
		tableViewer.addDragSupport(
			DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK, types, new DragSourceListener() {		
				
				private IStructuredSelection selection = null;
				
				@Override
				public void dragStart(DragSourceEvent event) {
					selection = (IStructuredSelection)tableViewer.getSelection();
					// An empty selection cancels the drag, so dragSetData always gets a selection
					// here.
					event.doit = !selection.isEmpty();
					System.out.println("dragStart:" + selection);
				}
				
				@Override
				public void dragSetData(DragSourceEvent event) {
					System.out.println("dragSetData called:" + event.dataType);
					if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
						String pre = "";
						// The prefix records the drag operation, and drop() removes it again. For
						// example, two events from nodes A and B dragged as a move produce
						// "move:A;B".
						switch (event.detail) {
							case DND.DROP_COPY: pre = "copy:"; break;
							case DND.DROP_MOVE: pre = "move:"; break;
							case DND.DROP_LINK: pre = "link:"; break;
						}
						String ids = null;
						for(Iterator<Object> it=selection.iterator(); it.hasNext();) {
							Object o = it.next();
							if (o instanceof FoxEvent) {
								if (ids==null) {
									// Node ids of the selected events, joined with ';'. Two events
									// from the same node repeat the id, and drop() skips ids that
									// are already in the list.
									ids = new String(((FoxEvent)o).getNode().getId());
								} else {
									ids = ids + ";" + ((FoxEvent)o).getNode().getId();
								}
							}
						}
						event.data = pre + ids;
						System.out.println("2:" + event.data);
					}			
				}
				
				@Override
				public void dragFinished(DragSourceEvent event) {
					event.data = selection;
					System.out.println("finish (in LiveEventsPart):" + selection);
				}
			}
		);
		
		// settings composite (filter button)
		settingsComposite = new Composite(parent, SWT.NONE);
		settingsComposite.setLayout(new GridLayout(4, false));
		GridData settingsCompositeGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		// Width 0 keeps the filter panel hidden until setSettingsOn or changeFilteredTableOn
		// widens it to 150.
		settingsCompositeGridData.widthHint = 0;
		settingsComposite.setLayoutData(settingsCompositeGridData);
		
		Label filterLabel = new Label(settingsComposite, SWT.NONE);
		filterLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		filterLabel.setText("Filter : ");		
		
		deleteAllButton = new ImageButton(settingsComposite, "DoubleDelete", "Delete all");
		deleteAllButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteAll();
				super.mouseDown(e);
			}
		});
		deleteAllButton.setEnabled(false);
		
		final ImageButton deleteButton = new ImageButton(settingsComposite, "Delete", "Delete");
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteSelectedFilter();
				super.mouseDown(e);
			}
		});
		deleteButton.setEnabled(false);
		
		ImageButton collapseButton = new ImageButton(settingsComposite, "Down", "Collapse");
		collapseButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				changeFilteredTableOn(false);
				super.mouseDown(e);
			}
		});
		
		filterTableViewer = new TableViewer(settingsComposite, SWT.MULTI | SWT.FULL_SELECTION);
		Table filterTable = filterTableViewer.getTable();
		filterTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		filterTable.setLinesVisible(true);
		filterTable.setHeaderVisible(true);
		
		// Keyboard shortcuts on the filter table run the same actions as the buttons: clear all
		// nodes, or delete the selected ones.
		deleteAllButton.setKeyListener(new KeyListener(filterTableViewer, true, KeyListener.STANDARD_ADD_ALTERNATIVE_1) {
			@Override
			public void keyPressed() {
				LiveEventsPart.this.deleteAll();
			}
		});
		
		deleteButton.setKeyListener(new KeyListener(filterTableViewer, true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				LiveEventsPart.this.deleteSelectedFilter();
			}
		});
		
		filterTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				// The Delete button is enabled only while at least one filter row is selected.
				if (selection.getFirstElement()==null) {
					deleteButton.setEnabled(false);
				} else {
					deleteButton.setEnabled(true);
				}			
			}
		});

		// drop support for the events table and the filter table
		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
		
		// Any target and operation is accepted, and performDrop does nothing. The real work
		// happens in the overridden drop, which passes the raw event on to LiveEventsPart.drop.
		tableViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, new ViewerDropAdapter(tableViewer) {			
			@Override
			public void drop(DropTargetEvent event) {
				super.drop(event);
				LiveEventsPart.this.drop(event);
			}
			
			@Override
			public boolean validateDrop(Object target, int operation, TransferData transferType) {
				return true;
			}
			
			@Override
			public boolean performDrop(Object data) {
				return true;
			}
		});		
		
		filterTableViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, new ViewerDropAdapter(filterTableViewer) {			
			@Override
			public void drop(DropTargetEvent event) {
				super.drop(event);
				LiveEventsPart.this.drop(event);
			}			
			
			@Override
			public boolean validateDrop(Object target, int operation, TransferData transferType) {
				return true;
			}
			
			@Override
			public boolean performDrop(Object data) {
				return true;
			}
		});
		
		bindUI();
		
		smallFilteredCompostie = new Composite(parent, SWT.NONE);
		GridData smallFilteredGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		// Height 0 hides the summary strip until the filter is on and the side panel is collapsed.
		smallFilteredGridData.heightHint = 0;
		smallFilteredCompostie.setLayoutData(smallFilteredGridData);
		smallFilteredCompostie.setLayout(new GridLayout(3, false));
		
		Label smallFilteredLabel = new Label(smallFilteredCompostie, SWT.NONE);
		smallFilteredLabel.setText("Filter : ");
		smallFilteredLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		// filled from the filtered nodes in updateFilterTextField
		filterText = new Text(smallFilteredCompostie, SWT.READ_ONLY | SWT.BORDER);
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)); 
		filterText.setText("");
		
		ImageButton expandButton = new ImageButton(smallFilteredCompostie, "Up", "Expand");
		expandButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				changeFilteredTableOn(true);
				super.mouseDown(e);
			}
		});
	}
	
	/**
	 * Shows either the side panel (width 150) or the summary strip (default height), but only
	 * while the filter is on. When the filter is off, both stay hidden and the node filter is
	 * cleared. The layout is redone only in the filter-on branch.
	 */
	private void changeFilteredTableOn(boolean on) {
		
		filteredTableOn = on;
		
		GridData gridDataSet = (GridData)settingsComposite.getLayoutData();
		GridData gridDataSma = (GridData)smallFilteredCompostie.getLayoutData();
		
		if (filterOn) {
			if (filteredTableOn) {
				gridDataSet.widthHint = 150;
				gridDataSma.heightHint = 0;
			} else {
				gridDataSet.widthHint = 0;
				gridDataSma.heightHint = SWT.DEFAULT;
			}
			parent.layout();			
		} else {
			gridDataSet.widthHint = 0;
			gridDataSma.heightHint = 0;
			eventsFilter.setNodeFilter(null);
		}		
	}
	
	private void deleteAll() {
		// Acts only when the filter table has rows. It clears the list, switches the filter off,
		// which through setSettingsOn also removes the node filter, and then updates the summary
		// text and the Delete all button.
		if (filterTableViewer != null &&
				filterTableViewer.getTable().getItems() != null && 
				filterTableViewer.getTable().getItems().length>0) {
			filteredNodes.setFilteredNodes(null);
			switchFilter(false);
			updateFilterNodes();
		}
	}
	
	private void deleteSelectedFilter() {

		if (filterTableViewer!=null) {
			IStructuredSelection sel = (IStructuredSelection) filterTableViewer.getSelection();
			if (sel.toArray() != null) {
				// The cast assumes that the filter table holds FoxNode elements, which is what the
				// filteredNodes input provides.
				for (Object o : sel.toArray()) {
					if (o != null) {
						FoxNode filteredNode = (FoxNode) o;
						filteredNodes.removeFilteredNode(filteredNode);
					}
				}
				updateFilterNodes();
			}
			// An emptied list is reset to null and the filter is switched off, so the table does
			// not filter on an empty id set.
			if ((filteredNodes.getFilteredNodes() == null) || (filteredNodes.getFilteredNodes().size()==0)) {
				filteredNodes.setFilteredNodes(null);
				switchFilter(false);
			}
			// If the filter is still on, the remaining ids are applied again so that events from
			// the removed nodes reappear.
			if (filterOn) {
				eventsFilter.setNodeFilter(filteredNodes.getFilteredNodesIds());
				tableViewer.refresh();
			}
		}
	}

	/**
	 * Joins the node names with ", ". For example, nodes Pump and Valve give "Pump, Valve"; a null
	 * list gives an empty field. index only marks the first name, so it stops at 1.
	 */
	private void updateFilterTextField() {		
		String filteredText = "";
		if (filteredNodes.getFilteredNodes() != null) {
			int index = 0;
			for (FoxNode filteredNode : filteredNodes.getFilteredNodes()) {
				if (index != 0) {
					filteredText = filteredText + ", " + filteredNode.getName();
				} else {
					filteredText = filteredNode.getName();
					index++;
				}
			}
		}
		filterText.setText(filteredText);
	}

	/**
	 * Delete all is enabled only while the list holds at least one node.
	 */
	private void updateFilterNodes() {
		updateFilterTextField();
		if ((filteredNodes.getFilteredNodes() != null) && (filteredNodes.getFilteredNodes().size() > 0)) {
			deleteAllButton.setEnabled(true);
		} else {
			deleteAllButton.setEnabled(false);
		}
	}
	
	private void bindUI() {
		// Create the content provider
		FoxEventsFilterContentProvider contentProvider = new FoxEventsFilterContentProvider();
		
		// Observe the nodes and name
		IObservableMap nameMap = BeanProperties.value("name").observeDetail(contentProvider.getKnownElements());
		
		// Create the label provider
		IObservableMap[] maps = { nameMap };
		FoxEventsFilterLabelProvider labelProvider = new FoxEventsFilterLabelProvider(maps, foxService);
		
		// Create the columns
		createColumns(labelProvider);
		
		// Set the content and label providers
		filterTableViewer.setContentProvider(contentProvider);
		filterTableViewer.setLabelProvider(labelProvider);
		
		// Set the input
		IObservableList input = BeanProperties.list(FilteredNodesList.class,"filteredNodes").observe(filteredNodes);
		filterTableViewer.setInput(input);
	}
	
	private void createColumns(FoxEventsFilterLabelProvider labelProvider) {
				
		// Create the columns
		TableViewerColumn nameColumn = new TableViewerColumn(filterTableViewer, SWT.NONE);
		nameColumn.getColumn().setText("Name");
		nameColumn.getColumn().setWidth(150);
		nameColumn.setLabelProvider(labelProvider);
		
		TableViewerColumn idColumn = new TableViewerColumn(filterTableViewer, SWT.NONE);
		idColumn.getColumn().setText("Id");
		idColumn.getColumn().setWidth(100);
		idColumn.setLabelProvider(labelProvider);
	}
	
	/**
	 * The prefix written by dragSetData is stripped before splitting, so only the ids remain. Ids
	 * that are already filtered are skipped. Ids for which getFoxNodeById returns null are
	 * ignored. A null list is replaced by an empty LinkedList first, so addFilteredNode has a list
	 * to add to.
	 */
	private void drop(DropTargetEvent event) {
		if (event.data instanceof String) {
			String ids = ((String)event.data).replaceFirst("^(copy|move|link):", "");
			String[] idsArray = ids.split(";");
			if (idsArray.length>0) {
				for (String id : idsArray) {
					boolean alreadyExist = false;
					if (filteredNodes.getFilteredNodes() != null) {
						for (FoxNode alreadyExistNode : filteredNodes.getFilteredNodes()) {
							if (alreadyExistNode.getId().equals(id)) {
								alreadyExist =true;
								break;
							}
						}
					} else {
						filteredNodes.setFilteredNodes(new LinkedList<FoxNode>());
					}
					if (!alreadyExist) {
						FoxNode node = foxService.getFoxNodeById(id);
						if (node != null) {
							filteredNodes.addFilteredNode(node);
						}
					}				
				}
			}
		}
		// These steps run even when the data is not a String. They turn the filter on, refresh the
		// summary, apply the current id set and redraw the events table.
		switchFilter(true);
		updateFilterNodes();
		eventsFilter.setNodeFilter(filteredNodes.getFilteredNodesIds());
		tableViewer.refresh();

	}

	/**
	 * Does nothing when the state is unchanged. Otherwise it finds the part with the given element
	 * id and the tool item for the filter command in its toolbar. It sets the item's checked state
	 * and calls setSettingsOn. If no such part or item is found, setSettingsOn is not called and
	 * filterOn keeps its value.
	 */
	private void switchFilter(boolean on) {
		if (filterOn!=on) {
			for (MPart part : partService.getParts()) {
				if ((part.getElementId()!=null) && part.getElementId().equals("com.cydalia.foxcfgr.part.1")) {
					for (MToolBarElement element : part.getToolbar().getChildren()) {
						if (element instanceof HandledToolItemImpl) {
							HandledToolItemImpl imp = (HandledToolItemImpl)element;
							if (imp.getCommand().getElementId().equals("com.cydalia.foxcfgr.command.liveeventsfilter")) {
								ToolItem item = (ToolItem)imp.getWidget();
								item.setSelection(on);
								setSettingsOn(on);
							}
						}
					}
				}
			}
		}
		
	}

	@PreDestroy
	public void dispose() {}

	@Focus
	public void setFocus() {}
		

	/**
	 * Orders events by descending timestamp. For example, timestamps 5 and 3 compare as -1, so 5
	 * comes first; equal timestamps compare as 0. Any element that is not a FoxEvent fails the
	 * cast.
	 */
	private static class Sorter extends ViewerSorter {
		
		public int compare(Viewer viewer, Object e1, Object e2) {
			FoxEvent fe1 = (FoxEvent)e1;
			FoxEvent fe2 = (FoxEvent)e2;
			if (fe1.getTimestamp()>fe2.getTimestamp()) {
				return -1;
			} else {
				if (fe1.getTimestamp()<fe2.getTimestamp()) {
					return +1;
				} else {
					return 0;
				}
			}
		}
	}
	
	// show/hide hidden events
	@Inject
	@Optional
	private void getNotified(@UIEventTopic("showhiddenevents") boolean showHidden) {			
		// A refresh is needed because the viewer applies its filters again only when it refreshes.
		eventsFilter.showHidden(showHidden);
		tableViewer.refresh();
	}

	/**
	 * Applies the same panel rules as changeFilteredTableOn, but also sets the node filter: the
	 * current ids when on, null when off. It then refreshes the table and redoes the layout in
	 * both cases.
	 */
	public void setSettingsOn(boolean settingsOn) {
		
		filterOn = settingsOn;
		
		GridData gridDataSet = (GridData)settingsComposite.getLayoutData();
		GridData gridDataSma = (GridData)smallFilteredCompostie.getLayoutData();
		
		if (filterOn) {
			if (filteredTableOn) {
				gridDataSet.widthHint = 150;
				gridDataSma.heightHint = 0;
			} else {
				gridDataSet.widthHint = 0;
				gridDataSma.heightHint = SWT.DEFAULT;
			}
			eventsFilter.setNodeFilter(filteredNodes.getFilteredNodesIds());
		} else {
			gridDataSet.widthHint = 0;
			gridDataSma.heightHint = 0;
			eventsFilter.setNodeFilter(null);
		}
		
		tableViewer.refresh();
		parent.layout();
	}
	
	public void cleanUp() {
		// Clears all filtered nodes through deleteAll, which does nothing when the filter table is
		// empty.
		deleteAll();		
	}
}
