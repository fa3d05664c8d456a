/*
 * Declares what a backup account dialog needs from its owner: reading and replacing the store
 * client and store login data, the event broker, and logout.
 */
package com.cydalia.foxcfgr.editors.backup;

import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;

import org.eclipse.e4.core.services.events.IEventBroker;

public interface IBackupAccountDlgManager {

	void setStoreOnlineClient(StoreOnlineClient storeClient);
	void setStoreLoginData(StoreLoginData storeLoginData);
	
	StoreOnlineClient getStoreOnlineClient();
	StoreLoginData getStoreLoginData();
	
	IEventBroker getBroker();
	void logout();
}
