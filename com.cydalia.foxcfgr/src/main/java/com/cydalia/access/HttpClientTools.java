/*
 * Queues commands for a remote server as HTTP requests built from the login data's base URL and
 * session id. It sends them one at a time from a single background thread through a Jetty client,
 * then turns each response into objects published on the Eclipse event broker. The public send
 * methods wrap a URL, plus an optional body or target file, in a QEvent subtype and pass it to
 * addToSendQueue. That method hands the event straight to the send thread when idle, or parks it
 * in a bounded queue. SendQueueThread takes events from the sync hand-off queue, records any
 * target file in exportFile and fires an asynchronous GET or POST. ResponseListener routes each
 * finished response by the segments of its URI path to a process method, then calls advanceQueue
 * to release the next parked event, so at most one request is in flight and exportFile belongs to
 * that request.
 */
package com.cydalia.access;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.foxcfgr.bundles.BundleInfo;
import com.cydalia.foxcfgr.bundles.JsonResponse;
import com.cydalia.foxcfgr.dialogs.LogLevelObject;
import com.cydalia.foxcfgr.filemgr.FileEntry;
import com.cydalia.foxcfgr.scadaobject.ScadaObjectInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.osgi.framework.Version;
import org.slf4j.LoggerFactory;

public class HttpClientTools {

	/**
	 * Capacity of sendQueue: once 100 events are parked, offer fails and addToSendQueue drops the
	 * new event with an error log.
	 */
	static final int SEND_QUEUE_SIZE = 100;

