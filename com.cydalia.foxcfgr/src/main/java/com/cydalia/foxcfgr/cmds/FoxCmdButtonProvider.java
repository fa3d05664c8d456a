/*
 * Draws clickable icon labels into a tree column and sends a command through the FoxCmdSender when
 * one is pressed. For each element, update builds a Composite pane once and attaches it to the
 * cell with a TreeEditor. The pane holds either a single send label or a false/true label pair.
 * Later calls for the same element reuse the pane and editor and only rebind them to the current
 * item and column. Four maps keyed by element hold this shared state: send/true labels, false
 * labels, panes and editors. The disposeButtons methods dispose those widgets and drop the map
 * entries, so the next update builds them again.
 */
package com.cydalia.foxcfgr.cmds;

import com.cydalia.access.Common;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class FoxCmdButtonProvider extends ColumnLabelProvider
{
	/**
	 * Normal icons. The _HI variants below replace them while the pointer is over a label, and
	 * mouseExit puts the normal icon back.
	 */
	private static final Image IMAGE_SEND = getImage("Arrow.png");
	private static final Image IMAGE_TRUE = getImage("True.png");
	private static final Image IMAGE_FALSE = getImage("False.gif");
	
	private static final Image IMAGE_SEND_HI = getImage("ArrowHi.png");
	private static final Image IMAGE_TRUE_HI = getImage("TrueHi.png");
	private static final Image IMAGE_FALSE_HI = getImage("FalseHi.gif");
	
	/**
	 * Holds the send label of single-button entries and also the true label of boolean entries. If
	 * an element is a key here, update does not build that label again.
	 */
	private Map<Object, Label> buttons = new HashMap<Object, Label>();
	/**
	 * False labels, which only boolean entries have.
	 */
	private Map<Object, Label> buttonsF = new HashMap<Object, Label>();
	private FoxCmdSender cmdSender;

	/**
	 * Read when the provider is constructed, so the provider must be created on the UI thread.
	 * Display.getCurrent gives null on any other thread, and the background color lookups depend
	 * on it.
	 */
	Display display = Display.getCurrent();
	/**
	 * Editors and panes are kept per element so that repeated paints reuse one widget set instead
	 * of stacking new ones in the cell.
	 */
	private Map<Object,TreeEditor> editors = new HashMap<Object,TreeEditor>();
	private Map<Object,Composite> buttonPanes = new HashMap<Object,Composite>();
	
	public FoxCmdButtonProvider(FoxCmdSender cmdSender)
	{
	    this.cmdSender = cmdSender;
	}
	
	@Override
	public String getToolTipText(Object element)
	{
		// Tooltip is a fixed prefix followed by the element's toString.
		return new StringBuilder("ein ToolTipText:").append(element).toString();
	}

	/**
	 * Ignores viewer and column and only releases what the base provider holds. The button widgets
	 * are released only by disposeButtons.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void dispose(ColumnViewer viewer, ViewerColumn column)
	{
		super.dispose();
	}

	@Override
	public int getToolTipDisplayDelayTime(Object object)
	{
		// Tooltip appears after 100 ms and stays for 2000 ms (see below).
		return 100;
	}

	@Override
	public int getToolTipTimeDisplayed(Object object)
	{
		return 2000;
	}

	/**
	 * Non-entry elements and sub-entries get no widgets. Entries with children, and trigger, bytes
	 * and string entries, get one send label. Boolean entries get false and true labels side by
	 * side. Any other type returns before an editor is made.
	 */
	@Override
	public void update(ViewerCell cell)
	{
		Object o = cell.getElement();
		if(o instanceof FoxCmdEntry)
		{
			FoxCmdEntry ce = (FoxCmdEntry) o;
			int type = ce.getType();
			
			// Sub-entries are edited inline by FoxCmdEditingSupport, so they get no button here.
			if(ce.isSubEntry())
				return;

			TreeItem item = (TreeItem) cell.getItem();
			Composite buttonPane = null;
			
			// wenn nur ein Button
			if(
				(ce.getMoreEntries() != null && !ce.getMoreEntries().isEmpty()) || 
				type == Common.TYPE_TRIGGER ||
				type == Common.TYPE_BYTES ||
				type == Common.TYPE_STRING
			)
			{
				if (buttons.containsKey(cell.getElement()))
				{
					buttonPane = buttonPanes.get(ce);
				}
				else
				{
					// The pane is a child of the Tree itself, because a TreeEditor places a
					// control that belongs to the tree over the cell.
					buttonPane = new Composite(item.getParent(), SWT.NONE);
					buttonPanes.put(o, buttonPane);
					buttonPane.setLayout(new FillLayout());
					
					Label sendButton = new Label(buttonPane, SWT.FLAT);
					sendButton.setBackground(display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
					buttons.put(cell.getElement(), sendButton);
					sendButton.setText("");
					// The entry is stored on the label, so each listener reads it back from the
					// event source.
					sendButton.setData(cell.getElement());
					sendButton.setImage(IMAGE_SEND);

					sendButton.addMouseListener(new MouseListener()
					{
						@Override
						public void mouseUp(MouseEvent e)
						{
						}
						
						@Override
						public void mouseDown(MouseEvent e)
						{
							// The command fires on mouse press, not on release or double click.
							Label btn = (Label) e.getSource();
							FoxCmdEntry ce = (FoxCmdEntry) btn.getData();
							// The send button passes null as the value.
							if(ce != null)
								cmdSender.sendValue(ce, null);
						}
						
						@Override
						public void mouseDoubleClick(MouseEvent e)
						{
						}
					});
					
					// mouse hover
					sendButton.addMouseTrackListener(new MouseTrackListener()
					{
						@Override
						public void mouseHover(MouseEvent e)
						{
							
						}
						
						@Override
						public void mouseExit(MouseEvent e)
						{
							Label btn = (Label) e.getSource();
							btn.setImage(IMAGE_SEND);
						}
						
						@Override
						public void mouseEnter(MouseEvent e)
						{
							Label btn = (Label) e.getSource();
							btn.setImage(IMAGE_SEND_HI);
						}
					});
				}
			}
			// ja nein
			else
			{
				// das jag ist nur bei Bool sichtbar!
				if(type != Common.TYPE_BOOLEAN)
					return;
				
				// wenn noch nicht vorhanden, dann den false button erzeugen
				if(buttonsF.containsKey(cell.getElement()))
				{
					buttonPane = buttonPanes.get(ce);
				}
				else
				{
					// The false label is created before the true label, and FillLayout lays
					// children out in creation order, so false is on the left.
					buttonPane = new Composite(item.getParent(), SWT.NONE);
					buttonPanes.put(o, buttonPane);
					buttonPane.setLayout(new FillLayout());
					
					Label button = new Label(buttonPane, SWT.FLAT);
					button.setBackground(display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
					buttonsF.put(cell.getElement(), button);
					button.setText("");
					button.setData(cell.getElement());
					final Image falseImage = IMAGE_FALSE;
					button.setImage(falseImage);

					button.addMouseListener(new MouseListener()
					{
						@Override
						public void mouseUp(MouseEvent e)
						{
						}
						
						@Override
						public void mouseDown(MouseEvent e)
						{
							Label btn = (Label) e.getSource();
							FoxCmdEntry ce = (FoxCmdEntry) btn.getData();
							// The false button sends Integer 0.
							if(ce != null)
								cmdSender.sendValue(ce, Integer.valueOf(0));
						}
						
						@Override
						public void mouseDoubleClick(MouseEvent e)
						{
						}
					});
					
					// mouse hover
					button.addMouseTrackListener(new MouseTrackListener()
					{
						@Override
						public void mouseHover(MouseEvent e)
						{
							
						}
						
						@Override
						public void mouseExit(MouseEvent e)
						{
							Label btn = (Label) e.getSource();
							btn.setImage(IMAGE_FALSE);
						}
						
						@Override
						public void mouseEnter(MouseEvent e)
						{
							Label btn = (Label) e.getSource();
							btn.setImage(IMAGE_FALSE_HI);
						}
					});
				}

				// dann erst den true button einfügen
				if(buttons.containsKey(cell.getElement()))
				{
				}
				else
				{
					// Added to the pane created or fetched just above, so a boolean's true and
					// false labels share one pane. This true label goes into the buttons map.
					Label button = new Label(buttonPane, SWT.FLAT);
					button.setBackground(display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
					buttons.put(cell.getElement(), button);
					button.setText("");
					button.setData(cell.getElement());
					final Image trueImage = IMAGE_TRUE;
					button.setImage(trueImage);

					button.addMouseListener(new MouseListener()
					{
						@Override
						public void mouseUp(MouseEvent e)
						{
						}
						
						@Override
						public void mouseDown(MouseEvent e)
						{
							Label btn = (Label) e.getSource();
							FoxCmdEntry ce = (FoxCmdEntry) btn.getData();
							// The true button sends Integer 1.
							if(ce != null)
								cmdSender.sendValue(ce, Integer.valueOf(1));
						}
						
						@Override
						public void mouseDoubleClick(MouseEvent e)
						{
						}
					});
					
					// mouse hover
					button.addMouseTrackListener(new MouseTrackListener()
					{
						@Override
						public void mouseHover(MouseEvent e)
						{
							
						}
						
						@Override
						public void mouseExit(MouseEvent e)
						{
							Label btn = (Label) e.getSource();
							btn.setImage(IMAGE_TRUE);
						}
						
						@Override
						public void mouseEnter(MouseEvent e)
						{
							Label btn = (Label) e.getSource();
							btn.setImage(IMAGE_TRUE_HI);
						}
					});
				}
			}

			TreeEditor editor = null;
			// The TreeItem can differ between calls after the tree is refreshed, so setEditor
			// rebinds the existing pane to the current item and column.
			editor = editors.get(ce);
			if(editor == null)
			{
				// jetzt den editor bauen, der alles zusammenpackt
				editor = new TreeEditor(item.getParent());
				// Both grab flags make the pane fill the whole cell.
				editor.grabHorizontal = true;
				editor.grabVertical = true;
				editor.setEditor(buttonPane, item, cell.getColumnIndex());
				editor.layout();
				
				// Memorieren
				editors.put(cell.getElement(), editor);
			}
			else
				editor.setEditor(buttonPane, item, cell.getColumnIndex());
			
			buttonPane.setBackground(display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		}
	}

	/**
	 * Disposes false labels first. It then disposes each remaining label together with its parent
	 * pane, which also covers boolean panes. Last, it disposes each editor together with the
	 * TreeItem it was bound to, which removes those rows from the tree. All maps are cleared, so
	 * update rebuilds everything next time.
	 */
	public void disposeButtons()
	{
		for(Object obj:buttonsF.keySet())
		{
			Label b = buttonsF.get(obj);
			b.dispose();
		}
		
		for(Object obj:buttons.keySet())
		{
			Label b = buttons.get(obj);
			Composite comp = b.getParent();
			b.dispose();
			comp.redraw();
			comp.dispose();
		}
		buttons.clear();
		buttonsF.clear();
		for(Object obj:editors.keySet())
		{
			TreeEditor e = editors.get(obj);
			e.getItem().dispose();
			e.dispose();
		}
		editors.clear();
		buttonPanes.clear();
	}

	/**
	 * Walks the category's entries, disposing each entry's child entries before the entry itself.
	 */
	public void disposeButtons(FoxCmdCategory cat)
	{
		if(cat.getCmdObjects() != null)
		{
			for(FoxCmdEntry ce:cat.getCmdObjects())
			{
				if(ce.getMoreEntries() != null && !ce.getMoreEntries().isEmpty())
				{
			        for(FoxCmdEntry cs:ce.getMoreEntries())
			        {
			        	disposeButton(cs);
			        }
				}
				disposeButton(ce);
			}
		}
	}

	/**
	 * Each map is checked on its own, so an entry with only some widgets built is handled. For
	 * example, a boolean entry has a false label, a true label, a pane and an editor, and each is
	 * disposed and removed in turn.
	 */
	private void disposeButton(FoxCmdEntry ce)
	{
		Label b = buttonsF.get(ce);
		if(b != null)
		{
			b.dispose();
			buttonsF.remove(ce);
		}
	
		b = buttons.get(ce);
		if(b != null)
		{
			Composite comp = b.getParent();
			b.dispose();
			comp.redraw();
			comp.dispose();
			buttons.remove(ce);
		}

		Composite buttonPane = buttonPanes.get(ce);
		if(buttonPane != null)
		{
			buttonPane.dispose();
			buttonPanes.remove(ce);
		}
		
		TreeEditor editor = editors.get(ce);
		if(editor != null)
		{
			// Disposing the editor's item removes that row from the tree as well.
			editor.getItem().dispose();
			editor.dispose();
			editors.remove(ce);
		}
	}
	
    private static Image getImage(String file)
    {
        Bundle bundle = FrameworkUtil.getBundle(FoxCmdLabelProvider.class);
        URL url = FileLocator.find(bundle, new Path("icons/" + file), null);
        ImageDescriptor image = ImageDescriptor.createFromURL(url);
        return image.createImage();
    }
}
