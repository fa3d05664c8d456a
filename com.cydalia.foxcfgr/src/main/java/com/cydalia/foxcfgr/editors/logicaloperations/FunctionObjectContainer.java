/*
 * Pairs a current function object with the list of function objects before it, and answers which
 * variables those earlier objects make available. getAllFunctionObjectsForNext builds the chain to
 * pass onward by putting the current object after the earlier ones. Both variable queries look
 * only at the earlier list, never at the current object.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import java.util.LinkedList;
import java.util.List;

public class FunctionObjectContainer {

	private List<FunctionObject> functionObjects;
	private FunctionObject currentFunctionObject;
	
	public FunctionObjectContainer(FunctionObject currentFunctionObject)
	{
		this.currentFunctionObject = currentFunctionObject;
	}
	
	public FunctionObject getCurrentFunctionObject()
	{
		return currentFunctionObject;
	}
	
	public void setFunctionObjects(List<FunctionObject> functionObjects)
	{
		this.functionObjects = functionObjects;
	}
	
	public List<FunctionObject> getFunctionObjects()
	{
		return functionObjects;
	}
	
	public List<FunctionObject> getAllFunctionObjectsForNext()
	{
		// Builds a fresh list, so adding to the result never changes the stored list; the current
		// object is always last, even when it is null or there are no earlier objects.
		List<FunctionObject> allFunctionObjects = new LinkedList<FunctionObject>();
		if(functionObjects != null)
		{
			for(FunctionObject functionObject : functionObjects)
			{
				allFunctionObjects.add(functionObject);
			}			
		}
		allFunctionObjects.add(currentFunctionObject);
		return allFunctionObjects;
	}

	
	public List<FunctionObjectVariable> getVariables()
	{
		// Null means there are no earlier objects, unlike the empty list returned when objects
		// exist but none offers a usable variable.
		if(functionObjects == null || functionObjects.size() == 0)
			return null;
		List<FunctionObjectVariable> variables = new LinkedList<FunctionObjectVariable>();
		for(FunctionObject functionObject : functionObjects)
		{
			if(functionObject.getVariables() == null)
				continue;
			for(FunctionObjectVariable variable : functionObject.getVariables())
			{
				// Variables flagged as overwritten are left out, so only the ones still in effect
				// are offered.
				if(!variable.isOverwriten())
					variables.add(variable);
			}
		}
		return variables;
	}

	
	public List<FunctionObjectVariable> getVariablesByType(int... types)
	{
		if(functionObjects == null || functionObjects.size() == 0)
			return null;
		List<FunctionObjectVariable> variables = new LinkedList<FunctionObjectVariable>();
		for(FunctionObject functionObject : functionObjects)
		{
			if(functionObject.getVariables() == null)
				continue;
			for(FunctionObjectVariable variable : functionObject.getVariables())
			{
				if(variable.isOverwriten())
					continue;
				boolean add = false;
				// A variable is kept when its type equals any of the given types; called with no
				// types, nothing matches and the result is empty.
				for(int type : types)
				{
					if(type == variable.getType())
					{
						add = true;
						break;
					}
				}
				if(add)
					variables.add(variable);
			}
		}
		return variables;
	}


}
