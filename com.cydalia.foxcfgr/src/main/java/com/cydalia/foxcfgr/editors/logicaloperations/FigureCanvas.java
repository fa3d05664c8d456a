/*
 * Hosts a FigureContainer on a freeform viewport with a white, double-buffered background and
 * routes SWT input to it. Mouse moves report the cursor coordinates, and releasing Delete or
 * Escape deletes the selection or drops a live connection line. A mouse-down clears the selection
 * unless the container flags it as just changed. The root and its primary layer share a single
 * FreeformLayout instance, which getRootLayout returns.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.FreeformViewport;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.widgets.Composite;

public class FigureCanvas extends org.eclipse.draw2d.FigureCanvas {

	private FreeformLayout layout;

	public FigureCanvas(Composite parent, final FigureContainer root) {
		super(parent, SWT.DOUBLE_BUFFERED);

		setViewport(new FreeformViewport());

		setBackground(ColorConstants.white);
		
		setContents(root);

		layout = new FreeformLayout();
		root.setLayoutManager(layout);

		FreeformLayer primary = new FreeformLayer();
		primary.setLayoutManager(layout);
		root.add(primary, "Primary");

		addMouseMoveListener(new MouseMoveListener() {

			@Override
			public void mouseMove(MouseEvent e) {
				root.changeMouseCoordinate(new Point(e.x, e.y));
			}
		});

		addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Any exception from deleting or removing the line is swallowed without being
				// reported.
				try {
					if (e.keyCode == SWT.DEL) {
						root.deleteSelected();
					} else if ((e.keyCode == SWT.ESC)
							&& (root.getLiveConnectionLine() != null)) {
						root.removeLiveConnectionLine();
					}

				} catch (Exception ex) {
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		
		addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
				// When the container reports a selection change, this press only resets that flag
				// instead of deselecting everything.
				if (!root.isCurrentSelectionChanged()) {
					root.deselectAll();
				} else {
					root.setCurrentSelectionToFalse();
				}
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				
			}
		});

	}

	public FreeformLayout getRootLayout() {
		return layout;
	}

}
