/*
 * Talks to a store server over Jetty's asynchronous HTTP client and turns each reply into an event
 * on an Eclipse IEventBroker, never returning results directly. The store is reached at login(),
 * which builds the client, fixes the base URL and sends credentials; each later send method puts
 * an action name and its arguments into the query string and then goes through sendRequest or
 * sendPostRequest. Replies arrive on a client thread in ResponseListener.onComplete, which reads
 * the request's own query parameters back to decide which process method parses the body. The
 * session id from a successful login, the base URL and the chosen repository ids are shared state
 * read by every later request.
 */
package com.cydalia.foxcfgr.bundles;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.Settings;
import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.editors.alexa.AlexaAccount;
import com.cydalia.foxcfgr.editors.backup.BackupAccount;
import com.cydalia.foxcfgr.editors.fitbit.FitbitAccount;
import com.cydalia.foxcfgr.scadaobject.ScadaObjectInfo;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.channels.AsynchronousCloseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.osgi.framework.Version;
import org.slf4j.LoggerFactory;

/**
 * Each caller action is split into a send method that only fires the request and a process method
 * that runs later when the reply arrives, so results reach callers only as broker events under
 * fixed topic names.
 */
public class StoreOnlineClient {
	
	/**
	 * The cast to the logback Logger is what allows the constructor to force this class's level to
	 * TRACE at runtime.
	 */
	private Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());	
	/**
	 * Stays null until login() runs; every send path calls methods on it, so login() must come
	 * before any other request.
	 */
	private HttpClient client = null;
	/**
	 * Set by login() to the given address plus "store/"; getURL prefixes it to every request.
	 */
	private String urlBase;
	private IEventBroker broker;
	/**
	 * Filled only by processLogin when the server returns valid login data; while null, getURL
	 * sends requests without a sessionId parameter.
	 */
	private StoreLoginData loginData = null;
	/**
	 * Repository ids sent with listbundles; defaults to just repository 1 until loadRepoIds or
	 * setReposIds changes it.
	 */
	private int[] reposIds = new int[] { 1 };
	
	
	/**
	 * When loginForLicServer is true the settings are not read and reposIds keeps its default of
	 * {1}.
	 */
	public StoreOnlineClient(IEventBroker broker, Settings set, boolean loginForLicServer) {
		logger.setLevel(Level.TRACE);
		this.broker = broker;
		if (!loginForLicServer) {
			loadRepoIds(set);
		}
	}

	/**
	 * Maps the three repository switches in the settings to ids 1, 2 and 3 in that fixed order.
	 */
	private void loadRepoIds(Settings set) {
		List<Integer> repoIdsList = new LinkedList<>();
		// getPropertyAsBoolean may give null for a missing key, which the checks below treat the
		// same as false.
		Boolean res = set.getPropertyAsBoolean("repos.stable");
		Boolean tes = set.getPropertyAsBoolean("repos.testing");
		Boolean dev = set.getPropertyAsBoolean("repos.developing");
		// For example stable=false, testing=true, developing=true yields the list [2, 3].
		if ((res != null) && (res.booleanValue())) {
			repoIdsList.add(1);
		}
		if ((tes != null) && (tes.booleanValue())) {
			repoIdsList.add(2);
		}
		if ((dev != null) && (dev.booleanValue())) {
			repoIdsList.add(3);
		}
		// Copies the boxed list into a primitive array, so the [2, 3] example becomes int[]{2, 3}.
		if (repoIdsList.size() > 0) {
			int[] reposIds = new int[repoIdsList.size()];
			for (int i=0; i < repoIdsList.size(); i++) {
				reposIds[i] = repoIdsList.get(i);
			}
			this.reposIds = reposIds;
		} else {
			// With no switch set the client falls back to the stable repository alone, so
			// listbundles always carries at least one repository id.
			this.reposIds = new int[] { 1 };
		}
	}
	
	public void login(String ip, String user, String pwd) {
		this.urlBase = ip+"store/";
		// With the branding flag set, the SSL factory is told to use HTTPS endpoint
		// identification, so the server certificate's host name is checked against the URL.
		if (Branding.USE_SSL_FOR_STORE) {
			SslContextFactory sslContextFactory = new SslContextFactory();
			sslContextFactory.setEndpointIdentificationAlgorithm("HTTPS");
			client = new HttpClient(sslContextFactory);
		} else {

			client = new HttpClient();
			
		}
		// A connect timeout of 2000 ms makes an unreachable server fail quickly through the
		// ConnectException branch in onComplete.
		client.setConnectTimeout(2000); // 2sec
		client.setIdleTimeout(20000); // 20sec
		client.setMaxConnectionsPerDestination(200);
		client.setMaxRequestsQueuedPerDestination(100);

		// If start() throws, the error is only printed and sendLogin still runs on the same client
		// object.
		try {
			client.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The login reply is handled asynchronously by processLogin, which stores the session used
		// by all later requests.
		sendLogin(user, pwd);

	}
	
	/**
	 * Builds "login&user=...&pwd=..." with both values URL-encoded in UTF-8, so characters such as
	 * '&' or '=' in a password do not split the query.
	 */
	private void sendLogin(String user, String pwd) {
		logger.debug("send Login");
		StringBuilder sb = new StringBuilder();
		sb.append("login&user=");
		
		try {
			// UTF-8 is always supported by the JVM, so the catch below is reached only in theory.
			sb.append(URLEncoder.encode(user, "UTF-8"));
			sb.append("&pwd=");
			sb.append(URLEncoder.encode(pwd, "UTF-8"));
			String req = sb.toString();
			sendRequest(req);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Produces for example "changerepos=2&ids=17"; the reply goes to processChangeRepos, which
	 * refreshes the bundle list afterwards.
	 */
	public void sendChangeRepos(int bundleId, int repos) {
		String req = "changerepos="+repos+"&ids="+bundleId;
		sendRequest(req);
	}
	
	/**
	 * Appends the repository ids as one comma-separated parameter: with reposIds {1, 3} the
	 * request is "listbundles&repos=1,3".
	 */
	public void sendListBundles() {
		logger.debug("send List bundles...");
		String req = "listbundles";
		// A null array set through setReposIds leaves the request as plain "listbundles"; an empty
		// array also adds nothing, because the loop body never runs.
		if (this.reposIds != null) {
			boolean first = true;
			for (int repoId : this.reposIds) {
				if (first) {
					first = false;
					req += "&repos=";
				} else {
					req += ",";
				}
				req += repoId;
			}
		}
		// The reply is parsed by processListBundles and posted under "listOnlineBundles".
		sendRequest(req);
	}
	
	/**
	 * The licenseId of 0 is logged as a public bundle; the id itself is sent unchanged as the
	 * license parameter.
	 */
	public void sendUploadBundle(String fileName, String repository, int licenseId, byte[] bundleBytes) {
		logger.debug("send upload bundle: {}, len="+bundleBytes.length+", repos="+repository+", public="+(licenseId==0), fileName);
		// Any repository name other than "stable" or "testing", including null, maps to id 3.
		int repos = 3;
		if ("stable".equals(repository)) {
			repos = 1;
		} else if ("testing".equals(repository)) {
			repos = 2;
		}
		// The file name is placed into the query string as given, while the bundle bytes travel as
		// the POST body.
		String req = "uploadbundle="+fileName+"&repos="+repos+"&license="+licenseId;
		sendPostRequest(req, bundleBytes);
		
	}

	/**
	 * The id is read back from the request parameters in onComplete and passed to
	 * processDownloadBundle together with the bytes.
	 */
	public void sendDownloadBundle(int idBundle) {
		logger.debug("send download bundle");
		String req = "downloadbundle="+idBundle;
		sendRequest(req);
		
	}

	/**
	 * Delegates to the multi-id form by turning the single id into its decimal string.
	 */
	public void sendDeleteBundle(int idBundle) {
		sendDeleteBundles(""+idBundle);
	}

	/**
	 * idBundles is inserted into the query as given, so the caller chooses the separator for
	 * several ids.
	 */
	public void sendDeleteBundles(String idBundles) {
		logger.debug("send delete bundles");
		String req = "deletebundles="+idBundles;
		sendRequest(req);
	}

	public void sendDeleteInstPkg(int idInstPkg) {
		String req = "deleteinstpkgs="+idInstPkg;
		sendRequest(req);
	}

	public void sendListInstPkgs() {
		String req = "listinstpkgs";
		sendRequest(req);
	}
	
	/**
	 * The package is sent as the JSON text returned by toJson, encoded with the platform default
	 * charset by getBytes().
	 */
	public void sendAddInstPkg(BundleInstPackage ip) {
		String req = "addinstpkg";
		sendPostRequest(req, ip.toJson().getBytes());
	}

	/**
	 * The core serial is appended without URL encoding; the reply is posted under "licenseUpdated"
	 * by processGetLicense.
	 */
	public void sendGetLicense(String coreSerial) {
		logger.debug("send getLicense, coreSerial={}", coreSerial);
		String req = "getLicense&coreSerial="+coreSerial;
		sendRequest(req);
	}

	/**
	 * Creating and updating a license both POST the same JSON form and differ only in the action
	 * name, which onComplete uses to choose the reply topic.
	 */
	public void sendGenerateLicense(LicenseData ld) {
		logger.debug("SEND generate License:{}", ld.toJson());
		sendPostRequest("createLicense", ld.toJson().getBytes());
	}

	public void sendEditLicense(LicenseData ld) {
		logger.debug("SEND update License:{}", ld.toJson());
		sendPostRequest("updateLicense", ld.toJson().getBytes());
	}

	public void sendListScada() {
		logger.debug("send listscada");
		String req = "listscada";
		sendRequest(req);
	}
	
	/**
	 * The file data is sent raw as the POST body, labelled text/plain like every other POST from
	 * this class.
	 */
	public void sendUploadScadaObject(byte[] fileData) {
		logger.debug("send upload ScadaObject: len={}", fileData.length);
		String req = "uploadscada";
		sendPostRequest(req, fileData);
	}

	public void sendDeleteScadaObject(int id) {
		logger.debug("send delete ScadaObject: id={}", id);
		String req = "deletescada&id="+id;
		sendRequest(req);
	}

	/**
	 * Preview and zip downloads share the "downloadscada" action; onComplete tells them apart by
	 * the "file" parameter, which both senders always set.
	 */
	public void sendGetScadaObjectImage(int id) {
		logger.debug("send get ScadaObject image (png): id={}", id);
		String req = "downloadscada&id="+id+"&file=preview";
		sendRequest(req);
	}

	public void sendGetDownloadScadaObject(int id) {
		logger.debug("send get ScadaObject object (zip): id={}", id);
		String req = "downloadscada&id="+id+"&file=zip";
		sendRequest(req);
	}

	/**
	 * All GET requests go through here; the session id is added by getURL and the URL is masked
	 * before being logged or printed.
	 */
	private void sendRequest(String req) {
		String url = getURL(req);
		String logUrl = maskUrl(url);
		logger.info("SEND GET:{}", logUrl);
		System.out.println("sendGET:"+logUrl);
		// Each request gets a fresh listener that buffers at most 64 * 1024 * 1024 = 67,108,864
		// bytes of response body.
		client.newRequest(url).send(new ResponseListener(64*1024*1024));
	}
	
	/**
	 * Mirrors sendRequest but sends the given bytes as the request body; the logged URL is masked
	 * in the same way.
	 */
	private void sendPostRequest(String req, byte[] bytes) {
		String url = getURL(req);
		logger.debug("SEND POST:{}", maskUrl(url));
		client.POST(url).content(new BytesContentProvider(bytes), "text/plain")
                       .send(new ResponseListener(64*1024*1024));
	
	}

	// hides password and session id values before the url is logged
	private String maskUrl(String url) {
		// Rewrites the value of any pwd or sessionId parameter up to the next '&':
		// "?sessionId=ab12&listscada" becomes "?sessionId=***&listscada"; other parameters such as
		// user stay readable.
		return url.replaceAll("([?&](?:pwd|sessionId)=)[^&]*", "$1***");
	}

	private String getURL(String req) {
		StringBuffer url = new StringBuffer();
		url.append(urlBase);
		url.append("?");
		// The session id is read at call time, so requests sent after processLogin stores
		// loginData carry it and earlier ones do not.
		if (loginData != null) {
			url.append("sessionId=");
			url.append(loginData.getSessionId());
			url.append("&");
		}
		// The request text goes in after the session id, so its first parameter is the action name
		// that onComplete checks for.
		url.append(req);
		return url.toString();
	}
	
	/**
	 * An inner class, so it can reach the enclosing client's logger and process methods from the
	 * HTTP client's callback thread.
	 */
	class ResponseListener extends BufferingResponseListener {
		/**
		 * maxLen caps the buffered body size; a larger response makes the exchange fail instead of
		 * delivering a partial body.
		 */
		public ResponseListener(int maxLen) {
			super(maxLen);
		}
		
		/**
		 * Runs once per exchange after both request and response are done, successful or not.
		 */
		@Override
		public void onComplete(Result result) {
			// The path is used only for the debug log line below.
			String uri = result.getRequest().getPath();
			logger.debug("uri:"+uri+", "+result.getResponse().getRequest()+", "+result.getResponse());
			// A non-failed result is not checked for HTTP status, so the body of an error page is
			// passed to the matching process method as well.
			if (!result.isFailed()) {
				byte[] recvBytes = getContent();

				// The parameters come from the query string built by getURL, so the action name
				// chosen by the send method is present here as a key.
				Fields fields = result.getRequest().getParams();
				// The checks run in order and the first matching action key wins, so a request
				// never reaches more than one process method.
				if (fields.get("login") != null) {
					processLogin(recvBytes);
				} else if (fields.get("listbundles") != null) {
					processListBundles(recvBytes);
				} else if (fields.get("downloadbundle") != null) {
					int id = fields.get("downloadbundle").getValueAsInt();
					processDownloadBundle(recvBytes, id);
				} else if (fields.get("uploadbundle") != null) {
					processUploadBundle(recvBytes);
				} else if (fields.get("deletebundles") != null) {
					processDeleteBundles(recvBytes);
				} else if (fields.get("changerepos") != null) {
					processChangeRepos(recvBytes);
				} else if (fields.get("listinstpkgs") != null) {
					processListInstPkgs(recvBytes);

				} else if (fields.get("deleteinstpkgs") != null) {
					processDeleteInstPkgs(recvBytes);

				} else if (fields.get("addinstpkg") != null) {
					processAddInstPkg(recvBytes);

				} else if (fields.get("getLicense") != null) {
					processGetLicense(recvBytes);

				} else if (fields.get("createLicense") != null) {
					processCreateLicense(recvBytes);

				} else if (fields.get("updateLicense") != null) {
					processEditLicense(recvBytes);
				} else if (fields.get("listscada") != null) {
					processListScada(recvBytes);
				} else if (fields.get("uploadscada") != null) {
					processUploadScadaObj(recvBytes);
				} else if (fields.get("deletescada") != null) {
					processDeleteScadaObj(recvBytes);
				} else if (fields.get("downloadscada") != null) {
					// Anything other than "preview" is treated as the zip download.
					String type = fields.get("file").getValue();
					if ("preview".equals(type)) {
						processReceivedImage(recvBytes);
					} else {
						processReceivedScadaObject(recvBytes);
					}
				} else if (fields.get("isBackupUserAvailable") != null) {
					processIsBackupUserAvailable(recvBytes);
				} else if (fields.get("createBackupAccount") != null) {
					processCreateBackupAccount(recvBytes);
				} else if (fields.get("updateBackupAccount") != null) {
					processUpdateBackupAccount(recvBytes);
				} else if (fields.get("deleteBackupAccount") != null) {
					processDeleteBackupAccount(recvBytes);
				} else if (fields.get("listBackupAccounts") != null) {
					processListBackupAccounts(recvBytes);
				} else if (fields.get("isAlexaUserAvailable") != null) {
					processIsAlexaUserAvailable(recvBytes);
				} else if (fields.get("createAlexaAccount") != null) {
					processCreateAlexaAccount(recvBytes);
				} else if (fields.get("updateAlexaAccount") != null) {
					processUpdateAlexaAccount(recvBytes);
				} else if (fields.get("deleteAlexaAccount") != null) {
					processDeleteAlexaAccount(recvBytes);
				} else if (fields.get("listAlexaAccounts") != null) {
					processListAlexaAccounts(recvBytes);
				} else if (fields.get("isFitbitUserAvailable") != null) {
					processIsFitbitUserAvailable(recvBytes);
				} else if (fields.get("createFitbitAccount") != null) {
					processCreateFitbitAccount(recvBytes);
				} else if (fields.get("updateFitbitAccount") != null) {
					processUpdateFitbitAccount(recvBytes);
				} else if (fields.get("deleteFitbitAccount") != null) {
					processDeleteFitbitAccount(recvBytes);
				} else if (fields.get("listFitbitAccounts") != null) {
					processListFitbitAccounts(recvBytes);
				}
			} else if (result.getRequestFailure() == null) {
				// A failed result with no request failure but no response failure either posts
				// nothing.
				if (result.getResponseFailure() != null) {
					Throwable t = result.getResponseFailure();
					// An asynchronous close is ignored without any event.
					if (t instanceof AsynchronousCloseException) {
						// do nothing
					} else if (t instanceof EOFException) {
						// Both EOF and any other response failure end in the same "connection
						// failed" event through connectionException.
						connectionException();
					} else {
						logger.warn("unhandled cause: {}", t);
						connectionException();
					}
				}
			} else {
				// Only a ConnectException on the request side is reported; other request failures
				// are dropped without an event.
				Throwable t = result.getRequestFailure();
				if (t instanceof ConnectException) {
					logger.debug("Exception: {}", t.getMessage());
					connectionFailed();
				}
			}
		}
	}
	
	
	
	/**
	 * Posts to "storeLoginData" either the parsed StoreLoginData on success or a String error
	 * message (possibly null) on failure, so subscribers must check the payload type.
	 */
	private void processLogin(byte[] bytes) {
		logger.debug("LoginData received:{}", new String(bytes));
		// A null result here means the body is not valid login data, and the body is then read as
		// a generic JSON response instead.
		StoreLoginData ld = StoreLoginData.readLoginDataFromJson(bytes);
		if (ld != null) {
			logger.debug("logged in as {} / {}", ld.getFirstname()+" "+ld.getSurename(), ld.getCompany());
			logger.debug("Rights="+ld.getRights());
			// Storing loginData here is what makes getURL add the session id to every later
			// request.
			loginData = ld;
			broker.post("storeLoginData", ld);
		} else {
			JsonResponse jr = JsonResponse.fromBytes(bytes);
			String errMsg = null;
			if (jr != null) {
				errMsg = jr.getMessage();
			}
			logger.warn("Could not login, msg:"+errMsg);
			broker.post("storeLoginData", errMsg);
		}
	}

	/**
	 * Expects a JSON array of flat objects and builds one OnlineBundleInfo per object, setting
	 * only the fields it recognises.
	 */
	private void processListBundles(byte[] bytes) {
		logger.debug("ListBundles received:, len:{}", bytes.length);
		List<OnlineBundleInfo> bundles = new ArrayList<OnlineBundleInfo>();
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(bytes);
			
			// The first token read is the array's opening bracket; each outer pass then reads one
			// object's opening brace.
			jp.nextToken();
			// Each outer pass adds the new info to the list before filling it, so an object that
			// fails halfway still appears in the result.
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				OnlineBundleInfo bi = new OnlineBundleInfo();
				bundles.add(bi);
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String field = jp.getCurrentName();
					// Moves from the field name to its value, so the getValueAs calls below read
					// the value and not the name.
					jp.nextToken();
					if ("name".equals(field)) {
						bi.setName(jp.getValueAsString());
					} else if ("symbolicName".equals(field)) {
						bi.setSymbolicName(jp.getValueAsString());
					} else if ("version".equals(field)) {
						// A version string that Version cannot parse leaves that bundle's version
						// unset but keeps the rest of the bundle.
						try {
							bi.setVersion(new Version(jp.getValueAsString()));
						} catch (Exception e) {
							System.out.println("error version");
						}
					} else if ("vendor".equals(field)) {
						bi.setVendor(jp.getValueAsString());
					} else if ("lastModified".equals(field)) {
						bi.setLastModified(jp.getValueAsLong());
					} else if ("fileSize".equals(field)) {
						bi.setFileSize(jp.getValueAsLong());
					} else if ("fileDate".equals(field)) {
						bi.setFileDate(jp.getValueAsLong());
					} else if ("id".equals(field)) {
						bi.setId(jp.getValueAsInt());
					} else if ("repos".equals(field)) {
						bi.setRepos(jp.getValueAsInt());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The list is posted even after a parse error, holding whatever was read before the
		// exception.
		broker.post("listOnlineBundles", bundles);
	}

	private void processDownloadBundle(byte[] bytes, int idBundle) {
		logger.debug("Download bundle received:, len:{}", bytes.length);
		
		
		// The bundle id comes from the request parameters, not from the body, because the body is
		// the raw bundle data.
		broker.post("downloadOnlineBundle", new BundleDownloadInfo(idBundle, bytes));
	}

	/**
	 * Posts the parsed server response and then sends a new listbundles request, so subscribers
	 * also get an updated "listOnlineBundles" event.
	 */
	private void processUploadBundle(byte[] bytes) {
		logger.debug("Response:{}", new String(bytes));
		StoreServerResponse r = StoreServerResponse.fromJson(bytes);
		broker.post("bundleUploaded", r);
		// The refresh uses the current reposIds, so the new list reflects the repositories
		// selected at that moment.
		sendListBundles();
	}

	private void processDeleteBundles(byte[] bytes) {
		logger.debug("Response:{}", new String(bytes));
		StoreServerResponse r = StoreServerResponse.fromJson(bytes);
		broker.post("bundleDeleted", r);
		sendListBundles();
	}

	private void processChangeRepos(byte[] bytes) {
		logger.debug("Response:{}", new String(bytes));
		StoreServerResponse r = StoreServerResponse.fromJson(bytes);
		broker.post("bundleReposChanged", r);
		sendListBundles();
	}

	/**
	 * Get and edit both post to "licenseUpdated"; only create uses "licenseCreated".
	 */
	private void processGetLicense(byte[] bytes) {
		logger.debug("Encryped license received (get):, len:{}", bytes.length);
		broker.post("licenseUpdated", parseLicense(bytes));
	}

	private void processCreateLicense(byte[] bytes) {
		logger.debug("Encryped license received (create):, len:{}", bytes.length);
		broker.post("licenseCreated", parseLicense(bytes));
	}

	private void processEditLicense(byte[] bytes) {
		logger.debug("Encryped license received (edit):, len:{}", bytes.length);
		broker.post("licenseUpdated", parseLicense(bytes));
	}

	/**
	 * Scans one top-level JSON object and returns the value of its "license" field, or null if the
	 * object has none, contains an "error" field after it, or fails to parse.
	 */
	private String parseLicense(byte[] data) {
		logger.debug("parseEncrypedLicense:" + new String(data));
		JsonFactory factory = new JsonFactory();
		String lic = null;
		try {
			JsonParser jp = factory.createParser(data);
			
			jp.nextToken();
			// No nextToken follows the name read, so each field is met twice, first on its name
			// token and then on its value token, and both report the same current name.
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String field = jp.getCurrentName();
				if ("error".equals(field)) {
					lic = null;
				} else if ("license".equals(field)) {
					// On the value token getValueAsString returns the license text, and since that
					// token comes after the name token its reading is the one kept.
					lic = jp.getValueAsString();
				}
			}
			// The parser is closed only on the normal path; an exception skips this line.
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lic;
	}




	/**
	 * Same array-of-objects walk as processListBundles, filling ScadaObjectInfo instead, with
	 * "desc" and "type" fields in place of the repository data.
	 */
	private void processListScada(byte[] recvBytes) {
		List<ScadaObjectInfo> scadaObjects = new ArrayList<ScadaObjectInfo>();
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(recvBytes);
			
			// Consumes the array's opening bracket so the loop below starts at the first object.
			jp.nextToken();
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				ScadaObjectInfo soi = new ScadaObjectInfo();
				scadaObjects.add(soi);
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String field = jp.getCurrentName();
					jp.nextToken();
					if ("name".equals(field)) {
						soi.setName(jp.getValueAsString());
					} else if ("symbolicName".equals(field)) {
						soi.setSymbolicName(jp.getValueAsString());
					} else if ("version".equals(field)) {
						try {
							soi.setVersion(new Version(jp.getValueAsString()));
						} catch (Exception e) {
							System.out.println("error version");
						}
					} else if ("vendor".equals(field)) {
						soi.setVendor(jp.getValueAsString());
					} else if ("id".equals(field)) {
						soi.setId(jp.getValueAsInt());
					} else if ("desc".equals(field)) {
						soi.setDesc(jp.getValueAsString());
					} else if ("fileSize".equals(field)) {
						soi.setFileSize(jp.getValueAsLong());
					} else if ("fileDate".equals(field)) {
						soi.setFileDate(jp.getValueAsLong());
					} else if ("type".equals(field)) {
						soi.setType(jp.getValueAsString());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		broker.post("listScadaObjects", scadaObjects);
		
	}

	/**
	 * Upload and delete replies are passed on as JsonResponse objects without checking their
	 * content.
	 */
	private void processUploadScadaObj(byte[] recvBytes) {
		JsonResponse sr = JsonResponse.fromBytes(recvBytes);
		broker.post("scadaObjectUploaded", sr);
	}
	
	private void processDeleteScadaObj(byte[] recvBytes) {
		JsonResponse sr = JsonResponse.fromBytes(recvBytes);
		broker.post("scadaObjectDeleted", sr);
	}


	/**
	 * An empty or missing image body posts nothing, so a subscriber waiting for "scadaObjectImage"
	 * hears nothing in that case.
	 */
	private void processReceivedImage(byte[] recvBytes) {
		// The bytes are wrapped in a ByteArrayInputStream so subscribers can read the image as a
		// stream.
		if ((recvBytes != null) && (recvBytes.length > 0)) {
			broker.post("scadaObjectImage", new ByteArrayInputStream(recvBytes));
		}
	}
	
	/**
	 * The zip bytes are posted unchanged.
	 */
	private void processReceivedScadaObject(byte[] recvBytes) {
		broker.post("downloadScadaObject", recvBytes);
	}


	/**
	 * The reply is a single JSON object describing the stored package, which is read into a new
	 * BundleInstPackage and posted under "installPkgAdded".
	 */
	private void processAddInstPkg(byte[] recvBytes) {
		String res = new String(recvBytes);
		BundleInstPackage bip = new BundleInstPackage();
		
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(recvBytes);
			
			jp.nextToken();
			// The loop ends at the first END_OBJECT; nested arrays are finished by their own inner
			// loop, so their closing brackets do not stop it.
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String field = jp.getCurrentName();
				jp.nextToken();
				
				if (field.equals("id")) {
					bip.setId(jp.getValueAsInt());
				} else if (field.equals("name")) {
					bip.setName(jp.getValueAsString());
				} else if (field.equals("isGroup")) {
					bip.setGroup(jp.getValueAsInt() > 0);
				} else if (field.equals("bundleIds")) {
					// After the field name, nextToken has already moved onto the array's opening
					// bracket, so each pass of the inner loop reads one element.
					List<String> bundleIds = new LinkedList<>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						bundleIds.add(jp.getValueAsString());
					}
					bip.setBundleIds(bundleIds);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The package is posted even if parsing failed, possibly with only some fields set.
		broker.post("installPkgAdded", bip);
		System.out.println("addInstPkg done:"+res);
	}


	/**
	 * Reads an array of objects and collects only their "id" values, so the posted list holds the
	 * ids the server reports as removed.
	 */
	private void processDeleteInstPkgs(byte[] recvBytes) {
		String res = new String(recvBytes);
		List<Integer> ids = new LinkedList<>();
		JsonFactory jf = new JsonFactory();
		try {
			JsonParser jp = jf.createParser(recvBytes);
			jp.nextToken();
			// A reply of "[]" ends the outer loop at once and posts an empty id list.
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String field = jp.getCurrentName();
					jp.nextToken();
					
					if (field.equals("id")) {
						ids.add(jp.getValueAsInt());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A partial id list is posted if parsing fails midway.
		broker.post("installPkgRemoved", ids);
		System.out.println("deleteInstPkgs done:"+res);
	}


	/**
	 * Parses the same package object format as processAddInstPkg, but for each element of a
	 * top-level array.
	 */
	private void processListInstPkgs(byte[] recvBytes) {
		String recv = new String(recvBytes);
		logger.debug("ListInstPkgs received:{}", recv);
		
		List<BundleInstPackage> pgks = new ArrayList<BundleInstPackage>();
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(recvBytes);
			// The opening array token is consumed first so every outer pass starts on an object.
			jp.nextToken();
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				
				BundleInstPackage bip = new BundleInstPackage();
				pgks.add(bip);
				
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					
					String field = jp.getCurrentName();
					jp.nextToken();
					
					if (field.equals("id")) {
						bip.setId(jp.getValueAsInt());
					} else if (field.equals("name")) {
						bip.setName(jp.getValueAsString());
					} else if (field.equals("isGroup")) {
						// The server's numeric flag becomes true for any value above 0.
						bip.setGroup(jp.getValueAsInt() > 0);
					} else if (field.equals("bundleIds")) {
						List<String> bundleIds = new LinkedList<>();
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							bundleIds.add(jp.getValueAsString());
						}
						bip.setBundleIds(bundleIds);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		broker.post("listInstPkgs", pgks);
	}
	
	
	/**
	 * Posts to "storeConnectionFailed" with its own text; the log line shows the client's idle
	 * timeout, which requires login() to have created the client.
	 */
	public void sessionExpired() {
		logger.info("Session expired:" + client.getIdleTimeout());
		broker.post("storeConnectionFailed", "session expired");
		
	}

	/**
	 * Called from onComplete for a ConnectException; posts on the same topic as sessionExpired but
	 * with the text "connection failed".
	 */
	public void connectionFailed() {
		logger.info("connection failed:" + client.getIdleTimeout());
		broker.post("storeConnectionFailed", "connection failed");
	}

	/**
	 * Used for response-side failures; the event text is the same as connectionFailed, so
	 * subscribers cannot tell the two apart.
	 */
	public void connectionException() {
		logger.info("connection exception:" + client.getIdleTimeout());
		broker.post("storeConnectionFailed", "connection failed");
	}



	/**
	 * Returns the stored array itself, so changing its elements changes the next listbundles
	 * request.
	 */
	public int[] getReposIds() {
		return reposIds;
	}

	/**
	 * The array is stored as given; a null array makes sendListBundles omit the repos parameter.
	 */
	public void setReposIds(int[] reposIds) {
		this.reposIds = reposIds;
	}

	/**
	 * Null until a successful login reply has been processed.
	 */
	public StoreLoginData getStoreLoginData() {
		return loginData;
	}	
	
	
	
	
	/**
	 * Backup
	 */
	public void sendIsBackupLoginNameAvailable(String loginName) {
		// The login name and the branded backup server URL are both URL-encoded before joining the
		// query.
		logger.info("sendIsBackupLoginNameAvailable: {}", loginName);
		try {
			// The reply is parsed by processIsBackupUserAvailable and posted as a Boolean on
			// "backupUserAvailable".
			String req = "isBackupUserAvailable&loginname="+URLEncoder.encode(loginName, "UTF-8");
			req += "&backupServerUrl="+URLEncoder.encode(Branding.BACKUP_SERVER_URL, "UTF-8");
			sendRequest(req);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The account data goes as a JSON POST body while the backup server URL rides in the query
	 * string.
	 */
	public void sendCreateBackupAccount(BackupAccount backupAccount) {
		logger.debug("sendCreateBackupAccount...");
		String req = "createBackupAccount";
		try {
			// If encoding failed the request would still be sent, just without the backup server
			// URL.
			req += "&backupServerUrl="+URLEncoder.encode(Branding.BACKUP_SERVER_URL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// A null JSON result stops the request entirely and only logs an error, so no reply event
		// follows.
		String json = backupAccount.toJson();
		if (json != null) {
			sendPostRequest(req, json.getBytes());
		} else {
			logger.error("Invalid BackupAccountData!");
		}
	}
	
	public void sendUpdateBackupAccount(BackupAccount backupAccount) {
		logger.debug("sendUpdateBackupAccount...");
		String req = "updateBackupAccount";
		try {
			req += "&backupServerUrl="+URLEncoder.encode(Branding.BACKUP_SERVER_URL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String json = backupAccount.toJson();
		if (json != null) {
			sendPostRequest(req, json.getBytes());
		} else {
			logger.error("Invalid BackupAccountData!");
		}
	}

	/**
	 * Delete and list requests carry the account id and server URL in the query and use GET.
	 */
	public void sendDeleteBackupAccount(int id) {
		logger.debug("sendDeleteBackupAccount...");
		String req = "deleteBackupAccount&id="+id;
		try {
			req += "&backupServerUrl="+URLEncoder.encode(Branding.BACKUP_SERVER_URL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sendRequest(req);
	}
	
	/**
	 * The reply is parsed by processListBackupAccounts.
	 */
	public void sendListBackupAccounts() {
		logger.debug("sendListBackupAccounts...");
		String req = "listBackupAccounts";
		try {
			req += "&backupServerUrl="+URLEncoder.encode(Branding.BACKUP_SERVER_URL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sendRequest(req);
	}

	/**
	 * Always posts a list on "listBackupAccounts"; if the body parses as a JsonResponse the
	 * message is only logged and the list stays empty.
	 */
	private void processListBackupAccounts(byte[] recvBytes) {
		logger.info("List BackupAccounts received, len:{}", recvBytes.length);
		
		List<BackupAccount> accounts = new LinkedList<BackupAccount>();
		
		// A non-null JsonResponse is taken as an error reply, while a JSON array of accounts is
		// expected to give null here.
		JsonResponse sr = JsonResponse.fromBytes(recvBytes);
		if (sr != null) {
			logger.error("msg:"+sr.getMessage());
		} else {
			// Account objects are read with the same nested token walk used for bundle lists.
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(recvBytes);
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					BackupAccount e = new BackupAccount();
					accounts.add(e);
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String field = jp.getCurrentName();
						jp.nextToken();
						if ("id".equals(field)) {
							e.setId(jp.getValueAsInt());
						} else if ("login".equals(field)) {
							e.setLoginName(jp.getValueAsString());
						} else if ("password".equals(field)) {
							e.setPassword(jp.getValueAsString());
						} else if ("description".equals(field)) {
							e.setDescription(jp.getValueAsString());
						} else if ("numControllers".equals(field)) {
							e.setNumControllers(jp.getValueAsInt());
						} else if ("coreSerials".equals(field)) {
							// The "coreSerials" value is a nested string array read element by
							// element until its closing bracket.
							List<String> coreSerials = new LinkedList<String>();
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								String s = jp.getValueAsString();
								coreSerials.add(s);
							}
							e.setCoreSerials(coreSerials);
						} else if ("creationTs".equals(field)){
							e.setCreationTs(jp.getValueAsLong());
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Subscribers get an empty list both for an error reply and for an account array with no
		// elements.
		broker.post("listBackupAccounts", accounts);
	}

	
	/**
	 * Create, update and delete replies are each wrapped as a JsonResponse and posted without
	 * checking whether the server reported success.
	 */
	private void processDeleteBackupAccount(byte[] recvBytes) {
		String recv = new String(recvBytes);
		logger.debug("BackupAccount deleted:{}", recv);
		JsonResponse jr = JsonResponse.fromBytes(recvBytes);
		broker.post("backupAccountDeleted", jr);
	}

	private void processUpdateBackupAccount(byte[] recvBytes) {
		String recv = new String(recvBytes);
		logger.debug("UpdateBackupAccount received:{}", recv);
		JsonResponse jr = JsonResponse.fromBytes(recvBytes);
		broker.post("backupAccountUpdated", jr);
	}

	private void processCreateBackupAccount(byte[] recvBytes) {
		String recv = new String(recvBytes);
		logger.debug("CreateBackupAccount received:{}", recv);
		JsonResponse jr = JsonResponse.fromBytes(recvBytes);
		broker.post("backupAccountCreated", jr);
	}
	
	/**
	 * Reads a single object and looks only at its "available" field.
	 */
	private void processIsBackupUserAvailable(byte[] recvBytes) {
		String recv = new String(recvBytes);
		logger.info("IsBackupUserAvailable received:{}", recv);
	
		// Stays false when the field is missing or parsing fails, so a malformed reply reads as
		// "not available".
		boolean available = false;
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(recvBytes);
			jp.nextToken();
			// Every field's value is stepped over, so fields before or after "available" do not
			// affect the result.
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String field = jp.getCurrentName();
				jp.nextToken();
				if (field.equals("available")) {
					available = jp.getValueAsBoolean();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The boolean is boxed and posted as the event payload.
		broker.post("backupUserAvailable", available);
	}

	
	
	
	/**
	 * Alexa
	 */
	public void sendIsAlexaLoginNameAvailable(String loginName) {
		// Builds the same query shape as the backup check, but with the Alexa server URL
		// parameter.
		logger.info("sendIsAlexaLoginNameAvailable, loginName={}", loginName);
		try {
			String req = "isAlexaUserAvailable&loginname="+URLEncoder.encode(loginName, "UTF-8");
			req += "&alexaServerUrl="+URLEncoder.encode(Branding.ALEXA_SERVER_URL, "UTF-8");
			sendRequest(req);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow as sendCreateBackupAccount, with the Alexa action name and server URL.
	 */
	public void sendCreateAlexaAccount(AlexaAccount alexaAccount) {
		logger.debug("sendCreateAlexaAccount...");
		String req = "createAlexaAccount";
		try {
			req += "&alexaServerUrl="+URLEncoder.encode(Branding.ALEXA_SERVER_URL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String json = alexaAccount.toJson();
		if (json != null) {
			sendPostRequest(req, json.getBytes());
		} else {
			logger.error("Invalid AlexaAccountData!");
		}
	}
	
	/**
	 * The description is also printed to standard output before the request is built.
	 */
	public void sendUpdateAlexaAccount(AlexaAccount alexaAccount) {
		System.out.println("UPDATE DESC = "+alexaAccount.getDescription());
		logger.debug("sendUpdateAlexaAccount...");
		String req = "updateAlexaAccount";
		try {
			req += "&alexaServerUrl="+URLEncoder.encode(Branding.ALEXA_SERVER_URL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String json = alexaAccount.toJson();
		if (json != null) {
			sendPostRequest(req, json.getBytes());
		} else {
			logger.error("Invalid AlexaAccountData!");
		}
	}

	/**
	 * The id and Alexa server URL go in the query of a GET request.
	 */
	public void sendDeleteAlexaAccount(int id) {
		logger.debug("sendDeleteAlexaAccount...");
		String req = "deleteAlexaAccount&id="+id;
		try {
			req += "&alexaServerUrl="+URLEncoder.encode(Branding.ALEXA_SERVER_URL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sendRequest(req);
	}
	
	/**
	 * The reply is parsed by processListAlexaAccounts.
	 */
	public void sendListAlexaAccounts() {
		logger.debug("sendListAlexaAccounts...");
		String req = "listAlexaAccounts";
		try {
			req += "&alexaServerUrl="+URLEncoder.encode(Branding.ALEXA_SERVER_URL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sendRequest(req);
	}

	/**
	 * Unlike the backup variant, an error reply posts the JsonResponse on "listAlexaAccounts" and
	 * then posts an empty list on the same topic, so subscribers see two events.
	 */
	private void processListAlexaAccounts(byte[] recvBytes) {
		logger.info("List AlexaAccounts received, len:{}", recvBytes.length);
		
		List<AlexaAccount> accounts = new LinkedList<AlexaAccount>();
		
		// A body that parses as a JsonResponse is treated as an error message instead of an
		// account array.
		JsonResponse sr = JsonResponse.fromBytes(recvBytes);
		if (sr != null) {
			logger.warn("msg:"+sr.getMessage());
			// The JsonResponse goes out first; the empty list follows from the last line of this
			// method.
			broker.post("listAlexaAccounts", sr);
		} else {
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(recvBytes);
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					AlexaAccount e = new AlexaAccount();
					accounts.add(e);
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String field = jp.getCurrentName();
						jp.nextToken();
						if ("id".equals(field)) {
							e.setId(jp.getValueAsInt());
						} else if ("login".equals(field)) {
							e.setLoginName(jp.getValueAsString());
						} else if ("password".equals(field)) {
							e.setPassword(jp.getValueAsString());
						} else if ("desc".equals(field)) {
							e.setDescription(jp.getValueAsString());
						} else if ("active".equals(field)) {
							e.setActive(jp.getValueAsInt() > 0);
						} else if ("creationTs".equals(field)){
							e.setCreationTs(jp.getValueAsLong());
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on both branches, so this list event is sent whether or not the error event was.
		broker.post("listAlexaAccounts", accounts);
	}

	
	private void processDeleteAlexaAccount(byte[] recvBytes) {
		String recv = new String(recvBytes);
		logger.debug("AlexaAccount deleted:{}", recv);
		JsonResponse jr = JsonResponse.fromBytes(recvBytes);
		broker.post("alexaAccountDeleted", jr);
	}

	private void processUpdateAlexaAccount(byte[] recvBytes) {
		String recv = new String(recvBytes);
		logger.debug("UpdateAlexaAccount received:{}", recv);
		JsonResponse jr = JsonResponse.fromBytes(recvBytes);
		broker.post("alexaAccountUpdated", jr);
	}

	private void processCreateAlexaAccount(byte[] recvBytes) {
		String recv = new String(recvBytes);
		logger.debug("CreateAlexaAccount received:{}", recv);
		JsonResponse jr = JsonResponse.fromBytes(recvBytes);
		broker.post("alexaAccountCreated", jr);
	}
	
	/**
	 * Same parsing as processIsBackupUserAvailable, posting a Boolean on "alexaUserAvailable".
	 */
	private void processIsAlexaUserAvailable(byte[] recvBytes) {
		String recv = new String(recvBytes);
		logger.debug("IsAlexaUserAvailable received:{}", recv);
	
		boolean available = false;
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(recvBytes);
			jp.nextToken();
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String field = jp.getCurrentName();
				jp.nextToken();
				if (field.equals("available")) {
					available = jp.getValueAsBoolean();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		broker.post("alexaUserAvailable", available);
	}

	/**
	 * Fitbit
	 */
	
	public void sendIsFitbitLoginNameAvailable(String loginName) {
		// Builds the same query shape as the other availability checks, with the Fitbit server URL
		// parameter.
		logger.info("sendIsFitbitLoginNameAvailable, loginName={}", loginName);
		try {
			String req = "isFitbitUserAvailable&loginname="+URLEncoder.encode(loginName, "UTF-8");
			req += "&fitbitServerUrl="+URLEncoder.encode(Branding.FITBIT_SERVER_URL, "UTF-8");
			sendRequest(req);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The reply is parsed by processListFitbitAccounts.
	 */
	public void sendListFitbitAccounts() {
		logger.debug("sendListFitbitAccounts...");
		String req = "listFitbitAccounts";
		try {
			req += "&fitbitServerUrl="+URLEncoder.encode(Branding.FITBIT_SERVER_URL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sendRequest(req);
	}

	/**
	 * Same flow as the backup and Alexa create calls; a null JSON result sends nothing and only
	 * logs an error.
	 */
	public void sendCreateFitbitAccount(FitbitAccount fitbitAccount) {
		logger.debug("sendCreateFitbitAccount...");
		String req = "createFitbitAccount";
		try {
			req += "&fitbitServerUrl="+URLEncoder.encode(Branding.FITBIT_SERVER_URL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String json = fitbitAccount.toJson();
		if (json != null) {
			sendPostRequest(req, json.getBytes());
		} else {
			logger.error("Invalid FitbitAccountData!");
		}
	}
	
	public void sendUpdateFitbitAccount(FitbitAccount fitbitAccount) {
		logger.debug("sendUpdateFitbitAccount...");
		String req = "updateFitbitAccount";
		try {
			req += "&fitbitServerUrl="+URLEncoder.encode(Branding.FITBIT_SERVER_URL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String json = fitbitAccount.toJson();
		if (json != null) {
			sendPostRequest(req, json.getBytes());
		} else {
			logger.error("Invalid FitbitAccountData!");
		}
	}

	/**
	 * The id and the encoded Fitbit server URL are sent as query parameters of a GET request.
	 */
	public void sendDeleteFitbitAccount(int id) {
		logger.debug("sendDeleteFitbitAccount...");
		String req = "deleteFitbitAccount&id="+id;
		try {
			req += "&fitbitServerUrl="+URLEncoder.encode(Branding.FITBIT_SERVER_URL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sendRequest(req);
	}


	/**
	 * Follows processListAlexaAccounts exactly: on an error reply the JsonResponse and then an
	 * empty list are both posted on "listFitbitAccounts".
	 */
	private void processListFitbitAccounts(byte[] recvBytes) {
		logger.info("List FitbitAccounts received, len:{}", recvBytes.length);
		
		List<FitbitAccount> accounts = new LinkedList<FitbitAccount>();
		
		// A non-null JsonResponse means the body was an error object and not an array of accounts.
		JsonResponse sr = JsonResponse.fromBytes(recvBytes);
		if (sr != null) {
			logger.warn("msg:"+sr.getMessage());
			broker.post("listFitbitAccounts", sr);
		} else {
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(recvBytes);
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					FitbitAccount e = new FitbitAccount();
					accounts.add(e);
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String field = jp.getCurrentName();
						jp.nextToken();
						if ("id".equals(field)) {
							e.setId(jp.getValueAsInt());
						} else if ("login".equals(field)) {
							e.setLoginName(jp.getValueAsString());
						} else if ("password".equals(field)) {
							e.setPassword(jp.getValueAsString());
						} else if ("desc".equals(field)) {
							e.setDescription(jp.getValueAsString());
						} else if ("active".equals(field)) {
							e.setActive(jp.getValueAsInt() > 0);
						} else if ("creationTs".equals(field)){
							e.setCreationTs(jp.getValueAsLong());
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Posted on both branches, holding the parsed accounts or nothing.
		broker.post("listFitbitAccounts", accounts);
	}

	
	/**
	 * Fitbit create, update and delete replies are forwarded as JsonResponse objects under their
	 * own topics.
	 */
	private void processDeleteFitbitAccount(byte[] recvBytes) {
		String recv = new String(recvBytes);
		logger.debug("FitbitAccount deleted:{}", recv);
		JsonResponse jr = JsonResponse.fromBytes(recvBytes);
		broker.post("fitbitAccountDeleted", jr);
	}

	private void processUpdateFitbitAccount(byte[] recvBytes) {
		String recv = new String(recvBytes);
		logger.debug("UpdateFitbitAccount received:{}", recv);
		JsonResponse jr = JsonResponse.fromBytes(recvBytes);
		broker.post("fitbitAccountUpdated", jr);
	}

	private void processCreateFitbitAccount(byte[] recvBytes) {
		String recv = new String(recvBytes);
		logger.debug("CreateFitbitAccount received:{}", recv);
		JsonResponse jr = JsonResponse.fromBytes(recvBytes);
		broker.post("fitbitAccountCreated", jr);
	}
	
	/**
	 * Same parsing as the other availability checks; the default of false also covers a missing
	 * field or a parse error.
	 */
	private void processIsFitbitUserAvailable(byte[] recvBytes) {
		String recv = new String(recvBytes);
		logger.debug("IsFitbitUserAvailable received:{}", recv);
	
		boolean available = false;
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(recvBytes);
			jp.nextToken();
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String field = jp.getCurrentName();
				jp.nextToken();
				if (field.equals("available")) {
					available = jp.getValueAsBoolean();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		broker.post("fitbitUserAvailable", available);
	}

}
