/*
 * Dialog that lists the ports held in the shared GlobalCacheDevices model and lets the user add or
 * delete them. The Add button opens the nested AddPortDlg, whose two spinners form a port name
 * such as "1:1"; on OK, a port with the lowest unused id and no commands is added. Delete removes
 * the selected ports, asking first about any port that still has commands. After each change the
 * table input is set again and the editor is marked dirty; after a deletion, the function viewer
 * passed in by the caller is also reloaded from the selected device.
 */
package com.cydalia.foxcfgr.editors.globalcache;

import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.LinkedList;

import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;

public class GlobalCacheEditPortsDlg extends MyDialog
{
  /**
   * Lists the ports; its input is the GlobalCacheDevices object, which PortsContentProvider turns
   * into rows.
   */
  private TableViewer tableViewer;
  /**
   * The caller's function table, reloaded here after ports are deleted.
   */
  private TableViewer functionViewer;
  private GlobalCacheDevices devices;
  /**
   * Editor dirty flag, set whenever a port is added or removed.
   */
  private MDirtyable dirty;

  public GlobalCacheEditPortsDlg( Shell parentShell, TableViewer functionViewer, GlobalCacheDevices devices,
      MDirtyable dirty )
  {
    super( parentShell, Loc.get( "edit_ports" ), "EditPort", new Point( 400, 300 ) );
    this.functionViewer = functionViewer;
    this.devices = devices;
    this.dirty = dirty;
  }

