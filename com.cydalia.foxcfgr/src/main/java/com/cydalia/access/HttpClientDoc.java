/*
 * Requests documentation texts from a remote service over HTTP and publishes the answers on an
 * event broker. Each public send method builds a query URL and puts an event on a bounded queue. A
 * single executor thread takes events in order, sends them with the Jetty client and dispatches
 * each response by the request type found in its query parameters. Node descriptions are also
 * cached under ./cache and served from there when a cached copy exists.
 */
package com.cydalia.access;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.bundles.BundleVersionText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.slf4j.LoggerFactory;

public class HttpClientDoc   {
	private Logger logger=(Logger)LoggerFactory.getLogger(getClass());
	private HttpClient client;
	private IEventBroker broker;
	/**
	 * Each request appends its type and parameters to this base, for example
	 * "getNodeDesc&nodeDescId=A1&version=2&language=en".
	 */
	private String urlBase="http://"+Branding.REAL_DOCU_SERVICE+"/?";

	static final int SEND_QUEUE_SIZE=1000;
	private SendQueueThread sendQueueThread;
	private ExecutorService executorSendThread=Executors.newSingleThreadExecutor();
	/**
	 * The queue holds at most SEND_QUEUE_SIZE (1000) events. Producers add to it, and only the
	 * SendQueueThread takes from it, so requests are sent one at a time in arrival order.
	 */
	private BlockingQueue<QEvent> sendQueue = new LinkedBlockingQueue<QEvent>(SEND_QUEUE_SIZE);

