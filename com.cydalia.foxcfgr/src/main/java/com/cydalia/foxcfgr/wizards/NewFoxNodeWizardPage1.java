/*
 * Builds the first page of a node-creation wizard, where the user picks a node description from a
 * filterable tree, reads its details in a side panel and, unless the page was built as a second
 * page, sets how many objects to add. Key releases in the search field push the text and the
 * include and exclude id filters into NodeDescFilter, then switch the viewer between a nested tree
 * and a flat table. changeTableViewSelection and changeSelection pass the chosen description to
 * the owning NewFoxNodeWizard by setting its selected description, its entry list and its finish
 * flag. createControl must run first, because it creates the widgets, the filter and the content
 * provider that every other method uses.
 */
package com.cydalia.foxcfgr.wizards;

import com.cydalia.access.Common;
import com.cydalia.access.FoxDescCategory;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.i18n.Loc;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.property.list.IListProperty;
import org.eclipse.core.databinding.property.list.MultiListProperty;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

public class NewFoxNodeWizardPage1 extends WizardPage
{

    private Text             textFilter;
    private TreeViewer       viewer;
    private NodeDescFilter   filter;
    private FoxService       foxService;
    private DescComposite    descComposite;

    private FoxDescriptionsContentProvider contentProvider;

    private Button tableViewCheckBox;

    /**
     * Include id filter, passed to the filter on every search change together with the exclude
     * filter; either may be null.
     */
    private String[] includeDescIdFilter;

    private String excludeDescIdFilter;

    private FoxNode fnParent = null;

    /**
     * Count of objects to create: 1 on a first page and 0 on a second page, and the plus and minus
     * buttons keep it between 1 and 100, so the byte never overflows.
     */
    private byte numbers = 0;

    /**
     * Passed unchanged to NodeDescFilter together with the parent node's description.
     */
    private int treeType;

    private Label numbersLabel;

    private Composite numbersComposite;

    private ECommandService commandService;

    private EHandlerService handlerService;

    /**
     * Create the wizard page.
     */
    public NewFoxNodeWizardPage1(ECommandService commandService, EHandlerService handlerService, boolean secondPage, FoxNode fnParent, String[] includeDescIdFilter, String excludeDescIdFilter, int treeType)
    {
        super("wizardPage");

        this.commandService = commandService;
        this.handlerService = handlerService;

        // Only a first page gets a nonzero count, and createControl uses that count to decide
        // whether to build the count row and its buttons at all.
        if (!secondPage)
            numbers = 1; // add only one object
        
        setTitle(Loc.get("new"));
        setDescription(Loc.get("new_object_text"));
        this.includeDescIdFilter = includeDescIdFilter;
        this.excludeDescIdFilter = excludeDescIdFilter;
        this.fnParent = fnParent;
        this.treeType = treeType;
    }

    private class DescComposite extends Composite
    {
        Label nameValue;
        Label versionValue;
        Label idValue;
        Label manuValue;
        Label descValue;

        DescComposite(Composite parent)
        {
            super(parent, SWT.NONE);

            this.setLayout(new GridLayout(2, false));

            Label nameLabel = new Label(this, SWT.NONE);
            nameLabel.setText(Loc.get("name") + " : ");
            nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

            nameValue = new Label(this, SWT.WRAP);
            nameValue.setText("");
            nameValue.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            Label versionLabel = new Label(this, SWT.NONE);
            versionLabel.setText(Loc.get("version") + " : ");
            versionLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

            versionValue = new Label(this, SWT.WRAP);
            versionValue.setText("");
            versionValue.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            Label idLabel = new Label(this, SWT.NONE);
            idLabel.setText(Loc.get("id") + " : ");
            idLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

            idValue = new Label(this, SWT.WRAP);
            idValue.setText("");
            idValue.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            Label manuLabel = new Label(this, SWT.NONE);
            manuLabel.setText(Loc.get("manufacturer") + " : ");
            manuLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

            manuValue = new Label(this, SWT.WRAP);
            manuValue.setText("");
            manuValue.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));


