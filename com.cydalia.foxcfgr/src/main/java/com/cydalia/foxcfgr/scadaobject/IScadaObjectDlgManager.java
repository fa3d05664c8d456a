/*
 * Lets other code read and replace a dialog's store online client and store login data, reach its
 * event broker, and ask it to log out.
 */
package com.cydalia.foxcfgr.scadaobject;

import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;

import org.eclipse.e4.core.services.events.IEventBroker;

public interface IScadaObjectDlgManager {
    public void setStoreOnlineClient(StoreOnlineClient soc);
    public void setStoreLoginData(StoreLoginData sld);
    public StoreOnlineClient getStoreOnlineClient();
    public StoreLoginData getStoreLoginData();
    public IEventBroker getBroker();
    public void logout();
}
