/*
 * Collects server diagnostics: the start time, lists of active sessions of two kinds, and memory,
 * CPU, operating-system and disk figures that callers set through setters. toString renders the
 * uptime and each session with its age in seconds, both computed against the clock at the moment
 * it is called. The session classes are inner classes whose fields have package visibility and
 * whose getters are read-only, so their values can only be filled in from within this package. The
 * memory, CPU, OS and disk fields only hold what callers store, and toString leaves them out.
 */
package com.cydalia.access;

import java.util.ArrayList;
import java.util.List;

public class Diagnostics {
	
	/**
	 * Inner class, so instances are created through a Diagnostics object; its fields have no
	 * setters and are assigned directly from code in the same package.
	 */
	public class CfgrSession {
		
		/**
		 * Milliseconds on the same clock as System.currentTimeMillis, since toString subtracts it
		 * from that.
		 */
		long loginTime;
		String user;
		String sessionId;
		String fromHost;
		
		public long getLoginTime() {
			return loginTime;
		}
		public String getUser() {
			return user;
		}
		public String getSessionId() {
			return sessionId;
		}
		public String getFromHost() {
			return fromHost;
		}
	}
	
	public class VisuSession {
		
		long loginTime;
		String user;
		String sessionId;
		String fromHost;
		
		public long getLoginTime() {
			return loginTime;
		}
		public String getUser() {
			return user;
		}
		public String getSessionId() {
			return sessionId;
		}
		public String getFromHost() {
			return fromHost;
		}
	}
	
	/**
	 * Taken when this object is constructed; setServerStartTime can overwrite it.
	 */
	private long serverStartTime = System.currentTimeMillis();
	private List<VisuSession> activeVisuSessions = new ArrayList<VisuSession>();
	private List<CfgrSession> activeCfgrSessions = new ArrayList<CfgrSession>();
	
	/**
	 * Plain values stored by callers; nothing here computes them or checks their units.
	 */
	private long freeMem;
	private long allocMem;
	private long maxMem;
	private long totalFree;
	private long totalMem;
	private long usedMem;
	
	private int availableCpus;

	private String osArch;
	private String osName;
	private String osVersion;
	
	private long diskFree;
	private long diskUsable;
	private long diskTotal;
	
	public List<VisuSession> getActiveVisuSessions() {
		return activeVisuSessions;
	}
			
	/**
	 * Replaces the list by reference, so later addVisuSession calls append to the caller's list.
	 */
	public void setActiveVisuSessions(List<VisuSession> activeVisuSessions) {
		this.activeVisuSessions = activeVisuSessions;
	}
	
	public List<CfgrSession> getActiveCfgrSessions() {
		return activeCfgrSessions;
	}
	
	public void setActiveCfgrSessions(List<CfgrSession> activeCfgrSessions) {
		this.activeCfgrSessions = activeCfgrSessions;
	}
	
	public long getServerStartTime() {
		return serverStartTime;
	}
	
	public void setServerStartTime(long serverStartTime) {
		this.serverStartTime = serverStartTime;
	}
	
	/**
	 * No duplicate check; adding the same session twice lists it twice.
	 */
	public void addVisuSession(VisuSession ses) {
		activeVisuSessions.add (ses);
	}
	
	public void addCfgrSession(CfgrSession ses) {
		activeCfgrSessions.add (ses);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Integer division below truncates, so 90500 ms shows as 90 seconds.
		long uptime = System.currentTimeMillis() - serverStartTime;
		
		sb.append ("\nServer uptime: ");
		sb.append(uptime / 1000L);
		sb.append (" seconds\n");
		sb.append ("\nVisu login sessions:");
		for (VisuSession ses : activeVisuSessions) {
			sb.append ("\nsessionId:");
			sb.append (ses.sessionId);
			sb.append (", user:");
			sb.append (ses.user);
			sb.append (", from:");
			sb.append (ses.fromHost);
			sb.append (", loginTime:");
			// Shows the session's age rather than its login timestamp: a login five seconds ago
			// prints 5sec.
			sb.append ((System.currentTimeMillis()-ses.loginTime) / 1000L);
			sb.append ("sec");
		}
		
		sb.append ("\nCfgr login sessions:");
		for (CfgrSession ses : activeCfgrSessions) {
			sb.append ("\nsessionId:");
			sb.append (ses.sessionId);
			sb.append (", user:");
			sb.append (ses.user);
			sb.append (", from:");
			sb.append (ses.fromHost);
			sb.append (", loginTime:");
			sb.append ((System.currentTimeMillis()-ses.loginTime) / 1000L);
			sb.append ("sec");
		}
		return sb.toString();
		
	}

	public long getFreeMem() {
		return freeMem;
	}

	public void setFreeMem(long freeMem) {
		this.freeMem = freeMem;
	}

	public long getAllocMem() {
		return allocMem;
	}

	public void setAllocMem(long allocMem) {
		this.allocMem = allocMem;
	}

	public long getMaxMem() {
		return maxMem;
	}

	public void setMaxMem(long maxMem) {
		this.maxMem = maxMem;
	}

	public long getTotalFree() {
		return totalFree;
	}

	public void setTotalFree(long totalFree) {
		this.totalFree = totalFree;
	}

	public long getTotalMem() {
		return totalMem;
	}

	public void setTotalMem(long totalMem) {
		this.totalMem = totalMem;
	}

	public long getUsedMem() {
		return usedMem;
	}

	public void setUsedMem(long usedMem) {
		this.usedMem = usedMem;
	}

	public String getOsArch() {
		return osArch;
	}

	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public long getDiskFree() {
		return diskFree;
	}

	public void setDiskFree(long diskFree) {
		this.diskFree = diskFree;
	}

	public long getDiskUsable() {
		return diskUsable;
	}

	public void setDiskUsable(long diskUsable) {
		this.diskUsable = diskUsable;
	}

	public long getDiskTotal() {
		return diskTotal;
	}

	public void setDiskTotal(long diskTotal) {
		this.diskTotal = diskTotal;
	}

	public int getAvailableCpus() {
		return availableCpus;
	}

	public void setAvailableCpus(int availableCpus) {
		this.availableCpus = availableCpus;
	}
}
