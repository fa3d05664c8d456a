/*
 * Holds one node of a logical operation: a function keyword taken from the constants below, the
 * variables it produces, a first operand, a second operand with flags saying whether it names a
 * variable or is special, an optional list of extra operands and a value string. Callers build it
 * with at most one variable and fill in the rest through setters. The single-variable and array
 * accessors share one array, where slot 0 is the single variable.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import java.util.LinkedList;
import java.util.List;

public class FunctionObject {
	
	/**
	 * Function keywords stored in the function field; the comparison, text, arithmetic and boolean
	 * families share one string space, so each value must stay distinct.
	 */
	public static final String FUNCTION_EQUAL = "=";
	public static final String FUNCTION_MORE = ">";
	public static final String FUNCTION_MORE_EQUAL = ">=";
	public static final String FUNCTION_LESS = "<";
	public static final String FUNCTION_LESS_EQUAL = "<=";
	public static final String FUNCTION_TEXT_EQUAL = "equal";
	public static final String FUNCTION_TEXT_CONTAINS = "contains";
	public static final String FUNCTION_TEXT_STARTS_WITH = "starts with";
	public static final String FUNCTION_TEXT_ENDS_WITH = "ends with";
	public static final String FUNCTION_ADD = "+";
	public static final String FUNCTION_SUB = "-";
	public static final String FUNCTION_DIVIDE = ":";
	public static final String FUNCTION_MULTIPLY = "x";
	public static final String FUNCTION_MODULO = "%";
	public static final String FUNCTION_AND = "AND";
	public static final String FUNCTION_OR = "OR";
	public static final String FUNCTION_XAND = "XAND";
	public static final String FUNCTION_XOR = "XOR";	
	public static final String FUNCTION_INVERT = "Invert";
	public static final String FUNCTION_PASS_ON_CHANGE = "PassOnChange";
	public static final String FUNCTION_SET_VALUE = "sv";

	/**
	 * Null until a variable is given; setVariable creates a one-slot array and getVariable reads
	 * slot 0, while setVariables can install an array of any length.
	 */
	private FunctionObjectVariable[] variables;

	private String field1;
	private String function;
	private String field2;
	private boolean isField2Variable;
	private boolean isField2Special;
	private List<String> moreFields;
	private int variableType;
	private String value;
	
	public FunctionObject(FunctionObjectVariable variable, String function,
			int variableType)
	{
		// A null variable leaves the array null, so getVariable then returns null instead of
		// failing.
		if(variable != null)
			variables = new FunctionObjectVariable[]{variable};
		this.function = function;
		this.variableType = variableType;
	}
	
	public void setVariable(FunctionObjectVariable variable)
	{
		// Allocates only when absent, so a longer array installed by setVariables keeps its other
		// slots and only slot 0 is replaced.
		if(variables == null)
			variables =new FunctionObjectVariable[1];
		variables[0] = variable;
	}
	
	public FunctionObjectVariable getVariable()
	{
		if(variables == null)
			return null;
		return variables[0];
	}
	
	public void setVariables(FunctionObjectVariable[] vars)
	{
		variables = vars;
	}
	
	public FunctionObjectVariable[] getVariables()
	{
		return variables;
	}	

	public int getVariableType() {
		return variableType;
	}
	
	public void setVariableType(int variableType) {
		this.variableType = variableType;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getFunction() {
		return function;
	}

	public void setField1(String field1) {
		this.field1 = field1;
	}

	public String getField1() {
		return field1;
	}

	/**
	 * The text and both flags are set in one call, so the flags always describe the current
	 * field2.
	 */
	public void setField2(String field2, boolean isVariable, boolean isSpecial) {
		this.field2 = field2;
		this.isField2Variable = isVariable;
		this.isField2Special = isSpecial;
	}

	public String getField2() {
		return field2;
	}
	
	public boolean isField2Variable()
	{
		return isField2Variable;
	}
	
	public boolean isField2Special()
	{
		return isField2Special;
	}
	
	public void addMoreField(String field)
	{
		// Created lazily, so getMoreFields returns null until the first field is added.
		if(moreFields == null)
		{
			moreFields = new LinkedList<String>();
		}
		moreFields.add(field);
	}
	
	public void removeMoreField(int index)
	{
		// Indexes at or past the end are ignored; for example, removing index 2 from a two-item
		// list does nothing.
		if(moreFields == null || moreFields.size()<=index)
			return;
		moreFields.remove(index);
	}
	
	public String getMoreFieldAtIndex(int nr)
	{
		// Returns null rather than throwing for any index outside 0 to size-1, including when no
		// extra field was ever added.
		if(nr < 0 || moreFields == null || moreFields.size() == 0 || nr >= moreFields.size())
			return null;
		return moreFields.get(nr);
	}
	
	public List<String> getMoreFields()
	{
		return moreFields;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
