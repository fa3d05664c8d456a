/*
 * Holds one DALI device's settings: address, type, group bit mask, levels, a fade rate/fade time
 * byte and 16 scene values. Negative levels and the read flags mark data not yet read. toJson
 * writes only what is present, using short keys, and createDaliDevice parses the same format back.
 * Static helpers convert between percent and DALI level along a logarithmic curve.
 */
package com.cydalia.foxcfgr.editors.dali;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;

public class DaliDevice extends DaliConnectionObject {

	/**
	 * Indexed by getTypeName, not by the raw type code.
	 */
	public static final String[] deviceTypes = 
		{"unknown",
		"Fluorescent light", 
		"Emergency light", 
		"HID lamps",
		"Halogen lamps",
		"General-purpose lamps", 
		"Digital to DC voltage signals" ,
		"LED module" ,
		"Switching module" ,
		"Color module" ,
		"Sequencer",
		"SmartSpot",
		"DNET1",
		"Province SmartSwitch"
	};
	
	/**
	 * -1 means not read; toJson omits any of these levels while below zero.
	 */
	private int address = -1;
	private int groups = 0;
	private int frft = -1;
	private int powerOnLevel = -1;
	private int sysFailLevel = -1;
	private int maxLevel = -1;
	private int minLevel = -1;
	private int[] scenes = null; //from s0 - s15
	private int curLevel = -1;
	
	private boolean flagGroupsRead = false;
	private boolean flagScenesRead = false;
	
	public DaliDevice(int type, String name) {
		super(type, name);
	}
	
	public String getTypeName() {
		int select=0;
		// Codes 0 to 9 map to entries 1 to 10 (type 6 gives "LED module"), three special codes map
		// to 11 to 13, and any other code falls back to entry 0.
		if(type>=0 && type<=9)
			select = type + 1;
		if(type == 0xfe)
			select = 11;
		if(type == 0x80)
			select = 12;
		if(type == 0x104)
			select = 13;
		return deviceTypes[select];
	}
	
	//bit mask of groups to which this device belongs to
	public int getGroups() {
		return groups;
	}

	//bitmask
	public void setGroups(int groups) {
		flagGroupsRead = true;
		this.groups = groups;
	}
	
	//Add group to device
	public void addGroup(int grp) {
		if(grp>=0&&grp<16) {
			// Example: grp 3 gives mask 8. A groups value of -1 would have every bit set, so it is
			// cleared before the bit is OR-ed in.
			int i = 1;
			i <<= grp;
			if(groups == -1)
				groups = 0;
			groups = groups | i;
		}
	}
	
	//Removes group from device
	public void removeGroup(int grp) {
		if(grp>=0&&grp<16) {
			int i = 1;
			i <<= grp;
			// Clears only that bit; unlike setGroups, neither addGroup nor removeGroup marks the
			// groups as read.
			groups = groups & (~i);
		}
	}

	public int getFrft() {
		return frft;
	}

	public void setFrft(int frft) {
		this.frft = frft;
	}
	
	//fadetime
	public void setFadeTime(int fadetime) {
		if(fadetime>=0&&fadetime<=15) {
			// Fade time goes in the high nibble and the current fade rate is kept from the low
			// one. With frft still -1 the low nibble is 15, so fadetime 3 gives 63.
			int faderate = frft & 0x0f;
			setFrft((fadetime<<4)|faderate);
			System.out.println("fadetime set:"+fadetime+", frft:"+frft);
		} else System.out.println("Fadetime out of range (0-15):"+fadetime);
	}
	
	//faderate
	public void setFadeRate(int faderate) {
		if(faderate>=1&&faderate<=15) {
			// Keeps the high nibble, which is 0xf0 while frft is -1, so faderate 7 gives 247. Rate
			// 0 is rejected, unlike time 0.
			int fadetime = frft & 0xf0;
			setFrft(fadetime|faderate);
			System.out.println("faderate set:"+faderate+", frft:"+frft);
		} else System.out.println("Faderate out of range (1-15):"+faderate);
	}
	
	public int getFadeRate() {
		return frft & 0x0f;
	}
	
	//fadetime
	public int getFadeTime() {
		// Masking after the shift keeps the result in 0 to 15 even when frft is -1.
		return (frft >> 4) & 0x0f; 
	}

