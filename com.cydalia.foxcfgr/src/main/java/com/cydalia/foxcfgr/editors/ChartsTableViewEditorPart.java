/*
 * Provides an editor part for a charts node, with one tab that shows the node's chart page in an
 * embedded browser and another that edits the chart settings. The settings live in fields: the
 * ordered data point list, the unit list derived from it, the default time range keyword, the
 * max-points value and several display flags. readConfig fills these fields from the node's
 * "config" property inside createControls, before the widgets that show them are built. Buttons,
 * dialogs, drag and drop and check boxes change the fields and mark the part dirty. save writes
 * them back as JSON through saveConfig, plus a separate "maxpoints" property.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.Common;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.dialogs.SelectObjectDlg;
import com.cydalia.foxcfgr.editors.charts.AddDataPointsDialog;
import com.cydalia.foxcfgr.editors.charts.ChartUtils;
import com.cydalia.foxcfgr.editors.charts.EditDataPointsDialog;
import com.cydalia.foxcfgr.editors.charts.SelectedDataPoint;
import com.cydalia.foxcfgr.editors.charts.Unit;
import com.cydalia.foxcfgr.editors.db.EventConfigStruct;
import com.cydalia.foxcfgr.editors.db.EventDesc;
import com.cydalia.foxcfgr.editors.db.StructCore;
import com.cydalia.foxcfgr.editors.db.StructObj;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.MyAction;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.IPartListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class ChartsTableViewEditorPart extends AbstractEditor
{
   /**
    * Limit passed to AddDataPointsDialog when points are chosen through the add button.
    */
   private final static int MAX_DATA_POINTS = 4;
   
   /**
    * Icons for the key column: CON_OUTPUT is shown when a point's isOut() is true and CON_INPUT
    * otherwise. They are static, so every instance of this editor shares them.
    */
   private final static Image CON_OUTPUT = FoxService.getImage("ConOutput.png");
   private final static Image CON_INPUT = FoxService.getImage("ConInput.png");
   private TableViewer tableViewer;
   private Text selectDBLoggerText;
   private ImageButton upDataPointButton;
   private ImageButton downDataPointButton;
   private ImageButton editDataPointButton;
   private ImageButton deleteDataPointButton;
   private ImageButton deleteDBLoggerButton;
   private ImageButton addDBLoggerButton;

   /**
    * Ordered chart series. The table's content provider returns this list's array, so its order is
    * the table order and also the order written to the JSON. The up and down actions reorder it in
    * place.
    */
   private List<SelectedDataPoint> dataPoints;
   /**
    * Axis ranges per unit, kept in step with the distinct units of dataPoints by checkUnits. An
    * entry stays as long as some point still uses its unit, so its min and max values survive
    * other edits.
    */
   private List<Unit> units;
   /**
    * Event configuration built from the node's "config" output value. It stays null until that
    * value exists, and every reader checks for null before using it to look up paths, cores or
    * event descriptions.
    */
   private EventConfigStruct configFromDB;
   private String dbLoggerId = null;
   /**
    * Holds a keyword from getIndexTimeMap, not a display string. The combo turns it into an index
    * with getIndexOfName.
    */
   private String defaultTime = "today";
   /**
    * A value of -1 means raw values (check box ticked, spinner disabled); values 0 to 100000 come
    * from the spinner. It is stored as its own "maxpoints" property, not inside the config JSON.
    */
   private int maxPoints = 0;
   private boolean hideTitle = false;
   private boolean showValues = true;
   private boolean showTotal = true;
   private boolean showCosts = true;
   private boolean showTableTotalCosts = true;
   /**
    * Core id of the current login. The drop handler uses it to pick the core in which dropped node
    * ids are looked up.
    */
   private String myCoreId = null;
   
   public ChartsTableViewEditorPart()
   {
      // Both lists exist from construction on, because readConfig appends to them and the content
      // provider reads dataPoints directly.
      dataPoints =  new LinkedList<SelectedDataPoint>();
      units = new LinkedList<Unit>();
   }
   
   /**
    * Loads the stored values, then builds a chart tab and a settings tab. The settings widgets
    * take their initial state from fields that readConfig sets, which is why readConfig is called
    * before the right-hand settings column is created.
    */
   @PostConstruct
   public void createControls(Composite parent, MPart part)
   {
      // Runs before any getPartNode call in this method.
      this.setMPart(part);
      myCoreId = foxService.getLoginData().getCoreId();
      // The output value "config" holds the event configuration that the table columns and dialogs
      // resolve eids against.
      if (this.getPartNode().getOutputValues().get("config") != null)
      {
         readEventConfigStructFromJson((String)this.getPartNode().getOutputValues().get("config"));
      }
      if (getPartNode().getPropertyValues().get("dblogger") != null)
      {
         dbLoggerId = (String)getPartNode().getPropertyValues().get("dblogger");
      }
      // "maxpoints" may arrive as a String, which Integer.parseInt turns into a number and which
      // throws on non-numeric text, or as an Integer. save always sends it as a String.
      if (getPartNode().getPropertyValues().get("maxpoints") != null)
      {
         if (getPartNode().getPropertyValues().get("maxpoints") instanceof String)
         {
            String maxPointsString = (String)getPartNode().getPropertyValues().get("maxpoints");
            maxPoints = Integer.parseInt(maxPointsString);
         }
         else
         {
            maxPoints = ((Integer)getPartNode().getPropertyValues().get("maxpoints"));
         }
      }

      
      parent.setLayout(new GridLayout(1,true));
      // Two tabs: "charts" with the URL row and the browser, and "settings" with the data point
      // table and the other options.
      TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
      tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      
      TabItem chartItem = new TabItem(tabFolder, SWT.NONE);
      chartItem.setText(Loc.get("charts"));
      
      Composite chartContainer = new Composite(tabFolder,SWT.NONE);
      // Four columns: label, URL text, refresh button and copy button. The browser below spans all
      // four.
      chartContainer.setLayout(new  GridLayout(4,false));
      chartItem.setControl(chartContainer);
      
      String urlBase = foxService.getLoginData().getPublicHost();
      if(urlBase == null || urlBase.isEmpty())
      {
          //No public host available, fall back to the URL base of the login
          urlBase = foxService.getLoginData().getUrlBase();
      } else {
          //Build the URL base from the public host
          urlBase = "http://" + urlBase + "/";
      }
      // The URL is final so that the copy listener and the browser can capture it.
      final String url = urlBase + "charts?id=" + getPartNode().getId();
            
      Label urlLabel = new Label(chartContainer,SWT.NONE);
      urlLabel.setText(Loc.get("url") + " :");
      urlLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
      
      // Read-only, so the URL can be selected and copied but not edited.
      final Text urlText = new Text(chartContainer,SWT.BORDER | SWT.READ_ONLY);
      urlText.setText(url);
      urlText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
      
      ImageButton refreshButton = new ImageButton(chartContainer, "Refresh", Loc.get("refresh"));
      
      // The copy button puts the URL on the clipboard in two formats, plain text and RTF, so the
      // paste target can pick either one.
      final ImageButton copyButton = new ImageButton(chartContainer, "cmd_Copy.gif", Loc.get("copy_url"));
      copyButton.addMouseListener(new MouseAdapter()
      {
          public void mouseDown(MouseEvent e) {
              final Clipboard cb = new Clipboard(copyButton.getDisplay());
              String textData = url;
              // The RTF form wraps the URL in bold and italic control words.
              final String rtfData = "{\\rtf1\\b\\i " + url + "}";
              TextTransfer textTransfer = TextTransfer.getInstance();
              RTFTransfer rtfTransfer = RTFTransfer.getInstance();
              final Transfer[] transfers = new Transfer[] {textTransfer,rtfTransfer};
              final Object[] data = new Object[] {textData,rtfData};
              cb.setContents(data, transfers);           
              // The Clipboard holds native resources, so it is disposed as soon as the contents
              // are set.
              cb.dispose();          
              super.mouseDown(e);      
          }      
      });
      
      // Loads the chart URL at once. The browser is also handed to setBrowser together with that
      // URL.
      final Browser browser=new Browser(chartContainer,SWT.NONE);
      browser.setUrl(url);
      browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,4,1));
      setBrowser(browser, url);
      
      refreshButton.addMouseListener(new MouseAdapter()
      {
          public void mouseDown(MouseEvent e) {
              // Reloads the page the browser currently shows.
              browser.refresh();
              super.mouseDown(e);
          }
      });
      
      
      TabItem settingsItem = new TabItem(tabFolder, SWT.NONE);
      settingsItem.setText(Loc.get("settings"));
      
      Composite settingsContainer = new Composite(tabFolder,SWT.NONE);
      settingsContainer.setLayout(new  GridLayout());
      settingsItem.setControl(settingsContainer);
      // The sash splits the settings tab into the data point column and the other-options column.
      // Their 3:2 weights are set at the end of this method, once both children exist.
      SashForm sashForm = new SashForm(settingsContainer, SWT.NONE);
      sashForm.setLayoutData(new  GridData(GridData.FILL_BOTH));

      //**********First column
      Composite dataPointsComposite = new Composite(sashForm, SWT.NONE);
      dataPointsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      // Six columns: the label followed by five buttons. The table below spans all six.
      dataPointsComposite.setLayout(new  GridLayout(6,false));
      
      Label dataPointsLabel = new Label(dataPointsComposite,SWT.NONE);
      dataPointsLabel.setText(Loc.get("data_points") + " : ");
      dataPointsLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
      
      upDataPointButton = new ImageButton(dataPointsComposite, "Up", Loc.get("up"));
      upDataPointButton.addMouseListener(new MouseAdapter()
      {
          public void mouseDown(MouseEvent e) {
              upDataPoints();
              super.mouseDown(e);      
          }  
      });
      // The up, down, delete and edit buttons start disabled. checkButtonsEnabled switches them on
      // and off from the table selection.
      upDataPointButton.setEnabled(false);
      downDataPointButton = new ImageButton(dataPointsComposite, "Down", Loc.get("down"));
      downDataPointButton.addMouseListener(new MouseAdapter()
      {
          public void mouseDown(MouseEvent e) {
              downDataPoints();
              super.mouseDown(e);      
          }  
      });
      downDataPointButton.setEnabled(false);
      deleteDataPointButton = new ImageButton(dataPointsComposite, "Delete", Loc.get("delete"));
      deleteDataPointButton.addMouseListener(new MouseAdapter()
      {
          public void mouseDown(MouseEvent e) {
              deleteDataPoints();
              super.mouseDown(e);      
          }  
      });
      deleteDataPointButton.setEnabled(false);
      editDataPointButton = new ImageButton(dataPointsComposite, "Edit", Loc.get("edit"));
      // Edits only the first selected point. Its eid finds the EventDesc in configFromDB, and from
      // that the StructObj that owns it. If configFromDB is null or either lookup fails, no dialog
      // opens. On OK the line colour is always taken from the dialog, and the event is replaced
      // only when the dialog returns one.
      editDataPointButton.addMouseListener(new MouseAdapter()
      {
          public void mouseDown(MouseEvent e) {
              if (tableViewer != null)
              {
                  IStructuredSelection sel = (IStructuredSelection)tableViewer.getSelection();
                  if (sel.getFirstElement() != null && sel.getFirstElement() instanceof SelectedDataPoint)
                  {
                      SelectedDataPoint selDataPoint = (SelectedDataPoint)sel.getFirstElement();
                      StructObj dataPoint = null;
                      if (configFromDB != null)
                      {
                          int eid = selDataPoint.getEid();
                          EventDesc ed = configFromDB.getEventDesc(eid);
                          if (ed != null)
                          {
                              dataPoint = configFromDB.getParentByEventDesc(ed);
                          }
                      }
                      if (dataPoint != null && selDataPoint != null)
                      {
                          EditDataPointsDialog dialog = new EditDataPointsDialog(editDataPointButton.getShell(), selDataPoint,dataPoint, dataPoints, false);
                          if (dialog.open() == Dialog.OK)
                          {
                              selDataPoint.setColor(dialog.getLineColor());
                              if (dialog.getEvent() != null)
                              {
                                  selDataPoint.setNewEvent(dialog.getEvent());
                              }                          
                              // The table is refreshed rather than reset, because the same point
                              // object was changed in place.
                              tableViewer.refresh();
                              dirty.setDirty(true);
                          }
                      }
                  }
              }
              super.mouseDown(e);      
         }  
      });
      editDataPointButton.setEnabled(false);
      
      ImageButton addDataPointButton = new ImageButton(dataPointsComposite, "cmd_Add", Loc.get("add"));
      addDataPointButton.addMouseListener(new MouseAdapter()
      {
          public void mouseDown(MouseEvent e) {
             // The tableViewer check guards against clicks that arrive before the table exists,
             // since the table is created after this button.
             if (tableViewer != null)
             {
                 addDataPoints();
             }
             super.mouseDown(e);      
          }  
      });
      
      
      // MULTI lets several rows be moved or deleted together. Each change of selection runs
      // checkButtonsEnabled.
      tableViewer = new TableViewer(dataPointsComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
      tableViewer.getTable().setLinesVisible(true);
      tableViewer.getTable().setHeaderVisible(true);
      tableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,6,1));
      tableViewer.addSelectionChangedListener(new ISelectionChangedListener()
      {
          public void selectionChanged(SelectionChangedEvent event)
          {
              checkButtonsEnabled();
          }
          
      });
      
      // Five columns. The label provider below tells them apart by index 0 to 4 in this order:
      // name, key, event id, path and core.
      TableViewerColumn deviceColumn = new TableViewerColumn(tableViewer, SWT.NONE);
      deviceColumn.getColumn().setText(Loc.get("name"));
      deviceColumn.getColumn().setWidth(150);
      TableViewerColumn keyColumn = new TableViewerColumn(tableViewer, SWT.NONE);
      keyColumn.getColumn().setText(Loc.get("key"));
      keyColumn.getColumn().setWidth(80);
      TableViewerColumn eventIdColumn = new TableViewerColumn(tableViewer, SWT.NONE);
      eventIdColumn.getColumn().setText(Loc.get("event_id"));
      eventIdColumn.getColumn().setWidth(50);
      TableViewerColumn pathColumn = new TableViewerColumn(tableViewer, SWT.NONE);
      pathColumn.getColumn().setText(Loc.get("path"));
      pathColumn.getColumn().setWidth(100);
      TableViewerColumn coreColumn = new TableViewerColumn(tableViewer, SWT.NONE);
      coreColumn.getColumn().setText(Loc.get("core"));
      coreColumn.getColumn().setWidth(100);
      
      // Ignores the input object and returns a fresh array of dataPoints. After each change the
      // code calls setInput(dataPoints) to rebuild the rows.
      tableViewer.setContentProvider(new IStructuredContentProvider() {
          public Object[] getElements(Object inputElement) {              
              return dataPoints.toArray();
          }
      });
      // Each branch sets both the text and the image, so a cell never keeps an image from earlier
      // content.
      tableViewer.setLabelProvider(new CellLabelProvider() {
          public void update(ViewerCell cell) {
              if (cell.getElement() != null && cell.getElement() instanceof SelectedDataPoint)
              {
                 SelectedDataPoint dataPoint = (SelectedDataPoint)cell.getElement();
                              
                 if (cell.getColumnIndex() == 0)
                 {
                     cell.setText(dataPoint.getName());
                     // The icon comes from the node description registered for the point's type;
                     // an unknown type leaves no icon.
                     FoxNodeDesc fnd = foxService.getFoxNodeDescById(dataPoint.getType());
                     if (fnd != null)
                     {   
                         cell.setImage(fnd.getIcon());
                     }
                     else
                     {
                         cell.setImage(null);
                     }
                 }
                 else if (cell.getColumnIndex() == 1)
                 {
                     cell.setText(dataPoint.getKey()+"");
                     cell.setImage(dataPoint.isOut() ? CON_OUTPUT : CON_INPUT);   
                 }
                 else if (cell.getColumnIndex() == 2)
                 {
                     cell.setText(dataPoint.getEid()+"");
                     cell.setImage(null);
                 }
                 else if (cell.getColumnIndex() == 3)
                 {
                     // The path is resolved from the eid through configFromDB, so it stays empty
                     // until the event configuration has arrived.
                     if (configFromDB != null)
                     {
                         cell.setText(configFromDB.getPath(dataPoint.getEid()));
                         cell.setImage(null);
                     }
                     else
                     {
                         cell.setText("");
                         cell.setImage(null);
                     }
                 }
                 else if (cell.getColumnIndex() == 4)
                 {
                     // Builds a label for the core that owns the eid. A core whose id matches the
                     // login's core id gets the localized "this_core" text after its name, or
                     // alone if it has no name. Any other core gets its name and id in brackets,
                     // or just its id, followed by its host in brackets. For example, name
                     // "Plant", id "c2" and host "h2" give "Plant (c2) (h2)".
                     if (configFromDB != null)
                     {
                          StructCore core = configFromDB.getCore(dataPoint.getEid());
                          if (core == null)
                          {
                              cell.setText("");
                              cell.setImage(null);
                          }
                          else
                          {
                              String name = core.getName();
                              if (core.getId() != null && core.getId().equals(foxService.getLoginData().getCoreId()))
                              {
                                  if (name != null && !name.isEmpty())
                                  {
                                      name = name + " " + Loc.get("this_core");
                                  }
                                  else
                                  {
                                      name = Loc.get("this_core");
                                  }
                              }
                              else
                              {
                                  if (name != null && !name.isEmpty())
                                  {
                                      name = name + " (" + core.getId() + ")";
                                  }
                                  else
                                  {
                                      name = core.getId();
                                  }
                                  name = name + " (" + core.getHost() + ")";
                              }
                              cell.setText(name);
                              cell.setImage(null);                              
                          }
                     }
                     else
                     {
                         cell.setText("");
                         cell.setImage(null);
                     }
                 }
                 else
                 {
                     cell.setText("");
                     cell.setImage(null);
                 }
             }
             else
             {
                 cell.setText("");
                 cell.setImage(null);                 
             }              
         }
      });
      
      // Pressing the standard delete key on the table runs the same removal as the delete button.
      deleteDataPointButton.setKeyListener(new KeyListener(tableViewer, true, KeyListener.STANDARD_DELETE)
      {
         @Override
         public void keyPressed()
         {            
            deleteDataPoints();  
         }
      });
      // Fills dataPoints, units, defaultTime and the flags before the table gets its input and
      // before the settings controls below read those fields.
      readConfig();
      tableViewer.setInput(dataPoints);
      
      // Drops carry plain text, which the drop handler reads as node ids joined by ";".
      Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};
      tableViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, new ViewerDropAdapter(tableViewer)
      {
          public void drop(DropTargetEvent event)
          {
              // The superclass is called first, then the text is parsed. For example, "a;b" gives
              // two lookups by id. Ids that do not resolve leave null entries, which the loop
              // below skips.
              super.drop(event);
              FoxNode[] nodes = null;
              if (event.data instanceof String)
              {
                 String ids = (String)event.data;
                 String idsArray[] = ids.split(";");
                 nodes = new FoxNode[idsArray.length];
                 int index = 0;
                 for (String id : idsArray)
                 {
                     nodes[index] = foxService.getFoxNodeById(id);
                     index ++;
                 }
              } 
              if (nodes != null)
              {
                  boolean dataPointAdded = false;
                  for (FoxNode node : nodes)
                  {
                      // Only objects of the login's core (myCoreId) count. A dropped node with no
                      // object there, or an object with no event description, is ignored without
                      // any message.
                      StructCore core = configFromDB != null ? configFromDB.getCore(myCoreId) : null;
                      if (core != null && node != null)
                      {
                         StructObj obj = core.getObj(node.getId());
                         if (obj != null)
                         {
                             EventDesc ed = obj.getFirstEventDesc();
                             if (ed != null)
                             {
                                 // Each accepted node becomes a point for its object's first event
                                 // description. The colour is chosen from the points already in
                                 // the list, and the units are checked again after each addition.
                                 dataPoints.add(new SelectedDataPoint(obj.getId(), obj.getName(), obj.getType(), ed.getEid(), ed.getKey(),ed.getType(),ed.getUnit(), (ed.isDirOut()), ChartUtils.getAutoLineColor(dataPoints)));
                                 dataPointAdded = true;
                                 checkUnits();
                             }
                         }
                      }
                  }        
                  // The table is reset and the part marked dirty only if at least one point was
                  // added.
                  if (dataPointAdded)
                  {
                      tableViewer.setInput(dataPoints);
                      dirty.setDirty(true);
                  }
              }
          }
          
          // Accepts any target and transfer type, so rows can be dropped anywhere on the table.
          // performDrop returns true, and the actual work happens in the drop override above.
          @Override
          public boolean validateDrop(Object target, int operation, TransferData transferType)
          {
              return true;
          }
          
          @Override
          public boolean performDrop(Object data)
          {
              return true;
          }
      });
     
      // The context menu offers rename and jump. Double-click jumps, and F2 renames.
      UIUtils.createMenu(tableViewer, getRenameAction(), getJumpAction());
      tableViewer.addDoubleClickListener(new IDoubleClickListener()
      {
         @Override
         public void doubleClick(DoubleClickEvent event)
         {
            jump();
         }
      });
      
      new KeyListener(tableViewer, true, SWT.F2)
      {
         @Override
         public void keyPressed()
         {            
            rename();  
         }
      };
      
      Composite otherSettingsComposite = new Composite(sashForm,SWT.BORDER);
      otherSettingsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      otherSettingsComposite.setLayout(new  GridLayout(4,false));
      
      Label selectDbLoggerLabel = new Label(otherSettingsComposite,SWT.NONE);
      selectDbLoggerLabel.setText(Loc.get("select_dblogger") + " : ");
      selectDbLoggerLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
      
      // Display only: the DB logger is changed through the two buttons next to the field, never by
      // typing.
      selectDBLoggerText = new Text(otherSettingsComposite,SWT.BORDER);
      selectDBLoggerText.setEnabled(false);
      selectDBLoggerText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
      setDBLoggerText();
      
      
      deleteDBLoggerButton = new ImageButton(otherSettingsComposite, "Delete", Loc.get("delete"));
      deleteDBLoggerButton.addMouseListener(new MouseAdapter()
      {
          public void mouseDown(MouseEvent e) {
              deleteDBLogger();    
              super.mouseDown(e);      
          }  
      });
      addDBLoggerButton = new ImageButton(otherSettingsComposite, "SelectDBLogger", Loc.get("select_dblogger"));
      addDBLoggerButton.addMouseListener(new MouseAdapter()
      {
          public void mouseDown(MouseEvent e) {
             addDBLogger();
             super.mouseDown(e);      
          }  
      });
      
      // Exactly one of the two buttons is enabled: delete when an id is set, select when it is
      // null or empty.
      if (dbLoggerId != null && !dbLoggerId.equals(""))
      {
          deleteDBLoggerButton.setEnabled(true);
          addDBLoggerButton.setEnabled(false);
      }
      else
      {
          deleteDBLoggerButton.setEnabled(false);
          addDBLoggerButton.setEnabled(true);
      }

      // The standard delete and add keys in the logger field run the same actions as the two
      // buttons.
      deleteDBLoggerButton.setKeyListener(new KeyListener(selectDBLoggerText, true, KeyListener.STANDARD_DELETE)
      {
         @Override
         public void keyPressed()
         {            
            deleteDBLogger();  
         }
      });
      
      addDBLoggerButton.setKeyListener(new KeyListener(selectDBLoggerText, true, KeyListener.STANDARD_ADD)
      {
         @Override
         public void keyPressed()
         {            
            addDBLogger();  
         }
      });
      
      
      Label defaultRangeLabel = new Label(otherSettingsComposite,SWT.NONE);
      defaultRangeLabel.setText(Loc.get("default_range") + " : ");
      defaultRangeLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
      
      // The item order must match the indices in getIndexTimeMap. The stored keyword selects the
      // matching item through getIndexOfName.
      final Combo defaultRangeCombo = new Combo(otherSettingsComposite, SWT.READ_ONLY);
      defaultRangeCombo.setItems(new String[] {Loc.get("one_day"), Loc.get("one_week"),Loc.get("one_month"),Loc.get("one_year"),Loc.get("three_years")});
      defaultRangeCombo.select(getIndexOfName(defaultTime));
      defaultRangeCombo.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // The combo index is turned into the stored keyword through getIndexTimeMap, so the
            // item order above must match that map.
            defaultTime = getIndexTimeMap().get(defaultRangeCombo.getSelectionIndex());
            dirty.setDirty(true);
            super.widgetSelected(e);
         }
      });
      defaultRangeCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3,1));

      // Ticked when maxPoints is negative, which is the raw-values mode.
      final Button rawValuesCheckBox = new Button(otherSettingsComposite, SWT.CHECK);
      rawValuesCheckBox.setText(Loc.get("use_raw_values_slower"));
      if (maxPoints < 0)
      {
          rawValuesCheckBox.setSelection(true);
      }
      rawValuesCheckBox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 4,1));

      Label maximumPointsLabel = new Label(otherSettingsComposite,SWT.NONE);
      maximumPointsLabel.setText("MaximumPoints : ");
      maximumPointsLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
      // The spinner's range is 0 to 100000. Its initial value is set before the modify listener is
      // added, so building the editor does not mark it dirty.
      final Spinner maximumPointsSpinner = new Spinner (otherSettingsComposite, SWT.BORDER);
      maximumPointsSpinner.setMinimum(0);
      maximumPointsSpinner.setMaximum(100000);
      // In raw mode the spinner shows 0 and is disabled, so it cannot overwrite the -1.
      if (maxPoints < 0)
      {
          maximumPointsSpinner.setSelection(0);
          maximumPointsSpinner.setEnabled(false);
      }
      else
      {
          maximumPointsSpinner.setSelection(maxPoints);
          maximumPointsSpinner.setEnabled(true);
      }
      maximumPointsSpinner.addModifyListener(new ModifyListener()
      {
         
         @Override
         public void modifyText(ModifyEvent e)
         {
            // Every change of the spinner value is copied straight into maxPoints.
            maxPoints = maximumPointsSpinner.getSelection();
            setDirty(true);            
         }
      });
      maximumPointsSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3,1));
      // Switching raw mode keeps the spinner's own value. For example, with the spinner at 500,
      // ticking the box sets maxPoints to -1, and unticking it restores 500.
      rawValuesCheckBox.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {            
            if (rawValuesCheckBox.getSelection())
            {
               maxPoints = -1;
               maximumPointsSpinner.setEnabled(false);
            }
            else
            {
               maxPoints = maximumPointsSpinner.getSelection();
               maximumPointsSpinner.setEnabled(true);
            }
            setDirty(true);            
            super.widgetSelected(e);
         }
      });
      
      // Each of the following check boxes mirrors one boolean field that saveConfig writes into
      // the config JSON. Each starts from the value readConfig loaded.
      final Button hideTitleButton = new Button(otherSettingsComposite, SWT.CHECK);
      hideTitleButton.setText(Loc.get("hide_title"));
      hideTitleButton.setSelection(hideTitle);
      hideTitleButton.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            hideTitle = hideTitleButton.getSelection();
            setDirty(true);
            super.widgetSelected(e);
         }
      });
      hideTitleButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false,4,1));
      
      final Button showValuesButton = new Button(otherSettingsComposite, SWT.CHECK);
      showValuesButton.setText(Loc.get("show_values"));
      showValuesButton.setSelection(showValues);
      showValuesButton.addSelectionListener(new SelectionAdapter()
      {
          @Override
          public void widgetSelected(SelectionEvent e)
          {
              showValues = showValuesButton.getSelection();
              setDirty(true);
              super.widgetSelected(e);
          }
      });
      showValuesButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false,4,1));

      final Button showCostsButton = new Button(otherSettingsComposite, SWT.CHECK);
      showCostsButton.setText(Loc.get("show_costs"));
      showCostsButton.setSelection(showCosts);
      showCostsButton.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            showCosts = showCostsButton.getSelection();
            setDirty(true);
            super.widgetSelected(e);
         }
      });
      showCostsButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false,4,1));

      final Button showTotalButton = new Button(otherSettingsComposite, SWT.CHECK);
      showTotalButton.setText(Loc.get("show_total"));
      showTotalButton.setSelection(showTotal);
      showTotalButton.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            showTotal = showTotalButton.getSelection();
            setDirty(true);
            super.widgetSelected(e);
         }
      });
      showTotalButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false,4,1));


      final Button showTableTotalCostsButton = new Button(otherSettingsComposite, SWT.CHECK);
      showTableTotalCostsButton.setText(Loc.get("show_table_total_costs"));
      showTableTotalCostsButton.setSelection(showTableTotalCosts);
      showTableTotalCostsButton.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            showTableTotalCosts = showTableTotalCostsButton.getSelection();
            setDirty(true);
            super.widgetSelected(e);
         }
      });
      showTableTotalCostsButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false,4,1));

      sashForm.setWeights(new int[] { 3, 2 });
   }
   
   /**
    * Collects the selected rows that are SelectedDataPoint objects and hands them to the list
    * version of deleteDataPoints. The part is marked dirty only if at least one point was removed.
    */
   private void deleteDataPoints()
   {
      if (tableViewer != null)
      {
         IStructuredSelection sel = (IStructuredSelection)tableViewer.getSelection();
         if (sel.toArray() != null && sel.toArray().length > 0)
         {
            List<SelectedDataPoint> deleteDataPoints = new LinkedList<SelectedDataPoint>();
            for (Object o : sel.toArray())
            {               
                if (o instanceof SelectedDataPoint)
                {                
                    deleteDataPoints.add((SelectedDataPoint)o);
                }
            }
            if (deleteDataPoints.size() > 0)
            {
               deleteDataPoints(deleteDataPoints);
               dirty.setDirty(true);     
            }   
         }
      }
   }
   
   /**
    * Takes effect at once and does not wait for save. It clears the id, swaps the button states,
    * empties the field, sends an empty "dblogger" property and tells the node to "readconf".
    */
   private void deleteDBLogger()
   {
      //Delete DBLogger
      dbLoggerId = null;
      addDBLoggerButton.setEnabled(true);
      deleteDBLoggerButton.setEnabled(false);
      setDBLoggerText();
      foxService.sendUpdateProperty("dblogger", dbLoggerId != null ? dbLoggerId : "", getPartNode().getId());
      foxService.sendCmd(getPartNode().getId(), "readconf");      
   }
   
   /**
    * Moves every selected point up by one place, but only if the topmost selected point is not
    * already first. Otherwise nothing moves, so the selected block keeps its shape.
    */
   private void upDataPoints()
   {
       IStructuredSelection sel = tableViewer.getStructuredSelection();
       if(sel.getFirstElement() != null)
       {
           List<SelectedDataPoint> selectedDataPoints = new LinkedList<SelectedDataPoint>();
           for (Object object : sel.toArray())
           {
               if (object instanceof SelectedDataPoint)
               {
                   SelectedDataPoint selected = (SelectedDataPoint)object;
                   // Insertion by list position: selected goes in front of the first collected point
                   // that lies below it in dataPoints, which keeps the selection in ascending
                   // index order. Example: picking rows 5, 2, 4 gives 2, 4, 5.
                   if (selectedDataPoints.size() != 0)
                   {
                       int addIndex = 0;
                       for (SelectedDataPoint other : selectedDataPoints)
                       {
                           if (dataPoints.indexOf(selected) < dataPoints.indexOf(other))
                           {
                               break;
                           }
                           addIndex ++;
                       }
                       selectedDataPoints.add(addIndex,selected);
                   }
                   else
                   {
                       
                       selectedDataPoints.add(selected);                           
                   }
               }
           }
           if (selectedDataPoints.size() > 0)
           {
               // The guard checks only the first element, which is the smallest index after the
               // sort above. For example, with [A,B,C,D] and B and C selected, B moves to index 0
               // and then C to index 1, giving [B,C,A,D].
               if (dataPoints.indexOf(selectedDataPoints.get(0)) > 0)
               {               
                   for (SelectedDataPoint selected : selectedDataPoints)
                   {
                       // Each point is taken out and put back one place higher. Because of the
                       // ascending order, a point that moved earlier never lands on a later one's
                       // old slot.
                       int index = dataPoints.indexOf(selected);
                       dataPoints.remove(selected);
                       dataPoints.add(index-1,selected);
                   }
                   tableViewer.setInput(dataPoints);
                   checkButtonsEnabled();
                   setDirty(true);
               }
           }
       }       
   }
   
   /**
    * Moves every selected point down by one place, but only if the bottommost selected point is
    * not already last.
    */
   private void downDataPoints()
   {
       IStructuredSelection sel = tableViewer.getStructuredSelection();
       if(sel.getFirstElement() != null)
       {
           List<SelectedDataPoint> selectedDataPoints = new LinkedList<SelectedDataPoint>();
           for (Object object : sel.toArray())
           {
               if (object instanceof SelectedDataPoint)
               {
                   SelectedDataPoint selected = (SelectedDataPoint)object;
                   // This is the mirror image of upDataPoints. selected goes in front of the first
                   // collected point above it, which gives descending order. Example: picking rows
                   // 5, 2, 4 gives 5, 4, 2, so the bottom point moves first and the others follow
                   // into the freed slots.
                   if (selectedDataPoints.size() != 0)
                   {
                       int addIndex = 0;
                       for (SelectedDataPoint other : selectedDataPoints)
                       {
                           if (dataPoints.indexOf(selected) > dataPoints.indexOf(other))
                           {
                               break;
                           }
                           addIndex ++;
                       }
                       selectedDataPoints.add(addIndex,selected);
                   }
                   else
                   {
                       selectedDataPoints.add(selected);
                   }
               }
           }
           if (selectedDataPoints.size() > 0)
           {
               // The first element is the largest index after the sort. For example, with
               // [A,B,C,D] and B and C selected, C moves to index 3 and then B to index 2, giving
               // [A,D,B,C].
               if (dataPoints.indexOf(selectedDataPoints.get(0)) < (dataPoints.size()-1))
               {               
                   for (SelectedDataPoint selected : selectedDataPoints)
                   {
                       int index = dataPoints.indexOf(selected);
                       dataPoints.remove(selected);
                       dataPoints.add(index+1,selected);
                   }
                   tableViewer.setInput(dataPoints);
                   checkButtonsEnabled();
                   setDirty(true);
               }
           }
       }       
   }
   
   /**
    * The delete and edit buttons are enabled for any non-empty selection. Up and down are enabled
    * only when every selected row can move in that direction.
    */
   private void checkButtonsEnabled()
   {
       IStructuredSelection sel = tableViewer.getStructuredSelection();
       if(sel.getFirstElement() != null)
       {
           boolean upEnabled = true;
           for (Object o : sel.toArray())
           {
               // An index below 1 covers both the first row (0) and an element not found in the
               // list (-1). Either one disables up.
               if (dataPoints.indexOf(o) < 1)
               {
                   upEnabled = false;
                   break;
               }               
           }
           upDataPointButton.setEnabled(upEnabled);
            
           boolean downEnabled = true;
           for (Object o : sel.toArray())
           {
               // With 4 points, size - 2 is 2, so a selected row at index 3 disables down.
               if (dataPoints.indexOf(o) > (dataPoints.size() - 2))
               {
                  downEnabled = false;
                  break;
               }
           }
           downDataPointButton.setEnabled(downEnabled);
           
           deleteDataPointButton.setEnabled(true);
           editDataPointButton.setEnabled(true);
       }       
       else
       {         
           upDataPointButton.setEnabled(false);
           downDataPointButton.setEnabled(false);
           deleteDataPointButton.setEnabled(false);
           editDataPointButton.setEnabled(false);
       }       
   }
   
   /**
    * Opens the object picker with no parent shell, the "fox.db" argument and the current id. On OK
    * the choice takes effect at once without marking the part dirty: the property is sent, with a
    * null id sent as an empty string, and the node is told to "readconf".
    */
   private void addDBLogger()
   {
       SelectObjectDlg dlg = new SelectObjectDlg(null, foxService, true, "fox.db", dbLoggerId, Loc.get("select_dblogger"));
       if (dlg.open() == Dialog.OK)
       {
           //Add DBLogger
           dbLoggerId = dlg.getSelectedId();
           addDBLoggerButton.setEnabled(false);
           deleteDBLoggerButton.setEnabled(true);
           setDBLoggerText();
           foxService.sendUpdateProperty("dblogger", dbLoggerId != null ? dbLoggerId : "", getPartNode().getId());
           foxService.sendCmd(getPartNode().getId(), "readconf");          
       }       
   }
   
   /**
    * Shows the logger node's name if the id resolves, the raw id if it does not, and an empty
    * field if no id is set.
    */
   private void setDBLoggerText()
   {
       if (dbLoggerId != null)
       {
           FoxNode node = foxService.getFoxNodeById(dbLoggerId);
           if (node != null)
           {
               selectDBLoggerText.setText(node.getName());
           }
           else
           {
               selectDBLoggerText.setText(dbLoggerId);
           }
       }
       else
       {
           selectDBLoggerText.setText("");
       }
   }
   
   /**
    * Brings units into line with the distinct non-null units of dataPoints. Units that no point
    * uses any more are removed, and missing ones are added, while existing entries keep their min
    * and max. For example, with points in "kWh", "kWh" and "W" and units [kWh, V], V is removed,
    * kWh keeps its range and W is added.
    */
   private void checkUnits()
   {
       if (this.dataPoints != null)
       {
           
           // Collects the distinct units in the order they first appear in dataPoints.
           List<String> availableUnits = new LinkedList<String>();
           for (SelectedDataPoint sdp : this.dataPoints)
           {
               if (sdp.getUnit() != null)
               { 
                   boolean available = false;
                   for (String availableUnit : availableUnits)
                   {
                       if (availableUnit.equals(sdp.getUnit()))
                       {
                           available = true;
                           break;
                       }
                   }
                   if (!available)
                   {
                       availableUnits.add(sdp.getUnit());
                   }
               }
           }
           //delete units
           List<Unit> unitsToDelete = new LinkedList<Unit>();
           for (Unit unit : units)
           {
               boolean available = false;
               for (String availableUnit : availableUnits)
               {
                   if (unit.getUnit().equals(availableUnit))
                   {
                       available = true;
                       break;
                   }
               }
               if (!available)
               {
                   unitsToDelete.add(unit);
               }
           }
           if (unitsToDelete != null && unitsToDelete.size() > 0)
           {
               for (Unit deleteUnit : unitsToDelete)
               {
                   units.remove(deleteUnit);
               }
           }
           
           //add units           
           for (String availableUnit : availableUnits)
           {
               boolean available = false;
               for (Unit unit : units)
               {
                   if (unit.getUnit().equals(availableUnit))
                   {
                       available = true;
                       break;
                   }
               }
               if (!available)
               {
                   Unit unit = new Unit();
                   unit.setUnit(availableUnit);
                   // The empty unit gets an empty name without a lookup. Any other unit takes its
                   // display text from Common.
                   unit.setName(availableUnit.equals("") ? "" : Common.getInstance().getUnit(availableUnit).text);
                   // A new unit starts with the full int range, which saveConfig writes as its min
                   // and max.
                   unit.setMin(Integer.MIN_VALUE);
                   unit.setMax(Integer.MAX_VALUE);
                   units.add(unit);
               }
           }
       }
   }
   
   /**
    * Removes each given point and resets the table input after every removal. checkUnits runs once
    * at the end, so units no longer in use disappear. A null list does nothing.
    */
   private void deleteDataPoints(List<SelectedDataPoint> selDataPoints)
   {
      if (selDataPoints != null)
      {
         for (SelectedDataPoint sdp : selDataPoints)
         {
           dataPoints.remove(sdp);
           tableViewer.setInput(dataPoints);
         }
         checkUnits();
         
      }    
   }
   
   @Override
   public void dispose()
   {

   }

   /**
    * On Windows only, it restarts the browser and registers a new part listener on each call. That
    * listener removes itself on the first deactivation it receives and stops the browser, so each
    * restart is paired with one stop.
    */
   @Override
   public void setFocus()
   {
      if (FoxUtils.isWindows())
      {
          IPartListener partListener = new IPartListener()
          {
            
            @Override
            public void partVisible(MPart part)
            {
            }
            
            @Override
            public void partHidden(MPart part)
            {
            }
            
            @Override
            public void partDeactivated(MPart part)
            {
                partService.removePartListener(this);
                stopBrowser();
            }
            
            @Override
            public void partBroughtToTop(MPart part)
            {
            }
            
            @Override
            public void partActivated(MPart part)
            {
            }
          };
          
          partService.addPartListener(partListener);
          restartBrowser();
      }
   }
   
   /**
    * The action is visible only when the first selected row is a point whose id resolves to a
    * node. rename checks the same condition again before it runs.
    */
   private Action getRenameAction()
   {
      Action renameAction = new MyAction()
      {         
         public boolean isVisible()
         {
            IStructuredSelection thisSelection = (IStructuredSelection)tableViewer.getSelection();
            if (thisSelection != null)
            {
               Object sel = thisSelection.getFirstElement();
               if (sel instanceof SelectedDataPoint)
               {
                   SelectedDataPoint sdp = (SelectedDataPoint)sel;
                   FoxNode node = foxService.getFoxNodeById(sdp.getId());
                   if (node != null)
                   {
                       return true;
                   }
               }               
            }
            return false;
         }
         @Override
         public void run()
         {
            super.run();
            rename(); 
         }
      };
      renameAction.setText(Loc.get("rename"));
      renameAction.setImageDescriptor(ImageCreator.createIconDesc("cmd_Rename.gif"));
      return renameAction;
   }
   
   /**
    * Uses the same visibility test as the rename action. jump itself does not repeat the node
    * lookup.
    */
   private Action getJumpAction()
   {
      Action jumpAction = new MyAction()
      {         
         public boolean isVisible()
         {
            IStructuredSelection thisSelection = (IStructuredSelection)tableViewer.getSelection();
            if (thisSelection != null)
            {
               Object sel = thisSelection.getFirstElement();
               if (sel instanceof SelectedDataPoint)
               {
                   SelectedDataPoint sdp = (SelectedDataPoint)sel;
                   FoxNode node = foxService.getFoxNodeById(sdp.getId());
                   if (node != null)
                   {
                       return true;
                   }
               }               
            }
            return false;
         }
         @Override
         public void run()
         {
            super.run();
            jump();
         }
      };
      jumpAction.setText(Loc.get("jump_to_object"));
      jumpAction.setImageDescriptor(ImageCreator.createIconDesc("Jump.png"));
      return jumpAction;
   }
   
   /**
    * Renames the node behind the first selected point through RenameDlg. The new name and
    * description are sent to the service; the local point's name is not changed here.
    */
   private void rename()
   {
      IStructuredSelection thisSelection = (IStructuredSelection)tableViewer.getSelection();
      if (thisSelection != null)
      {
         Object sel = thisSelection.getFirstElement();
         if (sel instanceof SelectedDataPoint)
         {
             SelectedDataPoint sdp = (SelectedDataPoint)sel;
             FoxNode node = foxService.getFoxNodeById(sdp.getId());
             if (node != null)
             {
                RenameDlg dlg = new RenameDlg(tableViewer.getTable().getShell(), node);
                if (dlg.open() == Dialog.OK)
                {
                   foxService.sendRenameNode(node.getId(), dlg.getName(), dlg.getDesc());
                }
             }
         }
            
      }
   }
   
   /**
    * Asks the service to reveal the first selected point's node id in the tree.
    */
   private void jump()
   {
      IStructuredSelection thisSelection = (IStructuredSelection)tableViewer.getSelection();
      if (thisSelection != null)
      {
         Object sel = thisSelection.getFirstElement();         
         if (sel instanceof SelectedDataPoint)
         {
            foxService.revealFoxNodeInTree(((SelectedDataPoint)sel).getId());
         }
      }
   }
   
   /**
    * Builds a new map on each call. The indices 0 to 4 must match the item order of the default
    * range combo.
    */
   private Map<Integer,String> getIndexTimeMap()
   {
      Map<Integer,String> indexTimeMap = new HashMap<Integer,String>();
      indexTimeMap.put(0,"today");
      indexTimeMap.put(1,"thisweek");
      indexTimeMap.put(2,"thismonth");
      indexTimeMap.put(3,"thisyear");
      indexTimeMap.put(4,"threeyears");      
      return indexTimeMap;
   }
   
   /**
    * Reverse lookup in getIndexTimeMap. For example, "thismonth" gives 2. A null name gives 0 (one
    * day), and a keyword not in the map gives null.
    */
   private Integer getIndexOfName(String name)
   {
      if (name == null)
      {
         return 0;
      }
      Map<Integer,String> indexTimeMap = getIndexTimeMap();
      for (Integer key : indexTimeMap.keySet())
      {
         if (indexTimeMap.get(key).equals(name))
         {
            return key;
         }
      }
      return null;
   }
   

   /**
    * Expects event data of the form "<nodeId>;config". For example, "<this node's id>;config"
    * rebuilds configFromDB from the current output value. Other ids, other keys or a different
    * number of parts are ignored. The table is not refreshed here.
    */
   @Inject @Optional
   private void getNotifiedDescsVals(@UIEventTopic("updateVals") String data)
   {
      if (data != null)
      {
         String[] splited = data.split(";");
         if(splited != null && splited.length == 2 && splited[0].equals(this.getPartNode().getId()) && splited[1].equals("config"))
         {
            if (this.getPartNode().getOutputValues().get("config") != null)
            {
               readEventConfigStructFromJson((String)this.getPartNode().getOutputValues().get("config"));
            }
         }
      }
   }
   
   /**
    * Replaces the whole structure; nothing from the previous one is kept.
    */
   private void readEventConfigStructFromJson(String config)
   {
      configFromDB = new EventConfigStruct(config);
   }
   
   /**
    * Sends the config JSON and then maxpoints as decimal text, for example "-1" in raw mode, and
    * finally clears the dirty flag.
    */
   @Persist
   public void save(MDirtyable dirty)
   {     
      saveConfig();
      foxService.sendUpdateProperty("maxpoints", ""+ maxPoints, getPartNode().getId());
      dirty.setDirty(false);
   }
   
   /**
    * Serializes the settings as one JSON object with a "dataPoints" array (id, name, type, eid,
    * key, etype, unit, out, color), a "units" array (unit, min, max), "defaultTime" and the five
    * flags. Unit names are not written, because readConfig derives them again. If an IOException
    * occurs, the trace is printed and nothing is sent.
    */
   private void saveConfig()
   {
      JsonFactory jFactory = new JsonFactory();
      try
      {
         StringWriter sw = new StringWriter();
         
         JsonGenerator jg = jFactory.createGenerator(sw);
         jg.writeStartObject(); //big object
         
         jg.writeFieldName("dataPoints");
         jg.writeStartArray(); //dataPoints array
            for (SelectedDataPoint dataPoint : dataPoints)
            {
               jg.writeStartObject(); //dataPoint
               
               jg.writeStringField("id",dataPoint.getId());
               jg.writeStringField("name",dataPoint.getName());
               jg.writeStringField("type",dataPoint.getType());
               jg.writeNumberField("eid",dataPoint.getEid());
               jg.writeStringField("key",dataPoint.getKey());
               jg.writeNumberField("etype",dataPoint.getEtype());
               jg.writeStringField("unit",dataPoint.getUnit());
               jg.writeBooleanField("out",dataPoint.isOut());
               jg.writeStringField("color",dataPoint.getColor());
               
               jg.writeEndObject();
            }            
         jg.writeEndArray(); //dataPoints array
         
         jg.writeFieldName("units");
         jg.writeStartArray(); //units array
            for (Unit unit : units)
            {
               jg.writeStartObject(); //Unit
               
               jg.writeStringField("unit",unit.getUnit());
               jg.writeNumberField("min",unit.getMin());
               jg.writeNumberField("max",unit.getMax());               
               
               jg.writeEndObject();
            }            
         jg.writeEndArray(); //units array
         
         
         jg.writeStringField("defaultTime",defaultTime);
         jg.writeBooleanField("hideTitle",hideTitle);
         jg.writeBooleanField("showValues",showValues);
         jg.writeBooleanField("showTotal",showTotal);
         jg.writeBooleanField("showCosts",showCosts);
         jg.writeBooleanField("showTableTotalCosts",showTableTotalCosts);
         
         jg.writeEndObject(); //big object
         jg.close();
         // Sent only after close, so the writer holds the complete JSON text.
         foxService.sendUpdateProperty("config", sw.toString(), getPartNode().getId());
      }
      catch (IOException e1)
      {
         e1.printStackTrace();
      }      
   }
   
   /**
    * Tells the node to "readconf", then parses the "config" property value already on the node. It
    * appends to dataPoints and units without clearing them and does nothing for a null or empty
    * value.
    */
   private void readConfig()
   {
      foxService.sendCmd(getPartNode().getId(), "readconf");
      String jsonText = (String)getPartNode().getPropertyValues().get("config");
      if (jsonText != null && !jsonText.equals(""))
      {
         JsonFactory factory = new JsonFactory();
         
         try
         {
            JsonParser jp = factory.createParser(jsonText);
            
            // The first token is the opening brace of the outer object. The loop then reads one
            // field name at a time until the matching end of the object.
            jp.nextToken();            
            while(jp.nextToken() != JsonToken.END_OBJECT)
            {
               if (jp.getCurrentName().equals("dataPoints"))
               {                     
                  // Steps onto the array start, so that each nextToken below opens one point
                  // object until the array ends.
                  jp.nextToken();
                  while (jp.nextToken() != JsonToken.END_ARRAY)
                  {
                     String id = null;
                     String name = null;
                     String type = null;
                     // Fields missing from a point keep these defaults: -1 for eid and etype,
                     // false for out and null for the strings.
                     int eid = -1;
                     String key = null;
                     int etype = -1;
                     String unit = null;
                     boolean out = false;
                     String color = null;
                     while(jp.nextToken() != JsonToken.END_OBJECT)
                     {
                        String currentName = jp.getCurrentName();
                        // Moves from the field name to its value before the value is read.
                        jp.nextToken();
                        if (currentName.equals("id"))
                        {
                            id = jp.getValueAsString();
                        }
                        else if (currentName.equals("name"))
                        {
                            name = jp.getValueAsString();
                        }
                        else if (currentName.equals("type"))
                        {
                            type = jp.getValueAsString();
                        }
                        else if (currentName.equals("eid"))
                        {
                            eid = jp.getValueAsInt();
                        }
                        else if (currentName.equals("key"))
                        {
                            key = jp.getValueAsString();
                        }
                        else if (currentName.equals("etype"))
                        {
                            etype = jp.getValueAsInt();
                        }
                        else if (currentName.equals("unit"))
                        {
                            unit = jp.getValueAsString();
                        }
                        else if (currentName.equals("out"))
                        {
                            out = jp.getValueAsBoolean();
                        }
                        else if (currentName.equals("color"))
                        {
                            color = jp.getValueAsString();
                        }                        
                     }
                     // Points are added in stored order, which restores the table order.
                     dataPoints.add(new SelectedDataPoint(id, name, type, eid, key, etype, unit, out, color));
                  }
               }
               else if (jp.getCurrentName().equals("units"))
               {
                  jp.nextToken();
                  while (jp.nextToken() != JsonToken.END_ARRAY)
                  {
                     // A unit object is added to units only when its "unit" field is read. The
                     // "min" and "max" fields that follow change the same object, which works
                     // because saveConfig writes "unit" first.
                     Unit unit = new Unit();
                     while(jp.nextToken() != JsonToken.END_OBJECT)
                     {
                        String currentName = jp.getCurrentName();
                        jp.nextToken();
                        if (currentName.equals("unit"))
                        {
                            unit.setUnit(jp.getValueAsString());
                            // Uses the same naming rule as checkUnits: an empty unit gets an empty
                            // name, and any other unit is looked up through Common.
                            unit.setName(unit.getUnit().equals("") ? "" : Common.getInstance().getUnit(unit.getUnit()).text);
                            units.add(unit);
                        }
                        else if (currentName.equals("min"))
                        {
                            unit.setMin(jp.getValueAsInt());
                        }
                        else if (currentName.equals("max"))
                        {
                            unit.setMax(jp.getValueAsInt());
                        }
                     }
                  }
               }
               else if (jp.getCurrentName().equals("defaultTime"))
               {
                  // Each scalar setting advances to its value token before reading it.
                  jp.nextToken();
                  defaultTime = jp.getValueAsString();
               }
               else if (jp.getCurrentName().equals("hideTitle"))
               {
                  jp.nextToken();
                  hideTitle = jp.getValueAsBoolean();
               }
               else if (jp.getCurrentName().equals("showValues"))
               {
                  jp.nextToken();
                  showValues = jp.getValueAsBoolean();
               }
               else if (jp.getCurrentName().equals("showTotal"))
               {
                  jp.nextToken();
                  showTotal = jp.getValueAsBoolean();
               }
               else if (jp.getCurrentName().equals("showCosts"))
               {
                  jp.nextToken();
                  showCosts = jp.getValueAsBoolean();
               }
               else if (jp.getCurrentName().equals("showTableTotalCosts"))
               {
                  jp.nextToken();
                  showTableTotalCosts = jp.getValueAsBoolean();
               }                  
            }           
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }            
      }
   }
   
   /**
    * Opens the add dialog with the current points, configFromDB, the service and MAX_DATA_POINTS.
    * A null result on OK removes every point. Otherwise the list follows the dialog's selection,
    * with eid as the match key.
    */
   private void addDataPoints()
   {
       if(tableViewer != null)
       {
           AddDataPointsDialog dpd = new AddDataPointsDialog(tableViewer.getTable().getShell(), dataPoints, configFromDB, foxService, MAX_DATA_POINTS);
           if (dpd.open() == Dialog.OK)
           {
               System.out.println("SelectedDP:" + dpd.getSelectedDataPoints());
               // A snapshot taken before any deletion, so the earlier point objects and their
               // colours can still be found by eid.
               List<SelectedDataPoint> oldDataPoints = null;
               if (dataPoints != null)
               {
                   oldDataPoints = new LinkedList<SelectedDataPoint>();
                   for (SelectedDataPoint oldDataPoint : dataPoints)
                   {
                       oldDataPoints.add(oldDataPoint);
                   }
               }
               if (dpd.getSelectedDataPoints() != null)
               {
                   //Delete datapoints, which are not selected
                   if (dataPoints != null && dataPoints.size() > 0)
                   {
                       List<SelectedDataPoint> deleteDataPoints = new LinkedList<SelectedDataPoint>();
                       for (SelectedDataPoint sdp : dataPoints)
                       {
                           boolean alreadySelected = false;
                           for (SelectedDataPoint dp : dpd.getSelectedDataPoints())
                           {
                               if (sdp.getEid() == dp.getEid())
                               {
                                   alreadySelected = true;
                                   break;
                               }
                           }
                          if (!alreadySelected)
                          {
                             deleteDataPoints.add(sdp);                             
                          }
                        }
                        if (deleteDataPoints.size() > 0)
                        {
                           deleteDataPoints(deleteDataPoints);                        
                        }
                   }                   
                   
                   // For each selected point with a matching eid in the snapshot, the earlier
                   // object with its colour is what gets added. A new point gets an automatic
                   // colour chosen from the current list.
                   for (SelectedDataPoint dp : dpd.getSelectedDataPoints())
                   {
                       boolean alreadyExist = false;
                       SelectedDataPoint alreadyExistDP = null;
                       
                       if (oldDataPoints != null)
                       {
                           for (SelectedDataPoint sdp : oldDataPoints)
                           {
                               if (sdp.getEid() == dp.getEid())
                               {
                                   alreadyExist = true;
                                   alreadyExistDP = sdp;
                                   break;
                               }
                           }
                       }
                       if (alreadyExist)
                       {    
                           dataPoints.add(alreadyExistDP);
                       }
                       else
                       {
                           dp.setColor(ChartUtils.getAutoLineColor(dataPoints));
                           dataPoints.add(dp);
                       }
                   }
                   
                   // The units are checked once more after the additions, so units of newly added
                   // points get entries.
                   checkUnits();
                   tableViewer.setInput(dataPoints);
                   dirty.setDirty(true);
               }
               else
               {
                   //Delete all datapoints
                   if (dataPoints != null && dataPoints.size() > 0)
                   {
                       List<SelectedDataPoint> deleteDataPoints = new LinkedList<SelectedDataPoint>();
                       for (SelectedDataPoint dp : dataPoints)
                       {
                           deleteDataPoints.add(dp);
                       }
                       deleteDataPoints(deleteDataPoints);
                       dirty.setDirty(true);
                   }
               }
           }
       }
   }

}
