/*
 * Shows a node's VPN remote-support configuration as a read-only status text, with an add button
 * and a delete button. Add reads a chosen .ovpn file and sends its content as the node's "config"
 * property. Delete sends null for that property. Neither action changes the widgets itself.
 * updateCertificate re-reads "config" at start and on each "updateProperty" event for this node,
 * then enables only the button that fits: add when no configuration is present, delete otherwise.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.i18n.Loc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RemoteSupportPart extends AbstractEditor {

    @Inject
    Shell shell;

    private Text text;
    
    private ImageButton deleteButton;
    private ImageButton addButton;

    @PostConstruct
    public void createControls(Composite parent, MPart mpart) {
        setMPart(mpart);

        // Row one is the label and a text spanning three columns. Row two is a two-column spacer
        // followed by the delete and add buttons.
        parent.setLayout(new GridLayout(4, false));

        Label lblRemoteSupport = new Label(parent, SWT.NONE);
        lblRemoteSupport.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        lblRemoteSupport.setText(Loc.get("vpn_remote_support") + " : ");
        
        text = new Text(parent, SWT.READ_ONLY | SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
        
    	Label spaceLabel = new Label(parent, SWT.NONE);
        spaceLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        
        deleteButton = new ImageButton(parent, "Delete", Loc.get("delete"));
        deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				delete();
				super.mouseDown(e);
			}        	
        });
        
        addButton = new ImageButton(parent, "Edit", Loc.get("vpn_select_certificate"));
        addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
			    add();
				super.mouseDown(e);
			}        	
        });
        
		// The key listeners attach to the status text, so the standard delete and add keys work
		// while it has focus.
		deleteButton.setKeyListener(new KeyListener(text,
			true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				delete();
			}
		});

        addButton.setKeyListener(new KeyListener(text,
    		true, KeyListener.STANDARD_ADD) {
    		@Override
    		public void keyPressed() {
    			add();
    		}
    	});

        updateCertificate();
    }

    /**
     * Sends null as "config". The status text changes only when the resulting property event
     * reaches getNotifiedProperty.
     */
    private void delete() {
    	if (getPartNode() != null) {
			foxService.sendUpdateProperty("config", null, getPartNode().getId());
    	}
    }
    
    /**
     * Cancelling the dialog makes open() return null and nothing is sent. The path is rebuilt from
     * the filter path and file name with "/". The file bytes are decoded with the platform default
     * charset. A missing file or an IOException sends nothing.
     */
    private void add() {
    	FileDialog dialog = new FileDialog(shell);
    	dialog.setFilterExtensions(new String[]{"*.ovpn"});
    	String res = dialog.open();
    	if (res != null) {
    		File file = new File(dialog.getFilterPath()+"/"+dialog.getFileName());
    		if (file.exists()) {
				try {
					byte[] bytes = Files.readAllBytes(file.toPath());
					if (bytes != null && getPartNode() != null) {
					    foxService.sendUpdateProperty("config", new String(bytes), getPartNode().getId());
					}
				} catch (IOException e) { e.printStackTrace(); }
    		}
    	}
    }

    @PreDestroy
    @Override
    public void dispose() {
    }

    @Override
    @Focus
    public void setFocus() {
        text.setFocus();
    }

    // show whether a VPN configuration is installed and enable the matching button
    private void updateCertificate() {
        String name = null;

        if (getPartNode() != null) {
        	// The property is cast to String. A null or empty value counts as no configuration
        	// installed.
        	String conf = (String)getPartNode().getPropertyValues().get("config");
        	if (conf != null && !conf.isEmpty())
        		name = Loc.get("vpn_installed");
        }
        if (name != null)
        	text.setText(name);
        else
        	text.setText(Loc.get("vpn_select_certificate"));

        if (name == null) {
    		addButton.setEnabled(true);
    		deleteButton.setEnabled(false);
    	} else {
    		addButton.setEnabled(false);
    		deleteButton.setEnabled(true);
    	}
    }

    @Inject
    @Optional
    private void getNotifiedProperty(@UIEventTopic("updateProperty") FoxNode node) {
        // Events for other nodes are ignored. Any property change on this node re-evaluates the
        // display, not only "config".
        if (getPartNode() != null && node.getId().equals(getPartNode().getId())) {
        	updateCertificate();
        }
    }

}
