/*
 * Shows the radio stations of this part's node in a four-column table and sends playback commands
 * for that node through foxService. createControls reads the node's "stations" output value,
 * parses that JSON into RadioStation objects with createRadioStationsFromJson, and makes the list
 * the table input. Later "updateEvent" events for the same node and the "stations" key parse new
 * JSON and replace radioStations and the table input. Play sends the selected row's station id and
 * then a play command, while the other buttons each send one command. MOD1 plus key code 99 on a
 * row copies that station's icon value to the clipboard.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.foxcfgr.editors.linn.RadioStation;
import com.cydalia.foxcfgr.editors.linn.StationsContentProvider;
import com.cydalia.foxcfgr.editors.linn.StationsLabelProvider;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.i18n.Loc;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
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
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;

public class LinnStreamerEditorPart extends AbstractEditor {
	private List<RadioStation> radioStations;
	private TableViewer viewer;
	private ImageButton playButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private List<Object> expandedElements = new LinkedList<>();
	
		    @PostConstruct
		    public void createControls(Composite parent, MPart part) {
		    	setMPart(part);
		    	// Puts the node description's icon into the part's transient data under the
		    	// override-icon key, so the part shows the node's own icon rather than a fixed
		    	// one.
		    	part.getTransientData().put("e4_override_icon_image_key",
						foxService.getFoxNodeDescById(getPartNode().getDescId()).getIcon());
		    	
		    	// A missing value gives null here, and createRadioStationsFromJson turns null into
		    	// an empty list, so the table starts empty instead of failing.
		    	String json =(String) getPartNode().getOutputValues().get("stations");
		    	radioStations = createRadioStationsFromJson(json);
		    	
		    	// The label and the five buttons fill six of the seven cells in the first row. The
		    	// table asks for all seven, so it does not fit in the one cell left and moves to a
		    	// row of its own below.
		    	parent.setLayout(new GridLayout(7, false));
		    	Label stationsLabel = new Label(parent, SWT.NONE);
		    	stationsLabel.setText(Loc.get("radio_stations"));
		    	stationsLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		    	prevButton = new ImageButton(parent, "Previous", Loc.get("previous"));
		    	prevButton.addMouseListener(new MouseAdapter() {
		    		@Override
		    		public void mouseDown(MouseEvent e) {
						previous();
						super.mouseDown(e);
					}
				});
		    	nextButton = new ImageButton(parent, "Step", Loc.get("next"));
		    	nextButton.addMouseListener(new MouseAdapter() {
		    		@Override
		    		public void mouseDown(MouseEvent e) {
						next();
						super.mouseDown(e);
					}
				});
		    	playButton = new ImageButton(parent, "Play", Loc.get("play_radio_station"));
		    	playButton.addMouseListener(new MouseAdapter() {
		    		@Override
		    		public void mouseDown(MouseEvent e) {
						play();
						super.mouseDown(e);
					}
				});
		    	pauseButton = new ImageButton(parent, "Pause", Loc.get("pause"));
		    	pauseButton.addMouseListener(new MouseAdapter() {
		    		@Override
		    		public void mouseDown(MouseEvent e) {
		    			pause();
						super.mouseDown(e);
					}
				});
		    	stopButton = new ImageButton(parent, "Stop", Loc.get("stop"));
		    	stopButton.addMouseListener(new MouseAdapter() {
		    		@Override
		    		public void mouseDown(MouseEvent e) {
		    			stop();
						super.mouseDown(e);
					}
				});
		    	
		    	// SWT.SINGLE allows at most one selected row, so getFirstElement in play and in
		    	// the key handler is the whole selection.
		    	viewer = new TableViewer(parent, SWT.BORDER
						| SWT.SINGLE);
				viewer.getTable().setLayoutData(new GridData(SWT.FILL,
						SWT.FILL, true, true,7,1));
				viewer.getTable().setLinesVisible(true);
				viewer.getTable().setHeaderVisible(true);
				viewer.setContentProvider(new StationsContentProvider());
				StationsLabelProvider lp = new StationsLabelProvider(foxService);
				viewer.setLabelProvider(lp);
				viewer.addSelectionChangedListener(new ISelectionChangedListener() {			
					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						IStructuredSelection sel = (IStructuredSelection) event.getSelection();
						updateButtons();
					}
				});
				viewer.getTable().addKeyListener(new KeyAdapter() {
					@Override
					public void keyReleased(KeyEvent e) {
						System.out.println("e:"+e.keyCode+", "+e.getSource());
						// Acts only when MOD1 is the sole modifier held and the key code is 99.
						// Any extra modifier changes stateMask and skips the copy.
						if(e.stateMask==SWT.MOD1 && e.keyCode==99){
							IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
							if(sel!=null){
								RadioStation station = (RadioStation) sel.getFirstElement();
								if(station!=null){
									// The copied text is the station's icon value, not its title
									// or URL.
									String txt = station.getIcon();
									addToClipbord(txt);
								}
							}
						}
					}
				});
		    	// Column 1 : Title
				TableViewerColumn nameViewerColumn = new TableViewerColumn(viewer,
						SWT.NONE);
				TableColumn nameColumn = nameViewerColumn.getColumn();
				nameColumn.setText(Loc.get("title"));
				nameColumn.setWidth(200);
				// The single label provider lp is set on the viewer and on all four columns, so
				// every cell text comes from the same object.
				nameViewerColumn.setLabelProvider(lp);

				// Column 2 : Bitrate
				TableViewerColumn bitrateViewerColumn = new TableViewerColumn(
						viewer, SWT.NONE);
				TableColumn bitrateColumn = bitrateViewerColumn.getColumn();
				bitrateColumn.setText(Loc.get("bitrate"));
				bitrateColumn.setWidth(100);
				bitrateViewerColumn.setLabelProvider(lp);
				
				// Column 3 : URL
				TableViewerColumn urlViewerColumn = new TableViewerColumn(
						viewer, SWT.NONE);
				TableColumn urlColumn = urlViewerColumn.getColumn();
				urlColumn.setText(Loc.get("url"));
				urlColumn.setWidth(100);
				urlViewerColumn.setLabelProvider(lp);
				
				// Column 4 : ICON
				TableViewerColumn iconViewerColumn = new TableViewerColumn(
						viewer, SWT.NONE);
				TableColumn iconColumn = iconViewerColumn.getColumn();
				iconColumn.setText(Loc.get("icon"));
				iconColumn.setWidth(100);
				iconViewerColumn.setLabelProvider(lp);
				
				// Must come after the content provider and the columns are set up, because
				// setInput is what creates the rows from the list.
				viewer.setInput(radioStations);

				
				updateButtons();
		    }
		    
		    private void updateButtons(){
		    	IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		    	sel.getFirstElement();
		    }
		    /**
		     * Sends nothing when no row is selected. Otherwise the station id goes out first as a
		     * decimal string with "setradiostation", then "playradio" follows, so the device
		     * switches station before it starts to play. For example, a station with id 5 sends
		     * "setradiostation" "5" and then "playradio".
		     */
		    private void play() {
		    	IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		    	RadioStation station = (RadioStation) sel.getFirstElement();
		    	if(station!=null){
		    		foxService.sendCmd(new String[]{getPartNode().getId()}, "setradiostation", ""+station.getId());
		    		foxService.sendCmd(getPartNode().getId(), "playradio");
		    	}
			}
		    /**
		     * Stop, pause, next and previous need no selection; each sends a single command
		     * addressed by this part's node id.
		     */
		    private void stop() {
		    	foxService.sendCmd(getPartNode().getId(), "stopradio");
			}
		    private void pause() {
		    	foxService.sendCmd(getPartNode().getId(), "pause");
			}
		    private void next() {
		    	foxService.sendCmd(getPartNode().getId(), "next");
			}
		    private void previous() {
		    	foxService.sendCmd(getPartNode().getId(), "previous");
			}
	
		    
		    
		    /**
		     * Runs on the UI thread for every "updateEvent". It ignores events for other nodes and
		     * keys other than "stations", and it reads the new station JSON from the "#" entry of
		     * the event values.
		     */
		    @Inject
		    @Optional
		    private void getNotifiedEvent(@UIEventTopic("updateEvent") FoxEvent event) {
		    	if(event.getNode().getId().equals(getPartNode().getId())){
		    		if("stations".equals(event.getKey())){
		    			
		    			String json = (String) event.getValues().get("#");
		    			// A null payload leaves both radioStations and the table unchanged.
		    			if(json!=null){
		    				System.out.println("json:"+json);
		    				radioStations = createRadioStationsFromJson(json);
		    				if(radioStations!=null)
			    				for(RadioStation s:radioStations){
			    					System.out.println("STATION:"+s.getTitle()+", "+s.getUrl());
			    				}
			    			// Replacing the input rebuilds all rows from the new list, which drops
			    			// the current selection.
			    			viewer.setInput(radioStations);
		    			}
	    				
		    		}
		    	}
		    	
		    }
		    
		    /**
		     * Places the same text on the clipboard in two formats: plain text as it is, and RTF
		     * wrapped in "{\rtf1…}". The clipboard is disposed right after setContents, so it is
		     * not held between copies.
		     */
		    private void addToClipbord(String text){
		    	Clipboard clipboard = new Clipboard (viewer.getTable().getDisplay());
		    	String textData = text;
		    	String rtfData = "{\\rtf1"+text+"}";
		    	TextTransfer textTransfer = TextTransfer.getInstance ();
		    	RTFTransfer rtfTransfer = RTFTransfer.getInstance ();
		    	Transfer[] transfers = new Transfer[]{textTransfer, rtfTransfer};
		    	Object[] data = new Object[]{textData, rtfData};
		    	clipboard.setContents (data, transfers);
		    	clipboard.dispose ();
		    }
		    @Override
			public void dispose() {
			}

			@Override
			public void setFocus() {
				// Focus goes to the table, so the copy key handler can receive key events.
				viewer.getTable().setFocus();		
			}
			

			/**
			 * Expects a JSON array of flat objects. For example,
			 * [{"id":3,"title":"A","bitrate":128}] yields one station with id 3, title "A" and
			 * bitrate 128, and leaves url and icon unset. Null input gives an empty list. A parse
			 * error returns the stations that were read before it.
			 */
			private List<RadioStation> createRadioStationsFromJson(String json) {
				List<RadioStation> stations = new LinkedList<RadioStation>();
				if(json!=null){
					JsonFactory factory = new JsonFactory();
			        JsonParser jp;
					try {
						jp = factory.createParser(json);
						 // Reads the opening token of the station array without checking it.
						 jp.nextToken(); // skip the opening token of the station array
						 JsonToken token;
							 // Each pass handles one object. The loop stops at the array's end or
							 // at the end of the input, and a null token marks the end of the
							 // input.
							 while ((token = jp.nextToken()) != JsonToken.END_ARRAY && token != null) {
								    RadioStation station = null;
							         // Reads one field name per pass until the object closes.
							         while ((token = jp.nextToken()) != JsonToken.END_OBJECT && token != null) {
							        	 // A station is created only when its object has a first
							        	 // field, so an empty object {} adds nothing to the list.
							        	 if(station==null){
							        		 station = new RadioStation();
							        		 stations.add(station);
							        	 }
							             String fieldName = jp.getCurrentName();
							             jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
							             if("id".equals(fieldName)) {
							            	 // getValueAsInt yields 0 for a value that cannot be
							            	 // read as a number. The same holds for bitrate below.
							            	 station.setId(jp.getValueAsInt());
							             } else if ("title".equals(fieldName)) {
							            	 station.setTitle(jp.getValueAsString());
							             } else if ("url".equals(fieldName)) {
							            	 station.setUrl(jp.getValueAsString());
							             } else if("icon".equals(fieldName)) {
							            	 station.setIcon(jp.getValueAsString());
							             } else if("bitrate".equals(fieldName)){
							            	 station.setBitrate(jp.getValueAsInt());
							             }
							             
							        }
							     }
							// Reached only on success. On a parse or IO error, control falls
							// through to the final return with the partial list.
							jp.close(); // ensure resources get cleaned up timely and properly
							return stations;
					} catch (JsonParseException e) {
						 System.out.println("Error on parsing RadioStations: {}" + e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				return stations;
			}
}
