/*
 * Shows a list of FoxNode search results in a table with name, description and id columns, and
 * feeds selection, double-click and drag back to the FoxService. The rows come from the result
 * property of a SearchResult bean observed through data binding. Each setResult call, whether from
 * createControls, a searchResult event or a cleanUp event, changes what the table shows. The
 * post-selection listener reports the first selected node and the plain selection listener the
 * whole selection; a double click asks the service to reveal the node by id.
 */
package com.cydalia.foxcfgr.parts;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.search.SearchResult;
import com.cydalia.i18n.Loc;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class SearchResultPart {

	@Inject FoxService foxService;
	@Inject ECommandService commandService;
	@Inject EHandlerService handlerService;	
	
	private Table table;
	private TableViewer viewer;
	/**
	 * Holds only the list handed in at creation; later results go straight into searchResult.
	 */
	private List<FoxNode>  result = new ArrayList<FoxNode>();
	private SearchResult searchResult = new SearchResult();	
	
	/**
	 * Create contents of the view part.
	 */
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		// The MPart's object at this point is taken as the first result list, so it must be a List
		// of FoxNode or null; the element type is not checked by the cast.
		result = (List<FoxNode>) part.getObject();
		searchResult.setResult(result);
		viewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table = viewer.getTable();
		table.setSize(450, 300);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		// Dragged rows travel as text in every drop mode, and dragSetData encodes the mode and the
		// ids.
		viewer.addDragSupport(DND.DROP_MOVE |DND.DROP_COPY |DND.DROP_LINK,
				new Transfer[] { TextTransfer.getInstance() }, 
				new DragSourceListener() {
					
					// Set in dragStart and read by the later drag callbacks, so those see the rows
					// that were selected when the drag began.
					private IStructuredSelection selection = null;
					
					@Override
					public void dragStart(DragSourceEvent event) {
						selection   =	(IStructuredSelection)viewer.getSelection();
						// A drag starts only when rows are selected.
						event.doit = !selection.isEmpty();
						System.out.println("dragStart:"+selection);
					}
					
					@Override
					public void dragSetData(DragSourceEvent event) {
						System.out.println("dragSetData called:"+event.dataType);
						if (TextTransfer.getInstance().
								isSupportedType(event.dataType)) {
							String pre ="";
							// The drop operation chosen for this transfer becomes a prefix; any
							// other detail leaves it empty.
							switch (event.detail) {
							case DND.DROP_COPY: {
								pre = "copy:";
								break;
							}
							case DND.DROP_LINK: {
								pre = "link:";
								break;
							}
							case DND.DROP_MOVE: {
								pre = "move:";
								break;
							}
							default: {
								pre = "";
								break;
							}
							}
							
							// semicolon-separated ids of the dragged nodes
							String ids = null;
							// Example: a copy of nodes with ids n1 and n2 yields copy:n1;n2.
							// Elements that are not FoxNode are skipped.
							for (Object sel : selection.toList()) {
								System.out.println(" OBJECT = "+sel); 
								if (sel instanceof FoxNode) {
									if (ids==null)
										ids = new String(((FoxNode)sel).getId());
									else	
										ids += ";"+((FoxNode)sel).getId();
								}
							}
							event.data=pre+ids;
							
							System.out.println("2:"+event.data);
						}
						
					}
					
					@Override
					public void dragFinished(DragSourceEvent event) {
						event.data = selection;	
						System.out.println("finish (in Search result):"+selection);
					}
				}
		);
		
		
		TableViewerColumn tableViewerColumnName = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnName = tableViewerColumnName.getColumn();
		tblclmnName.setWidth(146);
		tblclmnName.setText(Loc.get("name"));
		
		TableViewerColumn tableViewerColumnDescription = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnDescription = tableViewerColumnDescription.getColumn();
		tblclmnDescription.setWidth(142);
		tblclmnDescription.setText(Loc.get("description"));
		
		TableViewerColumn tableViewerColumnObjectId = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnObjectId = tableViewerColumnObjectId.getColumn();
		tblclmnObjectId.setWidth(149);
		tblclmnObjectId.setText(Loc.get("object_id"));
		
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ContentProvider());
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection thisSelection = (IStructuredSelection) event.getSelection();
				// Only the first selected element is revealed, and only when it is a FoxNode.
				if (thisSelection != null) {
					Object sel = thisSelection.getFirstElement();
					if (sel instanceof FoxNode) {
						foxService.revealFoxNodeInTree(((FoxNode)sel).getId());
					}
				}
			}
		});

		viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(
					final SelectionChangedEvent event) {
				// Post-selection fires once keyboard navigation settles; an empty or non-FoxNode
				// selection passes null to the service.
				Object node = getSelectedNode();
				foxService.setSelectedFoxNode((FoxNode)node);
			}

		});
		
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Fires on every change and passes the whole multi-row selection.
				IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
				foxService.setSelection(selection);
			}
		});

		// ObservableListContentProvider needs an IObservableList input, so it is in place before
		// setInput; it adds and removes rows as that list reports changes.
		viewer.setContentProvider(new ContentProvider());
		// Observes the result property of the bean, so the table follows a setResult call when
		// SearchResult reports it as a bean property change.
		IObservableList input = BeanProperties.list(
		        SearchResult.class, "result").observe(searchResult);
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setInput(input);
	}

	/**
	 * Returns the first selected element when it is a FoxNode, and null for an empty selection or
	 * any other element.
	 */
	public FoxNode getSelectedNode() {
		ISelection selection = viewer.getSelection();
		Object selected = ((IStructuredSelection) selection).getFirstElement();
		if (selected == null) {
			return null;
		}
		if (selected instanceof FoxNode) {
			return (FoxNode) selected;
		}
		else {
			return null;
		}
	}

	@PreDestroy
	public void dispose() {
	}

	@Focus
	public void setFocus() {
	}
	
	@Inject
	@Optional
	private void getNotified(
			@UIEventTopic("searchResult") List<FoxNode> result) {
		// Replaces the whole list with the one posted on the searchResult topic.
		searchResult.setResult(result);
	}
	
	@Inject
	@Optional
	private void getNotified(
			@UIEventTopic("cleanUp") boolean full) {
		// Empties the result whatever the full flag says.
		searchResult.setResult(null);
	}
	
	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			// Column 0 shows the icon of the node's descriptor, looked up by its desc id; other
			// columns have none.
			if ((columnIndex == 0) && (element instanceof FoxNode)) {
					FoxNode fn = ((FoxNode) element);
					FoxNodeDesc nd = foxService.getFoxNodeDescById(fn.getDescId());
					return nd.getIcon();
				}
			else 
				return null;
		}

		public String getColumnText(Object element, int columnIndex)
		{
			if (element instanceof FoxNode) {
				FoxNode fn = ((FoxNode) element);
				// Columns 0 to 2 show name, description and id; other indexes and other element
				// types show null.
				switch (columnIndex) {
					case 0: 
						return fn.getName();
					case 1: 
						return fn.getDesc();
					case 2: 
						return fn.getId();
					}
				}
			return null;
		}
	}
	
	/**
	 * Adds nothing to ObservableListContentProvider.
	 */
	private static class ContentProvider
			extends
			ObservableListContentProvider {
	}	
}