	//returns 16 scene values s0 - s15
	public int[] getScenes() {
		return scenes;
	}

	public void setScenes(int[] scenes) {
		this.scenes = scenes;
	}

	public int getPowerOnLevel() {
		return powerOnLevel;
	}

	public void setPowerOnLevel(int powerOnLevel) {
		this.powerOnLevel = powerOnLevel;
	}

	public int getSysFailLevel() {
		return sysFailLevel;
	}

	public void setSysFailLevel(int sysFailLevel) {
		this.sysFailLevel = sysFailLevel;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}

	public int getMinLevel() {
		return minLevel;
	}

	public void setMinLevel(int minLevel) {
		this.minLevel = minLevel;
	}
	
	//Checks if this device is member of group grp
	public boolean containsGroup(int group) {
		if(group>=0&&group<16) {
			int i = 1;
			i <<= group;
			// Example: group 3 tests mask 8; out-of-range groups count as not contained.
			if((i&groups)>0)
				return true;
			else
				return false;
		}
		else
			return false;
	}

	public int getCurLevel() {
		return curLevel;
	}

	public void setCurLevel(int curLevel) {
		this.curLevel = curLevel;
	}

	public boolean isFlagGroupsRead() {
		return flagGroupsRead;
	}

	public void setFlagGroupsRead(boolean flagGroupsRead) {
		this.flagGroupsRead = flagGroupsRead;
	}


	public boolean isFlagScenesRead() {
		return flagScenesRead;
	}


	public void setFlagScenesRead(boolean flagScenesRead) {
		this.flagScenesRead = flagScenesRead;
	}

	//Sets scene value
	public void setSceneValue(int scene, int value) {
		// The first write allocates 16 slots at 255 and marks scenes as read; scene must be 0 to
		// 15 or the array access throws.
		if(scenes == null) {
			initSceneValues();
		}
		scenes[scene] = value;
	}
	
	private void initSceneValues() {
		scenes = new int[16];
		//initialize all values with 255
		for(int i=0;i<16;i++)
			scenes[i] = 0xff;
		flagScenesRead = true;
	}
	
	public int getSceneValue(int scene) {
		if(scenes == null) {
			// With no scene array every scene reads as 255, the same value used for unset entries.
			return 255;
		}
		return scenes[scene];
	}

