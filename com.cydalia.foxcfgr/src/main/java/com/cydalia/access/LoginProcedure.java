/*
 * Logs in to a core server over HTTP, then loads template descriptions, node descriptions, icons,
 * the node configuration and the connections in a fixed chain, and finally enters an endless poll
 * loop for changes. Each step sends an asynchronous request. Every reply comes back to one shared
 * callback, which picks the handler from the first path segment. Each handler starts the next
 * step, either with a new request or by reading a cache file under ./cache/ whose name matches the
 * versions the server reported. Results go out as events on the Eclipse event broker, most of them
 * wrapped with the core id. The loginData built from the login reply supplies the session id and
 * the cache names to every later step, so no later step can run before the login reply has been
 * handled.
 */
package com.cydalia.access;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.bundles.BundleInfo;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.osgi.framework.Version;
import org.slf4j.LoggerFactory;

/**
 * An instance for core 0 owns its HttpClient. An instance for a core above 0 borrows that client
 * and tags its requests and node ids with its core id.
 */
public class LoginProcedure {
		
	
	/**
	 * Receives every result and status event; send delivers synchronously, post asynchronously.
	 */
	private IEventBroker broker;
	private HttpClient client;
	/**
	 * Built fresh from each login reply and read by every later step for the session id, the
	 * versions and the cache names; it stays null until a reply has been parsed.
	 */
	private LoginData loginData;
	private String urlBase;
	/**
	 * Copied into loginData; only the first constructor sets it.
	 */
	private String host;
	private String user;
	private String pwd;
	private int coreId = 0;

