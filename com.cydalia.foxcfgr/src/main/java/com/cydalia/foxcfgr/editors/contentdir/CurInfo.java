/*
 * Public fields for playback state and track metadata. transportState starts empty, and the other
 * fields default to 0, false or null.
 */
package com.cydalia.foxcfgr.editors.contentdir;

public class CurInfo {
	public String transportState = "";
	public int duration;
	public int bitrate;
	public int samplerate;
	public boolean shuffle;
	public boolean repeat;
	public String codecName;
	public String artist;
	public String album;
	public String title; 
	
	
}
