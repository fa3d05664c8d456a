/*
 * Draws each cell of the functions table from a GlobalCacheDeviceFunction, picking the text by
 * column: name, generic-code name, port name, code and code2. The port is not stored on the
 * function; it is found by asking devices which port lists the function's id.
 */
package com.cydalia.foxcfgr.editors.globalcache;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class GlobalCacheDeviceFunctionsLabelProvider extends CellLabelProvider {

    private GlobalCacheDevices devices;

    public GlobalCacheDeviceFunctionsLabelProvider(GlobalCacheDevices devices) {
        this.devices = devices;
    }

    @Override
    public void update(ViewerCell cell) {

        if (cell.getElement() instanceof GlobalCacheDeviceFunction) {
            GlobalCacheDeviceFunction deviceFunction = (GlobalCacheDeviceFunction) cell
                    .getElement();

            switch (cell.getColumnIndex()) {
            case 0:
                // A null or empty name is shown as a placeholder so the row still has visible
                // text.
                if (deviceFunction.getName() != null
                        && !deviceFunction.getName().equals("")) {
                    cell.setText(deviceFunction.getName());
                } else {
                    cell.setText("<undefined>");
                }
                break;
            case 1:
                // A code missing from the table is shown blank, because getGenericCodeText returns
                // "" for it.
                cell.setText(GlobalCacheConstants.getGenericCodeText(deviceFunction.getGenericCode()));
                break;
            case 2:

                // A function that no port lists gets an empty cell.
                GlobalCachePort port = devices.getPortByFunctionId(deviceFunction.getId());
                if (port != null) {
                    cell.setText(port.getPort());
                } else {
                    cell.setText("");
                }
                break;
            case 3:
                // Columns 3 and 4 show the raw code strings without any lookup.
                cell.setText(deviceFunction.getCode());
                break;
            case 4:
                cell.setText(deviceFunction.getCode2());
                break;
            default:
                break;
            }
        }
    }

}
