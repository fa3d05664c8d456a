/*
 * A dialog lists update candidates in a checkbox tree on the left and shows details of the
 * highlighted one in a white panel on the right. The caller passes the candidates and an optional
 * preselection. Checking rows, or clicking the select-all box, rebuilds selectedBundleInfos, which
 * the caller reads back through getSelectedBundleInfos. Highlighting a row runs selectItem, which
 * fills seven info labels from the bundle's online info, clears the version-history area and asks
 * the service's HTTP client for the version text. That text reaches the area through
 * setVersionText, and getBundleFullDescDlg exposes the description dialog while it is open.
 */
package com.cydalia.foxcfgr.bundles;

import com.ibm.icu.text.SimpleDateFormat;
import com.cydalia.access.FoxService;
import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeColumn;
import org.osgi.framework.Version;

public class OfflineUpdateDlg extends MyDialog {

    /**
     * Used both to open the description dialog and to send the version-text request in selectItem.
     */
    private FoxService foxService;
    private List<BundleInfo> updateBundleInfos;
    /**
     * Starts as the caller's preselection, possibly null, and is replaced by a fresh list on every
     * check change or select-all click, so the caller's list object is never modified here.
     */
    private List<BundleInfo> selectedBundleInfos;
    /**
     * Created in createDialogArea; setVersionText checks it for null and disposal so that calls
     * made before the area exists or after its widgets are gone do nothing.
     */
    private Text versionsHistoryTextArea;
    /**
     * Set just before the description dialog's open() call and cleared right after it returns, so
     * it is non-null only during that call.
     */
    private BundleFullDescDlg bundleFullDescDlg;

    public OfflineUpdateDlg( Shell parentShell, FoxService foxService, List<BundleInfo> updateBundleInfos,
                          List<BundleInfo> selectedBundleInfos ) {
        super( parentShell, Loc.get( "update" ), "Update", new Point( 700, 500 ), true, true, false );
        this.foxService = foxService;
        this.updateBundleInfos = updateBundleInfos;
        this.selectedBundleInfos = selectedBundleInfos;

    }

