/*
 * Renders tree cells for ScadaType and ScadaObjectInfo rows. A type row shows the node
 * description's icon and name from FoxService, falling back to the raw type id and a gray image.
 * An object row shows its name and an in-core marker, its version and its symbolic name in columns
 * 0 to 2.
 */
package com.cydalia.foxcfgr.scadaobject;

import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class ScadaLabelProvider extends CellLabelProvider {
    
    private FoxService foxService;
    
    /**
     * Both images are fetched once when the provider is built and reused for every cell.
     */
    private Image noImage = FoxService.getImage("ActiveGray.png");
    private Image inCoreImage = FoxService.getImage("Active.png");

    public ScadaLabelProvider(FoxService foxService) {
        this.foxService = foxService;
    }
    
    @Override
    public void update(ViewerCell cell) {
        if (cell.getElement() instanceof ScadaType) {
            // Only column 0 is set for type rows. Their other columns are left as they are.
            if (cell.getColumnIndex() == 0) {
                ScadaType scadaType = (ScadaType)cell.getElement();
                FoxNodeDesc nd 
                    = foxService.getFoxNodeDescById(scadaType.getType());
                if (nd != null) {
                    cell.setImage(nd.getIcon());
                    // For a description named "Pump" and type id "p1", this shows "Pump [p1]".
                    cell.setText(nd.getName() + " [" + scadaType.getType() + "]");
                } else {
                    cell.setImage(noImage);
                    cell.setText(scadaType.getType());
                }
            }
        } else if (cell.getElement() instanceof ScadaObjectInfo) {
            ScadaObjectInfo scadaObjectInfo = (ScadaObjectInfo)cell.getElement();
            if (cell.getColumnIndex() == 0) {
                cell.setText(scadaObjectInfo.getName());
                // The active image marks objects reported as in the core, and the gray image marks
                // the rest.
                if (scadaObjectInfo.isInCore()) {
                    cell.setImage(inCoreImage);
                } else {
                    cell.setImage(noImage);
                }
            } else if (cell.getColumnIndex() == 1) {
                cell.setText(scadaObjectInfo.getVersion().toString());
            } else if (cell.getColumnIndex() == 2) {
                cell.setText(scadaObjectInfo.getSymbolicName());
            } else {
                // Columns past 2 are cleared so no text or image is left in them.
                cell.setText("");
                cell.setImage(null);
            }
        }
    }

}