	/**
	 * The consumer thread is started before client.start(). A failure to start the client is only
	 * printed, and the object is still constructed.
	 */
	public HttpClientDoc(LoginData loginData, IEventBroker broker) {
		logger.setLevel(Level.DEBUG);
		

		this.broker=broker;
		client=loginData.getClient();
		logger.debug("HttpClientDoc created");
		
		sendQueueThread=new SendQueueThread();
		executorSendThread.execute(sendQueueThread);
		
		try {
			client.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A null language falls back to "en". The answer arrives later on the broker topic
	 * "getDocFullDesc", not as a return value.
	 */
	public void sendGetFullDesc(String nodeDescId, String version, String language) {
		if (language==null) {
			language="en";
		}
		String url=urlBase+"getFullDesc"+"&nodeDescId="+nodeDescId+"&version="+version+"&language="+language;
		logger.debug(url);
		
		HttpClientDoc.QEvent ev=new HttpClientDoc.QEvent(url);
		addToSendQueue(ev);
	}
	
	public void sendGetBundleFullDesc(String bundleId, String version, String language) {
		if (language==null) {
			language="en";
		}
		String url=urlBase+"getBundleFullDesc"+"&bundleId="+bundleId+"&version="+version+"&language="+language;
		logger.debug(url);
		
		HttpClientDoc.QEvent ev=new HttpClientDoc.QEvent(url);
		addToSendQueue(ev);
	}

	/**
	 * Uses a QEventGetDocNodeDesc so the consumer thread can check the cache by id, version and
	 * language before contacting the server.
	 */
	public void sendGetNodeDesc(String nodeDescId, String version, String language) {
		if (language==null) {
			language="en";
		}
		String url=urlBase+"getNodeDesc"+"&nodeDescId="+nodeDescId+"&version="+version+"&language="+language;
		QEventGetDocNodeDesc ev=new QEventGetDocNodeDesc(url,nodeDescId,version,language);
		addToSendQueue(ev);
	}

	/**
	 * This request carries no language. The consumer dispatches it like a plain QEvent, and the
	 * answer is published on "getBundleVersionText".
	 */
	public void sendGetVersionText(String bundleId, String version) {
		String url=urlBase+"getVersionText&bundleId="+bundleId+"&version="+version;
		QEventGetVersionText ev=new QEventGetVersionText(url,bundleId,version);
		addToSendQueue(ev);
	}
	
	/**
	 * A request without a body is sent as GET through sendPostRequest.
	 */
	private void sendRequest (String url) {
		if (client!=null) {
			sendPostRequest(url,null);
		} else {
			logger.error("no active session!");
		}	
	}
	
	/**
	 * With data the request is a POST with content type "text/json"; with null data it is a GET.
	 * The call blocks on the queue thread until the response arrives or fails.
	 */
	private void sendPostRequest (String url,byte[] data) {
		if (client!=null) {
			
			Request req;
			if (data!=null) { 
				req= client.newRequest(url).method(HttpMethod.POST)
						.content(new BytesContentProvider("text/json", data));
			} else {
				req= client.newRequest(url).method(HttpMethod.GET);
			}
			
			try {
				ContentResponse resp = req.send();
				if (resp!=null) {
					byte[] recvBytes=resp.getContent();
					// The request type is the bare parameter name placed right after "?", so it is
					// found by checking which of the four names is present. A response matching
					// none of them is dropped.
					if (resp.getRequest().getParams().get("getFullDesc")!=null) {
						String nodeDescId=resp.getRequest().getParams().get("nodeDescId").getValue();
						String version=resp.getRequest().getParams().get("version").getValue();
						String language=resp.getRequest().getParams().get("language").getValue();
						processGetFullDesc(nodeDescId, version, language,recvBytes);
					} else if (resp.getRequest().getParams().get("getNodeDesc")!=null) {
						String nodeDescId=resp.getRequest().getParams().get("nodeDescId").getValue();
						String version=resp.getRequest().getParams().get("version").getValue();
						String language=resp.getRequest().getParams().get("language").getValue();
						processGetNodeDesc(nodeDescId, version, language,recvBytes,false);
					} else if (resp.getRequest().getParams().get("getBundleFullDesc")!=null) {
						String bundleId=resp.getRequest().getParams().get("bundleId").getValue();
						String version=resp.getRequest().getParams().get("version").getValue();
						String language=resp.getRequest().getParams().get("language").getValue();
						processGetBundleFullDesc(bundleId, version, language,recvBytes);
					} else if (resp.getRequest().getParams().get("getVersionText")!=null) {
						String bundleId=resp.getRequest().getParams().get("bundleId").getValue();
						String version=resp.getRequest().getParams().get("version").getValue();
						processGetVersionText(bundleId, version, recvBytes);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restoring the interrupt flag makes the next sendQueue.take() throw at once,
				// which ends the consumer loop.
				Thread.currentThread().interrupt();
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				logger.error("request failed: {}", url, e);
			}
		} else {
			logger.error("no active session!");
		}	
	}
	
	/**
	 * The body is decoded as UTF-8 and published as HTML on "getDocFullDesc". IEventBroker.send
	 * delivers synchronously on the queue thread.
	 */
	private void processGetFullDesc(String nodeDescId, String version, String language, byte[] recvBytes) {
		DocFullDesc dfd=new DocFullDesc();
		dfd.setId(nodeDescId);
		dfd.setVersion(version);
		dfd.setLanguage(language);
		
		try {
			dfd.setHtml(new String(recvBytes,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		broker.send("getDocFullDesc", dfd);

	}
	
	private void processGetBundleFullDesc(String bundleId, String version, String language, byte[] recvBytes) {
		DocFullDesc dfd=new DocFullDesc();
		dfd.setId(bundleId);
		dfd.setVersion(version);
		dfd.setLanguage(language);
		
		try {
			dfd.setHtml(new String(recvBytes,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		broker.send("getDocBundleFullDesc", dfd);

	}

	private void processGetVersionText(String bundleId, String version, byte[] recvBytes) {
		BundleVersionText bvt=new BundleVersionText();
		bvt.setId(bundleId);
		bvt.setVersion(version);
		
		try {
			bvt.setHtml(new String(recvBytes,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		broker.send("getBundleVersionText", bvt);

	}

	/**
	 * When fromFile is false the bytes came from the server and may be cached. When it is true
	 * they were read from the cache, and nothing is written back.
	 */
	private void processGetNodeDesc(String nodeDescId, String version, String language, byte[] recvBytes, boolean fromFile) {

		try {
			String str=new String(recvBytes,"UTF-8");
			if (!fromFile) {
				File dir=new File("./cache/");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				
				// The cache key joins the three parameters with underscores. For nodeDescId "A1",
				// version "2" and language "en" the file is ./cache/A1_2_en, the same path the
				// consumer thread checks.
				File file=new File("./cache/"+nodeDescId+"_"+version+"_"+language);
				// An existing cache file is never overwritten. Only a body that parses as a node
				// description is stored; warnings, errors and unparseable bodies are not cached.
				if (!file.exists() && isValidNodeDesc(str)) {
					FileOutputStream fos;
					try {
						fos = new FileOutputStream(file);
						fos.write(recvBytes);
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				logger.trace("received:{}",str);
			}
			if (str.startsWith("{\"warn\"")||str.startsWith("{\"error\"")) {
				// warning and error responses are not forwarded
			} else { 
				ObjectMapper mapper = new ObjectMapper();
				// A body that fails to parse is printed by the catch blocks below, and nothing is
				// published.
				DocNodeDesc docNd=mapper.readValue(new String(recvBytes,"UTF-8"), new TypeReference<DocNodeDesc>() {});
				
				broker.send("getDocNodeDesc", docNd);
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies the same tests used for forwarding (no warn or error prefix and a full Jackson
	 * parse) so that only bodies that would be published are cached.
	 */
	private boolean isValidNodeDesc(String str) {
		if (str.startsWith("{\"warn\"")||str.startsWith("{\"error\"")) {
			return false;
		}
		try {
			new ObjectMapper().readValue(str, new TypeReference<DocNodeDesc>() {});
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * The base queue entry: just the URL to send with GET. Subclasses add data the consumer needs.
	 */
	public class QEvent {
		 QEvent(String url) {
				this.url=url;
		 }

		String url;
	}
	
	/**
	 * Carries a request body, which makes the consumer send a POST.
	 */
	public class QEventPost extends QEvent {
		QEventPost(String url,byte[] data) {
			super(url);
			this.data=data;
		}
		byte[] data;
	}

	/**
	 * Carries the cache key parts alongside the URL so a cached copy can be found without parsing
	 * the URL.
	 */
	public class QEventGetDocNodeDesc extends QEvent {
		QEventGetDocNodeDesc(String url, String nodeDescId, String version, String language) {
			super(url);
			this.nodeDescId=nodeDescId;
			this.version=version;
			this.language=language;
		}
		String nodeDescId;
		String version;
		String language;
	}
	
	public class QEventGetVersionText extends QEvent {
		QEventGetVersionText(String url, String bundleId, String version) {
			super(url);
			this.bundleId=bundleId;
			this.version=version;
		}
		String bundleId;
		String version;
	}
	
	
	/**
	 * Runs on the single executor thread for the life of this object and is the only code that
	 * takes from sendQueue.
	 */
	class SendQueueThread implements Runnable {
		@Override
		public void run() {
			// take() blocks until an event arrives. The loop ends when the thread is interrupted.
			while (true) {
				try {
					QEvent qe;
					qe = sendQueue.take();
					logger.trace("SendQueueThread Doc, Sync flag activated...");
					// Subclasses are tested before the base class, because every event is an
					// instance of QEvent and would otherwise take the plain GET branch.
					if (qe instanceof QEventGetDocNodeDesc) {
						QEventGetDocNodeDesc e=(QEventGetDocNodeDesc)qe;
						// a cached node description is served from disk instead of the server
						File file=new File("./cache/"+e.nodeDescId+"_"+e.version+"_"+e.language);
						if (file.exists()) {
							FileInputStream fileInputStream=null;
						  
							// The buffer is sized from the file length, and a single read is
							// expected to fill it.
							byte[] bytes = new byte[(int) file.length()];
						  
							try {
								fileInputStream = new FileInputStream(file);
								fileInputStream.read(bytes);
								fileInputStream.close();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						  
							// Passing true here skips the cache write and only logs the text at
							// trace level before parsing.
							processGetNodeDesc(e.nodeDescId, e.version, e.language, bytes,true);
							
						} else {  
							String url = qe.url;
							logger.trace("send: QEvent Doc url={}", url);
							sendRequest(url);
						}
					} else if (qe instanceof QEventPost) {
						String url=qe.url;
						byte[] data=((QEventPost)qe).data;
						logger.trace("send: QEventPost Doc url={}", url);
						sendPostRequest(url,data);
					} else if (qe instanceof QEvent) {
						String url=qe.url;
						logger.trace("send: QEvent Doc url={}", url);
						sendRequest(url);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * offer does not block. When the queue already holds 1000 events, the new event is logged as
	 * an error and discarded.
	 */
	public void addToSendQueue(QEvent qEvent) {
		logger.trace("add to Send Queue:{}, SendQueue size:{}",qEvent,sendQueue.size());
		if (!sendQueue.offer(qEvent)) {
			logger.error("qEvent could not be added to SendQueue - This could be an outOfMemory issue?");
		}
		// Reaching this warning means the queue is full, so further events will be discarded until
		// the consumer catches up.
		if (sendQueue.size()>=SEND_QUEUE_SIZE) {
			logger.warn("sendQueue reached critical size: {}",sendQueue.size());
		}
		logger.trace("added to sendQueue");
	}
	
	
}
