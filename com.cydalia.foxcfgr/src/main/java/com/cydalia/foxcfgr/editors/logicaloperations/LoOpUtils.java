/*
 * Static helpers: trimming variable names and checking them against existing ones, turning each
 * check result into a message, and deciding which data types may carry a unit.
 * getVariableAddTypeByVariableName returns one of the VARIABLE_ADD_TYPE codes, and
 * getErrorTextByAddType turns it into text, giving an empty string for the correct case.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.cydalia.access.Common;

import java.util.List;

public class LoOpUtils {

	public static final int VARIABLE_ADD_TYPE_CORRECT = 0;
	public static final int VARIABLE_ADD_TYPE_TOO_SHORT = 1;
	public static final int VARIABLE_ADD_TYPE_ALREADY_EXIST = 2;
	public static final int VARIABLE_ADD_TYPE_WRONG_CHARS = 3;
	public static final int VARIABLE_ADD_TYPE_NULL = 10;

	public static String getImprovedVariableName(String input)
	{
		if(input == null)
			return null;
		return input.trim();
	}
	
	public static int getVariableAddTypeByVariableName(List<String> existedVariables, String input)
	{
		// The checks run in a fixed order (null, empty, characters, duplicate), so only the first
		// rule that fails is reported.
		if(input == null)
		{
			return VARIABLE_ADD_TYPE_NULL;
		}
		if(input.length() == 0)
		{
			return VARIABLE_ADD_TYPE_TOO_SHORT;
		}

		boolean rightChars = true;
		// Compares each character code against the allowed set; the first character outside it
		// ends the scan.
		for(int i=0;i<input.length();i++)
		{
			char inputChar = input.charAt(i);
			if(!((inputChar > 96 && inputChar < 123) || (inputChar > 64 && inputChar < 91) || (inputChar > 47 && inputChar < 58) || inputChar == 40 || inputChar == 41 || inputChar == 32))
			{
				rightChars = false;
				break;
			}
		}
		if(!rightChars)
			return VARIABLE_ADD_TYPE_WRONG_CHARS;
		
		// The duplicate test is exact and case-sensitive, on the input as given; with a null or
		// empty list, any name that passes the character check is correct.
		if(existedVariables != null && existedVariables.size() > 0)
		{
			boolean exist = false;
			for(String variable : existedVariables)
			{
				if(variable.equals(input))
				{
					exist = true;
					break;
				}
			}
			if(exist)
			{
				return VARIABLE_ADD_TYPE_ALREADY_EXIST;
			}			
			return VARIABLE_ADD_TYPE_CORRECT;
		}
		return VARIABLE_ADD_TYPE_CORRECT;
	}
	
	public static String getErrorTextByAddType(int addType)
	{
		if(addType == VARIABLE_ADD_TYPE_CORRECT)
		{
			return "";
		}
		if(addType == VARIABLE_ADD_TYPE_ALREADY_EXIST)
		{
			return "Variable name already exist!";
		}
		if(addType == VARIABLE_ADD_TYPE_TOO_SHORT)
		{
			return "Variable name is too short!";
		}
		if(addType == VARIABLE_ADD_TYPE_WRONG_CHARS)
		{
			return "Only a-z, A-Z, 0-9 and () is possible!";
		}
		if(addType == VARIABLE_ADD_TYPE_NULL)
		{
			return "Variable name is null!";
		}
		// Unknown codes also give an empty string, the same as the correct case.
		return "";
	}

	// data types that may carry a unit
	public static boolean isUnitAllowed(int type)
	{
		if(type == Common.TYPE_LONG
			|| type == Common.TYPE_INT
			|| type == Common.TYPE_DOUBLE
			|| type == Common.TYPE_FLOAT){
			return true;
		}
		return false;
	}
}
