/*
 * Draws one FoxNode as a rounded box on a FigureContainer: a gradient header holding input and
 * output handles, the node icon and the name, then two columns of connection points built from the
 * service's input and output models. Each entry key maps to a ConnectionContainer that pairs its
 * ConnectionField with a ValueField. The ValueFields and the delete and rename buttons are added
 * to root rather than to this figure, and they are positioned from this figure's constraint in
 * root's layout. That placement first runs in paint, once layout has given bounds to the figure
 * and its points. Images, fonts and the selection color created here are released by clean.
 */
package com.cydalia.foxcfgr.editors.connection;

import com.cydalia.access.Common;
import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.cmds.FoxCmdCategory;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;
import com.cydalia.foxcfgr.models.AbstractModelObject;
import com.cydalia.foxcfgr.status.FoxStatusCategory;
import com.cydalia.foxcfgr.status.FoxStatusEntry;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.FoxNodesLabelProvider;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.net.URL;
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
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Paints its own fill and outline, while a ToolbarLayout stacks its children vertically: the
 * header first, then the points container, in the order the constructor adds them.
 */
public class NodeFigure extends RoundedRectangle {

	/**
	 * Pale tint used as the fill while selected; it is created per instance in the constructor and
	 * disposed in clean.
	 */
	private Color selectedBackgroundColor;

	/**
	 * Every Image created through createImage in this class is appended here so that clean can
	 * dispose it.
	 */
	private List<Image> images = new LinkedList<Image>();

	/**
	 * Keyed by command entry key, which is the value a connection's target key is compared
	 * against.
	 */
	private Map<String, ConnectionContainer> inputFields = new HashMap<String, ConnectionContainer>();

	/**
	 * Keyed by status entry key, which is the value a connection's source key is compared against.
	 */
	private Map<String, ConnectionContainer> outputFields = new HashMap<String, ConnectionContainer>();

	/**
	 * Holds this figure plus its value fields and edit buttons; its layout constraint for this
	 * figure is the rectangle all those positions are derived from.
	 */
	private FigureContainer root;

	private FoxNode node;

	private IFigureSelectionChange selectionChangeListener;

	private boolean selected = false;

	private ImageFigure inputHolder;

	private ImageFigure outputHolder;

	private Label nameLabel;

	private Color headerBackgroundColor = ColorConstants.orange;

	private Figure pointsContainer;

	private FoxService foxService;

	/**
	 * Stays false until the first call to paint, so the one-time placement of values and buttons
	 * runs only once.
	 */
	private boolean firstPaint = false;

	private SubConnectionFigure currentOpenSubConnectionFigure;

	private RoundedRectangle deleteFigure;

	private RoundedRectangle renameFigure;

	/**
	 * Created lazily, together with boldFont, the first time the name label paints.
	 */
	private Font normalFont;

	private Font boldFont;

	/**
	 * When true, paint draws this figure at alpha 180 out of 255 instead of fully opaque.
	 */
	private boolean opaque = false;

	/**
	 * The header must be built before the connection points so that the ToolbarLayout stacks it on
	 * top. The buttons need root, so root must be assigned first.
	 */
	public NodeFigure(FoxNode node, FigureContainer root, FigureCanvas canvas, FoxService foxService) {
		this.node = node;
		this.root = root;
		this.foxService = foxService;

		// Core id 0 gets an orange header and a pale yellow tint (255, 255, 240). Any other id
		// gets a light blue header and a pale cyan tint (240, 255, 255).
		if (node.getCoreId() == 0) {
			headerBackgroundColor = ColorConstants.orange;
			// Display.getCurrent returns a display only on the UI thread, so the figure has to be
			// built there.
			selectedBackgroundColor = new Color(Display.getCurrent(), 255, 255, 240);
		}

		else {
			headerBackgroundColor = ColorConstants.lightBlue;
			selectedBackgroundColor = new Color(Display.getCurrent(), 240, 255, 255);
		}

		setBackgroundColor(ColorConstants.white);

		ToolbarLayout layout = new ToolbarLayout();
		setLayoutManager(layout);

		this.createHeader();

		new FigureActions(this, canvas, foxService);

		createConnectionPoints();

		createRenameAndDeleteFigure();
	}

