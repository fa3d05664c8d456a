/*
 * Browses and edits the file tree of a remote server through FoxService, in a dialog that can also
 * serve as a file picker. The dialog sends every action as a request: list, rename, delete, create
 * directory, upload and download. It does not change its model when it sends a request. Server
 * replies arrive through the public notified methods, which parse the reply, patch the shared
 * FileEntriesContainer and refresh the tree. Selecting a row enables the buttons, fills the
 * optional detail panel and, for image names, requests the bytes for a preview. In selection mode,
 * OK is enabled only for files, and getSelectionName and getSelectionPath report the choice.
 */
package com.cydalia.foxcfgr.dialogs;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.ibm.icu.text.SimpleDateFormat;
import com.cydalia.access.FoxService;
import com.cydalia.access.RequestGetFile;
import com.cydalia.access.RequestListFiles;
import com.cydalia.foxcfgr.filemgr.FileEntriesContainer;
import com.cydalia.foxcfgr.filemgr.FileEntriesContentProvider;
import com.cydalia.foxcfgr.filemgr.FileEntry;
import com.cydalia.foxcfgr.filemgr.FileFilter;
import com.cydalia.foxcfgr.filemgr.RenameFileDlg;
import com.cydalia.foxcfgr.ui.ButtonBorder;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * The dialog has two modes. The first constructor opens it for plain file management. The second
 * opens a picker with a single-select tree and an OK button.
 */
public class FileManagerDlg extends MyDialog {

	/**
	 * Every server request goes through this service. The dialog's model changes only when the
	 * matching notified reply arrives.
	 */
	private FoxService foxService;
	private IEventBroker broker;

	private Text filterText;
	/**
	 * Lives inside the zero-height filter area, so it is created and preset but takes no visible
	 * space.
	 */
	private Combo hideOfflineCombo;
	private CheckboxTreeViewer offlineTreeViewer;

	private Composite container;
	private Composite filesComposite;
	private Composite detailComposite;
	/**
	 * Shows fileEntriesContainer through FileEntriesContentProvider and is filtered by fileFilter.
	 * A change to the model appears only after refresh().
	 */
	private TreeViewer treeViewer;

	private ImageButton deleteButton;
	private ImageButton uploadButton;
	private ImageButton downloadButton;
	private ImageButton renameButton;
	private ImageButton mkDirButton;
	private ImageButton showDetailButton;

	private Label labelFreeSpace;
	private Label offlineSelectedLabel;

	/**
	 * The detail labels exist only while the detail panel is open. They are null before it is
	 * first opened and disposed after it is closed, which is why each use checks both.
	 */
	private Label nameValueLabel;
	private Label dateValueLabel;
	private Label sizeValueLabel;
	private Label imageLabel;

	/**
	 * Holds the shared file model. The notified methods insert, rename and remove entries here.
	 */
	private FileEntriesContainer fileEntriesContainer = new FileEntriesContainer();
	/**
	 * Its filter text is replaced in place on each edit of filterText, followed by a tree refresh.
	 */
	private FileFilter fileFilter = new FileFilter();
	/**
	 * Lists the extensions that trigger an image preview. They are matched case-insensitively
	 * against the text after the last dot of a name.
	 */
	private String[] imgExt = new String[] {"png","bmp","gif","jpg","jpeg","ico"};
	/**
	 * True only when the picker constructor is used. It selects single-row selection and adds the
	 * OK button.
	 */
	private boolean select = false;

	/**
	 * selected file (null when a directory is selected)
	 */
	private FileEntry currentSelection;

	public FileManagerDlg(Shell parentShell, FoxService foxService, IEventBroker broker) {
		// Opens in management mode, with no OK button and multi-row selection.
		super(parentShell, Loc.get("file_manager"), "FileManager", new Point(600, 700), true, true, false);
		this.foxService = foxService;
		this.broker = broker;
	}

	/**
	 * let user select an existing file; imgExtFilter lists the extensions shown as image preview
	 * @param parentShell
	 * @param foxService
	 * @param broker
	 * @param imgExtFilter
	 */
	public FileManagerDlg(Shell parentShell, FoxService foxService, IEventBroker broker, String[] imgExtFilter) {
		// imgExtFilter replaces the default extension list entirely, so only those extensions get
		// a preview. Setting select makes the tree single-select and adds an OK button that starts
		// disabled.
		super(parentShell, Loc.get("file_manager"), "FileManager", new Point(600, 700), true, true, false);
		this.foxService = foxService;
		this.broker = broker;
		this.select = true;
		this.imgExt = imgExtFilter;
	}

