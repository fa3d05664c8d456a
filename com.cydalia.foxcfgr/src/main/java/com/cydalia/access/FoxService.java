/*
 * Keeps the client's copy of the server's node configuration and carries the traffic between the
 * workbench and one or more server cores. Handlers bound to event-bus topics receive login data,
 * templates, node descriptions, icons, the node tree, connections and later change sets. They fold
 * these into shared descriptions, the node tree, a per-core login map and the selected node's
 * models. The send methods go the other way, building command strings for a core's HTTP tools and
 * splitting ids of the form id@core into one request per core. cleanup tears the shared state down
 * on disconnect, session expiry or a new configuration.
 */
package com.cydalia.access;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.util.StatusPrinter;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.cydalia.branding.Branding;
import com.cydalia.core.OfflineCore;
import com.cydalia.foxcfgr.bundles.BundleInfo;
import com.cydalia.foxcfgr.cmds.FoxCmdCategory;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;
import com.cydalia.foxcfgr.cmds.FoxCommands;
import com.cydalia.foxcfgr.configmanager.Configs;
import com.cydalia.foxcfgr.dialogs.DiagnosticsDlg;
import com.cydalia.foxcfgr.dialogs.LogLevelObject;
import com.cydalia.foxcfgr.dialogs.LogLevelTableDlg;
import com.cydalia.foxcfgr.dialogs.UndoDlg;
import com.cydalia.foxcfgr.editors.AbstractEditor;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.liveevents.FoxEvents;
import com.cydalia.foxcfgr.liveevents.FoxPropertyEvent;
import com.cydalia.foxcfgr.messages.Messages;
import com.cydalia.foxcfgr.models.AbstractModelObject;
import com.cydalia.foxcfgr.parts.LiveEventsPart;
import com.cydalia.foxcfgr.properties.FoxProperties;
import com.cydalia.foxcfgr.properties.FoxProperty;
import com.cydalia.foxcfgr.properties.FoxPropertyCategory;
import com.cydalia.foxcfgr.status.FoxStatus;
import com.cydalia.foxcfgr.status.FoxStatusCategory;
import com.cydalia.foxcfgr.status.FoxStatusEntry;
import com.cydalia.i18n.Loc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.InjectorFactory;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.model.application.ui.menu.ItemType;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolItem;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FoxService - the heart of the application retieves information from the FoxController
 * constructs a fox tree
 * stores predefined structures
 * holds currently selected items
 */
@Singleton
@Creatable
public class FoxService {

	/**
	 * Loaded once when the class initializes, each through getImage from the bundle's icons
	 * folder. These Image objects are shared by every caller for the life of the class, so
	 * disposing one would blank it everywhere it is drawn.
	 */
	public static final Image IMAGE_BOOLEAN = getImage("cboolean.png"); // gelbe kugel
	public static final Image IMAGE_INT = getImage("cnum2.png"); // zahl
	/**
	 * Long reuses the int picture and float the double picture, so getImageByType returns the same
	 * Image object for each of those pairs.
	 */
	public static final Image IMAGE_LONG = IMAGE_INT; // zahl
	public static final Image IMAGE_DOUBLE = getImage("cfloat.png"); // float
	public static final Image IMAGE_FLOAT = IMAGE_DOUBLE; // float
	public static final Image IMAGE_STRING = getImage("template.png"); // buchrol
	public static final Image IMAGE_ENUMERATION = getImage("cenum.png"); // register
	public static final Image IMAGE_BYTES = getImage("cbytes.png"); // bytes
	public static final Image IMAGE_TRISTATE = getImage("ctristate.png"); // tristate
	public static final Image IMAGE_TRIGGER = getImage("ctrigger.png"); // trigger
	
	/**
	 * Variants of the type icons for the used state, chosen by getUsedImageByType with the same
	 * switch over the type constants as the plain icons.
	 */
	public static final Image IMAGE_BOOLEAN_USED = getImage("cbooleanUsed.png"); // gelbe kugel angehakelt
	public static final Image IMAGE_INT_USED = getImage("cnum2Used.png"); // zahl angehakelt
	public static final Image IMAGE_LONG_USED = IMAGE_INT_USED; // zahl angehakelt
	public static final Image IMAGE_DOUBLE_USED = getImage("cfloatUsed.png"); // float angehakelt
	public static final Image IMAGE_FLOAT_USED = IMAGE_DOUBLE_USED; // float angehakelt
	public static final Image IMAGE_STRING_USED = getImage("templateUsed.png"); // buchrol angehakelt
	public static final Image IMAGE_ENUMERATION_USED = getImage("cenumUsed.png"); // register angehakelt
	public static final Image IMAGE_BYTES_USED = getImage("cbytesUsed.png"); // bytes angehakelt
	public static final Image IMAGE_TRISTATE_USED = getImage("ctristateUsed.png"); // tristate angehakelt
	public static final Image IMAGE_TRIGGER_USED = getImage("ctriggerUsed.png"); // trigger angehakelt
	public static final Image IMAGE_DEFAULT_NODE = getImage("foxicon.png"); // standard fox zeug - wird von der config geliefert
	public static final Image IMAGE_CHECKED = getImage("boolean1.png"); // checked check buttons
	public static final Image IMAGE_UNCHECKED = getImage("boolean0.png"); // unchecked check buttons
	public static final Image IMAGE_TRUE = getImage("TrueHi.png"); // true icon
	public static final Image IMAGE_FALSE = getImage("FalseHi.gif"); // false icon

	/**
	 * Cache for the composed type-plus-direction icons built by getImageByTypeAndInOut, keyed by
	 * the type number, an underscore and the direction flag, for example 3_true. Nothing in this
	 * class removes entries, so each type and direction pair is built once.
	 */
	public static final Map<String, Image> imagesMap = new HashMap<String, Image>(); // cached images for in and output nodes
	
	/**
	 * Node and template descriptions. recvTemplateDesc, recvNodeDesc and recvChanges fill them,
	 * and a full cleanup empties them. The tree models and icon handling look types up here by
	 * description id.
	 */
	private FoxDescriptions foxDescs = new FoxDescriptions(); // Foxdescription holds information about nodes manufactured in template and statically defined foxfacs 
	/**
	 * Node tree of all connected cores. The lookups getFoxNodeById, getParentById and
	 * getFoxNodesWithDescId walk down from its root. The configuration gets this service so it can
	 * call back into it.
	 */
	private FoxConfiguration foxConf = new FoxConfiguration(this); // the configuration holds all foxnodes - the FoxTree
	/**
	 * Property rows of the selected node. updateDescModel rebuilds them, and updateValues and
	 * updateProperty refresh values in place only while the changed node is the selected one.
	 */
	public FoxProperties foxProps = new FoxProperties(); // keeps all vars of the currecntly selected Node
	/**
	 * Built from output descriptions by createOutputModel, with current output values filled in.
	 */
	public FoxStatus foxStatus = new FoxStatus(); // dito status
	/**
	 * Built from input descriptions by createInputModel, one entry per input with sub-entries for
	 * extra value keys.
	 */
	public FoxCommands foxCmds = new FoxCommands(); // dito input
	/**
	 * Receives output and input events from recvChanges, but only for nodes found in the tree;
	 * cleanup resets both lists.
	 */
	public FoxEvents foxEvents = new FoxEvents(this); // events from outputs and inputs
	/**
	 * Replaced from core 0's login data, again by configsChanged in a change set, and set to null
	 * by a full cleanup.
	 */
	public Configs configs = new Configs(); // holds which config is currently loaded - configs are run on Controllers
	public Messages foxMessages = new Messages();
	/**
	 * The path is relative to the working directory of the running application, not to the bundle.
	 */
	public Settings settings = new Settings(new File("./fox.settings"));
	/**
	 * Login data per core id, where 0 is the local core that getLoginData() and most send methods
	 * use. recvLoginData adds entries. A failed login, multiCoreLogout and a full cleanup remove
	 * them.
	 */
	private Map<Integer, LoginData> loginData = new HashMap<Integer, LoginData>();

	/**
	 * Pairs a connection whose target node was not in the tree yet with the core it came from, so
	 * updateUnresolvedFoxConnections can attach it later once the target appears.
	 */
	class FoxConnData {

		int coreId;
		FoxConnection fc;

		public FoxConnData(FoxConnection fc, int coreId){
			this.fc = fc;
			this.coreId = coreId;
		}
	}

	/**
	 * Connections still waiting for their target node. setFoxConnections adds to it,
	 * updateUnresolvedFoxConnections drops the resolved ones, and cleanup clears it.
	 */
	private List<FoxConnData> unresolvedFoxConns = new LinkedList<FoxConnData>();
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Set only through setSelectedFoxNode. updateDescModel, updateValues and updateProperty
	 * compare against it to decide whether the shared models must follow a change.
	 */
	private FoxNode selectedFoxNode;
	private IStructuredSelection selection;
	/**
	 * Filled by injection after construction, so it is still null in the constructor and field
	 * initializers. updateDescModel, updateValues and updateConnections test it for null before
	 * posting.
	 */
	@Inject
	private IEventBroker eventBroker;
	@Inject
	private EModelService modelService;
	@Inject
	private MApplication app;
	@Inject
	EPartService partService;
	/**
	 * Plain Jetty client used only by getImageFromUrl; the constructor sets its timeout and starts
	 * it.
	 */
	private HttpClient clientImgLoader = new HttpClient();
	/**
	 * Images fetched by getImageFromUrl, keyed by URL. Only successful loads are stored, so a
	 * failing URL is requested again on each call.
	 */
	private Map<String, Image> imgDB = new HashMap<String, Image>();
	/**
	 * Single-threaded scheduler that runs TickData once per second after a core-0 login.
	 */
	private ScheduledExecutorService scheduledServerTimeTicker = Executors.newScheduledThreadPool(1);
	/**
	 * Handle of the running server-clock task, kept so cleanup can cancel it and reset it to null.
	 */
	private ScheduledFuture<?> serverTimeTicker = null;
	/**
	 * Set from outside through setOfflineMode. cleanup and the shutdown hook stop the offline core
	 * only while this flag is true.
	 */
	private boolean offlineMode = false;