    /**
     * Builds a two-column grid of equal width, with the tree and select-all box on the left and
     * the info panel on the right. Listeners are added after setInput and the preselection. The
     * first row is highlighted only at the end, once every widget that selectItem touches exists.
     */
    @Override
    protected Control createDialogArea( Composite parent ) {
        Composite container = new Composite( parent, SWT.NONE );
        container.setLayout( new GridLayout( 2, true ) );
        container.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true ) );

        Composite treeViewerContainer = new Composite( container, SWT.NONE );
        GridLayout gl = new GridLayout( 1, true );
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        treeViewerContainer.setLayout( gl );
        treeViewerContainer.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true ) );

        final Button selectAllCheckBox = new Button( treeViewerContainer, SWT.CHECK );
        selectAllCheckBox.setText( Loc.get( "select_all" ) );
        selectAllCheckBox.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, true, false ) );

        // The content provider returns the input list in its own order, so row i is element i of
        // updateBundleInfos; the initial-selection code below relies on this.
        final CheckboxTreeViewer tableViewer = new CheckboxTreeViewer( treeViewerContainer, SWT.BORDER | SWT.FULL_SELECTION );
        tableViewer.getTree().setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true ) );
        tableViewer.getTree().setLinesVisible( true );
        tableViewer.getTree().setHeaderVisible( true );

        tableViewer.setContentProvider( new UpdateContentProvider() );
        UpdateLabelProvider ulp = new UpdateLabelProvider();
        tableViewer.setLabelProvider( ulp );


        // Both columns share the one label provider, which picks its text by column index: 0 for
        // the name, 1 for the installed version.
        TreeViewerColumn nameViewerColumn = new TreeViewerColumn( tableViewer, SWT.NONE );
        final TreeColumn nameColumn = nameViewerColumn.getColumn();
        nameColumn.setWidth( 150 );
        nameColumn.setText( Loc.get( "name" ) );
        nameViewerColumn.setLabelProvider( ulp );

        TreeViewerColumn versionViewerColumn = new TreeViewerColumn( tableViewer, SWT.NONE );
        final TreeColumn versionColumn = versionViewerColumn.getColumn();
        versionColumn.setWidth( 200 );
        versionColumn.setText( Loc.get( "installed_version" ) );
        versionViewerColumn.setLabelProvider( ulp );

        UIUtils.autoResizeColumns( tableViewer.getTree(), versionColumn, nameColumn );

        tableViewer.setInput( updateBundleInfos );

        // Checks are set after setInput because the viewer matches the given elements against rows
        // it already has.
        if ( selectedBundleInfos != null ) {
            tableViewer.setCheckedElements( selectedBundleInfos.toArray() );
        }


        // Select-all replaces the selection wholesale and ignores the current per-row checks:
        // ticked gives a new list of every candidate, unticked gives an empty list, and the tree's
        // checks are then set to match.
        selectAllCheckBox.addSelectionListener( new SelectionAdapter() {

            @Override
            public void widgetSelected( SelectionEvent e ) {

                selectedBundleInfos = new LinkedList<BundleInfo>();
                if ( selectAllCheckBox.getSelection() ) {
                    for ( BundleInfo bi : updateBundleInfos ) {
                        selectedBundleInfos.add( bi );
                    }
                }
                tableViewer.setCheckedElements( selectedBundleInfos.toArray() );
                super.widgetSelected( e );
            }
        } );


        Composite infoContainer = new Composite( container, SWT.BORDER );
        infoContainer.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true ) );

        infoContainer.setLayout( new GridLayout( 1, true ) );
        infoContainer.setBackground( ColorConstants.white );

        // Seven labels in a fixed order: name, package id, version, vendor, last modified, file
        // size and repository. selectItem writes them by index 0 to 6, so this count and those
        // indices must stay in step.
        final List<Label> infoLabels = new LinkedList<Label>();
        for ( int i = 0; i < 7; i++ ) {
            Label infoLabel = new Label( infoContainer, SWT.NONE );
            // Only the title label gets a bold font four points larger. The font is created here
            // and disposed together with the label, because SWT fonts are not freed automatically.
            if ( i == 0 ) {
                FontData fd = infoLabel.getFont().getFontData()[0];
                final Font titleFont = new Font( Display.getCurrent(), new FontData( fd.getName(),
                                fd.getHeight() + 4, SWT.BOLD ) );
                infoLabel.setFont( titleFont );
                infoLabel.addDisposeListener( new DisposeListener() {

                    @Override
                    public void widgetDisposed( DisposeEvent e ) {
                        titleFont.dispose();
                    }
                } );
            }
            infoLabel.setLayoutData( new GridData( GridData.FILL, GridData.BEGINNING, true, false ) );
            infoLabel.setText( "" );
            infoLabel.setBackground( ColorConstants.white );
            infoLabels.add( infoLabel );
        }

        final Button bundleDescButton = new Button( infoContainer, SWT.NONE );
        bundleDescButton.setText( Loc.get( "description" ) );
        // Hidden until selectItem first runs.
        bundleDescButton.setVisible( false );
        bundleDescButton.setLayoutData( new GridData( GridData.FILL, GridData.BEGINNING, true, false ) );
        // Opens the full description for the highlighted row's online info and does nothing if no
        // BundleInfo is highlighted.
        bundleDescButton.addSelectionListener( new SelectionAdapter() {

            @Override
            public void widgetSelected( SelectionEvent e ) {
                IStructuredSelection sel = (IStructuredSelection)tableViewer.getStructuredSelection();
                if ( sel.getFirstElement() != null && sel.getFirstElement() instanceof BundleInfo ) {

                    BundleInfo bi = (BundleInfo)sel.getFirstElement();
                    bundleFullDescDlg = new BundleFullDescDlg( bundleDescButton.getShell(), foxService, bi.getUpdateBundleInfo() );
                    bundleFullDescDlg.open();
                    bundleFullDescDlg = null;
                }
                super.widgetSelected( e );
            }
        } );

        final Label whatsNewLabel = new Label( infoContainer, SWT.NONE );
        whatsNewLabel.setText( Loc.get( "whats_new" ) );

        // Uses the same pattern as the title: a bold copy of the label's own font, disposed
        // together with the label.
        FontData fd = whatsNewLabel.getFont().getFontData()[0];
        final Font boldFont = new Font( Display.getCurrent(), new FontData( fd.getName(), fd.getHeight(),
                        SWT.BOLD ) );
        whatsNewLabel.setFont( boldFont );
        whatsNewLabel.addDisposeListener( new DisposeListener() {

            @Override
            public void widgetDisposed( DisposeEvent e ) {
                boldFont.dispose();
            }
        } );
        whatsNewLabel.setLayoutData( new GridData( GridData.BEGINNING, GridData.BEGINNING, false, false ) );
        whatsNewLabel.setBackground( ColorConstants.white );
        whatsNewLabel.setVisible( false );

        // Receives the version-history text through setVersionText and stays hidden until a bundle
        // is highlighted.
        versionsHistoryTextArea = new Text( infoContainer, SWT.MULTI | SWT.WRAP );
        versionsHistoryTextArea.setVisible( false );
        versionsHistoryTextArea.setLayoutData( new GridData( GridData.FILL, GridData.FILL, true, true ) );

        // Every highlight change refreshes the info panel.
        tableViewer.addSelectionChangedListener( new ISelectionChangedListener() {

            @Override
            public void selectionChanged( SelectionChangedEvent event ) {

                selectItem( infoLabels, tableViewer, whatsNewLabel, bundleDescButton );
            }
        } );

        // On each click, rebuilds selectedBundleInfos from all checked rows in viewer order and
        // keeps only BundleInfo elements.
        tableViewer.addCheckStateListener( new ICheckStateListener() {

            @Override
            public void checkStateChanged( CheckStateChangedEvent event ) {
                selectedBundleInfos = new LinkedList<BundleInfo>();
                if ( tableViewer.getCheckedElements() != null ) {
                    for ( Object ce : tableViewer.getCheckedElements() ) {
                        if ( ce instanceof BundleInfo ) {
                            selectedBundleInfos.add( (BundleInfo)ce );
                        }
                    }
                }
            }
        } );


        // Calling Tree.select from code raises no selection event, so selectItem is called
        // directly. The first preselected bundle is found by its position in updateBundleInfos;
        // with no preselection, the first row is highlighted. An empty list leaves nothing
        // highlighted and the panel hidden.
        if ( tableViewer.getTree().getItemCount() > 0 ) {
            if ( selectedBundleInfos != null && selectedBundleInfos.size() > 0 ) {
                int indexOfFirstSelected = updateBundleInfos.indexOf( selectedBundleInfos.get( 0 ) );
                tableViewer.getTree().select( tableViewer.getTree().getItem( indexOfFirstSelected ) );
                tableViewer.getTree().setFocus();
                selectItem( infoLabels, tableViewer, whatsNewLabel, bundleDescButton );
            } else {
                tableViewer.getTree().select( tableViewer.getTree().getItem( 0 ) );
                tableViewer.getTree().setFocus();
                selectItem( infoLabels, tableViewer, whatsNewLabel, bundleDescButton );
            }
        }

        return container;
    }

    /**
     * Fills the info panel from the highlighted element's online info. When nothing is
     * highlighted, or the element is not a BundleInfo, the labels are blanked and the history area
     * and its heading are hidden.
     */
    private void selectItem( List<Label> infoLabels, CheckboxTreeViewer tableViewer, Label whatsNewLabel,
                             Button bundleDescButton ) {
        IStructuredSelection selection = (IStructuredSelection)tableViewer.getSelection();
        if ( selection.getFirstElement() == null ) {
            for ( Label label : infoLabels ) {
                label.setText( "" );
            }
            bundleDescButton.setVisible( true );
            versionsHistoryTextArea.setVisible( false );
            whatsNewLabel.setVisible( false );
            return;
        }
        if ( !( selection.getFirstElement() instanceof BundleInfo ) ) {
            for ( Label label : infoLabels ) {
                label.setText( "" );
            }
            bundleDescButton.setVisible( true );
            versionsHistoryTextArea.setVisible( false );
            whatsNewLabel.setVisible( false );
            return;
        }

        // The details come from getUpdateBundleInfo, the online version, while the tree's version
        // column shows the version on the BundleInfo itself.
        BundleInfo bi = (BundleInfo)selection.getFirstElement();
        OnlineBundleInfo online = bi.getUpdateBundleInfo();
        infoLabels.get( 0 ).setText( online.getName() );
        infoLabels.get( 1 ).setText( Loc.get( "package_id" ) + " : " + online.getSymbolicName() );
        infoLabels.get( 2 ).setText( Loc.get( "version" ) + " : " + online.getVersion().toString() );


        String vendor = online.getRealVendor();

        // With the branding flag on, vendors starting with "Cydalia" are shown as the branding
        // company. A null vendor is printed as "null".
        if ( Branding.HIDE_OTHER_COMPANY_NAMES && vendor != null && vendor.startsWith( "Cydalia" ) ) {
            vendor = Branding.BRANDING_COMPANY;
        }

        infoLabels.get( 3 ).setText( Loc.get( "vendor" ) + " : " + vendor );

        // Formats as two-digit day, two-digit month and four-digit year, separated by dots.
        SimpleDateFormat sdf = new SimpleDateFormat( "dd.MM.yyyy" );

        infoLabels.get( 4 ).setText( Loc.get( "last_modified" ) + " : " +
                                             sdf.format( online.getLastModified() ) );
        // Sizes use decimal units and integer division, so values are truncated: 2,500,000 bytes
        // shows as 2 MB and 1,500 bytes as 1 kB. Below 1000, the raw count is shown with the
        // localized word for bytes.
        String fileSize = "";
        if ( online.getFileSize() > 999999999 ) {
            fileSize = online.getFileSize() / 1000000000 + " GB";
        } else if ( online.getFileSize() > 999999 ) {
            fileSize = online.getFileSize() / 1000000 + " MB";
        } else if ( online.getFileSize() > 999 ) {
            fileSize = online.getFileSize() / 1000 + " kB";
        } else {
            fileSize = online.getFileSize() + " " + Loc.get( "bytes" );
        }
        infoLabels.get( 5 ).setText( Loc.get( "file_size" ) + " : " + fileSize );
        // Repository code 1 shows as STABLE and 2 as TESTING; 3 and any other value show as
        // DEVELOPING.
        String repos = null;
        switch ( online.getRepos() ) {
            case 1:
                repos = "STABLE";
                break;
            case 2:
                repos = "TESTING";
                break;
            case 3:
            default:
                repos = "DEVELOPING";
                break;
        }

        infoLabels.get( 6 ).setText( Loc.get( "repository" ) + " : " + repos );

        // Clears the previous bundle's history before the request, so the area stays blank until
        // setVersionText supplies new text.
        bundleDescButton.setVisible( true );
        versionsHistoryTextArea.setText( "" );
        versionsHistoryTextArea.setVisible( true );
        whatsNewLabel.setVisible( true );

        // Only major.minor.micro is sent and any qualifier is dropped, so a version 1.4.2 with a
        // qualifier is requested as 1.4.2.
        Version version = online.getVersion();
        String versionString = version.getMajor() + "." + version.getMinor() + "." +
                version.getMicro();
        foxService.getLoginData().getHttpClientDoc().sendGetVersionText( online.getSymbolicName(),
                                                                         versionString );
    }

    /**
     * Returns the current checked list. It is null if none was passed in and no check was ever
     * changed.
     */
    public List<BundleInfo> getSelectedBundleInfos() {
        return selectedBundleInfos;
    }

    /**
     * Supplies the input list as top-level rows. No row has children, so the tree behaves as a
     * table, and a null input gives no rows.
     */
    private class UpdateContentProvider implements ITreeContentProvider {

        @Override
        public Object[] getElements( Object inputElement ) {
            if ( inputElement != null ) {
                @SuppressWarnings ( "unchecked" )
                List<BundleInfo> bundleInfos = (List<BundleInfo>)inputElement;

                return bundleInfos.toArray();
            } else {
                return null;
            }
        }

        @Override
        public Object[] getChildren( Object parentElement ) {
            return null;
        }

        @Override
        public Object getParent( Object element ) {
            return null;
        }

        @Override
        public boolean hasChildren( Object element ) {
            return false;
        }

    }


    /**
     * Column 0 shows the bundle's name and column 1 its version. Other columns, and elements that
     * are not BundleInfo, are left blank.
     */
    private class UpdateLabelProvider extends CellLabelProvider {
        @Override
        public void update( ViewerCell cell ) {
            if ( cell.getElement() instanceof BundleInfo ) {

                BundleInfo bi = (BundleInfo)cell.getElement();

                if ( cell.getColumnIndex() == 0 ) {
                    cell.setText( bi.getName() );
                } else if ( cell.getColumnIndex() == 1 ) {
                    cell.setText( bi.getVersion().toString() );
                } else {
                    cell.setText( "" );
                }
            } else {
                cell.setText( "" );
            }
        }
    }

    /**
     * Writes the HTML string of the given text into the plain text area unchanged. Calls made
     * before the area is built or after it is disposed are ignored.
     */
    public void setVersionText( BundleVersionText bvt ) {
        if ( versionsHistoryTextArea != null && !versionsHistoryTextArea.isDisposed() ) {
            versionsHistoryTextArea.setText( bvt.getHtml() );
        }
    }

    public BundleFullDescDlg getBundleFullDescDlg() {
        return bundleFullDescDlg;
    }

    /**
     * Relabels only the OK button with the localized update text; every other button keeps the
     * label it was given.
     */
    @Override
    protected Button createButton( Composite parent, int id, String label, boolean defaultButton ) {
        if ( id == OK ) {
            return super.createButton( parent, id, Loc.get( "update" ), defaultButton );
        } else {
            return super.createButton( parent, id, label, defaultButton );
        }
    }

}
