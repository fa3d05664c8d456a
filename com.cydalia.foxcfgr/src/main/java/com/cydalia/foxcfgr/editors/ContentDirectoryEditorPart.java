/*
 * Shows a remote node's content directory as a tree, sends playback commands to that node, and
 * tracks its playlist and current-track details. On creation it fills its state from the node's
 * stored outputs, builds a row of buttons above a four-column tree, and asks for the root content.
 * Replies arrive as "updateEvent" UI events for this node's id. A "result" payload is parsed from
 * JSON into Container and Item children of the pending `requested` node. Other keys update
 * curTrack, curInfo or the playlist and are passed on to any PlaylistDlg that has been opened.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.foxcfgr.editors.contentdir.Container;
import com.cydalia.foxcfgr.editors.contentdir.Content;
import com.cydalia.foxcfgr.editors.contentdir.ContentDirContentProvider;
import com.cydalia.foxcfgr.editors.contentdir.ContentDirLabelProvider;
import com.cydalia.foxcfgr.editors.contentdir.ContentDirectory;
import com.cydalia.foxcfgr.editors.contentdir.CurInfo;
import com.cydalia.foxcfgr.editors.contentdir.Item;
import com.cydalia.foxcfgr.editors.contentdir.PlayDlg;
import com.cydalia.foxcfgr.editors.contentdir.PlaylistDlg;
import com.cydalia.foxcfgr.editors.contentdir.PlaylistEntry;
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
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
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
import org.eclipse.swt.widgets.TreeColumn;

public class ContentDirectoryEditorPart extends AbstractEditor {

	private ContentDirectory contentDir;
	/**
	 * Node whose children are being waited for. Null means no browse request is in flight, and the
	 * selection listener sends a new request only in that state.
	 */
	private Content requested = null;
	private TreeViewer viewer;
	private ImageButton playButton;
	private ImageButton playlistButton;
	private ImageButton addButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Most recent playlist dialog. It is never set back to null, so the event handler keeps
	 * calling it and swallows any exception those calls throw.
	 */
	private PlaylistDlg dlgPlaylist = null;

	/**
	 * Rebuilt by setPlaylist on every update and handed to the dialog. Stays null until a playlist
	 * is first received.
	 */
	private List<PlaylistEntry> playlist = null;
	/**
	 * Grows and shrinks with the tree listener: an element is added on expand and removed on
	 * collapse.
	 */
	private List<Object> expandedElements = new LinkedList<Object>();

	/**
	 * Current track index, taken from the "curtrack" output at start and from events later. It is
	 * passed to PlayDlg and PlaylistDlg.
	 */
	private int curTrack ;
	private int maxTracks ;
	private CurInfo curInfo = new CurInfo();
	/**
	 * Id of the last playlist entry that had an "id" field, set by setPlaylist. It is 0 when the
	 * playlist is empty.
	 */
	private int lastTrack;

	/**
	 * Runs once after injection. It loads state and then builds the widgets. Event handling stays
	 * inactive until the viewer exists, because getNotifiedEvent returns early while viewer is
	 * null.
	 */
	@PostConstruct
	public void createControls(Composite parent,MPart part) {
		this.setMPart(part);

		// Uses the node description's icon as the part's tab icon.
		part.getTransientData().put(IPresentationEngine.OVERRIDE_ICON_IMAGE_KEY,
				foxService.getFoxNodeDescById(this.getPartNode().getDescId()).getIcon());


		contentDir = new ContentDirectory(foxService,getPartNode());
		// The root is marked as requested before the request is sent, so the matching "result"
		// event has a target. Because it equals contentDir.getContent(), the handler then calls
		// setInput instead of refresh.
		requested = contentDir.getContent();
		contentDir.request();
		
		// Each stored output is copied only when present. The casts assume the stored type
		// (Integer, Boolean or String); any other type throws ClassCastException here.
		Object obj = this.getPartNode().getOutput("curtrack");
		if(obj!=null){
			curTrack = (int)obj;
		}
		
		obj = this.getPartNode().getOutput("shuffle");
		if(obj!=null){
			curInfo.shuffle = (boolean)obj;
		}
		obj = this.getPartNode().getOutput("repeat");
		if(obj!=null){
			curInfo.repeat = (boolean)obj;
		}
		obj = this.getPartNode().getOutput("duration");
		if(obj!=null){
			curInfo.duration = (int)obj;
		}
		obj = this.getPartNode().getOutput("transportstate");
		if(obj!=null){
			curInfo.transportState = (String)obj;
		}
		obj = this.getPartNode().getOutput("title");
		if(obj!=null){
			curInfo.title = (String)obj;
		}
		obj = this.getPartNode().getOutput("artist");
		if(obj!=null){
			curInfo.artist = (String)obj;
		}
		obj = this.getPartNode().getOutput("album");
		if(obj!=null){
			curInfo.album = (String)obj;
		}
		obj = this.getPartNode().getOutput("bitrate");
		if(obj!=null){
			curInfo.bitrate = (int)obj;
		}
		obj = this.getPartNode().getOutput("samplerate");
		if(obj!=null){
			curInfo.samplerate = (int)obj;
		}
		obj = this.getPartNode().getOutput("codecname");
		if(obj!=null){
			curInfo.codecName = (String)obj;
		}

		// Goes through setPlaylist, so lastTrack is also set from the stored playlist.
		obj = this.getPartNode().getOutput("curplaylist");
		if(obj!=null){
			setPlaylist((String)obj);
		}
		

		// Eight columns hold the label plus the seven buttons in one row. The tree below spans all
		// eight.
		parent.setLayout(new GridLayout(8,false));
		
		Label contentDirectoryLabel = new Label(parent, SWT.NONE);
		contentDirectoryLabel.setText(Loc.get("content_directory"));
		// The label takes the spare horizontal space, which pushes the buttons to the right edge.
		contentDirectoryLabel.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,true,false));
		
		this.playlistButton = new ImageButton(parent, "events", Loc.get("playlist"));
		// Every button acts on mouseDown, not on release.
		this.playlistButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				playlist();
				super.mouseDown(e);
			}
		});
		this.addButton = new ImageButton(parent, "cmd_Add", Loc.get("add_to_playlist"));
		this.addButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				add();
				super.mouseDown(e);
			}
		});
		
		this.prevButton = new ImageButton(parent, "Previous", Loc.get("previous"));
		this.prevButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				previous();
				super.mouseDown(e);
			}
		});

		this.nextButton = new ImageButton(parent, "Step", Loc.get("next"));
		this.nextButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				next();
				super.mouseDown(e);
			}
		});
		
		this.playButton = new ImageButton(parent, "Play", Loc.get("play"));
		this.playButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				play();
				super.mouseDown(e);
			}
		});
		this.pauseButton = new ImageButton(parent, "Pause", Loc.get("pause"));
		this.pauseButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				pause();
				super.mouseDown(e);
			}
		});
		this.stopButton = new ImageButton(parent, "Stop", Loc.get("stop"));
		this.stopButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				stop();
				super.mouseDown(e);
			}
		});
		

		
		// The tree allows multi-selection, but every handler here uses only the first selected
		// element.
		viewer = new TreeViewer(parent,SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		viewer.getTree().setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,8,1));
		viewer.getTree().setLinesVisible(true);
		viewer.getTree().setHeaderVisible(true); 
		viewer.setContentProvider(new ContentDirContentProvider());
		ContentDirLabelProvider cdlp = new ContentDirLabelProvider(foxService);
		viewer.setLabelProvider(cdlp);
		// Selecting a Container whose children are null or empty records it as requested and sends
		// "browseid" with its id. The children arrive later through getNotifiedEvent. Containers
		// that are already loaded, Items, and any selection made while a request is pending send
		// nothing. In the last case the container loads only if it is selected again later.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel  = (IStructuredSelection) event.getSelection();
				if(sel != null){
					Content c =  (Content) sel.getFirstElement();
					if( c instanceof Container){
						if( ContentDirectoryEditorPart.this.requested == null){
							if(c.getContents()== null || c.getContents().isEmpty() ) {
								ContentDirectoryEditorPart.this.requested = c;
								foxService.sendCmd(new String[]{ContentDirectoryEditorPart.this.getPartNode().getId()},"browseid",c.getId());
								System.out.println("selected:"+c.getId()+", Title:"+c.getTitle());
							}
						}
					}
				}
				// Called on every selection change, whether or not a request was sent.
				updateButtons();
			}
		});

		// MOD1+MOD2+C copies an Item's URL, and MOD1+C copies any content's icon string. The
		// two-modifier test must come first, because MOD1+MOD2 also passes the single-modifier
		// test.
		viewer.getTree().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				System.out.println("e:"+e.keyCode+", "+e.getSource());
				if ((e.stateMask & SWT.MOD1) > 0 && (e.stateMask & SWT.MOD2) > 0 && e.keyCode == 'c'){
					IStructuredSelection sel  = (IStructuredSelection) ContentDirectoryEditorPart.this.viewer.getSelection();
					if(sel != null){
						Content content = (Content) sel.getFirstElement();
						if(content instanceof Item){
							String txt = ((Item)content).getUrl();
							addToClipbord(txt);
						}
					}
				}else if (((e.stateMask & SWT.MOD1) > 0 )  && e.keyCode == 'c'){
					IStructuredSelection sel  = (IStructuredSelection) ContentDirectoryEditorPart.this.viewer.getSelection();
					if(sel != null){
						Content content = (Content) sel.getFirstElement();
						if(content != null){
							String txt = content.getIcon();
							addToClipbord(txt);
						}
					}
					
				}
				
			}
		});
		

		// Keeps expandedElements in step with what the user opens and closes in the tree.
		viewer.addTreeListener(new ITreeViewerListener() {
			
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				expandedElements.add(event.getElement());
			}
			
			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				expandedElements.remove(event.getElement());
				
			}
		});
		

		// The viewer and all four columns share the one label provider instance, cdlp.
		TreeViewerColumn nameViewerColumn = new TreeViewerColumn(viewer, SWT.NONE);
		TreeColumn nameColumn = nameViewerColumn.getColumn();
		nameColumn.setText(Loc.get("title"));
		nameColumn.setWidth(200);
		nameViewerColumn.setLabelProvider(cdlp);

		TreeViewerColumn artistViewerColumn = new TreeViewerColumn(viewer, SWT.NONE);
		TreeColumn artistColumn = artistViewerColumn.getColumn();
		artistColumn.setText(Loc.get("artist"));
		artistColumn.setWidth(100);
		artistViewerColumn.setLabelProvider(cdlp);

		TreeViewerColumn urlViewerColumn = new TreeViewerColumn(viewer, SWT.NONE);
		TreeColumn urlColumn = urlViewerColumn.getColumn();
		urlColumn.setText(Loc.get("url"));
		urlColumn.setWidth(100);
		urlViewerColumn.setLabelProvider(cdlp);

		TreeViewerColumn iconViewerColumn = new TreeViewerColumn(viewer, SWT.NONE);
		TreeColumn iconColumn = iconViewerColumn.getColumn();
		iconColumn.setText(Loc.get("icon"));
		iconColumn.setWidth(100);
		iconViewerColumn.setLabelProvider(cdlp);
		


		updateButtons();

	}
	private void updateButtons() {
		IStructuredSelection sel  = (IStructuredSelection) viewer.getSelection();
		sel.getFirstElement();
	}

	/**
	 * Opens a PlayDlg for the first selected element's id, passing curTrack and lastTrack. It does
	 * nothing when the selection is empty or its first element is not Content.
	 */
	private void add() {
		IStructuredSelection sel  = (IStructuredSelection) viewer.getSelection();
		if (sel.getFirstElement()!=null){
			Object o = sel.getFirstElement();
			if(o instanceof Item){
				String idItem = ((Item)o).getId();
				PlayDlg dlg = new PlayDlg(viewer.getTree().getShell(),foxService,getPartNode().getId(),idItem, curTrack, lastTrack);
				dlg.open();
			}else if (o instanceof Content){
				String idContent = ((Content)o).getId();
				PlayDlg dlg = new PlayDlg(viewer.getTree().getShell(),foxService,getPartNode().getId(),idContent, curTrack, lastTrack);
				dlg.open();
			}
		}
	}
	

	/**
	 * The transport methods each send one command name to this node only and do not wait for a
	 * reply. State changes come back as events.
	 */
	private void play() {
		foxService.sendCmd(this.getPartNode().getId(),"play");
	}
	private void stop() {
		foxService.sendCmd(this.getPartNode().getId(),"stop");
	}
	private void pause() {
		foxService.sendCmd(this.getPartNode().getId(),"pause");
	}
	private void next() {
		foxService.sendCmd(this.getPartNode().getId(),"next");
	}
	private void previous() {
		foxService.sendCmd(this.getPartNode().getId(),"previous");
	}


	/**
	 * Each call creates a new dialog and replaces the stored reference. With blocking off, open
	 * returns at once, so the playlist is pushed into the dialog after it opens.
	 */
	private void playlist() {
		dlgPlaylist = new PlaylistDlg(viewer.getTree().getShell(),foxService ,this.getPartNode().getId(), curTrack, curInfo);

		dlgPlaylist .setBlockOnOpen(false);
		dlgPlaylist .open();
		dlgPlaylist.setPlaylist(playlist);
	}
	
	@Inject @Optional
	private void getNotifiedEvent(@UIEventTopic("updateEvent") FoxEvent event) {
		if(viewer == null){
			return;
		}
		
		if(event.getNode().getId().equals(this.getPartNode().getId())){
			if("result".equals(event.getKey())){
				// A missing payload leaves `requested` set, so later selections send no new browse
				// until a result with a payload arrives.
				String result =  (String) event.getValues().get("#");
				if(result!=null){
					System.out.println("result:"+result);
					List<Content> contents = createContentFromJson(result);
	
					System.out.println("contents:"+contents);
					// A result that arrives with no pending request is parsed and then dropped.
					if(this.requested !=null){
						this.requested.setContents(contents);
						
						// The root's result replaces the whole input. A subfolder's result
						// refreshes only that node so the rest of the tree keeps its state.
						if(contentDir.getContent().equals(this.requested)){
							viewer.setInput(contentDir);
						}else{
							viewer.refresh(this.requested);
						}
						
						// Clearing this lets the next container selection send a browse.
						this.requested = null;
					}
				}
			}else if("curplaylist".equals(event.getKey())){
				// The playlist is rebuilt even if the dialog update fails, and that failure is
				// only printed.
				String curPlaylist =  (String) event.getValues().get("#");
				setPlaylist(curPlaylist);
				System.out.println("PLAYLIST updated:"+curPlaylist);
				try {
					if(dlgPlaylist!=null ){
						dlgPlaylist.setPlaylist(playlist);
					}
				} catch (Exception e) {
					System.out.println("dlg:"+e);
				}
			}else if("curtrack".equals(event.getKey())){
				// These unboxing casts throw if "#" is missing or holds another type.
				curTrack =  (int) event.getValues().get("#");
				if(dlgPlaylist!=null ){
					try{
						dlgPlaylist.setCurrentTrack(curTrack);
					}catch (Exception e) {
						//ignored
					}
				}
			}else if("maxtracks".equals(event.getKey())){
				// Stored only; nothing else in this class reads maxTracks.
				maxTracks =  (int) event.getValues().get("#");
			}else if("transportstate".equals(event.getKey())){
				curInfo.transportState =  (String) event.getValues().get("#");
				System.out.println("transport state:"+curInfo.transportState);
				if(dlgPlaylist!=null ){
					try{
						dlgPlaylist.updateState(curInfo.transportState);
					}catch (Exception e) {
						//ignored
					}
				}
			}else if("duration".equals(event.getKey())){
				curInfo.duration =  (int) event.getValues().get("#");
				if(dlgPlaylist!=null ){
					try{
						dlgPlaylist.updateDuration(curInfo.duration);
					}catch (Exception e) {
						//ignored
					}
				}
			}else if("seconds".equals(event.getKey())){
				// Elapsed seconds are forwarded to the dialog but not stored in curInfo.
				int s =  (int) event.getValues().get("#");
				if(dlgPlaylist!=null ){
					try{
						dlgPlaylist.updateSeconds(s);
					}catch (Exception e) {
						//ignored
					}
				}
			}else if("shuffle".equals(event.getKey())){
				curInfo.shuffle =  (boolean) event.getValues().get("#");
				if(dlgPlaylist!=null ){
					try{
						dlgPlaylist.updateShuffle(curInfo.shuffle);
					}catch (Exception e) {
						//ignored
					}
				}
			}else if("repeat".equals(event.getKey())){
				curInfo.repeat =  (boolean) event.getValues().get("#");
				if(dlgPlaylist!=null ){
					try{
						dlgPlaylist.updateRepeat(curInfo.repeat);
					}catch (Exception e) {
						//ignored
					}
				}
			}else if("bitrate".equals(event.getKey())){
				curInfo.bitrate =  (int) event.getValues().get("#");
				if(dlgPlaylist!=null ){
					try{
						dlgPlaylist.updateBitrate(curInfo.bitrate);
					}catch (Exception e) {
						//ignored
					}
				}
			}else if("samplerate".equals(event.getKey())){
				curInfo.samplerate =  (int) event.getValues().get("#");
				if(dlgPlaylist!=null ){
					try{
						dlgPlaylist.updateSampleRate(curInfo.samplerate);
					}catch (Exception e) {
						//ignored
					}
				}
			}else if("codecname".equals(event.getKey())){
				curInfo.codecName =  (String) event.getValues().get("#");
				if(dlgPlaylist!=null ){
					try{
						dlgPlaylist.updateCodecName(curInfo.codecName);
					}catch (Exception e) {
						//ignored
					}
				}
			}else if("title".equals(event.getKey())){
				curInfo.title =  (String) event.getValues().get("#");
				if(dlgPlaylist!=null ){
					try{
						dlgPlaylist.updateTitle(curInfo.title);
					}catch (Exception e) {
						//ignored
					}
				}
			}else if("album".equals(event.getKey())){
				curInfo.album =  (String) event.getValues().get("#");
				if(dlgPlaylist!=null ){
					try{
						dlgPlaylist.updateAlbum(curInfo.album);
					}catch (Exception e) {
						//ignored
					}
				}
			}else if("artist".equals(event.getKey())){
				curInfo.artist =  (String) event.getValues().get("#");
				if(dlgPlaylist!=null ){
					try{
						dlgPlaylist.updateArtist(curInfo.artist);
					}catch (Exception e) {
						//ignored
					}
				}
			}
			
		}
	}

	
	/**
	 * Reads a top-level object with "containers" and "items" arrays of flat objects whose values
	 * are scalars. For example, {"containers":[{"id":"1"}],"items":[{"id":"2","url":"u"}]} gives a
	 * Container "1" and then an Item "2", in input order. Null input gives an empty list. A parse
	 * error returns whatever was built so far.
	 */
	private List<Content> createContentFromJson(String json){
		
		List<Content> contents= new LinkedList<Content>();
		
				if(json!=null){
				
					JsonFactory factory = new JsonFactory();
					JsonParser jp = null;
					try {
						jp = factory.createParser(json);
						jp.nextToken();
						// Stops at the closing brace of the top-level object, or when the input
						// ends early and the token is null.
						while (jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
							String field = jp.getCurrentName();
							jp.nextToken();
							if ("containers".equals(field)) {
								while (jp.nextToken() != JsonToken.END_ARRAY) {
									Container container = null;
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										// The entry is created on its first field, so an empty
										// object {} adds nothing to the list.
										if(container == null){
											container =  new Container();
											contents.add(container);
										}
										String field2 = jp.getCurrentName();
										jp.nextToken();
										// Fields other than the ones listed are read and ignored.
										if ("id".equals(field2)) {
											container.setId(jp.getValueAsString());
										}else if ("title".equals(field2)) {
											container.setTitle(jp.getValueAsString());
										}else if ("artist".equals(field2)) {
											container.setArtist(jp.getValueAsString());
										}else if ("icon".equals(field2)) {
											container.setIcon(jp.getValueAsString());
										}
									}
								}
							}else if ("items".equals(field)) {
								while (jp.nextToken() != JsonToken.END_ARRAY) {
									Item item = null;
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										if(item == null){
											item =  new Item();
											contents.add(item);
										}
										String field2 = jp.getCurrentName();
										jp.nextToken();
										if ("id".equals(field2)) {
											item.setId(jp.getValueAsString());
										}else if ("title".equals(field2)) {
											item.setTitle(jp.getValueAsString());
										}else if ("artist".equals(field2)) {
											item.setArtist(jp.getValueAsString());
										}else if ("icon".equals(field2)) {
											item.setIcon(jp.getValueAsString());
										}else if ("url".equals(field2)) {
											item.setUrl(jp.getValueAsString());
										}else if ("metadata".equals(field2)) {
											item.setMetadata(jp.getValueAsString());
										}
									}
								}
							}
						}
				} catch (JsonParseException e) {
					// The parser is closed in finally on both the success and error paths.
					System.out.println("Error on parsing Content: {}"+e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (jp != null) {
						try {
							jp.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				}
		return  contents;
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public void setFocus() {
		this.viewer.getTree().setFocus();
	}
	
	private void updatePlaylistDlg(){
	
	}

	/**
	 * Always resets lastTrack and replaces the list, so null input leaves an empty playlist. It
	 * expects an array of objects. For [{"id":3,"title":"A"},{"id":7}] it builds two entries and
	 * sets lastTrack to 7.
	 */
	public void setPlaylist(String playlistJson) {
		lastTrack = 0;
		playlist = new LinkedList<PlaylistEntry>();
		if(playlistJson!=null){
		
			JsonFactory factory = new JsonFactory();
			JsonParser jp = null;
			try {
				jp = factory.createParser(playlistJson);
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() != null) {
					// An entry is added before its fields are read, so {} still yields an entry
					// with no values.
					PlaylistEntry entry = new PlaylistEntry();
					playlist.add(entry);
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String curName = jp.getCurrentName();
						jp.nextToken();
						if (curName.equals("id")) {
							// getValueAsInt turns a value it cannot convert into 0.
							int id = jp.getValueAsInt();
							lastTrack = id;
							entry.setId(id);
						}else if (curName.equals("title")) {
							entry.setName(jp.getValueAsString());
						}else if (curName.equals("icon")) {
							entry.setIconUrl(jp.getValueAsString());
						}
					}
				}
	
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (jp != null) {
					try {
						jp.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
    /**
     * Puts the text on the clipboard as both plain text and RTF, using a Clipboard that is created
     * and disposed on each call. Null text returns without touching the clipboard.
     */
    private void addToClipbord(String text) {
    	   if (text == null) {
    		   return;
    	   }
    	   Clipboard clipboard = new Clipboard(viewer.getTree().getDisplay());
    	   String textData = text;
    	 
    	   // The RTF form wraps the text unchanged in a minimal {\rtf1 ...} group.
    	   String rtfData = "{\\rtf1"+text+"}";
    	   TextTransfer textTransfer = TextTransfer.getInstance();
    	   RTFTransfer rtfTransfer = RTFTransfer.getInstance();
    	   Transfer[] transfers = new Transfer[]{textTransfer, rtfTransfer};
    	   Object[] data = new Object[]{textData, rtfData};
    	 
    	   clipboard.setContents(data, transfers);
    	   clipboard.dispose();
    }
}
