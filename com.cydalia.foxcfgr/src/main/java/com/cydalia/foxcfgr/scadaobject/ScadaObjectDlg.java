/*
 * Dialog that hosts an SOComposite and relays server responses to it. The notified* methods pass
 * store and core results into the composite. They show an error dialog when a JsonResponse is not
 * ok. They also trigger follow-up requests through the StoreOnlineClient or FoxService: a fresh
 * list after an upload or core change, and a push to the core after a download. Login data and the
 * online client are held here and shared with the composite through IScadaObjectDlgManager.
 */
package com.cydalia.foxcfgr.scadaobject;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.bundles.JsonResponse;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ScadaObjectDlg extends MyDialog implements IScadaObjectDlgManager {

    private FoxService foxService;
    private IEventBroker broker;
    
    private SOComposite composite;
    
    /**
     * Both start as null and stay null until set. logout clears the login data again.
     */
    private StoreLoginData storeLoginData = null;
    private StoreOnlineClient soc = null;
    
    public ScadaObjectDlg(Shell parentShell, FoxService foxService, IEventBroker broker) {
        super(parentShell, Loc.get("scada_object_manager"), "Scada", new Point(600, 700), 
              true, true, false);
        this.foxService = foxService;
        this.broker = broker;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        parent.setLayout(new GridLayout(1, false));
        
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(new GridLayout(2, true));
        
        // The composite exists only after createDialogArea runs. The notified* methods call it
        // without a null check, so they need the dialog area to be built first.
        composite = new SOComposite(container, foxService, this);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        return container;
    }

    /**
     * Login data is cleared even when the composite is gone. onLogout runs only on a live,
     * undisposed composite.
     */
    @Override
    public void logout() {
        setStoreLoginData(null);
        if (composite != null && !composite.isDisposed()) {
            composite.onLogout();
        }     
    }
    
    public StoreOnlineClient getStoreOnlineClient() {
        return soc;
    }
    
    public void notifiedScadaServerLogin(StoreLoginData loginData) {
        composite.setScadaServerLogin(loginData);
    }

    public void notifiedBundleServerLoginFailed(String msg) {
        composite.setBundleServerLoginFailed(msg);
    }

    public void notifiedScadaServerList(List<ScadaObjectInfo> scadaObjectInfos) {
        composite.setScadaServerList(scadaObjectInfos);
    }

    public void notifiedServerListFromCore(List<ScadaObjectInfo> scadaObjectInfos) {
        composite.setScadaServerListFromCore(scadaObjectInfos);
    }

    @Override
    public void setStoreOnlineClient(StoreOnlineClient soc) {
        this.soc = soc;
    }
    
    @Override
    public void setStoreLoginData(StoreLoginData sld) {
        this.storeLoginData = sld;
    }

    @Override
    public IEventBroker getBroker() {
        return broker;
    }

    @Override
    public StoreLoginData getStoreLoginData() {
        return storeLoginData;
    }

    /**
     * Display.getCurrent() returns a display only on the UI thread. Any exception, such as bad
     * image bytes, is swallowed, so the composite keeps its previous image.
     */
    public void notifiedScadaInfoImage(ByteArrayInputStream bais) {
        try {
            composite.setScadaInfoImage(new Image(Display.getCurrent(), bais));
        } catch (Exception e) {

        }
    }

    /**
     * The composite is told to drop an entry only when the response is ok and carries a
     * non-negative Integer id. Other ok responses are ignored without a message.
     */
    public void notifiedScadaInfoDeleted(JsonResponse sr) {
        if (sr.isOk()) {
            if (sr.getData() instanceof Integer) {
                Integer deleteId = (Integer)sr.getData();
                if (deleteId > -1) {
                    composite.setScadaInfoDeleted(deleteId);
                }
            }
        } else {
            showErrorMessage(Loc.get("delete_online_scada_object"), sr.getMessage());
        }
    }

    public void notifiedScadaInfoUploaded(JsonResponse sr) {
        if (sr.isOk()) {
            // After an ok upload, the list is requested again so the new object appears. This is
            // skipped when no online client has been set.
            if (soc != null) {
                soc.sendListScada();
            }
        } else {
            showErrorMessage(Loc.get("upload_scada_object"), sr.getMessage());
        }
    }

    /**
     * Downloaded bytes are passed to FoxService to upload to the core. Null or empty data does
     * nothing.
     */
    public void notifiedScadaObjectDonwloaded(byte[] data) {
        if (data != null && data.length > 0) {
            foxService.sendUploadScadaObject(data);
        }
    }

    public void notifiedScadaObjectUploadedToCore(JsonResponse sr) {
        if (sr.isOk()) {
            // On success the core's object list is requested again, which arrives later through
            // notifiedServerListFromCore.
            foxService.sendGetScadaObjects();
        } else {
            showErrorMessage(Loc.get("download_scada_object_to_core"), sr.getMessage());
        }
    }

    private void showErrorMessage(String title, String message) {
        // The server's message is prefixed with the localized "server_response" text and shown as
        // a modal error over this dialog.
        MessageDialog.openError(this.getShell(), title, 
                Loc.get("server_response") + " : " + message);
    }

    public void notifiedScadaObjectDeletedFromCore(JsonResponse sr) {
        if (sr.isOk()) {
            foxService.sendGetScadaObjects();
        } else {
            showErrorMessage(Loc.get("download_scada_object_to_core"), sr.getMessage());
        }
    }

    @Override
    protected Button createButton(Composite parent, int id, String label,
        boolean defaultButton) {
        // The cancel button is labelled Close but keeps the cancel id, so pressing it still acts
        // as cancel.
        if (id == IDialogConstants.CANCEL_ID) {
            label = IDialogConstants.CLOSE_LABEL;
        }
        return super.createButton(parent, id, label, defaultButton);
    }

}
