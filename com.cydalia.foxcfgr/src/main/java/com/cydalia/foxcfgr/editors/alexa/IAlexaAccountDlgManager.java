package com.cydalia.foxcfgr.editors.alexa;

import com.cydalia.foxcfgr.bundles.StoreLoginData;
import com.cydalia.foxcfgr.bundles.StoreOnlineClient;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Interface which is used from {@link AlexaComposite}
 * and {@link AddAlexaAccountDlg} for managing alexa
 * accounts login datas and so on.
 */
public interface IAlexaAccountDlgManager {
	
	/**
	 * Set the managen {@link StoreOnlineClient} for the 
	 * store access.
	 * @param storeOnlineClient
	 * 		{@link StoreOnlineClient} to set as current used.
	 */
	public void setStoreOnlineClient(StoreOnlineClient storeOnlineClient);
	
	/**
	 * Setting the {@link StoreLoginData} objet for accessing
	 * the server or store.
	 * @param loginData
	 * 		{@link StoreLoginData} to use.
	 */
	public void setStoreLoginData(StoreLoginData loginData);
	
	/**
	 * Getting the current active {@link StoreOnlineClient}.
	 * @return
	 * 		{@link StoreOnlineClient}, which is current used.
	 */
	public StoreOnlineClient getStoreOnlineClient();
	
	/**
	 * Getting the current active {@link StoreLoginData}.
	 * @return
	 * 		{@link StoreLoginData}, with the data to login.
	 */
	public StoreLoginData getStoreLoginData();
	
	/**
	 * Getting the current used {@link IEventBroker} for
	 * sending and receiving events.
	 * @return
	 * 		{@link IEventBroker} instance.
	 */
	public IEventBroker getBroker();

	/**
	 * Processing the logout.
	 */
	public void logout();
}
