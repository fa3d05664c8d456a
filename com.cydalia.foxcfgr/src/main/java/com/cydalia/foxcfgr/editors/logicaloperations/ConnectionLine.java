/*
 * A draw2d connection line between two figures inside a FigureContainer, with a delete button that
 * floats over its midpoint. The figure setters anchor to the figure's box and record it; once both
 * ends are recorded, the line gets an arrowhead at the target. The point setters anchor to fixed
 * coordinates without recording anything. A mouse press deselects everything in root and selects
 * this line. setSelection thickens the line, centres the delete button between the endpoints and
 * shows it; pressing the button calls root.deleteSelected. The button is built in the constructor
 * but added to root only on the first paint.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.cydalia.foxcfgr.ui.ImageCreator;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.XYAnchor;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ConnectionLine extends PolylineConnection {
	
	private Figure sourcePoint;
	private Figure targetPoint;
	private RoundedRectangle deleteFigure;
	private FigureContainer root;
	
	/**
	 * Set until the first paint so that the delete button is added to root exactly once.
	 */
	private boolean firstPaint = true;
	
	public ConnectionLine(final FigureContainer root, Figure sourcePoint, Figure targetPoint) {
		super();
		
		this.root = root;
		
		this.sourcePoint = sourcePoint;
		this.targetPoint = targetPoint;
		
		// Either figure may be null; that side then has no anchor until a setter supplies one.
		if(sourcePoint != null)
			setSourceAnchor(new ChopboxAnchor(sourcePoint));
		if(	targetPoint != null)
			setTargetAnchor(new ChopboxAnchor(targetPoint));
		
		checkConnectionCreated();
		
		addMouseListener(new MouseListener(){

			@Override
			public void mousePressed(MouseEvent me) {
				root.deselectAll();
				root.select(ConnectionLine.this);
			}

			@Override
			public void mouseReleased(MouseEvent me) {}

			@Override
			public void mouseDoubleClicked(MouseEvent me) {}			
		});
		
		addMouseMotionListener(new MouseMotionListener(){
			
			@Override
			public void mouseMoved(MouseEvent me) {}
			
			@Override
			public void mouseHover(MouseEvent me) {}
			
			@Override
			public void mouseExited(MouseEvent me) {
				root.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW));
			}
			
			@Override
			public void mouseEntered(MouseEvent me) {
				root.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
			}
			
			@Override
			public void mouseDragged(MouseEvent me) {}
		});		
		
		createDeleteButton();
	}
	
	/**
	 * Builds a white rounded button with a tooltip and a centred icon that turns orange while the
	 * mouse is over it.
	 */
	private RoundedRectangle createButton(String name, String iconPath){
		RoundedRectangle rr = new RoundedRectangle();
		rr.setBackgroundColor(ColorConstants.white);
		rr.setToolTip(new Label(name));
		rr.setLayoutManager(new GridLayout(1, false));
		rr.addMouseMotionListener(new MouseMotionListener(){
			
			// The colour before the first hover; it is captured only once, so later enter events
			// cannot record orange as the original.
			private Color background;
			
			@Override
			public void mouseMoved(MouseEvent me) {}
			
			@Override
			public void mouseHover(MouseEvent me) {}
			
			@Override
			public void mouseExited(MouseEvent me) {
				if(background != null)
					rr.setBackgroundColor(background);
			}
			
			@Override
			public void mouseEntered(MouseEvent me) {
				if(background == null)
					background = rr.getBackgroundColor();
				rr.setBackgroundColor(ColorConstants.orange);
			}
			
			@Override
			public void mouseDragged(MouseEvent me) {}
		});
		// Names ending in ".gif" are used as given; any other name gets ".png" appended, so
		// "cmd_Delete.gif" stays as it is and "foo" becomes "foo.png".
		Image image = ImageCreator.createIcon(iconPath.endsWith(".gif")? iconPath:iconPath + ".png");
		ImageFigure imageFigure = new ImageFigure(image);
		rr.add(imageFigure);
		rr.setConstraint(imageFigure, new GridData(GridData.VERTICAL_ALIGN_CENTER));
		
		return rr;
	}
	
	public Figure getSourcePoint(){
		return this.sourcePoint;
	}
	
	public Figure getTargetPoint(){
		return this.targetPoint;
	}
	
	public void setSourcePoint(Figure point){
		setSourceAnchor(new ChopboxAnchor(point));
		this.sourcePoint = point;
		checkConnectionCreated();
	}
	
	public void setTargetPoint(Figure point){
		setTargetAnchor(new ChopboxAnchor(point));
		this.targetPoint = point;
		checkConnectionCreated();
	}
	
	/**
	 * Anchors to a fixed coordinate but leaves sourcePoint unchanged, so the getters and
	 * checkConnectionCreated still see the previous figure.
	 */
	public void setSourcePoint(org.eclipse.draw2d.geometry.Point point){
		setSourceAnchor(new XYAnchor(point));
	}
	
	public void setTargetPoint(org.eclipse.draw2d.geometry.Point point){
		setTargetAnchor(new XYAnchor(point));
	}
	
	/**
	 * Installs a new arrowhead on every call where both figures are set, replacing the earlier
	 * decoration.
	 */
	private void checkConnectionCreated(){
		if(sourcePoint != null && targetPoint != null){ // connection created
			PolygonDecoration pd = new PolygonDecoration();
			pd.setTemplate(PolygonDecoration.TRIANGLE_TIP);
			setTargetDecoration(pd);
		}
	}
	
	public void setSelection(boolean selected){
		if(selected){
			setLineWidth(2);
			// Reads the bounds of both figures, so selecting a line requires both endpoint figures
			// to be non-null.
			refreshDeleteButtonConstraint();
		}else{
			setLineWidth(1);
		}
		setDeleteButtonVisible(selected);
		this.repaint();
	}
	
	@Override
	public void paint(Graphics graphics){
		graphics.setAntialias(SWT.ON);
		// The button joins root at the first paint rather than in the constructor; the flag is
		// cleared first so the button is not added again.
		if(firstPaint){
			firstPaint = false;
			addDeleteButtonToRoot();
		}
		super.paint(graphics);
	}
	
	public void createDeleteButton(){
		deleteFigure = createButton("Delete","cmd_Delete.gif");
		deleteFigure.addMouseListener(new MouseListener(){

			@Override
			public void mouseReleased(MouseEvent me) {}

			@Override
			public void mousePressed(MouseEvent me) {
				root.deleteSelected();
			}

			@Override
			public void mouseDoubleClicked(MouseEvent me) {}
			
		});
	}
	
	private void addDeleteButtonToRoot(){
		root.add(deleteFigure);
	}
	
	private void refreshDeleteButtonConstraint(){
		org.eclipse.draw2d.geometry.Point sourcePoint = this.sourcePoint.getBounds().getCenter();
		org.eclipse.draw2d.geometry.Point targetPoint = this.targetPoint.getBounds().getCenter();
		// The larger y (lower on screen) and the larger x are taken, then half the spread is
		// subtracted. For example, centres (10,40) and (110,0) give x = 110 - 50 - w/2 and y = 40
		// - 20 - h/2, which puts the button's centre at (60,20).
		int heighestConnectionPoint = sourcePoint.y > targetPoint.y ? sourcePoint.y: targetPoint.y;
		int otherConnectionPoint = sourcePoint.y > targetPoint.y ? targetPoint.y: sourcePoint.y;
		int leftestConnectionPoint = sourcePoint.x < targetPoint.x ? sourcePoint.x: targetPoint.x;
		int rightestConnectionPoint = sourcePoint.x < targetPoint.x ? targetPoint.x: sourcePoint.x;
		root.setConstraint(deleteFigure,new Rectangle(
				rightestConnectionPoint - (rightestConnectionPoint - leftestConnectionPoint)/2 - deleteFigure.getPreferredSize().width/2,
				heighestConnectionPoint - (heighestConnectionPoint - otherConnectionPoint)/2 - deleteFigure.getPreferredSize().height/2,
				deleteFigure.getPreferredSize().width,
				deleteFigure.getPreferredSize().height));
	}
	
	public void setDeleteButtonVisible(boolean buttonsVisible){
		// Only hides or shows the button; it stays a child of root.
		deleteFigure.setVisible(buttonsVisible);
	}
	
	public Figure getDeleteButton(){
		return deleteFigure;
	}
}
