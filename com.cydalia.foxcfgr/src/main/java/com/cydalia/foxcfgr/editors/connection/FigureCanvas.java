/*
 * Hosts the editor's figure tree on a double-buffered SWT canvas with a freeform viewport, so
 * figures can sit at any coordinates, and turns raw SWT input into commands on the root. A mouse
 * press on the canvas can clear the selections. Delete and Escape remove the connection being
 * drawn or the current selection. The plus and minus keys, or the wheel with Shift held, change
 * the zoom, and pointer moves are passed on as coordinates. The Shift state is a field set by
 * keyPressed and cleared by keyReleased.
 */
package com.cydalia.foxcfgr.editors.connection;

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
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.widgets.Composite;

public class FigureCanvas extends org.eclipse.draw2d.FigureCanvas {

	private FreeformLayout layout;
	private boolean shiftPressed = false;

	public FigureCanvas(Composite parent, final FigureContainer root) {
		super(parent, SWT.DOUBLE_BUFFERED);

		setViewport(new FreeformViewport());
		setBackground(ColorConstants.white);
		setContents(root);

		// A single FreeformLayout instance serves both the root and its primary layer and is
		// returned by getRootLayout.
		layout = new FreeformLayout();
		root.setLayoutManager(layout);

		FreeformLayer primary = new FreeformLayer();
		primary.setLayoutManager(layout);
		root.add(primary, "Primary");

		addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
				// If root reports the selection as changed, this press only resets that flag;
				// otherwise both the node selection and the connection selection are cleared by
				// passing null.
				if (!root.isCurrentSelectionChanged()) {
					root.nodeSelectionChanged(null);
					root.connectionSelectionChanged(null);
				} else {
					root.setCurrentSelectionToFalse();
				}
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});

		addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				try {
					// Delete acts on the first of these that exists: the connection being drawn,
					// then the selected node, then the selected connection line.
					if (e.keyCode == SWT.DEL) {
						if (root.getLiveConnection() != null) {
							root.removeLiveConnectionLine();
						} else {
							NodeFigure selectedFNodeFigure = root
									.getSelectedFigure();
							if (selectedFNodeFigure != null) {
								root.removeNodeFigure(selectedFNodeFigure);
							} else {
								ConnectionLine selectedConnectionLine = root
										.getSelectedConnectionline();
								if (selectedConnectionLine != null) {
									root.delConnection(selectedConnectionLine
											.getConnections());
								}
							}
						}
					} else if (e.keyCode == SWT.ESC) {

						if (root.getLiveConnection() != null) {
							root.removeLiveConnectionLine();
						}

					} else if (e.keyCode == '+') {

						if (root.getSettings() != null) {
							root.getSettings().scalePlus();
						}

					} else if (e.keyCode == '-') {

						if (root.getSettings() != null) {
							root.getSettings().scaleMinus();
						}

					} else if (e.keyCode == SWT.SHIFT) {
						shiftPressed = false;
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.SHIFT) {
					shiftPressed = true;
				}
			}
		});

		addMouseMoveListener(new MouseMoveListener() {

			@Override
			public void mouseMove(MouseEvent e) {
				root.changeMouseCoordinate(new Point(e.x, e.y));
			}
		});

		addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseScrolled(MouseEvent e) {
				// Wheel zoom works only while Shift is held: a positive count zooms in one step,
				// and zero or a negative count zooms out one step.
				if (shiftPressed) {
					if (e.count > 0) {
						root.getSettings().scalePlus();
					} else {
						root.getSettings().scaleMinus();
					}
				}
			}
		});
	}

	public FreeformLayout getRootLayout() {
		return layout;
	}

}
