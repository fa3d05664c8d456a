/*
 * Renders one row of a message table per FoxMessage, filling nine columns from the message's own
 * getters: id, timestamp, severity name, text, acknowledgement icon, confirming user, confirmation
 * time, source node and duration. The user and node columns resolve ids through the FoxService
 * given at construction, so that service must be able to look up nodes and node descriptors while
 * the table paints. The two check icons are loaded once, when the class is first used, and are
 * shared by every instance.
 */
package com.cydalia.foxcfgr.messages;

import com.cydalia.access.FoxMessage;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.FoxNodesLabelProvider;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class MsgTableLabelProvider  extends ObservableMapCellLabelProvider {
		
	/**
	 * Loaded from the icons folder of the bundle that holds FoxNodesLabelProvider, via getImage
	 * below.
	 */
	private final static Image IMAGE_CONFIRMED = getImage("boolean1.png");
	private final static Image IMAGE_UNCONFIRMED = getImage("boolean2.png");
	
	private FoxService foxService;
		
	public MsgTableLabelProvider(IObservableMap[] attributeMaps, FoxService foxService) {
		super(attributeMaps);
		this.foxService = foxService;
	}

	@Override
	public void update(ViewerCell cell) {
		// super.update is not called, so every cell's content comes only from the cases below.
		// Elements that are not FoxMessage objects stay blank.
		if (cell.getElement() instanceof FoxMessage) {
			FoxMessage msg = (FoxMessage) cell.getElement();
			
			switch (cell.getColumnIndex()) {
			case 0:
				cell.setText(String.valueOf(msg.getId()));
				break;
			case 1:
				{
					Date date = new Date(msg.getTimestamp());
					SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss");
					String s = df.format(date);
					cell.setText(s);
				}
				break;
			case 2:
				cell.setText(getSeverityText(msg.getSeverity()));
				break;
			case 3:
				cell.setText(msg.getMsg());
				break;
			case 4:
				{
					// Only messages that need an acknowledgement get an icon. A confirmed
					// timestamp other than 0 shows the confirmed image, and 0 shows the
					// unconfirmed one.
					if (msg.isNeedAck()) {
						if(msg.getConfirmedTs() != 0L)
							cell.setImage(IMAGE_CONFIRMED);
						else
							cell.setImage(IMAGE_UNCONFIRMED);
					}
				}
				break;
			case 5:
				if (msg.getConfirmedUserId() != null) {
					FoxNode confUser = foxService.getFoxNodeById(msg.getConfirmedUserId());
					if (confUser != null) {
						cell.setText(confUser.getName());
						// The icon comes from the node descriptor with id fox.user, not from the
						// user node itself.
						cell.setImage(foxService.getFoxNodeDescById("fox.user").getIcon());
					}
					else
						cell.setText(Loc.get("unknown"));
				}
				break;
			case 6:
			{
				long ts = msg.getConfirmedTs();
				// A timestamp of 0 or below means the message is not confirmed, so the cell stays
				// empty.
				if (ts > 0L) {
					Date date = new Date(msg.getConfirmedTs());
					SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss");
					String s = df.format(date);
					cell.setText(s);
				}
			}
			break;
			case 7:
			{
				if (msg.getNodeId() != null) {
					FoxNode fn = foxService.getFoxNodeById(msg.getNodeId());
					if (fn != null) {
						cell.setText(fn.getName());
						FoxNodeDesc nd = foxService.getFoxNodeDescById(fn.getDescId());
						if (nd != null)
							cell.setImage(nd.getIcon());
					}
				}
			}
				break;
			case 8:
				cell.setText(FoxUtils.getDurationAsText(msg.getDuration()));
				break;
			default:
				break;
			}
			
		}
	}
	
	private String getSeverityText(int severity) {
		// Maps the numeric severity to a label: 3 gives ERROR, and any value outside 1 to 5, such
		// as 0, falls through to the fallback text.
		switch (severity) {
		case 1:
			return "INFO";
		case 2:
			return "WARNING";
		case 3:
			return "ERROR";
		case 4:
			return "ALARM";
		case 5:
			return "FATAL";
		}
		return "<unkown>";
	}
	
	private static Image getImage (String file) {
		Bundle bundle = FrameworkUtil.getBundle(FoxNodesLabelProvider.class);
		URL url = FileLocator.find(bundle, new Path("icons/" + file), null);
		final ImageDescriptor image = ImageDescriptor.createFromURL(url);
		return image.createImage();
	}

}
