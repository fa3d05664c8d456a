/*
 * Defines what the offline and online panels may ask of their hosting dialog: read and set the
 * shared store client and login data, reach the event broker and both panels, switch to or from
 * online mode, and log out.
 */
package com.cydalia.foxcfgr.bundles.dialog;

import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;

import org.eclipse.e4.core.services.events.IEventBroker;

public interface IBundleDialogManager {

	void setStoreOnlineClient(StoreOnlineClient soc);
	void setStoreLoginData(StoreLoginData sld);
	StoreOnlineClient getStoreOnlineClient();
	StoreLoginData getStoreLoginData();
	IEventBroker getBroker();
	BMOnlineComposite getOnlineComposite();
	BMOfflineComposite getOfflineComposite();
	void goOnline(boolean goOnline);
	void logout(boolean closeOnlineComposite);
	
}
