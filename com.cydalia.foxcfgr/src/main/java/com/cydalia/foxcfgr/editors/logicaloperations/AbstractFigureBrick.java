/*
 * Builds one draggable brick of a logical-operations diagram as a draw2d rounded rectangle.
 * Construction runs entirely through the private init: it fills a FunctionObjectContainer either
 * from a stored ModelObject or from fresh defaults supplied by the FigureContainer. It then lays
 * out a header, an inbound connection point, a function area that the subclass fills, outbound
 * connection points and a footer, and places delete, variable and settings buttons on the
 * container. Connection-point mouse listeners work with the container's live connection line to
 * start or finish a link. The in and out point lists are the index space other code uses to refer
 * to link ends.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.cydalia.access.Common;
import com.cydalia.access.FoxService;
import com.cydalia.jface.treeviewer.provider.FoxNodesLabelProvider;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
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
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public abstract class AbstractFigureBrick extends RoundedRectangle {

	/**
	 * Brick kinds returned by getType(); TYPE_START gets a one-column layout with no inbound
	 * point, and TYPE_END gets two columns with no outbound point.
	 */
	public static final int TYPE_START = 1;
	public static final int TYPE_END = 2;
	public static final int TYPE_COMPARE = 3;
	public static final int TYPE_COMPARE_TEXT = 4;
	public static final int TYPE_CALCULATE = 5;
	public static final int TYPE_AND_OR = 6;
	public static final int TYPE_INVERT = 7;
	public static final int TYPE_SET_VALUE = 8;
	public static final int TYPE_CHANGE_TYPE = 9;
	public static final int TYPE_PASS_ON_CHANGE = 10;
	
	public static final Color COLOR_TEXT = ColorConstants.black;
	public static final Color COLOR_SPECIAL = ColorConstants.blue;
	public static final Color COLOR_OWN_VALUE = ColorConstants.darkGreen;
	public static final Color COLOR_ERROR = ColorConstants.red;
	public static final Color COLOR_DISABLED = ColorConstants.lightGray;
	
	/**
	 * Static cache shared by every brick, keyed by path alone, so whichever bundle loads a path
	 * first supplies the image for that path.
	 */
	private static final Map<String, Image> BUNDLE_IMAGES = new HashMap<>();
	
	/**
	 * Returns the cached image for the path and reloads it through FileLocator and ImageDescriptor
	 * when it is absent or has been disposed, then replaces the cache entry.
	 */
	private static Image getBundleImage(Bundle bundle, String path) {
		Image image = BUNDLE_IMAGES.get(path);
		if(image == null || image.isDisposed()) {
			image = ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path(path), null)).createImage();
			BUNDLE_IMAGES.put(path, image);
		}
		return image;
	}
	
	/**
	 * Taken from the model object when restoring, otherwise from the container's next free id.
	 */
	private long id;
	/**
	 * Three columns for normal bricks, one for start and two for end; subclasses may read it.
	 */
	protected GridLayout gl;
	private FigureContainer container;
	private FigureCanvas canvas;
	
	/**
	 * Order matters: getIndexOfConnectionPoint and the get-by-index methods resolve link ends by
	 * position in these lists.
	 */
	private List<ImageFigure> inConnectionPoints;
	private List<ImageFigure> outConnectionPoints;
	
	private Label variableLabel;
	private Label valueLabel;

	private RoundedRectangle variableFigure;
	private RoundedRectangle deleteFigure;
	private RoundedRectangle settingsFigure;
	/**
	 * When null, the settings button is kept hidden and clicks on it do nothing.
	 */
	private FigureSettingsListener settingsListener;
	
	private boolean selected = false;
	/**
	 * Applied in paint; enabled(false) lowers it to 100 and enabled(true) restores 255.
	 */
	private int alpha = 255;
	private Object extraData = null;
	private FunctionObjectContainer functionObjectContainer;
	private Figure functionContainer;
		
	private boolean isStartOrEnd = false;
	private Figure headerContainer;
	private Figure footerContainer;
	
	/**
	 * Stays -1 unless a constructor passes a type; any value above -1 is returned by
	 * getFixedVariableType in place of getVariableType().
	 */
	private int type = -1;
	
	/**
	 * With no model object, init draws a new id and, when allowed, a new variable name from the
	 * container.
	 */
	public AbstractFigureBrick(FigureCanvas canvas, FigureContainer container, 
			boolean variableAvailable, String variableName) {
		init(canvas, container, variableAvailable, variableName, null);
	}
	public AbstractFigureBrick(FigureCanvas canvas, FigureContainer container,
			boolean variableAvailable, String variableName, ModelObject so) {
		init(canvas, container, variableAvailable, variableName, so);
	}
	
	/**
	 * The type is stored before init runs, so getFixedVariableType already returns it while the
	 * layout and variable are created.
	 */
	public AbstractFigureBrick(FigureCanvas canvas, FigureContainer container, 
			boolean variableAvailable, String variableName, int type) {
		this.type = type;
		
		init(canvas, container, variableAvailable, variableName, null);
	}
	public AbstractFigureBrick(FigureCanvas canvas, FigureContainer container,
			boolean variableAvailable, String variableName, ModelObject so,
			int type) {
		this.type = type;

		init(canvas, container, variableAvailable, variableName, so);
	}
	
	/**
	 * Constructors without a variable flag never create a variable when no model object is given.
	 */
	public AbstractFigureBrick(FigureCanvas canvas, FigureContainer container) {
		init(canvas, container, false, null, null);
	}	
	/**
	 * extraData is assigned before init so the subclass's init(Figure), which runs inside it, can
	 * read it through getExtraData.
	 */
	public AbstractFigureBrick(FigureCanvas canvas,FigureContainer container, Object extraData){
		this.extraData = extraData;
		init(canvas, container, false, null, null);
	}
	public AbstractFigureBrick(FigureCanvas canvas,FigureContainer container, Object extraData, ModelObject so){
		this.extraData = extraData;
		init(canvas, container, false, null, so);
	}
	
	/**
	 * Runs while the superclass constructor is still executing, so the subclass overrides it calls
	 * must not depend on subclass field initializers having run. variablePossible is the caller's
	 * request, and variableAvailable is the final decision that drives the header label.
	 */
	private void init(FigureCanvas canvas,FigureContainer container,
			boolean variablePossible, String variableName, ModelObject so) {
		boolean variableAvailable = false;
		// Computed first because it decides whether the header, footer and edit buttons are built.
		isStartOrEnd = getType() == TYPE_START || getType() == TYPE_END;
		
		this.container = container;
		this.canvas = canvas;
		
		if(so != null) {
			id = so.getId();
			
			//variable
			FunctionObjectVariable variable = null;
			if(so.getVariableName() != null) {
				variable = new FunctionObjectVariable(so.getVariableName(),
						so.getVariableType(), so.isVariableOverwritten());
			}
			// Start and end bricks never mark a variable available even if the model has one; they
			// have no header, so variableLabel would be null.
			if(!isStartOrEnd) {
				variableAvailable = variable != null;
			}
			
			//settings
			FunctionObject fo = new FunctionObject(variable, so.getFunction(), 
					so.getVariableType());
			fo.setField1(so.getField1());
			fo.setField2(so.getField2(), so.isField2Variable(), so.isField2Special());
			
			functionObjectContainer = new FunctionObjectContainer(fo);
			
			// Extra fields are added to the same FunctionObject instance already wrapped by the
			// container, so they still reach it.
			if(so.getMoreFields() != null) {
				for(String moreField : so.getMoreFields()) {
					fo.addMoreField(moreField);
				}
			}
		} else {
			// A variable is created only when requested and, for a boolean brick, only with a
			// name: a boolean brick with variablePossible true and a null name gets none, while
			// name "x" gets container.getNextFreeVariableName("x").
			id = container.getNextFreeAbstractFigureId();
			variableAvailable = variablePossible && 
					(getFixedVariableType() != Common.TYPE_BOOLEAN || variableName != null);
			//create
			functionObjectContainer = new FunctionObjectContainer(new FunctionObject(variableAvailable ? 
					new FunctionObjectVariable(container.getNextFreeVariableName(variableName), getFixedVariableType(), false) 
					: null, getDefaultFunction(), getFixedVariableType()));
		}
		
		inConnectionPoints = new LinkedList<>();
		outConnectionPoints = new LinkedList<>();
		
		new FigureActions(this, canvas, container);
		
		setBackgroundColor(isStartOrEnd ? getBGColor() : ColorConstants.white);
		
		// The header and footer each span three columns, so for normal bricks they form their own
		// rows above and below the in, function and out row; the order of add calls decides the
		// rows.
		int layoutLength = 3;
		if(getType() == TYPE_START) {
			layoutLength = 1;
		} else if(getType() == TYPE_END) {
			layoutLength = 2;
		}
		
		gl = new GridLayout(layoutLength, false);
		gl.marginWidth = 1;
		gl.marginHeight = 1;
		gl.horizontalSpacing = 1;
		gl.verticalSpacing = 0;
		setLayoutManager(gl);
		
		//Header
		if(!isStartOrEnd) {
			createHeader();
		}
		
		//ConnectionPoint IN
		if(getType() != TYPE_START) {
			ImageFigure connectionInPoint = new ImageFigure(FoxService.getImage("editor/logicaloperations/LoOp_ConnectionPoint.png"));
			gl.setConstraint(connectionInPoint, 
					new GridData(GridData.BEGINNING, GridData.CENTER, false, true));
			add(connectionInPoint);
			addConnectionPointTargetListener(connectionInPoint);
			inConnectionPoints.add(connectionInPoint);
		}
		
		//Function-Container
		functionContainer = new Figure();
		gl.setConstraint(functionContainer, 
				new GridData(GridData.FILL_BOTH));
		add(functionContainer);
		init(functionContainer);
		
		
		//ConnectionPoint OUT
		if(getType() != TYPE_END && getType() != TYPE_START) {
			if(getFixedVariableType() == Common.TYPE_BOOLEAN) {
				Figure booleanOutContainer = new Figure();
				gl.setConstraint(booleanOutContainer, 
						new GridData(GridData.END,GridData.CENTER, false, true));
				GridLayout booleanOutGL = new GridLayout();
				booleanOutGL.marginWidth = 0;
				booleanOutGL.marginHeight = 0;
				booleanOutContainer.setLayoutManager(booleanOutGL);
				add(booleanOutContainer);
				
				ImageFigure connectionOutTruePoint = new ImageFigure(FoxService.getImage("editor/logicaloperations/LoOp_ConnectionPointTrue.png"));
				booleanOutGL.setConstraint(connectionOutTruePoint, 
						new GridData(GridData.CENTER, GridData.CENTER, true, true));
				booleanOutContainer.add(connectionOutTruePoint);
				addConnectionPointSourceListener(connectionOutTruePoint);

				ImageFigure connectionOutPoint = new ImageFigure(FoxService.getImage("editor/logicaloperations/LoOp_ConnectionPoint.png"));
				booleanOutGL.setConstraint(connectionOutPoint, 
						new GridData(GridData.CENTER, GridData.CENTER, true, true));
				booleanOutContainer.add(connectionOutPoint);
				addConnectionPointSourceListener(connectionOutPoint);
				
				ImageFigure connectionOutFalsePoint = new ImageFigure(FoxService.getImage("editor/logicaloperations/LoOp_ConnectionPointFalse.png"));
				booleanOutGL.setConstraint(connectionOutFalsePoint, 
						new GridData(GridData.CENTER, GridData.CENTER, true, true));
				booleanOutContainer.add(connectionOutFalsePoint);
				addConnectionPointSourceListener(connectionOutFalsePoint);
				
				outConnectionPoints.add(connectionOutPoint);
				outConnectionPoints.add(connectionOutTruePoint);
				outConnectionPoints.add(connectionOutFalsePoint);
			} else {
				ImageFigure connectionOutPoint = new ImageFigure(FoxService.getImage("editor/logicaloperations/LoOp_ConnectionPoint.png"));
				gl.setConstraint(connectionOutPoint, 
						new GridData(GridData.END, GridData.CENTER, false, true));
				add(connectionOutPoint);
				addConnectionPointSourceListener(connectionOutPoint);			
				outConnectionPoints.add(connectionOutPoint);
			}
		}
		
		// Here an overwritten variable is shown in gray; updateVariableText later uses
		// COLOR_DISABLED for the same state.
		if(variableAvailable){
			variableLabel.setText(getCurrentFunctionObject().getVariable().getName());
			if(getCurrentFunctionObject().getVariable().isOverwriten()){
				variableLabel.setForegroundColor(ColorConstants.gray);
			}else{
				variableLabel.setForegroundColor(ColorConstants.black);
			}
		}
		
		//Footer
		if(!isStartOrEnd) {
			createFooter();
		}
		
		//Delete/Rename
		if(!isStartOrEnd) {
			createRenameAndDeleteFigure();
		}
	}
	/**
	 * Returns the constructor-supplied type when one was given, otherwise the subclass's
	 * getVariableType(); init compares the result with Common.TYPE_BOOLEAN.
	 */
	private int getFixedVariableType() {
		if(type > -1) {
			return type;
		}
		return getVariableType();
	}
	
	@SuppressWarnings("serial")
	private void createHeader() {
		// The band is painted one pixel further left and up and one pixel wider than its bounds so
		// its rounded fill meets the brick's outline.
		headerContainer = new Figure() {
			protected void paintFigure(Graphics graphics) {
				Rectangle r = getBounds();
				Rectangle headerRectangle = new Rectangle(
						r.x - 1, 
						r.y - 1, 
						r.width + 1, 
						r.height
						);
				
				graphics.setBackgroundColor(getBGColor());
				graphics.fillRoundRectangle(headerRectangle, 6, 6);
				graphics.drawRoundRectangle(headerRectangle, 6, 6);
				
				super.paintFigure(graphics);
			}
		};
		headerContainer.setBackgroundColor(getBGColor());
		GridLayout layout = new GridLayout(1, true);
		headerContainer.setLayoutManager(layout);
		add(headerContainer);
		setConstraint(headerContainer, 
				new GridData(GridData.FILL, GridData.BEGINNING, true, false, 3, 1));
		
		//Header Container
		variableLabel = new Label(FoxService.getImageByType(getCurrentFunctionObject().getVariableType()));
		headerContainer.add(variableLabel);
		headerContainer.setConstraint(variableLabel, 
				new GridData(GridData.FILL_HORIZONTAL));
	}
	
	@SuppressWarnings("serial")
	private void createFooter() {
		// Same as the header band, but shifted only left, since it sits at the bottom of the
		// brick.
		footerContainer = new Figure() {
			protected void paintFigure(Graphics graphics) {
				Rectangle r = getBounds();
				Rectangle footerRectangle = new Rectangle(
						r.x - 1, 
						r.y, 
						r.width + 1, 
						r.height
						);
				
				graphics.setBackgroundColor(getBGColor());
				graphics.fillRoundRectangle(footerRectangle, 6, 6);
				graphics.drawRoundRectangle(footerRectangle, 6, 6);
				
				super.paintFigure(graphics);
			}
		};
		footerContainer.setBackgroundColor(getBGColor());
		GridLayout layout = new GridLayout(1, true);
		footerContainer.setLayoutManager(layout);
		add(footerContainer);
		setConstraint(footerContainer, 
				new GridData(GridData.FILL, GridData.BEGINNING, true, false, 3, 1));
		
		//Footer Container
		valueLabel = new Label();
		footerContainer.add(valueLabel);
		footerContainer.setConstraint(valueLabel, 
				new GridData(GridData.FILL_HORIZONTAL));
	}
	
	
	
	/**
	 * Icons are loaded through the bundle that owns FoxNodesLabelProvider. Each of the three
	 * buttons turns orange on mouse enter and white on exit, is added to the container and starts
	 * hidden.
	 */
	private void createRenameAndDeleteFigure(){
		Bundle bundle = FrameworkUtil.getBundle(FoxNodesLabelProvider.class);
		
		//DELETE
		deleteFigure = new RoundedRectangle();
		deleteFigure.setToolTip(new Label("Delete"));
		deleteFigure.setLayoutManager(new GridLayout(1, false));
		deleteFigure.addMouseMotionListener(new MouseMotionListener() {
			
			@Override
			public void mouseMoved(MouseEvent me) {
			}
			
			@Override
			public void mouseHover(MouseEvent me) {
			}
			
			@Override
			public void mouseExited(MouseEvent me) {
				deleteFigure.setBackgroundColor(ColorConstants.white);
			}
			
			@Override
			public void mouseEntered(MouseEvent me) {
				deleteFigure.setBackgroundColor(ColorConstants.orange);
			}
			
			@Override
			public void mouseDragged(MouseEvent me) {
			}
		});
		deleteFigure.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent me) {
			}
			
			@Override
			public void mousePressed(MouseEvent me) {
				// Acts on the container's current selection rather than on this brick directly.
				container.deleteSelected();
			}
			
			@Override
			public void mouseDoubleClicked(MouseEvent me) {
				
			}
		});
		Image deleteImage = getBundleImage(bundle, "icons/cmd_Delete.gif");
		ImageFigure deleteImageFigure = new ImageFigure(deleteImage);
		deleteFigure.add(deleteImageFigure);
		deleteFigure.setConstraint(deleteImageFigure, new GridData(GridData.VERTICAL_ALIGN_CENTER));
		
		//RENAME
		variableFigure = new RoundedRectangle();
		variableFigure.setToolTip(new Label("Set variable"));
		variableFigure.setLayoutManager(new GridLayout(1, false));
		variableFigure.addMouseMotionListener(new MouseMotionListener() {
			
			@Override
			public void mouseMoved(MouseEvent me) {
			}
			
			@Override
			public void mouseHover(MouseEvent me) {
			}
			
			@Override
			public void mouseExited(MouseEvent me) {
				variableFigure.setBackgroundColor(ColorConstants.white);
			}
			
			@Override
			public void mouseEntered(MouseEvent me) {
				variableFigure.setBackgroundColor(ColorConstants.orange);
			}
			
			@Override
			public void mouseDragged(MouseEvent me) {
			}
		});
		variableFigure.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent me) {
			}
			
			@Override
			public void mousePressed(MouseEvent me) {
				// A null list means the subclass imposes no type choice, so the editor is opened
				// without one.
				List<Integer> possibleVariableTypes = getPossibleVariableTypes();
				if(possibleVariableTypes != null) {
					container.openEditor(AbstractFigureBrick.this, possibleVariableTypes);
				} else {
					container.openEditor(AbstractFigureBrick.this);
				}
			}
			
			@Override
			public void mouseDoubleClicked(MouseEvent me) {
			}
		});
		Image renameImage = getBundleImage(bundle, "icons/Edit.png");
		ImageFigure renameImageFigure = new ImageFigure(renameImage);
		variableFigure.add(renameImageFigure);
		variableFigure.setConstraint(renameImageFigure, new GridData(GridData.VERTICAL_ALIGN_CENTER));
		
		//SETTINGS
		settingsFigure = new RoundedRectangle();
		settingsFigure.setToolTip(new Label("Setting"));
		settingsFigure.setLayoutManager(new GridLayout(1, false));
		settingsFigure.addMouseMotionListener(new MouseMotionListener() {
			
			@Override
			public void mouseMoved(MouseEvent me) {
			}
			
			@Override
			public void mouseHover(MouseEvent me) {
			}
			
			@Override
			public void mouseExited(MouseEvent me) {
				settingsFigure.setBackgroundColor(ColorConstants.white);
			}
			
			@Override
			public void mouseEntered(MouseEvent me) {
				settingsFigure.setBackgroundColor(ColorConstants.orange);
			}
			
			@Override
			public void mouseDragged(MouseEvent me) {
			}
		});
		settingsFigure.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent me) {
			}
			
			@Override
			public void mousePressed(MouseEvent me) {
				if(settingsListener != null) {
					settingsListener.onSettingClick();
				}
			}
			
			@Override
			public void mouseDoubleClicked(MouseEvent me) {
			}
		});
		Image settingImage = getBundleImage(bundle, "icons/Setting.png");
		ImageFigure settingImageFigure = new ImageFigure(settingImage);
		settingsFigure.add(settingImageFigure);
		settingsFigure.setConstraint(settingImageFigure, new GridData(GridData.VERTICAL_ALIGN_CENTER));
		
		container.add(deleteFigure);
		container.add(variableFigure);
		container.add(settingsFigure);
		
		setEditComponentsVisible(false);
	}
	
	/**
	 * Does nothing for start and end bricks, whose buttons are never created. The settings button
	 * appears only when a settings listener is set.
	 */
	public void setEditComponentsVisible(boolean editComponentsVisible){
		if(!isStartOrEnd) {
			deleteFigure.setVisible(editComponentsVisible);
			variableFigure.setVisible(editComponentsVisible);
			settingsFigure.setVisible(editComponentsVisible && settingsListener != null);
		}
	}
	
	public RoundedRectangle getDeleteFigure(){
		return deleteFigure;
	}
	
	public RoundedRectangle getVariableFigure() {
		return variableFigure;
	}
	
	public RoundedRectangle getSettingsFigure(){
		return settingsFigure;
	}
	
	/**
	 * Expects the container's layout manager to hold a Rectangle constraint for this brick. The
	 * buttons sit in a row just above the brick's top edge, right-aligned: for a brick at (100,50)
	 * with width 140 and buttons 20x18, 22 and 22 wide, delete goes to x=120, variable to x=98 and
	 * settings to x=76, all at y=32. Settings is placed to the left of the variable button even
	 * while it is hidden.
	 */
	public void refreshEditConstraint(){
		if(!isStartOrEnd) {
			Rectangle r = (Rectangle) container.getLayoutManager().getConstraint(this);
			
			Rectangle deleteFigureR = new Rectangle(r.x + r.width - deleteFigure.getPreferredSize().width, 
							   		 r.y - deleteFigure.getPreferredSize().height, deleteFigure.getPreferredSize().width, deleteFigure.getPreferredSize().height);
			container.setConstraint(deleteFigure, deleteFigureR);
			
			container.setConstraint(variableFigure, new Rectangle(deleteFigureR.x - variableFigure.getPreferredSize().width, 
																  deleteFigureR.y, 
																  variableFigure.getPreferredSize().width, 
																  variableFigure.getPreferredSize().height));

			container.setConstraint(settingsFigure, new Rectangle(deleteFigureR.x - variableFigure.getPreferredSize().width - settingsFigure.getPreferredSize().width, 
					  deleteFigureR.y, settingsFigure.getPreferredSize().width, settingsFigure.getPreferredSize().height));
		}
	}
	
	/**
	 * Shows the current variable name, greyed when it is overwritten, or clears the label when
	 * there is no variable.
	 */
	public void updateVariableText(String oldText) {
		if(getCurrentFunctionObject().getVariable() != null){
			variableLabel.setText(getCurrentFunctionObject().getVariable().getName());
			if(getCurrentFunctionObject().getVariable().isOverwriten()){
				variableLabel.setForegroundColor(COLOR_DISABLED);
			}else{
				variableLabel.setForegroundColor(COLOR_TEXT);
			}
		} else {
			variableLabel.setText("");
		}
	}
	
	/**
	 * Replaces oldName wherever this brick refers to it. field1 is compared as-is. field2 is
	 * compared only when it is a variable and not special, and is rewritten as a plain variable
	 * reference. The brick's own variable is renamed only when it is marked overwritten. A null
	 * oldName changes nothing.
	 */
	public void updateVariable(String oldName, String newName) {
		if(oldName != null) {
			String field1 = null;
			String field2 = null;
			
			field1 = getCurrentFunctionObject().getField1();
			field2 = !getCurrentFunctionObject().isField2Special() 
					&& getCurrentFunctionObject().isField2Variable() 
					? getCurrentFunctionObject().getField2() : null;
			
			if(field1 != null && field1.equals(oldName)) {
				getCurrentFunctionObject().setField1(newName);
			}
			if(field2 != null && field2.equals(oldName)) {
				getCurrentFunctionObject().setField2(newName, true, false);
			}
			if(getCurrentFunctionObject().getVariable() != null 
					&& getCurrentFunctionObject().getVariable().isOverwriten() 
					&& getCurrentFunctionObject().getVariable().getName().equals(oldName)) {
				getCurrentFunctionObject().getVariable().setName(newName);
			}
		}
	}
	
	/**
	 * A null valueData or a null text shows "<undefined>" in grey. A type of -1 shows the text in
	 * red. Boolean and tristate values show "true" in dark green, "false" in red and any other
	 * text in grey. All other types use the normal text color.
	 */
	public void updateValue(ValueData valueData) {
		if(valueData == null) {
			valueLabel.setText("<undefined>");
			valueLabel.setForegroundColor(COLOR_DISABLED);
		} else {
			String text = valueData.getText();
			if(valueData.getType() == -1) {
				valueLabel.setText(text);
				valueLabel.setForegroundColor(COLOR_ERROR);
			} else {
				if(text == null) {
					valueLabel.setText("<undefined>");
					valueLabel.setForegroundColor(COLOR_DISABLED);
				} else {
					valueLabel.setText(text);
					if(getCurrentFunctionObject().getVariableType() == Common.TYPE_BOOLEAN
							|| getCurrentFunctionObject().getVariableType() == Common.TYPE_TRISTATE) {
						if(text.equals("true")) {
							valueLabel.setForegroundColor(ColorConstants.darkGreen);
						} else if(text.equals("false")) {
							valueLabel.setForegroundColor(ColorConstants.red);
						} else {
							valueLabel.setForegroundColor(COLOR_DISABLED);
						}
					} else {
						valueLabel.setForegroundColor(COLOR_TEXT);
					}
				}
			}
		}
	}

	
	
	/**
	 * When a live line exists that has a target but no source, pressing this outbound point
	 * becomes its source and the line is handed to the container. With no live line, a new one
	 * starts here (the true flag). When a live line already has a source, the press does nothing.
	 */
	protected void addConnectionPointSourceListener(Figure connectionPoint){
		connectionPoint.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent me) {
				
			}
			
			@Override
			public void mousePressed(MouseEvent me) {

				boolean fromTargetToSource = false;
				//wenn liveLine
				if(container.getLiveConnectionLine() != null){
					//wenn Target und kein Source
					if(container.getLiveConnectionLine().getSourcePoint() == null
							&&container.getLiveConnectionLine().getTargetPoint() != null){
						fromTargetToSource = true;
						
						container.getLiveConnectionLine().setSourcePoint(connectionPoint);
						container.addConnectionLineFromLive();
					}
				}
				
				//neue liveLine, wenn keine liveLine vorhanden
				if(!fromTargetToSource && container.getLiveConnectionLine() == null){
					container.createNewConnectionLine(connectionPoint, true);				
				}
					
			}
			
			@Override
			public void mouseDoubleClicked(MouseEvent me) {
				
			}
		});
	}
	
	/**
	 * Mirror of the source listener: it completes a live line that has a source but no target, or
	 * starts a new line from this inbound point with the false flag.
	 */
	private void addConnectionPointTargetListener(Figure connectionPoint){
		connectionPoint.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent me) {
				
			}
			
			@Override
			public void mousePressed(MouseEvent me) {
				
				boolean fromSourceToTarget = false;
				//wenn liveLine
				if(container.getLiveConnectionLine() != null){
					//wenn Source und kein Target
					if(container.getLiveConnectionLine().getSourcePoint() != null
							&&container.getLiveConnectionLine().getTargetPoint() == null){
						fromSourceToTarget = true;
						
						container.getLiveConnectionLine().setTargetPoint(connectionPoint);
						container.addConnectionLineFromLive();
					}
				}
				
				//neue liveLine, wenn keine liveLine vorhanden
				if(!fromSourceToTarget && container.getLiveConnectionLine() == null){
					container.createNewConnectionLine(connectionPoint, false);				
				}
					
			}
			
			@Override
			public void mouseDoubleClicked(MouseEvent me) {
				
			}
		});
	}
	
	
	/**
	 * Hooks called from init during construction; the type, color and variable-type hooks affect
	 * layout before the subclass constructor body runs.
	 */
	protected abstract void init(Figure functionContainer);
	protected abstract int getType();
	protected abstract Color getBGColor();
	protected abstract String getDefaultFunction();
	protected abstract int getVariableType();
	protected abstract List<Integer> getPossibleVariableTypes();
		
	/**
	 * Deselecting also hides the edit buttons, while selecting does not show them; both cases
	 * repaint to update the outline color.
	 */
	public void setSelection(boolean select){
		selected = select;
		if(!select){
			setEditComponentsVisible(false);
		}
		repaint();
	}
	
	/**
	 * Alpha and outline color are set on the Graphics before the superclass paints, so the outline
	 * is gray while selected and black otherwise, and the whole brick fades when disabled.
	 */
	@Override
	public void paint(Graphics graphics) {
		graphics.setAntialias(SWT.ON);
		graphics.setAlpha(alpha);
		if(selected){
			graphics.setForegroundColor(ColorConstants.gray);
		}else{
			graphics.setForegroundColor(ColorConstants.black);
		}
		super.paint(graphics);
	}
	
	protected Object getExtraData(){ return extraData; }
	protected FigureCanvas getCanvas(){ return canvas; }
	protected FigureContainer getContainer(){ return container; }
	public FunctionObjectContainer getFunctionObjectContainer() { return functionObjectContainer; }
	protected FunctionObject getCurrentFunctionObject() { return functionObjectContainer.getCurrentFunctionObject(); }
	
	/**
	 * connectionChanged lets the subclass refresh its function area after the objects are
	 * replaced.
	 */
	public void setFunctionObjects(List<FunctionObject> functionObjects) { 
		functionObjectContainer.setFunctionObjects(functionObjects);
		connectionChanged();
	}
	
	protected abstract void connectionChanged();
	
	/**
	 * The single specialAllowed flag is passed for all four of SelectionFigure's permission flags,
	 * and -1 is passed when no selectable type is given.
	 */
	protected void createSelectionFieldElement(List<FunctionObjectVariable> variables, boolean writeAble,
			boolean specialAllowed, ISelectionChanged selectionChanged, int selectionType, String currentSelection) {
		SelectionFigure selFigure = new SelectionFigure(variables, writeAble, 
				specialAllowed,
				specialAllowed,
				specialAllowed,
				specialAllowed, 
				selectionChanged, selectionType, container, currentSelection, -1);
		
		container.addSelectionFigure(selFigure, this);
	}
	
	protected void createSelectionFieldElement(List<FunctionObjectVariable> variables,
			boolean writeAble, boolean specialAllowed, ISelectionChanged selectionChanged, 
			int selectionType, String currentSelection, int selectableType) {
		SelectionFigure selFigure = new SelectionFigure(variables, writeAble, 
				specialAllowed,
				specialAllowed,
				specialAllowed,
				specialAllowed, 
				selectionChanged, selectionType, container, currentSelection, selectableType);
		
		container.addSelectionFigure(selFigure, this);
	}
	
	protected void createSelectionFieldElement(List<FunctionObjectVariable> variables, 
			boolean writeAble, boolean setValueAllowed, boolean specialNullAllowed, boolean specialTrueAllowed, 
			boolean specialFalseAllowed, ISelectionChanged selectionChanged, int selectionType, String currentSelection) {
		SelectionFigure selFigure = new SelectionFigure(variables, writeAble, 
				setValueAllowed, 
				specialNullAllowed, 
				specialTrueAllowed, 
				specialFalseAllowed, 
				selectionChanged, selectionType, container, currentSelection, -1);
		
		container.addSelectionFigure(selFigure, this);
	}
	
	protected void createSelectionFieldElement(List<FunctionObjectVariable> variables,
			boolean writeAble, boolean setValueAllowed, boolean specialNullAllowed, boolean specialTrueAllowed, 
			boolean specialFalseAllowed, ISelectionChanged selectionChanged, int selectionType, String currentSelection, 
			int selectableType) {
		SelectionFigure selFigure = new SelectionFigure(variables, writeAble, setValueAllowed,
				specialNullAllowed, specialTrueAllowed, specialFalseAllowed, 
				selectionChanged, selectionType, container, currentSelection, selectableType);
		
		container.addSelectionFigure(selFigure, this);
	}
	
	/**
	 * Selection from a plain list of strings rather than from variables; it is registered with the
	 * container against this brick, like the other overloads.
	 */
	protected void createSelectionField(List<String> datas, ISelectionChanged selectionChanged, int selectionType, String currentSelection) {
		SelectionFigure selFigure = new SelectionFigure(datas, selectionChanged, selectionType, container, currentSelection);
		
		container.addSelectionFigure(selFigure, this);
	}
	
	public Figure getFunctionContainer(){
		return functionContainer;
	}
	
	public void setSettingsListener(FigureSettingsListener settingsListener){
		this.settingsListener = settingsListener;
	}
	/**
	 * The inbound list is searched first, and the result does not tell which list matched: the
	 * inbound point and the plain outbound point both return 0, so callers must know which side
	 * they asked about. Returns -1 when the figure belongs to neither list.
	 */
	public int getIndexOfConnectionPoint(ImageFigure figure){
		if(inConnectionPoints != null) {
			int indexOf = inConnectionPoints.indexOf(figure);
			if(indexOf > -1){
				return indexOf;
			}
		}
		if(outConnectionPoints != null) {
			int indexOf = outConnectionPoints.indexOf(figure);
			if(indexOf > -1){
				return indexOf;
			}
		}
			
		return -1;
	}
	
	/**
	 * LinkedList.get throws IndexOutOfBoundsException for an index outside the list, for example
	 * any index on a start brick's empty inbound list.
	 */
	public ImageFigure getInConnectionPointByIndex(int index){
		return inConnectionPoints.get(index);
	}
	public ImageFigure getOutConnectionPointByIndex(int index){
		return outConnectionPoints.get(index);
	}
	protected List<ImageFigure> getInConnections(){
		return inConnectionPoints;
	}
	
	protected List<ImageFigure> getOutConnections(){
		return outConnectionPoints;
	}

	public long getId() {
		return id;
	}
	
	/**
	 * Disabling hides the header and footer bands and drops alpha from 255 to 100; start and end
	 * bricks have neither band, so for them only alpha and the enabled flag change.
	 */
	public void enabled(boolean enabled){
		int alpha = enabled ? 255 : 100;
		
		if(headerContainer != null){
			headerContainer.setVisible(enabled);
		}
		if(footerContainer != null){
			footerContainer.setVisible(enabled);
		}
		this.alpha = alpha;
		
		setEnabled(enabled);
	}
	
	/**
	 * Constant width of 140 for every brick unless a subclass overrides it.
	 */
	public int getFixWidth() { return 140; }
}
