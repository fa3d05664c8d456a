/*
 * Fills the table cells for RadioStation rows and blanks the cells of any other element. Column 0
 * shows the title and the station icon, loaded from the icon URL and scaled to 16x16. Columns 1 to
 * 3 show the bitrate, the stream URL and the icon URL as text. Each icon image it creates is kept
 * in a set, so it can be freed when the cell gets a newer image or when the provider is disposed.
 */
package com.cydalia.foxcfgr.editors.linn;

import com.cydalia.access.FoxService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

public class StationsLabelProvider extends CellLabelProvider{
	
	private FoxService foxService;

	/**
	 * Images created by update and not yet disposed; membership marks an image as owned by this
	 * provider.
	 */
	private final Set<Image> images = new HashSet<Image>();

	public StationsLabelProvider(FoxService foxService){
		this.foxService = foxService;
	}
	
	@Override
    public void update(ViewerCell cell){
        if (cell.getElement() instanceof RadioStation){
            RadioStation station = (RadioStation) cell.getElement();
            switch (cell.getColumnIndex()){
            case 0:
            	cell.setText(station.getTitle()+"");
            	try {
            		// A malformed icon string goes to the catch below, which only prints it; the
            		// title is already set, so the row still shows its name, just without an icon.
            		URL url = new URL(station.getIcon());
            		ImageDescriptor image = ImageDescriptor.createFromURL(url);
            		ImageData data = image.getImageData();
            		// When no image data comes back, the cell keeps whatever image it already had.
            		if (data != null) {
            		data = data.scaledTo(16, 16);
            		ImageDescriptor img = ImageDescriptor.createFromImageData(data);
            		Image old = cell.getImage();
            		Image created = img.createImage();
            		images.add(created);
        			cell.setImage(created);
        			// The old image is disposed only if remove reports that this provider created
        			// it, so images from elsewhere are left alone; disposing after setImage means
        			// the cell never holds a disposed image.
        			if (old != null && images.remove(old)) {
        				old.dispose();
        			}
            		}
				} catch (MalformedURLException e) {
					System.out.println("could not create image from url:"+station.getIcon());
				}
            	break;
            case 1:
            	cell.setText(station.getBitrate() + "");
            	break;
            case 2:
            	cell.setText(station.getUrl());
            	break;
            case 3:
            	cell.setText(station.getIcon());
            	break;
            }
        } else{
            setDefaultCellDatas(cell);
        }
    }
	
	@Override
	public void dispose(){
		for (Image image : images) {
			image.dispose();
		}
		images.clear();
		super.dispose();
	}

	private void setDefaultCellDatas(ViewerCell cell){
        cell.setText("");
        cell.setImage(null);        
    }

}
