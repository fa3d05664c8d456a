/*
 * Callbacks taking a boolean update flag or a changed ModbusObject.
 */
package com.cydalia.foxcfgr.editors.modbus;

public interface IModbusObjectChangeListener {
	
	public void updateDatas(boolean onlyPhysicalDatas);

	public void changeModbusObject(ModbusObject object);
	
}