	/**
	 * Builds the toolbar, filter field, tree and free-space label inside a two-column container.
	 * It then requests the root listing, so the tree fills in as replies arrive.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		parent.setLayout(new GridLayout(1, false));

		container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// There are two equal columns. The file area spans both until showDetail sets its span to
		// 1 and places the detail panel in the second column.
		container.setLayout(new GridLayout(2, true));

		filesComposite = new Composite(container, SWT.NONE);
		filesComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// Nine columns hold the header and the toolbar row, and the later rows span all nine.
		filesComposite.setLayout(new GridLayout(9, false));

		Label headerTextLabel = new Label(filesComposite, SWT.NONE);
		headerTextLabel.setText(Loc.get("file_manager"));
		headerTextLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		renameButton = new ImageButton(filesComposite, "cmd_Rename.gif", Loc.get("rename"));
		renameButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				rename();
				super.mouseDown(e);
			}
		});
		// Rename and delete stay disabled until the selection listener sees a FileEntry.
		renameButton.setEnabled(false);

		deleteButton = new ImageButton(filesComposite, "Delete", Loc.get("delete"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				delete();
				super.mouseDown(e);
			}
		});
		deleteButton.setEnabled(false);

		mkDirButton = new ImageButton(filesComposite, "create_dir", Loc.get("create_directory"));
		mkDirButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				createDir();
				super.mouseDown(e);
			}
		});
		// Creating a directory needs no selection, because with nothing selected createDir targets
		// the root path "".
		mkDirButton.setEnabled(true);

		ButtonBorder.setButtonBorder(filesComposite);

		uploadButton = new ImageButton(filesComposite, "Upload3", Loc.get("upload"));
		uploadButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				upload();
				super.mouseDown(e);
			}
		});

		downloadButton = new ImageButton(filesComposite, "Download", Loc.get("download"));
		downloadButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				download();
				super.mouseDown(e);
			}
		});

		ButtonBorder.setButtonBorder(filesComposite);

		showDetailButton = new ImageButton(filesComposite, "Choose", Loc.get("show_details"), 1);
		showDetailButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Passes the toggle state of the button, so showDetail either builds or disposes
				// the detail panel and resizes the shell to match.
				showDetail(showDetailButton.isSelected());
				super.mouseDown(e);
			}
		});

		/**
		 * Filter text
		 */

