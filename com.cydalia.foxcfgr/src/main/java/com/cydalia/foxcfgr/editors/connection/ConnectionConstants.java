/*
 * Integer codes for the results of connection checks: MATCH is 0, warnings and errors use 1 to 3
 * and 10 to 13. Also looks up display names for data type numbers.
 */
package com.cydalia.foxcfgr.editors.connection;

public class ConnectionConstants {
	// connection types
	public static final int MATCH = 0;
	public static final int WARNING_inputAndOutputNotSameType = 1;
	public static final int ERROR_inputToOutput = 2;
	public static final int ERROR_notConnectAble = 3;

	public static final int ERROR_nodeAlreadyExist = 10;
	public static final int ERROR_deadConnection = 11;
	public static final int ERROR_coreIsNotLoaded = 12;
	public static final int ERROR_sourceOrTargetNotFound = 13;

	/**
	 * Maps type numbers 0 to 9 to names, for example 9 gives "Tristate". Any other value,
	 * including negatives, gives "<undefined>".
	 */
	public static String getDataTypeName(int type) {
		switch (type) {
		case 0:
			return "Trigger";
		case 1:
			return "Boolean";
		case 2:
			return "Integer";
		case 3:
			return "Double";
		case 4:
			return "String";
		case 5:
			return "Enumeration";
		case 6:
			return "Bytes";
		case 7:
			return "Long";
		case 8:
			return "Float";
		case 9:
			return "Tristate";
		default:
			return "<undefined>";
		}
	}

}
