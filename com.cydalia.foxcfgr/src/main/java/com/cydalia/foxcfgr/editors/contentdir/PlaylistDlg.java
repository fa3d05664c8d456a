/*
 * A dialog that shows one node's playlist and works as a remote control for that node. Selecting a
 * row sends seekid, the toolbar items send delete, play, pause and stop, and the two checkboxes
 * send setrepeat and setshuffle, each through foxService with nodeId. The caller pushes state back
 * in through setPlaylist, setCurrentTrack and the update methods, which write into the shared
 * curInfo object and refresh the matching widget. Those widgets exist only after createDialogArea
 * has run, so the setters must not be called before the dialog is created.
 */
package com.cydalia.foxcfgr.editors.contentdir;

import com.cydalia.access.FoxService;
import com.cydalia.i18n.Loc;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class PlaylistDlg extends TitleAreaDialog {
	private Table table;
	private TableViewer tableViewer;
	private FoxService foxService;
	private String nodeId;
	/**
	 * The entry picked last in the table, or null when the selection is empty; the delete tool
	 * item acts on it.
	 */
	private PlaylistEntry selected=null;
	/**
	 * Id of the entry that gets the play marker in the second column; a value of zero or below
	 * shows no marker.
	 */
	private int curTrack;
	/**
	 * Held by reference, so the update methods change the same object the caller passed in.
	 */
	public CurInfo curInfo;
	private Label lblImage;
	private Label lblTitle;
	private Label lblAlbum;
	private Label lblArtist;
	private Label lblState;
	private Label lblDuration;
	private Label lblSeconds;
	private Button btnShuffle;
	private Button btnRepeat;

	public PlaylistDlg(Shell parentShell,FoxService foxService,String nodeId, int curTrack,CurInfo curInfo) {
		super(parentShell);
		this.foxService=foxService;
		this.nodeId=nodeId;
		this.curTrack=curTrack;
		this.curInfo=curInfo;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(Loc.get("playlist"));  
		
		Composite area = (Composite) super.createDialogArea(parent);

		//create default container
		Composite container = new Composite(area,SWT.NONE);
		// With a null layout every child is placed by absolute pixel bounds, so moving a widget
		// means editing its setBounds call and checking that it still fits inside getInitialSize.
		container.setLayout(null);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
	
		
		tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION);
		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setBounds(10, 67, 246, 357);
		
		
	    TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnTitle = tableViewerColumn.getColumn();
		tblclmnTitle.setWidth(218);
		tblclmnTitle.setText(Loc.get("title"));
		
		// This column has no header text and only holds the play marker image returned by
		// getColumnImage for index 1.
		TableViewerColumn tableViewerColumnPlayMarker = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tableColumn = tableViewerColumnPlayMarker.getColumn();
		tableColumn.setWidth(100);
		
		//set label provider
		tableViewer.setLabelProvider(new TableLabelProvider());
		//set content provider
		tableViewer.setContentProvider(new ContentProvider());			
		
		
		// The listener uses labels that are created further down in this method; this works
		// because a selection can only happen after the dialog area is built.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel=(IStructuredSelection)tableViewer.getSelection();
				selected=(PlaylistEntry)sel.getFirstElement();
				Image oldImg=lblImage.getImage();
				// The previous preview is a scaled copy this listener created, so it is disposed
				// before it is replaced.
				if (oldImg!=null) oldImg.dispose();
				if (selected!=null) {
					Image img=foxService.getImageFromUrl(selected.getIconUrl());
					if (img!=null){
						// The size is read when the event fires, so the 201x178 label turns a
						// 500x500 cover into a 201x178 image without keeping the aspect ratio.
						int x= lblImage.getSize().x;
						int y=lblImage.getSize().y;
						ImageData data=img.getImageData();
						data=data.scaledTo(x, y); //scale image to fit label
						ImageDescriptor imgNew=ImageDescriptor.createFromImageData(data);
						lblImage.setImage(imgNew.createImage());
					} else
						lblImage.setImage(null);
					lblTitle.setText(selected.getName()!=null ? selected.getName() : "");
					// The album label shows the entry id until updateAlbum replaces it.
					lblAlbum.setText(String.valueOf(selected.getId()));
					// Selecting a row also seeks the player to that entry, so browsing the list
					// changes playback.
					foxService.sendCmd(new String[]{nodeId},"seekid",String.valueOf(selected.getId())); //start to play automatically
				} else {
					// An empty selection, for example after setPlaylist replaces the input, clears
					// the preview and the text.
					selected=null;
					lblImage.setImage(null);
					lblTitle.setText("");
					lblAlbum.setText("");
				}
			}	
		});
		
		lblImage = new Label(container, SWT.NONE);
		lblImage.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		lblImage.setForeground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
		lblImage.setBounds(271, 67, 201, 178);
		
		ToolBar toolBar = new ToolBar(container, SWT.FLAT | SWT.RIGHT);
		toolBar.setBounds(156, 35, 100, 28);
		
		ToolItem tltmDel = new ToolItem(toolBar, SWT.NONE);
		tltmDel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Nothing happens without a selection; the table is not refreshed here, so a
				// deleted row stays visible until setPlaylist is called again.
				if (selected!=null) {
					foxService.sendCmd(new String[]{nodeId},"delete",String.valueOf(selected.getId())); 
				}
			}
		});
		tltmDel.setImage(getIcon("Delete.png"));
		
		ToolItem tltmPl = new ToolItem(toolBar, SWT.NONE);
		tltmPl.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				foxService.sendCmd(nodeId,"play"); 
			}
		});
		tltmPl.setImage(getIcon("Play.png"));
		
		ToolItem tltmPause = new ToolItem(toolBar, SWT.NONE);
		tltmPause.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				foxService.sendCmd(nodeId,"pause");
			}
		});
		tltmPause.setImage(getIcon("Pause.png"));
		
		ToolItem tltmSt = new ToolItem(toolBar, SWT.NONE);
		tltmSt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				foxService.sendCmd(nodeId,"stop");
			}
		});
		tltmSt.setImage(ResourceManager.getPluginImage("com.cydalia.foxcfgr", "icons/Stop.png"));
		
		lblTitle = new Label(container, SWT.NONE);
		lblTitle.setAlignment(SWT.CENTER);
		lblTitle.setBounds(271, 251, 201, 14);
		lblTitle.setText(curInfo.title!=null ? curInfo.title : "");
		
		
		lblAlbum = new Label(container, SWT.NONE);
		lblAlbum.setAlignment(SWT.CENTER);
		lblAlbum.setBounds(271, 271, 201, 14);
		lblAlbum.setText(curInfo.album!=null ? curInfo.album : "");
		
		lblArtist = new Label(container, SWT.NONE);
		lblArtist.setAlignment(SWT.CENTER);
		lblArtist.setBounds(271, 291, 201, 14);
		lblArtist.setText(curInfo.artist!=null ? curInfo.artist : "");
		
		btnRepeat = new Button(container, SWT.CHECK);
		btnRepeat.setBounds(352, 382, 95, 18);
		btnRepeat.setText("Repeat");
		// Setting the selection from code does not fire SWT selection events, so this line and
		// updateRepeat send no command; only a click by the user sends setrepeat with "1" or "0".
		btnRepeat.setSelection(curInfo.repeat);
		btnRepeat.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean sel=btnRepeat.getSelection();
				foxService.sendCmd(new String[]{nodeId},"setrepeat",sel?"1":"0");
			}
		});
		
		
		btnShuffle = new Button(container, SWT.CHECK);
		btnShuffle.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean sel=btnShuffle.getSelection();
				foxService.sendCmd(new String[]{nodeId},"setshuffle",sel?"1":"0");
			}
		});
		btnShuffle.setText("Shuffle");
		btnShuffle.setBounds(262, 382, 95, 18);
		// The same rule applies here: only a user click sends setshuffle, and updateShuffle only
		// changes the checkbox.
		btnShuffle.setSelection(curInfo.shuffle);
		
		Label lblStatus = new Label(container, SWT.NONE);
		lblStatus.setBounds(272, 311, 60, 14);
		lblStatus.setText(Loc.get("state")+" : ");
		
		lblState = new Label(container, SWT.NONE);
		lblState.setBounds(352, 311, 60, 14);
		// The transport state goes straight into a Label, and SWT rejects null text, so
		// curInfo.transportState must be set before the dialog is built.
		lblState.setText(curInfo.transportState);
		
		Label lblDurationText = new Label(container, SWT.NONE);
		lblDurationText.setText(Loc.get("duration")+" : ");
		lblDurationText.setBounds(272, 331, 60, 14);
		
		lblDuration = new Label(container, SWT.NONE);
		lblDuration.setBounds(352, 331, 60, 14);
		// The duration is shown as whole seconds, for example 215 becomes "215s".
		lblDuration.setText(curInfo.duration+"s");
		
		Label lblTimeText = new Label(container, SWT.NONE);
		lblTimeText.setText(Loc.get("seconds")+" : ");
		lblTimeText.setBounds(272, 351, 60, 14);
		
		// This label stays empty until the first updateSeconds call.
		lblSeconds = new Label(container, SWT.NONE);
		lblSeconds.setBounds(352, 351, 60, 14);
		
		
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// There is one Close button carrying OK_ID, so pressing it closes the dialog through the
		// default OK handling; the attached listener adds nothing.
		Button button=createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.CLOSE_LABEL, true);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		
	}

	@Override
	protected Point getInitialSize() {
		return new Point(482, 574);
	}

	/**
	 * ContentProvider casts the input to a List, so only a List of PlaylistEntry may be passed
	 * here.
	 */
	public void setPlaylist(List<PlaylistEntry> playlist) {
		System.out.println("playlist:"+playlist);
		tableViewer.setInput(playlist);
	}
	
	public void setCurrentTrack(int id) {
		System.out.println("setCurTrack:"+id);
		curTrack=id;
		// Refreshing runs the label provider again for every row, which moves the play marker and
		// also fetches every row icon again.
		tableViewer.refresh();
	}
	
	public void updateDuration(int duration) {
		curInfo.duration=duration;
		lblDuration.setText(duration+"s");
	}
	
	public void updateState(String transportState) {
		curInfo.transportState=transportState;
		lblState.setText(transportState);
	}

	/**
	 * Unlike the other update methods, the elapsed seconds are shown but not stored in curInfo.
	 */
	public void updateSeconds(int seconds) {
		lblSeconds.setText(seconds+"s");
	}

	public void updateShuffle(boolean shuffle) {
		curInfo.shuffle=shuffle;
		btnShuffle.setSelection(shuffle);
	}


	public void updateRepeat(boolean repeat) {
		curInfo.repeat=repeat;
		btnRepeat.setSelection(repeat);
	}

	/**
	 * Bitrate, codec name and sample rate are only stored in curInfo; no widget shows them.
	 */
	public void updateBitrate(int bitrate) {
		curInfo.bitrate=bitrate;
	}

	public void updateCodecName(String codecName) {
		curInfo.codecName=codecName;
	}

	public void updateSampleRate(int samplerate) {
		curInfo.samplerate=samplerate;
	}
	
	public void updateTitle(String title) {
		curInfo.title=title;
		lblTitle.setText(title!=null ? title : "");
	}

	public void updateAlbum(String album) {
		curInfo.album=album;
		lblAlbum.setText(album!=null ? album : "");
	}

	public void updateArtist(String artist) {
		curInfo.artist=artist;
		lblArtist.setText(artist!=null ? artist : "");
	}

	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
		/**
		 * Holds one scaled 16x16 copy per entry; each new lookup disposes the old copy first, so
		 * repeated refreshes don't pile up images.
		 */
		private final Map<Object,Image> icons=new HashMap<Object,Image>();
		private Image playIcon;

		@Override
		public void dispose() {
			for (Image i : icons.values()) i.dispose();
			icons.clear();
			if (playIcon!=null) {
				playIcon.dispose();
				playIcon=null;
			}
			super.dispose();
		}

		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex==0) {
				if (element instanceof PlaylistEntry) {
					Image old=icons.remove(element);
					if (old!=null) old.dispose();
					// The icon is fetched again on every label request, so each refresh costs one
					// image lookup per row.
					Image image=foxService.getImageFromUrl(((PlaylistEntry)element).getIconUrl());
					if (image!=null) {
					ImageData data=image.getImageData();
					data=data.scaledTo(16, 16); //scale image to icon size
					ImageDescriptor img=ImageDescriptor.createFromImageData(data);
					Image icon=img.createImage();
					icons.put(element, icon);
					return(icon);
					}
				}
			} else if (columnIndex==1) {                               //place icon near current track
				if (element instanceof PlaylistEntry) {
					// Both checks are needed: when curTrack is 0, an entry with id 0 still gets no
					// marker.
					if (((PlaylistEntry)element).getId()==curTrack && curTrack>0) {
						// The marker image is created on first use and then shared by every row
						// that matches.
						if (playIcon==null) playIcon=getIcon("Play.png");
						return playIcon;
					}
				}
			}
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex==0) {
				if (element instanceof PlaylistEntry) {
					return( ((PlaylistEntry)element).getName() );
				}
			} 
			return "";
		}




}
	private static class ContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			
			// The input is turned into an array snapshot; a later change to the list shows up only
			// after setInput or refresh.
			return(((List<PlaylistEntry>)inputElement).toArray());
		}

		public void dispose() {
			
		}

		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
			
		}
		
	}
	private static Image getIcon(String file) {
		Bundle bundle = FrameworkUtil.getBundle(FoxService.class);
		URL url = FileLocator.find(bundle, new Path("icons/" + file), null);
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		return image.createImage();
	}
	
}
