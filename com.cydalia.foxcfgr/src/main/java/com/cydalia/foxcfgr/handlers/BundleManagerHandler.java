/*
 * Connects event broker notifications about local bundles, online store login, uploads and install
 * packages to a bundle dialog while that dialog is open. execute builds the dialog under the
 * active shell, stores it in the bundleDlg field and clears the field once open() returns. Each
 * injected listener reads that field and passes its payload to the matching dialog method only
 * while the field is set. canExecute enables the command only when the service already holds login
 * data.
 */
package com.cydalia.foxcfgr.handlers;

import com.cydalia.access.DocFullDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.bundles.BundleDownloadInfo;
import com.cydalia.foxcfgr.bundles.BundleInfo;
import com.cydalia.foxcfgr.bundles.BundleInstPackage;
import com.cydalia.foxcfgr.bundles.BundleVersionText;
import com.cydalia.foxcfgr.bundles.OnlineBundleInfo;
import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreServerResponse;
import com.cydalia.foxcfgr.bundles.dialog.BundleDlg;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.widgets.Display;

/**
 * Show Bundle Manager dialog
 *
 */
public class BundleManagerHandler {
    /**
     * Set only while the dialog is open. Events that arrive while it is null are dropped.
     */
    private BundleDlg bundleDlg;

    /**
     * Display.getCurrent() gives the display of the calling thread, so this must run on the UI
     * thread for the active shell to become the dialog's parent.
     */
    @Execute
    public void execute(FoxService foxService, IEventBroker eventBroker) {
        // The field is cleared once open() returns, so the listeners below forward only while it
        // is set.
        bundleDlg = new BundleDlg(Display.getCurrent().getActiveShell(), foxService, eventBroker);
        // The field is assigned before open() is called, so broker events delivered while the
        // dialog is opening already reach it.
        bundleDlg.open();
        // After this, late events for the closed dialog fall through the null checks instead of
        // reaching it.
        bundleDlg = null;
    }

    /**
     * Each listener below receives one broker topic on the UI thread and passes the payload to the
     * open dialog.
     */
    @Inject @Optional
    private void getNotifiedBundleServerDownload(@UIEventTopic("downloadOnlineBundle") BundleDownloadInfo bundleData) {
        // The download info is passed on as received, with no null check on the payload itself.
        if (bundleDlg != null)
            bundleDlg.notifiedBundleServerDownload(bundleData);
    }

    @Inject @Optional
    private void getNotifiedBundles(@UIEventTopic("getBundles") List<BundleInfo> bundles) {
        // Unlike the recvNewConfig pair, a null list is not filtered here and reaches the dialog
        // as is.
        if (bundleDlg != null)
            bundleDlg.notifiedBundles(bundles);
    }

    @Inject @Optional
    private void getNotifiedBundleAdded(@UIEventTopic("bundleAdded") BundleInfo bundle) {
        if (bundleDlg != null)
            bundleDlg.notifiedBundleAdded(bundle);
    }
    
    @Inject @Optional
    private void getNotifiedBundleChanged(@UIEventTopic("bundleChanged") BundleInfo bundle) {
        if (bundleDlg != null)
            bundleDlg.notifiedBundleChanged(bundle);
    }

    @Inject @Optional
    private void getNotifiedBundleRemoved(@UIEventTopic("bundleRemoved") BundleInfo bundle) {
        if (bundleDlg != null)
            bundleDlg.notifiedBundleRemoved(bundle);
    }

    @Inject @Optional
    private void getNotifiedBundleServerLogin(@UIEventTopic("storeLoginData") StoreLoginData loginData) {
        // Successful login data is forwarded directly; the listener below uses the same topic for
        // a String payload.
        if (bundleDlg != null)
            bundleDlg.notifiedBundleServerLogin(loginData);
    }

    @Inject @Optional
    private void getNotifiedBundleServerLoginError(@UIEventTopic("storeLoginData") String errMsg) {
        // The String message is dropped, and the dialog is told about a login with null data.
        if (bundleDlg != null)
            bundleDlg.notifiedBundleServerLogin(null);
    }

