package com.cydalia.jface.treeviewer.provider;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

/**
 * Cell label provider that relabels an element whenever its entry in an observed map changes.
 * Text and image come from getText/getImage, which subclasses override; by default the text is the
 * attribute map's value and the image the image map's value (the image map may be null).
 */
public class GenericObservableMapCellLabelProvider extends ObservableMapCellLabelProvider {

  private final IObservableMap imageMap;

  public GenericObservableMapCellLabelProvider(IObservableMap attributeMap, IObservableMap imageMap) {
    super(imageMap == null ? new IObservableMap[] { attributeMap } : new IObservableMap[] { attributeMap, imageMap });
    this.imageMap = imageMap;
  }

  @Override
  public void update(ViewerCell cell) {
    Object element = cell.getElement();
    cell.setText(getText(element));
    cell.setImage(getImage(element));
  }

  public String getText(Object element) {
    Object value = attributeMaps[0].get(element);
    return value == null ? "" : value.toString();
  }

  public Image getImage(Object element) {
    if (imageMap != null) {
      Object value = imageMap.get(element);
      if (value instanceof Image) {
        return (Image) value;
      }
    }
    return null;
  }

  @Override
  public String getToolTipText(Object element) {
    return null;
  }
}
