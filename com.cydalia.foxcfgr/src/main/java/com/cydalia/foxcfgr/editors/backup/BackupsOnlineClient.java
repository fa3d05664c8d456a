/*
 * Talks to a remote backup service over HTTP through a Jetty client and reports every outcome by
 * posting events on the Eclipse event broker rather than returning values. login must run first:
 * it recreates and starts the client, then sends a login request whose JSON reply, once accepted,
 * stores the login data whose session id getURL adds to later requests. Each send method builds a
 * query string and hands it to sendRequest, and a ResponseListener buffers the reply and
 * dispatches on which request parameter (login, list, get, delete) is present. Only one get
 * request is tracked at a time, since its save flag and entry wait in fields until the reply
 * arrives.
 */
package com.cydalia.foxcfgr.editors.backup;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.bundles.JsonResponse;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.channels.AsynchronousCloseException;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.util.Fields;
import org.slf4j.LoggerFactory;

public class BackupsOnlineClient {

	
	/**
	 * Cast to the logback Logger so the constructor can force its level to DEBUG.
	 */
	private Logger logger = (Logger)LoggerFactory
			.getLogger(this.getClass());
	
	/**
	 * Null until login creates it, so every send method needs login to have run first.
	 */
	private HttpClient client = null;
	private String urlBase;
	private IEventBroker broker;
	private FoxService foxService;
	/**
	 * Set only by an accepted login reply; while null, getURL sends requests without a sessionId.
	 */
	private LoginData loginData = null;

	public BackupsOnlineClient(FoxService foxService, IEventBroker broker) {
		this.foxService = foxService;
		this.broker = broker;
		logger.setLevel(Level.DEBUG);
	}

