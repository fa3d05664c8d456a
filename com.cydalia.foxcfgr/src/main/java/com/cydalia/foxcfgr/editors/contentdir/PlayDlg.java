/*
 * A dialog that offers three ways to queue an item on a node through FoxService. Play now sends
 * "playnow" with the item id as its argument. Play next and play later send "insert" with a
 * position (curId or lastId) as the argument and the item id in a values map. Each button closes
 * the dialog after sending. The cancel button is never created, and other button-bar buttons come
 * from the base class in a two-column bar.
 */
package com.cydalia.foxcfgr.editors.contentdir;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PlayDlg extends MyDialog {
	
	private FoxService foxService;
	private String nodeId;
	/**
	 * curId and lastId become the "insert" argument for play next and play later.
	 */
	private int curId, lastId, maxId;
	private String id;

	public PlayDlg(final Shell shell, FoxService foxService,
			String nodeId, String idString, int curId, int lastId) {
		super(shell, Loc.get("add_to_playlist"), null, new Point(400, 200));
        // SWT.CLOSE alone gives a close box with no resize, minimize or maximize trim.
        setShellStyle(SWT.CLOSE);
        this.foxService = foxService;
        this.id = idString;
        this.curId = curId;
        this.lastId = lastId;
        this.maxId = maxId;
        this.nodeId = nodeId;
	}
	
	@Override
    protected Control createDialogArea(Composite parent) {
		 parent.setLayout(new GridLayout(1, false));
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(new GridLayout(1, false));

        Button btnPlayNow = new Button(container, SWT.NONE);
        btnPlayNow.setText(Loc.get("play_now"));
		btnPlayNow.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				Map<String,String> values = new HashMap<String, String>();
				values.put("id",id);
				// Play now passes the item id directly as the command argument.
				foxService.sendCmd(new String[] { nodeId } ,"playnow", id);
				close();
			}
		});
		
		Button btnPlayNext = new Button(container, SWT.NONE);
		btnPlayNext.setText(Loc.get("play_next"));
		btnPlayNext.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				Map<String,String> values = new HashMap<String, String>();
				values.put("id",id);
				// For example, with curId 5 this sends "insert" with "5" and a map entry id mapped
				// to the item id.
				foxService.sendCmd(new String[] { nodeId } ,
						"insert", String.valueOf(curId), values);
				close();
			}
		});
		
		Button btnPlayLater = new Button(container, SWT.NONE);
		btnPlayLater.setText(Loc.get("play_later"));
		btnPlayLater.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				Map<String,String> values = new HashMap<String, String>();
				values.put("id",id);
				// Same as play next, except that the position is lastId.
				foxService.sendCmd(new String[] { nodeId } ,
						"insert", String.valueOf(lastId), values);
				close();
			}
		});
        
        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Sets a two-column layout before the base class adds the buttons.
        parent.setLayout(new GridLayout(2, false));
        super.createButtonsForButtonBar(parent);
    }
    
    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        // Returning null for the cancel id means no cancel button is created, which leaves the
        // close box as the way to dismiss the dialog.
        if ( id != IDialogConstants.CANCEL_ID) {
            return super.createButton(parent, id, label, defaultButton);
        }
        return null;
    }

}
