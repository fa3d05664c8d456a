/*
 * Fills the cells of the VPN client table from ClientInfo rows, with one case for each column
 * index from 0 to 8. The columns are the name with a user or disabled icon, the virtual IP with a
 * connection icon, the forwarding domain, the byte counters, the key name, the real IP and the two
 * timestamps. The user icon comes from the "fox.vpn.user" node description, fetched once in the
 * constructor. Other column indexes and non-ClientInfo elements get empty text and no image.
 */
package com.cydalia.foxcfgr.editors.vpnserver;

import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.ImageCreator;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class VpnServerLabelProvider extends CellLabelProvider {

	private FoxService foxService;
	private FoxNodeDesc nd;
    private Image IMG_DISABLED  = ImageCreator.createIcon("cmd_Delete.gif");
    
	public VpnServerLabelProvider(FoxService foxService) {
		this.foxService = foxService;
		nd = foxService.getFoxNodeDescById("fox.vpn.user");
	}

	@Override
	public void update(ViewerCell cell) {
		if(cell.getElement() instanceof ClientInfo){
			ClientInfo c = (ClientInfo)cell.getElement();
			switch(cell.getColumnIndex()){
			case 0: {
				cell.setForeground(ColorConstants.black);
				cell.setText(c.getName());
				// Disabled clients always show IMG_DISABLED; enabled ones get the user icon only
				// when they have a node id.
				if (c.isEnabled()) {
                    if (c.getNodeId() != null)
                        cell.setImage(nd.getIcon());
                } else {
                    cell.setImage(IMG_DISABLED);
                }
				break;
				}
			// Disconnected clients without a virtual IP show "auto"; connected clients show the IP
			// as it is.
			case 1: {
					String ip = c.getIpVirtual();
					if(c.isConnected()){
						cell.setImage(FoxService.IMAGE_TRUE);
						cell.setText(c.getIpVirtual());
					}else{
						cell.setImage(FoxService.IMAGE_FALSE);
						if (ip == null || ip.isEmpty())
							cell.setText("auto");
						else
							cell.setText(c.getIpVirtual());
					}
				}
				break;
			case 2:
				cell.setText(c.getFwDomain());
				break;
			case 3:
				cell.setText(String.valueOf(c.getBytesReceived()));
				break;
			case 4:
				cell.setText(String.valueOf(c.getBytesSent()));
				break;
			case 5:
				cell.setText(c.getKeyName());
				break;
			case 6:
				cell.setText(c.getIpReal());
				break;
			case 7:
				long ts = c.getConnectedTs();
				// Values above 0 are epoch milliseconds, formatted in the default time zone as
				// dd.MM.yyyy HH:mm:ss; a value of 0 or less leaves the cell empty.
				if(ts > 0 ){
					Date d1 = new Date(ts);
					SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
					cell.setText(sdf.format(d1));
				}else{
					cell.setText("");
				}
				break;
			case 8:
				// Same formatting rule as column 7, applied to lastRefTs.
				ts = c.getLastRefTs();
				if(ts > 0 ){
					Date d1 = new Date(ts);
					SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
					cell.setText(sdf.format(d1));
				}else{
					cell.setText("");
				}
				break;
			
				default:
					setDefaultCellData(cell);	
			}
		}else{
			setDefaultCellData(cell);
		}
	}

	/**
	 * Clears both text and image, so a reused cell keeps nothing from an earlier row.
	 */
	private void setDefaultCellData(ViewerCell cell) {
		cell.setText("");
		cell.setImage(null);
	}
}