		Composite directionContainer = new Composite(filesComposite, SWT.NONE);
		GridLayout dirConLayout = new GridLayout(3, false);
		dirConLayout.marginWidth = 0;
		dirConLayout.marginHeight = 0;
		directionContainer.setLayout(dirConLayout);
		directionContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 9, 1));

		filterText = new Text(directionContainer, SWT.SEARCH | SWT.ICON_CANCEL);
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		filterText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				System.out.println("FilterText="+filterText.getText());
				// fileFilter is mutated in place, so the viewer re-runs it only because of the
				// refresh that follows.
				fileFilter.setFilterText(filterText.getText());
				treeViewer.refresh();
			}
		});

		// hidden filter area (height 0)
		Composite offlineFilterComposite = new Composite(filesComposite, SWT.NONE);
		// heightHint 0 collapses this area, so the filter group and its combo are laid out but
		// take no height.
		GridData ofcGD = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 10, 0);
		ofcGD.heightHint = 0;
		offlineFilterComposite.setLayoutData(ofcGD);


		GridLayout offFilComGL = new GridLayout(1, false);
		offFilComGL.marginWidth = 0;
		offFilComGL.marginHeight = 0;
		offlineFilterComposite.setLayout(offFilComGL);

		Group offlineFilterGroup = new Group(offlineFilterComposite, SWT.NONE);
		offlineFilterGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		offlineFilterGroup.setText(Loc.get("filter"));
		offlineFilterGroup.setLayout(new GridLayout(3, false));


		Label showLabel =  new Label(offlineFilterGroup, SWT.NONE);
		showLabel.setText(Loc.get("show")+" : ");
		showLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.END, false, false));

		hideOfflineCombo = new Combo(offlineFilterGroup, SWT.READ_ONLY | SWT.BORDER);
		hideOfflineCombo.setItems(new String[] {Loc.get("bundle_manager_all"), Loc.get("bundle_manager_activated"), Loc.get("bundle_manager_deactivated"), Loc.get("bundle_manager_selected")});
		// Index 0 is the "all" entry.
		hideOfflineCombo.select(0);
		hideOfflineCombo.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
		hideOfflineCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
			}
		});

		// Single selection in picker mode makes the OK choice one entry. rename, delete and the
		// other actions read only the first selected element in either mode.
		treeViewer = new TreeViewer(filesComposite, (select?SWT.SINGLE:SWT.MULTI) | SWT.FULL_SELECTION);
		Tree tree = treeViewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 9, 1));
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);

		TreeViewerLabelProvider labelProvider = new TreeViewerLabelProvider();
		treeViewer.setLabelProvider(labelProvider);

		treeViewer.setContentProvider(new FileEntriesContentProvider());
		// The container is the input, and the content provider derives the rows from it. Later
		// changes to the container appear only after refresh().
		treeViewer.setInput(fileEntriesContainer);
		treeViewer.setFilters(new ViewerFilter[]{fileFilter});

		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = ((IStructuredSelection)event.getSelection());
				// Only the first selected element drives buttons, preview and details. An empty
				// selection, or one that is not a FileEntry, takes the else branch.
				if(sel.getFirstElement() != null && sel.getFirstElement() instanceof FileEntry) {
					renameButton.setEnabled(true);
					deleteButton.setEnabled(true);
					final FileEntry entry = (FileEntry)sel.getFirstElement();
					// Clears and disposes the previous preview before anything else. This way a
					// directory or a non-image file never shows a stale image, and the SWT image's
					// native resources are released.
					if((imageLabel != null) && !imageLabel.isDisposed()) {
						Image oldImg = imageLabel.getImage();
						imageLabel.setImage(null);
						if(oldImg != null) {
							oldImg.dispose();
						}
					}

					// The OK button exists only in picker mode. Selecting a directory clears
					// currentSelection, so the getters return null and OK stays disabled.
					if(getButton(IDialogConstants.OK_ID) != null) {
						if(entry.isDirectory()) {
							currentSelection = null;
							getButton(IDialogConstants.OK_ID).setEnabled(false);
						}
						else {
							currentSelection = entry;
							getButton(IDialogConstants.OK_ID).setEnabled(true);
						}
					}

					// request image files for the preview
					int lastDot = entry.getName().lastIndexOf(".");
					// lastDot > 0 skips names without a dot and names whose only dot is the first
					// character. For example, "logo.PNG" yields "PNG", which matches "png"
					// ignoring case, while ".png" yields no preview request.
					if (lastDot > 0) {
						String ext = entry.getName().substring(lastDot + 1);
						for (String cmp: imgExt) {
							if (ext.compareToIgnoreCase(cmp) == 0) {
								// A null target file marks this as a preview fetch. The bytes come
								// back through notifiedGetFile, which shows them only if the
								// preview label is still alive.
								foxService.sendDownloadFile(entry.getName(), entry.getPath(), null);
								break;
							}
						}
					}

					// update details
					if(nameValueLabel != null && dateValueLabel != null && sizeValueLabel != null) {
						if(!nameValueLabel.isDisposed() && !dateValueLabel.isDisposed() && !sizeValueLabel.isDisposed()) {
							nameValueLabel.setText(entry.getName());
							dateValueLabel.setText(getDateFormatted(entry.getDate()));
							if(entry.isDirectory()) {
								sizeValueLabel.setText("-");
							}
							else {
								sizeValueLabel.setText(getFileSizeFormatted(entry.getSize()));
							}
						}
					}
				}
				else {
					// With no FileEntry selected, rename and delete are disabled, the details are
					// blanked and OK is disabled, but currentSelection is left unchanged.
					renameButton.setEnabled(false);
					deleteButton.setEnabled(false);
					// update details
					if(nameValueLabel != null && dateValueLabel != null && sizeValueLabel != null) {
						if(!nameValueLabel.isDisposed() && !dateValueLabel.isDisposed() && !sizeValueLabel.isDisposed()) {
							nameValueLabel.setText("");
							dateValueLabel.setText("");
							sizeValueLabel.setText("");
						}
					}
					if(getButton(IDialogConstants.OK_ID) != null) {
						getButton(IDialogConstants.OK_ID).setEnabled(false);
					}
				}

			}
		});

		// All three columns share one label provider, which switches on the column index.
		TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.NONE);
		column.getColumn().setText(Loc.get("name"));
		column.getColumn().setWidth(300);
		column.setLabelProvider(labelProvider);

		column = new TreeViewerColumn(treeViewer, SWT.NONE);
		column.getColumn().setText(Loc.get("size"));
		column.getColumn().setWidth(80);
		column.setLabelProvider(labelProvider);

		column = new TreeViewerColumn(treeViewer, SWT.NONE);
		column.getColumn().setText(Loc.get("date"));
		column.getColumn().setWidth(150);
		column.setLabelProvider(labelProvider);

		labelFreeSpace = new Label(filesComposite, SWT.NONE);
		// Shows 0 until the root listing reply sets the real free space.
		labelFreeSpace.setText(Loc.get("free_space")+" : "+0);
		labelFreeSpace.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

		// Keyboard shortcuts call the same methods as the mouse: Delete for delete, Ctrl+R for
		// rename, Ctrl+U for upload and Ctrl+D for download.
		deleteButton.setKeyListener(new KeyListener(offlineTreeViewer, true, KeyListener.STANDARD_DELETE) {

			@Override
			public void keyPressed() {
				delete();
			}

		});

		renameButton.setKeyListener(new KeyListener(offlineTreeViewer, true, SWT.CTRL, 'r') {

			@Override
			public void keyPressed() {
				rename();
			}

		});

		uploadButton.setKeyListener(new KeyListener(offlineTreeViewer, true, SWT.CTRL, 'u') {

			@Override
			public void keyPressed() {
				upload();
			}

		});

		downloadButton.setKeyListener(new KeyListener(offlineTreeViewer, true, SWT.CTRL, 'd') {

			@Override
			public void keyPressed() {
				download();
			}

		});

		offlineSelectedLabel = new Label(filesComposite, SWT.NONE);
		offlineSelectedLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false, 10, 1));

		// An empty path requests the root. notifiedListFiles treats a null or empty path as root,
		// fills the top level and then requests each subdirectory.
		foxService.sendListFiles("");

		return container;
	}

	/**
	 * Column 0 shows the name with a folder or file icon, column 1 the formatted size, and column
	 * 2 the date. Any element that is not a FileEntry gets blank text.
	 */
	private class TreeViewerLabelProvider extends CellLabelProvider {

		@Override
		public void update(ViewerCell cell) {
			if(cell.getElement() instanceof FileEntry) {
				int col = cell.getColumnIndex();
				final FileEntry entry = (FileEntry)cell.getElement();

				if(col == 0) {
					cell.setText(entry.getName());
					if(entry.isDirectory()) {
						cell.setImage(ImageCreator.createIcon("icon_OpenFolder.gif"));
					}
					else {
						cell.setImage(ImageCreator.createIcon("template.png"));
					}
				}
				else if(col == 1) {
					// Directories have no meaningful size, so "-" is shown instead of a number.
					if(entry.isDirectory()) {
						cell.setText("-");
					}
					else {
						cell.setText(getFileSizeFormatted(entry.getSize()));
					}
				}
				else if(col == 2) {
					cell.setText(getDateFormatted(entry.getDate()));
				}
			}
			else {
				cell.setText("");
			}
		}
	}

	/**
	 * Opens RenameFileDlg prefilled with the current name. A request is sent only on OK and only
	 * when the name actually changed. The tree changes when notifiedFileRenamed confirms the
	 * rename.
	 */
	private void rename() {

		IStructuredSelection sel = ((IStructuredSelection)treeViewer.getSelection());
		if(sel.getFirstElement() != null && sel.getFirstElement() instanceof FileEntry) {
			FileEntry entry = (FileEntry)sel.getFirstElement();

			// show dialog
			RenameFileDlg dlg = new RenameFileDlg(treeViewer.getTree().getShell(), entry.getName());
			// IDialogConstants.OK_ID and Window.OK are both 0, so this is the usual OK check.
			if(dlg.open() == IDialogConstants.OK_ID) {
				if(!entry.getName().equals(dlg.getName())) {
					foxService.sendRenameFile(entry.getName(), dlg.getName(), entry.getPath());
				}
			}
		}

	}

	/**
	 * Asks for confirmation with wording that depends on whether the entry is a directory. On
	 * confirmation, only the request is sent, and notifiedFileDeleted removes the entry from the
	 * tree.
	 */
	private void delete() {
		IStructuredSelection sel = ((IStructuredSelection)treeViewer.getSelection());
		if(sel.getFirstElement() != null && sel.getFirstElement() instanceof FileEntry) {
			FileEntry entry = (FileEntry)sel.getFirstElement();
			boolean confirm;
			if(!entry.isDirectory()) {
				confirm = MessageDialog.openConfirm(getParentShell(), "Confirm",
						"The file '"+ entry.getName() + "' on the server will be deleted.\nAre you sure?");
			}
			else {
				confirm = MessageDialog.openConfirm(getParentShell(), "Confirm (Directory)",
						"The directory '"+ entry.getName() + "' on the server and all its content will be deleted.\nAre you sure?");

			}
			if(confirm) {
				foxService.sendDeleteFile(entry.getName(), entry.getPath());
			}
		}
	}

	/**
	 * Chooses the parent path: the selected directory's path name, or "" (the root) when nothing
	 * is selected. If a plain file is selected, path stays null and no dialog opens.
	 */
	private void createDir() {
		String path = null;
		IStructuredSelection sel = ((IStructuredSelection)treeViewer.getSelection());
		if(sel.getFirstElement() != null && sel.getFirstElement() instanceof FileEntry) {
			FileEntry entry = (FileEntry)sel.getFirstElement();
			if(entry.isDirectory()) {
				path = entry.getPathName();
			}
			// else no dialog at this time
		}
		else {
			path = "";
		}

		if(path != null) {
			// The validator accepts any text, and "Folder" is the suggested name. Cancel leaves
			// everything unchanged.
			InputDialog dlg = new InputDialog(getParentShell(), "Create directory", "Please enter a name for the new directory", "Folder", new IInputValidator() {
				@Override
				public String isValid(String newText) {
					return null;
				}
			});
			if (dlg.open() == Window.OK) {

				System.out.println("OK");
				if(dlg.getValue() != null) {
					// The new directory appears only when notifiedDirCreated handles the server's
					// reply.
					foxService.sendMakeDir(dlg.getValue(), path);
				}
			}
		}
	}

	/**
	 * The target is the selected directory's path name. pathOnServer stays null when nothing or a
	 * file is selected, and that null is passed to sendUploadFile as is.
	 */
	private void upload() {
		String pathOnServer = null;
		IStructuredSelection sel = ((IStructuredSelection)treeViewer.getSelection());
		if(sel.getFirstElement() != null && sel.getFirstElement() instanceof FileEntry) {
			FileEntry entry = (FileEntry)sel.getFirstElement();
			if(entry.isDirectory()) {
				pathOnServer = entry.getPathName();
			}
		}

		// The dialog is created without SWT.MULTI, so getFileNames yields the single chosen name.
		// The loop still handles any number of names.
		FileDialog fd = new FileDialog(uploadButton.getShell(), SWT.OPEN);
		fd.setText("Upload file");
		String selectedPath = fd.open();
		if (selectedPath != null) {
			// Each file is read fully into memory before anything is sent. A file that fails to
			// read is removed from the map, so only files read to the end are uploaded.
			Map<String, ByteArrayOutputStream> fileDatas = new HashMap<String, ByteArrayOutputStream>();
			for(String fileName: fd.getFileNames()) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				fileDatas.put(fileName, os);
				try {
					// Rebuilds the local path from the dialog's folder and the file name.
					File file = new File(fd.getFilterPath() + "/" + fileName);
					FileInputStream fis = new FileInputStream(file);

					byte[] buf = new byte[1024];
					int len;
					// Copies the file in 1024-byte chunks until read returns -1 at end of file.
					while ((len = fis.read(buf)) > -1) {
						os.write(buf, 0, len);
					}

					fis.close();
				} catch (IOException ex) {
					ex.printStackTrace();
					fileDatas.remove(fileName);
				}
			}
			// Sends one upload request per file. HashMap iteration order is unspecified, so the
			// upload order is too. New entries appear through notifiedFileUploaded.
			for(String key: fileDatas.keySet()) {
				foxService.sendUploadFile(key, pathOnServer, fileDatas.get(key).toByteArray());
			}
		}

	}

	/**
	 * Asks for a local save location prefilled with the entry name. Passing a real File
	 * distinguishes this request from the preview fetch, which passes null. A cancelled dialog
	 * returns null and sends nothing.
	 */
	private void download() {
		IStructuredSelection sel = ((IStructuredSelection)treeViewer.getSelection());
		if(sel.getFirstElement() != null && sel.getFirstElement() instanceof FileEntry) {
			FileEntry entry = (FileEntry)sel.getFirstElement();
			FileDialog dialog = new FileDialog(downloadButton.getShell(), SWT.SAVE);
			new SimpleDateFormat("MMM-dd-yyyy_HHmm");

			dialog.setFileName(entry.getName());
			String res = dialog.open();

			if (res != null) {
				File file = new File(res);
				System.out.println("entry:"+entry.getName()+" pathOnServer="+entry.getPath());
				foxService.sendDownloadFile(entry.getName(), entry.getPath(), file);
			}
		}
	}

	/**
	 * Showing the panel drops the file area's span to 1, moves the shell left by half its width
	 * and doubles the width, so the center stays put. For example, x=400 and width 600 become
	 * x=100 and width 1200, with the center still at 700. Hiding reverses this: x=100 + 1200/4 =
	 * 400 and width 600.
	 */
	private void showDetail(boolean selected) {
		GridData detailGriddata = (GridData)filesComposite.getLayoutData();
		if(selected) {


			createDetailComposite();
			detailGriddata.horizontalSpan = 1;
		}
		else {
			if(detailComposite != null) {
				// Disposing the panel also fires imageLabel's dispose listener, which frees the
				// preview image. The detail labels then count as disposed for the checks
				// elsewhere.
				detailComposite.dispose();
			}
			detailGriddata.horizontalSpan = 2;
		}

		// Relayout is required so that the span change and the new or removed panel take effect.
		container.layout();

		if (selected) {
			getShell().setLocation(getShell().getLocation().x - getShell().getSize().x / 2, getShell().getLocation().y);
			getShell().setSize(getShell().getSize().x * 2, getShell().getSize().y);

		} else {
			getShell().setLocation(getShell().getLocation().x + (getShell().getSize().x / 4) * 1,
					getShell().getLocation().y);
			getShell().setSize(getShell().getSize().x / 2, getShell().getSize().y);
		}

	}

	/**
	 * Builds a fresh detail panel each time it is shown and fills the text labels from the current
	 * selection. The image preview is not requested here, so it appears only after the next
	 * selection change.
	 */
	private void createDetailComposite() {
		detailComposite = new Composite(container, SWT.NONE);
		detailComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		detailComposite.setLayout(new GridLayout(1, true));

		Group detailGroup = new Group(detailComposite, SWT.NONE);
		detailGroup.setText(Loc.get("details"));
		detailGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		detailGroup.setLayout(new GridLayout(2, false));


		Label nameLabel = new Label(detailGroup, SWT.NONE);
		nameLabel.setText(Loc.get("name")+" : ");
		nameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		nameValueLabel = new Label(detailGroup, SWT.NONE);
		nameValueLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		Label dateLabel = new Label(detailGroup, SWT.NONE);
		dateLabel.setText(Loc.get("date")+" : ");
		dateLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		dateValueLabel = new Label(detailGroup, SWT.NONE);
		dateValueLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		Label sizeLabel = new Label(detailGroup, SWT.NONE);
		sizeLabel.setText(Loc.get("size")+" : ");
		sizeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		sizeValueLabel = new Label(detailGroup, SWT.NONE);
		sizeValueLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		imageLabel = new Label(detailGroup, SWT.NONE);
		imageLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// Frees the preview image whenever the label goes away, whether the panel is closed or the
		// dialog is disposed.
		imageLabel.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				Image oldImg = ((Label)e.widget).getImage();
				if(oldImg != null) {
					oldImg.dispose();
				}
			}
		});

		if(treeViewer != null) {
			IStructuredSelection sel = ((IStructuredSelection)treeViewer.getSelection());
			if(sel != null && sel.getFirstElement() != null && sel.getFirstElement() instanceof FileEntry) {
				FileEntry entry = (FileEntry)sel.getFirstElement();
				nameValueLabel.setText(entry.getName());
				dateValueLabel.setText(getDateFormatted(entry.getDate()));
				if(entry.isDirectory()) {
					sizeValueLabel.setText("-");
				}
				else {
					sizeValueLabel.setText(getFileSizeFormatted(entry.getSize()));
				}
			}
		}

	}


	/**
	 * Treats the value as milliseconds since the epoch and formats it in the default time zone. A
	 * new formatter is made on each call.
	 */
	private String getDateFormatted(long date) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return sdf.format(new Date(date));
	}

	/**
	 * digitGroups is floor(log1024(size)) and picks the unit. For example, 1536 gives
	 * log10(1536)/log10(1024) ≈ 1.06, so the group is 1 and the result is 1536/1024 = "1.5 kB". A
	 * size of 1023 gives group 0 and "1,023 Bytes", with separators taken from the default locale.
	 */
	public static String getFileSizeFormatted(long size) {
		// Zero and negative sizes return "0" with no unit, and this also keeps log10 from being
		// applied to zero.
		if(size <= 0) return "0";
		final String[] units = new String[] { "Bytes", "kB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups))
		+ " " + units[digitGroups];
	}

	/**
	 * Handles the reply to a download request. When the name has a preview extension and the
	 * preview label is alive, the bytes are decoded into an SWT Image and shown.
	 */
	public void notifiedGetFile(RequestGetFile getFile) {
		System.out.println("File requested, name = "+getFile.getName());
		// image
		int lastDot = getFile.getName().lastIndexOf(".");
		if (lastDot > 0) {
			String ext = getFile.getName().substring(lastDot + 1);
			for (String cmp: imgExt) {
				if (ext.compareToIgnoreCase(cmp) == 0) {
					if((imageLabel != null) && !imageLabel.isDisposed()) {
						Image img = new Image(null, new ByteArrayInputStream(getFile.getBytes()));
						System.out.println("img:"+img.getBounds());
						Image oldImg = imageLabel.getImage();
						// The new image is set before the old one is disposed, so the label never
						// holds a disposed image.
						imageLabel.setImage(img);
						if(oldImg != null) {
							oldImg.dispose();
						}
					}
					break;
				}
			}
		}

		getFile.getName();
		getFile.getBytes();
	}

	/**
	 * Parses the flat JSON reply to an upload, reading one field name and its value per pass. On a
	 * parse exception the fields keep whatever was read so far. If no error field was seen, a file
	 * entry is added to the model.
	 */
	public void notifiedFileUploaded(final String data) {
		System.out.println("file uploaded enamed:"+data);

		JsonFactory f = new JsonFactory();
		JsonParser jp;
		String errorMsg = null;
		String path = null;
		String name = null;
		long size = 0;
		long date = 0;
		try {
			jp = f.createParser(data);
			// The first token opens the object, and the loop ends at its closing brace.
			jp.nextToken(); // will return JsonToken.START_OBJECT
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jp.getCurrentName();
				jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
				if ("error".equals(fieldname)) {
					errorMsg = jp.getValueAsString();
				}
				else if("ok".equals(fieldname)) {
					jp.getValueAsString();
				}
				else if("path".equals(fieldname)) {
					path = jp.getValueAsString();
				}
				else if("name".equals(fieldname)) {
					name = jp.getValueAsString();
				}
				else if("size".equals(fieldname)) {
					size = jp.getValueAsLong();
				}
				else if("date".equals(fieldname)) {
					date = jp.getValueAsLong();
				}
			}

			jp.close(); // ensure resources get cleaned up timely and properly
		} catch (JsonParseException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if(errorMsg != null) {
			// An error field takes priority over the other fields: only the message is shown, and
			// the model is not touched.
			MessageDialog.openError(renameButton.getShell(), Loc.get("error_uploading_file"), errorMsg);
		}
		else {
			// Looks for the directory named by path. If none matches, the new file goes into the
			// top-level list.
			FileEntry e = fileEntriesContainer.getFileEntryDir(path);
			System.out.println("Found, so we add new file:"+name);
			FileEntry fe = new FileEntry();
			fe.setPath(path);
			fe.setName(name);
			fe.setDirectory(false);
			fe.setSize(size);
			fe.setDate(date);

			if(e != null) {
				e.getFiles().add(fe);
			}
			else {
				fileEntriesContainer.getFileEntries().add(fe);
			}

			if(treeViewer != null) {
				treeViewer.refresh();
			}
		}

	}

	/**
	 * Parses the reply to a rename, finds the entry by its path and old name, and sets the new
	 * name from the "newname" field. If no entry matches, nothing changes and the tree is not
	 * refreshed.
	 */
	public void notifiedFileRenamed(final String data) {
		System.out.println("file renamed:"+data);

		JsonFactory f = new JsonFactory();
		JsonParser jp;
		String errorMsg = null;
		String path = null;
		String name = null;
		String newName = null;
		try {
			jp = f.createParser(data);
			jp.nextToken(); // will return JsonToken.START_OBJECT
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jp.getCurrentName();
				jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
				if ("error".equals(fieldname)) {
					errorMsg = jp.getValueAsString();
				}
				else if("ok".equals(fieldname)) {
					jp.getValueAsString();
				}
				else if("path".equals(fieldname)) {
					path = jp.getValueAsString();
				}
				else if("name".equals(fieldname)) {
					name = jp.getValueAsString();
				}
				else if("newname".equals(fieldname)) {
					newName = jp.getValueAsString();
				}
			}

			jp.close(); // ensure resources get cleaned up timely and properly
		} catch (JsonParseException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if(errorMsg != null) {
			MessageDialog.openError(renameButton.getShell(), Loc.get("error_renaming_file"), errorMsg);
		}
		else {
			FileEntry e = fileEntriesContainer.getFileEntry(path, name);
			if(e != null) {
				System.out.println("Found, so we set new name to:"+newName);
				e.setName(newName);
				if(treeViewer != null) {
					treeViewer.refresh();
				}
			}
		}

	}

	/**
	 * Parses the reply to a delete, finds the entry and its parent directory, and removes the
	 * entry from the parent's list. If no parent matches, the entry is removed from the top-level
	 * list.
	 */
	public void notifiedFileDeleted(final String data) {
		System.out.println("file deleted:"+data);

		JsonFactory f = new JsonFactory();
		JsonParser jp;
		String errorMsg = null;
		String path = null;
		String name = null;
		try {
			jp = f.createParser(data);
			jp.nextToken(); // will return JsonToken.START_OBJECT
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jp.getCurrentName();
				jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
				if ("error".equals(fieldname)) {
					errorMsg = jp.getValueAsString();
				}
				else if("ok".equals(fieldname)) {
					jp.getValueAsString();
				}
				else if("path".equals(fieldname)) {
					path = jp.getValueAsString();
				}
				else if("name".equals(fieldname)) {
					name = jp.getValueAsString();
				}
			}

			jp.close(); // ensure resources get cleaned up timely and properly
		} catch (JsonParseException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if(errorMsg != null) {
			MessageDialog.openError(renameButton.getShell(), Loc.get("error_deleting_file"), errorMsg);
		}
		else {
			FileEntry e = fileEntriesContainer.getFileEntry(path, name);
			FileEntry eParentDir = fileEntriesContainer.getFileEntryDir(path);
			System.out.println("file:"+e+", dir:"+eParentDir+", path="+path+", name="+name);
			// The model changes only when the named entry is found. An unknown path or name only
			// prints a log line.
			if(e != null) {
				System.out.println("Found, so we delete:"+name);
				if(eParentDir != null) {
					eParentDir.getFiles().remove(e);
				}
				else {
					fileEntriesContainer.getFileEntries().remove(e);
				}
				if(treeViewer != null) {
					treeViewer.refresh();
				}
			}
		}

	}

	/**
	 * Parses the reply to a directory creation. A null or empty path adds the new directory at
	 * root. A non-empty path that matches no directory only logs and drops the entry, unlike
	 * uploads, which fall back to root.
	 */
	public void notifiedDirCreated(final String data) {
		System.out.println("dir created:"+data);

		JsonFactory f = new JsonFactory();
		JsonParser jp;
		String errorMsg = null;
		String path = null;
		String name = null;
		long date = 0;
		try {
			jp = f.createParser(data);
			jp.nextToken(); // will return JsonToken.START_OBJECT
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldname = jp.getCurrentName();
				jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
				if ("error".equals(fieldname)) {
					errorMsg = jp.getValueAsString();
				}
				else if("ok".equals(fieldname)) {
					jp.getValueAsString();
				}
				else if("path".equals(fieldname)) {
					path = jp.getValueAsString();
				}
				else if("name".equals(fieldname)) {
					name = jp.getValueAsString();
				}
				else if("date".equals(fieldname)) {
					date = jp.getValueAsLong();
				}
			}

			jp.close(); // ensure resources get cleaned up timely and properly
		} catch (JsonParseException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if(errorMsg != null) {
			MessageDialog.openError(renameButton.getShell(), Loc.get("error_creating_directory"), errorMsg);
		}
		else {
			FileEntry eParentDir = null;
			if((path != null) && !path.isEmpty()) {
				eParentDir = fileEntriesContainer.getFileEntryDir(path);
			}
			FileEntry dir = new FileEntry();
			dir.setPath(path);
			dir.setName(name);
			dir.setDirectory(true);
			dir.setDate(date);
			if(eParentDir != null) {
				System.out.println("Found, so we add new dir:"+name+" to path:"+path);
				eParentDir.getFiles().add(dir);
			}
			else {
				if((path != null) && !path.isEmpty()) {
					System.out.println("Path not found:"+path);
				}
				else {
					System.out.println("We add new dir:"+name+" to root");
					fileEntriesContainer.getFileEntries().add(dir);
				}
			}

			if(treeViewer != null) {
				treeViewer.refresh();
			}
		}

	}

	/**
	 * Stores the listing under its path. A root listing, with a null or empty path, also updates
	 * the free-space label, and pack() resizes the label to fit the new text.
	 */
	public void notifiedListFiles(RequestListFiles listFiles) {
		String path = listFiles.getPath();
		if((path == null) || path.isEmpty()) {
			long freeSpace = listFiles.getFreeSpace();
			labelFreeSpace.setText(Loc.get("free_space")+" : "+getFileSizeFormatted(freeSpace));
			labelFreeSpace.pack();
		}

		System.out.println("INJECT "+ ((listFiles.getFiles() != null) ? listFiles.getFiles().size() : 0)+" files to path:"+path);
		// The listing is stored before any subdirectory requests are sent, so the replies for
		// those subdirectories find their parent already in the model.
		fileEntriesContainer.setFiles(listFiles.getFiles(), path);
		if(listFiles.getFiles() != null) {
			for(FileEntry entry: listFiles.getFiles()) {
				if(entry.isDirectory()) {
					System.out.println("Request Directory:"+entry.getPathName());
					// Requests every subdirectory found in this listing. Because each reply does
					// the same, the whole tree loads recursively, one request per directory.
					foxService.sendListFiles(entry.getPathName());
				}
			}
		}

		if(treeViewer != null) {
			treeViewer.refresh();
		}
	}

	/**
	 * In picker mode an OK button is added, disabled until a file is selected. Every mode gets a
	 * Cancel button labelled Close.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		if(select) {
			Button b = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
			b.setEnabled(false);
		}
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	/**
	 * Returns null when no file was chosen or a directory was selected. Outside picker mode,
	 * currentSelection is never set, so this always returns null there.
	 */
	public String getSelectionName() {
		if(currentSelection == null) return null;
		return currentSelection.getName();
	}

	/**
	 * Returns the chosen entry's getPath value, which is the same path value that the rename,
	 * delete and download requests send with the entry's name.
	 */
	public String getSelectionPath() {
		if(currentSelection == null) return null;
		return currentSelection.getPath();
	}

}
