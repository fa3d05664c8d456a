/*
 * Builds a two-tab view of this node's chart page in embedded browsers. The page URL is the login
 * URL base followed by "charts?id=" and the node id. The "Vorschau" tab shows that URL in a
 * read-only field, offers refresh and copy buttons, and loads the page with JavaScript disabled.
 * The "Bearbeiten" tab loads the same URL with "&edit=true". getToJson and getFromJson write and
 * read a JSON object with a single "html" field.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.i18n.Loc;

import java.io.IOException;
import java.io.StringWriter;

import javax.annotation.PostConstruct;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class LiveTextEditorPart extends AbstractEditor {
	private Text textArea;
	
		    @PostConstruct
		    public void createControls(Composite parent, MPart part) {
		    	setMPart(part);
		    	
		    	parent.setLayout(new GridLayout(1, true));
		    	
		    	TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
		    	tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		    	TabItem chartItem = new TabItem(tabFolder, SWT.NONE);
		    	chartItem.setText("Vorschau");
		    	Composite chartContainer = new Composite(tabFolder, SWT.NONE);
		    	chartContainer.setLayout(new GridLayout(4, false));
		    	chartItem.setControl(chartContainer);
		    	// For example, base B and node id 7 give B + "charts?id=7". The copy listener uses
		    	// this same value, so it is final.
		    	final String url = foxService.getLoginData().getUrlBase()+"charts?id="+getPartNode().getId();
		    	Label urlLabel = new Label(chartContainer, SWT.NONE);
		    	urlLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		    	Text urlText = new Text(chartContainer, SWT.READ_ONLY|SWT.BORDER);
		    	urlText.setText(url);
		    	urlText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		    	// Label, URL field, refresh and copy fill the four columns of the first row. The
		    	// browser below spans all four columns.
		    	final ImageButton refreshButton = new ImageButton(chartContainer, "Refresh",Loc.get("refresh"));
		    	final ImageButton copyButton = new ImageButton(chartContainer, "cmd_Copy.gif",Loc.get("copy_url"));
		    	copyButton.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent e) {
						Clipboard clipboard = new Clipboard (copyButton.getDisplay());
				    	String textData = url;
				    	// The RTF copy marks the URL as bold and italic. The plain-text copy is
				    	// the bare URL.
				    	String rtfData = "{\\rtf1\\b\\i "+url+"}";
				    	TextTransfer textTransfer = TextTransfer.getInstance ();
				    	RTFTransfer rtfTransfer = RTFTransfer.getInstance ();
				    	Transfer[] transfers = new Transfer[]{textTransfer, rtfTransfer};
				    	Object[] data = new Object[]{textData, rtfData};
				    	clipboard.setContents (data, transfers);
				    	clipboard.dispose ();
						super.mouseDown(e);
					}
				});
		    	Browser browser = new Browser(chartContainer, SWT.BORDER);
		    	final Browser b = browser;
		    	// JavaScript is turned off only in the preview browser. The edit browser keeps the
		    	// default setting.
		    	browser.setJavascriptEnabled(false);
		    	System.out.println("URL = "+url);
		    	browser.setUrl(url);
		    	browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,4,1));
		    	refreshButton.addMouseListener(new MouseAdapter() {
		    		@Override
		    		public void mouseDown(MouseEvent e) {
		    			// Reloads whatever page the preview browser currently shows.
		    			b.refresh();
						super.mouseDown(e);
					}
				});
		    	chartItem.setControl(chartContainer);  
		    	
		    	TabItem settingsItem = new TabItem(tabFolder, SWT.NONE);
		    	settingsItem.setText("Bearbeiten");
		    	String editUrl = foxService.getLoginData().getUrlBase()+"charts?id="+getPartNode().getId()+"&edit=true";
		    	// The edit browser is created as a child of tabFolder because a TabItem's control
		    	// must be a child of its folder. The preview tab instead uses chartContainer to
		    	// hold its several controls.
		    	Browser editBrowser = new Browser(tabFolder, SWT.BORDER);
		    	editBrowser.setUrl(editUrl);
			    editBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		    	settingsItem.setControl(editBrowser);
		    	

		    }

		    @Override
			public void dispose() {
			}

			@Override
			public void setFocus() {
			}
			

			/**
			 * Returns an object with a single field, such as {"html":"<p>x</p>"}, built from
			 * textArea's text. It returns null if the generator throws an IOException.
			 */
			public String getToJson() {
				JsonFactory jFactory= new JsonFactory();
			    JsonGenerator jg;
			    StringWriter sw;
				try {
					sw = new StringWriter();
					jg = jFactory.createGenerator(sw);
				    jg.writeStartObject();
				    jg.writeStringField("html", textArea.getText());
				    jg.writeEndObject();
				    jg.close();
				    return sw.toString();
				} catch (IOException e) {
					e.printStackTrace();
				}
			    return null;
			}
			
			/**
			 * Returns the string value of the "html" field. It returns "" for null or empty input,
			 * when no such field is found before the object ends, or after an IOException.
			 */
			public String getFromJson(String jsonText) {
				
				if(jsonText!=null && !jsonText.equals(""))
				{
					JsonFactory factory = new JsonFactory();
			        JsonParser jp;
					try {
						jp = factory.createParser(jsonText);
						jp.nextToken(); // will return JsonToken.START_OBJECT
						// Each pass first lands on a field name. The extra nextToken then moves to
						// that field's value, and getCurrentName still reports the field's name
						// there. For example, {"html":"x"} returns "x".
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							jp.nextToken();
							// value
						    String fieldName = jp.getCurrentName();
						    if(fieldName.equals("html"))
						    	return  jp.getValueAsString();
						 }
					} catch (IOException e) {
						e.printStackTrace();
					}
					 
					 
				}
				return "";
			}
}