	//Creates JSON with all read data
	public String toJson() { 
		JsonFactory jFactory = new JsonFactory();
		try {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jFactory.createGenerator(sw);
			jg.writeStartObject();
			
			// Type is always written; the other keys appear only when their data was read or set.
			jg.writeNumberField("t", type);
			
			if(flagGroupsRead) //if groups were read
				jg.writeNumberField("g", groups);
			
			if(powerOnLevel>=0)
				jg.writeNumberField("p", powerOnLevel);
			
			if(sysFailLevel>=0)
				jg.writeNumberField("f", sysFailLevel);
			
			if(minLevel>=0)
				jg.writeNumberField("m", minLevel);
			
			if(maxLevel>=0)
				jg.writeNumberField("x", maxLevel);
			
			if(frft>=0)
				jg.writeNumberField("r", frft); 
			
			if(flagScenesRead) {
				//Write scenes
				//s: {0:val, 1:val   ...15:val }
				jg.writeFieldName("s");

				jg.writeStartObject();
				// Slots still at 255 are skipped, so a device with scenes marked read but none set
				// writes "s":{}.
				if(scenes.length == 16) {
					for(int scn = 0;scn<16;scn++) {
						int val = scenes[scn];
						if(val == 0xff) //if it still 255 skip it
								continue;
						jg.writeNumberField(String.valueOf(scn), val);
					}
				}
				jg.writeEndObject();
			}
			
			jg.writeEndObject();
			jg.flush();
			jg.close();
			return sw.toString();
		} catch (IOException e) {
			// On failure the error is printed and null is returned.
			System.out.println("Could not create json in DaliDevice");
		}
		
		return null;
	}
	
	
	/**
	 * Builds a device from its stored JSON and the given address; a null or empty string yields a
	 * device with only the address set. Parsing expects a top-level object, skips its opening
	 * token, then reads each field name followed by its value.
	 */
	public static final DaliDevice createDaliDevice(String ddProp, int address) {
		
		DaliDevice dd = new DaliDevice(0,null);
		dd.setAddress(address); //this sets initial address
		
		if(ddProp==null || ddProp.isEmpty()) //if no property
			return dd; //return device with initial address
		
		JsonFactory factory = new JsonFactory();
		try {
			
			JsonParser jp = factory.createParser(ddProp);
			jp.nextToken();
			// check the first token where the open curly brace is given
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String field = jp.getCurrentName();
				jp.nextToken();

				if ("t".equals(field)) {
					dd.setType(jp.getValueAsInt());
				} else if ("g".equals(field)) {
					dd.setGroups(jp.getValueAsInt());
					dd.setFlagGroupsRead(true);
				} else if ("p".equals(field)) {
					dd.setPowerOnLevel(jp.getValueAsInt());
				} else if ("f".equals(field)) {
					dd.setSysFailLevel(jp.getValueAsInt());
				} else if ("m".equals(field)) {
					dd.setMinLevel(jp.getValueAsInt());
				} else if ("x".equals(field)) {
					dd.setMaxLevel(jp.getValueAsInt());
				} else if ("r".equals(field)) {
					dd.setFrft(jp.getValueAsInt());
				} else if ("s".equals(field)) {
					//scenes
					int[] scenes = new int[16];
					// Scenes restart at 255, and only keys 0 to 15 with values 0 to 255 are taken.
					// A non-numeric key throws NumberFormatException, which is not caught here.
					for(int i=0;i<16;i++)
						scenes[i] = 0xff;
					dd.setScenes(scenes);
					dd.setFlagScenesRead(true);
					
					while(jp.nextToken() != JsonToken.END_OBJECT) {
						String field2 = jp.getCurrentName();
						jp.nextToken();
						int val = jp.getValueAsInt();
						int scn = Integer.parseInt(field2);
						if(scn>=0&&scn<16&&val>=0&&val<=255)
							scenes[scn] = val;
					}
				}
			}
			jp.close();
		} catch (JsonParseException e) {
			// Parse errors are printed, and the device is returned with whatever fields were read
			// before the error.
			System.out.println("ERROR:"+ e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		return dd;
		
	}

	public int getAddress() {
		return address;
	}

	public void setAddress(int address) {
		this.address = address;
	}
	
	/**
	 * 253/3 (about 84.33) spreads levels 1 to 254 over three decades, 0.1% to 100%.
	 */
	private static final double k1 = 253d / 3d;
	private static final double ln10 = Math.log(10d); 
	
	/**
	 * Converts value from 0 to 100 to DALI value
	 * @param percentValue value in percent (0 to 100)
	 */
	public static final int getDALIValue(double percentValue) {
		
		// Below 0.1% gives 0 and 100% or more gives 254. In between, n = k1*log10(10x)+1; for
		// example 1% gives 85.33, rounded to 85, and 50% gives 229.
		if(percentValue < 0.1) return 0;
		else if(percentValue >= 100) return 254;
		
		double n = 0, x = percentValue;
		n = k1 * log10(10*x) + 1;
		return (int)Math.round(n);
	}
	
	/**
	 * Converts DALI value to percent
	 * @param daliValue
	 * @return value in percent 0 to 100
	 */
	public static final double getPercent(int daliValue) {
		// Only levels 1 to 254 convert; others give 0. x = 0.1*10^((n-1)/k1), so 254 gives 100 and
		// 85 gives about 0.9909, rounded to 0.991.
		if(daliValue > 0 && daliValue < 255) {
			double n = daliValue, x = 0;
			x = Math.pow(10, (n-1)/k1) * 0.1;
			
			// Precision drops as values grow: one decimal above 3, two above 1, three otherwise.
			if(x > 3) {
				x = (double)(Math.round(x*10))/10;
			}
			else if(x > 1) {
				x = (double)(Math.round(x*100))/100;
			}
			else {
				x = (double)(Math.round(x*1000))/1000;	
			}
			
			return x;
		}

		
		return 0;
	}

	private static final double log10(double x) {
		return Math.log(x)/ln10;
	}
	
	
	
}
