/*
 * Shared state and actions the Fitbit account composite relies on: the current store client and
 * login data, the event broker for new clients, and logout.
 */
package com.cydalia.foxcfgr.editors.fitbit;

import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;

import org.eclipse.e4.core.services.events.IEventBroker;

public interface IFitbitAccountDlgManager {

    void setStoreOnlineClient(StoreOnlineClient client);

	void setStoreLoginData(StoreLoginData loginData);

	StoreOnlineClient getStoreOnlineClient();

	StoreLoginData getStoreLoginData();

	IEventBroker getBroker();

	void logout();
}