	/**
	 * Session id of core 0's login, appended to every request of a core above 0.
	 */
	private String mainSessionId = null;
	
	
	/**
	 * When true, no cache file is read and the units file is not written, though replies fetched
	 * over HTTP are still saved to their cache files.
	 */
	private boolean noCaching = false;
	/**
	 * Set by processLogin when the server's units differ from the cached ones; forces templates,
	 * node descriptions, config and connections to be fetched again, but not icons.
	 */
	private boolean resetUnits = false;
	/**
	 * Written by cancelMe and read on the client's callback threads, hence volatile; once it is
	 * true, every reply is dropped.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * The level set in the first constructor applies to the logback logger of this class name,
	 * which all instances share.
	 */
	private Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());

	/**
	 * Both values go into every poll URL, giving "maxtime=10000,mintime=100".
	 */
	final static long MAX_POLL_TIME = 10000L;
	final static long MIN_POLL_TIME = 100L;

		
	/**
	 * Constructor for core 0: builds the base URL, creates and starts a private client and sends
	 * the login at once.
	 */
	public LoginProcedure(String host, String user, String pwd, IEventBroker broker, boolean noCaching){
		
		this.noCaching = noCaching;
		
		if (host != null &&  host.contains(":")){
			this.urlBase = "http://" + host+"/";
		}else{
			this.urlBase = "http://" + host+":8080/";
		}
		this.host = host;

		this.broker = broker;
		
		logger.setLevel(Level.INFO);
		
        logger.debug("Login started...");        
        if (client != null ){
        	logger.error("Client is not NULL");
        }
        // This client is handed out through getClient and is the kind the second constructor
        // takes; cancelMe on core 0 stops it.
        client = new HttpClient();
        // Jetty timeouts are in milliseconds: 5 seconds to connect, and 30 seconds of idle time
        // before a connection is closed.
        client.setConnectTimeout(5000);
        client.setIdleTimeout(30000);
        client.setMaxConnectionsPerDestination(200);
        client.setMaxRequestsQueuedPerDestination(100);
        // A failed start is only printed; the login request below is still sent.
        try {
			client.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
       
        // The login is fired from the constructor, so the chain starts as soon as the object
        // exists and the broker must already be able to take events.
        sendLogin(user, pwd);

	}

	/**
	 * Constructor for a further core of a multicore setup. It reuses core 0's running client, logs
	 * in under coreId and adds core 0's session id to each of its requests. No host is stored
	 * here, so this core's loginData carries a null host.
	 */
	public LoginProcedure(HttpClient client, int coreId, String urlBase, IEventBroker broker, String mainSessionId, String user, String pwd){

		this.client = client;
		this.coreId = coreId;
		this.mainSessionId = mainSessionId; 
		this.broker = broker;
		this.urlBase = urlBase;
		
		// the core is logged in with the user and password of the login to core 0
		sendLogin(user, pwd);
	}
	
	
	
	
	/**
	 * Lets further cores reuse this running client.
	 */
	public HttpClient getClient(){
		return client;
	}
	
	
	/**
	 * After this call, the callback ignores every reply that arrives later, failures included.
	 */
	public void cancelMe(){
		logger.info("CANCEL");
		cancelled = true;
		// a multicore core shares the client of core 0: only its own replies are no longer handled
		if (coreId > 0) return;
				
		// For core 0, stopping the shared client also aborts the requests of the other cores that
		// are still pending on it.
		logger.info("CLOSE");
		try {
			client.stop();
		} catch (Exception e) {
			logger.info("EXCEPTION");
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Keeps the credentials so processLogin can copy them into loginData.
	 */
	private void sendLogin(String user, String pwd){
		logger.debug("send Login");
		this.user = user;
		this.pwd = pwd;
		// the values are form-encoded, so a ',', '/', '?', '#' or '%' in them stays part of the value
		String req = "login/user=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + ",pwd=" + URLEncoder.encode(pwd, StandardCharsets.UTF_8);
		sendRequest(urlBase + req);
	}

	
	/**
	 * Sends a GET and returns at once; onComplete routes the reply by its path to the matching
	 * handler, which in turn sends the next request. For core 2, ".../login/user=u,pwd=p" becomes
	 * ".../login/user=u,pwd=p,sid=S,coreId=2". In the masked log line this shows as
	 * "pwd=***,sid=S,coreId=2".
	 */
	private void sendRequest(String url){

		if (coreId > 0){
			url += ",sid="+mainSessionId;
			url += ",coreId="+coreId;
		}
		
		// the password is masked before logging
		logger.debug("send:{}",url.replaceAll("pwd=[^,]*", "pwd=***"));
		
		Request req = client.newRequest(url);
		// The listener buffers at most 64*1024*1024 = 67,108,864 bytes of body; a larger reply
		// fails instead of being delivered.
		req.send(new BufferingResponseListener(64*1024*1024) {
		    @Override
		    public void onComplete(Result result) {
		    	
		    	// A cancelled procedure posts no event for any reply.
		    	if (cancelled) return;
		    	String uri = result.getRequest().getPath();

		    	if (!result.isFailed()) {

		    		byte[] recvBytes = getContent();
		    		
		    		//Get cmd from uri
		    		int slash = uri.indexOf('/');
		    		// The command is the first path segment. For "/descs/S/templates/", slash is
		    		// 0, nextSlash is 6 and cmd is "descs"; the rest, "/S/templates/", then
		    		// selects the handler by a word it contains.
		    		int nextSlash = uri.indexOf('/', slash+1);
		    		String cmd = uri.substring(slash+1, nextSlash);
		    		
		    		if ("login".equals(cmd)){
		    			processLogin(recvBytes);
		    		}else if ("descs".equals(cmd)){
		    			// A descriptions path names what was asked for, templates or nodes.
		    			if (uri.substring(nextSlash).contains("nodes")){
		    				processNodeDescription(recvBytes, true);	    			
		    			}else if (uri.substring(nextSlash).contains("templates")){
		    				processTemplateDescription(recvBytes, true);	    			
		    			}
		    		}else if ("icons".equals(cmd)){
		    			processIcons(recvBytes, true);		    	
		    		}else if ("conf".equals(cmd)){
		    			// Config paths end in "nodes" for the full config, "conns" for connections
		    			// or "values" for the values-only request.
		    			if (uri.substring(nextSlash).contains("nodes")){
		    				processConfig(recvBytes, true);
		    			}else if (uri.substring(nextSlash).contains("conns")){
		    				processConns(recvBytes, true);
		    			}else if (uri.substring(nextSlash).contains("values")){
		    				processNodeValues(recvBytes);
		    			}
		    		}else if ("poll".equals(cmd)){
		    			// processPoll sends the next poll itself, which keeps the loop alive.
		    			processPoll(recvBytes);		   
		    		}
		    		
		    	}else if(result.getRequestFailure()==null ) {
		    		if (result.getResponseFailure() != null) {
		    			Throwable t = result.getResponseFailure();
		    			// AsynchronousCloseException is ignored; EOF and timeouts are reported as
		    			// a lost server, and any other cause is only logged.
		    			if (!(t instanceof AsynchronousCloseException)){
		    				if (t instanceof EOFException){
		    					connectionException();
		    				}else if (t instanceof TimeoutException){
		    					connectionException();
		    				}else{
		    					logger.warn("unhandled cause: {}",t);
		    				}
		    			}
		    		}
		    	}else{
		    		// The request itself failed: a refused connection or an unresolved host name
		    		// becomes a "connfailed" event with a readable message, and other causes are
		    		// only logged.
		    		Throwable t = result.getRequestFailure();
		    		if (t instanceof ConnectException){
		    			connectionFailed("Connection failed.");
		    		}else if (t instanceof UnresolvedAddressException ){
		    			connectionFailed("Address could not be resolved.");		    			
		    		}
		    		if (t != null) logger.debug("Exception: {}", t.getMessage());	    	
		    	}
		    }
		});
	}

	public void sessionExpired(){
		logger.info("Session expired:" + client.getIdleTimeout());
		broker.send("sessionexpired", null);
	}

	/**
	 * Reports that the server could not be reached at all, with msg as the event data.
	 */
	private void connectionFailed(String msg){
		logger.info("connection failed:" + client.getIdleTimeout()+", msg:"+msg);
		broker.send("connfailed", msg);
	}

	public void connectionException(){
		// Reached for EOF and timeout failures of any core's requests.
		logger.info("connection exception:" + client.getIdleTimeout());
		// Every core's requests go to the server of core 0 through its client: the poll of core 0
		// reports a lost server once.
		if (broker != null && coreId == 0) broker.send("serverfailed", null);
	}
	
	/**
	 * Builds loginData from the login reply, a JSON object of named fields, and then either fails
	 * the login or starts the loading chain. It posts "notreadyforlogin" when the server says it
	 * is not ready, "loginfailedCoreKey" when the reported core key does not match the branding,
	 * and "loginfailed" when no session id came back. On success it posts "logindata", checks the
	 * units against their cache and calls sendGetTemplateDescriptions.
	 */
	public void processLogin(byte[] bytes){
		
		logger.debug("LoginData received:, len:{}, data={}",bytes.length ,new String(bytes));
		System.out.println("loginData:"+new String(bytes));
		
		// An empty body skips parsing and leaves loginData as it was (null on a first login),
		// which falls through to the failure branch below.
		if (bytes.length > 0){
			
			JsonFactory factory = new JsonFactory();
			
			try {

				// Host, core id and credentials come from this object, not from the reply.
				loginData = new LoginData();
				loginData.setHost(host);
				loginData.setMcCoreId(coreId);
				loginData.setUser(user);
				loginData.setPwd(pwd);
				
				JsonParser jp = factory.createParser(bytes);				

				// The body must start with an object; the loop then reads one field name and one
				// value per turn until the closing brace.
				jp.nextToken(); //Start Object

				while (jp.nextToken() != JsonToken.END_OBJECT) {

					String field = jp.getCurrentName();					
					jp.nextToken(); // the value

					if ("sessionId".equals(field)){				

						loginData.setSessionId(jp.getValueAsString());

					}else if ("timestamp".equals(field)){				

						loginData.setTimestamp(jp.getValueAsLong());
						
					}else if ("startTs".equals(field)){				

						loginData.setStartTimestamp(jp.getValueAsLong());
						
					}else if ("tplsVersion".equals(field)){				

						loginData.setTplsVersion(jp.getValueAsString());

					}else if ("configVersion".equals(field)){				

						loginData.setConfigVersion(jp.getValueAsString());

					}else if ("descsVersion".equals(field)){				

						loginData.setDescsVersion(jp.getValueAsString());

					}else if ("connsVersion".equals(field)){				

						loginData.setConnsVersion(jp.getValueAsString());

					}else if ("coreVersion".equals(field)){				

						loginData.setCoreVersion(jp.getValueAsString());

					}else if ("coreSerial".equals(field)){				

						loginData.setCoreSerial(jp.getValueAsString());

					}else if ("coreId".equals(field)){				

						loginData.setCoreId(jp.getValueAsString());

					}else if ("timeZone".equals(field)){				

						loginData.setTimeZone(jp.getValueAsString());

					}else if ("configs".equals(field)){				

						// "configs" is an array of objects whose name, fileSize and date are
						// copied into ConfigEntry items in reply order.
						List<ConfigEntry> configs = new ArrayList<ConfigEntry>();
						loginData.setConfigs(configs);
						
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							ConfigEntry ce = new ConfigEntry();
							configs.add(ce);							
							while (jp.nextToken() != JsonToken.END_OBJECT) {

								String name = jp.getCurrentName();
								if ("name".equals(name)){
									ce.setName(jp.getValueAsString());
								}else if ("fileSize".equals(name)){
									ce.setFileSize(jp.getValueAsLong());					   
								}else if ("date".equals(name)){
									ce.setDate(jp.getValueAsLong());					   
								}						
							}
						}						
						
					}else if ("license".equals(field)){				

						// "license" is an object; "valid" is read as a number, so 1 gives true and
						// 0 gives false.
						LicenseInfo licInfo = new LicenseInfo();					
						loginData.setLicenseInfo(licInfo);

						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String key = jp.getCurrentName();
							jp.nextToken();
							if ("valid".equals(key)) {

								boolean valid = jp.getValueAsInt() > 0;
								licInfo.setValid(valid);

							}else if ("endTime".equals(key)){
								
								licInfo.setEndTime(jp.getValueAsLong());
								
							}else if ("maxObjs".equals(key)){
								
								licInfo.setMaxObjects(jp.getValueAsInt());
								
							}else if ("issueTime".equals(key)){
								
								licInfo.setIssueTime(jp.getValueAsLong());
								
							}else if ("issuedBy".equals(key)){
								
								licInfo.setIssuedBy(jp.getValueAsString());
								
							}else if ("updateTime".equals(key)){
								
								licInfo.setUpdateTime(jp.getValueAsLong());
								
							}else if ("updatedBy".equals(key)){
								
								licInfo.setUpdatedBy(jp.getValueAsString());
								
							}else if ("licensee".equals(key)){
								
								licInfo.setLicensee(jp.getValueAsString());

								
							}else if ("restr".equals(key)){

								// Each "restr" entry holds maxObjs, a name and "ids", a string
								// array of node description ids.
								List<FoxValidNode> restrictions = new LinkedList<>();
								licInfo.setRestrictions(restrictions);
								while (jp.nextToken() != JsonToken.END_ARRAY) {
									FoxValidNode vn = new FoxValidNode();
									restrictions.add(vn);
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										String name = jp.getCurrentName();
										jp.nextToken();
										if ("maxObjs".equals(name)){
											
											vn.setMaxObjects(jp.getValueAsInt());
											
										}else if ("name".equals(name)){
											
											vn.setName(jp.getValueAsString());
											
										}else if ("ids".equals(name)){
											
											List<String> nodeDescIds = new LinkedList<>();
											vn.setNodeDescIds(nodeDescIds);
											
											while (jp.nextToken() != JsonToken.END_ARRAY) {
												String nDescId = jp.getValueAsString();
												nodeDescIds.add(nDescId);
											}
																						
										}
									}
								}
								

							}else if ("licBundles".equals(key)){

								// Each licensed bundle carries an id, a name and an end timestamp
								// "endTs".
								List<FoxValidBundle> licBundles = new LinkedList<>();
								licInfo.setLicBundles(licBundles);
								while (jp.nextToken() != JsonToken.END_ARRAY) {
									FoxValidBundle vb = new FoxValidBundle();
									licBundles.add(vb);
									
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										
										String name = jp.getCurrentName();
										jp.nextToken();
										if ("id".equals(name)){
											
											vb.setBundleId(jp.getValueAsString());
											
										}else if ("name".equals(name)){
											
											vb.setName(jp.getValueAsString());
											
										}else if ("endTs".equals(name)){
											
											vb.setEndTs(jp.getValueAsLong());
											
										}
										
									}									
								}
								
							}else if ("licWarns".equals(key)){								
								
								// Each license warning carries a code under "c" and a text under
								// "m".
								List<Status> licWarns = new LinkedList<>();
								licInfo.setLicenseWarnings(licWarns);
								while (jp.nextToken() != JsonToken.END_ARRAY) {
									
									Status s = new Status();
									licWarns.add(s);
									
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										
										String name = jp.getCurrentName();
										jp.nextToken();
										if ("c".equals(name)){
											
											s.setCode(jp.getValueAsInt());
											
										}else if ("m".equals(name)){
											
											s.setStatusText(jp.getValueAsString());
											
										}										
										
									}		
									
								}								
								
							}
						
						}

					}else if ("units".equals(field)){
						
						// "units" is an array of one-key objects merged into one map:
						// [{"temp":"K"},{"len":"m"}] gives temp=K and len=m, and a repeated key
						// keeps its last value.
						Map<String, String> units = new HashMap<String, String>();
						loginData.setUnits(units);
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								field = jp.getCurrentName();
								jp.nextToken();
								String value = jp.getValueAsString();
								units.put(field, value);
							}
						}

					}else if ("error".equals(field)){
						
						String error = jp.getValueAsString();
						logger.warn("Error:"+error);
						
						// Only this error text stops at once with "notreadyforlogin"; any other
						// error is logged and parsing goes on.
						if (error != null  && error.contains("not ready for login")){

							broker.post("notreadyforlogin", coreId);
							jp.close();
							return;							
						}
						
					}else if ("host".equals(field)){
						
						String publicHost = jp.getValueAsString();
						loginData.setPublicHost(publicHost);
					}else if ("coreKey".equals(field)){
						
						String coreKey = jp.getValueAsString();
						loginData.setCoreKey(coreKey);
					}

				}
				jp.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//Check coreKey
		if (loginData != null && loginData.getCoreKey() != null && !"*".equals(Branding.CORE_KEY) &&
				!loginData.getCoreKey().equals(Branding.CORE_KEY)){
			
			// Reached when the core reported a key, the branding key is not "*" and the two
			// differ; no session is set up and nothing more is requested. A reply without a
			// coreKey passes this check.
			broker.post("loginfailedCoreKey", loginData.getCoreKey());
			return;
		}
		
		
		// A session id is the only sign of success; without one the login is reported as failed or
		// not ready.
		if (loginData != null && loginData.getSessionId() != null){
			loginData.setClient(client);
			loginData.setUrlBase(urlBase);
			if (loginData.getConfigs() != null){
				for (ConfigEntry e: loginData.getConfigs()){
					logger.debug("name: {}, size:{} bytes", e.getName(), e.getFileSize());
				}
			}
			// Both helpers are built from the completed loginData, which then carries this
			// procedure and is posted as the live session.
			loginData.setHttpClientTools(new HttpClientTools(loginData, broker));	
			loginData.setHttpClientDoc(new HttpClientDoc(loginData, broker));
			loginData.setLoginProcedure(this);
			broker.post("logindata", loginData);
			
			
			// The units are compared with the ones cached from an earlier login with the same
			// serial, core version and start timestamp. Any unit that changed or is new sets
			// resetUnits, so templates, node descriptions, config and connections are fetched
			// again. For example, server temp=K against cached temp=C sets it; a key found only in
			// the cache does not.
			if (loginData.getUnits() != null){
				File cacheFile = getUnitsCacheFile();
				if (cacheFile != null && cacheFile.exists()){					
					Map<String, String> unitsCompare = new HashMap<>();
					JsonFactory factory = new JsonFactory();
					// The cache holds an array of one-key objects, in the same format that is
					// written below.
					byte[] unitsData = readFile(cacheFile);
					JsonParser jp;
					try {
						jp = factory.createParser(unitsData);
						jp.nextToken(); // Start Array
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String key = jp.getCurrentName();							
								jp.nextToken();
								String value = jp.getValueAsString();
								unitsCompare.put(key, value);
							}
						}
					
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					for (String key: loginData.getUnits().keySet()){
						String unit1 = loginData.getUnits().get(key);
						String unit2 = unitsCompare.get(key);
						if (unit1 != null){
							if (!unit1.equals(unit2)){
								resetUnits = true;
								break;
							}
						}
					}
				}
				
				
				// The file is rewritten only after the comparison, so the next login compares
				// against these units; each unit becomes its own one-key object.
				if (!noCaching && cacheFile != null){
					try {
						File dir = new File("./cache/");
						if (!dir.exists()){
							dir.mkdirs();
						}
						FileOutputStream fos = new FileOutputStream(cacheFile);
						JsonGenerator jg = new JsonFactory().createGenerator(fos);						
						jg.writeStartArray();
						if (loginData.getUnits() != null){
							Set<String> keys = loginData.getUnits().keySet();
							for (String key: keys){
								jg.writeStartObject();
								jg.writeStringField(key, loginData.getUnits().get(key));
								jg.writeEndObject();
							}
						}
						jg.writeEndArray();
						jg.close();
						fos.flush();
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			// The chain continues with templates whether or not units were cached.
			sendGetTemplateDescriptions();						
			
		}else{
			// Without a session id, the raw reply is checked once more for the not-ready text,
			// which also covers a reply that did not parse as JSON.
			String recv =  new String(bytes);
			if (recv != null && recv.contains("not ready for login")){
				broker.post("notreadyforlogin", coreId);				
			}else{
				broker.post("loginfailed", coreId);
				logger.error("error during login: no session id, loginData:{}" ,loginData);
			}
		}		
	}

	
	/**
	 * Templates come from the server when caching is off, when no cache name can be built, when
	 * the file is missing or when the units changed; otherwise the cache file is handled exactly
	 * as a reply would be.
	 */
	private void sendGetTemplateDescriptions(){

		logger.debug("Get Templates Description sent");
		File cacheFile = getTplsCacheFile();

		if (noCaching || cacheFile == null || !cacheFile.exists() || resetUnits){
			sendRequest(urlBase + "descs/"+ loginData.getSessionId()+"/templates/");
		}else{			
			processTemplateDescription(readFile(cacheFile), false);		
		}
	}
	
	/**
	 * Maps the bytes into FoxTemplateDesc objects, posts "templatedesc" with the core id, then
	 * moves on to node descriptions. A fresh reply is saved under the current tplsVersion name
	 * before it is parsed, and parse errors are printed while the chain continues.
	 */
	public void processTemplateDescription(byte[] bytes, boolean fromHttp){
		
		logger.debug("Template Descriptions received, len:{}", bytes.length);
		
		if (fromHttp){
			File cacheFile = getTplsCacheFile();
			writeFile(cacheFile, bytes);
		}
		
		ObjectMapper mapper = new ObjectMapper();

		try {
		    List<FoxTemplateDesc> tds = mapper.readValue(bytes, new TypeReference<List<FoxTemplateDesc>>(){});
		    for (FoxTemplateDesc f: tds){
		    	logger.debug("FoxTemplates:{}, {}",f.getId(), f.getName());
		    }
		    broker.post("templatedesc", new DataEvent(tds,coreId));		    

		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Same cache rule as for templates, keyed on descsVersion.
		File cacheFile = getDescsCacheFile();
		if (noCaching || cacheFile == null || !cacheFile.exists() || resetUnits){
			sendGetNodeDescriptions();
		}else{
			processNodeDescription(readFile(cacheFile), false);		
		}
	}

	
	private void sendGetNodeDescriptions(){

		logger.debug("Get Node Description sent");		
		sendRequest(urlBase + "descs/"+ loginData.getSessionId()+"/nodes/");		
	}
	
	/**
	 * Same pattern for node descriptions: save a fresh reply, post "nodedesc" with the core id,
	 * then go on to icons.
	 */
	public void processNodeDescription(byte[] bytes, boolean fromHttp){

		logger.debug("Description received, len:{}", bytes.length);	
		
		if (fromHttp){
			File cacheFile = getDescsCacheFile();
			writeFile(cacheFile, bytes);						
		}
				
		ObjectMapper mapper = new ObjectMapper();

		try {
			List<FoxNodeDesc> nds = mapper.readValue(bytes, new TypeReference<List<FoxNodeDesc>>(){});
			if (logger.isDebugEnabled()){
				for (FoxNodeDesc f: nds){
					logger.debug("NodeDescription:{}, {}",f.getId(), f.getDesc());
				}
			}
			broker.post("nodedesc", new DataEvent(nds, coreId));
		    
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		

		// Icons ignore resetUnits and are fetched only when their file is missing or caching is
		// off. Their name uses descsVersion, so a new descriptions version also means a new icons
		// file.
		File cacheFile = getIconsCacheFile();
		if (noCaching || cacheFile == null || !cacheFile.exists()){
			sendGetIcons();
		}else{
			processIcons(readFile(cacheFile), false);						
		}
	}
	
	private void sendGetIcons(){
		
		logger.debug("get Icons sent");
		sendRequest(urlBase + "icons/"+ loginData.getSessionId()+"/16x16/*");
	}
	
	public void processIcons(byte[] bytes, boolean fromHttp){

		logger.debug("Icons received, len:{}", bytes.length);
		
		if (fromHttp){
			File cacheFile = getIconsCacheFile();
			writeFile(cacheFile, bytes);
		}
		// The raw bytes are posted without the core id; their format is left to the listener.
		broker.post("icons", bytes);
		
		// With a usable cached config, only the node values are requested; processConfig(null,
		// false) sends that request.
		File cacheFile = getConfCacheFile();
		if (noCaching || cacheFile == null || !cacheFile.exists() || resetUnits){
			sendGetConfig();
		}else{
			processConfig(null, false);
		}
	}
	
	private void sendGetConfig(){
		logger.debug("send getConfig");
		sendRequest(urlBase + "conf/"+ loginData.getSessionId()+"/nodes/");
	}

	private void sendGetNodeValuesOnly(){
		logger.debug("GetNodeValuesOnly sent");
		sendRequest(urlBase + "conf/"+ loginData.getSessionId()+"/values/");
	}

	/**
	 * Takes one of two paths. A full config from the server is saved, parsed and posted as "conf",
	 * and connections follow. Without bytes, only the values request goes out, and
	 * processNodeValues later merges those values into the cached structure.
	 */
	private void processConfig(byte[] bytes, boolean fromHttp){

		logger.debug("Config received, len:{}", bytes != null ? bytes.length : 0);
		
		if (fromHttp){

			File cacheFile = getConfCacheFile();
			writeFile(cacheFile, bytes);

			List<FoxNode> conf = parseConfig(bytes);			
			broker.post("conf", new DataEvent(conf, coreId));

			cacheFile = getConnsCacheFile();
			if (noCaching || cacheFile == null || !cacheFile.exists() || resetUnits){
				sendGetConns();				
			}else{
				processConns(readFile(cacheFile), false);
			}
		}else{
			sendGetNodeValuesOnly();
		}
	}
	
	/**
	 * Maps a config body to the node tree; returns null when mapping fails, so "conf" can be
	 * posted with a null list.
	 */
	private List<FoxNode> parseConfig(byte[] bytes){
		
		ObjectMapper mapper = new ObjectMapper();
		
		if (logger.isTraceEnabled()){
			String s = new String(bytes);
			logger.trace("config:{}",s);
		}
		
		try {
		    return mapper.readValue(bytes, new TypeReference<List<FoxNode>>(){});
		    
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * Values of one node from the values reply; either map stays null when its field is absent.
	 */
	class NodeVals{
		
		String id;
		Map<String, Object> outVals;
		Map<String, Object> inVals;
		
	}
	
	/**
	 * Depth-first search through the nested child lists, checking each node before its children;
	 * the first match wins and a null list gives null.
	 */
	private FoxNode getFoxNodeById(String id, List<FoxNode> foxNodes){
		
		if (foxNodes != null){
			for (FoxNode n: foxNodes){
				if (id.equals(n.getId())){
					return n;
				}
				FoxNode r = getFoxNodeById(id, n.getFoxNodes());
				if (r != null) return r;				
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds the config from the cache file, sets each node's input and output values from the
	 * reply, posts "conf" and then goes on to connections as processConfig does. An empty reply
	 * posts the cached config unchanged.
	 */
	private void processNodeValues(byte[] bytes){
		
		File cacheFile = getConfCacheFile();
		List<FoxNode> conf = parseConfig(readFile(cacheFile));
		
		logger.debug("VALUES RECEIVED:{}",bytes == null ? "none" : new String(bytes));
		
		if (bytes != null && bytes.length > 0){
			
			List<NodeVals> nodeVals = new ArrayList<>();
			JsonFactory factory = new JsonFactory();
			ObjectMapper mapper = new ObjectMapper();
			
			try {

				JsonParser jp = factory.createParser(bytes);

				jp.nextToken(); // Start Array
				// The reply is an array of objects with id, outVals and inVals; the mapper reads
				// the value object at the parser's position into a map.
				while (jp.nextToken() != JsonToken.END_ARRAY) {

					NodeVals nv = new NodeVals();
					nodeVals.add(nv);
					
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						
						String key = jp.getCurrentName();
						jp.nextToken();

						if ("id".equals(key)) {
							nv.id = jp.getValueAsString();
						} else if ("outVals".equals(key)) {
							nv.outVals = mapper.readValue(jp, new TypeReference<Map<String, Object>>(){});
						} else if ("inVals".equals(key)) {
							nv.inVals = mapper.readValue(jp, new TypeReference<Map<String, Object>>(){});
						}
					}
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			logger.debug("inject values");
			
			for (NodeVals nv: nodeVals){
				
				// Ids are matched exactly as sent, without any core suffix; unmatched entries are
				// logged and skipped.
				FoxNode fn = getFoxNodeById(nv.id, conf);
				if (fn != null){
					fn.setInputValues(nv.inVals);
					fn.setOutputValues(nv.outVals);					
				}else{
					logger.warn("NodeNotFound:{}",nv.id);
				}
			}
		}
		
		broker.post("conf", new DataEvent(conf, coreId));

		cacheFile = getConnsCacheFile();
		if (noCaching || cacheFile == null || !cacheFile.exists() || resetUnits){
			sendGetConns();				
		}else{
			processConns(readFile(cacheFile), false);
		}
	}
	
	
	private void sendGetConns(){
		logger.debug("send GetConns");
		sendRequest(urlBase + "conf/"+ loginData.getSessionId()+"/conns/");			
	}
	/**
	 * Saves and parses the connection list, posts "conns" and starts polling. This is the last
	 * load step, reached from both config paths and again after each new config.
	 */
	public void processConns(byte[] bytes, boolean fromHttp){
		logger.debug("Config received, len:{}",bytes.length);

		if (fromHttp){
			File cacheFile = getConnsCacheFile();
			writeFile(cacheFile, bytes);
		}
		
		ObjectMapper mapper = new ObjectMapper();
		
		if (logger.isTraceEnabled()){
			String s = new String(bytes);
			logger.trace("connections:{}",s);
		}
		
		try {
			List<FoxConnection> conns = mapper.readValue(bytes, new TypeReference<List<FoxConnection>>(){});
		    broker.post("conns", new DataEvent(conns, coreId));
		    
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		// Polling starts even when the connection list failed to parse.
		startPoll();
		
		logger.debug("Start polling....(trace)");
	}
	
	
	private void startPoll(){
		
		String url = urlBase + "poll/"+loginData.getSessionId()+"/all/"+"maxtime="+MAX_POLL_TIME+",mintime="+MIN_POLL_TIME;
		sendRequest(url);
	}

	/**
	 * Handles one poll reply and sends the next poll. A body starting with "timeout" carries no
	 * changes and posts nothing. Otherwise each top-level field fills one Changes object, and at
	 * the end either "newConfig" or "changes" is posted.
	 */
	public void processPoll(byte[] bytes){

		String s = new String(bytes);		
		logger.debug("PollResponse:"+(s));
		
		boolean newConfig = false;

		if (!s.startsWith("timeout")){
			
			
			// Node ids in nodesAdded, nodesRemoved, nodesRenamed, valuesRequested, propsChanged,
			// events, inEvents and singleNodeDescChanged get the suffix "@coreId" for cores above
			// 0, so "n7" on core 2 becomes "n7@2".
			Changes c = new Changes();


			JsonFactory factory = new JsonFactory();
			ObjectMapper mapper = new ObjectMapper();


			try {
				JsonParser jp = factory.createParser(bytes);

				jp.nextToken(); // Start Object
				while (jp.nextToken() != JsonToken.END_OBJECT) {

					String field = jp.getCurrentName();
					
					logger.debug("field:{}", field);

					// A missing name means the reply is not an object of fields; the rest is
					// skipped, and whatever was collected is still posted.
					if (field == null){
						logger.error("JSON error:{}",s);
						break;
					}

					jp.nextToken(); // the value

					// Each change kind is an array of entries; an entry missing its required
					// fields is dropped, in most kinds with an error log.
					if ("nodesAdded".equals(field)){				

						while (jp.nextToken() != JsonToken.END_ARRAY) { //Parse each entry

							String parent = null;
							FoxNode fn = null;
							// pos stays -1 when the entry has none.
							int pos = -1;

							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String nameField = jp.getCurrentName();

								jp.nextToken();
								if ("parent".equals(nameField)){
									parent = jp.getValueAsString();
									// Both the parent id and the new node's id get the suffix, and
									// the node records its core.
									if (coreId > 0){
										parent += "@"+coreId;
									}
								}else if ("node".equals(nameField)){
									fn = mapper.readValue(jp, FoxNode.class);
									if (coreId > 0){
										fn.setCoreId(coreId);
										fn.setId(fn.getId()+"@"+coreId);
									}
								}else if ("pos".equals(nameField)){
									pos = jp.getValueAsInt();
								}
							}
							if (parent != null && fn != null){
								c.foxNodeAdded(parent, fn, pos);								    					
							}
						}

					}else if ("nodesRemoved".equals(field)){

						while (jp.nextToken() != JsonToken.END_ARRAY) {
							String parent = null;
							String nodeId = null;
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String nameField = jp.getCurrentName();
								jp.nextToken();
								if ("parent".equals(nameField)){
									parent = jp.getValueAsString();	
								}else if ("node".equals(nameField)){
									nodeId = jp.getValueAsString();
									if (coreId > 0){
										nodeId += "@"+coreId;
									}
								}
							}
							if (parent != null && nodeId != null){
								c.foxNodeRemoved(parent, nodeId);
							}
						}
					}else if ("nodesRenamed".equals(field)){
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							String nodeId = null, name = null, desc = null;
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String nameField = jp.getCurrentName();
								jp.nextToken();
								if ("nodeId".equals(nameField)){
									nodeId = jp.getValueAsString();
									if (coreId > 0){
										nodeId += "@"+coreId;
									}
								}else if ("name".equals(nameField)){
									name = jp.getValueAsString();	
								}else if ("desc".equals(nameField)){
									desc = jp.getValueAsString();	
								}
							}
							if (nodeId != null){
								c.foxNodeRenamed(nodeId, name, desc);
							}else{
								logger.error("nodesRenamed incomplete:{} (nodeId invalid)",nodeId);
							}
						}
					}else if ("nodesMoved".equals(field)){
						while (jp.nextToken() != JsonToken.END_ARRAY) {

							String parent = null, nodeId = null, pos = null;
							int iPos = -1;
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String nameField = jp.getCurrentName();
								jp.nextToken();
								if ("parent".equals(nameField)){
									parent = jp.getValueAsString();	
								}else if ("node".equals(nameField)){
									nodeId = jp.getValueAsString();
								}else if ("pos".equals(nameField)){
									pos = jp.getValueAsString();
									// Here pos is read as text and parsed to an int.
									iPos = Integer.parseInt(pos);
								}
							}
							if (parent != null && nodeId != null){
								c.foxNodeMoved(parent, nodeId, iPos);
							}else{
								logger.error("nodesMoved incomplete:{},{},pos:{}", parent, nodeId, iPos);
							}
						}
					}else if ("valuesRequested".equals(field)){
						
						// Entries are read only when the core version parses to 206 or more; "205"
						// or a non-numeric version only logs at info level.
						int coreVersion = 0;
						try{
							coreVersion = Integer.parseInt(loginData.getCoreVersion());
						}catch (Exception e){
							// non-numeric version is treated as 0
						}				
						
						if (coreVersion < 206){
							logger.info("RequestValue requires Core version >=206. Current version is: {}", loginData.getCoreVersion());
						}else{
						
							while (jp.nextToken() != JsonToken.END_ARRAY) {
	
								String nodeId = null;
								List<FoxValue> inputValues = null;
								List<FoxValue> outputValues = null;
								Map<String, Object> propertyValues = null;
								
								while (jp.nextToken() != JsonToken.END_OBJECT) {
									String nameField = jp.getCurrentName();
									jp.nextToken();
									
									if ("nodeId".equals(nameField)){
										
										nodeId = jp.getValueAsString();
										if (coreId > 0){
											nodeId += "@"+coreId;
										}
									}else if ("inVals".equals(nameField)){
										
										inputValues = new ArrayList<>();
										
										// Each value entry has key, ts and a vals object; "key"
										// must come first because it creates the FoxValue that the
										// other fields fill.
										while (jp.nextToken() != JsonToken.END_ARRAY) {
	
											FoxValue foxValue = null;
											
											while (jp.nextToken() != JsonToken.END_OBJECT) {
												
												String valField = jp.getCurrentName();
												jp.nextToken();
												if ("key".equals(valField)){
													foxValue = new FoxValue(jp.getValueAsString());
													inputValues.add(foxValue);
												}else if ("ts".equals(valField)){
													foxValue.setTimestamp(jp.getValueAsLong());
												}else if ("vals".equals(valField)){
													while (jp.nextToken() != JsonToken.END_OBJECT){
														String valKey = jp.getCurrentName();
														jp.nextToken();
														foxValue.setValue(valKey, jp.getValueAsString());
													}
												}
												
											}
										}
										
									}else if ("outVals".equals(nameField)){
										
										outputValues = new ArrayList<>();
										
										while (jp.nextToken() != JsonToken.END_ARRAY) {
	
											FoxValue foxValue = null;
											
											while (jp.nextToken() != JsonToken.END_OBJECT) {
												
												String valField = jp.getCurrentName();
												jp.nextToken();
												if ("key".equals(valField)){
													foxValue = new FoxValue(jp.getValueAsString());
													outputValues.add(foxValue);
												}else if ("ts".equals(valField)){
													foxValue.setTimestamp(jp.getValueAsLong());
												}else if ("vals".equals(valField)){
													while (jp.nextToken() != JsonToken.END_OBJECT){
														String valKey = jp.getCurrentName();
														jp.nextToken();
														foxValue.setValue(valKey, jp.getValueAsString());
													}
												}
												
											}
										}
									}
									else if ("propVals".equals(nameField)){
										
										propertyValues = mapper.readValue(jp, new TypeReference<Map<String, Object>>(){});
										
									}
									
								}
								
								// A node id is enough; the value lists and property map may each
								// be null.
								if (nodeId != null){
									
									c.valuesRequested(nodeId, inputValues, outputValues, propertyValues);
									
								} else {
									logger.error("valuesRequested incomplete:{}",nodeId);
								}
							} 
						}
					}else if ("propsChanged".equals(field)){

						// In a property change, value may be null, while nodeId and key are
						// required.
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							String nodeId = null, key = null, value = null;
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String nameField = jp.getCurrentName();
								jp.nextToken();
								if ("nodeId".equals(nameField)){
									nodeId = jp.getValueAsString();
									if (coreId > 0){
										nodeId += "@"+coreId;
									}
								}else if ("key".equals(nameField)){
									key = jp.getValueAsString();	
								}else if ("value".equals(nameField)){
									value = jp.getValueAsString();	
								}
							}
							if (nodeId != null && key != null){
								c.foxPropertyChanged(nodeId, key, value);
							}else{
								logger.error("propertyChange incomplete:{}, key:{}, value:{}",nodeId, key, value);
							}
						}
					}else if ("events".equals(field)){

						// events and inEvents share one layout; ts and prio default to 0 and
						// values defaults to null.
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							String nodeId = null, key = null;
							long timestamp = 0;
							int prio = 0;
							Map<String, Object> values = null;
							
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String nameField = jp.getCurrentName();
								jp.nextToken();
								if ("nodeId".equals(nameField)){
									nodeId = jp.getValueAsString();
									if (coreId > 0){
										nodeId += "@"+coreId;
									}
								}else if ("key".equals(nameField)){
									key = jp.getValueAsString();	
								}else if ("ts".equals(nameField)){
									timestamp = jp.getValueAsLong();
								}else if ("prio".equals(nameField)){
									prio = jp.getValueAsInt();
								}else if ("values".equals(nameField)){
									values = mapper.readValue(jp, new TypeReference<Map<String, Object>>(){});									
								}
							}
							if (nodeId != null && key != null){
								c.foxEventDispached(nodeId, key, timestamp, prio, values);								
							}else{
								logger.error("event incomplete:{}, key:{}",nodeId, key);
							}
						}
											
					}else if ("inEvents".equals(field)){

						while (jp.nextToken() != JsonToken.END_ARRAY) {
							String nodeId = null, key = null;
							long timestamp = 0;
							int prio = 0;
							Map<String, Object> values = null;
							
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String nameField = jp.getCurrentName();
								jp.nextToken();
								if ("nodeId".equals(nameField)){
									nodeId = jp.getValueAsString();
									if (coreId > 0){
										nodeId += "@"+coreId;
									}
								}else if ("key".equals(nameField)){
									key = jp.getValueAsString();	
								}else if ("ts".equals(nameField)){
									timestamp = jp.getValueAsLong();
								}else if ("prio".equals(nameField)){
									prio = jp.getValueAsInt();
								}else if ("values".equals(nameField)){
									values = mapper.readValue(jp, new TypeReference<Map<String, Object>>(){});									
								}
							}
							if (nodeId != null && key != null){
								c.foxInEventDispached(nodeId, key, timestamp, prio, values);								
							}else{
								logger.error("event incomplete:{}, key:{}",nodeId, key);
							}
						}
					}else if ("singleNodeDescChanged".equals(field)){

						while (jp.nextToken() != JsonToken.END_ARRAY) {
							String nodeId = null;
							List<FoxEventDesc> inDescs = null, outDescs = null;
							List<FoxPropertyDesc> propDescs = null;
							
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								
								String nameField = jp.getCurrentName();
								jp.nextToken();
								
								if ("nodeId".equals(nameField)){
									nodeId = jp.getValueAsString();
									if (coreId > 0){
										nodeId += "@"+coreId;
									}
								}else if ("inDescs".equals(nameField)){
									inDescs = mapper.readValue(jp, new TypeReference<List<FoxEventDesc>>(){});									
								}else if ("outDescs".equals(nameField)){
									outDescs = mapper.readValue(jp, new TypeReference<List<FoxEventDesc>>(){});															
								}else if ("propDescs".equals(nameField)){
									propDescs = mapper.readValue(jp, new TypeReference<List<FoxPropertyDesc>>(){});															
								}
							}
							if (nodeId != null){
								c.foxSingleNodeDescChanged(nodeId, inDescs, outDescs, propDescs);
							}else{
								logger.error("sindleNodeDescChanged incomplete:{}  (nodeId missing)",nodeId);
							}
						}						

					}else if ("nodeDescAdded".equals(field)){

						// Each array element is mapped whole into a node description.
						FoxNodeDesc nd = null;
						
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							nd = mapper.readValue(jp, new TypeReference<FoxNodeDesc>(){});
							if (nd != null){
								c.foxNodeDescAdded(nd);
							}else{
								logger.error("nodeDescAdded incomplete:{}  (nodeDesc missing)",nd);
							}
						}

					}else if ("nodeDescRemoved".equals(field)){
						
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							String descId = null;
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String nameField = jp.getCurrentName();
								jp.nextToken();
								if ("id".equals(nameField)){
									descId = jp.getValueAsString();
								}
							}
							if (descId != null){
								c.foxNodeDescRemoved(descId);
							}else{
								logger.error("nodeDescRemoved incomplete:{}  (descId missing)",descId);
							}
						}								

					}else if ("tplDescChanged".equals(field)){

						// Template ids carry no core suffix.
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							String tplId = null;
							List<FoxEventDesc> inDescs = null, outDescs = null;
							List<FoxPropertyDesc> propDescs = null;
							List<FoxEnumeration> enums = null;
							
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								
								String nameField = jp.getCurrentName();
								jp.nextToken();
								
								if ("tplId".equals(nameField)){
									tplId = jp.getValueAsString();
								}else if ("inDescs".equals(nameField)){
									inDescs = mapper.readValue(jp, new TypeReference<List<FoxEventDesc>>(){});									
								}else if ("outDescs".equals(nameField)){
									outDescs = mapper.readValue(jp, new TypeReference<List<FoxEventDesc>>(){});															
								}else if ("propDescs".equals(nameField)){
									propDescs = mapper.readValue(jp, new TypeReference<List<FoxPropertyDesc>>(){});															
								}else if ("enums".equals(nameField)){
									enums = mapper.readValue(jp, new TypeReference<List<FoxEnumeration>>(){});															
								}
							}
							if (tplId != null){
								c.foxTplDescChanged(tplId, inDescs, outDescs, propDescs, enums);
							}else{
								logger.error("tplDescChanged incomplete:{}  (tplId missing)",tplId);
							}
						}		
					}else if ("connAdded".equals(field)){
						// Each entry wraps one connection under "foxConn"; removals below use the
						// same layout.
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							FoxConnection fc = null;
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String nameField = jp.getCurrentName();
								jp.nextToken();
								if ("foxConn".equals(nameField)){
									fc = mapper.readValue(jp, FoxConnection.class);
								}
							}
							if (fc != null){
								c.foxConnAdded(fc);
							}else{
								logger.error("FoxConnection could not be parsed");
							}
						}	
					}else if ("connRemoved".equals(field)){
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							FoxConnection fc = null;
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String nameField = jp.getCurrentName();
								jp.nextToken();
								if ("foxConn".equals(nameField)){
									fc = mapper.readValue(jp, FoxConnection.class);
								}
							}
							if (fc != null){
								c.foxConnRemoved(fc);
							}else{
								logger.error("FoxConnection could not be parsed");
							}
						}	
					}else if ("configsChanged".equals(field)){

						// The whole array is mapped at once, without per-entry checks.
						List<ConfigEntry> configs = null;						
						configs = mapper.readValue(jp, new TypeReference<List<ConfigEntry>>(){});

						if (configs != null){
							c.setConfigsChanged(configs);
						}else{
							logger.error("ConfigChanged could not be parsed");
						}
					}else if ("bundleEvents".equals(field)){

						// type defaults to 1 when absent; "version" must parse as an OSGi version
						// string such as "1.2.3".
						while (jp.nextToken() != JsonToken.END_ARRAY){
							BundleInfo bi = new BundleInfo();
							int type = 1;
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String field2 = jp.getCurrentName();
								jp.nextToken();
								if ("bundleInfo".equals(field2)){
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										String field3 = jp.getCurrentName();
										jp.nextToken();
										if ("name".equals(field3)){
											bi.setName(jp.getValueAsString());
										}else if ("symbolicName".equals(field3)){
											bi.setSymbolicName(jp.getValueAsString());
										}else if ("version".equals(field3)){
											bi.setVersion(new Version(jp.getValueAsString()));
										}else if ("vendor".equals(field3)){
											bi.setVendor(jp.getValueAsString());
										}else if ("bundleId".equals(field3)){
											bi.setBundleId(jp.getValueAsLong());
										}else if ("state".equals(field3)){
											bi.setState(jp.getValueAsInt());
										}else if ("lastModified".equals(field3)){
											bi.setLastModified(jp.getValueAsLong());
										}else if ("activate".equals(field3)){
											bi.setActivate(jp.getValueAsBoolean());
										}else if ("fileSize".equals(field3)){
											bi.setFileSize(jp.getValueAsLong());
										}else if ("fileDate".equals(field3)){
											bi.setFileDate(jp.getValueAsLong());
										}
									}
								}else if ("type".equals(field2)){
									type = jp.getValueAsInt();
								}
							}
							c.foxBundleChanged(bi, type);
						}

					}else if ("newConfig".equals(field)){
						
						// A new config ends parsing at once: later fields in the reply are not
						// read, and no "changes" event is posted.
						logger.info("NEW CONFIG LOADED...");
						jp.nextToken();
						c.setNewConfig();
						newConfig = true;
						break;
						
					}else if ("msgEvents".equals(field)){
						
						// type defaults to 1; needAck is a number, and a value above 0 means true.
						while (jp.nextToken() != JsonToken.END_ARRAY){
							int type = 1;
							FoxMessage msg = new FoxMessage();
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String field2 = jp.getCurrentName();
								jp.nextToken();
								if ("msg".equals(field2)){
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										String field3 = jp.getCurrentName();
										jp.nextToken();
										if ("id".equals(field3)){
											msg.setId(jp.getValueAsInt());
										}else if ("ts".equals(field3)){
											msg.setTimestamp(jp.getValueAsLong());
										}else if ("sev".equals(field3)){
											msg.setSeverity(jp.getValueAsInt());
										}else if ("needAck".equals(field3)){

											boolean needAck = jp.getValueAsInt() > 0;
											msg.setNeedAck(needAck);

										}else if ("dur".equals(field3)){

											msg.setDuration(jp.getValueAsLong());

										}else if ("msg".equals(field3)){

											msg.setMsg(jp.getValueAsString());

										}else if ("oid".equals(field3)){

											msg.setNodeId(jp.getValueAsString());

										}else if ("cts".equals(field3)){

											msg.setConfirmedTs(jp.getValueAsLong());

										}else if ("cuid".equals(field3)){

											msg.setConfirmedUserId(jp.getValueAsString());

										}
									}
								}else if ("type".equals(field2)){
									type = jp.getValueAsInt();
								}
							}
							c.foxMsgEvent(type, msg);
						}
					}
				}
				jp.close();
				
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Exceptions from posting are swallowed so the next poll is still sent.
			try{
				if (newConfig){
					broker.post("newConfig", null);
				}else{
					// Changes are posted even when empty, as for a reply of "{}".
					broker.post("changes", new DataEvent(c, coreId));
				}
			}catch (Exception e){
				
			}
		}				

		// The loop goes on while the client runs. A new config restarts loading from the full
		// config, which returns to polling through processConns. Once the client is stopping,
		// "logindata" is posted with null.
		if (!client.isStopped() && !client.isStopping()){
			logger.debug("poll...");
			if (newConfig){
				sendGetConfig();
			}else{
				startPoll();
			}
		}else{
			broker.post("logindata", null);
		}
	}

	
	/*
	 * Cache handling
	 */
	
	
	private File getUnitsCacheFile(){

		// A cache name exists only when the server reported a start timestamp above 0; otherwise
		// null is returned, which makes every step fetch from the server. Serial "S1", version
		// "210" and start 5 give "S1_210_5_units".
		if (loginData.getStartTimestamp() > 0){
			String fileName = loginData.getCoreSerial() +"_"+loginData.getCoreVersion()+"_"+loginData.getStartTimestamp()+"_units";
			return getCacheFile(fileName);
		}	
		return null;
	}

	private File getTplsCacheFile(){
		if (loginData.getStartTimestamp() > 0){
			// The templates file adds tplsVersion, giving "S1_210_5_tpls3" for version "3".
			String fileName = loginData.getCoreSerial() +"_"+loginData.getCoreVersion()+"_"+loginData.getStartTimestamp()+"_tpls"+loginData.getTplsVersion();
			return getCacheFile(fileName);
		}	
		return null;
	}

	private File getDescsCacheFile(){
		if (loginData.getStartTimestamp() > 0){
			String fileName = loginData.getCoreSerial() +"_"+loginData.getCoreVersion()+"_"+loginData.getStartTimestamp()+"_descs"+loginData.getDescsVersion();
			return getCacheFile(fileName);
		}	
		return null;
	}

	private File getIconsCacheFile(){
		if (loginData.getStartTimestamp() > 0){
			// The icons file shares descsVersion with the node descriptions.
			String fileName = loginData.getCoreSerial() +"_"+loginData.getCoreVersion()+"_"+loginData.getStartTimestamp()+"_icons"+loginData.getDescsVersion();
			return getCacheFile(fileName);
		}	
		return null;
	}

	private File getConfCacheFile(){
		if (loginData.getStartTimestamp() > 0){
			String fileName = loginData.getCoreSerial() +"_"+loginData.getCoreVersion()+"_"+loginData.getStartTimestamp()+"_conf"+loginData.getConfigVersion();
			return getCacheFile(fileName);
		}	
		return null;
	}

	private File getConnsCacheFile(){
		if (loginData.getStartTimestamp() > 0){
			String fileName = loginData.getCoreSerial() +"_"+loginData.getCoreVersion()+"_"+loginData.getStartTimestamp()+"_conns"+loginData.getConnsVersion();
			return getCacheFile(fileName);
		}	
		return null;
	}

	/**
	 * Builds a path under ./cache/, relative to the working directory. A name whose canonical path
	 * falls outside that folder, such as "../x", gives null, and the step then fetches from the
	 * server.
	 */
	private File getCacheFile(String fileName){
		File dir = new File("./cache/");
		File file = new File(dir, fileName);
		try {
			String base = dir.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(base)){
				logger.warn("cache file name not within cache folder:{}", fileName);
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}

	/**
	 * Reads the file with a single read call into an array sized from the file length; returns
	 * null on any failure.
	 */
	private byte[] readFile(File file){
		logger.info("read from Cache:{}", file);
		FileInputStream fileInputStream = null;		
		byte[] bytes = new byte[(int) file.length()];
		try {
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(bytes);
			fileInputStream.close();						
			return bytes;

		}catch (Exception ex){
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Overwrites the file, creating ./cache/ first; a null file (no cache name) does nothing, and
	 * write errors are only printed.
	 */
	private void writeFile(File file, byte[] data){

		if (file == null) return;

		File dir = new File("./cache/");
		if (!dir.exists()){
			dir.mkdirs();
		}
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(data);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
