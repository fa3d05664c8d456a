/*
 * Fills viewer cells for Content rows. Column 0 shows the title with an icon that FoxService loads
 * from the content's icon URL, or a closed-folder icon if there is none. Column 1 shows the
 * artist, column 2 the URL for Item rows only, and column 3 the icon URL as text. Higher columns
 * are blank. Non-Content elements only get their foreground reset.
 */
package com.cydalia.foxcfgr.editors.contentdir;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.ui.ImageCreator;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class ContentDirLabelProvider extends CellLabelProvider {

    private FoxService                           foxService;

    public ContentDirLabelProvider(FoxService foxService) {
        this.foxService = foxService;
    }

    @Override
    public void update(final ViewerCell cell) {
        // The foreground is reset for every cell before any per-column data is set.
        cell.setForeground(ColorConstants.black );

        if (cell.getElement() instanceof Content)
        {
            Content content = (Content)cell.getElement();
            Item item = null;
            // item stays null for a Content that is not an Item, so column 2 then sets no text.
            if (cell.getElement() instanceof Item)
                item = (Item)cell.getElement();
            switch ( cell.getColumnIndex() )
            {
                case 0:
                    cell.setText(content.getTitle());
                    // A null or empty icon string falls back to the folder icon.
                    if (content != null && content.getIcon() != null && !content.getIcon().isEmpty())
                        cell.setImage(foxService.getImageFromUrl(content.getIcon()));
                    else {
                    	cell.setImage(ImageCreator.createIcon("icon_ClosedFolder.gif"));
                    }
                    break;
                case 1:
                    cell.setText(content.getArtist());
                    cell.setImage(null);                                    
                    break;
                case 2:
                	if (item != null) {
                		cell.setText(item.getUrl());
                	}
                    cell.setImage(null);              
                    break;
                case 3:
                    cell.setText(content.getIcon());
                    cell.setImage(null);              
                    break;

                default:
                    // Any column index above 3 gets empty text and no image.
                    setDefaultCellDatas(cell);
                    break;
            }
        }
    }

    private void setDefaultCellDatas(ViewerCell cell)
    {
        cell.setText("");
        cell.setImage(null);
    }


}
