/*
 * Runs the bundle manager window, with an offline panel of local bundles and an optional online
 * store panel side by side in a two-column grid. Service notifications arrive through the notified
 * methods and go to whichever panel owns the data; events meant only for the online panel are
 * dropped while no online panel exists. The panels call back through IBundleDialogManager to
 * switch modes, log out and share the store client and login data held here. createDialogArea must
 * run before any notification or goOnline call, because both use the offline panel and the
 * container it creates.
 */
package com.cydalia.foxcfgr.bundles.dialog;

import com.cydalia.access.DocFullDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.bundles.BundleDownloadInfo;
import com.cydalia.foxcfgr.bundles.BundleInfo;
import com.cydalia.foxcfgr.bundles.BundleInstPackage;
import com.cydalia.foxcfgr.bundles.BundleVersionText;
import com.cydalia.foxcfgr.bundles.OnlineBundleInfo;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;
import com.cydalia.foxcfgr.bundles.StoreServerResponse;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import java.util.List;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class BundleDlg extends MyDialog implements IBundleDialogManager {

	private Composite container;
	
	private FoxService foxService;
	private IEventBroker broker;

	private BMOfflineComposite offlineComposite;
	
	/**
	 * Null until the first goOnline(true); after goOnline(false) it still points at the disposed
	 * panel, which is why logout checks isDisposed.
	 */
	private BMOnlineComposite onlineComposite;
	
	/**
	 * Set by the panels through the manager interface; logout clears the login data but leaves the
	 * store client in place.
	 */
	private StoreLoginData storeLoginData = null;
	
	private StoreOnlineClient soc = null;
	
	public BundleDlg(Shell parentShell, FoxService foxService, IEventBroker broker) {
		super(parentShell, Loc.get("bundle_manager"), "Bundles", new Point(1200, 700), true, true, false);
		this.foxService = foxService;
		this.broker = broker;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		
		container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(2, true));
		
		offlineComposite = new BMOfflineComposite(container, foxService, this);
		offlineComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		// Starts in offline-only mode, so the offline panel spans both columns and any leftover
		// login state is reset.
		goOnline(false);
		
		// The request is sent only after the offline panel exists, because notifiedBundles writes
		// into it unguarded.
		foxService.sendGetBundles();
		
		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CLOSE_LABEL, false);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.layout();
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(1200, 500);
	}
	
	public void notifiedBundleServerDownload(BundleDownloadInfo bundleData) {
		if (onlineComposite != null)
			onlineComposite.setBundleServerDownload(bundleData);
	}
	
	public void notifiedBundles(List<BundleInfo> bundles) {
		offlineComposite.setBundles(bundles);
	}
	
	public void notifiedBundleAdded(BundleInfo info) {
		offlineComposite.addBundle(info);
	}
	
	public void notifiedBundleChanged(BundleInfo info) {
		offlineComposite.changeBundle(info);
	}
	
	/**
	 * The removed entry is not taken out of the offline panel here; the whole local list is
	 * requested again from the service instead.
	 */
	public void notifiedBundleRemoved(BundleInfo info) {
		if (onlineComposite != null)
			onlineComposite.refreshTreeViewer();
		foxService.sendGetBundles();
	}
	
	public void notifiedBundleServerLogin(StoreLoginData loginData) {
		if (onlineComposite != null)
			onlineComposite.setBundleServerLogin(loginData);
	}
	
	public void notifiedBundleServerLoginFailed(String msg) {
		if (onlineComposite != null)
			onlineComposite.setBundleServerLoginFailed(msg);
	}
	
	public void notifiedInstallPkgAdded(BundleInstPackage bip) {
		System.out.println("INST PACKAGES.. = " + bip.getName());
		if (onlineComposite != null)
			onlineComposite.setInstallPackageAdded(bip);
	}
	
	public void notifiedInstallPkgRemoved(List<Integer> ids) {
		if (onlineComposite != null)
			onlineComposite.setInstallPackageRemoved(ids);
	}
	
	public void notifiedListInstallPgks(List<BundleInstPackage> bips) {
		System.out.println("ON BUNDLE DLG .. NOTIFIED ... PACKAGES SIZE = " + (bips != null ? bips.size() : 0));
		if (bips != null && bips.size() > 0) {
			for (BundleInstPackage bip : bips) {
				System.out.println("BIP = " + bip.getName());
				System.out.println(bip.getBundleIds().size());
				for (String bundleId : bip.getBundleIds()) {
					System.out.println("BUNDLE ID = " + bundleId);
				}
			}
		}
		if (onlineComposite != null)
			onlineComposite.setInstallPackages(bips);
	}
	
	public void notifiedBundleServerList(List<OnlineBundleInfo> bundles) {
		if (onlineComposite != null)
			onlineComposite.setBundleServerList(bundles);
	}
	
	/**
	 * Logs out, collapses a still-live online panel back to offline mode and then lets the offline
	 * panel clear its own state; goOnline(false) calls logout once more, which only repeats the
	 * reset.
	 */
	public void notifiedCleanUp() {
		logout(true);
		if (onlineComposite != null && !onlineComposite.isDisposed())
			goOnline(false);
		offlineComposite.onCleanUp();
	}
	
	/**
	 * An open offline update dialog takes the description first and passes it to its description
	 * dialog if that exists; otherwise it is dropped. The online panel gets it only when no update
	 * dialog is open.
	 */
	public void notifiedBundleFullDesc(DocFullDesc dfd) {
		if (offlineComposite.getOfflineUpdateDlg() != null) {
			if (offlineComposite.getOfflineUpdateDlg().getBundleFullDescDlg() != null) {
				offlineComposite.getOfflineUpdateDlg().getBundleFullDescDlg().refreshBrowserHTMLText(dfd.getHtml());
			}
		} else {
			if (onlineComposite != null)
				onlineComposite.setCurrentFullDesc(dfd);
		}
	}
	
	/**
	 * Same routing as notifiedBundleFullDesc: an open offline update dialog wins over the online
	 * panel.
	 */
	public void notifiedBundleVersionText(BundleVersionText bvt) {
		if (offlineComposite.getOfflineUpdateDlg() != null) {
			offlineComposite.getOfflineUpdateDlg().setVersionText(bvt);
		} else {
			if (onlineComposite != null)
				onlineComposite.setCurrentVersionText(bvt);
		}
	}

	public void setStoreOnlineClient(StoreOnlineClient soc) {
		this.soc = soc;
	}
	public void setStoreLoginData(StoreLoginData sld) {
		this.storeLoginData = sld;
	}
	public StoreOnlineClient getStoreOnlineClient() {
		return soc;
	}
	public StoreLoginData getStoreLoginData() {
		return storeLoginData;
	}

	public IEventBroker getBroker() {
		return broker;
	}
	public BMOnlineComposite getOnlineComposite() {
		return onlineComposite;
	}
	public BMOfflineComposite getOfflineComposite() {
		return offlineComposite;
	}
	
	/**
	 * Online mode builds a fresh online panel in the second column and narrows the offline panel
	 * to one column; offline mode disposes the online panel, gives the offline panel both columns
	 * and logs out.
	 */
	public void goOnline(boolean goOnline) {
		GridData offLineGriddata = (GridData) offlineComposite.getLayoutData();
		if (goOnline) {
			onlineComposite = new BMOnlineComposite(container, foxService, this);
			onlineComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			onlineComposite.createOnlineComposite();
			offLineGriddata.horizontalSpan = 1;
		} else {
			if (onlineComposite != null)
				onlineComposite.dispose(); //could be never initialized
			offLineGriddata.horizontalSpan = 2;
			logout(true);
		}
		// The container is laid out before the shell is resized, so the new span and panel take
		// effect together.
		container.layout();
		if (goOnline) {
			// Width doubles while x moves left by half the old width, and going offline moves x
			// right by a quarter of the width and halves it, so the two moves cancel out: 600 wide
			// at x=500 becomes 1200 at x=200, then 600 at x=500 again (integer division may drop
			// odd pixels).
			getShell().setLocation(getShell().getLocation().x - (getShell().getSize().x / 2), getShell().getLocation().y);
			getShell().setSize(getShell().getSize().x * 2, getShell().getSize().y);
		} else {
			getShell().setLocation(getShell().getLocation().x + (getShell().getSize().x/4)*1, getShell().getLocation().y);
			getShell().setSize(getShell().getSize().x / 2, getShell().getSize().y);
		}
	}
	
	/**
	 * Clears the shared login data and resets both panels; the flag is passed only to the online
	 * panel.
	 */
	public void logout(boolean closeOnlineComposite) {
		setStoreLoginData(null);
		offlineComposite.onLogout();
		if (onlineComposite != null) {
			// goOnline(false) disposes the panel before calling logout, so without this check
			// onLogout would be called on a disposed panel.
			if (!onlineComposite.isDisposed())
				onlineComposite.onLogout(closeOnlineComposite);
		}
	}
	
	private void showErrorMessage(String title, String message) {
		// Shows the localized server-response prefix followed by the server's message, under the
		// title given by the caller.
		MessageDialog.openError(getShell(), title, Loc.get("server_response") + " : " + message + "");
	}
	
	/**
	 * On success, asks the store client to list the bundles again so the online view shows the
	 * upload; this is skipped if no client has been set. On failure, shows the server message
	 * instead.
	 */
	public void notifiedBundleUploaded(StoreServerResponse response) {
		if (response.isOk()) {
			if (soc != null)
				soc.sendListBundles();
		} else {
			showErrorMessage(Loc.get("upload_bundle"), response.getMessage());
		}
	}

	/**
	 * Same handling as notifiedBundleUploaded, with a delete-specific error title.
	 */
	public void notifiedBundleDeleted(StoreServerResponse response) {
		if (response.isOk()) {
			if (soc != null)
				soc.sendListBundles();
		} else {
			showErrorMessage(Loc.get("delete_online_bundles"), response.getMessage());
		}
	}
	
	/**
	 * Same handling as notifiedBundleUploaded, with an edit-specific error title.
	 */
	public void notifiedBundleReposChanged(StoreServerResponse response) {
		if (response.isOk()) {
			if (soc != null)
				soc.sendListBundles();
		} else {
			showErrorMessage(Loc.get("edit_online_bundle"), response.getMessage());
		}
	}
}
