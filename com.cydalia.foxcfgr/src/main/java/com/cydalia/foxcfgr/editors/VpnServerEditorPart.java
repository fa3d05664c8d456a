/*
 * Lists the VPN client accounts of this part's node in a table, joining the stored user nodes
 * (descriptor "fox.vpn.user") with live connection data parsed from the node's JSON "clients"
 * output. createControls builds the buttons and table, then load fills clientList and hands it to
 * the viewer as input. The event handlers change entries of that same list in place and only
 * refresh the viewer. Stored and live entries are paired by key name, which toFilename normalizes
 * on the stored side. Each button and menu action works on the first selected row, and
 * checkButtons enables the buttons to suit that row.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.Common;
import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.dialogs.AddNodeDlg;
import com.cydalia.foxcfgr.editors.vpnserver.ClientInfo;
import com.cydalia.foxcfgr.editors.vpnserver.VpnServerContentProvider;
import com.cydalia.foxcfgr.editors.vpnserver.VpnServerEditingSupport;
import com.cydalia.foxcfgr.editors.vpnserver.VpnServerLabelProvider;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.liveevents.FoxPropertyEvent;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

public class VpnServerEditorPart extends AbstractEditor {
   @Inject Shell shell;
   private TableViewer tableViewer;
   private ImageButton deleteButton;
   private ImageButton copyButton;
   private ImageButton exportCertificateButton;
   private ImageButton addButton;
   /**
    * Rows shown by the table: filled by load and set as viewer input, so later changes to its
    * entries appear after tableViewer.refresh().
    */
   private List<ClientInfo> clientList;
 
   
	/**
	 * Builds the controls in a fixed order: the buttons and the table must exist before load and
	 * checkButtons run at the end.
	 */
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
   		setMPart(part);
		
		// Five columns put the label and the four buttons on one row; the table below spans all
		// five.
		parent.setLayout(new GridLayout(5, false));

		Label label = new Label(parent, SWT.NONE);
		label.setText(Loc.get("vpnclients") + " : ");
		label.setLayoutData(new GridData(SWT.FILL,GridData.CENTER, true, false));

		copyButton = new ImageButton(parent,"cmd_Copy.gif",Loc.get("vpn_copy_ip"));
		copyButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				copy();
				super.mouseDown(e);
			}
		});

		exportCertificateButton = new ImageButton(parent,"Download",Loc.get("vpn_export"));
		exportCertificateButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				exportCertificate();
				super.mouseDown(e);
			}
		});

		deleteButton = new ImageButton(parent,"cmd_Minus",Loc.get("vpn_deactivate"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				disableAccount();
				super.mouseDown(e);
			}
		});

		addButton = new ImageButton(parent,"cmd_Add",Loc.get("vpn_add"));
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// The table is not changed here: a row for the new account is added by
				// getNotifiedNodeAdded when the matching nodeAdded event arrives.
				AddNodeDlg dlg = new AddNodeDlg(shell, "Account");
				if (dlg.open()==Window.OK) {
					String name = dlg.getName();
					String desc = dlg.getDesc();
					foxService.sendAddNode("fox.vpn.user", getPartNode().getId(), name, desc, null, null, null, null, null, null, null);
				}
				super.mouseDown(e);
			}
		});

		
		tableViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER);
		tableViewer.getTable().setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, true, 5, 1));
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.setContentProvider(new VpnServerContentProvider());
		VpnServerLabelProvider labelProvider = new VpnServerLabelProvider(foxService);
		tableViewer.setLabelProvider(labelProvider);
		// A second double-click listener is added further down, so one double-click both reveals
		// the node in the tree and copies the virtual IP.
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				jump();
			}
		});
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				checkButtons();
			}
		});
		
		// Turns the comma-separated "domains" property into suffixes with a leading dot, e.g.
		// "corp,.lan" gives [".corp", ".lan"]; parts are not trimmed, so "corp, lan" gives
		// [".corp", ". lan"]. With no property, null is passed to the editing support.
		String pDomains= (String)getPartNode().getProperty("domains");
		String[] domains= null;
		if (pDomains!=null) {
			domains= pDomains.split(",");
			for (int i = 0; i < domains.length; i++) {
				if (!domains[i].startsWith(".")) domains[i]= "." + domains[i];
			}
		}

		// Only the first three columns get editing support, each told its column index; the
		// remaining six only display values.
		TableViewerColumn tvc = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tc = tvc.getColumn();
		tc.setText(Loc.get("name"));
		tc.setWidth(140);
		tvc.setLabelProvider(labelProvider);
		tvc.setEditingSupport(new VpnServerEditingSupport(tableViewer, 0, foxService, domains));

		tvc = new TableViewerColumn(tableViewer, SWT.NONE);
		tc = tvc.getColumn();
		tc.setText(Loc.get("vpn_virtualip"));
		tc.setWidth(80);
		tvc.setLabelProvider(labelProvider);
		tvc.setEditingSupport(new VpnServerEditingSupport(tableViewer, 1,foxService, domains));

		tvc = new TableViewerColumn(tableViewer, SWT.RIGHT);
		tc = tvc.getColumn();
		tc.setText(Loc.get("vpn_fwdomain"));
		tc.setWidth(120);
		tvc.setLabelProvider(labelProvider);
		tvc.setEditingSupport(new VpnServerEditingSupport(tableViewer, 2, foxService, domains));

		tvc = new TableViewerColumn(tableViewer, SWT.NONE);
		tc = tvc.getColumn();
		tc.setText(Loc.get("vpn_bytes_received"));
		tc.setWidth(80);
		tvc.setLabelProvider(labelProvider);

		tvc = new TableViewerColumn(tableViewer, SWT.NONE);
		tc = tvc.getColumn();
		tc.setText(Loc.get("vpn_bytes_sent"));
		tc.setWidth(80);
		tvc.setLabelProvider(labelProvider);

		tvc = new TableViewerColumn(tableViewer, SWT.NONE);
		tc = tvc.getColumn();
		tc.setText(Loc.get("vpn_keyname"));
		tc.setWidth(100);
		tvc.setLabelProvider(labelProvider);

		tvc = new TableViewerColumn(tableViewer, SWT.NONE);
		tc = tvc.getColumn();
		tc.setText(Loc.get("vpn_realip"));
		tc.setWidth(90);
		tvc.setLabelProvider(labelProvider);

		tvc = new TableViewerColumn(tableViewer, SWT.NONE);
		tc = tvc.getColumn();
		tc.setText(Loc.get("vpn_connected_ts"));
		tc.setWidth(140);
		tvc.setLabelProvider(labelProvider);

		tvc = new TableViewerColumn(tableViewer, SWT.NONE);
		tc = tvc.getColumn();
		tc.setText(Loc.get("vpn_lastref_ts"));
		tc.setWidth(140);
		tvc.setLabelProvider(labelProvider);
		
		// The context menu offers the same rename and copy actions as the buttons and
		// double-click.
		UIUtils.createMenu(tableViewer, getRenameAction(), getCopyAction());
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				copy();
			}
		});
		
		// Runs after the columns exist; with nothing selected yet, checkButtons leaves only the
		// add button enabled.
		load();
		checkButtons();
	    
	}

	/**
	 * Renames the node behind the first selected row through the service; the row's label is
	 * updated later by the nodeRenamed handler, not here.
	 */
	private void rename() {
		IStructuredSelection thisSelection = (IStructuredSelection) tableViewer.getSelection();
		if (thisSelection!=null) {
			Object sel = thisSelection.getFirstElement();
			if (sel instanceof ClientInfo) {
				ClientInfo ci= (ClientInfo) sel;
				FoxNode node= foxService.getFoxNodeById(ci.getNodeId());
				if (node!=null) {
					RenameDlg dlg= new RenameDlg(tableViewer.getTable().getShell(), node);
					if (dlg.open()==Window.OK) {
						foxService.sendRenameNode(node.getId(), dlg.getName(), dlg.getDesc());
					}
				}
			}
		}
   }
 
	/**
	 * Puts the selected row's virtual IP on the clipboard both as plain text and as rich text, so
	 * the paste target can pick either format.
	 */
	private void copy() {
		IStructuredSelection thisSelection = (IStructuredSelection) tableViewer.getSelection();
		if (thisSelection!=null) {
			Object sel = thisSelection.getFirstElement();
			if (sel instanceof ClientInfo) {
				ClientInfo c= (ClientInfo) sel;
				String ip= c.getIpVirtual();
				// Create a clipboard object
				Clipboard clipboard = new Clipboard(tableViewer.getTable().getDisplay());

				// Copy data to the clipboard
				String textData = ip;
				// RTF wrapper that shows the IP in bold italic where rich text is pasted.
				String rtfData = "{\\rtf1\\b\\i " + ip + "}";

				// Create a TextTransfer object
				TextTransfer textTransfer = TextTransfer.getInstance();

				// Create an RTFTransfer object
				RTFTransfer rtfTransfer = RTFTransfer.getInstance();

				// Create a Transfer[] array, and add our transfer objects to it
				Transfer[] transfers = new Transfer[] { textTransfer, rtfTransfer };

				// Create a Object[] array and add the data to it
				Object[] data = new Object[] { textData, rtfData };

				// Copy the data to the clipboard
				clipboard.setContents(data, transfers);

				// Dispose the clipboard
				clipboard.dispose();
			}
		}
	}
	
   /**
    * Menu action that runs rename on the current selection.
    */
   private Action getRenameAction() {
	   Action renameAction = new Action(){

		       @Override
			public void run() {
		       super.run();
		       rename();
		}
	    };
	    renameAction.setText(Loc.get("rename"));
	    renameAction.setImageDescriptor(ImageCreator.createIconDesc("cmd_Rename.gif"));
	   return renameAction;
   }

   /**
    * Menu action that runs copy on the current selection.
    */
   private Action getCopyAction() {
	   Action copyAction = new Action(){

		       @Override
			public void run() {
		       super.run();
		       copy();
		}
	    };
	    copyAction.setText(Loc.get("copy"));
	    copyAction.setImageDescriptor(ImageCreator.createIconDesc("cmd_Copy.gif"));
	   return copyAction;
   }

   
   
   /**
    * Add is always enabled; delete needs any selected row; copy needs a non-empty virtual IP;
    * export needs a non-empty "cert" property on the row's node. Runs on each selection change and
    * once after load.
    */
   private void checkButtons() {
	   ClientInfo ci= null;
	   IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		if (sel.getFirstElement()!=null) {
			if (sel.getFirstElement() instanceof ClientInfo) {
				ci= (ClientInfo) sel.getFirstElement();
			}
			
		}
		addButton.setEnabled(true);
		if (ci!=null) {
			deleteButton.setEnabled(true);
			if (ci.getIpVirtual()!=null && !ci.getIpVirtual().isEmpty()) {
				copyButton.setEnabled(true);
			} else {
				copyButton.setEnabled(false);
			}
			boolean hasCert= false;
			if (ci.getNodeId()!=null) {
				FoxNode n= foxService.getFoxNodeById(ci.getNodeId());
				if (n!=null) {
					String cert= (String) n.getProperty("cert");
					if (cert!=null && !cert.isEmpty()) {
						hasCert= true;						
					}
				}
			}
			exportCertificateButton.setEnabled(hasCert);
		} else {
			deleteButton.setEnabled(false);
			copyButton.setEnabled(false);
			exportCertificateButton.setEnabled(false);
		}
	}

	/**
	 * Builds one row per node the service returns for "fox.vpn.user", marking the IP as static
	 * when the node has an "ipaddress". Live data from the "clients" output is then attached by
	 * key name; rows with no live entry keep only their stored values.
	 */
	private void load() {
		Object onlineClients= getPartNode().getOutput("clients");
		List<FoxNode> nodeClients = foxService.getFoxNodesWithDescId("fox.vpn.user");
		clientList= new LinkedList<ClientInfo>();
		for (FoxNode n : nodeClients) {
			String keyName= (String) n.getProperty("name");
			String freindlyName= n.getName();
			String ipAddr= (String) n.getProperty("ipaddress");
			String fwDomain= (String) n.getProperty("fwdomain");
			boolean enabled= Common.getAsBoolean(n.getProperty("enabled"));
			ClientInfo ci= new ClientInfo();
			// Normalized with toFilename so it can match the online map keys, which are compared exactly.
			ci.setKeyName(toFilename(keyName));
			ci.setName(freindlyName);
			ci.setFwDomain(fwDomain);
			ci.setNodeId(n.getId());
			ci.setEnabled(enabled);
			if (ipAddr!=null && !ipAddr.isEmpty()) {
				ci.setIpStatic(true);
				ci.setIpVirtual(ipAddr);
			}
			clientList.add(ci);
		}
		
		if (onlineClients!=null) {
			Map<String, ClientInfo> onlineClientMap= parseClients((String) onlineClients);
		
			if (onlineClientMap!=null) {
				// Connect on- and offline list.
				for (ClientInfo ci : clientList) {
					ClientInfo oci= onlineClientMap.get(ci.getKeyName());
					if (oci!=null) {
						ci.setOnlineInfo(oci);
					}
				}
			}
		}
		if (clientList!=null) {
			tableViewer.setInput(clientList);
		}
	}
   
	private Map<String, ClientInfo> parseClients(String clients) {

		  if (clients!=null && !clients.isEmpty()) {
			  Map<String, ClientInfo> clientMap= new HashMap<String, ClientInfo>();
		      JsonFactory factory = new JsonFactory(); 

		      JsonParser jp;
			try {
				jp = factory.createParser(clients);
		      // The first token is the array start; each outer pass reads one object. The inner
		      // loop moves one token per value and stops at the first END_OBJECT, so field values
		      // are expected to be scalars.
		      jp.nextToken(); // start [
	    	      while (jp.nextToken() != JsonToken.END_ARRAY) {
	    	    	  ClientInfo c= new ClientInfo();
	    	    	  while( jp.nextToken()!= JsonToken.END_OBJECT ) {
	    	    		  String field= jp.getCurrentName();
	    	    		  jp.nextToken(); // value
	    	    		  
	    	    		  // The object is put in the map as soon as its name is read; fields
	    	    		  // parsed later still land in it because the map holds the same object.
	    	    		  if ("name".equals(field)) {
	    	    			  String keyName= jp.getValueAsString();
	    	    			  clientMap.put(keyName, c);
	    	    			  c.setKeyName(keyName);
	    	    			  
	    	    			// Get name of user node 
	    	    			String name= null;
							// Looks up the stored node whose normalized "name" equals the live
							// name exactly, since the live name itself is not normalized. Without
							// a match the display name becomes e.g. "laptop_1 <undefined>" and no
							// node id is set.
							List<FoxNode> nodes= foxService.getFoxNodesWithDescId("fox.vpn.user");
							if (nodes!=null) {
								for (FoxNode n : nodes) {
									String pName= toFilename((String) n.getProperty("name"));
									if (pName!=null && pName.equals(keyName)) {
										name= n.getName();
										c.setNodeId(n.getId());
										String pFwDomain= (String) n.getProperty("fwdomain");
										c.setFwDomain(pFwDomain);
										break;
									}
								}
							}
							if (name==null) name= c.getKeyName() + " <undefined>";
	   	    			  
							c.setName(name);
	    	    		  } else if ("ip".equals(field)) c.setIpVirtual(jp.getValueAsString());
	    	    		  else if ("ipreal".equals(field)) c.setIpReal(jp.getValueAsString());
	    	    		  else if ("recv".equals(field)) c.setBytesReceived(jp.getValueAsLong());
	    	    		  else if ("sent".equals(field)) c.setBytesSent(jp.getValueAsLong());
	    	    		  else if ("ts_conn".equals(field)) c.setConnectedTs(jp.getValueAsLong());
	    	    		  else if ("ts_ref".equals(field)) c.setLastRefTs(jp.getValueAsLong());
	    	    		  else if ("enabled".equals(field)) c.setEnabled(jp.getValueAsInt()>0);
	    	    		  
	    	    	  } 
	    	      }
	    	      jp.close(); // ensure resources get cleaned up timely and properly
	    	      
	    	      return clientMap;
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		      return clientMap;
		  }
		return null;
	  }

	 /**
	  * Normalizes a key name by trimming, turning each single space into an underscore and
	  * lowercasing: " Road Warrior " becomes "road_warrior", and "a  b" becomes "a__b". Null stays
	  * null.
	  */
	 private static String toFilename(String name) {
		  if (name==null) return null;
		  name= name.trim();
		  name= name.replaceAll(" ", "_");
		  name= name.toLowerCase();
		  
		  return name;
	  }
	 
	 /**
	  * Updates the display name of the first row whose node id matches the renamed node.
	  */
	 @Inject
	 @Optional	
	 public void getNotifiedNodeRenamed(@UIEventTopic("nodeRenamed") FoxNode renamedNode) {
		if (clientList!=null) {
			for (ClientInfo ci : clientList) {
				if (ci.getNodeId()!=null && ci.getNodeId().equals(renamedNode.getId())) {
					ci.setName(renamedNode.getName());
					tableViewer.refresh();
					break;
				}
			}
		}
	}

	@Inject
	@Optional
	public void getNotifiedNodeAdded(@UIEventTopic("nodeAdded") FoxNode addedNode) {
		if (addedNode.getDescId().equals("fox.vpn.user")) {
			ClientInfo ci= new ClientInfo();
			ci.setKeyName(toFilename((String) addedNode.getProperty("name")));
	   	    ci.setName(addedNode.getName());
	   	    ci.setNodeId(addedNode.getId());
	   	    clientList.add(ci);
	   	    tableViewer.refresh();
		}
	}
	 
	 @Inject
	 @Optional	
	 public void getNotifiedNodeRenamed(@UIEventTopic("updateProperty") FoxPropertyEvent propEvent) {
		if (clientList!=null) {
			for (ClientInfo ci : clientList) {
				if (ci.getNodeId()!=null && ci.getNodeId().equals(propEvent.getNode().getId())) {
					if (propEvent.getKey().equals("ipaddress")) ci.setIpVirtual(propEvent.getValue());
					else if (propEvent.getKey().equals("fwdomain")) ci.setFwDomain(propEvent.getValue());
					else if (propEvent.getKey().equals("enabled")) ci.setEnabled(propEvent.getValue().equals("1"));
					tableViewer.refresh();
					break;
				}
			}
		}
	}
	
	
	@Override
	public void dispose() {
	}
	
	@Override
	public void setFocus() {
		tableViewer.getTable().setFocus();
	}


	/**
	 * Handles fresh "clients" output for this part's node, read from the "#" value. Rows found in
	 * the new data take its values; connected rows that are missing from it are marked
	 * disconnected. A null or empty payload gives no map, so every connected row is marked
	 * disconnected. The table refreshes only when something changed.
	 */
	@Inject @Optional	
	private void getNotifiedVals(@UIEventTopic("updateEvent") FoxEvent event) {
		if (event.getNode().getId().equals(getPartNode().getId())) {
			if (event.getKey().equals("clients")) {
				String clients= (String) event.getValues().get("#");
				Map<String, ClientInfo> clientMap= parseClients(clients);
				if (clientList!=null) {
					boolean hasChanged= false;
					for (ClientInfo ci : clientList) {
						ClientInfo oci= clientMap!=null ? clientMap.get(ci.getKeyName()) : null;
						if (oci!=null) {
							// setOnlineInfo reports whether the row changed, which avoids needless
							// refreshes.
							if (ci.setOnlineInfo(oci)) hasChanged= true;
						} else  {
							if (ci.isConnected()) {
									ci.setConnected(false);
									hasChanged= true;
							}
						}
					}
					if (hasChanged) tableViewer.refresh();
				}
			}
		}
	}

	/**
	 * Selects the selected row's node in the tree, if the row has a node id.
	 */
	private void jump() {
		IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		if (sel.getFirstElement()!=null) {
			if (sel.getFirstElement() instanceof ClientInfo) {
				ClientInfo ci= (ClientInfo) sel.getFirstElement();
				if (ci.getNodeId()!=null) {
					foxService.revealFoxNodeInTree(ci.getNodeId());
				}
			}
		}
	}

	/**
	 * Only sends enabled=0 for the node; the row itself changes when the resulting updateProperty
	 * event arrives.
	 */
	private void disableAccount() {
		IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		if (sel.getFirstElement()!=null) {
			if (sel.getFirstElement() instanceof ClientInfo) {
				ClientInfo ci= (ClientInfo) sel.getFirstElement();
				if (ci.getNodeId()!=null) {
					foxService.sendUpdateProperty("enabled", "0", ci.getNodeId());
				}
			}
		}
	}
	
	/**
	 * Saves the node's "cert" property text to a file chosen in a save dialog, offering
	 * "<keyName>.ovpn" as the name. An existing file is overwritten. The bytes use the platform
	 * default charset, and write errors are only printed.
	 */
	private void exportCertificate() {
		IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
		if (sel.getFirstElement()!=null) {
			if (sel.getFirstElement() instanceof ClientInfo) {
				ClientInfo ci= (ClientInfo) sel.getFirstElement();
				if (ci.getNodeId()!=null) {
					FoxNode fn= foxService.getFoxNodeById(ci.getNodeId());
					if (fn!=null) {
						String cert= (String) fn.getProperty("cert");
						if (cert!=null) {
							FileDialog dialog= new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
							dialog.setFileName(ci.getKeyName() + ".ovpn");
							String res= dialog.open();
							if (res!=null) {
								File exportFile= new File(dialog.getFilterPath() + "/" + dialog.getFileName());
								try {
									Files.write(exportFile.toPath(), cert.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
						}
					}
				}
			}
		}
		
	}

	
}
