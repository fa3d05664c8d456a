/*
 * Keeps the observable list of EnOcean devices shown for one gateway node, built both from the
 * gateway's node connections and from live radio telegrams. refreshDevices keeps devices that have
 * no node and drops actuators. It then rebuilds entries from the gateway's incoming "enocean"
 * connections and pairs other EnOcean nodes that are also targets of its outgoing ones, and
 * finally appends the node-less devices again. setCurrentEnOceanData marks the device whose sid
 * matches a telegram as newest, or adds a node-less one. It then schedules a Ticker on the single
 * scheduler thread, which posts "tickerStop" five seconds later. Each list change fires
 * "enoceanDevices".
 */
package com.cydalia.foxcfgr.editors.enocean;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxPropertyDesc;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EnOceanDevices extends AbstractModelObject {
	
	//Returns the ids of all node descriptions that are actuators
	public String[] getActuatorIds() {
		// Scans every node description known to the service, not only those used by gateway nodes.
		List<FoxNodeDesc> nds = foxService.getFoxDescs().getFoxDespriptions();
		List<String> actuators = new LinkedList<String>();
		for (FoxNodeDesc nd : nds) {
			if(isActuator(nd)) {
				actuators.add(nd.getId());
			}
		}
		// Keeps the order of the description list; with no actuators the array is empty.
		return actuators.toArray(new String[actuators.size()]);
	}
	
	// An actuator is a node description with a "did" property
	public boolean isActuator(String nodeDescId) {
		FoxNodeDesc nd = foxService.getFoxNodeDescById(nodeDescId);
		return isActuator(nd);
	}
	
	/**
	 * A null description or a null property list counts as no actuator; the match is on the value
	 * description's key, not the property's own name.
	 */
	private boolean isActuator(FoxNodeDesc nd) {
		if(nd != null) {
			List<FoxPropertyDesc> pds = nd.getPropDescs();
			if(pds != null) {
				for (FoxPropertyDesc pd : pds) {
					if("did".equals(pd.getValueDesc().getKey())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	//Scheduler for the tickers
	private ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
	private FoxService foxService;
	private FoxNode enoceanGateWay;
	/**
	 * Replaced as a whole by setEnoceanDevices; add and remove mutate whichever list is current.
	 */
	private List<EnOceanDevice> enoceanDevices = new LinkedList<EnOceanDevice>();

	public EnOceanDevices(FoxService foxService, FoxNode enoceanGateWay)  {
		this.foxService = foxService;
		this.enoceanGateWay = enoceanGateWay;
	}
	public void addEnoceanDevice(EnOceanDevice device) {
		enoceanDevices.add(device);
		// Listeners receive the same list instance that was just changed, not a copy.
		firePropertyChange("enoceanDevices", null, enoceanDevices);
	}
	public void removeEnoceanDevice(EnOceanDevice device) {
		enoceanDevices.remove(device);
		firePropertyChange("enoceanDevices", null, enoceanDevices);
	}
	
	public void setEnoceanDevices(List<EnOceanDevice> devices) {
		// Keeps the caller's list by reference, so later add and remove calls change that list.
		this.enoceanDevices = devices;
		firePropertyChange("enoceanDevices", null, devices);
	}
	
	public List<EnOceanDevice> getEnoceanDevices() {
		// Returns the live list; changes made through it fire no event.
		return enoceanDevices;
	}
	
	//Rebuilds the device list from the connections of the gateway
	public void refreshDevices() {
		System.out.println("REFRESH ENOCEAN DEVICES");
		// Devices without a node are known only from telegrams and are saved here so they survive
		// the rebuild.
		List<EnOceanDevice> currentDevices = new LinkedList<EnOceanDevice>();
		for(EnOceanDevice device : enoceanDevices) {
			if(device.getFoxNode() == null) {
				currentDevices.add(device);
			}
		}
		
		// Each removal fires its own event before the final replacement below.
		removeAllAcuators();
		
		List<EnOceanDevice> devices = new LinkedList<EnOceanDevice>();
		// Holds non-actuator EnOcean nodes with their incoming connection until the matching
		// outgoing connection is found in the second pass.
		Map<FoxNode,FoxConnection> oneConnection = new HashMap<FoxNode, FoxConnection>();
		// Only connections whose source out key and target in key are both "enocean" are
		// considered.
		for (FoxConnection con : enoceanGateWay.getInConns()) {
			if (con.getSourceOutKey().equals("enocean")
					&& con.getTargetInKey().equals("enocean")) {
				FoxNode node = foxService.getFoxNodeById(con.getSourceId());
				if (node != null) {
					if(isActuator(node.getDescId())) {
						String did = (String)node.getPropertyValues().get("did");
						Integer offs = null;
						if(did != null) {
							// The offset comes from the last byte of a four-byte did, read
							// unsigned with the top bit dropped: a last byte of 0x85 gives 133,
							// then 5; 0x05 stays 5. Any other length leaves the offset null.
							byte[] b = FoxUtils.fromHexString(did);
							if(b.length == 4) {
								offs = b[3] & 0xff;
								if(offs >= 128) {
									offs = offs - 128;
								}
							}
						}
						
						// Starts with dBm 0 and no sid; the sid is taken from the node's
						// properties below.
						EnOceanDevice device = new EnOceanDevice(node, 0, null, offs);
						device.setOutConnection(con);
						if(device.getFoxNode() != null) {
							device.setEep(this.getEEPfromNodeDescId(device.getFoxNode().getDescId()));
						}
						if(node.getProperty("mf")!=null) {
							String manuf = ((String)node.getProperty("mf"));
							device.setManuf(manuf);
						}
						if(node.getPropertyValues().get("sid") != null) {
							String sid = ""+node.getPropertyValues().get("sid");
							device.setSid(sid);
						}
						devices.add(device);
					}
					else {
						// Non-actuators get an entry only if they also appear as a target of an
						// outgoing connection.
						if(node.getDescId().contains(".enocean.")) {
							oneConnection.put(node, con);
						}
					}
				}
			}
		}
		// Second pass: a waiting node becomes a device only when the gateway also connects out to
		// it.
		for (FoxConnection con : enoceanGateWay.getOutConns()) {
			if (con.getSourceOutKey().equals("enocean")
					&& con.getTargetInKey().equals("enocean")) {
				FoxNode targetNode = foxService.getFoxNodeById(con.getTargetId());
				if(targetNode != null) {
					if(targetNode.getDescId().contains(".enocean.")) {
						// Matches by node id with a linear scan over the waiting nodes.
						for(FoxNode node : oneConnection.keySet()) {
							if(node.getId().equals(targetNode.getId())) {
								String sid = null;
								String manuf = null;
								if(node.getPropertyValues().get("sid")!=null) {
									sid = ""+node.getPropertyValues().get("sid");
								}
								if (node.getProperty("mf") != null) {
									manuf = ((String) node.getProperty("mf"));
								}
								
								// With a sid, no new entry is made if a built device already has
								// that sid or belongs to the same node; a node match copies the
								// sid onto that device.
								if(sid != null) {
									boolean available = false;
									for(EnOceanDevice dev : devices) {
										if(dev.getSid()!= null && dev.getSid().equals(sid)) {
											available = true;
										}
										else if(dev.getFoxNode() != null && node.getId().equals(dev.getFoxNode().getId())) {
											dev.setSid(sid);
											available = true;
										}
									}
									if(!available) {
										EnOceanDevice device = new EnOceanDevice(node, 0, ""+node.getPropertyValues().get("sid"), null);
										device.setInConnection(oneConnection.get(node));
										device.setOutConnection(con);
										if(device.getFoxNode() != null) {
											device.setEep(this.getEEPfromNodeDescId(device.getFoxNode().getDescId()));
											device.setManuf(manuf);
										}
										devices.add(device);
									}
			
								}
								else {
									// Without a sid, any entry for the same node has its sid
									// cleared and no new one is made.
									boolean nodeAvailable = false;
									for(EnOceanDevice dev : devices) {
										if(dev.getFoxNode().getId().equals(node.getId())) {
											dev.setSid(null);
											nodeAvailable = true;
										}
									}
									if(!nodeAvailable) {
										EnOceanDevice device = new EnOceanDevice(node, 0, null, null); 
										device.setInConnection(oneConnection.get(node));
										device.setOutConnection(con);
										if(device.getFoxNode() != null) {
											device.setEep(this.getEEPfromNodeDescId(device.getFoxNode().getDescId()));
											device.setManuf(manuf);
										}
										devices.add(device);
									}
								}
							}
						}
					}
				}
			}
		}
		// Only node, dBm, sid and offset carry over to the copy; the EEP is recomputed from the
		// node description when a node exists.
		for(EnOceanDevice device : currentDevices) {
			EnOceanDevice dev = new EnOceanDevice(device.getFoxNode(), device.getDbm(), device.getSid(), device.getOffset());
			if(device.getFoxNode() != null) {
				dev.setEep(this.getEEPfromNodeDescId(device.getFoxNode().getDescId()));
			}
			devices.add(dev);
			System.out.println("ADD3"+device.getName()+"/"+device.getSid());
		}
		// Replacing the list fires one event for the finished rebuild.
		setEnoceanDevices(devices);
		
	}
	
	/**
	 * Strips the 12-character "fox.enocean." prefix and keeps the rest only if it is six
	 * characters: "fox.enocean.a50401" gives "a50401", "fox.enocean.gateway" gives "generic".
	 * Other ids give null.
	 */
	private String getEEPfromNodeDescId(String nodeDescId) {
		String eep = null;
		if(nodeDescId != null && nodeDescId.startsWith("fox.enocean.")) {
			eep = nodeDescId.substring(12);
			if(eep.length() != 6) {
				eep = "generic";
			}
		}
		return eep;
	}
	
	/**
	 * Actuators are collected first and removed afterwards so the list is not changed while it is
	 * being iterated.
	 */
	private void removeAllAcuators() {
		List<EnOceanDevice> actuators = new LinkedList<EnOceanDevice>();
		for(EnOceanDevice dev : enoceanDevices) {
			if(dev.getFoxNode()!= null && isActuator(dev.getFoxNode().getDescId())) {
				actuators.add(dev);
			}
		}
		for(EnOceanDevice actuator : actuators) {
			removeEnoceanDevice(actuator);
		}
	}

	/**
	 * A null telegram is ignored. Otherwise the newest flag is cleared on all devices, so at most
	 * the devices with the telegram's sid end up newest.
	 */
	public void setCurrentEnOceanData(EnOceanCurrent current) {
		if(current != null) {
			boolean currentAlreadyExist = false; 
			for(EnOceanDevice dev : enoceanDevices) {
				dev.setNewest(false);
			}
			System.out.println("\nSTART compare:");
			for(EnOceanDevice dev : enoceanDevices) {
				System.out.println("compare sid:"+dev.getSid()+" with "+current.getId());
				if(dev.getSid() != null && dev.getSid().equals(current.getId())) {
					System.out.println("MATCH!");
					dev.setNewest(true);
					dev.setDbm(current.getDBM());
					if(current.getManuf() != null) {
						dev.setManuf(current.getManuf());
					}
					if (current.getEep() != null) {
						dev.setEep(current.getEep());
					}
					// Each match schedules its own ticker; earlier pending tickers for the device
					// stay scheduled.
					Ticker as = new Ticker(dev);
					ses.schedule(as, 5, TimeUnit.SECONDS);
					currentAlreadyExist = true;
				}
			}
			if(!currentAlreadyExist) {
				// An unknown sid becomes a node-less device carrying the telegram's dBm,
				// manufacturer and EEP.
				EnOceanDevice dev = new EnOceanDevice(null, current.getDBM(), current.getId(),null);
				if(current.getManuf() != null) {
					dev.setManuf(current.getManuf());
				}
				if (current.getEep() != null) {
					dev.setEep(current.getEep());
				}
				dev.setNewest(true);
				addEnoceanDevice(dev);
				Ticker as = new Ticker(dev);
				ses.schedule(as, 5, TimeUnit.SECONDS);
			}
		}
	}
	/**
	 * Runs on the scheduler thread, not the UI thread, and posts the device under the "tickerStop"
	 * topic.
	 */
	private class Ticker implements Runnable {
	    EnOceanDevice device;
	    private Ticker(EnOceanDevice device) {
	    	this.device = device;
	    } 
	    @Override
	    public void run( ) {
	    	foxService.getBroker().post("tickerStop", device);
	    }
	}

	/**
	 * Removes only the first device whose node id matches; the event fires only when one was
	 * found.
	 */
	public void removeDeviceByNode(FoxNode node) {
		EnOceanDevice removeDevice = null;
		for(EnOceanDevice device : enoceanDevices) {
			if(device.getFoxNode() != null && device.getFoxNode().getId().equals(node.getId())) {
				removeDevice = device;
				break;
			}
		}
		if(removeDevice != null) {
			enoceanDevices.remove(removeDevice);
			firePropertyChange("enoceanDevices", null, enoceanDevices);
		}
	}

	/**
	 * Used by the table's add button as the parent and connection end for new nodes.
	 */
	public FoxNode getEnoceanGateWayNode() {
		return enoceanGateWay;
		
	}
	
}
