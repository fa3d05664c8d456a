/*
 * Decodes integer terminal codes into a type, channel counts, bits per channel, a display name and
 * a display code. A code with bit 0x8000 set is treated as digital, and its channel counts come
 * from bit fields. Any other code is read as a decimal number: its last digit is the channel
 * count, and its explicit value or range picks the type. getTerminalName and
 * getTerminalFormattedCode build on the channel-count and type methods.
 */
package com.cydalia.foxcfgr.editors.beckhoff;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeckhoffTerminals {

	/**
	 * Classes for beckhoff nodes.
	 * 
	 */
	public static final int TYPE_ANALOGUE_IN = 1;
	public static final int TYPE_ANALOGUE_OUT = 2;
	public static final int TYPE_DALI = 4;
	public static final int TYPE_POWERMEASUREMENT = 5;
	public static final int TYPE_ENOCEAN = 6;
	public static final int TYPE_ENOCEAN_BI = 7;
	
	private static final int POS_OUTBITS = 0;
	private static final int POS_INBITS = 1;

	/**
	 * Each entry holds output bits at index 0 and input bits at index 1. Codes missing from the
	 * map use 24 bits per channel, and digital codes use 1.
	 */
	private static Map<Integer, int[]> intellTerminals = new HashMap<Integer, int[]>();
	
    static {
        intellTerminals.put(1501, new int[] {40, 40, 1, 1});
        intellTerminals.put(6001, new int[] {32, 32, 1, 1});
        intellTerminals.put(6021, new int[] {96, 96, 1, 1});
        intellTerminals.put(6041, new int[] {192, 192, 1, 1});
        intellTerminals.put(6301, new int[] {192, 192, 1, 1});
        intellTerminals.put(6401, new int[] {288, 288, 1, 1});
        intellTerminals.put(6581, new int[] {96, 96, 1, 1});
        intellTerminals.put(6771, new int[] {96, 96, 1, 1});
        intellTerminals.put(6811, new int[] {32, 32, 1, 1});
    }	
	
	private static Logger log = LoggerFactory.getLogger(BeckhoffTerminals.class);

	/**
	 * Explicit cases are checked before the ranges, so 3403 yields the power measurement type
	 * rather than the EL3xxx analogue type. Unknown codes yield -1.
	 */
	public final static int getTerminalType(int code) {
		switch (code) {
		case 1501: // EL1501
		case 1512: // EL1512
			return TYPE_ANALOGUE_IN;
		case 2502: // EL2502
		case 2512: // EL2512
		case 2751: // EL2751
		case 2761: // EL2761
			return TYPE_ANALOGUE_OUT;

		case 3403: // EL3403
			return TYPE_POWERMEASUREMENT;
			
		case 6021: //EL6021
			return TYPE_ENOCEAN;
			
		case 6581: //EL6581
			return TYPE_ENOCEAN_BI;
			
		case 6811: //EL6811
			return TYPE_DALI;
		}
		// EL3xxx are analogue inputs
		if (code >= 3000 && code <= 3999)
			return TYPE_ANALOGUE_IN;

		// EL4xxx are analogue outputs
		if (code >= 4000 && code <= 4999)
			return TYPE_ANALOGUE_OUT;

		return -1;
	}

	public final static int getNumOfInputChannels(int code) {
		if (isDigital(code)) {
			// is EL1xxx or EL2xxx or EK1xxx
			if ((code & 1) > 0) {
				int n = (code & 0x0F00) >> 8;
				if ((code & 0x1000) > 0) {
					return 16;
				} else {
					return n;
				}
			} else
				return 0;
		} else {
			// is EL0xxx or analgue EL1xxx or EL2xxx
			return code - (code/10) * 10;
		}
	}
	
	public static int getInBitsPerChannel(int code) {
        if (isDigital(code)) return 1;
        int[] result = intellTerminals.get(code);
        if (result != null) return result[POS_INBITS]; 
        else return 24;
	}

    public static int getOutBitsPerChannel(int code) {
        if (isDigital(code)) return 1;
        int[] result = intellTerminals.get(code);
        if (result != null) return result[POS_OUTBITS]; 
        else return 24;
    }

	/**
	 * True only for non-digital codes whose last decimal digit is 8, such as 3008.
	 */
	public static boolean isDoubledInKBusImage(int code) {
        if (!isDigital(code)) {
            int num = code - (code/10) * 10;
            if (num == 8) return true;
        }
        return false;
	}
	
	
	public final static int getNumOfOutputChannels(int code) {
		if (isDigital(code)) {
			// is EL2xxx
			if ((code & 2) > 0) {
				int n = (code & 0x0F00) >> 8;
				if ((code & 0x1000) > 0) {
					return 16;
				} else {
					return n;
				}
			} else
				return 0;
		} else {
			// is EL4xxx
			return code - (code/10) * 10;
		}
	}

	public final static boolean isDigital(int code) {
		if ((code & 0x8000) > 0) {
			// is EL1xxx or EL2xxx or EK1xxx
			return true;
		} else {
			// is EL3xxx or EL4xxx
			return false;
		}
	}

	public final static boolean isTemperatureMeasurement(int code) {
		// Integer division keeps exactly the codes 3200 through 3299.
		if ((code / 100) == 32)
			return true;
		else
			return false;
	}

	/**
	 * Compute node name for beckhoff object.
	 * 
	 * @param code
	 * @param longName
	 * @return
	 */
	public final static String getTerminalName(int code, boolean longName) {
		
		StringBuffer sb = new StringBuffer();

		int type = -1;

		int ins = getNumOfInputChannels(code);
		int outs = getNumOfOutputChannels(code);

		// Both counts can be positive here, so 0x8303 becomes "3xIn/3xOut". With both counts zero,
		// the name is empty or just "Digital ".
		if (isDigital(code)) {
			if (longName)
				sb.append("Digital ");
			if (ins > 0) {
				sb.append(ins + "xIn");
			}
			if (ins > 0 && outs > 0)
				sb.append("/");

			if (outs > 0) {
				sb.append(outs + "xOut");
			}
		} else {
			type = getTerminalType(code);

			// For 3064 the range check yields analogue input, giving "Analogue 4xIn" with longName
			// and "4xIn" without it.
			switch (type) {
			case TYPE_ANALOGUE_IN:
			case TYPE_ANALOGUE_OUT:
				if (longName)
					sb.append("Analogue ");

				if (type == TYPE_ANALOGUE_IN && ins > 0) {
					sb.append(ins + "xIn");
				}
				if (type == TYPE_ANALOGUE_OUT && outs > 0) {
					sb.append(outs + "xOut");
				}
				break;
			case TYPE_DALI:
			    sb.append("DALI");
			    break;
			case TYPE_ENOCEAN:
			case TYPE_ENOCEAN_BI:
			    sb.append("EnOcean");
			    break;
			case TYPE_POWERMEASUREMENT:
			    sb.append("Power measurement");
			    break;
			default:
			    // Non-digital codes of unknown type (-1) throw here.
			    throw new IllegalArgumentException("Unsupported terminal: " + code);
			}
		}

		return sb.toString();
	}

	public static String getTerminalFormattedCode(int code) {
		
		StringBuffer sb = new StringBuffer();
		
		if(isDigital(code)) {
			
			//terminal code 0x8203 is shown as 2641
			if(code == 0x8203) {
				sb.append(2641);
			} else {
				int ins = BeckhoffTerminals.getNumOfInputChannels(code);
				int outs = BeckhoffTerminals.getNumOfOutputChannels(code);
				
				
				// Outputs take precedence over inputs: 0x8301 yields "1xx3" and 0x8302 yields
				// "2xx3". Counts above 8, including the 16 from bit 0x1000, are shown as 9.
				if(outs > 0) {
					//set start up
					sb.append("2xx");
					if(outs > 8)
						sb.append("9");
					else
						sb.append(outs);
				} else {
					//set start up
					sb.append("1xx");
					if(ins > 8)
						sb.append("9");
					else
						sb.append(ins);
				}
			}
			
		} else {
			// Non-digital codes are shown as their plain decimal value, e.g. "3064".
			sb.append(code);
		}
		
		return sb.toString();
	}
}