    @Inject @Optional
    private void getNotifiedBundleServerLoginFailed(@UIEventTopic("storeConnectionFailed") String errMsg) {
        // Here the message text is forwarded unchanged, unlike the storeLoginData String listener
        // above.
        if (bundleDlg != null)
            bundleDlg.notifiedBundleServerLoginFailed(errMsg);
    }

    @Inject @Optional
    private void getNotifiedBundleServerList(@UIEventTopic("listOnlineBundles") List<OnlineBundleInfo> bundleList) {
        if (bundleDlg != null)
            bundleDlg.notifiedBundleServerList(bundleList);
    }

    @Inject @Optional
    private void getNotifiedBundleUploaded(@UIEventTopic("bundleUploaded") StoreServerResponse response) {
        // Upload, delete and repository-change results each arrive as a store server response on
        // their own topic.
        if (bundleDlg != null)
            bundleDlg.notifiedBundleUploaded(response);
    }

    @Inject @Optional
    private void getNotifiedBundleDeleted(@UIEventTopic("bundleDeleted") StoreServerResponse response) {
        if (bundleDlg != null)
            bundleDlg.notifiedBundleDeleted(response);
    }

    @Inject @Optional
    private void getNotifiedBundleReposChanged(@UIEventTopic("bundleReposChanged") StoreServerResponse response) {
        if (bundleDlg != null)
            bundleDlg.notifiedBundleReposChanged(response);
    }

    @Inject @Optional
    private void getNotifiedInstallPgkAdded(@UIEventTopic("installPkgAdded") BundleInstPackage bundleInstPackage) {
        if (bundleDlg != null)
            bundleDlg.notifiedInstallPkgAdded(bundleInstPackage);
    }

    /**
     * The payload is the list of removed install package ids.
     */
    @Inject @Optional
    private void getNotifiedInstallPgkRemoved(@UIEventTopic("installPkgRemoved") List<Integer> bundleInstPackageIds) {
        // The list of ids is passed on as is, so an empty list still reaches the dialog.
        if (bundleDlg != null)
            bundleDlg.notifiedInstallPkgRemoved(bundleInstPackageIds);
    }

    @Inject @Optional
    private void getNotifiedInstallPgks(@UIEventTopic("listInstPkgs") List<BundleInstPackage> bundleInstPackages) {
        // Forwards the full install package list, the counterpart to the single add and remove
        // events above.
        if (bundleDlg != null)
            bundleDlg.notifiedListInstallPgks(bundleInstPackages);
    }

    @Inject @Optional
    private void getNotifiedCleanUp(@UIEventTopic("cleanUp") boolean cleanUp) {
        // A false payload is ignored; only true triggers the cleanup.
        if (bundleDlg != null && cleanUp) {
            // No argument is passed, since the boolean payload has already been checked.
            bundleDlg.notifiedCleanUp();
        }
    }

    /**
     * Both recvNewConfig overloads listen on different topics, and each skips a null message.
     */
    @Inject
    @Optional
    private void recvNewConfig(@UIEventTopic("getDocBundleFullDesc") DocFullDesc msg) {
        // For example, a null DocFullDesc that arrives while the dialog is open is dropped here
        // rather than forwarded.
        if (bundleDlg != null && msg != null) {
            bundleDlg.notifiedBundleFullDesc(msg);
				}
				}

    @Inject
    @Optional
    private void recvNewConfig(@UIEventTopic("getBundleVersionText") BundleVersionText msg) {
        // Same guard as the overload above, applied to the version text topic.
        if (bundleDlg != null && msg != null) {
            bundleDlg.notifiedBundleVersionText(msg);
				}
				}

    /**
     * Enabled only after login data exists.
     */
    @CanExecute
    public boolean canExecute(FoxService foxService) {
        // Any non-null login data enables the command; its contents are not inspected.
        if (foxService.getLoginData() != null) {
            return true;
        } else
            return false;
    }

}
