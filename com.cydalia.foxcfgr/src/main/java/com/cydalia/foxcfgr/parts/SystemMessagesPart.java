/*
 * Shows the service's messages in a multi-select table whose cells are bound to bean properties of
 * FoxMessage objects. createControls builds the columns, sorter and listeners, then calls bindUI,
 * which needs the viewer to exist because it installs the content and label providers and sets the
 * input. The viewer is published in the part's context under "viewer", and each selection change
 * asks the renderer to refresh enablement, so other code can act on the selected rows.
 * Double-clicking a row asks the service to reveal that message's node in the tree.
 */
package com.cydalia.foxcfgr.parts;

import com.cydalia.access.FoxMessage;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.messages.Messages;
import com.cydalia.foxcfgr.messages.MsgTableContentProvider;
import com.cydalia.foxcfgr.messages.MsgTableEditingSupport;
import com.cydalia.foxcfgr.messages.MsgTableLabelProvider;
import com.cydalia.i18n.Loc;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class SystemMessagesPart {

	@Inject
	FoxService foxService;

	@Inject
	IEventBroker eventBroker;

	private Table table;
	private TableViewer viewer;

	@PostConstruct
	public void createControls(Composite parent, final MPart part) {
		viewer = new TableViewer(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		// Storing the viewer in the part context lets other code running in this part's context
		// look it up by the key "viewer".
		part.getContext().set("viewer", viewer);

		table = viewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		// Column creation order fixes the column indices: id 0, time 1, severity 2, message 3,
		// confirm 4, confirmed by 5, confirmed time 6, assigned object 7, duration 8.
		final TableViewerColumn tblViewerColId = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnId = tblViewerColId.getColumn();
		tblclmnId.setWidth(29);
		tblclmnId.setText(Loc.get("id"));

		final TableViewerColumn tblViewerColTimeStamp = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnTimestamp = tblViewerColTimeStamp.getColumn();
		tblclmnTimestamp.setWidth(130);
		tblclmnTimestamp.setText(Loc.get("time"));

		final TableViewerColumn tblViewerColSeverity = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnName = tblViewerColSeverity.getColumn();
		tblclmnName.setWidth(50);
		tblclmnName.setText(Loc.get("severity"));

		final TableViewerColumn tblViewerColMsg = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnMsg = tblViewerColMsg.getColumn();
		tblclmnMsg.setWidth(224);
		tblclmnMsg.setText(Loc.get("message"));

		final TableViewerColumn tblViewerColConfirm = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnConfirm = tblViewerColConfirm.getColumn();
		tblclmnConfirm.setWidth(45);
		tblclmnConfirm.setText(Loc.get("confirm"));
		// The index 4 passed here matches the confirm column's position (id 0, time 1, severity 2,
		// message 3, confirm 4).
		tblViewerColConfirm.setEditingSupport(new MsgTableEditingSupport(viewer, 4,
				foxService));

		final TableViewerColumn tblViewerColConfirmedBy = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnConfirmedBy = tblViewerColConfirmedBy.getColumn();
		tblclmnConfirmedBy.setWidth(80);
		tblclmnConfirmedBy.setText(Loc.get("confirmed_by"));

		final TableViewerColumn tblViewerColConfirmedTs = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnConfirmedTs = tblViewerColConfirmedTs.getColumn();
		tblclmnConfirmedTs.setWidth(130);
		tblclmnConfirmedTs.setText(Loc.get("confirmed_ts"));

		final TableViewerColumn tblViewerColObjId = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnObjId = tblViewerColObjId.getColumn();
		tblclmnObjId.setWidth(66);
		tblclmnObjId.setText(Loc.get("assigned_object"));

		final TableViewerColumn tblViewerColDisplayDuration = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tblclmnDisplayDuration = tblViewerColDisplayDuration.getColumn();
		tblclmnDisplayDuration.setWidth(100);
		tblclmnDisplayDuration.setText(Loc.get("duration_(visu)"));

		viewer.setSorter(new Sorter());

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Sending "ALL" on each selection change makes the e4 renderer re-check the
				// enablement of its tool and menu items, which can depend on the current
				// selection.
				eventBroker.send("org/eclipse/e4/ui/renderer/requestEnablementUpdate", "ALL");
			}
		});

		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {

				// With several rows selected, only the first selected element is used.
				IStructuredSelection sel = viewer.getStructuredSelection();
				if (sel != null) {
					FoxMessage m = (FoxMessage) sel.getFirstElement();
					if (m != null) {
						// Messages without a node id have nothing to reveal, so double-clicking
						// them does nothing.
						if (m.getNodeId() != null) {
							foxService.revealFoxNodeInTree(m.getNodeId());
						}
					}
				}
			}
		});

		bindUI();

	}

	@PreDestroy
	public void dispose() {
	}

	@Focus
	public void setFocus() {
	}

	private void bindUI() {

		MsgTableContentProvider contentProvider = new MsgTableContentProvider();
		viewer.setContentProvider(contentProvider);

		// Each map observes one bean property across the content provider's known elements, so a
		// property change on a message can update its cell without a full refresh.
		final IObservableMap idMap = BeanProperties.value("id").observeDetail(contentProvider.getKnownElements());
		final IObservableMap msgMap = BeanProperties.value("msg").observeDetail(contentProvider.getKnownElements());
		final IObservableMap tsMap = BeanProperties.value("timestamp").observeDetail(contentProvider.getKnownElements());
		final IObservableMap durMap = BeanProperties.value("dur").observeDetail(contentProvider.getKnownElements());
		final IObservableMap ackMap = BeanProperties.value("needAck").observeDetail(
				contentProvider.getKnownElements());
		final IObservableMap sevMap = BeanProperties.value("severity").observeDetail(
				contentProvider.getKnownElements());
		final IObservableMap cuidMap = BeanProperties.value("confirmedUserId").observeDetail(
				contentProvider.getKnownElements());
		final IObservableMap ctsMap = BeanProperties.value("confirmedTs").observeDetail(
				contentProvider.getKnownElements());
		// The label provider receives the maps in this array order, which is not the column order.
		IObservableMap[] maps = { idMap, msgMap, tsMap, durMap, ackMap, sevMap, cuidMap, ctsMap };
		MsgTableLabelProvider labelProvider = new MsgTableLabelProvider(maps, foxService);
		viewer.setLabelProvider(labelProvider);

		// The input observes the "messages" list property of the service's Messages bean, so
		// messages added to or removed from that list reach the table through the content
		// provider.
		IObservableList input = BeanProperties.list(Messages.class, "messages")
				.observe(foxService.getFoxMessages());
		viewer.setInput(input);
	}

	/**
	 * Orders rows by timestamp, larger first: for timestamps 200 and 100, compare returns -1, so
	 * the message at 200 is listed above the one at 100. Equal timestamps compare as 0. Both casts
	 * assume every element is a FoxMessage.
	 */
	private static class Sorter extends ViewerSorter {

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {

			FoxMessage fe1 = (FoxMessage) e1;
			FoxMessage fe2 = (FoxMessage) e2;

			if (fe1.getTimestamp() > fe2.getTimestamp()) {
				return -1;
			} else if (fe1.getTimestamp() < fe2.getTimestamp()) {
				return 1;
			}

			return 0;
		}
	}

}