	/**
	 * Registers this class with the default injector so activateInjection can make an instance of
	 * it. Prints logback's status when debug logging is on, and registers a JVM shutdown hook.
	 */
	public FoxService() {
		InjectorFactory.getDefault().addBinding(FoxService.class).implementedBy(FoxService.class);

		if (logger.isDebugEnabled()) {
			LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
			StatusPrinter.print(lc);
		}

		// The hook reads offlineMode when the JVM exits, so the offline core is stopped directly
		// only if offline mode is still on at that moment; cleanup turns the flag off after
		// stopping the core itself.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				if(offlineMode){
					OfflineCore.getInstance().stopOfflineCoreDirect();
				}
			}
		});

		// 200 milliseconds to connect, so an unreachable image host fails quickly inside the
		// synchronous getImageFromUrl call.
		clientImgLoader.setConnectTimeout(200);

		// A failed start is only logged as a warning, and construction of the service continues.
		try {
			clientImgLoader.start();
		} catch (Exception e1) {
			logger.warn("Image loader could not be started");
		}
	}

	public IEventBroker getBroker() {
		return eventBroker;
	}

	/**
	 * Runs once injection has supplied the model service and application. It only looks up the
	 * editor part stacks and logs each one with its widget and parent.
	 */
	@PostConstruct
	public void MyTest() {
		List<MPartStack> parts = modelService.findElements(app, "com.cydalia.partstack.editors",
				MPartStack.class, null);
		if (parts != null) {
			for (MPartStack ps : parts) {
				logger.debug("PartStack found:{}, widget:{}", ps, ps.getWidget());
				logger.debug("parent:{}", ps.getParent());
			}
		}
		logger.debug("FoxService CREATED! eventBroker=" + eventBroker);
	}

	/**
	 * Injects this instance's fields from the given context, then asks the default injector to
	 * make a FoxService, which the constructor's binding maps to this class, and injects that
	 * object with no context.
	 */
	public void activateInjection(IEclipseContext context){
		ContextInjectionFactory.inject(this, context);
		Object o = InjectorFactory.getDefault().make(FoxService.class, null);
		InjectorFactory.getDefault().inject(o, null);
	}


	/**
	 * Maps a type constant from Common to its shared icon. Unknown types give null, so callers
	 * must handle a missing picture.
	 */
	public static final Image getImageByType(int type) {
		switch (type) {
		case Common.TYPE_BOOLEAN:
			return IMAGE_BOOLEAN;
		case Common.TYPE_INT:
			return IMAGE_INT;
		case Common.TYPE_DOUBLE:
			return IMAGE_DOUBLE;
		case Common.TYPE_STRING:
			return IMAGE_STRING;
		case Common.TYPE_LONG:
			return IMAGE_LONG;
		case Common.TYPE_FLOAT:
			return IMAGE_FLOAT;
		case Common.TYPE_TRISTATE:
			return IMAGE_TRISTATE;
		case Common.TYPE_ENUMERATION:
			return IMAGE_ENUMERATION;
		case Common.TYPE_BYTES:
			return IMAGE_BYTES;
		case Common.TYPE_TRIGGER:
			return IMAGE_TRIGGER;
		default:
			return null;
		}
	}

	/**
	 * Same mapping as getImageByType but to the used variants; unknown types give null here too.
	 */
	public static final Image getUsedImageByType(int type) {
		switch (type) {
		case Common.TYPE_BOOLEAN:
			return IMAGE_BOOLEAN_USED;
		case Common.TYPE_INT:
			return IMAGE_INT_USED;
		case Common.TYPE_DOUBLE:
			return IMAGE_DOUBLE_USED;
		case Common.TYPE_STRING:
			return IMAGE_STRING_USED;
		case Common.TYPE_LONG:
			return IMAGE_LONG_USED;
		case Common.TYPE_FLOAT:
			return IMAGE_FLOAT_USED;
		case Common.TYPE_TRISTATE:
			return IMAGE_TRISTATE_USED;
		case Common.TYPE_ENUMERATION:
			return IMAGE_ENUMERATION_USED;
		case Common.TYPE_BYTES:
			return IMAGE_BYTES_USED;
		case Common.TYPE_TRIGGER:
			return IMAGE_TRIGGER_USED;
		default:
			return null;
		}
	}

	/**
	 * Builds a 16x16 icon from the type icon with a small input or output marker over it, caching
	 * it under type_isOutput. A second call for type 3 as output therefore returns the cached
	 * 3_true image. The type must be one that getImageByType knows, since its icon is drawn.
	 */
	public static final Image getImageByTypeAndInOut(int type, boolean isOutput, Display display) {
		String imageString = new StringBuilder(String.valueOf(type)).append("_").append(isOutput).toString();
		Image image = imagesMap.get(imageString);
		if (image != null) return image;

		Image typeImage = getImageByType(type);
		Image inOutImage = isOutput ? getImage("ConOutput.png") : getImage("ConInput.png");
		// The blank 16x16 image exists only to get an ImageData whose pixel at 0,0 becomes the
		// transparent colour. The temporary image is disposed and a new one made from that data,
		// so pixels the two draws leave untouched stay transparent.
		image = new Image(display, 16, 16);
		ImageData imageData = image.getImageData();
		imageData.transparentPixel = imageData.getPixel(0, 0);
		image.dispose();
		image = new Image(null, imageData);
		// The type icon fills the frame. The marker's top-left 16x16 area is scaled to 10x10 at
		// x=4 for outputs or x=0 for inputs, always at y=6, so it covers the lower right or lower
		// left corner.
		GC gc = new GC(image);
		gc.drawImage(typeImage, 0, 0);
		gc.drawImage(inOutImage, 0, 0, 16, 16, isOutput ? 4 : 0, 6, 10, 10);
		gc.dispose();
		// getImage makes a new marker image on each cache miss, so it is disposed after drawing.
		// The type icon is one of the shared constants and must stay alive, as must the composed
		// image now held in the map.
		inOutImage.dispose();
		imagesMap.put(imageString, image);

		return image;
	}

	public FoxDescriptions getFoxDescs() {
		return foxDescs;
	}

	public void setFoxDescs(FoxDescriptions foxDescs) {
		this.foxDescs = foxDescs;
	}


	public FoxConfiguration getFoxConf() {
		return foxConf;
	}

	public Messages getFoxMessages() {
		return foxMessages;
	}

	public void setFoxConf(FoxConfiguration foxConf) {
		this.foxConf = foxConf;
	}


	/**
	 * Gets the login data of the given core
	 * @return logindata class
	 */
	public LoginData getLoginData(int coreId) {
		// Null when that core has no login data, which is the case before its logindata event and
		// after a failed login, logout or full cleanup.
		return loginData.get(coreId);
	}

	/**
	 * Gets the login data of every connected core
	 */
	public Collection<LoginData> getLoginDatas() {
		// Returns the map's live value view, so it changes as cores log in and out and must not be
		// held across those events.
		return loginData.values();
	}

	/**
	 * Gets the login data from the first core
	 * @return logindata class
	 */
	public LoginData getLoginData() {
		// Core 0 is the local core. The send methods marked try with first core call this and use
		// its HTTP tools, so they need core 0's login data to be present.
		return loginData.get(0);
	}

	/**
	 * For core 0 a failed login sets the status text, shows an error dialog and drops the login
	 * data of every core. Other cores are started with core 0's session in multiCoreLogin. For any
	 * other core only that core's entry is removed.
	 */
	@Inject
	@Optional
	private void recvLoginFailed(@UIEventTopic("loginfailed") int coreId) {
		if (coreId == 0){
			setLoginStatus(Loc.get("login_failed"));
			MessageDialog.open(MessageDialog.ERROR, Display.getDefault().getActiveShell(), Loc.get("login"), Loc.get("authentication_failed"), SWT.NONE);
			//Beim login_failed gleich alle cores aufräumen...
			for (int id : loginData.keySet()) {
				LoginData ld = loginData.get(id);
				if (ld != null) {
					System.out.println("destroy coreId:" + id);
				}
			}
			loginData.clear();
		} else {
			LoginData ld = loginData.get(coreId);
			if (ld != null) {
				System.out.println("destroy coreId:" + coreId);
			}
			loginData.remove(coreId);
		}
	}

	/**
	 * Core 0 gets the message in the status line and in a dialog. Another core gets only the
	 * dialog, with its id appended, for example text (2).
	 */
	@Inject
	@Optional
	private void recvNotReadyForLogin(@UIEventTopic("notreadyforlogin") int coreId) {
		if (coreId == 0){
			setLoginStatus(Loc.get("server_is_not_ready_to_login"));
			MessageDialog.open(MessageDialog.INFORMATION, Display.getDefault().getActiveShell(), Loc.get("login"), Loc.get("server_is_not_ready_to_login_text"), SWT.NONE);
		} else {
			MessageDialog.open(MessageDialog.INFORMATION, Display.getDefault().getActiveShell(), Loc.get("login"), Loc.get("server_is_not_ready_to_login_text") + " (" + coreId+ ")", SWT.NONE);
		}
	}

	/**
	 * The rejected core key is shown in single quotes after the localized text.
	 */
	@Inject
	@Optional
	private void recvLoginFailedCoreKey(@UIEventTopic("loginfailedCoreKey") String coreKey) {
		MessageDialog.open(MessageDialog.ERROR, Display.getDefault().getActiveShell(), Loc.get("login"), Loc.get("login_failed_corekey_text") + " (\'" + coreKey + "\')", SWT.NONE);
	}

	/**
	 * Only the status text reaches the dialog; the status code is read but not used.
	 */
	@Inject
	@Optional
	private void recvErrorMessage(@UIEventTopic("errorMsg") Status status) {
		String errMsg = status.getStatusText();
		status.getCode();
		MessageDialog.open(MessageDialog.ERROR, Display.getDefault().getActiveShell(), Loc.get("error_msg_from_server"), errMsg, SWT.NONE);
	}

	/**
	 * The server's message is appended to the status line after a colon and is also the dialog's
	 * text.
	 */
	@Inject
	@Optional
	private void recvConnFailed(@UIEventTopic("connfailed") String msg) {
		setLoginStatus(Loc.get("connection_failed") + " : " + msg);
		MessageDialog.open(MessageDialog.ERROR, Display.getDefault().getActiveShell(), Loc.get("connection"), msg, SWT.NONE);
	}

	/**
	 * Full cleanup with failed=true cancels the login procedure of every core except core 0, then
	 * drops all login data. Exceptions from cleanup are logged so the warning dialog still opens.
	 */
	@Inject
	@Optional
	private void recvServerFailed(@UIEventTopic("serverfailed") Object o) {
		setLoginStatus(Loc.get("server_disconnected"));
		try {
			cleanup(true, true);
		} catch (Exception e) {
			logger.error("Cleanup didnt work:{}", e.getMessage());
		}
		MessageDialog.open(MessageDialog.WARNING, Display.getDefault().getActiveShell(), Loc.get("connection"), Loc.get("server_disconnected"), SWT.NONE);
	}

	/**
	 * Full cleanup with failed=false, so core 0's login procedure is cancelled as well. The expiry
	 * message is set after cleanup, which itself does not touch the login status text.
	 */
	@Inject
	@Optional
	private void recvSessionExpired(@UIEventTopic("sessionexpired") Object o) {
		cleanup(true, false);
		setLoginStatus(Loc.get("session_expired"));
		MessageDialog.open(MessageDialog.WARNING, Display.getDefault().getActiveShell(), Loc.get("session_expired"), Loc.get("session_expired_text"), SWT.NONE);
	}

	/**
	 * Partial cleanup keeps login data, descriptions and the config list. It clears the tree,
	 * pending connections, events, messages and selection models so the next configuration can be
	 * filled in from scratch.
	 */
	@Inject
	@Optional
	private void recvNewConfig(@UIEventTopic("newConfig") Object o) {
		logger.debug("recvNewConfig... cleanup and start on GetConfig...");
		cleanup(false, false);
	}

	/**
	 * Stores the login data under its core id. Only for core 0 it also loads the config list,
	 * switches to the standard perspective, checks the license, applies the server time zone and
	 * starts the once-per-second server clock.
	 */
	@Inject
	@Optional
	private void recvLoginData(@UIEventTopic("logindata") LoginData loginData) {
		logger.debug("logindata injected: {}", loginData);

		this.loginData.put(loginData.getMcCoreId(), loginData);

		if (loginData.getMcCoreId() == 0) {

			configs.setConfigs(loginData.getConfigs());

			// first switch to standard perspective
			MPerspective element = (MPerspective)modelService.find("com.cydalia.foxcfgr.perspective.standard", app);
			partService.switchPerspective(element);

			// license handling
			LicenseInfo lic = loginData.getLicenseInfo();
			// Without license info a developer-license warning appears unless offline mode is on.
			// With a license, its warning text takes precedence over the invalid-license message,
			// so at most one license dialog opens.
			if (lic == null && !offlineMode) {
				MessageDialog.openWarning(Display.getCurrent().getActiveShell(), 
						Loc.get("title_license_info"), Loc.get("developer_license_text"));
			}else if(lic != null){
				if(lic.getLicenseWarningsText() != null){ // if a warning exists, show only the warning
					MessageDialog.openWarning(Display.getCurrent().getActiveShell(), 
							Loc.get("title_license_info"), lic.getLicenseWarningsText());
				}else if(!lic.isValid()){
					MessageDialog.openWarning(Display.getCurrent().getActiveShell(), 
							Loc.get("title_license_info"), Loc.get("invalid_license_text"));
				}
			}

			setLoginStatus(Loc.get("logging_in_load_templates"));

			// handle client-server time difference
			long now = System.currentTimeMillis();
			// Positive when the server clock is ahead of the client. For example, server 10 000
			// 500 and client 10 000 000 give diff 500, which is below one second and adds no text.
			long diff = loginData.getTimestamp() - now;
			String txtTimeZone = "unknown";
			if (loginData.getTimeZone() != null) {
				txtTimeZone = loginData.getTimeZone();
				TimeZone tz = TimeZone.getTimeZone(txtTimeZone);
				// Sets ICU's default zone, which the ICU SimpleDateFormat in setServerTime uses,
				// so the clock shows the server's local time.
				if (tz != null) {
					TimeZone.setDefault(tz);	
				}
			}
			String strDiff = "";
			// A diff of 1500 gives (LocalDiff=1500ms). A diff of 4321 gives 4s, since whole
			// seconds come from integer division. A negative diff, with the server behind the
			// client, shows nothing.
			if (diff >= 1000) { // more than 1 sec?
				if (diff >= 2000) { // more than 2 secs? --> show whole seconds
					strDiff = new StringBuilder(String.valueOf(diff / 1000)).append("s").toString();
				} else {
					strDiff = new StringBuilder(String.valueOf(diff)).append("ms").toString();
				}
				strDiff = new StringBuilder(" (LocalDiff=").append(strDiff).append(")").toString();
			}
			setTimeZoneText(new StringBuilder(" TimeZone: ").append(txtTimeZone).append(strDiff).toString());
			setServerTime(loginData.getTimestamp());
			// The task starts after one second and repeats every second, adding the offset fixed
			// here to the local clock. The handle is kept so cleanup can cancel it.
			TickData td = new TickData(diff, eventBroker);
			serverTimeTicker = scheduledServerTimeTicker.scheduleAtFixedRate(td, 1000, 1000, TimeUnit.MILLISECONDS);

		}		
	}


	/**
	 * Attaches server documentation to the node description with the matching id. Unknown ids and
	 * null events are ignored. recvNodeDesc requests these when help is enabled.
	 */
	@Inject
	@Optional
	private void recvDocNodeDesc(@UIEventTopic("getDocNodeDesc") DocNodeDesc dnd) {
		if (dnd != null) {
			FoxNodeDesc nd = getFoxNodeDescById(dnd.getNodeDescId());
			if (nd != null) {
				nd.setDocDesc(dnd);
			}
		}
	}

	/**
	 * Runs on the scheduler thread. It computes server time as local time plus the offset fixed at
	 * login and sends it on the serverTime topic, where updateServerTime receives it on the UI
	 * thread because of its UIEventTopic binding. With an offset of 2000 and local time 1 000 000
	 * it sends 1 002 000.
	 */
	public class TickData implements Runnable {

		long timeDiff;
		IEventBroker broker;

		public TickData(long timeDiff, IEventBroker broker) {
			this.timeDiff = timeDiff;
			this.broker = broker;
		}

		@Override
		public void run() {
			long now = System.currentTimeMillis();
			now += timeDiff;
			broker.send("serverTime", now);
		}

	}

	/**
	 * Any failure while updating the toolbar is swallowed, so a clock tick cannot raise an error
	 * dialog or stop the handler.
	 */
	@Inject
	@Optional
	private void updateServerTime(@UIEventTopic("serverTime") long serverTime) {
		try {
			setServerTime(serverTime);
		} catch (Exception e) {
			// ignored
		}
	}


	/**
	 * Replaces the template list. It must arrive before recvNodeDesc, which resolves each
	 * description's template ids against this list and drops ids it cannot find.
	 */
	@Inject
	@Optional
	private void recvTemplateDesc(@UIEventTopic("templatedesc") DataEvent data) {
		List<FoxTemplateDesc> tds = (List<FoxTemplateDesc>) data.getObject();
		logger.debug("templatedesc injected: {}", tds);
		foxDescs.setTemplates(tds);

		setLoginStatus(Loc.get("logging_in_load_nodedescs"));
	}

	/**
	 * Zero clears the text. Any other value is formatted as hours, minutes and seconds, for
	 * example ServerTime: 14:03:27. The model element must be rendered with a ToolItem widget, as
	 * the cast and the calls on it require.
	 */
	private void setServerTime(long serverTime) {
		String txt;

		if(serverTime == 0){
			txt = "";
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			String strTime = sdf.format(new Date(serverTime));
			txt = new StringBuilder("ServerTime: ").append(strTime).toString();
		}

		MUIElement element = modelService.find("com.cydalia.foxcfgr.servertime", app);
		ToolItem toolItem = (ToolItem) element.getWidget();
		toolItem.setText(txt);

		toolItem.setEnabled(false);
		// Packing the parent toolbar makes it relayout for the new text width, since the text
		// length changes between empty and a full timestamp.
		toolItem.getParent().pack();
	}

	/**
	 * Same toolbar handling as setServerTime, for the time-zone item; cleanup passes an empty
	 * string to blank it.
	 */
	private void setTimeZoneText(String timeZoneText) {
		MUIElement element = modelService.find("com.cydalia.foxcfgr.timezone", app);
		ToolItem toolItem = (ToolItem) element.getWidget();
		toolItem.setText(timeZoneText);

		toolItem.setEnabled(false);
		toolItem.getParent().pack();
	}

	/**
	 * Replaces all node descriptions and resolves each one's template ids to the templates already
	 * stored, dropping unknown ids. When help is enabled, it asks core 0's documentation client
	 * for the docs of every description that has none yet.
	 */
	@Inject
	@Optional
	private void recvNodeDesc(@UIEventTopic("nodedesc") DataEvent data) {
		List<FoxNodeDesc> nds = (List<FoxNodeDesc>) data.getObject();
		foxDescs.setFoxDescs(nds);
		logger.debug("nodedesc injected: {}", nds);
		if (nds != null) {
			for (FoxNodeDesc nd : nds) {
				if (nd.getTplIds() != null) {
					List<FoxTemplateDesc> tds = new ArrayList<FoxTemplateDesc>();
					for (String s : nd.getTplIds()) {
						FoxTemplateDesc td = getFoxDescs().getTemplate(s);
						if (td != null) {
							tds.add(td);
						}
					}
					nd.setTemplateDescs(tds);
				}

				if (Branding.SHOW_HELP) {
					if (nd.getDocDesc() == null) {
						String versionString = nd.getVersion();
						// The OSGi Version parse trims the version to major, minor and micro, so
						// 2.4.1.qualifier is requested as 2.4.1.
						Version version = new Version(versionString);
						versionString = new StringBuilder(String.valueOf(version.getMajor())).append(".").append(version.getMinor()).append(".").append(version.getMicro()).toString();
						getLoginData().getHttpClientDoc().sendGetNodeDesc(nd.getId(), versionString, Loc.getHelpLocale().getLanguage());
					} else {
						System.out.println(new StringBuilder("DOCDESC for ").append(nd.getId()).append(" = ").append(nd.getDocDesc().getName()).toString());
					}
				}
			}
		}

		setLoginStatus(Loc.get("logging_in_load_icons"));
	}

	/**
	 * Installs the node list for the event's core, retries pending connections and republishes the
	 * list on the conf topic for the views. For core 0 it also rebuilds the multi-core menu from
	 * the controller nodes in the tree.
	 */
	@Inject
	@Optional
	private void recvConf(@UIEventTopic("conf") DataEvent data) {
		List<FoxNode> config = (List<FoxNode>) data.getObject();
		logger.info("config injected: {}, coreId={}", config, data.getCoreId());
		for (FoxNode n : config) {
			logger.trace("n:{}", n.getName());
		}
		foxConf.setConfig(config, data.getCoreId());
		// A node that just arrived may be the missing target of a connection received earlier from
		// another core.
		updateUnresolvedFoxConnections();

		setLoginStatus(Loc.get("logging_in_load_conns"));
		eventBroker.send("conf", config);
		
		if (data.getCoreId() == 0) { // nur bei core == 0 möglich...! 0 ist der "local" core
			// getFoxNodesWithDescId returns a list, empty when no node matches, so the menu is
			// still cleared when no controller node exists.
			List<FoxNode> friendControllers = getFoxNodesWithDescId("fox.controller");
			if (friendControllers != null) {
				// The lookup takes the first match in the main menu, so a menu element with that
				// id must exist in the application model.
				MMenu menu = modelService.findElements(app, "com.cydalia.foxcfgr.menu.multicore",
					      MMenu.class, Collections.emptyList(), EModelService.IN_MAIN_MENU).get(0);
				System.out.println("Multicore menu gefunden: " + menu);
				// the items of an earlier login go first, unrendered before they are removed: the
				// menu's renderer leaves removed items on screen
				for (MUIElement item : menu.getChildren()) {
					if (item instanceof MDirectMenuItem) item.setToBeRendered(false);
				}
				menu.getChildren().removeIf(item -> item instanceof MDirectMenuItem);

				for (FoxNode fc : friendControllers) {
					System.out.println("TODO: Menu hinzufügen:" + fc.getName());

					MDirectMenuItem dynamicItem = MMenuFactory.INSTANCE.createDirectMenuItem();
			        dynamicItem.setLabel("Connect with '" + fc.getName() + "'");
			        dynamicItem.setType(ItemType.CHECK);
			        // The element id joins multicore with the node's localid property, for example
			        // multicore2. The contributed class named below handles the item.
			        dynamicItem.setElementId("multicore" + fc.getProperty("localid"));
			        dynamicItem.setContributorURI("platform:/plugin/com.cydalia.foxcfgr");
			        dynamicItem.setContributionURI("bundleclass://com.cydalia.foxcfgr/com.cydalia.foxcfgr.multicore.MulticoreMenuItem");
			        menu.getChildren().add(dynamicItem);
				}
			}
		}
	}

	@Inject
	@Optional
	private void recvMessages(@UIEventTopic("getMessages") List<FoxMessage> msgs) {
		foxMessages.setMessages(msgs);
		// tool items whose enablement depends on the loaded messages (Export)
		eventBroker.send("org/eclipse/e4/ui/renderer/requestEnablementUpdate", "ALL");
	}

	/**
	 * Carries a parent node and the node added under it as public fields.
	 */
	public class EventNodeAdded {

		public FoxNode parent;
		public FoxNode newNode;

		public EventNodeAdded(FoxNode parent, FoxNode newNode) {
			this.parent = parent;
			this.newNode = newNode;
		}
	}

	/**
	 * Opens the diagnostics dialog with the received data, on the UI thread because of the
	 * UIEventTopic binding.
	 */
	@Inject
	@Optional
	private void recvDiagnostics(@UIEventTopic("getDiagnostics") Diagnostics diag) {
		logger.info("getDiagnostics received: {}", diag);
		DiagnosticsDlg dlg = new DiagnosticsDlg(Display.getDefault().getActiveShell(), this, diag);
		dlg.open();
	}

	/**
	 * Receives device search results; this handler takes no action on them.
	 */
	@Inject
	@Optional
	private void recvFoundDevices(@UIEventTopic("foundDevices") List<DeviceData> devices) {
	}


	/**
	 * The log-level dialog is opened non-blocking, so the event handler returns at once instead of
	 * waiting for the dialog to close.
	 */
	@Inject
	@Optional
	private void recvLoglevelClasses(@UIEventTopic("listLoggers") List<LogLevelObject> logLevelClasses) {

		logger.info("found loglevel classes: {}", logLevelClasses);

		LogLevelTableDlg logLevelDlg = new LogLevelTableDlg(Display.getDefault().getActiveShell(), this, logLevelClasses);
		logLevelDlg.setBlockOnOpen(false);
		logLevelDlg.open();

	}

	/**
	 * Stores the injected license on core 0's login data, which must already exist.
	 */
	@Inject
	@Optional
	private void recvLicenseInjected(@UIEventTopic("licenseInjected") LicenseInfo licInfo) {
		logger.info("License incjected: {}", licInfo);
		getLoginData().setLicenseInfo(licInfo);
	}

	/**
	 * Adds core suffixes to each connection's node ids, attaches them to the tree, marks the
	 * sending core logged in and refreshes the status line. That core's login data must already be
	 * present.
	 */
	@Inject
	@Optional
	private void recvConns(@UIEventTopic("conns") DataEvent data) {
		List<FoxConnection> conns = (List<FoxConnection>) data.getObject();
		int coreId = data.getCoreId();
		System.out.println("connsReceived with coreId:" + coreId);
		if (conns != null) {
			for (FoxConnection fc : conns) {
				addCoreIdsToFoxConnection(fc, coreId);
			}
		}
		setFoxConnections(conns, coreId);
		getLoginData(coreId).setLoggedIn(true);
		updateHostAndObjectCount();
	}

	/**
	 * Prefers the public host over the plain host when it is set. The object count comes from
	 * countFoxNodes, which leaves out the root itself.
	 */
	private void updateHostAndObjectCount() {
		String host = getLoginData().getPublicHost();
		if (host == null || host.isEmpty()) {
			host = getLoginData().getHost();
		}
		setLoginStatus(Loc.get("logged_in_to") + ": " + host + ",  " + Loc.get("object_count") + " :" + countFoxNodes(foxConf.getRoot()));
	}

	/**
	 * Detaches each of the node's connections from the node at the other end and announces each
	 * change. The node's own connection lists are not changed here, and either end passed to
	 * updateConnections may be null.
	 */
	private void removeAllConnections(FoxNode node) {
		List<FoxConnection> conns = node.getOutConns();
		for (FoxConnection fc : conns) {
			FoxNode tgtNode = getFoxNodeById(fc.getTargetId());
			if (tgtNode != null) tgtNode.removeInConn(fc);
			updateConnections(fc, node, tgtNode);
		}
		conns = node.getInConns();
		for (FoxConnection fc : conns) {
			FoxNode srcNode = getFoxNodeById(fc.getSourceId());
			if (srcNode != null) srcNode.removeOutConn(fc);
			updateConnections(fc, srcNode, node);
		}
	}

	/**
	 * Commands without a core id go to core 0.
	 */
	private void sendToolCmd(String cmd) {
		sendToolCmd(cmd, 0);
	}

	/**
	 * When the given core has no login data, the command is dropped without a request or a log
	 * message.
	 */
	private void sendToolCmd(String cmd, int coreId) {
		if(loginData != null){
			LoginData ld = loginData.get(coreId);
			if (ld != null) {
				HttpClientTools ct = ld.getHttpClientTools();
				ct.sendToolCmd(cmd);
			}
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	/**
	 * Passes data along as the request body. sendCmd, sendDeleteNodes and sendUpdateProperties use
	 * this form for their JSON bodies and for long property values.
	 */
	private void sendToolCmd(String cmd, String data, int coreId) {
		if(loginData != null){
			LoginData ld = loginData.get(coreId);
			if (ld != null) {
				HttpClientTools ct = ld.getHttpClientTools();
				ct.sendToolCmd(cmd, data);
			}
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}


	/**
	 * Sends the same save command to every core that currently has login data.
	 */
	public void sendSave() {
		String cmd = "save/";
		for (int coreId : loginData.keySet()) {
			sendToolCmd(cmd, coreId);
		}
	}

	/**
	 * Only the host is URL-encoded. For example, host logsrv and port 514 give
	 * netlog/host=logsrv,port=514.
	 */
	public void sendActivateNetLogging(String host, int port) {
		try {
			String cmd = new StringBuilder("netlog/host=").append(URLEncoder.encode(host, "UTF-8")).append(",port=").append(port).toString();
			sendToolCmd(cmd);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void sendDeactivateNetLogging() {
		String cmd = "netlog/";
		sendToolCmd(cmd);
	}

	/**
	 * The logger name is URL-encoded but the level is sent as given.
	 */
	public void sendChangeLogLevel(String name, String level) {
		try {
			String cmd = new StringBuilder("loglevel/name=").append(URLEncoder.encode(name, "UTF-8")).append(",level=").append(level).toString();
			sendToolCmd(cmd);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void sendGetLogLevelClasses() {
		sendToolCmd("listloggers");
	}

	/**
	 * Key k1 with descId d gives devsearch/key=k1,descId=d. Only descId gives devsearch/descId=d,
	 * and both null give devsearch/. Neither value is URL-encoded.
	 */
	public void sendSearchDevices(String key, String descId) {
		StringBuffer sb = new StringBuffer();
		sb.append("devsearch/");
		if (key != null) {
			sb.append("key=");
			sb.append(key);
			if (descId != null) {
				sb.append(",");
			}
		}
		if (descId != null) {
			sb.append("descId=");
			sb.append(descId);
		}
		sendToolCmd(sb.toString());
	}

	/**
	 * Unlike the plain save/ of sendSave, this carries a URL-encoded snapshot name and goes only
	 * to core 0.
	 */
	public void sendCreateSnapshot(String name) {
		try {
			String cmd = new StringBuilder("save/").append("name=").append(URLEncoder.encode(name, "UTF-8")).toString();
			sendToolCmd(cmd);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void sendDeleteConfig(String name) {
		try {
			String cmd = new StringBuilder("delconfig/name=").append(URLEncoder.encode(name, "UTF-8")).toString();
			sendToolCmd(cmd);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}


	public void sendLoadConfig(String name) {
		try {
			String cmd = new StringBuilder("load/name=").append(URLEncoder.encode(name, "UTF-8")).toString();
			sendToolCmd(cmd);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For example back 0 and count 50 give getmsgs/back=0,count=50.
	 */
	public void sendGetMessages(int back, int count) {
		String cmd = new StringBuilder("getmsgs/back=").append(back).append(",count=").append(count).toString();
		sendToolCmd(cmd);
	}

	/**
	 * Ids are joined with semicolons, so 3 and 7 give delmsgs/ids=3;7. A null list still sends the
	 * command, with an empty id list.
	 */
	public void sendDeleteMessages(List<Integer> ids) {
		StringBuffer sb = new StringBuffer();
		sb.append("delmsgs/ids=");
		if (ids != null) {
			boolean first = true;
			for (int id : ids) {
				if (!first) {
					sb.append(";");
				} else {
					first = false;
				}
				sb.append(id);
			}
		}
		sendToolCmd(sb.toString());
	}

	/**
	 * Same id format as sendDeleteMessages.
	 */
	public void sendConfirmMessages(List<Integer> ids) {
		StringBuffer sb = new StringBuffer();
		sb.append("confirmmsgs/ids=");
		if (ids != null) {
			boolean first = true;
			for (int id : ids) {
				if (!first) {
					sb.append(";");
				} else {
					first = false;
				}
				sb.append(id);
			}
		}
		sendToolCmd(sb.toString());
	}

	public void sendGetDiagnostics() {
		String cmd = "getdiag/";
		sendToolCmd(cmd);
	}

	/**
	 * Groups ids per core with their suffix stripped, and sends one request per core, adding
	 * coreId for cores other than 0. For example, a and b@2 with visib 1 give
	 * setvisib/visib=1,nodeids=a to core 0 and setvisib/visib=1,nodeids=b,coreId=2 to core 2.
	 */
	public void sendSetVisibility(int visib, String... nodeIds) {
		Map<String, String> mapIds = createMultiCoreIdMap(nodeIds);

		if (!mapIds.isEmpty()) {
			for (String coreId : mapIds.keySet()) {
				StringBuffer sb = new StringBuffer();
				sb.append("setvisib/");
				sb.append("visib=");
				sb.append(visib);
				sb.append(",");
				sb.append("nodeids=");
				sb.append(mapIds.get(coreId));
				if (!"0".equals(coreId)) {
					sb.append(",coreId=");
					sb.append(coreId);
				}
				sendToolCmd(sb.toString(), coreId != null ? Integer.parseInt(coreId) : 0);
			}
		}
	}

	public void sendCmd(String nodeId, String key) {
		String[] nodeIds = { nodeId };
		sendCmd(nodeIds, key, null, null);
	}

	public void sendCmd(String[] nodeIds, String key) {
		sendCmd(nodeIds, key, null, null);
	}

	public void sendCmd(String[] nodeIds, String key, String value) {
		sendCmd(nodeIds, key, value, null);
	}

	public void sendCmd(String[] nodeIds, String key, String value, Map<String, String> subValues) {
		Map<String, List<String>> mapIds = createMultiCoreIdMapList(nodeIds);

		if (!mapIds.isEmpty()) {
			for (String coreId : mapIds.keySet()) {
				boolean isPostRequest = false;
				String postValue = value;
				try {
					StringBuffer sb = new StringBuffer();
					sb.append("cmd/");
					sb.append("key=");
					sb.append(key);
					// The format is chosen from core 0's version, which then applies to every
					// core's request. From 245 on, the value and node ids go in a JSON body and
					// the URL carries only key and coreId.
					if (getLoginData().getCoreVersionAsInt() >= 245) { // Post request
						isPostRequest = true;
						StringWriter sw = new StringWriter();
						JsonFactory jFactory = new JsonFactory();
						try {
							JsonGenerator jg = jFactory.createGenerator(sw);
							jg.writeStartObject(); // {
							jg.writeObjectFieldStart("value");

							// The main value uses the key #, the same key the input and output
							// models use for a description's main value. Sub-values follow as
							// further string fields.
							jg.writeStringField("#", value);
							if (subValues != null) {
								for (String k : subValues.keySet()) {
									String v = subValues.get(k);
									jg.writeStringField(k, v);
								}
							}
							jg.writeEndObject(); // Value ended

							jg.writeArrayFieldStart("nodeIds");
							for (String nodeId : mapIds.get(coreId)) {
								jg.writeString(nodeId);
							}
							jg.writeEndArray();
							jg.writeEndObject(); // Root object json ended.

							// If JSON generation throws, postValue keeps the raw value and the
							// request still goes out as a POST with it.
							jg.flush();
							jg.close();
							postValue = sw.toString();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						// Older format, for example nodeIds=a;b,value=1+2. Sub-values {x: p q}
						// append subKeys=x then subVals=p+q. Keys and values are collected in the
						// same loop, so their positions match even though HashMap order is not
						// fixed.
						sb.append(",");
						sb.append("nodeIds=");
						sb.append(toSemicolonString(mapIds.get(coreId)));
						// An empty or null value leaves out the value parameter entirely.
						if (value != null && !value.isEmpty()) {
							sb.append(",");
							sb.append("value=");
							sb.append(URLEncoder.encode(value, "UTF-8"));
						}
						if (subValues != null) {
							StringBuffer vals = new StringBuffer();
							sb.append(",subKeys=");
							vals.append(",subVals=");
							boolean first = true;
							for (String k : subValues.keySet()) {
								String val = subValues.get(k);
								if (!first) {
									sb.append(";");
									vals.append(";");
								} else {
									first = false;
								}
								sb.append(k);
								vals.append(URLEncoder.encode(val, "UTF-8"));
							}
							sb.append(vals);
						}
					}
					if (!"0".equals(coreId)) {
						sb.append(",coreId=");
						sb.append(coreId);
					}
					if (isPostRequest) { // Post request
						sendToolCmd(sb.toString(), postValue, coreId != null ? Integer.parseInt(coreId) : 0);
					} else {
						sendToolCmd(sb.toString(), coreId != null ? Integer.parseInt(coreId) : 0);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same per-core grouping and suffix stripping as sendSetVisibility. For example, a and c on
	 * core 0 give values/nodeIds=a;c.
	 */
	public void sendRequestValues(String... nodeIds) {

		Map<String, String> mapIds = createMultiCoreIdMap(nodeIds);

		if (!mapIds.isEmpty()) {
			for (String coreId : mapIds.keySet()) {
				StringBuffer sb = new StringBuffer();
				sb.append("values/");
				sb.append("nodeIds=");
				sb.append(mapIds.get(coreId));
				if (!"0".equals(coreId)) {
					sb.append(",coreId=");
					sb.append(coreId);
				}
				System.out.println("sendRequestValue:" + sb.toString());
				sendToolCmd(sb.toString(), coreId != null ? Integer.parseInt(coreId) : 0);
			}
		}
	}

	public void sendAddNode(String nodeDescId, String rootNodeId, String name, String description) {
		sendAddNode(nodeDescId, rootNodeId, name, description, null);
	}

	public void sendAddNode(String nodeDescId, String rootNodeId, String name, String description, Map<String, String> properties) {
		sendAddNode(nodeDescId, rootNodeId, name, description, properties, null, null, null, null, null, null);
	}

	public void sendCreateNodeFromSearch(String searchKey, String nodeDescId, String rootNodeId, String name, String description, Map<String, String> properties){
		String coreId = null;
		if (rootNodeId.contains("@")) {
			String[] sp = rootNodeId.split("@");
			coreId = sp[1];
			rootNodeId = sp[0];
		}
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("searchadd/");
			sb.append("nodedescid=");
			sb.append(nodeDescId);
			sb.append(",rootnodeid=");
			sb.append(rootNodeId);
			if (name != null) {
				sb.append(",name=");
				sb.append(URLEncoder.encode(name, "UTF-8"));
			}
			if (description != null) {
				sb.append(",desc=");
				sb.append(URLEncoder.encode(description, "UTF-8"));
			}
			if (properties != null) {
				StringBuffer vals = new StringBuffer();
				sb.append(",propKeys=");
				vals.append(",propVals=");
				boolean first = true;
				for (String key : properties.keySet()) {
					String val = properties.get(key);
					if (!first) {
						sb.append(";");
						vals.append(";");
					} else {
						first = false;
					}
					sb.append(key);
					vals.append(URLEncoder.encode(val, "UTF-8"));
				}
				sb.append(vals);
			}
			if (coreId != null) {
				sb.append(",coreId=");
				sb.append(coreId);
			}
			sendToolCmd(sb.toString(), coreId != null ? Integer.parseInt(coreId) : 0);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends add/ like sendCreateNodeFromSearch, plus two optional connection clauses. Each clause
	 * is written only when all three of its parts are non-null, so a partial clause is dropped
	 * silently.
	 */
	public void sendAddNode(String nodeDescId, String rootNodeId, String name, String description, Map<String, String> properties, String cFromSrcNodeId, String cFromSrcOutKey, String cFromTgtInKey, String cToTgtNodeId, String cToSrcOutKey, String cToTgtInKey) {
		String coreId = null;
		if (rootNodeId.contains("@")) {
			String[] sp = rootNodeId.split("@");
			coreId = sp[1];
			rootNodeId = sp[0];
		}
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("add/");
			sb.append("nodedescid=");
			sb.append(nodeDescId);
			sb.append(",rootnodeid=");
			sb.append(rootNodeId);
			if (name != null) {
				sb.append(",name=");
				sb.append(URLEncoder.encode(name, "UTF-8"));
			}
			if (description != null) {
				sb.append(",desc=");
				sb.append(URLEncoder.encode(description, "UTF-8"));
			}
			if (properties != null) {
				StringBuffer vals = new StringBuffer();
				sb.append(",propKeys=");
				vals.append(",propVals=");
				boolean first = true;
				for (String key : properties.keySet()) {
					String val = properties.get(key);
					if (!first) {
						sb.append(";");
						vals.append(";");
					} else {
						first = false;
					}
					sb.append(key);
					vals.append(URLEncoder.encode(val, "UTF-8"));
				}
				sb.append(vals);
			}
			if (cFromSrcNodeId != null && cFromSrcOutKey != null && cFromTgtInKey != null) {
				sb.append(",");
				sb.append("cFromSrcNodeId=");
				sb.append(cFromSrcNodeId);
				sb.append(",cFromSrcOutKey=");
				sb.append(cFromSrcOutKey);
				sb.append(",cFromTgtInKey=");
				sb.append(cFromTgtInKey);
			}
			// This clause, unlike the one above, starts directly with its own leading comma on
			// cToSrcOutKey.
			if (cToSrcOutKey != null && cToTgtNodeId != null && cToTgtInKey != null) {
				sb.append(",cToSrcOutKey=");
				sb.append(cToSrcOutKey);
				sb.append(",cToTgtNodeId=");
				sb.append(cToTgtNodeId);
				sb.append(",cToTgtInKey=");
				sb.append(cToTgtInKey);
			}
			if (coreId != null) {
				sb.append(",coreId=");
				sb.append(coreId);
			}
			sendToolCmd(sb.toString(), coreId != null ? Integer.parseInt(coreId) : 0);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Root id r@2 style suffixes apply here too: n5@2 is renamed on core 2 as nodeid=n5,coreId=2.
	 */
	public void sendRenameNode(String nodeId, String name, String description) {
		String coreId = null;
		if (nodeId.contains("@")) {
			String[] sp = nodeId.split("@");
			coreId = sp[1];
			nodeId = sp[0];
		}
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("rename/");
			sb.append("nodeid=");
			sb.append(nodeId);
			if (name != null) {
				sb.append(",name=");
				sb.append(URLEncoder.encode(name, "UTF-8"));
			}
			if (description != null) {
				sb.append(",desc=");
				sb.append(URLEncoder.encode(description, "UTF-8"));
			}
			if (coreId != null) {
				sb.append(",coreId=");
				sb.append(coreId);
			}
			sendToolCmd(sb.toString(), coreId != null ? Integer.parseInt(coreId) : 0);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void sendDeleteNode(String nodeId) {
		sendDeleteNodes(new String[] { nodeId });
	}

	/**
	 * Sends one delete request per core. From version 245 on core 0, the body is {"nodeIds":[...]}
	 * and the path is del/ or del/coreId=2. Older cores get del/nodeids=a;b,coreId=2 in the URL.
	 */
	public void sendDeleteNodes(String[] nodeIds) {

		Map<String, List<String>> mapIds = createMultiCoreIdMapList(nodeIds);

		if (!mapIds.isEmpty()) {
			for (String coreId : mapIds.keySet()) {
				StringBuffer sb = new StringBuffer();
				if (getLoginData().getCoreVersionAsInt() >= 245) { // Post request
					StringWriter sw = new StringWriter();
					JsonFactory jFactory = new JsonFactory();
					try {
						JsonGenerator jg = jFactory.createGenerator(sw);
						jg.writeStartObject(); // {

						jg.writeArrayFieldStart("nodeIds");
						for (String nodeId : mapIds.get(coreId)) {
							jg.writeString(nodeId);
						}
						jg.writeEndArray();
						jg.writeEndObject(); // Root object json ended.

						jg.flush();
						jg.close();
						// No comma before coreId in this form, because it is the first and only
						// URL parameter.
						sb.append("del/");
						if (!"0".equals(coreId)) {
							sb.append("coreId=");
							sb.append(coreId);
						}
						sendToolCmd(sb.toString(), sw.toString(), coreId != null ? Integer.parseInt(coreId) : 0);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					sb.append("del/");
					sb.append("nodeids=");
					sb.append(toSemicolonString(mapIds.get(coreId)));
					if (!"0".equals(coreId)) {
						sb.append(",coreId=");
						sb.append(coreId);
					}
					sendToolCmd(sb.toString(), coreId != null ? Integer.parseInt(coreId) : 0);
				}
			}
		}
	}

	/**
	 * A null target means the root. nodeIds is sent as given, already joined by the caller, and
	 * always to core 0.
	 */
	public void sendCopyNodes(String targetId, String nodeIds) {
		if (targetId == null) targetId = "root";

		String cmd = new StringBuilder("copy/targetId=").append(targetId).append(",nodeIds=").append(nodeIds).toString();
		sendToolCmd(cmd);
	}

	public void sendMoveNodes(String targetId, String nodeIds) {
		if (targetId == null) targetId = "root";

		String cmd = new StringBuilder("move/targetId=").append(targetId).append(",nodeIds=").append(nodeIds).toString();
		sendToolCmd(cmd);
	}


	/**
	 * A null target means the root. For example, ids a and b at position 2 give
	 * move/targetId=root,nodeIds=a;b,pos=2, sent to core 0.
	 */
	public void sendMoveNodes(String targetId, int newPos, String... nodeIds) {
		if (targetId == null) targetId = "root";

		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (String nodeId : nodeIds) {
			if (first) {
				first = false;
			} else {
				sb.append(";");
			}
			sb.append(nodeId);
		}

		String cmd = new StringBuilder("move/targetId=").append(targetId).append(",nodeIds=").append(sb.toString()).append(",pos=").append(newPos).toString();
		sendToolCmd(cmd);

	}

	/**
	 * Groups connection ids by source host, with a null host meaning core 0, and sends one delc/
	 * per core. Ids 4 with no host and 9 with host 2 give delc/ids=4 to core 0 and
	 * delc/ids=9,coreId=2 to core 2. Source hosts must be numeric, as addCoreIdsToFoxConnection
	 * sets them.
	 */
	public void sendDeleteConnections(FoxConnection... connsToDelete) {
		if (connsToDelete != null) {
			Map<String, List<Integer>> map = new HashMap<>();
			for (FoxConnection fc : connsToDelete) {
				String coreId = (fc.getSourceHost() == null) ? "0" : fc.getSourceHost();
				List<Integer> list = map.get(coreId);
				if (list == null) {
					list = new LinkedList<>();
					map.put(coreId, list);
				}
				list.add(fc.getId());
			}
			for (String coreId: map.keySet()) {
				List<Integer> ids = map.get(coreId);
				StringBuffer sb = new StringBuffer();
				sb.append("delc/");
				sb.append("ids=");
				boolean first = true;
				for (int conId : ids) {
					if (first) {
						first = false;
					} else {
						sb.append(";");
					}
					sb.append(conId);
				}
				if (!coreId.equals("0")) {
					sb.append(",coreId=").append(coreId);
				}
				sendToolCmd(sb.toString(), Integer.valueOf(coreId));
			}
		}
	}

	public void sendAddConnection(String srcNodeId, String srcOutKey, String tgtNodeId, String tgtInKey) {
		sendAddConnection(srcNodeId, srcOutKey, null/* srcOutSub */, null /* srcHostId */, tgtNodeId, tgtInKey, null /* tgtInSub */, null /* tgtHostId */);
	}

	/**
	 * The request goes to the source node's core, and the target's core travels as tgtHostId. For
	 * example, source a@2 and target b@3 give
	 * addc/srcNodeId=a,...,tgtNodeId=b,...,tgtHostId=3,coreId=2 sent to core 2.
	 */
	public void sendAddConnection(String srcNodeId, String srcOutKey, String srcOutSub, String srcHostId,
	        String tgtNodeId, String tgtInKey, String tgtInSub, String tgtHostId) {
		String coreId = null;
		String tCoreId = null;
		if (srcNodeId.contains("@")) {
			String[] sp = srcNodeId.split("@");
			coreId = sp[1];
			srcNodeId = sp[0];
		}
		if (tgtNodeId.contains("@")) {
			String[] sp = tgtNodeId.split("@");
			tCoreId = sp[1];
			tgtNodeId = sp[0];
		}

		StringBuffer sb = new StringBuffer();
		sb.append("addc/");
		sb.append("srcNodeId=");
		sb.append(srcNodeId);
		sb.append(",srcOutKey=");
		sb.append(srcOutKey);
		sb.append(",tgtNodeId=");
		sb.append(tgtNodeId);
		sb.append(",tgtInKey=");
		sb.append(tgtInKey);
		try {
			if (srcOutSub != null) {
				sb.append(",srcOutSub=");
				sb.append(URLEncoder.encode(srcOutSub, "UTF-8"));
			}
			if (tgtInSub != null) {
				sb.append(",tgtInSub=");
				sb.append(URLEncoder.encode(tgtInSub, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (tCoreId != null) {
			sb.append(",tgtHostId=");
			sb.append(tCoreId);
		}
		if (coreId != null) {
			sb.append(",coreId=");
			sb.append(coreId);
		}
		sendToolCmd(sb.toString(), coreId == null ? 0 : Integer.parseInt(coreId));
	}

	public void sendUpdateProperty(String key, String value, String nodeId) {
		sendUpdateProperties(key, value, new String[] { nodeId });
	}

	/**
	 * A null or empty list gives an empty string, and the separator goes only between items.
	 */
	private String toSemicolonString(List<String> list) {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		if (list != null) {
			for (String s : list) {
				if (first) {
					first = false;
				} else {
					sb.append(";");
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * One request per core. From version 245 on core 0, the body is {"value":...,"nodeIds":[...]}.
	 * On older cores the value goes in the URL unless it is long.
	 */
	public void sendUpdateProperties(String key, String value, String[] nodeIds) {
		Map<String, List<String>> mapIds = createMultiCoreIdMapList(nodeIds);

		if (!mapIds.isEmpty()) {

			for (String coreId : mapIds.keySet()) {
				boolean isPostRequest = false;
				String postValue = value;
				try {
					StringBuffer sb = new StringBuffer();
					sb.append("prop/");
					sb.append("key=");
					sb.append(key);
					if (getLoginData().getCoreVersionAsInt() >= 245) { // Post request
						isPostRequest = true;
						StringWriter sw = new StringWriter();
						JsonFactory jFactory = new JsonFactory();
						try {
							JsonGenerator jg = jFactory.createGenerator(sw);
							jg.writeStartObject(); // {
							jg.writeStringField("value", value);
							jg.writeArrayFieldStart("nodeIds");
							for (String nodeId : mapIds.get(coreId)) {
								jg.writeString(nodeId);
							}
							jg.writeEndArray();
							jg.writeEndObject(); // Root object json ended.

							jg.flush();
							jg.close();
							postValue = sw.toString();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						// A value of 2000 characters or more leaves the value parameter out of the
						// URL and is sent raw as the request body instead. A null value gives an
						// empty value= parameter.
						if (value != null && value.length() >= 2000) { // mark property as "POST only"
							isPostRequest = true;
						} else {
							sb.append(",");
							sb.append("value=");
							if (value != null) {
								sb.append(URLEncoder.encode(value, "UTF-8"));
							}
						}
						sb.append(",");
						sb.append("nodeIds=");
						sb.append(toSemicolonString(mapIds.get(coreId)));
					}
					if (!"0".equals(coreId)) {
						sb.append(",coreId=");
						sb.append(coreId);
					}
					if (isPostRequest) { // Post request
						sendToolCmd(sb.toString(), postValue, coreId != null ? Integer.parseInt(coreId) : 0);
					} else {
						sendToolCmd(sb.toString(), coreId != null ? Integer.parseInt(coreId) : 0);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * File commands use a verb followed by a comma rather than a slash, for example
	 * list,path=%2Fdata, and go through sendFileCmd on core 0.
	 */
	public void sendListFiles(String path) {
		if (loginData != null) {
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			StringBuffer sb = new StringBuffer();
			sb.append("list,");
			sb.append("path=");
			try {
				sb.append(URLEncoder.encode(path, "UTF-8"));
				ct.sendFileCmd(sb.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	/**
	 * Gives del,name=a.txt,path=... with both parts URL-encoded. The path part is left out when it
	 * is null or empty.
	 */
	public void sendDeleteFile(String fileName, String path) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("del,");
			sb.append("name=");
			try {
				sb.append(URLEncoder.encode(fileName, "UTF-8"));
				if (path != null && !path.isEmpty()) {
					sb.append(",");
					sb.append("path=");
					sb.append(URLEncoder.encode(path, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendFileCmd(sb.toString());
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	/**
	 * Gives ren,name=old,newname=new with an optional path, all URL-encoded.
	 */
	public void sendRenameFile(String curFileName, String newFileName, String path) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("ren,");
			sb.append("name=");
			try {
				sb.append(URLEncoder.encode(curFileName, "UTF-8"));
				sb.append(",newname=");
				sb.append(URLEncoder.encode(newFileName, "UTF-8"));
				if (path != null && !path.isEmpty()) {
					sb.append(",");
					sb.append("path=");
					sb.append(URLEncoder.encode(path, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendFileCmd(sb.toString());
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	/**
	 * Gives mkdir,name=dir with an optional path, URL-encoded like the other file commands.
	 */
	public void sendMakeDir(String dirName, String path) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("mkdir,");
			sb.append("name=");
			try {
				sb.append(URLEncoder.encode(dirName, "UTF-8"));
				if (path != null && !path.isEmpty()) {
					sb.append(",");
					sb.append("path=");
					sb.append(URLEncoder.encode(path, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendFileCmd(sb.toString());
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	/**
	 * Only the parameters are built here, for example name=a.txt,path=logs. The HTTP tools receive
	 * the local file to write into.
	 */
	public void sendDownloadFile(String fileName, String path, File file) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("name=");
			try {
				sb.append(URLEncoder.encode(fileName, "UTF-8"));
				if (path != null && !path.isEmpty()) {
					sb.append(",");
					sb.append("path=");
					sb.append(URLEncoder.encode(path, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendDownloadFile(sb.toString(), file);
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	/**
	 * Same parameter format as sendDownloadFile, with the file content passed along as bytes.
	 */
	public void sendUploadFile(String fileName, String path, byte[] data) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("name=");
			try {
				sb.append(URLEncoder.encode(fileName, "UTF-8"));
				if (path != null && !path.isEmpty()) {
					sb.append(",");
					sb.append("path=");
					sb.append(URLEncoder.encode(path, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendUploadFile(sb.toString(), data);
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	public void sendUploadScadaObject(byte[] data) {
		if (loginData != null) {
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendUploadScadaObject(data);
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	public void sendGetScadaObjects(){
		if (loginData != null) {
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendBundleCmd("listscadaobjects/");
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	/**
	 * For example, id 5 gives deletescadaobject/id=5 on the bundle channel.
	 */
	public void sendDeleteScadaObject(int id){
		if (loginData != null) {
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendBundleCmd(new StringBuilder("deletescadaobject/").append("id=").append(id).toString());
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}


	/**
	 * For example, id 5 gives id=5,file=zip.
	 */
	public void sendDownloadScadaObject(int id) {
		if (loginData != null) {
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			String cmd = new StringBuilder("id=").append(id).append(",file=zip").toString();
			ct.sendDownloadScadaObject(cmd);
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}


	public void sendGetBundles() {
		if (loginData != null) {
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendBundleCmd("list/");
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	public void sendRestartServer() {
		if (loginData != null) {
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendBundleCmd("restart/");
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	/**
	 * Reboot and halt go through the tool channel of core 0, while restart above uses the bundle
	 * channel.
	 */
	public void sendRebootServer() {
		if (loginData != null) {
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendToolCmd("reboot/");
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	public void sendHaltServer() {
		if (loginData != null) {
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendToolCmd("halt/");
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	/**
	 * The key becomes the path and the parameters follow as comma-separated pairs with URL-encoded
	 * values. For example, key csv with {sep: ;} gives csv/sep=%3B.
	 */
	public void sendImportCmd(String key, Map<String, String> params, byte[] data) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(key);
			sb.append("/");
			boolean isFirst = true;
			if (params != null) {
				for (String k : params.keySet()) {
					System.out.println("param:" + k + "=" + params.get(k));
					if (isFirst) {
						isFirst = false;
					} else {
						sb.append(",");
					}
					sb.append(k);
					sb.append("=");
					try {
						sb.append(URLEncoder.encode(params.get(k), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendImportCmd(sb.toString(), data);
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	/**
	 * Like sendImportCmd, but parameters with a null value are left out with a warning. The export
	 * is written to the given local file.
	 */
	public void sendExportCmd(String key, Map<String, String> params, File file) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(key);
			sb.append("/");
			boolean isFirst = true;
			if (params != null) {
				for (String k : params.keySet()) {
					String value = params.get(k);
					if (value != null) {
						if (isFirst) {
							isFirst = false;
						} else {
							sb.append(",");
						}
						sb.append(k);
						sb.append("=");
						try {
							sb.append(URLEncoder.encode(params.get(k), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						logger.warn("Parameter '{}' was send with 'null' value.", k);
					}
				}
			}
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendExportCmd(sb.toString(), file);
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}


	/**
	 * The bundle file name is URL-encoded, as in bundle=my.bundle.jar.
	 */
	public void sendDownloadBundle(String fileName, File file) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("bundle=");
			try {
				sb.append(URLEncoder.encode(fileName, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendDownloadBundle(sb.toString(), file);
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	public void sendUploadBundle(String fileName, boolean activate, byte[] data) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("bundle=");
			try {
				sb.append(URLEncoder.encode(fileName, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (activate) {
				sb.append(",activate=true");
			}
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendUploadBundle(sb.toString(), data);
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	/**
	 * Ids are joined with semicolons, so 12 and 15 give start/ids=12;15. A null array sends
	 * start/ids= with no ids.
	 */
	public void sendStartBundles(Long... bundleIds) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("start/");
			sb.append("ids=");
			if (bundleIds != null) {
				boolean first = true;
				for (long id : bundleIds) {
					if (first) {
						first = false;
					} else {
						sb.append(";");
					}
					sb.append(id);
				}
			}
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendBundleCmd(sb.toString());
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	public void sendStopBundles(Long... bundleIds) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("stop/");
			sb.append("ids=");
			if (bundleIds != null) {
				boolean first = true;
				for (long id : bundleIds) {
					if (first) {
						first = false;
					} else {
						sb.append(";");
					}
					sb.append(id);
				}
			}
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendBundleCmd(sb.toString());
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	/**
	 * The bundle name is sent without URL encoding, unlike sendDownloadBundle and
	 * sendUploadBundle.
	 */
	public void sendInstallBundle(String bundleName, boolean activate) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("install/");
			sb.append("bundle=");
			sb.append(bundleName);
			if (activate) {
				sb.append(",activate=true");
			}
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendBundleCmd(sb.toString());
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	public void sendUninstallBundles(Long... bundleIds) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("uninstall/");
			sb.append("ids=");
			if (bundleIds != null) {
				boolean first = true;
				for (long id : bundleIds) {
					if (first) {
						first = false;
					} else {
						sb.append(";");
					}
					sb.append(id);
				}
			}
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendBundleCmd(sb.toString());
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	public void sendDeleteBundle(String bundleName) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("delete/");
			sb.append("bundle=");
			sb.append(bundleName);
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendBundleCmd(sb.toString());
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	public void sendUpdateBundles(Long... bundleIds) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("update/");
			sb.append("ids=");
			if (bundleIds != null) {
				boolean first = true;
				for (long id : bundleIds) {
					if (first) {
						first = false;
					} else {
						sb.append(";");
					}
					sb.append(id);
				}
			}
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendBundleCmd(sb.toString());
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	public void sendUploadFirmware(String fileName, byte[] data) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("name=");
			try {
				sb.append(URLEncoder.encode(fileName, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendUploadFirmware(sb.toString(), data);
		}else{
			logger.error("trying to send a cmd while you are not logged in");		
		}
	}

	/**
	 * The command has no slash or parameters; the encoded license is sent as the request body.
	 */
	public void sendInjectLicense(String encodedLicense) {
		if (loginData != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("injectLicense");
			HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
			ct.sendToolCmd(sb.toString(), encodedLicense);
		} else {
			logger.error("trying to send a cmd while you are not logged in");
		}
	}

	/**
	 * Expects a comma-separated list of id_version entries as built in recvChanges. There is no
	 * login check here, so core 0's login data must exist.
	 */
	public void sendGetIcons(String ids) {
		HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
		ct.sendGetIcons(ids);
	}

	public void sendDbGetData(String cmd) {
		HttpClientTools ct = getLoginData().getHttpClientTools(); // try with first core...
		ct.sendDbGetData(cmd);
	}

	/**
	 * For example, styleId=s1,keyPageId=p,objIds=o1;o2,propKey=color,propVal=%23ff0000. Only the
	 * value is URL-encoded, and the page and key parts are optional.
	 */
	public void sendAddStyleProperty(String styleNodeId, String keyPageId, String objectIds, String propKey, String propValue) {
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("addStyleProp/");
			sb.append("styleId=");
			sb.append(styleNodeId);
			if (keyPageId != null) {
				sb.append(",keyPageId=");
				sb.append(keyPageId);
			}
			sb.append(",objIds=");
			sb.append(objectIds);
			if (propKey != null) {
				sb.append(",propKey=");
				sb.append(propKey);
			}
			if (propValue != null) {
				sb.append(",propVal=");
				sb.append(URLEncoder.encode(propValue, "UTF-8"));
			}
			sendToolCmd(sb.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a delete and then an add for the same key as two separate commands in that order. The
	 * new value therefore replaces whatever was stored under that key.
	 */
	public void sendRenameStyleProperty(String styleNodeId, String keyPageId, String objectIds, String propKey, String propValue) {
		sendDeleteStyleProperty(styleNodeId, keyPageId, objectIds, propKey);
		sendAddStyleProperty(styleNodeId, keyPageId, objectIds, propKey, propValue);
	}


	public void sendDeleteStyleProperty(String styleNodeId, String keyPageId, String objectIds, String propKey) {
		StringBuffer sb = new StringBuffer();
		sb.append("delStyleProp/");
		sb.append("styleId=");
		sb.append(styleNodeId);
		if (keyPageId != null) {
			sb.append(",keyPageId=");
			sb.append(keyPageId);
		}
		sb.append(",objIds=");
		sb.append(objectIds);
		if (propKey != null) {
			sb.append(",propKey=");
			sb.append(propKey);
		}
		sendToolCmd(sb.toString());
	}

	/**
	 * Joins suffix-stripped ids per core with semicolons. For example, a, b@2, c and d@2 give {0:
	 * a;c, 2: b;d}. Ids without @ go to core 0, and a null array gives an empty map, so no request
	 * is sent.
	 */
	private Map<String, String> createMultiCoreIdMap(String[] nodeIds) {
		Map<String, String> mapIds = new HashMap<String, String>();

		if (nodeIds != null) {
			for (String s : nodeIds) {
				if (s.contains("@")) {
					String[] sp = s.split("@");
					String nIds = mapIds.get(sp[1]);
					if (nIds == null) {
						mapIds.put(sp[1], sp[0]);
					} else {
						nIds = new StringBuilder(String.valueOf(nIds)).append(";").append(sp[0]).toString();
						mapIds.put(sp[1], nIds);
					}
				} else {
					String nIds = mapIds.get("0");
					if (nIds == null) {
						mapIds.put("0", s);
					} else {
						nIds = new StringBuilder(String.valueOf(nIds)).append(";").append(s).toString();
						mapIds.put("0", nIds);
					}
				}
			}
		}
		return mapIds;
	}

	/**
	 * Like createMultiCoreIdMap but keeps each full id in a list. For example, a, b@2, c and d@2
	 * give {0: [a, c], 2: [b@2, d@2]}. Being a HashMap, the per-core requests built from it go out
	 * in no fixed core order.
	 */
	private Map<String, List<String>> createMultiCoreIdMapList(String[] nodeIds) {
		Map<String, List<String>> mapIds = new HashMap<String, List<String>>();

		if (nodeIds != null) {
			for (String s : nodeIds) {
				if (s.contains("@")) {
					String[] sp = s.split("@");
					List<String> nIds = mapIds.get(sp[1]);
					if (nIds == null) {
						nIds = new LinkedList<String>();
						mapIds.put(sp[1], nIds);
					}
					nIds.add(s);
				} else {
					List<String> nIds = mapIds.get("0");
					if (nIds == null) {
						nIds = new LinkedList<String>();
						mapIds.put("0", nIds);
					}
					nIds.add(s);
				}
			}
		}
		return mapIds;
	}



	/**
	 * Same toolbar handling as setServerTime, for the login status item. The login handlers call
	 * it to show each step of the sequence.
	 */
	public void setLoginStatus(String statusText) {
		MUIElement element = modelService.find("com.cydalia.foxcfgr.loginstatus", app);
		ToolItem toolItem = (ToolItem) element.getWidget();
		toolItem.setText(statusText);

		toolItem.setEnabled(false);
		toolItem.getParent().pack();
	}




	/**
	 * full=false clears the tree, pending connections, events, messages and selection models and
	 * hides editor parts, keeping logins, descriptions and configs. full=true also cancels login
	 * procedures, drops all login data, cleans editors and live-event parts, clears configs and
	 * descriptions and returns to the login perspective.
	 */
	public void cleanup(boolean full, boolean failed) {
		if (offlineMode) {
			OfflineCore.getInstance().stopOfflineCore(); // the offline core is always stopped on cleanup
			// Clearing the flag keeps the shutdown hook from stopping the offline core a second
			// time.
			offlineMode = false;
		}
		if (serverTimeTicker != null) {
			// Cancels with interruption allowed, then drops the handle so a later core-0 login can
			// store a new one.
			serverTimeTicker.cancel(true);
			serverTimeTicker = null;
		}
		setServerTime(0);
		setTimeZoneText("");
		// Clears the tree for core 0; the descriptions stay unless full is set.
		foxConf.setConfig(null, 0);
		unresolvedFoxConns.clear();
		foxEvents.setEvents(null);
		foxEvents.setInputEvents(null);
		foxProps.setPropObjects(null);
		foxCmds.setCmdObjects(null);
		foxStatus.setStatusObjects(null);
		foxMessages.setMessages(null);
		if (full) {
			for (int coreId : loginData.keySet()) {
				LoginData ld = loginData.get(coreId);
				if (ld != null) {
					if (ld.getLoginProcedure() != null) {
						// With failed=true, core 0's login procedure is left as it is. Every other
						// core's procedure is cancelled and unset. The whole map is then cleared
						// either way.
						if (!(failed && coreId==0)) {
							ld.getLoginProcedure().cancelMe();
							ld.setLoginProcedure(null);
						}
					}
				}
			}
			loginData.clear();

			// Only editors with unsaved changes get cleanUp; clean editor parts are just hidden
			// further down.
			for (MPart part : partService.getDirtyParts()) {
				if (part.getObject() instanceof AbstractEditor) {
					AbstractEditor editor = (AbstractEditor) part.getObject();
					editor.cleanUp();
				}
			}
			for (MPart part : partService.getParts()) {
				if (part.getObject() instanceof LiveEventsPart) {
					LiveEventsPart liveEventsPart = (LiveEventsPart) part.getObject();
					liveEventsPart.cleanUp();
				}
			}

			configs.setConfigs(null);
			foxDescs.setFoxDescs(null);
			foxDescs.setTemplates(null);
		}
		// Posted asynchronously with the full flag, so listeners can tell a partial cleanup from a
		// full one.
		eventBroker.post("cleanUp", full);
		MUIElement uiElement = modelService.find("com.cydalia.partstack.editors", app);

		// Hides every part in the editor stack except the one with the nocollapse id.
		if (uiElement != null && uiElement instanceof MPartStack) {
			MPartStack ps = (MPartStack) uiElement;
			List<MStackElement> parts = ps.getChildren();
			if (parts != null) {
				for (MStackElement e : parts) {
					if (e instanceof MPart) {
						if (!"com.cydalia.foxcfgr.nocollapsepart".equals(e.getElementId()))
							partService.hidePart((MPart) e);
					}
				}
			}
		}

		if (full) {
			MPerspective element = (MPerspective)modelService.find("com.cydalia.foxcfgr.perspective.login", app);
			System.out.println("element:" + element);
			partService.switchPerspective(element);

			if (getLoginData() != null) getLoginData().setLoggedIn(false);
		}
	}

	/**
	 * Collects the node's own input descriptions first, then its type's, and groups them into
	 * categories, with a missing category going to Common. A key present in both lists yields two
	 * entries. A null node gives null, which empties the command model.
	 */
	public List<AbstractModelObject> createInputModel(FoxNode foxNode) {
		if (foxNode == null) return null;

		List<FoxEventDesc> eds = new ArrayList<FoxEventDesc>();
		List<FoxEventDesc> descs = foxNode.getInDescs();
		if (descs != null) {
			for (FoxEventDesc ed : descs) {
				eds.add(ed);
			}
		}
		FoxNodeDesc fd = getFoxNodeDescById(foxNode.getDescId());
		if (fd != null && fd.getInDescs() != null) {
			for (FoxEventDesc ed : fd.getInDescs()) {
				eds.add(ed);
			}
		}

		List<AbstractModelObject> inModel = new ArrayList<AbstractModelObject>();
		for (FoxEventDesc ed : eds) {
			FoxCmdCategory cat = getInCategoryContainerObject(ed.getCategory(), inModel);
			if (cat != null) {
				FoxCmdEntry fc = new FoxCmdEntry();
				fc.setParent(cat);
				fc.setName(ed.getName());
				fc.setDesc(ed.getDesc());
				fc.setKey(ed.getKey());
				// Each entry carries the newest input timestamp the node holds for that key.
				fc.setTimeStamp(foxNode.getNewestInputTimestamp(ed.getKey()));
				List<FoxValueDesc> vds = ed.getValueDescs();

				if (vds != null && !vds.isEmpty()) {
					List<FoxCmdEntry> more = null;
					for (FoxValueDesc vd : vds) {
						// The value description with key # gives the entry its own type, unit and
						// enumeration. Every other key becomes a sub-entry named after that key.
						if (vd.getKey().equals("#")) {
							fc.setType(vd.getType());
							fc.setUnit(vd.getUnit());

							if (fd != null) {
								String data = vd.getData();
								// Enumerations are looked up in the type description by the
								// value's data, so node-only descriptions of a node whose type is
								// unknown get none.
								FoxEnumeration en = fd.getEnumByData(data);
								fc.setEnumeration(en);
							}
						} else {
							if (more == null) more = new ArrayList<FoxCmdEntry>();
							FoxCmdEntry xfc = new FoxCmdEntry();
							xfc.setParent(fc);
							xfc.setKey(vd.getKey());
							xfc.setUnit(vd.getUnit());
							xfc.setType(vd.getType());
							xfc.setName(vd.getKey());
							xfc.setSubEntry(true);
							if (fd != null) {
								String data = vd.getData();
								FoxEnumeration en = fd.getEnumByData(data);
								xfc.setEnumeration(en);
							}
							more.add(xfc);
						}
					}
					if (more != null && !more.isEmpty()) fc.setMoreEntries(more);
				}
				cat.getCmdObjects().add(fc);
			}
		}
		return inModel;
	}

	/**
	 * Returns the existing category with that name or appends a new one to the model. A null or
	 * empty name goes through one recursive call with Common, so the result is not null.
	 */
	private FoxCmdCategory getInCategoryContainerObject(String category, List<AbstractModelObject> inModel) {
		if (category != null && !category.isEmpty()) {
			FoxCmdCategory catExists = null;
			for (Object o : inModel) {
				if (o instanceof FoxCmdCategory) {
					String cat = ((FoxCmdCategory) o).getName();
					if (category.equals(cat)) {
						return (FoxCmdCategory) o;
					}
				}
			}
			if (catExists == null) {
				FoxCmdCategory catObj = new FoxCmdCategory();
				catObj.setName(category);
				inModel.add(catObj);
				return catObj;
			}
		}
		return getInCategoryContainerObject("Common", inModel);
	}

	/**
	 * First match in the type's output descriptions. The key must not be null, since equals is
	 * called on it.
	 */
	public FoxEventDesc getOutDesc(String descId, String key) {
		FoxNodeDesc fd = getFoxNodeDescById(descId);
		if (fd != null && fd.getOutDescs() != null) {
			for (FoxEventDesc ed : fd.getOutDescs()) {
				if (key.equals(ed.getKey())) {
					return ed;
				}
			}
		}
		return null;
	}

	public FoxEventDesc getInDesc(String descId, String key) {
		FoxNodeDesc fd = getFoxNodeDescById(descId);
		if (fd != null && fd.getInDescs() != null) {
			for (FoxEventDesc ed : fd.getInDescs()) {
				if (key.equals(ed.getKey())) {
					return ed;
				}
			}
		}
		return null;
	}


	/**
	 * The node's own descriptions take precedence over its type's when both define the key.
	 */
	public FoxEventDesc getOutDesc(FoxNode foxNode, String key) {
		if (foxNode == null) return null;

		List<FoxEventDesc> descs = foxNode.getOutDescs();
		if (descs != null) {
			for (FoxEventDesc ed : descs) {
				if (key.equals(ed.getKey())) {
					return ed;
				}
			}
		}

		return getOutDesc(foxNode.getDescId(), key);
	}

	public FoxEventDesc getInDesc(FoxNode foxNode, String key) {
		if (foxNode == null) return null;

		List<FoxEventDesc> descs = foxNode.getInDescs();
		if (descs != null) {
			for (FoxEventDesc ed : descs) {
				if (key.equals(ed.getKey())) {
					return ed;
				}
			}
		}

		return getInDesc(foxNode.getDescId(), key);
	}

	/**
	 * A null or empty sub key means the main value #. Null is returned when the input or value
	 * description is not found.
	 */
	public FoxValueDesc getInValueDesc(FoxNode foxNode, String key, String sub){
		if (sub == null || sub.isEmpty()) sub ="#";
		FoxEventDesc ed = getInDesc(foxNode, key);
		if (ed != null) {
			List<FoxValueDesc> vds = ed.getValueDescs();
			if (vds != null) {
				for (FoxValueDesc vd : vds) {
					if (vd.getKey().equals(sub)) {
						return vd;
					} 
				}
			}
		}
		return null;
	}
	/**
	 * Same lookup as getInValueDesc, over output descriptions.
	 */
	public FoxValueDesc getOutValueDesc(FoxNode foxNode, String key, String sub) {
		if (sub == null || sub.isEmpty()) sub ="#";
		FoxEventDesc ed = getOutDesc(foxNode, key);
		if (ed != null) {
			List<FoxValueDesc> vds = ed.getValueDescs();
			if (vds != null) {
				for (FoxValueDesc vd : vds) {
					if (vd.getKey().equals(sub)) {
						return vd;
					} 
				}
			}
		}
		return null;
	}

	/**
	 * Builds the status model like createInputModel, but also fills in current output values. A
	 * missing value shows as an empty string.
	 */
	public List<AbstractModelObject> createOutputModel(FoxNode foxNode) {
		if (foxNode == null) return null;

		List<FoxEventDesc> eds = new ArrayList<FoxEventDesc>();
		List<FoxEventDesc> descs = foxNode.getOutDescs();
		if (descs != null) {
			for (FoxEventDesc ed : descs) {
				eds.add(ed);
			}
		}

		FoxNodeDesc fd = getFoxNodeDescById(foxNode.getDescId());
		if (fd != null && fd.getOutDescs() != null) {
			for (FoxEventDesc ed : fd.getOutDescs()) {
				eds.add(ed);
			}
		}

		List<AbstractModelObject> outModel = new ArrayList<AbstractModelObject>();
		for (FoxEventDesc ed : eds) {
			FoxStatusCategory cat = getOutCategoryContainerObject(ed.getCategory(), outModel);
			if (cat != null) {
				FoxStatusEntry fs = new FoxStatusEntry();
				fs.setName(ed.getName());
				fs.setDesc(ed.getDesc());
				fs.setKey(ed.getKey());
				fs.setTimeStamp(foxNode.getNewestOutputTimestamp(ed.getKey()));
				List<FoxValueDesc> vds = ed.getValueDescs();

				if (vds != null && !vds.isEmpty()) {
					List<FoxStatusEntry> more = null;
					for (FoxValueDesc vd : vds) {
						if (vd.getKey().equals("#")) {
							fs.setType(vd.getType());
							fs.setUnit(vd.getUnit());

							Map<String, Object> values = foxNode.getOutputValues();
							if (values != null && values.get(fs.getKey()) != null) {
								String value = foxNode.getOutputValues().get(fs.getKey()).toString();
								fs.setValue(value);
							} else {
								fs.setValue("");
							}
							if (fd != null) {
								String data = vd.getData();
								FoxEnumeration en = fd.getEnumByData(data);
								fs.setEnumeration(en);
							}
						} else {
							if (more == null) more = new ArrayList<FoxStatusEntry>();
							FoxStatusEntry xfs = new FoxStatusEntry();

							// Sub-entries use the key joined with # and the sub key, for example
							// temp#max, and their value is read from the node's outputs under that
							// combined key.
							xfs.setKey(new StringBuilder(String.valueOf(ed.getKey())).append("#").append(vd.getKey()).toString());
							xfs.setUnit(vd.getUnit());
							xfs.setType(vd.getType());
							xfs.setName(vd.getKey());

							Map<String, Object> values = foxNode.getOutputValues();
							if (values != null && values.get(xfs.getKey()) != null) {
								String value = foxNode.getOutputValues().get(xfs.getKey()).toString();
								xfs.setValue(value);
							} else {
								xfs.setValue("");
							}
							more.add(xfs);

							if (fd != null) {
								String data = vd.getData();
								FoxEnumeration en = fd.getEnumByData(data);
								xfs.setEnumeration(en);
							}

						}
					}
					if (more != null && !more.isEmpty()) fs.setMoreEntries(more);
				}
				cat.getStatusObjects().add(fs);
			} else {
				System.out.println("Category is not set for Desc:" + ed.getName() + " [" + ed.getKey() + "]");
			}
		}
		return outModel;
	}

	private FoxStatusCategory getOutCategoryContainerObject(String category, List<AbstractModelObject> outModel) {
		if (category != null && !category.isEmpty()) {
			FoxStatusCategory catExists = null;
			for (Object o : outModel) {
				if (o instanceof FoxStatusCategory) {
					String cat = ((FoxStatusCategory) o).getName();
					if (category.equals(cat)) {
						return (FoxStatusCategory) o;
					}
				}
			}
			if (catExists == null) {
				FoxStatusCategory catObj = new FoxStatusCategory();
				catObj.setName(category);
				outModel.add(catObj);
				return catObj;
			}
		}
		return getOutCategoryContainerObject("Common", outModel);
	}


	/**
	 * Unlike the input and output models, the type's property descriptions come first here and the
	 * node's own follow. Each description must have a value description, and its key gives the
	 * property's value.
	 */
	public List<AbstractModelObject> createPropertyModel(FoxNode foxNode) {
		if (foxNode == null) return null;

		/*
		 * Properties come from the node description and from the node itself
		 */

		List<FoxPropertyDesc> pds = new ArrayList<FoxPropertyDesc>();
		List<FoxPropertyDesc> descs = foxNode.getPropDescs();

		FoxNodeDesc fd = getFoxNodeDescById(foxNode.getDescId());
		if (fd != null && fd.getPropDescs() != null) {
			for (FoxPropertyDesc pd : fd.getPropDescs()) {
				pds.add(pd);
			}
		}

		if (descs != null) {
			for (FoxPropertyDesc pd : descs) {
				pds.add(pd);
			}
		}

		List<AbstractModelObject> propModel = new ArrayList<AbstractModelObject>();
		for (FoxPropertyDesc pd : pds) {
			FoxPropertyCategory cat = getCategoryContainerObject(pd.getCategory(), propModel);
			if (cat != null) {
				FoxProperty fp = new FoxProperty();
				fp.setName(pd.getName());
				fp.setDesc(pd.getDesc());
				fp.setKey(pd.getValueDesc().getKey());
				fp.setUnit(pd.getValueDesc().getUnit());
				fp.setType(pd.getValueDesc().getType());
				fp.setFlags(pd.getFlags());
				if (fd != null) {
					String data = pd.getValueDesc().getData();
					FoxEnumeration en = fd.getEnumByData(data);
					fp.setEnumeration(en);
				}
				Map<String, Object> values = foxNode.getPropertyValues();
				if (values != null && values.get(fp.getKey()) != null) {
					String value = foxNode.getPropertyValues().get(fp.getKey()).toString();
					fp.setValue(value);
				} else {
					fp.setValue("");
				}
				cat.getProperties().add(fp);
			}
		}
		return propModel;
	}

	/**
	 * Same lookup and Common fallback as getInCategoryContainerObject, for property categories.
	 */
	private FoxPropertyCategory getCategoryContainerObject(String category, List<AbstractModelObject> propModel) {
		if (category != null && !category.isEmpty()) {
			FoxPropertyCategory catExists = null;
			for (Object o : propModel) {
				if (o instanceof FoxPropertyCategory) {
					String cat = ((FoxPropertyCategory) o).getName();
					if (category.equals(cat)) {
						return (FoxPropertyCategory) o;
					}
				}
			}
			if (catExists == null) {
				FoxPropertyCategory catObj = new FoxPropertyCategory();
				catObj.setName(category);
				propModel.add(catObj);
				return catObj;
			}
		}
		return getCategoryContainerObject("Common", propModel);
	}

	/**
	 * Stores the node and rebuilds the three models for it, or empties them for null. It prints
	 * the node's connections and asks the server for fresh values, which come back as
	 * valuesRequested in recvChanges. It then posts selectedNodeChanged.
	 */
	public void setSelectedFoxNode(FoxNode node) {
		this.selectedFoxNode = node;

		updateDescModel(node);

		if (node != null) {
			if (node.getInConns() != null) {
				for (FoxConnection c : node.getInConns()){
					// A connection counts as optional for printing when any sub key or host is
					// set; only then are those extra fields printed.
					boolean opt = ((c.getTargetSubKey() != null) || (c.getSourceSubKey() != null) || (c.getSourceHost() != null) || (c.getTargetHost() != null));
					System.out.println("InConn: id:" + c.getId() + ", " + "s:" + c.getSourceId() + ", t:" + c.getTargetId() + ", sk:" + c.getSourceOutKey() + ", tk:" + c.getTargetInKey()
							+ (opt ? new StringBuilder(" -- optional --  ssk:").append(c.getSourceSubKey()).append(", tsk:").append(c.getTargetSubKey()).append(", sh:").append(c.getSourceHost()).append(", th:").append(c.getTargetHost()).toString() : ""));
				}
			}

			if (node.getOutConns() != null) {
				for (FoxConnection c : node.getOutConns()) {
					boolean opt = ((c.getTargetSubKey() != null) || (c.getSourceSubKey() != null) || (c.getSourceHost() != null) || (c.getTargetHost() != null));
					System.out.println("OutConn: id:" + c.getId() + ", " + "s:" + c.getSourceId() + ", t:" + c.getTargetId() + ", sk:" + c.getSourceOutKey() + ", tk:" + c.getTargetInKey()
							+ (opt ? new StringBuilder(" -- optional --  ssk:").append(c.getSourceSubKey()).append(", tsk:").append(c.getTargetSubKey()).append(", sh:").append(c.getSourceHost()).append(", th:").append(c.getTargetHost()).toString() : ""));
				}
			}
		}

		if (node != null) sendRequestValues(node.getId());

		eventBroker.post("selectedNodeChanged", selectedFoxNode);
	}

	public FoxNode getSelectedFoxNode() {
		return selectedFoxNode;
	}

	public void setSelection(IStructuredSelection selection) {
		this.selection = selection;
	}

	public IStructuredSelection getSelection() {
		return selection;
	}

	/**
	 * The models are rebuilt only for the selected node or for null, where the create methods
	 * return null and so empty them. updateDescs is posted in either case when a broker is
	 * present.
	 */
	public void updateDescModel(FoxNode foxNode) {

		if (foxNode == null || foxNode.equals(selectedFoxNode)) {
			List<AbstractModelObject> propObjects = createPropertyModel(foxNode);
			foxProps.setPropObjects(propObjects);
			List<AbstractModelObject> outObjects = createOutputModel(foxNode);
			foxStatus.setStatusObjects(outObjects);
			List<AbstractModelObject> inObjects = createInputModel(foxNode);
			foxCmds.setCmdObjects(inObjects);
		}

		if (eventBroker != null) {
			eventBroker.post("updateDescs", foxNode);
		} else {
			logger.error("no EventBroker found!");
		}
	}

	/**
	 * Returns null for the root id and for unknown ids, and the root node for its direct children.
	 * Below that it searches depth-first. The tree must have a root.
	 */
	public FoxNode getParentById(String id) {
		final FoxNode root = foxConf.getRoot();
		if ("root".equals(id)) return null;
		List<FoxNode> l = root.getFoxNodes();

		for (FoxNode n : l) {
			if (id.equals(n.getId())) {
				return root;
			}
			FoxNode r = internalGetParentById(id, n);
			if (r != null)
				return r;
		}

		return null;
	}

	private FoxNode internalGetParentById(String id, FoxNode node) {
		List<FoxNode> nodes = node.getFoxNodes();

		if (nodes != null) {
			for (FoxNode n : nodes) {
				if (id.equals(n.getId())) {
					return node;
				}
				FoxNode r = internalGetParentById(id, n);
				if (r != null) {
					return r;
				}
			}
		}

		return null;
	}


	/**
	 * The id root gives the root node; any other id is found depth-first, taking the first match.
	 * Each call walks the tree, so cost grows with the number of nodes.
	 */
	public FoxNode getFoxNodeById(String id) {
		if (id == null) {
			return null;
		}

		FoxNode root = foxConf.getRoot();
		if ("root".equals(id)) return root;

		List<FoxNode> l = root.getFoxNodes();
		for (FoxNode n : l) {
			if (id.equals(n.getId())) {
				return n;
			}
			FoxNode r = internalGetFoxNodeById(id, n);
			if (r != null)
				return r;
		}
		return null;
	}

	/**
	 * Linear search by description id. An empty or missing description list, or a null id, gives
	 * null.
	 */
	public FoxNodeDesc getFoxNodeDescById(String id) {
		FoxDescriptions fDescs = getFoxDescs();
		if (fDescs == null || fDescs.getFoxDespriptions() == null || fDescs.getFoxDespriptions().isEmpty()) {
			return null;
		}
		for (FoxNodeDesc fd : fDescs.getFoxDespriptions()) {
			if (fd.getId().equals(id)) {
				return fd;
			}
		}

		return null;
	}

	/**
	 * Depth-first from the root, including the root itself when its description id matches. The
	 * result is empty, not null, when nothing matches.
	 */
	public List<FoxNode> getFoxNodesWithDescId(String descId) {
		List<FoxNode> nodes = new ArrayList<>();
		internalGetFoxNodeWithDescId(foxConf.getRoot(), nodes, descId);
		return nodes;
	}

	private void internalGetFoxNodeWithDescId(FoxNode node, List<FoxNode> nodes, String descId) {
		if (descId.equals(node.getDescId())) {
			nodes.add(node);
		}
		List<FoxNode> nds = node.getFoxNodes();
		if(nds != null){
			for (FoxNode n:nds) {
				internalGetFoxNodeWithDescId(n, nodes, descId);
			}
		}
	}

	private FoxNode internalGetFoxNodeById(String id, FoxNode node) {
		List<FoxNode> nodes = node.getFoxNodes();
		if (nodes != null) {
			for (FoxNode n : nodes) {
				if (id.equals(n.getId())) {
					return n;
				}
				FoxNode r = internalGetFoxNodeById(id, n);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * Counts all descendants but not the node itself. A root with two children, one of which has
	 * three children, gives 2 + 3 = 5.
	 */
	public int countFoxNodes(FoxNode node) {
		int cnt = 0;
		List<FoxNode> nodes = node.getFoxNodes();
		if (nodes != null) {
			for (FoxNode n : nodes) {
				cnt += countFoxNodes(n);
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * Pushes the node's new values into the shared models only when it is the selected node. It
	 * then posts updateVals twice: once with the node and once with its id, or the id and key
	 * joined by a semicolon such as n5;temp.
	 */
	public void updateValues(FoxNode node, String key) {
		if (node.equals(selectedFoxNode)) {
			foxProps.injectValues(node.getPropertyValues());
			foxStatus.injectValues(node);
			foxCmds.injectValues(node);
		}
		if (eventBroker != null) {
			eventBroker.post("updateVals", node);
			eventBroker.post("updateVals", (key == null) ? node.getId() : new StringBuilder(String.valueOf(node.getId())).append(";").append(key).toString());
		} else {
			logger.error("no EventBroker found!");
		}
	}


	public void updateProperty(FoxNode node, String key, String value) {
		if (node.equals(selectedFoxNode)) {
			foxProps.setProperty(key, value);
		}
	}

	/**
	 * Adds each connection to its source's outputs and its target's inputs. A missing target parks
	 * the connection with its core for a later retry. A missing source is only logged and is not
	 * retried.
	 */
	private void setFoxConnections(List<FoxConnection> conns, int coreId) {
		if (conns != null) {
			for (FoxConnection c : conns) {
				FoxNode src = getFoxNodeById(c.getSourceId());
				FoxNode tgt = getFoxNodeById(c.getTargetId());
				if (src == null) {
					logger.warn("sourceNode not found:{}", c.getSourceId());
				}
				if (tgt == null) {
					logger.warn("targetNode not found:{}, coreId:{}", c.getTargetId(), c.getTargetHost());
				}

				if (src != null) {
					src.addOutConn(c);
				}
				if (tgt != null) {
					tgt.addInConn(c);
				}else {
					unresolvedFoxConns.add(new FoxConnData(c, coreId));
				}
			}
		}
	}

	/**
	 * Creates a new Image from the bundle's icons folder on each call. The caller owns the result
	 * and must dispose it when it is not kept for good.
	 */
	public static Image getImage(String file) {
		org.osgi.framework.Bundle bundle = FrameworkUtil.getBundle(FoxService.class);
		URL url = FileLocator.find(bundle, new Path("icons/" + file), null);
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		return image.createImage();
	}

	public void setEventBroker(IEventBroker eventBroker) {
		this.eventBroker = eventBroker;
	}

	/**
	 * Posts connChanged three times, with the source node, the target node and the connection.
	 * Either node may be null when it is not in the tree.
	 */
	public void updateConnections(FoxConnection con, FoxNode srcNode, FoxNode tgtNode) {
		if (eventBroker != null) {
			eventBroker.post("connChanged", srcNode);
			eventBroker.post("connChanged", tgtNode);
			eventBroker.post("connChanged", con);

		} else {
			logger.error("no EventBroker found!");
		}
	}

	/**
	 * Applies one change set from a core in this fixed order: nodes added, renamed, moved and
	 * removed; values; properties; output and input events; per-node and type descriptions;
	 * templates; connections; messages; configs; bundles. A set arriving after cleanup, when the
	 * tree is empty, is ignored.
	 */
	@Inject
	@Optional
	private void recvChanges(@UIEventTopic("changes") DataEvent data) {
		if (foxConf.getConfig() == null) {
			logger.debug("Connection is CLOSED, but we still reveive changes...");
			return;
		}

		Changes c = (Changes) data.getObject();
		if (!c.getNodesAdded().isEmpty()) {
			logger.debug("nodesAdded... :{}", c.getNodesAdded());

			// A node whose id is already in the tree is skipped with a warning.
			for (Changes.FoxNodeAdded n : c.getNodesAdded()) {
				FoxNode parent = getFoxNodeById(n.getParent());

				if (getFoxNodeById(n.getNode().getId()) != null) {
					logger.warn("node exists already - id:{}, name:{}", n.getNode().getId(), n.getNode().getName());
				} else {
					FoxNode newNode = n.getNode();
					int pos = n.getPos();
					// A position equal to the parent's child count is turned into -1 before
					// insertion. For example, a parent with 3 children and pos 3 passes -1.
					if (parent != null && parent.getFoxNodes() != null && parent.getFoxNodes().size() == pos) {
						pos = -1;
					}

					// For core 0 the parent must be in the tree, since its name and id are read
					// directly. A parent with the root id is inserted through the configuration
					// rather than the node.
					if (data.getCoreId() == 0) {
						logger.debug("parent:{}, newNode:{}, id:{}", parent.getName(), newNode.getName(),
								newNode.getId());
						if ("root".equals(parent.getId())) {
							getFoxConf().addFoxNode(newNode, pos);
						} else {
							parent.addFoxNode(newNode, pos);
						}
					} else { // source is another core... so check the parent...
						if (parent == null) {
							getFoxConf().addFoxNode(newNode, pos); // a node from another core without a known parent is added at the root level
						} else {
							parent.addFoxNode(newNode, pos);
						}
					}
					eventBroker.post("nodeAdded", newNode);
				}
			}

			updateUnresolvedFoxConnections(); // after node is added, check if there are new connections available
			updateHostAndObjectCount();
		}

		if (!c.getNodesRenamed().isEmpty()) {
			logger.debug("nodesRenamed...");

			for (Changes.FoxNodeRenamed n : c.getNodesRenamed()) {
				FoxNode node = getFoxNodeById(n.getNodeId());
				if (node != null) {
					node.setName(n.getName());
					node.setDesc(n.getDesc());
				}
				// Posted even when the node was not found, in which case listeners get null.
				eventBroker.post("nodeRenamed", node);
			}
		}

		if (!c.getNodesMoved().isEmpty()) {
			logger.debug("nodesMoved...");

			// Both the new parent and the node must be in the tree. The node is taken out of its
			// old parent before insertion, so newPos counts positions in the list without it.
			for (Changes.FoxNodeMoved n : c.getNodesMoved()) {
				FoxNode parent = getFoxNodeById(n.getParent());
				FoxNode nodeToMove = getFoxNodeById(n.getNode());
				logger.debug("parent:{}, nodeToMove:{}:{}", parent.getName(), nodeToMove.getName(),
						nodeToMove.getId());

				FoxNode oldParent = getParentById(nodeToMove.getId());
				int oldPos = oldParent.getFoxNodes().indexOf(nodeToMove);
				int newPos = n.getPos();
				System.out.println("newPos=" + newPos + ", oldPos=" + oldPos);

				if(parent.getId().equals(oldParent.getId())){ // moved inside of one node...
				}

				System.out.println("changed? newPos=" + newPos + ", oldPos=" + oldPos);

				if ("root".equals(oldParent.getId())) {
					getFoxConf().removeFoxNode(nodeToMove);
				} else {
					oldParent.removeFoxNode(nodeToMove);
				}

				System.out.println("nodesMoved, newPos=" + newPos);
				if ("root".equals(parent.getId())) {
					getFoxConf().addFoxNode(nodeToMove, newPos);
				} else {
					parent.addFoxNode(nodeToMove, newPos);
				}
				// Sent synchronously, so listeners run before the next move in the set is applied.
				eventBroker.send("nodesMoved", nodeToMove);
			}
		}

		if (!c.getNodesRemoved().isEmpty()) {
			logger.debug("nodesRemoved...");
			// Connections are detached first so the nodes at their other ends drop them. The
			// removed node's id string, not the node, is posted on nodeDeleted.
			for (Changes.FoxNodeRemoved n : c.getNodesRemoved()) {
				FoxNode parent = getFoxNodeById(n.getParent());
				FoxNode nodeToRemove = getFoxNodeById(n.getNode());

				if (parent != null && nodeToRemove != null) {
					logger.debug("parent:{}, nodeToRemove:{}:{}", parent.getName(), nodeToRemove.getName(),
							nodeToRemove.getId());
					removeAllConnections(nodeToRemove);
					if ("root".equals(parent.getId())) {
						getFoxConf().removeFoxNode(nodeToRemove);
					} else {
						parent.removeFoxNode(nodeToRemove);
					}
					if (eventBroker != null) {
						eventBroker.post("nodeDeleted", n.getNode());
					}
				} else {
					logger.error("NodeT Remove does not exist: id={}", n.getNode());
				}
			}
			updateHostAndObjectCount();
		}

		if (!c.getValuesRequested().isEmpty()) {
			logger.debug("valuesRequested...");

			// Stores the newest input and output timestamps and replaces the property values
			// before updateValues refreshes the models and notifies the views.
			for (Changes.ValuesRequested n : c.getValuesRequested()) {
				FoxNode node = getFoxNodeById(n.getNodeId());
				if (node != null) {
					logger.debug("node:{}\ninput values:{}\noutput values:{}\nproperties:{}", node.getName(),
							n.getInVals(), n.getOutVals(), n.getPropVals());
					if (n.getInVals() != null) {
						for (FoxValue val : n.getInVals()) {
							node.addInputTimestamp(val.getKey(), val.getTimestamp());
						}
					}
					if (n.getOutVals() != null) {
						for (FoxValue val : n.getOutVals()) {
							node.addOutputTimestamp(val.getKey(), val.getTimestamp());
						}
					}
					node.setPropertyValues(n.getPropVals());
					updateValues(node, null);
				}
			}
		}

		if (!c.getPropsChanged().isEmpty()) {
			// Each change is posted on updateProperty three ways: as the node, as id;key;value
			// such as n5;name;Pump, and as a FoxPropertyEvent.
			for (Changes.FoxPropertyChanged p : c.getPropsChanged()) {
				FoxNode node = getFoxNodeById(p.getNodeId());
				if (node == null) {
					logger.error(
					        "NODE == NULL while propertyChanged - maybe the config changed and the property was set at the same time?");
					continue; // skip this event
				}
				node.setProperty(p.getKey(), p.getValue());

				updateProperty(node, p.getKey(), p.getValue());
				if (eventBroker != null) {
					eventBroker.post("updateProperty", node);
					eventBroker.post("updateProperty", new StringBuilder(String.valueOf(node.getId())).append(";")
					        .append(p.getKey()).append(";").append(p.getValue()).toString());
					eventBroker.post("updateProperty", new FoxPropertyEvent(node, p.getKey(), p.getValue()));
				} else {
					logger.error("no EventBroker found!");
				}

			}
		}
		if (!c.getEvents().isEmpty()) {
			// The event is built before the node check, but it is stored, posted and applied only
			// when the node is in the tree. Its flags come from the matching output description
			// when one exists.
			for (Changes.FoxEventDispached e : c.getEvents()) {
				FoxNode node = getFoxNodeById(e.getNodeId());
				FoxEvent foxEvent = new FoxEvent();
				foxEvent.setKey(e.getKey());
				foxEvent.setNode(node);
				foxEvent.setPrio(e.getPrio());
				foxEvent.setTimestamp(e.getTs());
				foxEvent.setValues(e.getValues());
				FoxEventDesc ed = getOutDesc(node, e.getKey());
				if (ed != null) {
					foxEvent.setFlags(ed.getFlags());
				}
				if (node == null) {
					System.out.println("OutEvent " + e.getKey() + ", NODE == NULL!! - nodeId:" + e.getNodeId()
					        + " probably the event and the newNodeCreated event occurred at the same time?");
				} else {
					foxEvents.addEvent(foxEvent);
					eventBroker.post("updateEvent", foxEvent);
					node.updateOutput(e.getKey(), e.getValues(), e.getTs());
					updateValues(node, e.getKey());
				}
			}
		}
		if (!c.getInEvents().isEmpty()) {
			// Same handling as output events, for inputs; input events are not posted on
			// updateEvent.
			for (Changes.InEventDispached e : c.getInEvents()) {
				FoxNode node = getFoxNodeById(e.getNodeId());

				FoxEvent foxEvent = new FoxEvent();
				foxEvent.setKey(e.getKey());
				foxEvent.setNode(node);
				foxEvent.setPrio(e.getPrio());
				foxEvent.setTimestamp(e.getTs());
				foxEvent.setValues(e.getValues());
				FoxEventDesc ed = getInDesc(node, e.getKey());
				if (ed != null) {
					foxEvent.setFlags(ed.getFlags());
				}
				
				if (node == null) {
					System.out.println("inEvent: " + e.getKey() + ", NODE == NULL!! - nodeId:" + e.getNodeId()
					        + " probably the event and the newNodeCreated event occurred at the same time?");
				} else {
					foxEvents.addInputEvent(foxEvent);
					logger.trace("INPUTEVENT RECEIVED: {}, values:{}, node:{}", e.getKey(), e.getValues(),
					        node.getName());
					node.updateInput(e.getKey(), e.getValues(), e.getTs());
					updateValues(node, e.getKey());
				}
			}
		}
		// Replaces the node's own descriptions, rebuilds the models if it is selected and posts
		// singleDescChanged.
		if (!c.getSingleNodeDescChanged().isEmpty()) {
			for (Changes.FoxSingleNodeDescChanged d : c.getSingleNodeDescChanged()) {
				FoxNode node = getFoxNodeById(d.getNodeId());
				if (node != null) {
					node.setInDescs(d.getInDescs());
					node.setOutDescs(d.getOutDescs());
					node.setPropDescs(d.getPropDescs());
					updateDescModel(node);
					eventBroker.post("singleDescChanged", node);
				} else {
					logger.error("node does not exist:{}", d.getNodeId());
				}
			}
		}

		// Resolves each added description's templates and replaces any stored description with the
		// same id. It collects id_version entries such as a_1.0.0,b_2.1.0 for one sendGetIcons
		// call after the loop.
		if (!c.getNodeDescAdded().isEmpty()) {
			StringBuffer sb = null;
			for (Changes.FoxNodeDescAdded d : c.getNodeDescAdded()) {
				FoxNodeDesc nd = d.getNodeDesc();

				if (nd.getTplIds() != null) {
					List<FoxTemplateDesc> tds = new ArrayList<FoxTemplateDesc>();
					for (String s : nd.getTplIds()) {
						FoxTemplateDesc td = getFoxDescs().getTemplate(s);
						if (td != null) {
							tds.add(td);
						}
					}
					nd.setTemplateDescs(tds);
				}

				for (FoxNodeDesc fnd : foxDescs.getFoxDespriptions()) {
					if (fnd.getId().equals(nd.getId())) {
						logger.warn("FOXDESC already exists: {}", fnd.getId());
						foxDescs.remove(fnd);
						break;
					}
				}

				foxDescs.add(nd);

				logger.debug("Fetch icon here for:{}, path:{}", nd.getId(), nd.getPath());

				if (sb == null) {
					sb = new StringBuffer();
				} else {
					sb.append(",");
				}
				sb.append(nd.getId());
				sb.append("_");
				sb.append(nd.getVersion());
			}
			if (sb != null) {
				sendGetIcons(sb.toString());
			}
		}

		// Removes the first stored description with that id; unknown ids are ignored.
		if (!c.getNodeDescRemoved().isEmpty()) {
			for (Changes.FoxNodeDescRemoved d : c.getNodeDescRemoved()) {
				for (FoxNodeDesc fnd : foxDescs.getFoxDespriptions()) {
					if (fnd.getId().equals(d.getNodeDescId())) {
						foxDescs.remove(fnd);
						break;
					}
				}
			}
		}

		if (!c.getTplDescChanged().isEmpty()) {
			logger.info("tplDesc Changed...");
			for (Changes.FoxTplDescChanged td : c.getTplDescChanged()) {
				// A change with all four parts null means the template was deleted.
				if (td.getEnums() == null && td.getInDescs() == null && td.getOutDescs() == null
						&& td.getPropDescs() == null) {
					FoxTemplateDesc tdToDel = foxDescs.getTemplateDesc(td.getTplId());
					if (tdToDel != null) {
						foxDescs.removeTemplate(tdToDel);
					}
					continue;
				}

				// An unknown template id creates a new template with empty strings in its second
				// and third fields; a known one has all four parts overwritten.
				FoxTemplateDesc tpl = foxDescs.getTemplateDesc(td.getTplId());
				if (tpl == null) {
					tpl = new FoxTemplateDesc(td.getTplId(), "", "", td.getEnums(), td.getInDescs(),
					        td.getOutDescs(), td.getPropDescs());
					foxDescs.addTemplate(tpl);
				} else {
					tpl.setEnums(td.getEnums());
					tpl.setInDescs(td.getInDescs());
					tpl.setOutDescs(td.getOutDescs());
					tpl.setPropDescs(td.getPropDescs());
				}
			}

		}

		// connections
		if (!c.getConnAdded().isEmpty()) {
			// Ids get their core suffixes before lookup, so they match the tree. Both nodes must
			// exist, or the connection is only logged.
			for (Changes.FoxConnAdded a : c.getConnAdded()) {
				FoxConnection fc = a.getFoxConn();

				int coreId = data.getCoreId();
				addCoreIdsToFoxConnection(fc, coreId);

				FoxNode srcNode = getFoxNodeById(fc.getSourceId());
				FoxNode tgtNode = getFoxNodeById(fc.getTargetId());
				if ((srcNode == null) || (tgtNode == null)) {
					logger.error("at least one node does not exist:{}",
					        new StringBuilder(String.valueOf(fc.getSourceId())).append(",").append(fc.getTargetId())
					                .toString());
				} else {
					tgtNode.addInConn(fc);
					srcNode.addOutConn(fc);
					updateConnections(fc, srcNode, tgtNode);
				}
			}
		}
		if (!c.getConnRemoved().isEmpty()) {
			// Suffixes are added so the ids match the tree. The connection is detached by id from
			// whichever ends exist, and the change is announced even when a node is missing.
			for (Changes.FoxConnRemoved r : c.getConnRemoved()) {
				FoxConnection fc = r.getFoxConn();

				int coreId = data.getCoreId();
				addCoreIdsToFoxConnection(fc, coreId);

				FoxNode srcNode = getFoxNodeById(fc.getSourceId());
				FoxNode tgtNode = getFoxNodeById(fc.getTargetId());
				if (srcNode != null){
					srcNode.removeOutConn(fc.getId());
				}
				
				if(tgtNode != null){
					tgtNode.removeInConn(fc.getId());
				}
				updateConnections(fc, srcNode, tgtNode);
				if ((tgtNode == null) || (srcNode == null)) {
					logger.error("at least one node does not exist:{}",
					        new StringBuilder(String.valueOf(fc.getSourceId())).append(",").append(fc.getTargetId())
					                .toString());
				}
			}
		}

		if (!c.getMsgEvents().isEmpty()) {
			for (Changes.FoxMsgEvent e : c.getMsgEvents()) {
				// Message changes are passed on by type; any other type is ignored.
				switch (e.getType()) {
				case Changes.TYPE_ADDED: // add
					getFoxMessages().msgAdded(e.getMessage());
					break;
				case Changes.TYPE_REMOVED: // remove
					getFoxMessages().msgRemoved(e.getMessage());
					break;
				case Changes.TYPE_CONFIRMED: // confirmed
					getFoxMessages().msgConfirmed(e.getMessage());
					break;
				default:
					break;
				}
			}
		}

		// configs changed
		if (!c.getConfigsChanged().isEmpty()) {
			// The changed list replaces the whole config list, not just the entries named in it.
			configs.setConfigs(c.getConfigsChanged());
		}

		if (!c.getBundleEvents().isEmpty()) {
			// Bundle changes are only reported to listeners by type; nothing is stored here.
			for (Changes.FoxBundleEvent e : c.getBundleEvents()) {
				BundleInfo bi = e.getBundleInfo();
				switch (e.getType()) {
				case Changes.TYPE_CHANGED: // changed
					System.out.println("-------------bundle changed:" + bi.getSymbolicName());
					eventBroker.post("bundleChanged", bi);
					break;
				case Changes.TYPE_ADDED: // added
					System.out.println("-------------bundle added:" + bi.getSymbolicName());
					eventBroker.post("bundleAdded", bi);
					break;
				case Changes.TYPE_REMOVED: // removed
					System.out.println("-------------bundle removed:" + bi.getSymbolicName());
					eventBroker.post("bundleRemoved", bi);
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Attaches each pending connection to its target once the target exists. The source side is
	 * not touched here, since setFoxConnections has already added it when the source was found.
	 */
	private void updateUnresolvedFoxConnections() {
		logger.debug("update unresolved foxconnections");

		List<FoxConnData> toRemove = new LinkedList<FoxConnData>();
		for (FoxConnData fcd : unresolvedFoxConns) {
			FoxNode src = getFoxNodeById(fcd.fc.getSourceId());
			FoxNode tgt = getFoxNodeById(fcd.fc.getTargetId());
			if (src == null) {
				logger.warn("sourceNode not found:{}", fcd.fc.getSourceId());
			}
			if (tgt == null) {
				logger.warn("targetNode still not found:{}, coreId:{}", fcd.fc.getTargetId(), fcd.fc.getTargetHost());
			}

			if (tgt != null) {
				tgt.addInConn(fcd.fc);
				logger.info("connection resolved: source: {}, target: {}, coreId: {}", fcd.fc.getSourceId(), fcd.fc.getTargetId(), fcd.fc.getTargetHost());
				toRemove.add(fcd);
			}
		}

		// Removal happens after the loop, because removing from the list inside the for-each loop
		// over it would throw a ConcurrentModificationException.
		for (FoxConnData fcd : toRemove) {
			unresolvedFoxConns.remove(fcd);
		}
		logger.debug("unresolvedFoxConns size={}", unresolvedFoxConns.size());
	}

	/**
	 * Adds core suffixes to a connection's node ids so they match the ids in the tree. For core 2
	 * a source "n5" becomes "n5@2" and the source host becomes "2". On core 0 a target "n7" with
	 * target host "3" becomes "n7@3". On core 2 a target "n7" with no target host or target host
	 * "2" becomes "n7@2". Every call appends again, so call it only once per connection object.
	 */
	private void addCoreIdsToFoxConnection(FoxConnection fc, int coreId) {
		if (coreId > 0) { // ids of the local core (id 0) stay unchanged
			String sourceId = new StringBuilder(String.valueOf(fc.getSourceId())).append("@").append(coreId)
			        .toString();
			fc.setSourceId(sourceId);
			fc.setSourceHost("" + coreId);
		}
		// On core 0 a connection with a null target host keeps its target id. On core 2 a target
		// with host 3 also stays unchanged, since neither branch applies.
		if (fc.getTargetId() != null) {
			String tCoreId = fc.getTargetHost();
			if (coreId == 0 && tCoreId != null) {
				String targetId = new StringBuilder(String.valueOf(fc.getTargetId())).append("@").append(tCoreId)
				        .toString();
				fc.setTargetId(targetId);
			} else if (coreId > 0 && (tCoreId == null || tCoreId.equals(String.valueOf(coreId)))) {
				String targetId = new StringBuilder(String.valueOf(fc.getTargetId())).append("@").append(coreId)
				        .toString();
				fc.setTargetId(targetId);
			}
		}
	}

	/**
	 * Core 0 counts as connected even when no login data exists; other cores need an entry in the
	 * login map.
	 */
	public boolean isCoreConnected(int coreId) {
		if (coreId == 0) {
			return true;
		}
		if (loginData.get(coreId) != null)
			return true;
		return false;
	}

	/**
	 * n5@2 gives 2. An id without @, or with a suffix that is not a number, gives 0.
	 */
	public int getCoreId(String nodeId) {
		if (nodeId.contains("@")) {
			String[] sp = nodeId.split("@");
			try {
				return Integer.parseInt(sp[1]);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public void revealFoxNodeInTree(String nodeId) {
		if (eventBroker != null) {
			eventBroker.post("revealFoxNode", nodeId);
		}
	}

	/**
	 * Unpacks a zip of icons and sets each image on the description whose id matches the entry
	 * name. It then advances the login status when still logging in.
	 */
	@Inject
	@Optional
	private void recvIcons(@UIEventTopic("icons") byte[] bytes) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			ZipInputStream zip = new ZipInputStream(bais);
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				logger.debug("zipentry:{}, size:{}, isDir:{}", entry.getName(), entry.getSize(), entry.isDirectory());

				String[] id_vers = entry.getName().split("/");
				// The second path segment carries the id, and the version follows the last
				// underscore, so ids may contain underscores. For example, x/a_b_2 gives the
				// identifier a_b.
				int lastUnderscore = id_vers[1].lastIndexOf("_");
				final String identifier = id_vers[1].substring(0, lastUnderscore);

				ByteArrayOutputStream stream = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				int len;
				// Reads the current entry to its end in 1 KB chunks before decoding, since SWT
				// decodes the image from one complete stream.
				while ((len = zip.read(buf)) > -1)
					stream.write(buf, 0, len);

				final Image img = new Image(null, new ByteArrayInputStream(stream.toByteArray()));

				for (FoxNodeDesc fd : foxDescs.getFoxDespriptions()) {
					if (fd.getId().equals(identifier)) {
						fd.setIcon(img);

						logger.debug("image set to:{}, len:{}, {}x{}", identifier, stream.size(),
						        img.getImageData().height, img.getImageData().width);

						break;
					}
				}

				stream.close();
			}
			zip.close();
			bais.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		// The status text moves on only while core 0 is not yet marked logged in. Icons arriving
		// later through sendGetIcons leave the status line alone.
		if (this.getLoginData() != null && !this.getLoginData().isLoggedIn()) {
			setLoginStatus(Loc.get("logging_in_load_conf"));
		}
	}

	
	/**
	 * True when any ancestor of the node, not the node itself, has the given id. The walk follows
	 * parent links up to a node without a parent.
	 */
	public boolean isChildOfDeletedNode(String deleteId, FoxNode node) {
		if (node==null || node.getParent() == null) return false;
		if (node.getParent().getId().equals(deleteId)) {
			return true;
		}
		return isChildOfDeletedNode(deleteId, node.getParent());
	}

	/**
	 * Returns the cached image for the URL, or fetches it synchronously and decodes the first
	 * frame. Any exception gives null, and failures are not cached.
	 */
	public Image getImageFromUrl(String url) {
		try {
			Image img = imgDB.get(url);
			if (img != null) return img;

			ContentResponse resp = clientImgLoader.newRequest(url).send();
			ByteArrayInputStream bais = new ByteArrayInputStream(resp.getContent());
			ImageLoader l = new ImageLoader();
			ImageData imgData[] = l.load(bais);
			if (imgData == null) return null;

			ImageData d = imgData[0];
			ImageDescriptor desc = ImageDescriptor.createFromImageData(d);
			img = desc.createImage();
			imgDB.put(url, img);
			return img;
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isOfflineMode() {
		return offlineMode;
	}

	public void setOfflineMode(boolean offlineMode) {
		this.offlineMode = offlineMode;
	}

	public FoxEvents getFoxEvents() {
		return foxEvents;
	}
	
	/**
	 * The new core reuses the client, URL base, session, user and password of core 0. A core that
	 * already has login data is not logged in again.
	 */
	public void multiCoreLogin(int coreId) {
		// The new core is logged in with core 0's client, URL base, session and credentials, so
		// core 0 must be logged in first.
		System.out.println("multiCoreLogin:" + coreId);
		LoginData ld = getLoginData(0); // get url info etc. from the local core...
		if (ld != null) {
			
			if (isMulticoreLoggedIn(coreId)) {
				logger.warn("Will not login to Multicore again (we are logged in already with coreId={}", coreId);
			} else {
				new LoginProcedure(ld.getClient(), coreId, ld.getUrlBase(), getBroker(), ld.getSessionId(), ld.getUser(), ld.getPwd());
			}
		} else {
			logger.error("Could not start multiCore connection as we are not logged in");
		}
	}


	/**
	 * True as soon as login data for the core is stored, which happens when its logindata event
	 * arrives.
	 */
	public boolean isMulticoreLoggedIn(int coreId) {
		LoginData alreadyLoggedIn = getLoginData(coreId);
		if (alreadyLoggedIn != null) {
			// we already logged in to this core
			return true;
		}
		return false;
	}

	/**
	 * Stops the core's login procedure (not the client it shares with core 0), drops its login
	 * data and takes its nodes out of the tree.
	 */
	public void multiCoreLogout(int coreId) {
		// The core must have both login data and a login procedure. Its nodes are then removed,
		// the whole remaining tree is resent on conf, and the object count is refreshed.
		loginData.remove(coreId).getLoginProcedure().cancelMe();
		foxConf.removeConfig(coreId);
		eventBroker.send("conf", foxConf.getConfig());
		updateHostAndObjectCount();
	}

	/**
	 * The answer arrives on the undoList topic and opens the undo dialog through recvUndoList.
	 */
	public void sendGetUndoList() {
		sendToolCmd("undo/cmd=list");
	}
	
	
	/**
	 * The dialog is opened non-blocking so the event handler returns at once.
	 */
	@Inject
	@Optional
	private void recvUndoList(@UIEventTopic("undoList") List<UndoEntry> undoEntries) {
		logger.info("undoEntries received: {}", undoEntries);
		UndoDlg undoDlg = new UndoDlg(Display.getDefault().getActiveShell(), this, undoEntries);
		undoDlg.setBlockOnOpen(false);
		undoDlg.open();
	}

	
	/**
	 * For example, entry 7 gives undo/id=7, sent to core 0.
	 */
	public void sendUndo(int curSelId) {
		sendToolCmd("undo/id=" +curSelId);
	}
	
}
