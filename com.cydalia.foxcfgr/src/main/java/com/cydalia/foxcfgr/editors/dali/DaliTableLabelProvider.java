/*
 * Draws the cells of the DALI tree. Column 0 shows a name and an icon for folders and connection
 * objects, and column 1 shows a device's address with an icon for its scan result. Scan results
 * are kept per address 0 to 63 in an array where -1 means not scanned, -2 means scanned but
 * missing, and 0 or more is the type found. A scan is meant to run as clearScannedTypes, then
 * setDaliType for each device that answers, then setScannedAll to mark every address that stayed
 * unanswered as missing.
 */
package com.cydalia.foxcfgr.editors.dali;

import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.ImageCreator;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

/**
 * DALI label provider
 */
public class DaliTableLabelProvider extends CellLabelProvider
{
	private FoxService foxService;
	
	private int[] scannedDaliTypes;
	
	public DaliTableLabelProvider(FoxService foxService)
	{
		super();
		
		// One slot per address 0 to 63; clearScannedTypes then sets every slot to -1.
		this.scannedDaliTypes = new int[64];
		this.foxService = foxService; 
		clearScannedTypes();
	}
	
	@Override
	public void update(ViewerCell cell)
	{
		if (cell.getElement() instanceof DaliObject)
		{
			if (cell.getColumnIndex()==0)
			{
				DaliObject daliObject = (DaliObject) cell.getElement();
				cell.setText(daliObject.getName());
				
				// Both folder types get the same open-folder icon whatever their contents.
				if (daliObject.getType()==DaliObject.TYPE_FOLDER_DEVICES || daliObject.getType()==DaliObject.TYPE_FOLDER_GROUPS)	// devices or groups folder
				{
					cell.setImage(ImageCreator.createIcon("icon_OpenFolder.gif"));
				}
				else if (daliObject instanceof DaliConnectionObject)
				{
					DaliConnectionObject dco = (DaliConnectionObject) daliObject;
					// When a node is attached and its description is found, the node's icon and
					// name replace the object's own name; otherwise an icon is picked from the
					// object's type.
					if (dco.getConnectionNode() != null)
					{
						FoxNodeDesc desc = foxService.getFoxNodeDescById(dco.getConnectionNode().getDescId());
						if (desc != null)
						{
							cell.setImage(desc.getIcon());
							cell.setText(dco.getConnectionNode().getName());
						}
						else
							cell.setImage(getImageByType(dco.getType()));
					}
					else
						cell.setImage(getImageByType(dco.getType()));					
				}
			}
			else if (cell.getColumnIndex()==1)
			{
				// Column 1 is filled only for devices; other rows leave it empty.
				if (cell.getElement() instanceof DaliDevice)
				{
					DaliDevice dd = (DaliDevice) cell.getElement();
					cell.setText(dd.getAddress()+"");
					
					int type = getScannedDaliType(dd.getAddress());
					if (type==-2)	// has been searched - missing
						cell.setImage(ImageCreator.createIcon("DeleteBallast.png"));
					else if (type>=0)	// has been searched - present
					{
						cell.setImage(ImageCreator.createIcon("Correct.png"));
					}
					else
						cell.setImage(null);
				}
			}
		}
	}

	private Image getImageByType(int type)
	{
		String imagePath;
		// Types 0 to 5 and 8 to 9 all map to the plain ballast icon, as does -1 in the switch
		// below.
		if ( (type>=0 && type<6) || (type>7 && type<=9) )
			imagePath = "Ballast.png";
		else switch (type)
		{
			case -1:
			{
				imagePath = "Ballast.png";			
				break;
			}
			case 6:
				imagePath = "BallastLED.png";			
				break;
			case 7:
			// Types 7 and 260 share the switching-device icon.
			case 260:
				imagePath = "DaliSwitchingDevice.png";			
				break;
			case 128:
				imagePath = "SmartSpot.png";			
				break;
			case 254:
				imagePath = "SmartSpot.png";			
				break;
			case DaliObject.TYPE_GROUP:	// group
				imagePath = "BallastGroup.png";			
				break;
			case DaliObject.TYPE_BROADCAST:	// broadcast
				imagePath = "BallastBroadcast.png";			
				break;
			// Any type not listed above gets the generic icon.
			default:
				imagePath = "foxicon.png";			
				break;					
		}
		
		return ImageCreator.createIcon(imagePath);
	}
	
	public void clearScannedTypes()
	{
		for (int c=0; c<64; c++)
			scannedDaliTypes[c]=-1; // not scanned
	}
	
	public void setDaliType(int addr, int type)
	{
		System.out.println("set:"+addr+"typ"+type);
		// Addresses outside 0 to 63 are ignored; only the console line is printed.
		if (addr>=0 && addr<64)
			scannedDaliTypes[addr]=type;
	}

	public void setScannedAll()
	{
		// Only slots still at -1 change, so types already recorded by setDaliType are kept.
		for (int c=0; c<64; c++) // set not scanned types as missing devices
			if (scannedDaliTypes[c]==-1)
				scannedDaliTypes[c]=-2; // not present (mark X)
	}
	
	/**
	 * 
	 * @param addr
	 * @return -1 = not scanned
	 * 		   -2 = scanned - missing
	 * 		   >=0 = scanned - present
	 */
	private int getScannedDaliType(int addr)
	{
		// Out-of-range addresses read as not scanned, so column 1 shows no icon for them.
		if (addr>=0 && addr<64)
			return scannedDaliTypes[addr];
		else
			return -1; // not scanned
	}
}
