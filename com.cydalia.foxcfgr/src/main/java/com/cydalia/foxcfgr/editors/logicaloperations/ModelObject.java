/*
 * Holds one diagram element: id and type, position, an optional variable (name, type, overwritten
 * flag), and the operand fields field1, function and field2 with two flags and a list of further
 * fields. Values arrive through grouped setters (setPosition, setVariable, setFields) or through
 * one setter per field, which ModelContainer's JSON reader uses. The moreFields list is stored as
 * one '#'-joined string by getMoreFieldsToString and rebuilt by setMoreFieldsFromString.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import java.util.LinkedList;
import java.util.List;

public class ModelObject {
	
	private long id;
	private int type;	
	private int x; 
	private int y; 
	
	private String variableName;
	private int variableType;
	private boolean variableOverwritten;
	
	private String field1;
	private String function;		
	private String field2;
	private boolean isField2Variable;
	private boolean isField2Special;
	private List<String> moreFields;
	
	public ModelObject(long id, int type) {
		this.id = id;
		this.type = type;
	}
	
	/**
	 * Leaves every field at its default: 0, false, and null for the strings and moreFields.
	 */
	public ModelObject() {
		
	}
	
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	public void setVariable(String name, int type, boolean isOverwritten) {
		variableName = name;
		variableType = type;
		variableOverwritten = isOverwritten;
	}
	
	public void setFields(String field1, String function, String field2,
			boolean isField2Variable, boolean isField2Special, List<String> moreFields) {
		this.field1 = field1;
		this.function = function;
		this.field2 = field2;
		this.isField2Variable = isField2Variable;
		this.isField2Special = isField2Special;
		// Stores the given list itself, not a copy.
		this.moreFields = moreFields;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public void setVariableType(int variableType) {
		this.variableType = variableType;
	}

	public void setVariableOverwritten(boolean variableOverwritten) {
		this.variableOverwritten = variableOverwritten;
	}

	public void setField1(String field1) {
		this.field1 = field1;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public void setField2(String field2) {
		this.field2 = field2;
	}

	public void setField2Variable(boolean isField2Variable) {
		this.isField2Variable = isField2Variable;
	}

	public void setField2Special(boolean isField2Special) {
		this.isField2Special = isField2Special;
	}

	public void setMoreFields(List<String> moreFields) {
		this.moreFields = moreFields;
	}
	
	/**
	 * Splits on '#' and turns the text "null" into a null element: "a#null#b" gives [a, null, b].
	 * String.split drops trailing empty parts, so "a#" gives [a]. Null or blank input sets
	 * moreFields to null.
	 */
	public void setMoreFieldsFromString(String moreFieldsStringify) {
		if(moreFieldsStringify != null && !moreFieldsStringify.trim().equals("")) {
			String[] moreFieldsArray = moreFieldsStringify.split("#");
			if(moreFieldsArray != null && moreFieldsArray.length > 0) {
				moreFields = new LinkedList<String>();
				for(String moreField : moreFieldsArray) {
					String field = moreField.equals("null") ? null : moreField;
					moreFields.add(field);
				}
			}
		}
		else {
			moreFields = null;
		}
	}

	public long getId() {
		return id;
	}
	
	public int getType() {
		return type;
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}

	public String getVariableName() {
		return variableName;
	}

	public int getVariableType() {
		return variableType;
	}

	public boolean isVariableOverwritten() {
		return variableOverwritten;
	}

	public String getField1() {
		return field1;
	}

	public String getFunction() {
		return function;
	}

	public String getField2() {
		return field2;
	}

	public boolean isField2Variable() {
		return isField2Variable;
	}

	public boolean isField2Special() {
		return isField2Special;
	}
	
	public List<String> getMoreFields() {
		return moreFields;
	}
	
	/**
	 * Joins with '#' and no trailing separator. A null element is appended as the text "null",
	 * which setMoreFieldsFromString maps back to null. A null or empty list gives "".
	 */
	public String getMoreFieldsToString() {
		if(moreFields == null || moreFields.size() == 0) {
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for(String s : moreFields) {
			if(first) {
				first = false;
			}
			else {
				sb.append("#");
			}
			sb.append(s);
		}
		
		return sb.toString();
	}
}
