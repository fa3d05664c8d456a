/*
 * Edits a node's list of HTTP commands and its base URL inside a workbench part. On creation it
 * reads the node's "config" JSON and "url" properties, parses the JSON into a list of HttpCmd, and
 * shows that list in a table with one editable column per command field. The same list instance is
 * shared by the viewer, the add and remove buttons and the JSON writer, so every change lands in
 * one place. Text edits, button clicks and cell edits set the shared dirty flag. Saving writes the
 * list back to JSON and sends it through foxService, while "updateProperty" events for this node
 * replace the list or the base URL in place.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.editors.httpclient.HttpCmd;
import com.cydalia.foxcfgr.editors.httpclient.HttpCmdsContentProvider;
import com.cydalia.foxcfgr.editors.httpclient.HttpCmdsEditingSupport;
import com.cydalia.foxcfgr.editors.httpclient.HttpCmdsLabelProvider;
import com.cydalia.foxcfgr.liveevents.FoxPropertyEvent;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.i18n.Loc;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class HttpClientEditorPart extends AbstractEditor {

	private List<HttpCmd>		cmds;
	/**
	 * Holds the last loaded or saved base URL, or null when the node had no "url" property; save
	 * sends a URL change only when this is non-null.
	 */
	private String				urlBase		= null;
	private TableViewer			viewer;
	private ImageButton			addButton;
	private ImageButton			removeButton;
	private Text				txtUrl;

	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		setMPart(part);
		// Shows the icon of the node's description on the part's tab instead of the part's own
		// icon.
		part.getTransientData().put(IPresentationEngine.OVERRIDE_ICON_IMAGE_KEY,
				foxService.getFoxNodeDescById(getPartNode().getDescId()).getIcon());
		// A missing "config" property gives null here, which createHttpCmdsFromJson turns into an
		// empty list rather than null.
		String json = (String) getPartNode().getPropertyValues().get("config");
		urlBase = (String) getPartNode().getPropertyValues().get("url");
		cmds = createHttpCmdsFromJson(json);
		parent.setLayout(new GridLayout(7, false));
		Label lblUrlBase = new Label(parent, SWT.NONE);
		lblUrlBase.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUrlBase.setText(Loc.get("url_base") + " :");
		txtUrl = new Text(parent, SWT.BORDER);
		txtUrl.setText(urlBase != null ? urlBase : "");
		txtUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		txtUrl.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				dirty.setDirty(true);
			}
		});
		new Label(parent, SWT.NONE);
		removeButton = new ImageButton(parent, "Delete", Loc.get("delete_HTTP_command"));
		removeButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				remove();
				super.mouseDown(e);
			}
		});
		addButton = new ImageButton(parent, "cmd_Add", Loc.get("add_HTTP_command"));
		addButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				add();
				super.mouseDown(e);
			}
		});
		viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		// Spanning all seven grid columns puts the table on its own full-width row below the URL
		// field and buttons, and it takes up the remaining space.
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 7, 1));
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setHeaderVisible(true);
		viewer.setContentProvider(new HttpCmdsContentProvider());
		HttpCmdsLabelProvider lp = new HttpCmdsLabelProvider(foxService);
		viewer.setLabelProvider(lp);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				updateButtons();
			}
		});
		viewer.getTable().addKeyListener(new KeyAdapter() {
			
			// Ctrl+C copies the full URL (base + path) of the selected command
			public void keyReleased(KeyEvent e) {
				System.out.println("e:"+e.keyCode+", "+e.getSource());
				// The exact stateMask comparison means Ctrl+Shift+C does not copy; SWT.MOD1 is
				// Command on macOS and Ctrl elsewhere.
				if(e.stateMask == SWT.MOD1 && e.keyCode == 'c') {
					IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
					if(sel!=null) {
					    // With a multi-row selection only the first command is copied; an empty
					    // selection yields null and nothing is copied.
					    HttpCmd cmd = (HttpCmd) sel.getFirstElement();
					    if(cmd!=null) {
					    	String txt = cmd.getPath();
					    	if(urlBase!=null)
					    		txt = urlBase + txt;
					    	addToClipbord(txt);
					    }
					}
				}
			}
		});
		TableViewerColumn nameViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn nameColumn = nameViewerColumn.getColumn();
		nameColumn.setText(Loc.get("name"));
		nameColumn.setWidth(100);
		nameViewerColumn.setLabelProvider(lp);
		// The index given to HttpCmdsEditingSupport picks the field: 0 name, 1 path, 2 value type,
		// 3 username, 4 password, 5 method, 6 post data; it must match the column order built
		// here. Every column shares one label provider and the dirty flag.
		nameViewerColumn.setEditingSupport(new HttpCmdsEditingSupport(viewer, 0, foxService, dirty));
		TableViewerColumn pathViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn pathColumn = pathViewerColumn.getColumn();
		pathColumn.setText(Loc.get("path"));
		pathColumn.setWidth(250);
		pathViewerColumn.setLabelProvider(lp);
		pathViewerColumn.setEditingSupport(new HttpCmdsEditingSupport(viewer, 1, foxService, dirty));
		TableViewerColumn valtypeViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn valtypeColumn = valtypeViewerColumn.getColumn();
		valtypeColumn.setText(Loc.get("value_type"));
		valtypeColumn.setWidth(80);
		valtypeViewerColumn.setLabelProvider(lp);
		valtypeViewerColumn.setEditingSupport(new HttpCmdsEditingSupport(viewer, 2, foxService, dirty));
		TableViewerColumn usernameViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn usernameColumn = usernameViewerColumn.getColumn();
		usernameColumn.setText(Loc.get("username"));
		usernameColumn.setWidth(100);
		usernameViewerColumn.setLabelProvider(lp);
		usernameViewerColumn.setEditingSupport(new HttpCmdsEditingSupport(viewer, 3, foxService, dirty));
		TableViewerColumn passwordViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn passwordColumn = passwordViewerColumn.getColumn();
		passwordColumn.setText(Loc.get("password"));
		passwordColumn.setWidth(100);
		passwordViewerColumn.setLabelProvider(lp);
		passwordViewerColumn.setEditingSupport(new HttpCmdsEditingSupport(viewer, 4, foxService, dirty));
		TableViewerColumn methodViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn methodColumn = methodViewerColumn.getColumn();
		methodColumn.setText(Loc.get("method"));
		methodColumn.setWidth(50);
		methodViewerColumn.setLabelProvider(lp);
		methodViewerColumn.setEditingSupport(new HttpCmdsEditingSupport(viewer, 5, foxService, dirty));
		TableViewerColumn dataViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn dataColumn = dataViewerColumn.getColumn();
		dataColumn.setText(Loc.get("post_data"));
		dataColumn.setWidth(100);
		dataViewerColumn.setLabelProvider(lp);
		dataViewerColumn.setEditingSupport(new HttpCmdsEditingSupport(viewer, 6, foxService, dirty));
		// The input is the same list that add and remove change, so a refresh is enough for the
		// table to show their changes.
		viewer.setInput(cmds);
		updateButtons();
	}

	private void updateButtons() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		sel.getFirstElement();
	}

	/**
	 * Deletes only the first selected command, even when several rows are selected, and marks the
	 * part dirty even if nothing was selected.
	 */
	private void remove() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		HttpCmd cmd = (HttpCmd) sel.getFirstElement();
		if (cmd != null) {
			cmds.remove(cmd);
			viewer.refresh();
		}
		dirty.setDirty(true);
	}

	private void add() {
		HttpCmd cmd = new HttpCmd();
		// The default name comes from the current size, so names can repeat: with Cmd1 to Cmd3,
		// deleting Cmd1 and then adding creates a second Cmd3.
		cmd.setName("Cmd" + (cmds.size() + 1));
		cmds.add(cmd);
		viewer.refresh();
		dirty.setDirty(true);
	}

	@Inject @Optional
	private void getNotifiedEvent(@UIEventTopic("updateProperty") FoxPropertyEvent event) {
		// Events for other nodes are ignored.
		if (event.getNode().getId().equals(getPartNode().getId())) {
			if ("config".equals(event.getKey())) {
				String json = event.getValue();
				if (json != null) {
					// Replaces the list reference without touching the dirty flag, so unsaved
					// table edits are dropped while the part may still show as dirty.
					cmds = createHttpCmdsFromJson(json);
					if(cmds != null) {
						for(HttpCmd cmd : cmds) {
							System.out.println("PATH:"+ cmd.getName() + ", " + cmd.getPath());
						}
					}
					viewer.setInput(cmds);
				}
			} 
			else if ("url".equals(event.getKey())) {
				String url = event.getValue();
				System.out.println("baseURL=" + url);
				// Updates the base used for copying before the text field changes.
				urlBase = url;
				// setText runs the modify listener, which would mark the part dirty.
				boolean wasDirty = dirty.isDirty();
				txtUrl.setText(url != null ? url : "");
				dirty.setDirty(wasDirty);
			}
		}
	}

	private void addToClipbord(String text) {
        // Places the text on the clipboard both as plain text and wrapped in a minimal RTF group;
        // disposing frees the native clipboard handle once the contents are set.
        Clipboard clipboard = new Clipboard(viewer.getTable().getDisplay());
        String textData = text;
        String rtfData  = "{\\rtf1"+text+"}";
        TextTransfer textTransfer = TextTransfer.getInstance();
        RTFTransfer rtfTransfer  = RTFTransfer.getInstance();
        Transfer[] transfers = new Transfer[] { textTransfer, rtfTransfer };
        Object[] data = new Object[] { textData, rtfData };
        clipboard.setContents(data, transfers);
        clipboard.dispose();
	}
	
	
	@Override
	public void dispose() {
	}

	@Override
	public void setFocus() {
		viewer.getTable().setFocus();
	}

	@Persist
	public void save(MDirtyable dirty) {
		// Null if serialization fails, and that null is then sent as the config value.
		String config = createJsonFromConfig();
		// The URL is sent only when it differs from the last known base, and it is sent before the
		// config.
		if(urlBase!=null && !urlBase.equals(txtUrl.getText())) {
			urlBase = txtUrl.getText();
			foxService.sendUpdateProperty("url", urlBase, getPartNode().getId());
		}
		foxService.sendUpdateProperty("config", config, getPartNode().getId());
		dirty.setDirty(false);
	}

	/**
	 * Produces a JSON array with one object per command, for example
	 * [{"name":"Cmd1","path":"/a","method":0}]; null when the list is null or writing fails.
	 */
	private String createJsonFromConfig() {
		if (cmds != null) {
			try {
				StringWriter sw = new StringWriter();
				JsonGenerator jg;
				jg = new JsonFactory().createGenerator(sw);
				jg.writeStartArray();
				for (HttpCmd cmd : cmds) {
					jg.writeStartObject();
					// Name and path are always written, as JSON null when unset, while the
					// optional fields below are left out when absent.
					jg.writeStringField("name", cmd.getName());
					jg.writeStringField("path", cmd.getPath());
					if (cmd.getUsername() != null)
						jg.writeStringField("username", cmd.getUsername());
					if (cmd.getPassword() != null)
						jg.writeStringField("password", cmd.getPassword());
					jg.writeNumberField("method", cmd.getMethod());
					// A value type of 0 or below is omitted, so on reading it keeps whatever
					// default HttpCmd has.
					if (cmd.getValueType() > 0)
						jg.writeNumberField("valtype", cmd.getValueType());
					if (cmd.getPostData() != null) {
						// Post data bytes are stored as the string FoxUtils.toHexString returns
						// and read back with FoxUtils.fromHexString.
						jg.writeStringField("postdata", FoxUtils.toHexString(cmd.getPostData()));
					}
					jg.writeEndObject();
				}
				jg.writeEndArray();
				jg.close();
				return sw.toString();
			} catch (IOException e) {
				System.out.println("Json string could not be created: " + e.getMessage());
				return null;
			}
		}
		return null;
	}

	private List<HttpCmd> createHttpCmdsFromJson(String json) {
		// This local list shadows the field; a new list is returned on every call, never null.
		List<HttpCmd> cmds = new LinkedList<>();
		if (json != null) {
			JsonFactory factory = new JsonFactory();
			JsonParser jp;
			try {
				jp = factory.createParser(json);
				// Steps past the opening array token without checking it.
				jp.nextToken();

				// Stops at the closing bracket, or when the parser returns null at end of input,
				// so a truncated array still ends the loop.
				while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() != null) {
					HttpCmd cmd = null;
					// Each pass reads one field name and then its value until the object closes;
					// the command is created on its first field, so an empty object {} adds no
					// command.
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						if (cmd == null) {
							cmd = new HttpCmd();
							cmds.add(cmd);
						}
						// The name is read while the parser sits on the field name token; the
						// following nextToken moves it onto the value.
						String fieldName = jp.getCurrentName();
						jp.nextToken();
						if ("name".equals(fieldName)) {
							cmd.setName(jp.getValueAsString());
						} else if ("path".equals(fieldName)) {
							cmd.setPath(jp.getValueAsString());
						} else if ("username".equals(fieldName)) {
							cmd.setUsername(jp.getValueAsString());
						} else if ("password".equals(fieldName)) {
							cmd.setPassword(jp.getValueAsString());
						} else if ("method".equals(fieldName)) {
							cmd.setMethod(jp.getValueAsInt());
						} else if ("valtype".equals(fieldName)) {
							cmd.setValueType(jp.getValueAsInt());
						} else if ("postdata".equals(fieldName)) {
							// A "postdata" string is turned back into bytes with
							// FoxUtils.fromHexString.
							byte[] data = FoxUtils.fromHexString(jp.getValueAsString());
							cmd.setPostData(data);
						}
					}
				}
				jp.close();
			} catch (JsonParseException e) {
				System.out.println("Error on parsing HttpCmd's: {}"+ e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return cmds;
	}

}