            Label spacer = new Label(this, SWT.NONE);
            spacer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

            descValue = new Label(this, SWT.WRAP);
            descValue.setText("");
            descValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        }

        /**
         * The panel stays hidden until a description is selected, and changeSelection hides it
         * again when the selection is a category or empty.
         */
        void hide()
        {
            this.setVisible(false);
        }

        /**
         * Shows the panel and fills the value labels; a null manufacturer or description is shown
         * as empty text.
         */
        void setData(String name, String version, String id, String manufacturer, String desc)
        {
            this.setVisible(true);
            nameValue.setText(name);
            versionValue.setText(version);
            idValue.setText(id);
            // With the branding flag set, any manufacturer starting with "Cydalia" is shown as the
            // branding company instead.
            if (Branding.HIDE_OTHER_COMPANY_NAMES && manufacturer != null && manufacturer.startsWith("Cydalia"))
            {
                manufacturer = Branding.BRANDING_COMPANY;
            }
            manuValue.setText(manufacturer == null ? "" : manufacturer);
            if (desc == null)
            {
                descValue.setText("");
            }
            else
            {
                descValue.setText(desc);
            }
            // After relayout, the scrolled parent's minimum height is set to this panel's height
            // at the parent's current client width, so wrapped text taller than the view gets a
            // vertical scrollbar. The parent must be a ScrolledComposite, as it is when
            // createControl builds it.
            layout();
            ((ScrolledComposite) getParent()).setMinHeight(computeSize(getParent().getClientArea().width, SWT.DEFAULT).y);
        }
    }

    /**
     * Create contents of the wizard page.
     * @param parent
     */
    @Override
    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NULL);

        // The service must be fetched before the filter is built and before bindUI, because both
        // read descriptions from it.
        foxService = ((NewFoxNodeWizard)this.getWizard()).getFoxService();

        setControl(container);
        container.setLayout(new GridLayout(4, false));

        // With a parent node, its description is looked up by id so the filter can judge
        // candidates against it; without a parent the filter gets null.
        FoxNodeDesc fdParent = null;
        if (fnParent != null)
            fdParent = foxService.getFoxNodeDescById(fnParent.getDescId());
        filter = new NodeDescFilter(fdParent, treeType);


        tableViewCheckBox = new Button(container, SWT.CHECK);
        tableViewCheckBox.setText(Loc.get("table_view"));
        tableViewCheckBox.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                changeTableViewSelection();
                super.widgetSelected(e);
            }
        });
        // The checkbox takes one column beside the count row, or two columns when that row is not
        // built.
        tableViewCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, numbers > 0 ? 1 : 2, 1));

        if (numbers > 0)
        {
            numbersComposite = new Composite(container, SWT.NONE);
            numbersComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
            GridLayout numbersComGL = new GridLayout(4, false);
            numbersComGL.verticalSpacing = 0;
            numbersComGL.marginHeight = 0;
            numbersComGL.marginWidth = 0;
            numbersComposite.setLayout(numbersComGL);

            numbersLabel = new Label(numbersComposite, SWT.NONE);
            numbersLabel.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, false));

            // Sets the initial "(1 object)" text.
            updateNumberText();
        }


        ImageButton bundlesManagerButton = new ImageButton(container, "Bundles", Loc.get("command_bundle_manager"));
        bundlesManagerButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseDown(MouseEvent e)
            {
                startBundleManager();
                super.mouseDown(e);
            }
        });

        ImageButton searchDevicesButton = new ImageButton(container, "searchDevices", Loc.get("search_devices"));
        searchDevicesButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseDown(MouseEvent e)
            {
                // The dialog is closed and the wizard's finish flag is set before the device
                // search command runs.
                NewFoxNodeWizard wizard = (NewFoxNodeWizard) getWizard();
                WizardDialog wd = (WizardDialog) wizard.getContainer();
                wd.close();
                wizard.finish = true;
                startSearchDevices();
                super.mouseDown(e);
            }
        });

        SashForm sashForm = new SashForm(container, SWT.HORIZONTAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

        GridLayout sashFormGridLayout = new GridLayout(2, false);
        sashFormGridLayout.marginWidth = 0;
        sashFormGridLayout.marginHeight = 0;
        sashForm.setLayout(sashFormGridLayout);

        Composite leftComposite = new Composite(sashForm, SWT.NONE);
        leftComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout rightAndLeftCompositeGL = new GridLayout(1, false);
        rightAndLeftCompositeGL.marginWidth = 0;
        rightAndLeftCompositeGL.marginHeight = 0;
        leftComposite.setLayout(rightAndLeftCompositeGL);

        textFilter = new Text(leftComposite, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
        textFilter.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent ke)
            {
                // Non-empty text switches to table view and empty text switches back to the tree;
                // both paths go through changeTableViewSelection, which rebuilds the viewer.
                filter.setSearchText(textFilter.getText(), includeDescIdFilter, excludeDescIdFilter);
                if (textFilter.getText() != null && !textFilter.getText().isEmpty())
                {
                    tableViewCheckBox.setSelection(true);
                    changeTableViewSelection();
                }
                else
                {
                    tableViewCheckBox.setSelection(false);
                    changeTableViewSelection();
                }
            }
        });
        textFilter.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        textFilter.addSelectionListener(new SelectionAdapter()
        {

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                // Only the cancel icon clears the search: the text goes to the filter as null and
                // the viewer is refreshed and collapsed, while the checkbox keeps its state.
                if (e.detail == SWT.CANCEL)
                {
                    filter.setSearchText(null, includeDescIdFilter, excludeDescIdFilter);
                    viewer.refresh();
                    viewer.collapseAll();
                }
            }
        });
        textFilter.setFocus();

        viewer = new TreeViewer(leftComposite, SWT.BORDER | SWT.FULL_SELECTION);
        // The filter is attached before bindUI sets the input, so the first content shown is
        // already filtered.
        viewer.addFilter(filter);
        viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.setAutoExpandLevel(1);

        
        // A post-selection listener is used so that details and wizard state update after the
        // selection settles, rather than on every intermediate keyboard move.
        viewer.addPostSelectionChangedListener(new ISelectionChangedListener()
        {
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                changeSelection();
            }
        });

        // Ctrl+B in the search field or the tree opens the bundle manager, just as a click on the
        // button does.
        bundlesManagerButton.setKeyListener(new KeyListener(new Control[] {textFilter, viewer.getTree()}, true, SWT.CTRL, 'b')
        {

            @Override
            public void keyPressed()
            {
                startBundleManager();
            }
        });

        Composite rightComposite = new Composite(sashForm, SWT.NONE);
        rightComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        rightComposite.setLayout(rightAndLeftCompositeGL);

        ScrolledComposite scrolledComposite = new ScrolledComposite(rightComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        scrolledComposite.setLayout(new GridLayout(2, false));
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        
        sashForm.setWeights(new int[] {1, 1});

        descComposite = new DescComposite(scrolledComposite);
        // The panel starts hidden, and the scroller's minimum size is taken from its empty default
        // size until setData recomputes the height.
        descComposite.hide();
        scrolledComposite.setContent(descComposite);
        scrolledComposite.setMinSize(scrolledComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        // When the wizard was given id filters, they are applied once here, so the first view
        // respects them before the user types anything.
        if (includeDescIdFilter != null || excludeDescIdFilter != null)
            filter.setSearchText(textFilter.getText(), includeDescIdFilter, excludeDescIdFilter);

        if (numbersComposite != null)
        {
            final ImageButton minusButton = new ImageButton(numbersComposite, "cmd_Minus", "Minus");
            // Minus starts disabled because the count starts at 1, which is the minimum.
            minusButton.setEnabled(false);
    
            final ImageButton addButton = new ImageButton(numbersComposite, "cmd_Add", "Add");
            
            minusButton.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseDown(MouseEvent e)
                {
                    minus(addButton, minusButton);
                    super.mouseDown(e);
                }
            });
    
            // The standard delete key on the viewer decrements the count, in the same way a click
            // on minus does.
            minusButton.setKeyListener(new KeyListener(viewer, true, KeyListener.STANDARD_DELETE)
            {
                @Override
                public void keyPressed()
                {   
                    minus(addButton, minusButton);
                 }
            });
    
            addButton.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseDown(MouseEvent e)
                {
                    add(addButton, minusButton);
                    super.mouseDown(e);
                }
            });
    
            // The standard add key on the viewer increments the count, in the same way a click on
            // plus does.
            addButton.setKeyListener(new KeyListener(viewer, true, KeyListener.STANDARD_ADD)
            {
                @Override
                public void keyPressed()
                {
                    add(addButton, minusButton);
                }
            });            
        }

        // Runs only after the viewer and the filter exist, because it installs the providers and
        // the input on that viewer.
        bindUI();

        // The page stays incomplete until changeSelection sees a description.
        setPageComplete(false);

    }
    
    /**
     * Decrements and relabels the count; at 1 or less minus is disabled, and add is re-enabled
     * because the count is now below 100. For example, from 2 the count becomes 1, the label reads
     * "(1 object)" and minus turns off.
     */
    private void minus(ImageButton addButton, ImageButton minusButton)
    {
        numbers--;

        updateNumberText();
        
        if (numbers <= 1)
            minusButton.setEnabled(false);

        addButton.setEnabled(true);
    }
    
    /**
     * Increments and relabels the count; for example, from 99 it becomes 100, the label reads
     * "(100 objects)" and add turns off. Minus is enabled because the count is now at least 2.
     */
    private void add(ImageButton addButton, ImageButton minusButton)
    {
        numbers++;

        updateNumberText();

        if (numbers >= 100)
            addButton.setEnabled(false);

        minusButton.setEnabled(true);
    }

    /**
     * Creates the command without parameters and runs it through the e4 handler service.
     */
    private void startBundleManager()
    {
        ParameterizedCommand cmd = commandService.createCommand("com.cydalia.foxcfgr.command.bundlemanager", null);
        handlerService.executeHandler(cmd);
    }

    private void startSearchDevices()
    {
        ParameterizedCommand cmd = commandService.createCommand("com.cydalia.foxcfgr.command.searchdevices", null);
        handlerService.executeHandler(cmd);
    }

    /**
     * Returns 0 for a second-page instance, otherwise the chosen count from 1 to 100.
     */
    public int getNumbers()
    {
        return numbers;
    }

    private void bindUI()
    {
        // The children of each element are read from its "foxDescs" bean list property.
        IListProperty childrenProperty = new MultiListProperty(new IListProperty[] {BeanProperties.list("foxDescs")});

        contentProvider = new FoxDescriptionsContentProvider(childrenProperty.listFactory(), null);
        viewer.setContentProvider(contentProvider);

        // Labels come from the "name" bean property, observed on every element the content
        // provider knows, so label text follows changes to that property.
        FoxDescriptionsLabelProvider labelProvider = new FoxDescriptionsLabelProvider(BeanProperties.value("name").observeDetail(
                    contentProvider.getKnownElements()));
        viewer.setLabelProvider(labelProvider);

        // Both tree and table views take their input from the service's description list.
        viewer.setInput(foxService.getFoxDescs());

    }

    private void changeTableViewSelection()
    {
        // The filter receives the table-view state with the text, and the content provider
        // switches shape before the input is reset, so the viewer rebuilds in the new form.
        boolean tableView = tableViewCheckBox.getSelection();
        filter.setSearchText(textFilter.getText(), includeDescIdFilter, excludeDescIdFilter, tableView);

        contentProvider.setTableView(tableViewCheckBox.getSelection());
        viewer.setInput(foxService.getFoxDescs());
        if (!tableView)
        {
            // Tree mode has no grid lines; with search text every level is expanded so matches
            // nested inside categories show, and without text the tree is collapsed.
            viewer.getTree().setLinesVisible(false);

            if (textFilter.getText() != null && !textFilter.getText().isEmpty())
                viewer.expandAll();
            else
                viewer.expandToLevel(0);
        }
        else
        {
            // Table mode shows grid lines and always selects something when there are rows.
            viewer.getTree().setLinesVisible(true);
            if (viewer.getTree().getItems() != null && viewer.getTree().getItems().length > 0)
            {
                // select the entry whose name matches the filter text, otherwise the first one
                int selectedItem = 0;
                // index counts every top-level item, including items that are not descriptions, so
                // it stays aligned with getItems. For example, with items Alarm, Timer and Timer X
                // and the text " Timer ", the trimmed lowercase "timer" matches index 1; with no
                // match, index 0 is used.
                int index = 0;
                for (TreeItem item : viewer.getTree().getItems())
                {
                    if (item.getData() instanceof FoxNodeDesc)
                    {
                        FoxNodeDesc desc = (FoxNodeDesc) item.getData();
                        if (desc.getName().toLowerCase().equals(textFilter.getText().trim().toLowerCase()))
                        {
                            selectedItem = index;
                            break;
                        }
                    }
                    index++;
                }
                // Setting the selection on the SWT tree directly sends no selection event, so
                // changeSelection is called by hand to refresh the panel and the wizard.
                viewer.getTree().setSelection(viewer.getTree().getItems()[selectedItem]);
                changeSelection();
            }
            else
            {
                // With no rows, the selection is cleared and changeSelection hides the panel and
                // resets the wizard.
                viewer.setSelection(null);
                changeSelection();
            }
        }

    }

    private void changeSelection()
    {
        // Only the first element of the viewer's structured selection is used.
        ISelection selection = viewer.getSelection();

        Object selected = ((IStructuredSelection) selection).getFirstElement();

        // A category or an empty selection resets everything: the panel is hidden, the page is
        // incomplete, and the wizard's description, entries and finish flag are cleared so Finish
        // stays disabled.
        if (selected == null || (selected instanceof FoxDescCategory))
        {
            descComposite.hide();

            setPageComplete(false);

            NewFoxNodeWizard wizard = ((NewFoxNodeWizard) this.getWizard());
            wizard.setSelectedFoxDesc(null);
            wizard.getEntries().clear();
            wizard.finish = false;
            ((NewFoxNodeWizard) this.getWizard()).getContainer().updateButtons();

            return;
        }

        if (selected instanceof FoxNodeDesc)
        {
            FoxNodeDesc fd = (FoxNodeDesc) selected;

            // Each getter result goes straight to the panel, where nulls for manufacturer and
            // description become empty text.
            descComposite.setData(fd.getName(), fd.getVersion(), fd.getId(), fd.getManuf(), fd.getDesc());

            setPageComplete(true);

            NewFoxNodeWizard wizard = ((NewFoxNodeWizard) this.getWizard());

            // The wizard gets the description and exactly one entry; with auto numbering, a
            // description named "Sensor" yields the entry name "Sensor 1".
            wizard.setSelectedFoxDesc(fd);
            wizard.getContainer().updateButtons();
            wizard.getEntries().clear();
            // flag 2 marks descriptions whose entry names get a running number
            boolean autoNumbers = fd != null && (fd.getFlags() & Common.FLAGNDESC_AUTONUM) > 0;
            wizard.addEntry(new FoxNodeEntry(autoNumbers ? fd.getName() + " 1" : fd.getName(), ""));

            // The finish flag is set after the entry exists, and the buttons are updated again so
            // the container sees both the completed page and the flag.
            wizard.finish = true;
            ((NewFoxNodeWizard) this.getWizard()).getContainer().updateButtons();
        }
    }

    @Override
    public void setVisible(boolean visible)
    {
        // Each time the page is shown or hidden, focus returns to the search field.
        super.setVisible(visible);

        textFilter.setFocus();
    }
    
    private void updateNumberText()
    {
        // Does nothing on a second page, where no count row exists.
        if (numbersComposite != null)
        {
            if (numbers == 1)
                numbersLabel.setText("(1 object)");
            else
                numbersLabel.setText("(" + numbers + " objects)");
            
            // Relayout lets the label grow for longer text such as "(100 objects)".
            numbersComposite.layout();
        }
        
    }

}
