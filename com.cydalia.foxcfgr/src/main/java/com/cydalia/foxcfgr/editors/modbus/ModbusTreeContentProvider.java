/*
 * Supplies the Modbus tree with two levels: the group entries as roots and, under each, its
 * ModbusObject children sorted by offset. getElements stores the ModbusObjects input, and
 * getChildren and hasChildren read that stored object. Until getElements has run, groups report no
 * children.
 */
package com.cydalia.foxcfgr.editors.modbus;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.databinding.observable.masterdetail.IObservableFactory;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.TreeStructureAdvisor;

public class ModbusTreeContentProvider extends
		ObservableListTreeContentProvider {
	private ModbusObjects mos;

	/**
	 * Orders children by ascending offset, e.g. offsets 5 and 2 come out as 2, 5.
	 */
	public class OffsetComparator implements Comparator<ModbusObject> {
		@Override
		public int compare(ModbusObject o1, ModbusObject o2) {
			return o1.getOffset() - o2.getOffset();
		}
	}

	public ModbusTreeContentProvider(IObservableFactory listFactory,
			TreeStructureAdvisor structureAdvisor) {
		super(listFactory, structureAdvisor);
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Only group entries become roots; children are reached through getChildren.
		if (inputElement instanceof ModbusObjects) {
			this.mos = (ModbusObjects) inputElement;

			List<AbstractModbusObject> parentObjects = new LinkedList<AbstractModbusObject>();

			for (AbstractModbusObject modbusObject : mos.getModbusObjects()) {
				if(!(modbusObject instanceof ModbusObject)) {
					parentObjects.add(modbusObject);
				}
			}

			return parentObjects.toArray();
		} else {
			return super.getElements(inputElement);
		}
	}

	@Override
	public Object[] getChildren(Object parentElement) {

		if (parentElement instanceof AbstractModbusObject) {
			AbstractModbusObject amo = (AbstractModbusObject) parentElement;

			if(amo instanceof ModbusObject)
				return super.getChildren(parentElement);

			// No input has been seen yet, so there is nothing to list.
			if(mos == null)
				return null;

			List<ModbusObject> modbusObjectsByParentId = mos
					.getModbusObjectByParentId(amo.getParentId());
			Collections.sort(modbusObjectsByParentId, new OffsetComparator());

			return modbusObjectsByParentId.toArray();
		} else {
			return super.getChildren(parentElement);
		}

	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof AbstractModbusObject) {
			final AbstractModbusObject amo = (AbstractModbusObject) element;
			// Children are leaves; a group has children only when at least one child carries its
			// parent id.
			if(amo instanceof ModbusObject)
				return false;

			return mos!=null?mos.getModbusObjectByParentId(amo.getParentId()).size()>0:false;
		}

		return false;
	}

}