	/**
	 * Builds two small button boxes, each with a tooltip, an icon and an orange highlight while
	 * the pointer is over it. Both are added to root and start hidden.
	 */
	private void createRenameAndDeleteFigure() {

		// Icons are looked up in the bundle that contains FoxNodesLabelProvider.
		Bundle bundle = FrameworkUtil.getBundle(FoxNodesLabelProvider.class);

		deleteFigure = new RoundedRectangle();
		deleteFigure.setToolTip(new Label(Loc.get("delete")));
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
				// Deletion happens on press, not on release, and is handed to root, which receives
				// this figure.
				root.removeNodeFigure(NodeFigure.this);
			}

			@Override
			public void mouseDoubleClicked(MouseEvent me) {
			}
		});

		// The image is tracked in images so that clean disposes it.
		Image deleteImage = ImageDescriptor.createFromURL(
				FileLocator.find(bundle, new Path("icons/cmd_Delete.gif"), null)).createImage();
		images.add(deleteImage);
		ImageFigure deleteImageFigure = new ImageFigure(deleteImage);
		deleteFigure.add(deleteImageFigure);
		deleteFigure.setConstraint(deleteImageFigure, new GridData(GridData.VERTICAL_ALIGN_CENTER));

		renameFigure = new RoundedRectangle();
		renameFigure.setToolTip(new Label(Loc.get("rename")));
		renameFigure.setLayoutManager(new GridLayout(1, false));
		renameFigure.addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseMoved(MouseEvent me) {
			}

			@Override
			public void mouseHover(MouseEvent me) {
			}

			@Override
			public void mouseExited(MouseEvent me) {
				renameFigure.setBackgroundColor(ColorConstants.white);
			}

			@Override
			public void mouseEntered(MouseEvent me) {
				renameFigure.setBackgroundColor(ColorConstants.orange);
			}

			@Override
			public void mouseDragged(MouseEvent me) {
			}
		});
		renameFigure.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent me) {

			}

			@Override
			public void mousePressed(MouseEvent me) {
				// The rename is sent to the service only when the dialog closes with OK. No label
				// in this figure is changed here.
				RenameDlg dlg = new RenameDlg(Display.getCurrent().getActiveShell(), node);
				if (dlg.open() == Window.OK) {
					foxService.sendRenameNode(node.getId(), dlg.getName(), dlg.getDesc());
				}
			}

			@Override
			public void mouseDoubleClicked(MouseEvent me) {
			}
		});

		Image renameImage = ImageDescriptor.createFromURL(
				FileLocator.find(bundle, new Path("icons/cmd_Rename.gif"), null)).createImage();
		images.add(renameImage);
		ImageFigure renameImageFigure = new ImageFigure(renameImage);
		renameFigure.add(renameImageFigure);
		renameFigure.setConstraint(renameImageFigure, new GridData(GridData.VERTICAL_ALIGN_CENTER));

		// The buttons live on root so they can sit above the box, outside its bounds.
		root.add(deleteFigure);
		root.add(renameFigure);
		// They stay hidden until setSelection(true) shows them, and then only in edit mode.
		setEditComponentsVisible(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.draw2d.Figure#paintFigure(org.eclipse.draw2d.Graphics) makes
	 * a border around the entire figure
	 */
	@Override
	public void paintFigure(Graphics graphics) {
		// The whole bounds are filled with corners of radius 8. The outline uses a rectangle one
		// pixel smaller in width and height so that its right and bottom edges fall inside the
		// bounds; for example, bounds of 100x50 at (0,0) are outlined as 99x49.
		Rectangle r = getBounds();
		graphics.setBackgroundColor(selected ? selectedBackgroundColor : ColorConstants.white);
		graphics.fillRoundRectangle(r, 8, 8);
		Rectangle roundedHeader = new Rectangle(r.x, r.y, r.width - 1, r.height - 1);
		graphics.setForegroundColor(ColorConstants.black);
		graphics.drawRoundRectangle(roundedHeader, 8, 8);

	}

	/**
	 * creates the header panel for this NodeFigure
	 */
	private void createHeader() {

		// The header paints a gradient itself and then lets Figure paint the rest.
		Figure headerContainer = new Figure() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.draw2d.Figure#paintFigure(org.eclipse.draw2d.
			 * Graphics) creates the gradient background for the header
			 */
			@Override
			protected void paintFigure(Graphics graphics) {
				Rectangle r = getBounds();
				Pattern pattern = null;
				if (root.getSettings().getCurrentScale() != 1) {
					// draw2d 3.2's ScaledGraphics takes no pattern: a flat fill at other zooms, as WarningFigure does
					graphics.setBackgroundColor(headerBackgroundColor);
				} else {
					// The gradient runs from the header color at the top-left corner to white at
					// the bottom-right corner.
					pattern = new Pattern(Display.getCurrent(), r.x, r.y, r.x + r.width, r.y
							+ r.height, headerBackgroundColor, ColorConstants.white);
					graphics.setBackgroundPattern(pattern);
				}
				graphics.fillRoundRectangle(r, 8, 8);
				// The pattern is cleared from graphics before it is disposed, so graphics holds no
				// disposed pattern. A new pattern is made on every paint.
				if (pattern != null) {
					graphics.setBackgroundPattern(null);
					pattern.dispose();
				}
				Rectangle roundedHeader = new Rectangle(r.x, r.y, r.width - 1, r.height - 1);
				graphics.setForegroundColor(ColorConstants.black);
				graphics.drawRoundRectangle(roundedHeader, 8, 8);
				super.paintFigure(graphics);
			}
		};

		// The six columns hold the input handle, a spacer, the node icon, the name, a second
		// spacer and the output handle. The two FILL_HORIZONTAL spacers share the extra width,
		// which keeps the icon and name toward the middle.
		GridLayout layout = new GridLayout(6, false);
		headerContainer.setLayoutManager(layout);
		add(headerContainer);

		// The tooltip is set only when UIUtils returns text.
		String nodeToolTipText = UIUtils.getNodeToolTipText(node, foxService);
		if (nodeToolTipText != null) {
			headerContainer.setToolTip(new Label(nodeToolTipText));
		}

		/* Icons */
		Bundle bundle = FrameworkUtil.getBundle(FoxNodesLabelProvider.class);
		URL inputUrl = FileLocator.find(bundle, new Path("icons/ConInput.png"), null);
		URL outputUrl = FileLocator.find(bundle, new Path("icons/ConOutput.png"), null);
		URL inputEnteredUrl = FileLocator.find(bundle, new Path("icons/ConInputEntered.png"), null);
		URL outputEnteredUrl = FileLocator.find(bundle, new Path("icons/ConOutputEntered.png"), null);

		// Each handle gets a normal image and a hovered image; all four are tracked for disposal.
		final Image inputImage = ImageDescriptor.createFromURL(inputUrl).createImage();
		final Image outputImage = ImageDescriptor.createFromURL(outputUrl).createImage();
		final Image inputEnteredImage = ImageDescriptor.createFromURL(inputEnteredUrl).createImage();
		final Image outputEnteredImage = ImageDescriptor.createFromURL(outputEnteredUrl).createImage();
		images.add(inputImage);
		images.add(outputImage);
		images.add(inputEnteredImage);
		images.add(outputEnteredImage);

		/* INPUT */

		inputHolder = new ImageFigure(inputImage);
		inputHolder.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent arg0) {
				// Releasing the input handle asks root to create input nodes for this figure,
				// passing null as the second argument.
				root.createAutomaticInputNodes(NodeFigure.this, null);
			}

			@Override
			public void mousePressed(MouseEvent arg0) {
			}

			@Override
			public void mouseDoubleClicked(MouseEvent arg0) {

			}
		});
		inputHolder.addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseMoved(MouseEvent me) {

			}

			@Override
			public void mouseHover(MouseEvent me) {

			}

			@Override
			public void mouseExited(MouseEvent me) {
				// The image is swapped back when the pointer leaves and swapped to the hovered
				// version when it enters.
				inputHolder.setImage(inputImage);
			}

			@Override
			public void mouseEntered(MouseEvent me) {
				inputHolder.setImage(inputEnteredImage);
			}

			@Override
			public void mouseDragged(MouseEvent me) {

			}

		});

		// At this point inputFields is still empty, so only the connection-count tooltip gets set.
		refreshInputSize();

		headerContainer.add(inputHolder);

		/* SPACER */

		Label spacer = new Label("");
		headerContainer.add(spacer);

		/* NODE ICON */

		Image nodeImage = foxService.getFoxNodeDescById(node.getDescId()).getIcon();
		ImageFigure nodeIconFigure = new ImageFigure(nodeImage);
		headerContainer.add(nodeIconFigure);

		/* NAME */

		String name = node.getName();
		// A null name is shown as empty text.
		if (name == null) {
			name = "";
		}
		boolean cutName = false;
		// Names longer than 25 characters are cut to 25 and followed by "...". For example, a
		// 30-character name shows its first 25 characters and "...", and the full name goes into
		// the tooltip below.
		if (name.length() > 25) {
			name = name.substring(0, 25) + "...";
			cutName = true;
		}
		// Three spaces of padding are placed on each side of the name.
		nameLabel = new Label("   " + name + "   ") {

			@Override
			protected void paintFigure(Graphics graphics) {
				// The fonts are derived from the label's own font when it first paints and are
				// then reused. Selection switches the label to the bold font.
				FontData defaultFontData = getFont().getFontData()[0];
				if (boldFont == null) {
					boldFont = new Font(Display.getCurrent(), new FontData(defaultFontData.getName(),
							defaultFontData.getHeight(), SWT.BOLD));
					normalFont = new Font(Display.getCurrent(), new FontData(defaultFontData.getName(),
							defaultFontData.getHeight(), defaultFontData.getStyle()));
				}
				graphics.setFont(selected ? boldFont : normalFont);
				super.paintFigure(graphics);
			}
		};

		if (cutName) {
			nameLabel.setToolTip(new Label(node.getName()));
		}

		headerContainer.add(nameLabel);

		/* SPACER */

		Label spacer2 = new Label("");
		headerContainer.add(spacer2);

		/* OUTPUT */

		outputHolder = new ImageFigure(outputImage);
		outputHolder.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent arg0) {
				// Releasing the output handle asks root to create output nodes for this figure,
				// passing null as the second argument.
				root.createAutomaticOutputNodes(NodeFigure.this, null);
			}

			@Override
			public void mousePressed(MouseEvent arg0) {
			}

			@Override
			public void mouseDoubleClicked(MouseEvent arg0) {

			}
		});
		outputHolder.addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseMoved(MouseEvent me) {

			}

			@Override
			public void mouseHover(MouseEvent me) {

			}

			@Override
			public void mouseExited(MouseEvent me) {
				outputHolder.setImage(outputImage);
			}

			@Override
			public void mouseEntered(MouseEvent me) {
				outputHolder.setImage(outputEnteredImage);
			}

			@Override
			public void mouseDragged(MouseEvent me) {

			}

		});

		refreshOutputSize();
		headerContainer.add(outputHolder);

		// Constraints

		layout.setConstraint(inputHolder, new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		layout.setConstraint(spacer, new GridData(GridData.FILL_HORIZONTAL));

		layout.setConstraint(nodeIconFigure, new GridData(GridData.HORIZONTAL_ALIGN_END));

		layout.setConstraint(nameLabel, new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		layout.setConstraint(spacer2, new GridData(GridData.FILL_HORIZONTAL));

		layout.setConstraint(outputHolder, new GridData(GridData.HORIZONTAL_ALIGN_END));

	}

	/**
	 * Releases the fonts, the selection color and the images this figure created. The fonts
	 * are still null if the name label never painted.
	 */
	public void clean() {
		// The fonts stay null if the name label never painted.
		if (boldFont != null) {
			boldFont.dispose();
		}
		if (normalFont != null) {
			normalFont.dispose();
		}
		selectedBackgroundColor.dispose();

		inputHolder.getImage().dispose();
		outputHolder.getImage().dispose();
		// This covers the images from createHeader and createRenameAndDeleteFigure. The node icon
		// is not in the list.
		for (Image image : images) {
			image.dispose();
		}
	}

	/**
	 * The tooltip shows the count of input connections. Each input point then shows the used icon
	 * if any input connection targets its key. Each key scans the whole connection list.
	 */
	public void refreshInputSize() {
		inputHolder.setToolTip(new Label(Loc.get("input_connections") + " : " + (node == null ? 0 : node.getInConns().size())));
		for (String key : inputFields.keySet()) {
			boolean isUsed = false;
			for (FoxConnection con : node.getInConns()) {
				if (con.getTargetInKey().equals(key)) {
					isUsed = true;
					break;
				}
			}
			refreshConnectionPointIcon(inputFields.get(key).getConField(), isUsed);
		}
	}

	public void refreshOutputSize() {
		outputHolder.setToolTip(new Label(Loc.get("output_connections") + " : " + (node == null ? 0 : node.getOutConns().size())));

		// refresh all ConnectionPoint - no Matter if array has changed
		for (String key : outputFields.keySet()) {
			boolean isUsed = false;
			for (FoxConnection con : node.getOutConns()) {
				if (con.getSourceOutKey().equals(key)) {
					isUsed = true;
					break;
				}
			}
			refreshConnectionPointIcon(outputFields.get(key).getConField(), isUsed);
		}
	}

	public ImageFigure getInputHolder() {
		return inputHolder;
	}

	public ImageFigure getOutputHolder() {
		return outputHolder;
	}

	public void refreshConnectionPointIcon(ConnectionField field, boolean isUsed) {
		// Both icon variants are chosen by the field's type through static FoxService methods.
		field.getConnectionPoint().setImage(
				isUsed ? FoxService.getUsedImageByType(field.getType()) : FoxService.getImageByType(field.getType()));
	}

	/**
	 * Only one listener is kept, so a second call replaces the first.
	 */
	public void addSelectionChangeListener(IFigureSelectionChange selectionChangeListener) {
		this.selectionChangeListener = selectionChangeListener;
	}

	/**
	 * The box and the name label are repainted separately so that both the tint and the bold font
	 * change. The listener is told only when the figure becomes selected, never when it is
	 * deselected.
	 */
	public void setSelection(boolean selection) {
		this.selected = selection;
		repaint();
		nameLabel.repaint();
		if (selection && selectionChangeListener != null) {
			selectionChangeListener.nodeSelectionChanged(this);
		}
		setEditComponentsVisible(selection);
	}

	public boolean isSelected() {
		return selected;
	}

	public FoxNode getFoxNode() {
		return node;
	}
	
	/**
	 * Called once, from the first paint.
	 */
	private void refreshValuesAndSetVisible(){
		refreshValues(true);
		setValuesVisible(true);
	}

	/**
	 * Positions every value field in root, next to its connection point. An input value is placed
	 * so that its right edge is 6 px left of the box: with the box at x=200 and a field 40 wide,
	 * the field starts at x=154. An output value starts 6 px past the box's preferred width: with
	 * a width of 120, it starts at x=326. Passing false only repositions the fields and keeps
	 * their text.
	 */
	public void refreshValues(boolean changeTexts) {
		LayoutManager layoutManager = root.getLayoutManager();
		Rectangle r = (Rectangle) layoutManager.getConstraint(this);
		for (String key : inputFields.keySet()) {
			ConnectionContainer cc = inputFields.get(key);
			ValueField vf = cc.getValField();
			if (changeTexts) {
				Object value = node.getInputValues().get(key);
				// A key with no value is shown as empty text.
				if (value == null) {
					value = "";
				}
				vf.setText("" + value);
			}
			// The y coordinate is the top of the connection point's bounds, so each value lines up
			// with its point.
			Point ra = cc.getConField().getConnectionPoint().getBounds().getTop();
			cc.getValField().translateToParent(ra);
			layoutManager.setConstraint(vf, new Rectangle(r.x - vf.getPreferredSize().width - 6, ra.y,
					vf.getPreferredSize().width, vf.getPreferredSize().height));
		}

		for (String key : outputFields.keySet()) {
			ConnectionContainer cc = outputFields.get(key);
			ValueField vf = cc.getValField();
			if (changeTexts) {
				Object value = node.getOutputValues().get(key);
				if (value == null) {
					value = "";
				}
				vf.setText("" + value);
			}
			Point ra = cc.getConField().getConnectionPoint().getBounds().getTop();
			cc.getValField().translateToParent(ra);
			layoutManager.setConstraint(vf, new Rectangle(r.x + getPreferredSize().width + 6, ra.y,
					vf.getPreferredSize().width, vf.getPreferredSize().height));
		}
	}

	/**
	 * A value field is shown only when both the argument and the showValues setting are true.
	 */
	public void setValuesVisible(boolean visible) {
		for (String key : inputFields.keySet()) {
			inputFields.get(key).getValField().setVisible(visible && root.getSettings().showValues());
		}

		for (String key : outputFields.keySet()) {
			outputFields.get(key).getValField().setVisible(visible && root.getSettings().showValues());
		}
	}

	/**
	 * The value fields are children of root, not of this figure, so removing this figure alone
	 * would leave them on the canvas.
	 */
	public void removeAllValues() {
		// remove values
		for (String key : inputFields.keySet()) {
			root.remove(inputFields.get(key).getValField());
		}
		for (String key : outputFields.keySet()) {
			root.remove(outputFields.get(key).getValField());
		}
	}

	/**
	 * The outer grid has two columns of equal width. The first container created becomes the left
	 * column, which holds the inputs, and the second becomes the right column, which holds the
	 * outputs.
	 */
	private void createConnectionPoints() {
		List<AbstractModelObject> inModel = foxService.createInputModel(node);
		List<AbstractModelObject> outModel = foxService.createOutputModel(node);

		pointsContainer = new Figure();
		pointsContainer.setLayoutManager(new GridLayout(2, true));
		add(pointsContainer);

		Figure inPointsContainer = createPointsContainer(pointsContainer);
		Figure outPointsContainer = createPointsContainer(pointsContainer);

		createInputPoints(inModel, inPointsContainer);
		createOutputPoints(outModel, outPointsContainer);
	}

	/**
	 * Each side gets its own two-column grid, which fills its cell in the parent grid.
	 */
	private Figure createPointsContainer(Figure parentFigure) {
		Figure pointsContainer = new Figure();
		pointsContainer.setLayoutManager(new GridLayout(2, false));
		parentFigure.add(pointsContainer);

		GridLayout gridLayout = (GridLayout) parentFigure.getLayoutManager();
		gridLayout.setConstraint(pointsContainer, new GridData(GridData.FILL_BOTH));
		return pointsContainer;
	}

	/**
	 * A null model adds nothing. Only FoxStatusCategory entries with non-null status lists are
	 * used. Each category gets a caption aligned to the right that spans both columns, followed by
	 * one label and point per entry, with the point in the outer right column.
	 */
	private void createOutputPoints(List<AbstractModelObject> model, Figure pointsContainer) {
		if (model == null) {
			return;
		}
		for (AbstractModelObject o : model) {
			if (o instanceof FoxStatusCategory) {
				FoxStatusCategory category = (FoxStatusCategory) o;

				if (category.getStatusObjects() != null) {

					GridData categoryGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
					categoryGridData.horizontalSpan = 2;

					CategoryField categoryField = new CategoryField(category.getName(), false);
					pointsContainer.add(categoryField, categoryGridData);

					for (FoxStatusEntry se : category.getStatusObjects()) {

						// An entry counts as used when any output connection's source key equals
						// its key.
						boolean isUsed = false;
						for (FoxConnection con : node.getOutConns()) {
							if (con.getSourceOutKey().equals(se.getKey())) {
								isUsed = true;
								break;
							}
						}

						ValueField valueField;
						// type 5: enumeration value
						if (se.getType() == Common.TYPE_ENUMERATION) {
							if (se.getEnumeration() != null && se.getEnumeration().getEntries() != null) {
								valueField = new ValueField(false, se.getUnit(), se);
							} else {
								valueField = new ValueField(false, se.getUnit(), se.getType());
							}
						} else {
							valueField = new ValueField(false, se.getUnit(), se.getType());
						}

						// The value field goes on root so that refreshValues can place it outside
						// the box.
						root.add(valueField);

						ConnectionField connectionField = new ConnectionField(se, false, root, this, isUsed);
						// A repeated key replaces the earlier map entry, although the earlier
						// figures stay added.
						outputFields.put(se.getKey(), new ConnectionContainer(connectionField, valueField));

						categoryField.addConnectionField(connectionField);
						pointsContainer.add(connectionField.getTextLabel(), new GridData(GridData.FILL_HORIZONTAL));
						pointsContainer.add(connectionField.getConnectionPoint(), new GridData(3));
					}
				}
			}
		}
	}

	private void createInputPoints(List<AbstractModelObject> model, Figure pointsContainer) {
		if (model == null) {
			return;
		}
		// Mirrors createOutputPoints for FoxCmdCategory entries, matching target keys of input
		// connections. Captions align to the left, and each point is added before its label so
		// that it sits on the outer left edge.
		for (AbstractModelObject o : model) {
			if (o instanceof FoxCmdCategory) {
				FoxCmdCategory category = (FoxCmdCategory) o;

				if (category.getCmdObjects() != null) {

					GridData categoryGridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
					categoryGridData.horizontalSpan = 2;

					CategoryField categoryField = new CategoryField(category.getName(), true);
					pointsContainer.add(categoryField, categoryGridData);

					for (FoxCmdEntry ce : category.getCmdObjects()) {

						boolean isUsed = false;
						for (FoxConnection con : node.getInConns()) {
							if (con.getTargetInKey().equals(ce.getKey())) {
								isUsed = true;
								break;
							}
						}

						ValueField valueField;
						// type 5: enumeration value
						if (ce.getType() == Common.TYPE_ENUMERATION) {
							if (ce.getEnumeration() != null && ce.getEnumeration().getEntries() != null) {
								valueField = new ValueField(true, ce.getUnit(), ce);
							} else {
								valueField = new ValueField(true, ce.getUnit(), ce.getType());
							}
						} else {
							valueField = new ValueField(true, ce.getUnit(), ce.getType());
						}

						root.add(valueField);

						ConnectionField connectionField = new ConnectionField(ce, true, root, this, isUsed);
						inputFields.put(ce.getKey(), new ConnectionContainer(connectionField, valueField));

						categoryField.addConnectionField(connectionField);
						pointsContainer.add(connectionField.getConnectionPoint(), new GridData(1));
						pointsContainer.add(connectionField.getTextLabel(), new GridData(GridData.FILL_HORIZONTAL));
					}
				}
			}
		}
	}

	/**
	 * A grey caption for one category; it keeps the category's connection fields in insertion
	 * order.
	 */
	private class CategoryField extends Label {

		List<ConnectionField> connectionFields = new LinkedList<ConnectionField>();

		private CategoryField(String categoryName, boolean input) {
			setText(categoryName);
			setForegroundColor(ColorConstants.lightGray);
		}

		private void addConnectionField(ConnectionField conField) {
			connectionFields.add(conField);
		}
	}

	public void checkOpaque() {
	}
	
	@Override
	public void paint(Graphics graphics) {
		// Alpha is set before super.paint, so it applies to this figure and its children.
		if (opaque) {
			graphics.setAlpha(180);
		} else {
			graphics.setAlpha(255);
		}
		super.paint(graphics);
		// The first paint is the earliest moment this figure's constraint and its points' bounds
		// are known. Because this runs only once, later moves need explicit calls to refreshValues
		// and refreshEditConstraint.
		if (!firstPaint) {
			firstPaint = true;
			refreshValuesAndSetVisible();
			refreshEditConstraint();
		}
	}

	public SubConnectionFigure getCurrentOpenSubConnectonFigure() {
		return currentOpenSubConnectionFigure;
	}

	public void setCurrentOpenSubConnectionFigure(SubConnectionFigure currentOpenSubConnectionFigure) {
		this.currentOpenSubConnectionFigure = currentOpenSubConnectionFigure;
	}

	public FigureContainer getRoot() {
		return root;
	}

	public RoundedRectangle getDeleteFigure() {
		return deleteFigure;
	}

	public RoundedRectangle getRenameFigure() {
		return renameFigure;
	}
	
	/**
	 * Places the delete button so that its bottom-right corner meets the box's top-right corner,
	 * with the rename button just to its left. For example, with a constraint of (100, 50, 120,
	 * 80) and buttons 20x18, delete goes to (200, 32) and rename to (180, 32).
	 */
	public void refreshEditConstraint(){
		LayoutManager layoutManager = root.getLayoutManager();
		Rectangle r = (Rectangle) layoutManager.getConstraint(NodeFigure.this);
		
		Rectangle deleteFigureR = new Rectangle(r.x + r.width - deleteFigure.getPreferredSize().width, r.y - deleteFigure.getPreferredSize().height, deleteFigure.getPreferredSize().width, deleteFigure.getPreferredSize().height);
		root.setConstraint(deleteFigure, deleteFigureR);
		root.setConstraint(renameFigure, new Rectangle(deleteFigureR.x - renameFigure.getPreferredSize().width,deleteFigureR.y, renameFigure.getPreferredSize().width, renameFigure.getPreferredSize().height));
	}

	public void setEditComponentsVisible(boolean editComponentsVisible) {
		// The buttons are shown only when they are requested and the settings are in edit mode.
		deleteFigure.setVisible(editComponentsVisible && root.getSettings().isEditMode());
		renameFigure.setVisible(editComponentsVisible && root.getSettings().isEditMode());
	}
	
	/**
	 * Returns null for a key with no input point.
	 */
	public ConnectionField getInputField(String key){
		if(inputFields.get(key) == null){
			return null;
		}
		return inputFields.get(key).getConField();
	}
	
	/**
	 * Returns null for a key with no output point.
	 */
	public ConnectionField getOutputField(String key){
		if(outputFields.get(key) == null){
			return null;
		}
		return outputFields.get(key).getConField();
	}
	public FoxService getFoxService() {
		return foxService;
	}
}