  @Override
  protected Control createDialogArea( Composite parent )
  {
    parent.setLayout( new GridLayout( 1, false ) );
    Composite container = new Composite( parent, SWT.NONE );
    container.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
    // Three columns: the label and the delete and add buttons on the first row, with the table
    // spanning all three below.
    container.setLayout( new GridLayout( 3, false ) );

    Label portsLabel = new Label( container, SWT.NONE );
    portsLabel.setText( Loc.get( "ports" ) + " : " );
    portsLabel.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false ) );

    ImageButton deleteButton = new ImageButton( container, "Delete", Loc.get( "delete" ) );
    deleteButton.addMouseListener( new MouseAdapter()
    {
      @Override
      public void mouseDown( MouseEvent e )
      {
        delete();
        super.mouseDown( e );
      }
    } );
    // Delete stays disabled until the selection listener below sees a selected row.
    deleteButton.setEnabled( false );

    ImageButton addButton = new ImageButton( container, "cmd_Add", Loc.get( "add" ) );
    addButton.addMouseListener( new MouseAdapter()
    {
      @Override
      public void mouseDown( MouseEvent e )
      {
        add();
        super.mouseDown( e );
      }
    } );

    tableViewer = new TableViewer( container, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION );
    Table table = this.tableViewer.getTable();
    table.setLinesVisible( true );
    table.setHeaderVisible( true );
    table.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 3, 1 ) );
    tableViewer.setContentProvider( new PortsContentProvider() );
    tableViewer.setLabelProvider( new PortsLabelProvider() );
    TableViewerColumn nameViewerColumn = new TableViewerColumn( tableViewer, SWT.NONE );
    nameViewerColumn.getColumn().setText( Loc.get( "name" ) );
    nameViewerColumn.getColumn().setWidth( 200 );
    nameViewerColumn.setLabelProvider( new PortsLabelProvider() );

    // The rows are read from the port list when the input is set, which is why add and delete set
    // it again to show their changes.
    this.tableViewer.setInput( devices );
    this.tableViewer.addSelectionChangedListener( new ISelectionChangedListener()
    {
      public void selectionChanged( SelectionChangedEvent event )
      {
        IStructuredSelection sel = (IStructuredSelection) event.getSelection();
        if( sel.getFirstElement() != null )
        {
          deleteButton.setEnabled( true );
        }
        else
        {
          deleteButton.setEnabled( false );
        }
      }
    } );

    return container;
  }

  /**
   * Runs AddPortDlg and, on OK, picks the smallest non-negative id not used by any port: ports
   * with ids 0, 1 and 3 give 2. The new port starts with an empty, non-null command list so that
   * commands can be added to it later.
   */
  private void add()
  {
    AddPortDlg dlg = new AddPortDlg();
    if( dlg.open() == Dialog.OK )
    {
      boolean nextFreeIdFound = false;
      int freeId = -1;
      while( !nextFreeIdFound )
      {
        nextFreeIdFound = true;
        freeId++;
        // verify if port id exist in all the ports
        for( GlobalCachePort port : this.devices.getGlobalCachePorts() )
        {
          if( port.getId() == freeId )
          {
            nextFreeIdFound = false;
            // continue only moves on to the next port; the scan finishes, and the outer loop then
            // tries the next id.
            continue;
          }
        }
      }

      GlobalCachePort port = new GlobalCachePort( freeId, dlg.name, new LinkedList<Integer>() );
      this.devices.addGlobalCachePort( port );
      this.tableViewer.setInput( devices );
      this.dirty.setDirty( true );
    }
  }

  /**
   * Removes every selected port. A port with commands assigned is removed only if the user
   * confirms, with one question per such port, while a port without commands goes at once. The
   * refresh, the dirty flag and the function viewer reload happen only when at least one port was
   * removed.
   */
  private void delete()
  {
    IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
    if( sel.getFirstElement() != null )
    {
      boolean update = false;
      for( Object o : sel.toArray() )
      {
        if( o instanceof GlobalCachePort )
        {
          GlobalCachePort port = (GlobalCachePort) o;
          if( port.getCmds().size() > 0 )
          {
            if( MessageDialog.openQuestion( this.getShell(), Loc.get( "dali_delete_port" ), Loc.get( "dali_delete_port_text" ) ) )
            {
              devices.removeGlobalCachePort( (GlobalCachePort) o );
              update = true;
            }
          }
          else
          {
            devices.removeGlobalCachePort( (GlobalCachePort) o );
            update = true;
          }
        }
      }
      if( update )
      {
        this.tableViewer.setInput( this.devices );
        this.dirty.setDirty( true );
        if( this.devices.getCurrentSelected() != null )
        {
          // Resets the function viewer's input to the selected device so that it redraws after the
          // port list has changed.
          this.functionViewer.setInput( this.devices.getCurrentSelected() );
        }
      }
    }
  }

  /**
   * Shows the port name in column 0 and leaves any other column blank.
   */
  private class PortsLabelProvider extends CellLabelProvider
  {
    @Override
    public void update( ViewerCell cell )
    {
      if( cell.getElement() instanceof GlobalCachePort )
      {
        GlobalCachePort port = (GlobalCachePort) cell.getElement();
        // set the name label
        if( cell.getColumnIndex() == 0 )
        {
          cell.setText( port.getPort() );
        }
        else
        {
          cell.setText( "" );
        }
      }
    }
  }

  private class PortsContentProvider implements IStructuredContentProvider
  {
    public void dispose()
    {
    }

    public void inputChanged( Viewer viewer, Object oldInput, Object newInput )
    {
    }

    /**
     * Returns an empty array while the port list is still null, and null for any input that is not
     * a GlobalCacheDevices.
     */
    public Object[] getElements( Object inputElement )
    {
      if( inputElement instanceof GlobalCacheDevices )
      {
        GlobalCacheDevices devices = (GlobalCacheDevices) inputElement;
        if( devices.getGlobalCachePorts() == null )
        {
          return new Object[] {};
        }
        else
        {
          return devices.getGlobalCachePorts().toArray();
        }
      }
      return null;
    }
  }

  /**
   * Small dialog that builds a port name from two spinners joined by a colon and keeps OK disabled
   * while that name is already taken; add reads the result from name after OK.
   */
  private class AddPortDlg extends MyDialog
  {
    private String name;

    private AddPortDlg()
    {
      super( GlobalCacheEditPortsDlg.this.getShell(), Loc.get( "add_port" ), null, new Point( 300, 150 ) );
    }

    @Override
    protected Control createDialogArea( Composite parent )
    {
      parent.setLayout( new GridLayout( 1, false ) );
      Composite container = new Composite( parent, SWT.NONE );
      container.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
      container.setLayout( new GridLayout( 4, false ) );

      Label nameLabel = new Label( container, SWT.NONE );
      nameLabel.setText( Loc.get( "name" ) + " : " );
      nameLabel.setLayoutData( new GridData( SWT.BEGINNING, SWT.BEGINNING, false, false ) );

      // Both spinners have a minimum of 0 and start at 1, so the first name offered is "1:1".
      final Spinner firstSpinner = new Spinner( container, SWT.BORDER );
      firstSpinner.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
      firstSpinner.setMinimum( 0 );
      firstSpinner.setSelection( 1 );

      Label nameDoublePointLabel = new Label( container, SWT.NONE );
      nameDoublePointLabel.setText( ":" );
      nameDoublePointLabel.setLayoutData( new GridData( SWT.BEGINNING, GridData.CENTER, false, false ) );

      final Spinner secondSpinner = new Spinner( container, SWT.BORDER );
      secondSpinner.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
      secondSpinner.setMinimum( 0 );
      secondSpinner.setSelection( 1 );

      firstSpinner.addModifyListener( new ModifyListener()
      {

        public void modifyText( ModifyEvent e )
        {
          refreshName( firstSpinner, secondSpinner );
        }
      } );
      secondSpinner.addModifyListener( new ModifyListener()
      {

        public void modifyText( ModifyEvent e )
        {
          refreshName( firstSpinner, secondSpinner );
        }
      } );
      // Sets name and the duplicate flag once, before any button exists; createButton later uses
      // that flag to give OK its initial state.
      refreshName( firstSpinner, secondSpinner );

      return container;
    }

    /**
     * Whether name matches an existing port; createButton reads it because the first refreshName
     * call runs before the OK button is created.
     */
    private boolean nameAlreadyExists = false;

    /**
     * Recomputes name from the spinner texts and enables OK only when no port already has that
     * name. With a port "1:1" present, both spinners at 1 disable OK, and changing either one to 2
     * enables it. getButton returns null during the first call, hence the check.
     */
    private void refreshName( Spinner firstSpinner, Spinner secondSpinner )
    {
      name = firstSpinner.getText() + ":" + secondSpinner.getText();
      // verify if port name exist in all the ports
      this.nameAlreadyExists = false;
      for( GlobalCachePort port : GlobalCacheEditPortsDlg.this.devices.getGlobalCachePorts() )
      {
        if( port.getPort().equals( name ) )
        {
          this.nameAlreadyExists = true;
        }
      }

      if( getButton( OK ) != null )
      {
        getButton( OK ).setEnabled( !nameAlreadyExists );
      }
    }

    /**
     * JFace creates the button bar after the dialog area, so this applies the duplicate check made
     * during createDialogArea to the new OK button.
     */
    @Override
    protected Button createButton( Composite parent, int id, String label, boolean defaultButton )
    {
      if( id == OK && nameAlreadyExists )
      {
        Button button = super.createButton( parent, id, label, defaultButton );
        button.setEnabled( false );
        return button;
      }
      else
      {
        return super.createButton( parent, id, label, defaultButton );
      }
    }

  }
}