	/**
	 * Cast to the logback Logger so the constructor can force its level, whatever the logging
	 * configuration says.
	 */
	private Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());
	private LoginData loginData;

	private HttpClient client;
	/**
	 * Target file of the download in flight. The send thread sets it just before a GET, and
	 * processExport or the files/get branch clears it once the body is handled. While it is null,
	 * downloads publish their bytes on the broker instead of writing them.
	 */
	private File exportFile = null;
	private IEventBroker broker;
	private SendQueueThread sendQueueThread;
	/**
	 * One worker thread runs SendQueueThread for the life of this object.
	 */
	private ExecutorService executorSendThread = Executors.newSingleThreadExecutor();
	/**
	 * Events waiting while a request is in flight, kept in arrival order; advanceQueue releases
	 * them one by one into sync.
	 */
	private BlockingQueue<QEvent> sendQueue = new LinkedBlockingQueue<QEvent>(SEND_QUEUE_SIZE);
	/**
	 * Hand-off point to the send thread. It holds the event until that thread takes it, since a
	 * response can complete before the thread is back in take(), even on that thread itself.
	 */
	private BlockingQueue<QEvent> sync = new LinkedBlockingQueue<>();
	/**
	 * True from the moment an event is handed to the send thread until a completion finds
	 * sendQueue empty; while it is set, addToSendQueue parks new events instead of sending them.
	 */
	private AtomicBoolean activeReq = new AtomicBoolean();

	/**
	 * Starts the send thread before the HTTP client. If client.start throws, the exception is only
	 * printed and the constructor still returns normally.
	 */
	public HttpClientTools(LoginData loginData, IEventBroker broker) {
		logger.setLevel(Level.DEBUG);
		this.loginData = loginData;
		this.broker = broker;
		// The Jetty client comes from loginData; this object starts it in the constructor.
		this.client = loginData.getClient();
		this.logger.debug("HttpClientTools created");

		sendQueueThread = new SendQueueThread();

		executorSendThread.execute(sendQueueThread);
		try {
			this.client.start();
			this.logger.debug("client started");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------
	public void sendImportCmd(String cmd, byte[] data) {
		this.logger.debug("send Import Cmd:" + this.loginData.getUrlBase() + "import/"
				+ this.loginData.getSessionId() + "/" + cmd);
		// The URL is the base, then import/, the session id and cmd, e.g. import/s1/x for session
		// s1 and cmd x; the data goes out as a POST body.
		String url = this.loginData.getUrlBase() + "import/" + this.loginData.getSessionId() + "/" + cmd;
		QImportEvent ev = new QImportEvent(url, data);
		addToSendQueue(ev);
	}

	// -------------------------------------------------------------------------
	public void sendExportCmd(String cmd, File exportFile) {
		this.logger.debug("send Export Cmd:" + this.loginData.getUrlBase() + "export/" + this.loginData.getSessionId()
				+ "/" + cmd);
		// The response path starts with export, so processExport writes the body into exportFile,
		// which the send thread set from this file before the GET.
		String url = this.loginData.getUrlBase() + "export/" + this.loginData.getSessionId() + "/" + cmd;
		QExportEvent ev = new QExportEvent(url, exportFile);
		addToSendQueue(ev);
	}

	// -------------------------------------------------------------------------
	public void sendUploadBundle(String cmd, byte[] data) {
		this.logger.debug("send UploadBundle Cmd:" + this.loginData.getUrlBase() + "bundles/"
				+ this.loginData.getSessionId() + "/upload/"
				+ cmd + ", data=" + (data != null  ? data.length : null));
		// Queued as a bundle upload, which the send thread sends as a POST of data to
		// bundles/<session>/upload/<cmd>.
		String url = this.loginData.getUrlBase() + "bundles/" + this.loginData.getSessionId() + "/upload/" + cmd;
		QBundleUploadEvent ev = new QBundleUploadEvent(url, data);
		addToSendQueue(ev);
	}

	// -------------------------------------------------------------------------
	public void sendDownloadBundle(String cmd, File bundleFile) {
		this.logger.debug("send DownloadBundle Cmd:" + this.loginData.getUrlBase() + "bundles/"
				+ this.loginData.getSessionId() + "/download/" + cmd);
		// The response path bundles/<session>/download/... routes to processExport, which writes
		// to bundleFile; a null file leaves the body unwritten.
		String url = this.loginData.getUrlBase() + "bundles/" + this.loginData.getSessionId() + "/download/" + cmd;
		QBundleDownloadEvent ev = new QBundleDownloadEvent(url, bundleFile);
		addToSendQueue(ev);
	}

	//--------------------------------------------------------------------------
	// sendUploadScadaObject on http client
	public void sendUploadScadaObject(byte[] data) {
		this.logger.debug("send sendUploadScadaObject Cmd:" + this.loginData.getUrlBase() + "bundles/"
				+ this.loginData.getSessionId() + "/uploadscadaobject/");
		// Reuses the bundle upload event, so the object bytes go out as a POST. The URL ends in a
		// slash so the response router can cut out the uploadscadaobject segment between two
		// slashes.
		String url = this.loginData.getUrlBase() + "bundles/" + this.loginData.getSessionId() + "/uploadscadaobject/";
		QBundleUploadEvent ev = new QBundleUploadEvent(url, data);
		addToSendQueue(ev);
	}

	//--------------------------------------------------------------------------
	//sendDownloadScadaObject on http client
	public void sendDownloadScadaObject(String cmd, File scadaFile) {
		this.logger.debug("send sendDownloadScadaObject Cmd:" + this.loginData.getUrlBase() + "bundles/"
				+ this.loginData.getSessionId() + "/downloadscadaobject/" + cmd);
		String url = this.loginData.getUrlBase() + "bundles/" + this.loginData.getSessionId() + "/downloadscadaobject/" + cmd;
		// With a file, the downloadscadaobject response is written to disk through processExport.
		QBundleDownloadEvent ev = new QBundleDownloadEvent(url, scadaFile);
		addToSendQueue(ev);
	}
	
	//sendDownloadScadaObject on http client
	public void sendDownloadScadaObject(String cmd) {
		this.logger.debug("send sendDownloadScadaObject Cmd:" + this.loginData.getUrlBase() + "bundles/"
				+ this.loginData.getSessionId() + "/downloadscadaobject/" + cmd);
		String url = this.loginData.getUrlBase() + "bundles/" + this.loginData.getSessionId() + "/downloadscadaobject/" + cmd;
		// A null target file makes the response router choose processDownloadScadaObj, which posts
		// the raw bytes on the broker.
		QBundleDownloadEvent ev = new QBundleDownloadEvent(url, null);
		addToSendQueue(ev);
	}

	// ============
	public void sendDbGetData(String cmd) {
		this.logger.debug("sendDbGetData Cmd:" + this.loginData.getUrlBase() + "db/getdata?"
				+ cmd);
		// Unlike the other commands, this URL carries no session id. cmd is appended as the query
		// string, and the response is routed by its getdata segment to processGetDataRequest.
		String url = this.loginData.getUrlBase() + "db/getdata?" + cmd;
		QEvent ev = new QEvent(url);
		addToSendQueue(ev);
	}

	// -------------------------------------------------------------------------
	public void sendBundleCmd(String cmd) {
		this.logger.debug("send Bundle Cmd:" + this.loginData.getUrlBase() + "bundles/" + this.loginData.getSessionId()
				+ "/" + cmd);
		// Plain GET; the router later picks the handler from the path segment after the session
		// id.
		String url = this.loginData.getUrlBase() + "bundles/" + this.loginData.getSessionId() + "/" + cmd;
		QEvent ev = new QEvent(url);
		addToSendQueue(ev);
	}

	// -------------------------------------------------------------------------
	public void sendUploadFirmware(String cmd, byte[] data) {
		this.logger.debug("send UploadFirmware Cmd:" + this.loginData.getUrlBase() + "bundles/"
				+ this.loginData.getSessionId() + "/firmware/" + cmd);
		// Firmware uploads are POSTs whose response text processFirmwareUpdate posts to
		// statusFirmwareUpdate.
		String url = this.loginData.getUrlBase() + "bundles/" + this.loginData.getSessionId() + "/firmware/" + cmd;
		QBundleUploadEvent ev = new QBundleUploadEvent(url, data);
		addToSendQueue(ev);
	}

	// -------------------------------------------------------------------------
	public void sendToolCmd(String cmd) {
		this.logger.debug("SendToolCmd:" + this.loginData.getUrlBase() + "tools/" + this.loginData.getSessionId()
				+ "/" + cmd);
		this.logger.trace("cmdsize:{}", (cmd != null ? cmd.length() : 0));
		// The first segment of cmd selects the response handler, e.g. getMsgs, getDiag, devsearch,
		// listloggers, injectLicense, undo or files; any other segment ends in processTools.
		String url = this.loginData.getUrlBase() + "tools/" + this.loginData.getSessionId() + "/" + cmd;
		QEvent ev = new QEvent(url);
		addToSendQueue(ev);
	}

	// -----------SendToolCmd(POST)-------------------------------------------
	public void sendToolCmd(String cmd, String data) {
		this.logger.debug("SendToolCmd (post): " + this.loginData.getUrlBase() + "tools/" + this.loginData.getSessionId() + "/" + cmd);
		this.logger.trace("size:{}, data: {}", (data != null ? data.length() : 0), data);
		// data must be non-null; its bytes in the platform default charset form the text/plain
		// POST body.
		String url = this.loginData.getUrlBase() + "tools/" + this.loginData.getSessionId() + "/" + cmd;
		QEventPost ev = new QEventPost(url, data.getBytes());
		addToSendQueue(ev);
	}

	// -----------sendFileCmd-------------------------------------------------
	public void sendFileCmd(String cmd) {
		this.logger.info("send File Cmd:" + this.loginData.getUrlBase() + "tools/" + this.loginData.getSessionId()
				+ "/files/cmd=" + cmd);
		// cmd holds the rest of the file command, e.g. list,path=...,name=...; the response router
		// reads cmd=, path= and name= back out of the URI to call processFileCmd.
		String url = this.loginData.getUrlBase() + "tools/" + this.loginData.getSessionId() + "/files/cmd=" + cmd;
		QEvent ev = new QFileCmdEvent(url);
		addToSendQueue(ev);
	}

	// -----------sendUploadFile-------------------------------------------------
	/*
	 * Cmd: put, ren, get, del, mkdir, list
	 */
	public void sendUploadFile(String cmd, byte[] fileData) {
		this.logger.debug("send UploadFile Cmd:" + this.loginData.getUrlBase() + "tools/"
				+ this.loginData.getSessionId() + "/files/cmd=put," + cmd);
		// The fixed cmd=put, prefix makes the response router report the upload through
		// fileUploaded.
		String url = this.loginData.getUrlBase() + "tools/" + this.loginData.getSessionId() + "/files/cmd=put," + cmd;
		QFileUploadEvent ev = new QFileUploadEvent(url, fileData);
		addToSendQueue(ev);
	}

	// -----------sendDownloadFile-------------------------------------------------
	/*
	 * Cmd: put, ren, get, del, mkdir, list
	 */
	public void sendDownloadFile(String cmd, File file) {
		this.logger.debug("send DownloadFile Cmd:" + this.loginData.getUrlBase() + "tools/"
				+ this.loginData.getSessionId() + "/files/cmd=get," + cmd);
		// The cmd=get prefix, together with the file the send thread stores, makes processFileCmd
		// write the body to file.
		String url = this.loginData.getUrlBase() + "tools/" + this.loginData.getSessionId() + "/files/cmd=get," + cmd;
		QFileDownloadEvent ev = new QFileDownloadEvent(url, file);
		addToSendQueue(ev);
	}

	// -------------------------------------------------------------------------
	public void sendGetIcons(String ids) {
		this.logger.debug("SendGetIcons:" + this.loginData.getUrlBase() + "icons/" + this.loginData.getSessionId()
				+ "/16x16/" + ids);
		String url = this.loginData.getUrlBase() + "icons/" + this.loginData.getSessionId() + "/16x16/";
		QEvent ev;
		// Servers whose core version number is 235 or more take the ids as a POST body; older ones
		// get them in the URL before &zip. Either way the icons segment routes the reply to
		// processGetIcons.
		if(this.loginData.getCoreVersionAsInt() >= 235) {
			url += "&zip";
			ev = new QEventPost(url, ids.getBytes());
		} else {
			url += ids + "&zip";
			ev = new QEvent(url);
		}
		addToSendQueue(ev);
	}

//--------------------------------------------------------Queue based HttpClient
	private void sendRequest(String url) {
		// Sends asynchronously: the send thread returns at once, and the queue only moves on when
		// ResponseListener completes.
		if (this.client != null) {
			// Buffers up to 64 MB; a larger body makes the result fail, which then goes through
			// responseFailed.
			ResponseListener respListener = new ResponseListener(64 * 1024 * 1024); // 64MB
			Request request = this.client.newRequest(url);
			request.send(respListener);
		} else {
			this.logger.error("no active session!");
		}
	}
	private void sendPostRequest(String url, byte[] data) {
		if (this.client != null) {
			ResponseListener respListener = new ResponseListener(64 * 1024 * 1024); // 64MB
			// The single data array becomes the body with content type text/plain, whatever its
			// real format.
			client.POST(url).content(new BytesContentProvider(new byte[][] {
				data
			}), "text/plain").send(respListener);
		} else {
			this.logger.error("no active session!");
		}
	}

	/**
	 * Collects the whole response body, then on completion routes it by the URI path to one
	 * process method and releases the next queued event. It runs on a Jetty client thread, so the
	 * handlers and their broker calls run there too.
	 */
	class ResponseListener extends BufferingResponseListener {

		public ResponseListener(int maxLen) {
			super(maxLen);
		}

		public void onComplete(Result result) {
			// Only the path of the request URI is used for routing.
			String uri = result.getRequest().getPath();
			if (!result.isFailed()) {
				byte[] recvBytes = this.getContent();
				// For /tools/s1/getMsgs, slash is 0 and nextSlash is 6, so cmd is tools. When the
				// path has no second slash, the cut ends at a ? instead.
				int slash = uri.indexOf('/');
				int nextSlash = uri.indexOf('/', slash + 1);
				if(nextSlash == -1) {
					nextSlash = uri.indexOf('?', slash + 1);
				}
				String cmd = uri.substring(slash + 1, nextSlash);
				logger.debug("Complete ResponseContent received:{}", cmd);
				if ("tools".equals(cmd)) {
					// Skips the session id. For /tools/s1/getMsgs, slash lands on the slash at 9,
					// no later slash exists, and subCmd runs from 10 to the end as getMsgs.
					slash = uri.indexOf('/', nextSlash + 1);
					nextSlash = uri.indexOf('/', slash + 1);
					String subCmd;
					if (nextSlash != -1) {
						subCmd = uri.substring(slash + 1, nextSlash);
					} else {
						subCmd = uri.substring(slash + 1);
					}
					// Sub-commands compare without regard to case here, while the cmd= keys below
					// must match exactly.
					if ("getMsgs".equalsIgnoreCase(subCmd)) {
						processGetMessages(recvBytes);
					} else if ("getDiag".equalsIgnoreCase(subCmd)) {
						processGetDiagnostics(recvBytes);
					} else if ("devsearch".equalsIgnoreCase(subCmd)) {
						processDeviceSearch(recvBytes);
					} else if ("listloggers".equalsIgnoreCase(subCmd)) {
						processGetLogLevelClasses(recvBytes);
					} else if ("injectLicense".equalsIgnoreCase(subCmd)) {
						processInjectLicense(recvBytes);
					} else if ("undo".equalsIgnoreCase(subCmd)) {
						String cmdKey = null;
						// The undo key is the text after cmd= up to the next comma or the end,
						// e.g. cmd=list,x gives list. list publishes the undo list; clear and any
						// other key only print to the console.
						slash = uri.indexOf("cmd=", nextSlash + 1);
						nextSlash = uri.indexOf(',', slash + 1);
						if(nextSlash < 0) cmdKey = uri.substring(slash + 4);
						else cmdKey = uri.substring(slash + 4, nextSlash);
						if("list".equals(cmdKey)) {
							processGetUndoList(recvBytes);
						} else if("clear".equals(cmdKey)) {
							System.out.println("UndoList cleared!");
						} else {
							System.out.println("UNDO done...");
						}
					} else if ("files".equalsIgnoreCase(subCmd)) {
						String cmdKey = null;
						// Reads cmd=, path= and name= in this order, each search starting after
						// the previous comma, so the URL must keep that order. For
						// .../files/cmd=list,path=p,name=a the values are list, p and a; path and
						// name are then URL-decoded as UTF-8.
						slash = uri.indexOf("cmd=", nextSlash + 1);
						nextSlash = uri.indexOf(',', slash + 1);
						if(nextSlash < 0) cmdKey = uri.substring(slash + 4);
						else cmdKey = uri.substring(slash + 4, nextSlash);
						String path = null;
						slash = uri.indexOf("path=", nextSlash + 1);
						nextSlash = uri.indexOf(',', slash + 1);
						if(nextSlash < 0) path = uri.substring(slash + 5);
						else path = uri.substring(slash + 5, nextSlash);
						try {
							// UTF-8 is a charset every Java runtime must support, so this catch is
							// not expected to run.
							path = URLDecoder.decode(path, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						String name = null;
						slash = uri.indexOf("name=", nextSlash + 1);
						nextSlash = uri.indexOf(',', slash + 1);
						if(nextSlash < 0) name = uri.substring(slash + 5);
						else name = uri.substring(slash + 5, nextSlash);
						try {
							name = URLDecoder.decode(name, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						processFileCmd(cmdKey, path, name, recvBytes);
					} else {
						processTools(recvBytes);
					}
				} else if ("export".equals(cmd)) {
					// Top-level export responses are written to exportFile.
					processExport(recvBytes);
				} else if ("icons".equals(cmd)) {
					processGetIcons(recvBytes);
				} else if ("bundles".equals(cmd)) {
					// For bundles, the segment after the session id is cut up to the next slash,
					// e.g. /bundles/s1/download/x gives download.
					slash = uri.indexOf('/', nextSlash + 1);
					nextSlash = uri.indexOf('/', slash + 1);
					String subCmd = uri.substring(slash + 1, nextSlash);
					if ("list".equalsIgnoreCase(subCmd)) {
						processGetBundles(recvBytes);
					} else if ("download".equalsIgnoreCase(subCmd)) {
						processExport(recvBytes);
					} else if ("firmware".equalsIgnoreCase(subCmd)) {
						processFirmwareUpdate(recvBytes);
					} else if ("listscadaobjects".equalsIgnoreCase(subCmd)) {
						processListScada(recvBytes);
					} else if ("downloadscadaobject".equalsIgnoreCase(subCmd)) {
						// The same sub-command serves both downloads: a target file set by the
						// send thread means writing to disk, otherwise the bytes are published.
						if (exportFile != null) {
							processExport(recvBytes);
						} else {
							processDownloadScadaObj(recvBytes);
						}
					} else if ("uploadscadaobject".equalsIgnoreCase(subCmd)) {
						processUploadScadaObj(recvBytes);
					} else if ("deletescadaobject".equalsIgnoreCase(subCmd)) {
						processDeleteScadaObj(recvBytes);
					}
				} else if ("db".equals(cmd)) {
					// For /db/getdata, nextSlash is 3 and no later slash exists, so subCmd is the
					// rest of the path, getdata.
					slash = uri.indexOf('/', nextSlash + 1);
					String subCmd = null;
					if(slash < 0) {
						subCmd = uri.substring(nextSlash + 1);
					} else {
						nextSlash = uri.indexOf('/', slash + 1);
						subCmd = uri.substring(slash + 1, nextSlash);
					}
					if ("getdata".equalsIgnoreCase(subCmd)) {
						processGetDataRequest(recvBytes);
					}
				} else {
					// Any other top-level segment, such as import, is treated as a status reply.
					processTools(recvBytes);
				}
				// Failed results advance the queue through responseFailed.
				advanceQueue();
			} else {
				// Failures cover network errors and bodies over the buffer limit; the queue still
				// advances, so later events are not held back.
				logger.error("send Tool request failed, status={}", result.getFailure());
				responseFailed();
			}
		}
	}

	/**
	 * Each call releases at most one parked event, so a call without a finished request lets two
	 * requests run at once.
	 */
	public void responseFailed() {
		logger.warn("FAILED!!");
		advanceQueue();
	}

	/**
	 * Advances the queue. The head event is handed to the send thread before it is removed.
	 * activeReq is cleared only when nothing is waiting, so the next addToSendQueue goes direct.
	 */
	private synchronized void advanceQueue() {
		// Synchronized with addToSendQueue, so an add cannot read activeReq as true just before it
		// is cleared and then park an event nobody releases. Example: A is sent directly, B and C
		// are parked; A's completion hands over B, B's hands over C, and C's finds the queue empty
		// and clears activeReq.
		QEvent qe;
		if ((qe = sendQueue.peek()) != null) {
			sync.offer(qe);
			sendQueue.remove(qe);
		} else {
			activeReq.set(false);
		}
	}

	private void processGetDataRequest(byte[] recvBytes) {
		// Decodes with the platform charset and publishes on dbGetData; a null body publishes
		// nothing.
		if (recvBytes != null) {
			String data = new String(recvBytes);
			logger.debug("processGetDataRequest, received data: {}", data);
			broker.send("dbGetData", data);
		}
	}

	// TOOLS received
	public void processTools(byte[] bytes) {
		// Status reads its own code from the body. Code 2 stops here, any other code of 1 or more
		// is posted to errorMsg, and the raw text is then checked for an invalid-session error,
		// which triggers sessionexpired.
		Status status = new Status(bytes);
		String data = new String(bytes);
		this.logger.debug("received data: {}", data);
		if (status.getCode() == 2) {
			// SessionId expired....
			return;
		} else if (status.getCode() >= 1) {
			// Error
			broker.post("errorMsg", status);
		}
		if (data != null && data.contains("error") && data.contains("Session id not valid")) {
			broker.send("sessionexpired", null);
		}
	}

	// -------------------------------------------------------------------------
	public void processGetMessages(byte[] bytes) {
		logger.debug("Messages, received data: {}", new String(bytes));
		/*
		 * id: id msg: msg ack: needsAck ts: timeStamp cuid: confirmed UserId cts:
		 * confirmed TS oid: fox Node ID dur: duration sev: severity
		 */
		List<FoxMessage> messages = new LinkedList<>();
		// Expects a top-level array of objects. The first nextToken reads the opening bracket,
		// each outer step reads one object start, and the inner loop reads field names until the
		// object ends. On a parse error, the messages read so far are still published.
		JsonFactory factory = new JsonFactory();
		JsonParser jp;
		try {
			jp = factory.createParser(bytes);
			jp.nextToken(); // skip [
			while (jp.nextToken() != JsonToken.END_ARRAY) {

				FoxMessage msg = new FoxMessage();
				messages.add(msg);
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String field = jp.getCurrentName();
					jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
					if ("id".equals(field)) {
						msg.setId(jp.getIntValue());
					} else if ("msg".equals(field)) {
						msg.setMsg(jp.getValueAsString());
					} else if ("ack".equals(field)) {
						int ack = jp.getValueAsInt();
						// Only an ack value of exactly 1 marks the message as needing
						// acknowledgement.
						msg.setNeedAck(ack == 1 ? true : false);
					} else if ("ts".equals(field)) {
						msg.setTimestamp(jp.getValueAsLong());
					} else if ("dur".equals(field)) {
						msg.setDuration(jp.getValueAsLong());
					} else if ("sev".equals(field)) {
						msg.setSeverity(jp.getValueAsInt());
					} else if ("cuid".equals(field)) {
						msg.setConfirmedUserId(jp.getValueAsString());
					} else if ("cts".equals(field)) {
						msg.setConfirmedTs(jp.getValueAsLong());
					} else if ("oid".equals(field)) {
						msg.setNodeId(jp.getValueAsString());
					}
				}
			}
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// IEventBroker.send delivers synchronously, so subscribers run on this thread before
		// advanceQueue releases the next request; post, used by several handlers below, delivers
		// asynchronously instead.
		broker.send("getMessages", messages);
	}

	// -------------------------------------------------------------------------
	// Bundle List received
	public void processGetBundles(byte[] bytes) {
		logger.debug("Bundles, received data: {}", new String(bytes));
		/*
		 * { "name": String, "symbolicName": String, "version": "version", "vendor":
		 * "vendorName", "bundleId": bundleId, "activate": boolean, "state": int,
		 * "lastModified": long, "fileSize": long, "fileDate": long }
		 */
		List<BundleInfo> bundles = new ArrayList<>();
		JsonFactory factory = new JsonFactory();
		JsonParser jp;
		try {
			jp = factory.createParser(bytes);
			jp.nextToken(); // skip [
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				BundleInfo bi = new BundleInfo();
				bundles.add(bi);
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String field = jp.getCurrentName();
					jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
					if ("name".equals(field)) {
						bi.setName(jp.getValueAsString());
					} else if ("symbolicName".equals(field)) {
						bi.setSymbolicName(jp.getValueAsString());
					} else if ("version".equals(field)) {
						// version is parsed as an OSGi Version in major.minor.micro.qualifier
						// form.
						bi.setVersion(new Version(jp.getValueAsString()));
					} else if ("vendor".equals(field)) {
						bi.setVendor(jp.getValueAsString());
					} else if ("bundleId".equals(field)) {
						bi.setBundleId(jp.getValueAsLong());
					} else if ("state".equals(field)) {
						bi.setState(jp.getValueAsInt());
					} else if ("lastModified".equals(field)) {
						bi.setLastModified(jp.getValueAsLong());
					} else if ("activate".equals(field)) {
						bi.setActivate(jp.getValueAsBoolean());
					} else if ("fileSize".equals(field)) {
						bi.setFileSize(jp.getValueAsLong());
					} else if ("fileDate".equals(field)) {
						bi.setFileDate(jp.getValueAsLong());
					}
				}
			}
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Published even when the list is empty or only partly parsed.
		broker.send("getBundles", bundles);
	}

	// -------------------------------------------------------------------------
	// Diagnistics get
	public void processGetDiagnostics(byte[] bytes) {
		logger.debug("Diagnostics, received data: {}", new String(bytes));
		// Expects one object: cfgrSessions and visuSessions are arrays of session objects,
		// systemInfo is a nested object, and the field variable is reused for the nested names.
		Diagnostics diag = new Diagnostics();
		JsonFactory factory = new JsonFactory();
		JsonParser jp;
		try {
			jp = factory.createParser(bytes);
			jp.nextToken(); // skip {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String field = jp.getCurrentName();
				jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
				if ("starttime".equals(field)) {
					diag.setServerStartTime(jp.getValueAsLong());
				} else if ("cfgrSessions".equals(field)) {
					// The value token here is the array start, so each loop step lands on the
					// start of one session object.
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						Diagnostics.CfgrSession ses = diag.new CfgrSession();
						diag.addCfgrSession(ses);
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							field = jp.getCurrentName();
							jp.nextToken();
							if ("id".equals(field)) {
								ses.sessionId = jp.getValueAsString();
							} else if ("ts".equals(field)) {
								ses.loginTime = jp.getValueAsLong();
							} else if ("user".equals(field)) {
								ses.user = jp.getValueAsString();
							} else if ("from".equals(field)) {
								ses.fromHost = jp.getValueAsString();
							}
						}
					}
				} else if ("visuSessions".equals(field)) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						Diagnostics.VisuSession ses = diag.new VisuSession();
						diag.addVisuSession(ses);
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							field = jp.getCurrentName();
							jp.nextToken();
							if ("id".equals(field)) {
								ses.sessionId = jp.getValueAsString();
							} else if ("ts".equals(field)) {
								ses.loginTime = jp.getValueAsLong();
							} else if ("user".equals(field)) {
								ses.user = jp.getValueAsString();
							} else if ("from".equals(field)) {
								ses.fromHost = jp.getValueAsString();
							}
						}
					}
				} else if ("systemInfo".equals(field)) {
					// The value token is an object start, so this loop walks the systemInfo fields
					// until its own end, and the outer loop then continues with the next top-level
					// field.
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						field = jp.getCurrentName();
						jp.nextToken();
						if ("freeMem".equals(field)) {
							diag.setFreeMem(jp.getValueAsLong());
						} else if ("allocMem".equals(field)) {
							diag.setAllocMem(jp.getValueAsLong());
						} else if ("maxMem".equals(field)) {
							diag.setMaxMem(jp.getValueAsLong());
						} else if ("totalFree".equals(field)) {
							diag.setTotalFree(jp.getValueAsLong());
						} else if ("totalMem".equals(field)) {
							diag.setTotalMem(jp.getValueAsLong());
						} else if ("usedMem".equals(field)) {
							diag.setUsedMem(jp.getValueAsLong());
						} else if ("osArch".equals(field)) {
							diag.setOsArch(jp.getValueAsString());
						} else if ("osName".equals(field)) {
							diag.setOsName(jp.getValueAsString());
						} else if ("osVersion".equals(field)) {
							diag.setOsVersion(jp.getValueAsString());
						} else if ("diskUsable".equals(field)) {
							diag.setDiskUsable(jp.getValueAsLong());
						} else if ("diskFree".equals(field)) {
							diag.setDiskFree(jp.getValueAsLong());
						} else if ("diskTotal".equals(field)) {
							diag.setDiskTotal(jp.getValueAsLong());
						} else if ("avaCpus".equals(field)) {
							diag.setAvailableCpus(jp.getValueAsInt());
						}
					}
				}
			}
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Published even if parsing stopped early, with whatever fields were set.
		broker.send("getDiagnostics", diag);
	}

	// -------------------------------------------------------------------------
	// Device Search received
	public void processDeviceSearch(byte[] bytes) {
		logger.debug("DeviceSearch, received data: {}", new String(bytes));
		/*
		 * [{ "name": name, "ip": host-IP ?,"id": id, descId:"foxDescId", "props": {
		 * "key": value, "key2": value2, ..}, "data":{ "key": value, "key2": value2, ..
		 * }, }, ]
		 */
		List<DeviceData> devices = new ArrayList<>();
		JsonFactory factory = new JsonFactory();
		JsonParser jp;
		try {
			jp = factory.createParser(bytes);
			jp.nextToken(); // skip [
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				DeviceData dev = new DeviceData();
				devices.add(dev);
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String field = jp.getCurrentName();
					jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
					if ("name".equals(field)) {
						dev.setName(jp.getValueAsString());
					} else if ("ip".equals(field)) {
						dev.setIp(jp.getValueAsString());
					} else if ("descId".equals(field)) {
						dev.setDescId(jp.getValueAsString());
					} else if ("props".equals(field)) {
						// The map is created on the first entry, so an empty props object leaves
						// the device without properties; data below works the same way.
						Map<String, String> props = null;
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							if (props == null) {
								props = new HashMap<>();
								dev.setProperties(props);
							}
							String key = jp.getCurrentName();
							String value = jp.getValueAsString();
							props.put(key, value);
						}
					} else if ("data".equals(field)) {
						Map<String, String> data = null;
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							if (data == null) {
								data = new HashMap<>();
								dev.setData(data);
							}
							String key = jp.getCurrentName();
							String value = jp.getValueAsString();
							data.put(key, value);
						}
					}
				}
			}
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Published synchronously on foundDevices, including any devices read before a parse
		// error.
		broker.send("foundDevices", devices);
	}

	// -------------------------------------------------------------------------
	// Get LOG-Level classes received
	public void processGetLogLevelClasses(byte[] bytes) {
		/*
		 * [{ "n": Name, "l": Level, }, { "n": Name, "l": Level, }, ... ]
		 */
		List<LogLevelObject> logLevelClasses = new LinkedList<>();
		JsonFactory factory = new JsonFactory();
		JsonParser jp;
		try {
			jp = factory.createParser(bytes);
			jp.nextToken(); // skip [
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				LogLevelObject obj = new LogLevelObject();
				logLevelClasses.add(obj);
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String field = jp.getCurrentName();
					jp.nextToken();
					// n holds a class name and l its level as text; other fields are ignored.
					if ("n".equals(field)) {
						obj.setClassName(jp.getValueAsString());
					} else if ("l".equals(field)) {
						obj.setLevel(jp.getValueAsString());
					}
				}
			}
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		broker.send("listLoggers", logLevelClasses);
	}

	// -------------------------------------------------------------------------
	// Get Undo List received
	public void processGetUndoList(byte[] bytes) {
		/*
		 * [{ "id": number, "name": String ,},]
		 */
		List<UndoEntry> undoEntries = new LinkedList<>();
		JsonFactory factory = new JsonFactory();
		JsonParser jp;
		try {
			jp = factory.createParser(bytes);
			jp.nextToken(); // skip [
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				UndoEntry e = new UndoEntry();
				undoEntries.add(e);
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String field = jp.getCurrentName();
					jp.nextToken();
					// Each entry keeps only id and name; the list goes out on undoList even if
					// parsing failed midway.
					if ("id".equals(field)) {
						e.setId(jp.getValueAsInt());
					} else if ("name".equals(field)) {
						e.setName(jp.getValueAsString());
					}
				}
			}
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		broker.send("undoList", undoEntries);
	}

	// -------------------------------------------------------------------------
	// Inject license
	public void processInjectLicense(byte[] bytes) {
		String str = new String(bytes);
		logger.debug(new StringBuilder("new license injected to foxcore:").append(str).toString());
		LicenseInfo licInfo = null;
		// An empty body skips parsing and publishes a null license. Otherwise a new LicenseInfo is
		// stored in loginData before its fields are read, so a parse error leaves a partly filled
		// license there.
		if (str != null && !str.isEmpty()) {
			JsonFactory factory = new JsonFactory();
			JsonParser jp;
			try {
				jp = factory.createParser(bytes);
				jp.nextToken(); // skip {
				licInfo = new LicenseInfo();
				loginData.setLicenseInfo(licInfo);
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String field2 = jp.getCurrentName();
					jp.nextToken();
					if ("valid".equals(field2)) {
						// Any value above 0 counts as valid.
						licInfo.setValid(jp.getValueAsInt() > 0);
					} else if ("endTime".equals(field2)) {
						licInfo.setEndTime(jp.getValueAsLong());
					} else if ("maxObjs".equals(field2)) {
						licInfo.setMaxObjects(jp.getValueAsInt());
					} else if ("issueTime".equals(field2)) {
						licInfo.setIssueTime(jp.getValueAsLong());
					} else if ("issuedBy".equals(field2)) {
						licInfo.setIssuedBy(jp.getValueAsString());
					} else if ("updateTime".equals(field2)) {
						licInfo.setUpdateTime(jp.getValueAsLong());
					} else if ("updatedBy".equals(field2)) {
						licInfo.setUpdatedBy(jp.getValueAsString());
					} else if ("licensee".equals(field2)) {
						licInfo.setLicensee(jp.getValueAsString());
					} else if ("restr".equals(field2)) {
						// restr is an array of node restrictions, each with a maxObjs limit, a
						// name and an ids array of node description ids.
						List<FoxValidNode> restrictions = new LinkedList<>();
						licInfo.setRestrictions(restrictions);
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							FoxValidNode vn = new FoxValidNode();
							restrictions.add(vn);
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String field3 = jp.getCurrentName();
								jp.nextToken();
								if ("maxObjs".equals(field3)) {
									vn.setMaxObjects(jp.getValueAsInt());
								} else if ("name".equals(field3)) {
									vn.setName(jp.getValueAsString());
								} else if ("ids".equals(field3)) {
									List<String> nodeDescIds = new LinkedList<>();
									vn.setNodeDescIds(nodeDescIds);
									while (jp.nextToken() != JsonToken.END_ARRAY) {
										String nDescId = jp.getValueAsString();
										nodeDescIds.add(nDescId);
									}
								}
							}
						}
					} else if ("licBundles".equals(field2)) {
						List<FoxValidBundle> licBundles = new LinkedList<>();
						licInfo.setLicBundles(licBundles);
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							FoxValidBundle vb = new FoxValidBundle();
							licBundles.add(vb);
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String field3 = jp.getCurrentName();
								jp.nextToken();
								if ("id".equals(field3)) {
									vb.setBundleId(jp.getValueAsString());
								} else if ("name".equals(field3)) {
									vb.setName(jp.getValueAsString());
								} else if ("endTs".equals(field3)) {
									vb.setEndTs(jp.getValueAsLong());
								}
							}
						}
					} else if ("licWarns".equals(field2)) {
						// Each warning becomes a Status with code c and text m.
						List<Status> licWarns = new LinkedList<>();
						licInfo.setLicenseWarnings(licWarns);
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							Status s = new Status();
							licWarns.add(s);
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String field3 = jp.getCurrentName();
								jp.nextToken();
								if ("c".equals(field3)) {
									s.setCode(jp.getValueAsInt());
								} else if ("m".equals(field3)) {
									s.setStatusText(jp.getValueAsString());
								}
							}
						}
					}
				}
				jp.close();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// licenseInjected is sent even when parsing failed or the body was empty.
		broker.send("licenseInjected", licInfo);
	}

	// -------------------------------------------------------------------------
	private void processExport(byte[] bytes) {
		// Without a target file the bytes are dropped. The file is overwritten, and exportFile is
		// cleared even after a write error, so a later response is not written to it.
		if (exportFile != null) {
			try (FileOutputStream fos = new FileOutputStream(exportFile)) {
				fos.write(bytes);
				this.logger.debug("file written: {}", this.exportFile.getAbsolutePath());
			} catch (FileNotFoundException e) {
				fileNotWritten(e);
			} catch (IOException e) {
				fileNotWritten(e);
			}
			this.exportFile = null;
		}
	}

	// -------------------------------------------------------------------------
	// A download whose target file cannot be created or written is shown as an error.
	private void fileNotWritten(IOException e) {
		e.printStackTrace();
		Status status = new Status();
		// Code 1 marks an error, matching the codes processTools forwards to errorMsg.
		status.setCode(1);
		status.setStatusText(e.getMessage());
		broker.post("errorMsg", status);
	}

	// -------------------------------------------------------------------------
	private void processFirmwareUpdate(byte[] bytes) {
		this.logger.debug("received data: {}", new String(bytes));
		// The whole response text serves as the status and is posted asynchronously.
		broker.post("statusFirmwareUpdate", new String(bytes));
	}

	// -------------------------------------------------------------------------
	// Get Icons
	public void processGetIcons(byte[] bytes) {
		logger.debug("Icons received, len:{}", bytes.length);
		// The raw bytes are posted without parsing.
		broker.post("icons", bytes);
	}

	// -------------------------------------------------------------------------
	// processFile_CMD,
	public void processFileCmd(String cmd, String path, String name, byte[] bytes) {
		// cmd, path and name come from the request URI, not from the body; an unknown cmd
		// publishes nothing.
		if ("list".equals(cmd)) {
			logger.info("FileCmd:{}, received data: {}", cmd, new String(bytes));
			// returns: {"files":[{ "name": String,"size": long, "date": long, "dir": bool },
			// ...]}

			// File/Folder List ----------------------------
			RequestListFiles req = new RequestListFiles();
			// Every entry carries the requested path, as the JSON gives each file only a name,
			// size, date and dir flag.
			req.setFiles(new ArrayList<>());
			req.setPath(path);
			// remove other listFiles from memory ?

			JsonFactory factory = new JsonFactory();
			JsonParser jp;
			try {
				jp = factory.createParser(bytes);
				// Expects one object with a files array plus freespace and totalspace numbers, in
				// any order.
				jp.nextToken(); // skip {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldFiles = jp.getCurrentName(); // files
					jp.nextToken();
					if ("files".equals(fieldFiles)) {
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							FileEntry file = new FileEntry();
							file.setPath(path);
							req.getFiles().add(file);
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String field = jp.getCurrentName();
								jp.nextToken();
								if ("name".equals(field)) {
									file.setName(jp.getValueAsString());
								} else if ("size".equals(field)) {
									file.setSize(jp.getValueAsLong());
								} else if ("date".equals(field)) {
									file.setDate(jp.getValueAsLong());
								} else if ("dir".equals(field)) {
									file.setDirectory(jp.getValueAsBoolean());
								}
							}
						}
					} else if ("freespace".equals(fieldFiles)) {
						req.setFreeSpace(jp.getValueAsLong());
					} else if ("totalspace".equals(fieldFiles)) {
						req.setTotalSpace(jp.getValueAsLong());
					}
				}
				jp.close();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			broker.send("listFiles", req);
		} else if ("get".equals(cmd)) {
			// Without a target file, the bytes are published as getFile together with the path and
			// name from the URI.
			if (exportFile != null) {
				try (FileOutputStream fos = new FileOutputStream(exportFile)) {
					fos.write(bytes);
					this.logger.debug("file written: {}", this.exportFile.getAbsolutePath());
				} catch (FileNotFoundException e) {
					fileNotWritten(e);
				} catch (IOException e) {
					fileNotWritten(e);
				}
				this.exportFile = null;
			} else {
				RequestGetFile req = new RequestGetFile();
				req.setName(name);
				req.setPath(path);
				req.setBytes(bytes);
				broker.send("getFile", req);
			}
		} else if ("put".equals(cmd)) {
			// returns status message: ok: "...file received" or error...
			broker.send("fileUploaded", new String(bytes));
		} else if ("ren".equals(cmd)) {
			// returns status message: ok: "old file name" -> "new file name"
			broker.send("fileRenamed", new String(bytes));
		} else if ("del".equals(cmd)) {
			// returns status message: ok: "... deleted"
			broker.send("fileDeleted", new String(bytes));
		} else if ("mkdir".equals(cmd)) {
			// returns status message: ok: "...created"
			broker.send("dirCreated", new String(bytes));
		}
	}

	// =========================================================================
	public class QEvent {
		/**
		 * Base queue event: a URL sent as a GET. Subclasses add a body or a target file, and
		 * SendQueueThread picks the request kind from the runtime type.
		 */
		String url;

		QEvent(String url) {
			this.url = url;
		}
	}

	public class QEventPost extends QEvent {
		/**
		 * Body of a text/plain POST.
		 */
		byte[] data;

		QEventPost(String url, byte[] data) {
			super(url);
			this.data = data;
		}
	}

	public class QImportEvent extends QEvent {
		/**
		 * Body posted to the import URL.
		 */
		byte[] data;

		QImportEvent(String url, byte[] data) {
			super(url);
			this.data = data;
		}
	}

	public class QExportEvent extends QEvent {
		/**
		 * File the export response body is written to.
		 */
		File file;

		QExportEvent(String url, File file) {
			super(url);
			this.file = file;
		}
	}

	public class QBundleUploadEvent extends QEvent {
		/**
		 * Body posted for bundle, firmware or SCADA object uploads.
		 */
		byte[] data;

		QBundleUploadEvent(String url, byte[] data) {
			super(url);
			this.data = data;
		}
	}

	public class QBundleDownloadEvent extends QEvent {
		/**
		 * Target file for the download, or null to have the bytes published.
		 */
		File file;

		QBundleDownloadEvent(String url, File file) {
			super(url);
			this.file = file;
		}
	}

	public class QFileUploadEvent extends QEvent {
		/**
		 * File content posted with a cmd=put URL.
		 */
		byte[] data;

		QFileUploadEvent(String url, byte[] data) {
			super(url);
			this.data = data;
		}
	}

	public class QFileDownloadEvent extends QEvent {
		/**
		 * File the cmd=get response body is written to.
		 */
		File file;

		QFileDownloadEvent(String url, File file) {
			super(url);
			this.file = file;
		}
	}

	public class QFileCmdEvent extends QEvent {
		/**
		 * Sent exactly like a plain QEvent GET, with its own trace message; exportFile is not set
		 * for it.
		 */
		QFileCmdEvent(String url) {
			super(url);
		}
	}

	// =========================================================================
	class SendQueueThread implements Runnable {

		/**
		 * Loops for the life of the executor. It waits on sync, copies any target file into
		 * exportFile before sending so the response handler finds it, then sends without waiting
		 * for the reply. The plain QEvent branch must stay last, because instanceof QEvent matches
		 * every event.
		 */
		@Override
		public void run() {
			String url;
			while (true) {
				try {
					logger.trace("before sync.take...");
					// Blocks until addToSendQueue or advanceQueue hands over an event.
					QEvent qe = sync.take(); // blocks if nothing in queue
					logger.trace("SendQueueThread, Sync flag activated...");
					if (qe instanceof QImportEvent) {
						url = qe.url;
						byte[] data = ((QImportEvent) qe).data;
						logger.trace("send: QImportEvent url={}", url);
						sendPostRequest(url, data);
					} else if (qe instanceof QExportEvent) {
						url = qe.url;
						logger.trace("send: QExportEvent url={}", url);
						// Read later by the response handler on a Jetty thread.
						exportFile = ((QExportEvent) qe).file;
						sendRequest(url);
					} else if (qe instanceof QBundleUploadEvent) {
						url = qe.url;
						logger.trace("send: QBundleUploadEvent url={}", url);
						byte[] data = ((QBundleUploadEvent) qe).data;
						sendPostRequest(url, data);
					} else if (qe instanceof QBundleDownloadEvent) {
						url = qe.url;
						logger.trace("send: QBundleDownloadEvent url={}", url);
						exportFile = ((QBundleDownloadEvent) qe).file;
						sendRequest(url);
					} else if (qe instanceof QFileUploadEvent) {
						url = qe.url;
						logger.trace("send: QFileUploadEvent url={}", url);
						byte[] data = ((QFileUploadEvent) qe).data;
						sendPostRequest(url, data);
					} else if (qe instanceof QFileDownloadEvent) {
						url = qe.url;
						logger.trace("send: QFileDownloadEvent url={}", url);
						exportFile = ((QFileDownloadEvent) qe).file;
						sendRequest(url);
					} else if (qe instanceof QFileCmdEvent) {
						url = qe.url;
						logger.trace("send: QFileCmdEvent url={}", url);
						sendRequest(url);
					} else if (qe instanceof QEventPost) {
						url = qe.url;
						byte[] data = ((QEventPost) qe).data;
						logger.trace("send: QEventPost url={}", url);
						sendPostRequest(url, data);
					} else if (qe instanceof QEvent) {
						url = qe.url;
						logger.trace("send: QEvent url={}", url);
						sendRequest(url);
					}
				} catch (InterruptedException e) {
					// An interrupt is printed and the loop keeps waiting.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Entry point of every send method. When no request is active and nothing waits in sync, the
	 * event goes straight to the send thread; otherwise it is parked until advanceQueue releases
	 * it. Being synchronized with advanceQueue keeps the activeReq test and update atomic against
	 * the release path.
	 */
	public synchronized void addToSendQueue(QEvent qEvent) {
		logger.debug("add to Send Queue:{}, SendQueue size:{}", qEvent, sendQueue.size());
		if (!activeReq.get() && sync.isEmpty()) { // go directly to the sync queue, send-thread will take
			// confirm flag has to be set, when all finished, so that I can check here for
			// it
			activeReq.set(true);
			if (!sync.offer(qEvent)) {
				// now this should never happen, but what happens if?
				logger.warn("sync queue should be empty here! - this might be a bug");
			}
		} else {
			// If sendQueue already holds 100 events, offer returns false and this event is lost,
			// leaving only the error log.
			if (!sendQueue.offer(qEvent)) {
				logger.error("qEvent could not be added to SendQueue - This could be an outOfMemory issue?");
			}
			// Reached once the queue is full, at 100 events.
			if (sendQueue.size() >= SEND_QUEUE_SIZE) {
				logger.warn("sendQueue reached critical size: {}", sendQueue.size());
			}
			logger.trace("added to sendQueue");
		}
	}
	
	// -------------------------------------------------------------------------
	//	ListSadaObject received
	private void processListScada(byte[] recvBytes) {	
		// Expects an array of objects; unlike the other list parsers it catches every exception
		// and posts the list asynchronously rather than sending it.
		List<ScadaObjectInfo> scadaObjects = new ArrayList<>();
		JsonFactory factory = new JsonFactory();
		JsonParser jp;
		try {
			jp = factory.createParser(recvBytes);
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
							// A malformed version string only prints a message and leaves the
							// version unset, so one bad entry does not stop the list.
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
		
		broker.post("coreListScadaObjects", scadaObjects);	
	}
	
	//--------------------------------------------------------------------------
	// Upload Scada Object 
	private void processUploadScadaObj(byte[] recvBytes) {
		JsonResponse sr = new JsonResponse();
		JsonFactory factory = new JsonFactory();	
		JsonParser jp;
		try {
			jp = factory.createParser(recvBytes);
			jp.nextToken();
			
			// The loop condition reads a field name, and the extra nextToken moves to its value,
			// whose current name is still that field. A reply such as ok or error with a text sets
			// the flag and message; any exception leaves the defaults, which are still posted.
			while(jp.nextToken() != JsonToken.END_OBJECT){
				jp.nextToken();
				String currentName = jp.getCurrentName();
				if (currentName.equals("ok")) {
					sr.setOk(true);
					sr.setMessage(jp.getValueAsString());
				}
				else if (currentName.equals("error")) {	
					sr.setOk(false);
					sr.setMessage(jp.getValueAsString());
				}
			}			
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}	
		
		broker.post("coreScadaObjectUploaded", sr);	
	}
	
	//--------------------------------------------------------------------------
	// delete Scada Object
	private void processDeleteScadaObj(byte[] recvBytes) {
		JsonResponse sr = new JsonResponse();
		JsonFactory factory = new JsonFactory();	
		JsonParser jp;
		try {
			jp = factory.createParser(recvBytes);
			jp.nextToken();
		
			while(jp.nextToken() != JsonToken.END_OBJECT){
				jp.nextToken();
				String currentName = jp.getCurrentName();
				if (currentName.equals("ok")) {
					sr.setOk(true);
					sr.setMessage(jp.getValueAsString());
				}
				else if (currentName.equals("error")) {	
					sr.setOk(false);
					sr.setMessage(jp.getValueAsString());
				}
				else if (currentName.equals("id")) {
					// The id field, when present, is kept as the response data.
					sr.setData(jp.getValueAsInt());
				}
			}		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		broker.post("coreScadaObjectDeleted", sr);
	}
	
	//-------------------------------------------------------------------------
	//Download Scad Object
	private void processDownloadScadaObj(byte[] recvBytes) {
	
		// Reached only when no target file was set for the download, so subscribers receive the
		// raw bytes.
		broker.post("coreScadaObjectDownloaded", recvBytes);
	}

}
