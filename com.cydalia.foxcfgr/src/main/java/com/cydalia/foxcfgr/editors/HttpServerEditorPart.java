/*
 * Edits a node's HTTP server settings: a path, a port and a list of commands, each with a name,
 * value types and response bytes. createControls reads the node's "config", "path" and "port"
 * property values, parses the config JSON into HttpCmd objects and shows them in a three-column
 * table whose cell editors share the part's dirty flag. The add and remove buttons change the same
 * list the table shows and then refresh it. save turns the list back into JSON and sends it, plus
 * a changed path or port, as property updates. An "updateProperty" event for this node with key
 * "config" replaces the list and the table input.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxUtils;
import com.cydalia.access.FoxValueDesc;
import com.cydalia.foxcfgr.editors.httpserver.HttpCmd;
import com.cydalia.foxcfgr.editors.httpserver.HttpCmdsContentProvider;
import com.cydalia.foxcfgr.editors.httpserver.HttpCmdsEditingSupport;
import com.cydalia.foxcfgr.editors.httpserver.HttpCmdsLabelProvider;
import com.cydalia.foxcfgr.liveevents.FoxPropertyEvent;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.i18n.Loc;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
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

public class HttpServerEditorPart extends AbstractEditor
{
	// model data
	private List<HttpCmd> cmds;
	/**
	 * strPath and strPort hold the last loaded or sent values; save compares the text fields with
	 * them to decide whether to send an update.
	 */
	private String strPath = null;
	private String strPort = null;


	// main UI contents
	private TableViewer viewer;

	private ImageButton addButton;
	private ImageButton removeButton;
	private Text txtPath;
	private Text txtPort;

	@PostConstruct
	public void createControls(Composite parent, MPart part)
	{
		setMPart(part);
		part.getTransientData().put(IPresentationEngine.OVERRIDE_ICON_IMAGE_KEY, foxService.getFoxNodeDescById(getPartNode().getDescId()).getIcon());

		String json = (String) getPartNode().getPropertyValues().get("config");

		strPath = (String) getPartNode().getPropertyValues().get("path");
		// Concatenating with "" turns any stored value into text, so an absent port shows as the
		// text "null" rather than a null reference.
		strPort = "" + getPartNode().getPropertyValues().get("port");

		// This list object is later passed to viewer.setInput, so add and remove change the
		// table's content by changing it directly.
		cmds = createHttpCmdsFromJson(json);

		
		// Seven columns in order: path label, path field, port label, port field, an empty cell,
		// remove button and add button; the table below spans all seven.
		parent.setLayout(new GridLayout(7, false));

		Label lblPath = new Label(parent, SWT.NONE);
		lblPath.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPath.setText(Loc.get("path") + " :");

		txtPath = new Text(parent, SWT.BORDER);
		txtPath.setText(strPath != null ? strPath : "");
		txtPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Typing only marks the part dirty; the field's text is read later, in save.
		txtPath.addModifyListener(new ModifyListener()
		{

			@Override
			public void modifyText(ModifyEvent e)
			{
				dirty.setDirty(true);
			}
		});

		Label lblPort = new Label(parent, SWT.NONE);
		lblPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPort.setText(Loc.get("port") + " :");

		txtPort = new Text(parent, SWT.BORDER);
		txtPort.setText(strPort);
		txtPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtPort.addModifyListener(new ModifyListener()
		{

			@Override
			public void modifyText(ModifyEvent e)
			{
				dirty.setDirty(true);
			}
		});

		// empty placeholder cell
		new Label(parent, SWT.NONE);

		removeButton = new ImageButton(parent, "Delete", Loc.get("delete_HTTP_command"));
		removeButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDown(MouseEvent e)
			{
				// Runs on mouse press, not on release.
				remove();
				super.mouseDown(e);
			}
		});

		addButton = new ImageButton(parent, "cmd_Add", Loc.get("add_HTTP_command"));
		addButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDown(MouseEvent e)
			{
				add();
				super.mouseDown(e);
			}
		});

		// table of HTTP commands
		viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 7, 1));

		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setHeaderVisible(true);
		viewer.setContentProvider(new HttpCmdsContentProvider());
		// One label provider instance serves the table and all three columns.
		HttpCmdsLabelProvider lp = new HttpCmdsLabelProvider(foxService);
		viewer.setLabelProvider(lp);
		viewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				updateButtons();
			}
		});

		// editing support column indexes: 0 = name, 1 = type, 2 = response data
		TableViewerColumn nameViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn nameColumn = nameViewerColumn.getColumn();
		nameColumn.setText(Loc.get("name")); // Header
		nameColumn.setWidth(100);
		nameViewerColumn.setLabelProvider(lp);
		// The index picks which HttpCmd field this column edits (0 name, 1 type, 2 response data);
		// passing dirty lets cell edits mark the part dirty.
		nameViewerColumn.setEditingSupport(new HttpCmdsEditingSupport(viewer, 0, foxService, dirty));

		TableViewerColumn typeViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn typeColumn = typeViewerColumn.getColumn();
		typeColumn.setText(Loc.get("type"));
		typeColumn.setWidth(50);
		typeViewerColumn.setLabelProvider(lp);
		typeViewerColumn.setEditingSupport(new HttpCmdsEditingSupport(viewer, 1, foxService, dirty));

		TableViewerColumn dataViewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn dataColumn = dataViewerColumn.getColumn();
		dataColumn.setText(Loc.get("response_data"));
		dataColumn.setWidth(400);
		dataViewerColumn.setLabelProvider(lp);
		dataViewerColumn.setEditingSupport(new HttpCmdsEditingSupport(viewer, 2, foxService, dirty));

		viewer.setInput(cmds);

		updateButtons();
	}

	private void updateButtons()
	{
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		sel.getFirstElement();
	}

	/**
	 * Removes only the first selected command, even though the table allows several to be
	 * selected, and marks the part dirty whether or not anything was selected.
	 */
	private void remove()
	{
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		HttpCmd cmd = (HttpCmd) sel.getFirstElement();
		if (cmd != null)
		{
			cmds.remove(cmd);
			viewer.refresh();
		}
		dirty.setDirty(true);
	}

	private void add()
	{
		HttpCmd cmd = new HttpCmd();
		// Names the new command after the list size: with two commands it becomes "Cmd3". After a
		// removal a name can repeat, e.g. removing Cmd1 from Cmd1..Cmd3 and then adding gives a
		// second "Cmd3".
		cmd.setName("Cmd" + (cmds.size() + 1));
		cmds.add(cmd);
		viewer.refresh();
		dirty.setDirty(true);
	}

	/**
	 * Receives "updateProperty" events on the UI thread and acts only on those for this part's
	 * node. A non-null "config" value is parsed and replaces both the cmds field and the table
	 * input; "path" and "port" values are printed and nothing else.
	 */
	@Inject
	@Optional
	private void getNotifiedEvent(@UIEventTopic("updateProperty") FoxPropertyEvent event)
	{
		if (event.getNode().getId().equals(getPartNode().getId()))
		{

			if ("config".equals(event.getKey()))
			{
				String json = event.getValue();
				if (json != null)
				{
					System.out.println("json:" + json);
					cmds = createHttpCmdsFromJson(json);
					viewer.setInput(cmds);
				}
			}
			else if ("path".equals(event.getKey()))
			{
				String path = event.getValue();
				System.out.println("path=" + path);
			}
			else if ("port".equals(event.getKey()))
			{
				String port = event.getValue();
				System.out.println("port=" + port);
			}
		}

	}

	/**
	 * Puts the text on the clipboard twice, as plain text and wrapped in a minimal RTF group, so a
	 * paste target can pick either format; the Clipboard holds native resources and is disposed
	 * right after.
	 */
	private void addToClipbord(String text)
	{
		Clipboard clipboard = new Clipboard(viewer.getTable().getDisplay());
		String textData = text;
		String rtfData = "{\\rtf1" + text + "}";
		TextTransfer textTransfer = TextTransfer.getInstance();
		RTFTransfer rtfTransfer = RTFTransfer.getInstance();
		Transfer[] transfers = new Transfer[]
		{ textTransfer, rtfTransfer };
		Object[] data = new Object[]
		{ textData, rtfData };
		clipboard.setContents(data, transfers);
		clipboard.dispose();
	}

	@Override
	public void dispose()
	{

	}

	@Override
	public void setFocus()
	{
		viewer.getTable().setFocus();
	}

	/**
	 * Called by the workbench when the part is saved. Path and port are sent only when a loaded
	 * value exists and the field differs from it. The config is sent on every save, and it is null
	 * if createJsonFromConfig failed.
	 */
	@Persist
	public void save(MDirtyable dirty)
	{
		String config = createJsonFromConfig();

		if (strPath != null && !strPath.equals(txtPath.getText()))
		{
			strPath = txtPath.getText();
			foxService.sendUpdateProperty("path", strPath, getPartNode().getId());
		}
		if (strPort != null && !strPort.equals(txtPort.getText()))
		{
			strPort = txtPort.getText();
			foxService.sendUpdateProperty("port", strPort, getPartNode().getId());
		}

		foxService.sendUpdateProperty("config", config, getPartNode().getId());
		dirty.setDirty(false);
	}

	/**
	 * Builds the JSON array that createHttpCmdsFromJson reads, e.g.
	 * [{"name":"Cmd1","valtypes":[{"k":1}],"respdata":"AF9000"}]. It returns null when cmds is
	 * null or the generator throws IOException.
	 */
	private String createJsonFromConfig()
	{
		String json = null;
		if (cmds != null)
			try
			{
				StringWriter sw = new StringWriter();
				JsonGenerator jg = new JsonFactory().createGenerator(sw);

				jg.writeStartArray();
				// start loop over cmds
				for (HttpCmd cmd : cmds)
				{
					jg.writeStartObject();
					jg.writeStringField("name", cmd.getName());
					jg.writeFieldName("valtypes");
					jg.writeStartArray();
					List<FoxValueDesc> vds = cmd.getValueTypes();
					// "valtypes" is always written as an array: one object that maps each key to
					// its type number, or empty when the command has no value types. A key that
					// occurs twice is written twice.
					if (vds != null)
					{
						jg.writeStartObject();
						for (FoxValueDesc vd : vds)
						{
							jg.writeNumberField(vd.getKey(), vd.getType());
						}
						jg.writeEndObject();
					}
					jg.writeEndArray();
					// write responseData as hex string, e.g. "AF9000"
					if (cmd.getResponseData() != null)
					{
						// When a command has no response data the field is left out, and parsing
						// then leaves the response data unset.
						jg.writeStringField("respdata", FoxUtils.toHexString(cmd.getResponseData()));
					}

					jg.writeEndObject();
				}
				jg.writeEndArray();
				jg.close();
				json = sw.toString();
			} catch (IOException e)
			{
				System.out.println("Json string could not be created: " + e.getMessage() + "\nCmds=" + cmds);
			}
		return json;

	}

	/**
	 * Returns a new list: empty for null input or input that is not an array. On a parse error it
	 * returns the commands read up to that point and reports the error on the console.
	 */
	private List<HttpCmd> createHttpCmdsFromJson(String json)
	{
		List<HttpCmd> cmds = new ArrayList<HttpCmd>();
		if (json != null)
		{
			JsonFactory factory = new JsonFactory();
			try
			{
				JsonParser jp = factory.createParser(json);
				// Steps over the opening START_ARRAY. Input that does not start with an array gives
				// an empty list.
				if (jp.nextToken() != JsonToken.START_ARRAY)
				{
					jp.close();
					return cmds;
				}

				// Each pass reads one command object; this nextToken consumes its START_OBJECT,
				// and the inner loop then walks field name and value pairs until END_OBJECT.
				while (jp.nextToken() != JsonToken.END_ARRAY)
				{
					HttpCmd cmd = null;
					while (jp.nextToken() != JsonToken.END_OBJECT)
					{
						if (cmd == null)
							cmd = new HttpCmd();
						// The parser is on a FIELD_NAME here; the next nextToken moves it onto
						// that field's value.
						String field2 = jp.getCurrentName();
						jp.nextToken();
						if ("name".equals(field2))
						{
							String name = jp.getValueAsString();
							cmd.setName(name);
							// A command joins the list when its "name" field is read, so an object
							// without "name" is parsed but not kept.
							cmds.add(cmd);
						}
						else if ("valtypes".equals(field2))
						{
							List<FoxValueDesc> valTypes = new ArrayList<FoxValueDesc>();
							cmd.setValueTypes(valTypes);

							// The value token is START_ARRAY; each element is an object of key to
							// number pairs, and each pair becomes a FoxValueDesc with its last two
							// arguments null.
							while (jp.nextToken() != JsonToken.END_ARRAY)
							{
								while (jp.nextToken() != JsonToken.END_OBJECT)
								{
									String key = jp.getCurrentName();
									jp.nextToken();
									int type = jp.getValueAsInt();

									FoxValueDesc vd = new FoxValueDesc(key, type, null, null);

									valTypes.add(vd);

								}
							}
						}
						else if ("respdata".equals(field2))
						{
							String hexString = jp.getValueAsString();
							// Converts the hex text back into the bytes that createJsonFromConfig
							// encoded.
							byte[] data = FoxUtils.fromHexString(hexString);
							cmd.setResponseData(data);
						}
					}
				}

				jp.close();
			} catch (JsonParseException e)
			{
				System.out.println("Error on parsing HttpCommands: {}" + e.getMessage());
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return cmds;
	}
}
