/*
 * Supplies table rows from a ModelInterfaceContainer and picks the list with a three-state
 * Boolean: null gives the extra properties, true the inputs and false the outputs. Any other input
 * object gives null.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import org.eclipse.jface.viewers.IStructuredContentProvider;

public class InputOutputPropertyContentProvider implements
		IStructuredContentProvider {

	private final Boolean input;
	
	public InputOutputPropertyContentProvider(Boolean input)
	{
		this.input = input;
	}
	
	@Override
	public Object[] getElements(Object inputElement) {
		if(inputElement instanceof ModelInterfaceContainer)
		{
			ModelInterfaceContainer container = (ModelInterfaceContainer) inputElement;

			if(input == null){
				return container.getExtraProperties().toArray();
			}
			else if(input){
				return container.getInputs().toArray();
			}
			else{
				return container.getOutputs().toArray();
			}
		}
		return null;
	}

}
