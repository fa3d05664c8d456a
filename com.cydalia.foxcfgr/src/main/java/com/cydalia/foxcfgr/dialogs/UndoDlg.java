/*
 * Shows a dialog that lists undo entries and lets the user undo back to a chosen point. The table
 * shows the entries in reversed order. Picking rows records the highest picked id in curSelId and
 * shades that entry and every entry with a higher id. The Undo button is enabled only while
 * something is selected; it passes curSelId to FoxService.sendUndo and closes the dialog. Cancel
 * closes the dialog without sending anything.
 */
package com.cydalia.foxcfgr.dialogs;

import com.cydalia.access.FoxService;
import com.cydalia.access.UndoEntry;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class UndoDlg extends MyDialog {

  private FoxService foxService;

  private TableViewer viewer;

  private List<UndoEntry> undoEntries;

  /**
   * Keeps the service and the entry list by reference; createDialogArea later reorders this same
   * list.
   */
  public UndoDlg(Shell parentShell, FoxService foxService,
      List<UndoEntry> undoEntries) {
    super(parentShell, Loc.get("undo"), "icon", new Point(380, 400), true,
        true, true);

    this.foxService = foxService;
    this.undoEntries = undoEntries;

  }


  /**
   * Highest id among the selected entries, read by the Undo button; 0 stands for no selection and
   * makes the button skip sending.
   */
  private int curSelId = 0;

  /**
   * Display.getCurrent is read when the dialog object is created, so the dialog has to be built on
   * the UI thread; otherwise display is null and the colour fields below fail.
   */
  private Display display = Display.getCurrent();

  /**
   * System colours belong to the display and are not disposed here.
   */
  private Color colSel = display.getSystemColor(SWT.COLOR_LIST_SELECTION);

  private Color blank = display.getSystemColor(SWT.COLOR_TRANSPARENT);

  private Button undoButton;

  @Override
  protected Control createDialogArea(Composite parent) {
    parent.setLayout(new GridLayout(1, false));

    Composite container = new Composite(parent, SWT.NULL);

    // Rows are shaded by hand in the selection listener below rather than through the table's own
    // selection highlight.
    viewer =
        new TableViewer(parent, SWT.NO_FOCUS | SWT.HIDE_SELECTION | SWT.BORDER);
    viewer.getTable().setLinesVisible(true);
    viewer.getTable().setHeaderVisible(true);
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    gridData.horizontalSpan = 1;
    viewer.getTable().setLayoutData(gridData);

    viewer.addSelectionChangedListener(new ISelectionChangedListener() {

      public void selectionChanged(SelectionChangedEvent event) {

        IStructuredSelection s =
            (IStructuredSelection) event.getSelection();

        // Example: entries with ids 1 to 6, and the user selects 3 and 5; highest becomes 5, so
        // entries 5 and 6 are shaded and Undo sends 5.
        int highest = 0;
        for (Object o : s.toList()) {
          UndoEntry e = (UndoEntry) o;
          if (highest < e.getId()) {
            highest = e.getId();
          }
        }

        curSelId = highest;

        // Undoing an entry also undoes every later entry, so highlight them all
        List<UndoEntry> newSel = new LinkedList<UndoEntry>();

        for (UndoEntry u : undoEntries) {
          if (u.getId() >= highest) {
            newSel.add(u);
          }
        }


        // Each item's data holds the element the viewer built the row for, so contains compares
        // against the same UndoEntry objects.
        for (TableItem ti : viewer.getTable().getItems()) {
          if (newSel.contains(ti.getData())) {
            ti.setBackground(colSel);
          } else {
            ti.setBackground(blank);
          }
        }
        // undoButton is created in createButtonsForButtonBar, which the JFace dialog runs after
        // createDialogArea, so the button exists before a row can be selected.
        undoButton.setEnabled(!s.isEmpty());
      }
    });

    TableViewerColumn c = new TableViewerColumn(viewer, SWT.NONE);
    c.getColumn().setText(Loc.get("undo_action"));
    c.getColumn().setWidth(380);


    viewer.setLabelProvider(new TableLabelProvider());
    viewer.setContentProvider(new ContentProvider());
    // Reverses the shared list in place before giving it to the viewer, so both the table and the
    // caller's list end up in the opposite order.
    Collections.reverse(undoEntries);
    viewer.setInput(undoEntries);

    return container;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.CANCEL_ID,
        IDialogConstants.CANCEL_LABEL, true);

    // Custom button id outside the standard dialog ids; the listener below handles the press
    // itself.
    undoButton =
        createButton(parent, 901, "Undo selected",
            false);
    undoButton.setEnabled(false);
    undoButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        if (curSelId > 0) {

          foxService.sendUndo(curSelId);

        }
        close();
        super.widgetSelected(e);
      }

    });

  }

  /**
   * Only column 0 has text, the entry name; no column has an image.
   */
  private class TableLabelProvider extends LabelProvider implements
      ITableLabelProvider {

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
      return null;


    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
      UndoEntry u = (UndoEntry) element;

      if (columnIndex == 0) {
        return u.getName();
      }

      return "";
    }
  }

  /**
   * A null input yields an empty array, so the viewer shows no rows.
   */
  private static class ContentProvider implements IStructuredContentProvider {

    @SuppressWarnings("unchecked")
    @Override
    public Object[] getElements(Object inputElement) {
      List<UndoEntry> undoEntries = (List<UndoEntry>) inputElement;
      if (undoEntries != null) {
        return undoEntries.toArray();
      } else {
        return new Object[0];
      }
    }

    @Override
    public void dispose() {}

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

  }
}