	/**
	 * Login procedure
	 * 
	 * @param urlBase
	 * @param user
	 * @param pwd
	 */
	public void login(String urlBase, String user, String pwd) {
		// The added slash makes getURL yield base/?query; a base that already ends in a slash gets
		// two.
		this.urlBase = urlBase + "/";
		// Stops the client from an earlier login before replacing it; a failure to stop is only
		// printed.
		if (this.client != null) {
			try {
				this.client.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.client = new HttpClient();
		// Timeouts are in milliseconds: 2 seconds to connect, 20 seconds idle before a connection
		// is closed.
		client.setConnectTimeout(2000);
		client.setIdleTimeout(20000);
		client.setMaxConnectionsPerDestination(200);
		client.setMaxRequestsQueuedPerDestination(100);
		try {
			// If start fails the error is only printed and the login request is still sent.
			client.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendLogin(user, pwd);
	}
	

	private void sendLogin(String user, String pwd) {
		logger.debug("send Login");
		StringBuilder sb = new StringBuilder();
		sb.append("login&user=");
		try {
			// User and password are URL-encoded so characters such as & or = cannot split the
			// query; core serial and id are appended as they are.
			sb.append(URLEncoder.encode(user, "UTF-8"));
			sb.append("&pwd=");
			sb.append(URLEncoder.encode(pwd, "UTF-8"));
			sb.append("&coreSerial=");
			// Core serial and id come from the FoxService login data, not from this client's own
			// loginData.
			sb.append(foxService.getLoginData().getCoreSerial());
			sb.append("&coreId=");
			sb.append(foxService.getLoginData().getCoreId());
			sendRequest(sb.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}

	public void sendListConfigs(boolean allCoreSerials) {
		// Both flags are parameters without values; inclAllCoreIds is always added,
		// inclAllCoreSerials only when allCoreSerials is true.
		String req = "list&inclAllCoreIds";
		if (allCoreSerials) {
			req += "&inclAllCoreSerials";
		}
		sendRequest(req);
		
	}

	
	public void sendDeleteConfigs(Integer...ids) {
		
		// Ids are joined with commas, e.g. 3, 7, 12 becomes delete=3,7,12; a null array only logs
		// a warning, while an empty one still sends delete= with no ids.
		if (ids != null) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (int id : ids) {
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}
				sb.append(id);
			}
			sendRequest("delete=" + sb.toString());
		} else {
			logger.warn("Id's are missing for delete");
		}
		
	}

	/**
	 * Context of the pending get request, handed on and reset by processGetBackup; a second
	 * sendGetConfig before the first reply overwrites it.
	 */
	private boolean saveToFile = false;
	private BackupEntry curEntry = null;
	

	public void sendGetConfig(BackupEntry be, boolean saveToFile) {
		this.saveToFile = saveToFile;
		this.curEntry = be;
		sendRequest("get=" + be.getId());
	}
	
	private void sendRequest(String req) {
		String url = getURL(req);
		logger.info("SEND GET:{}", maskSecrets(url));
		// Replies are buffered up to 8 * 1024 * 1024 = 8388608 bytes; a longer body fails the
		// result instead of being delivered.
		client.newRequest(url).send(new ResponseListener(8 * 1024 * 1024));
	}

	private void sendPostRequest(String req, byte[] data) {
		String url = getURL(req);
		logger.debug("SEND POST:{}", maskSecrets(url));
		 client.POST(url).content(new BytesContentProvider(new byte[][] { data }),"text/plain").send(new ResponseListener(8 * 1024 * 1024));
	}

	/**
	 * hides password and session id of an url for logging
	 */
	private static String maskSecrets(String url) {
		// Keeps the parameter name and replaces its value up to the next &, e.g.
		// sessionId=abc&list becomes sessionId=***&list.
		return url.replaceAll("(pwd|sessionId)=[^&]*", "$1=***");
	}

	private String getURL(String req) {
		StringBuffer url = new StringBuffer();
		url.append(urlBase);
		url.append("?");
		// The session id goes first, giving ?sessionId=S&get=5 after login and ?login&user=...
		// before it.
		if (loginData != null) {
			url.append("sessionId=");
			url.append(loginData.getSessionId());
			url.append("&");
		}
		url.append(req);
		return url.toString();
	}

	/**
	 * Because it is an inner class, onComplete calls straight into the enclosing client's process
	 * methods and broker.
	 */
	class ResponseListener extends BufferingResponseListener {
		public ResponseListener(int maxLen) {
			super(maxLen);
		}

		@Override
		public void onComplete(Result result) {
			String uri = result.getRequest().getPath();
			System.out.println("uri:" + uri + ", " + result.getRequest().getMethod() + " " + uri + ", " + result.getResponse());
			if (!result.isFailed()) {
				byte[] recvBytes = getContent();
				// Routing reads the request's own parameters, not the reply, so the first match in
				// the order login, list, get, delete wins; a reply to a request with none of them
				// is dropped.
				Fields fields = result.getRequest().getParams();
				
				if (fields.get("login") != null) {
					processLogin(recvBytes);
				} else if (fields.get("list") != null) {
					processListBackups(recvBytes);
				} else if (fields.get("get") != null) {
					processGetBackup(recvBytes);
				} else if (fields.get("delete") != null) {
					processDeleteBackups(recvBytes);
				}
				
			} else {
				// A response-side EOFException reports a connection exception, a request-side
				// ConnectException reports a failed connection, an AsynchronousCloseException is
				// ignored, and other failures are at most logged.
				if (result.getRequestFailure() == null) {
					if (result.getResponseFailure() != null) {
						Throwable t = result.getResponseFailure();
						if (t instanceof AsynchronousCloseException) {
							return;
						}
						if (t instanceof EOFException) {
							connectionException();
						} else {
							logger.warn("unhandled cause: {}", t);
						}
					}
				} else {
					Throwable t = result.getRequestFailure();
					if (t instanceof ConnectException) {
						logger.debug("Exception: {}", t.getMessage());
						connectionFailed();
					}
				}
			}
		}

	}

	/**
	 * These three methods post the same backupConnectionFailed topic and differ only in the text
	 * sent as payload; each logs the idle timeout.
	 */
	public void sessionExpired() {
		logger.info("Session expired:" + client.getIdleTimeout());
		broker.post("backupConnectionFailed", "session expired");
	}

	public void connectionFailed() {
		logger.info("connection failed:" + client.getIdleTimeout());
		broker.post("backupConnectionFailed", "connection failed");
	}

	public void connectionException() {
		logger.info("connection exception:" + client.getIdleTimeout());
		broker.post("backupConnectionFailed", "connection failed");
	}

	private void processLogin(byte[] bytes) {
		System.out.println("BYTES = " + new String(bytes));
		logger.debug("LoginData received:{}", new String(bytes));
		LoginData ld = LoginData.readLoginDataFromJson(bytes);
		// Login counts as successful only when the reply parses and carries a login name; a
		// session id alone is not enough.
		if (ld != null && ld.getBackupAccount() != null && ld.getBackupAccount().getLoginName() != null) {
			logger.debug("logged in as {}", ld.getBackupAccount().getLoginName());
			loginData = ld;
			broker.post("backupLoginData", ld);
		} else {
			// On failure loginData keeps its previous value, and listeners receive an error
			// message followed by null login data.
			broker.post("backupErrorMessage", "Could not login!");
			logger.error("Could not login!");
			broker.post("backupLoginData", null);
		}
	}

	private void processDeleteBackups(byte[] recvBytes) {
		String re = new String(recvBytes);
		System.out.println("re:" + re);
		JsonResponse jr = JsonResponse.fromBytes(recvBytes);
		if (jr.isOk()) {
			// The payload is always true, since this branch runs only when isOk holds.
			broker.post("backupDeleted", jr.isOk());
			logger.debug("OK response:{}", jr.getMessage());
		} else {
			broker.post("backupErrorMessage", jr.getMessage());
			logger.debug("ERROR response:{}", jr.getMessage());
		}
	}

	private void processGetBackup(byte[] recvBytes) {
		broker.post("getBackup", new GetBackupResponse(recvBytes, this.saveToFile, this.curEntry));
		// Cleared after posting so a later reply cannot reuse a stale entry or save flag.
		this.saveToFile = false;
		this.curEntry = null;
	}

	private void processListBackups(byte[] recvBytes) {
		List<BackupEntry> entries = new LinkedList<>();
		
		String json = new String(recvBytes);
		System.out.println("ListBackups:" + json);
		// A reply starting with an object instead of an array is treated as no entries: listeners
		// get null here and then the empty list posted below.
		if (json.startsWith("{")) {
			// no entries
			broker.post("backupListEntries", null);
		} else {
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(recvBytes);
				// Skips the opening array token; each outer turn reads an object start and the
				// inner loop walks its fields to the object end.
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					BackupEntry e = new BackupEntry();
					entries.add(e);
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String field = jp.getCurrentName();
						// Moves from the field name token to its value token, which the getValueAs
						// calls read.
						jp.nextToken();
						if ("id".equals(field)) {
							e.setId(jp.getValueAsInt());
						} else if ("coreName".equals(field)) {
							e.setCoreName(jp.getValueAsString());
						} else if ("coreId".equals(field)) {
							e.setCoreId(jp.getValueAsString());
						} else if ("coreSerial".equals(field)) {
							e.setCoreSerial(jp.getValueAsString());
						} else if ("coreHost".equals(field)) {
							e.setCoreHost(jp.getValueAsString());
						} else if ("createdTs".equals(field)) {
							e.setCreationTs(jp.getValueAsLong());
						} else if ("updateTs".equals(field)) {
							e.setUpdateTs(jp.getValueAsLong());
						} else if ("coreStartTs".equals(field)) {
							e.setCoreStartTs(jp.getValueAsLong());
						} else if ("verConf".equals(field)) {
							e.setVersionConf(jp.getValueAsLong());
						} else if ("verConns".equals(field)) {
							e.setVersionConns(jp.getValueAsLong());
						} else if ("size".equals(field)) {
							e.setSize(jp.getValueAsLong());
						}
					}
				}
			} catch (IOException e) {
				// On a parse error, entries read so far, including a partly filled one, are still
				// posted below.
				e.printStackTrace();
			}
		}
		broker.post("backupListEntries", entries);
	}

}
