/*
 * Draws one or more FoxConnection records as a single draw2d line from a source connection field
 * to a target field, with a triangle arrow at the target end. While the line is selected it places
 * edit buttons (delete, move source, move target, and one sub-connection editor per end) into the
 * root FigureContainer, positions them from the two anchor centers, and hands each button press to
 * the root or to a dialog. The line color comes from the connections' status color and from
 * whether either end carries a sub-key; when exactly one end does, paint draws a two-color
 * gradient. Buttons are added to the root only after the first paint and only once the line holds
 * a real connection; each setSelection call removes, re-adds and repositions them.
 */
package com.cydalia.foxcfgr.editors.connection;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxEventDesc;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.jface.treeviewer.provider.FoxNodesLabelProvider;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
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
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Graphical representation of a connection between two
 * connection-fields.<br>
 * Notifies the root container when the connection is selected and shows
 * edit buttons (delete, move, sub-connection) while selected.
 */
public class ConnectionLine extends PolylineConnection {
    /** The Filter-color. */
    private final static Color filterBackGroundColor = ColorConstants.yellow;

    /**
     * Foreground for a sub-key end while the line holds a single connection, and the solid line
     * color when both ends have sub-keys in the main constructor and in changeLineColor.
     */
    private final static Color filterColorSingle = ColorConstants.blue;

    /**
     * Replaces filterColorSingle in paint once more than one connection shares the line, and
     * becomes the solid color in addFoxConnection when both ends have sub-keys.
     */
    private final static Color filterColorMulti = ColorConstants.black;

    /**
     * Status colors that addFoxConnection ranks: error outranks warning, and warning outranks
     * correct, so a merged line shows the worst status among them.
     */
    public final static Color COLOR_CORRECT = ColorConstants.green;

    public final static Color COLOR_WARNING = ColorConstants.orange;

    public final static Color COLOR_ERROR = ColorConstants.red;

    /**
     * Connections drawn by this one line; index 0 supplies the keys for the button backgrounds and
     * for the dialog in editConnection.
     */
    private List<FoxConnection> cons = new LinkedList<FoxConnection>();

    private AbstractConnectionField source = null;

    private AbstractConnectionField target = null;

    /**
     * Receives the edit buttons and the delete, move, selection and sub-key calls; the short
     * constructors leave it null.
     */
    private FigureContainer root;

    private boolean selected = false;

    /**
     * Status color shown when neither end has a sub-key, and the plain end of the gradient in
     * paint.
     */
    private Color lineColor;

    /**
     * False until the first paint for the main constructor; the short constructors set it true at
     * once.
     */
    private boolean firstPainted = false;

    private RoundedRectangle moveSourceFigure, moveTargetFigure;

    private RoundedRectangle deleteFigure;

    /**
     * Sub-connection edit buttons; each gets a yellow background when the first connection already
     * has a sub-key at that end.
     */
    private RoundedRectangle subConSource, subConTarget;

    /**
     * Whether any connection on this line has a sub-key at the source or target end;
     * addFoxConnection can only turn these on.
     */
    private boolean sourceSubExist, targetSubExist;

    /**
     * Set by refreshEditConstraint to false when the line is too short for the sub buttons to stay
     * clear of the move buttons.
     */
    private boolean subVisible = false;

    /**
     * Last value given to setButtonsVisible, reused when refreshEditConstraint re-evaluates the
     * sub buttons.
     */
    private boolean buttonsVisible = false;

    private String srcSubKey = null;

    private String tgtSubKey = null;

    /**
     * Non-null only while the line is grayed.
     */
    private Color grayedColor = null;

    /**
     * Builds a full, editable line for one connection: anchors both ends, adds the arrow, picks
     * the color and creates the buttons. connection must be non-null, because createButtons reads
     * cons.get(0).
     */
    public ConnectionLine(final AbstractConnectionField source,
            final AbstractConnectionField target, final FigureContainer root,
            Color lineColor, FoxConnection connection, boolean sourceSubCon,
            boolean targetSubCon) {
        super();
        this.source = source;
        this.target = target;
        this.root = root;
        cons.add(connection);
        this.lineColor = lineColor;
        this.sourceSubExist = sourceSubCon;
        this.targetSubExist = targetSubCon;

        // A press anywhere on the line selects it, and setSelection then notifies the root.
        addMouseListener(new MouseListener() {

            public void mousePressed(MouseEvent me) {
                ConnectionLine.this.setSelection(true);
            }

            public void mouseReleased(MouseEvent me) {
            }

            public void mouseDoubleClicked(MouseEvent me) {
            }
        });

        addMouseMotionListener(new MouseMotionListener() {
            public void mouseMoved(MouseEvent me) {
            }

            public void mouseHover(MouseEvent me) {
            }

            // The hand cursor shown on enter marks the line as clickable; the arrow returns on
            // exit.
            public void mouseExited(MouseEvent me) {
                root.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW));
            }

            public void mouseEntered(MouseEvent me) {
                root.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
            }

            public void mouseDragged(MouseEvent me) {
            }
        });

        // ChopboxAnchor clips the line at the border of each connection point's bounds, so it ends
        // at the box edge rather than at its center.
        setSourceAnchor(new ChopboxAnchor(source.getConnectionPoint()));
        setTargetAnchor(new ChopboxAnchor(target.getConnectionPoint()));
        PolygonDecoration pd = new PolygonDecoration();
        pd.setTemplate(PolygonDecoration.TRIANGLE_TIP);
        setTargetDecoration(pd);

        // create sub-connection colors
        if (!sourceSubExist && !targetSubExist) {
            // With exactly one sub-key end no foreground is set here, because paint draws a
            // gradient for that case.
            setForegroundColor(this.lineColor);
        }

        if (sourceSubExist && targetSubExist) {
            setForegroundColor(filterColorSingle);
        }

        createButtons(sourceSubCon, targetSubCon);
    }

    /**
     * Builds a partial line with one end anchored; the other anchor, root and the buttons stay
     * unset.
     */
    public ConnectionLine(AbstractConnectionField acf, boolean isSource) {
        if (isSource) {
            source = acf;
            setSourceAnchor(new ChopboxAnchor(source.getConnectionPoint()));
        } else {
            target = acf;
            setTargetAnchor(new ChopboxAnchor(target.getConnectionPoint()));
        }
        // Set true at once so paint never calls addButtonsToRoot, since no buttons exist here.
        firstPainted = true;
    }

    public ConnectionLine(AbstractConnectionField acf, boolean isSource, FoxConnection con) {
        if (isSource) {
            source = acf;
            setSourceAnchor(new ChopboxAnchor(source.getConnectionPoint()));
        } else {
            target = acf;
            setTargetAnchor(new ChopboxAnchor(target.getConnectionPoint()));
        }
        // A null con yields an empty list, which isConnectionCreated reports as not created.
        cons = new LinkedList<FoxConnection>();
        if (con != null) {
            cons.add(con);
        }
        firstPainted = true;
    }

    public ConnectionLine(AbstractConnectionField acf, boolean isSource, List<FoxConnection> cons) {
        if (isSource) {
            source = acf;
            setSourceAnchor(new ChopboxAnchor(source.getConnectionPoint()));
        } else {
            target = acf;
            setTargetAnchor(new ChopboxAnchor(target.getConnectionPoint()));
        }
        // The given list is stored by reference, so later changes by the caller show through
        // getConnections.
        this.cons = cons;
        firstPainted = true;
    }

    /**
     * Creates the five buttons, wires each press to the root or to editConnection, and leaves them
     * hidden until setSelection(true) shows them.
     */
    public void createButtons(boolean subConSrc, boolean subConTrt) {
        Bundle bundle = FrameworkUtil.getBundle(FoxNodesLabelProvider.class);
        deleteFigure = createButton(bundle, "Delete", "cmd_Delete.gif");
        deleteFigure.addMouseListener(new MouseListener() {
            public void mouseReleased(MouseEvent me) {
            }

            public void mousePressed(MouseEvent me) {
                // Deletes every connection this line draws, not only the first one.
                root.delConnection(getConnections());
            }

            public void mouseDoubleClicked(MouseEvent me) {
            }
        });

        moveSourceFigure = createButton(bundle, "Move source", "12x12/Move");

        moveSourceFigure.addMouseListener(new MouseListener() {
            public void mouseReleased(MouseEvent me) {
            }

            public void mousePressed(MouseEvent me) {
                // Passes this line to the root, which handles moving the source end; the target
                // button below does the same for the target end.
                root.moveSourceConPoint(ConnectionLine.this);
            }

            public void mouseDoubleClicked(MouseEvent me) {
            }
        });

        moveTargetFigure = createButton(bundle, "Move target", "12x12/Move");
        moveTargetFigure.addMouseListener(new MouseListener() {
            public void mouseReleased(MouseEvent me) {
            }

            public void mousePressed(MouseEvent me) {
                root.moveTargetConPoint(ConnectionLine.this);
            }

            public void mouseDoubleClicked(MouseEvent me) {
            }
        });

        // Only the first connection decides the initial highlight; addFoxConnection highlights the
        // button later when an added connection brings a sub-key.
        if (cons.get(0).getSourceSubKey() != null) {
            subConSource = createButton(bundle, "Edit source connection", "12x12/Filter", filterBackGroundColor);
        } else {
            subConSource = createButton(bundle, "Edit source connection", "12x12/Filter");
        }

        subConSource.addMouseListener(new MouseListener() {
            public void mouseDoubleClicked(MouseEvent me) {
            }

            public void mousePressed(MouseEvent me) {
                editConnection(true);
            }

            public void mouseReleased(MouseEvent me) {
            }
        });

        if (cons.get(0).getTargetSubKey() != null) {
            subConTarget = createButton(bundle, "Edit target connection", "12x12/Sub", filterBackGroundColor);
        } else {
            subConTarget = createButton(bundle, "Edit target connection", "12x12/Sub");
        }

        subConTarget.addMouseListener(new MouseListener() {
            public void mouseDoubleClicked(MouseEvent me) {
            }

            public void mousePressed(MouseEvent me) {
                editConnection(false);
            }

            public void mouseReleased(MouseEvent me) {
            }
        });

        setButtonsVisible(false);
    }

    /**
     * Looks up the event descriptions for the first connection's source out key and target in key,
     * then opens SubConnectionDlg over all of this line's connections. On OK, this line's
     * connections are deleted from the root and the root is asked to update sub-keys once per
     * index of the dialog's new key lists. The line is reselected afterwards, whether or not the
     * dialog was confirmed.
     */
    public void editConnection(Boolean sourceFocus) {
        FoxEventDesc sourceDesc = source.getParentFigure().getFoxService()
                .getOutDesc(source.getParentFigure().getFoxNode(), cons.get(0).getSourceOutKey());

        FoxEventDesc targetDesc = target.getParentFigure().getFoxService()
                .getInDesc(target.getParentFigure().getFoxNode(), cons.get(0).getTargetInKey());
        SubConnectionDlg dlg = new SubConnectionDlg(Display.getCurrent().getActiveShell(), source.getParentFigure()
                .getFoxService(),
                cons, true, sourceFocus, source.getParentFigure().getFoxNode(), target.getParentFigure().getFoxNode(), sourceDesc,
                targetDesc);
        if (dlg.open() == Window.OK) {

            // remove this connection
            root.delConnection(getConnections());
            List<String> newSourceSubKeys = dlg.getNewSourceSubKeys();
            List<String> newTargetSubKeys = dlg.getNewTargetSubKeys();

            // Each index pairs a source sub-key with the target sub-key at the same index, so the
            // target list must be at least as long as the source list; cons.get(0) is passed for
            // every pair.
            for (int i = 0; i < newSourceSubKeys.size(); i++) {
                root.updateSubKeys(source.getParentFigure().getFoxNode(), target.getParentFigure().getFoxNode(), cons.get(0),
                        newSourceSubKeys.get(i), newTargetSubKeys.get(i));
            }
        }

        // reactivate connection
        setSelection(true);
    }

    /**
     * Adds buttons only for a line that holds a real connection and has been painted, and skips
     * sub buttons that were never created. setSelection calls cleanUp first, so each button is in
     * the root at most once.
     */
    private void addButtonsToRoot() {
        if (isConnectionCreated() && firstPainted) {
            root.add(deleteFigure);
            root.add(moveSourceFigure);
            root.add(moveTargetFigure);

            if (subConSource != null) {
                root.add(subConSource);
            }

            if (subConTarget != null) {
                root.add(subConTarget);
            }
        }
    }

    /**
     * Lays out every button in root coordinates from the centers of the two connection points,
     * using the buttons' preferred sizes. It also decides whether the sub buttons fit on the line.
     */
    private void refreshEditConstraint() {
        if(isConnectionCreated() && firstPainted) {
            // The centers of the two connection-point figures are the reference for all button
            // positions below.
            Point sourcePoint = getSource().getConnectionPoint().getBounds().getCenter();
            moveSourceFigure.translateToParent(sourcePoint);
            
            Point targetPoint = getTarget().getConnectionPoint().getBounds().getCenter();
            moveTargetFigure.translateToParent(targetPoint);
            
            // set constraint
            root.setConstraint(
                moveSourceFigure, 
                new Rectangle(
                    sourcePoint.x, 
                    sourcePoint.y - (moveSourceFigure.getPreferredSize().height/2),
                    moveSourceFigure.getPreferredSize().width, 
                    moveSourceFigure.getPreferredSize().height));                
                // The move-source button sits just right of the source point and the move-target
                // button just left of the target point, both vertically centered; for example, a
                // 16x16 button at source (100,50) gets bounds (100,42,16,16).
                root.setConstraint(
                    moveTargetFigure, 
                    new Rectangle(
                        targetPoint.x - moveTargetFigure.getPreferredSize().width, 
                        targetPoint.y - (moveTargetFigure.getPreferredSize().height/2),
                        moveTargetFigure.getPreferredSize().width, 
                        moveTargetFigure.getPreferredSize().height));
                
                // The larger and smaller y and x values give the midpoint where the delete button
                // is centered; source (100,50) and target (300,150) put its center at (200,100).
                int heighestConnectionPoint = sourcePoint.y > targetPoint.y ? sourcePoint.y : targetPoint.y;
                int otherConnectionPoint =  sourcePoint.y > targetPoint.y ? targetPoint.y : sourcePoint.y;
                int leftestConnectionPoint = sourcePoint.x < targetPoint.x ? sourcePoint.x : targetPoint.x;
                int rightestConnectionPoint = sourcePoint.x < targetPoint.x ? targetPoint.x : sourcePoint.x;
                
                root.setConstraint(
                        deleteFigure, 
                        new Rectangle(
                            rightestConnectionPoint - (rightestConnectionPoint-leftestConnectionPoint)/2 - deleteFigure.getPreferredSize().width/2, 
                            heighestConnectionPoint - (heighestConnectionPoint-otherConnectionPoint)/2 - deleteFigure.getPreferredSize().height/2,
                            deleteFigure.getPreferredSize().width, 
                            deleteFigure.getPreferredSize().height));
                
                // Sub buttons sit along the line at 3 × movePercent percent of the width and
                // height from each end. movePercent is half the move button's size as a percentage
                // of the larger extent, plus one.
                if(subConSource != null || subConTarget != null) {
                    int width = targetPoint.x > sourcePoint.x ? targetPoint.x - sourcePoint.x : sourcePoint.x - targetPoint.x;
                    int height = targetPoint.y > sourcePoint.y ? targetPoint.y - sourcePoint.y : sourcePoint.y - targetPoint.y;
                    int movePercent = 0;                    
                    
                    if(width > height) {
                        // The zero guards keep a line whose two ends coincide from dividing by
                        // zero.
                        movePercent = width == 0 ? 0 : (((moveSourceFigure.getPreferredSize().width/2) * 100) / width);    
                    }else{                        
                        movePercent = height == 0 ? 0 : (((moveSourceFigure.getPreferredSize().height/2) * 100) / height);
                    }
                    // With a 16x16 move button, source (100,50) and target (300,150): width 200 is
                    // greater than height 100, so movePercent = 8*100/200 = 4, and then 5 after
                    // this increment.
                    movePercent ++;                    
                    // These offsets are (3 × movePercent)% of each extent: 15*200/100 = 30 and
                    // 15*100/100 = 15 in the example.
                    int percent10w = width == 0 ? 0 : ((movePercent * 3)*width)/100;    
                    int percent10h = height == 0 ? 0 : ((movePercent * 3)*height)/100;
                    
                    // The offset is applied toward the target, giving a source button center of
                    // (130,65) in the example.
                    if(subConSource != null) {
                        // detect if x and y values are larger on source point
                        boolean wSrcLarger = sourcePoint.x > targetPoint.x;
                        boolean hSrcLarger = sourcePoint.y > targetPoint.y;
                        
                       root.setConstraint(
                               subConSource,
                               new Rectangle(
                                   (wSrcLarger ? sourcePoint.x - percent10w : sourcePoint.x + percent10w) - subConSource.getPreferredSize().width/2, 
                                   (hSrcLarger ? sourcePoint.y - percent10h : sourcePoint.y + percent10h) - subConSource.getPreferredSize().height/2,
                                   subConSource.getPreferredSize().width, 
                                   subConSource.getPreferredSize().height));
                    }
                    
                    // Mirrored toward the source, giving a target button center of (270,135) in
                    // the example.
                    if(subConTarget != null) {
                        root.setConstraint(
                                subConTarget,
                                new Rectangle(
                                    (sourcePoint.x > targetPoint.x ? targetPoint.x + percent10w : targetPoint.x - percent10w) - subConTarget.getPreferredSize().width/2, 
                                    (sourcePoint.y > targetPoint.y ? targetPoint.y + percent10h : targetPoint.y - percent10h) - subConTarget.getPreferredSize().height/2,
                                    subConTarget.getPreferredSize().width, 
                                    subConTarget.getPreferredSize().height));
                    }       
                    
                    // make sure buttons do not overlap
                    if((movePercent * 3) > 30) {
                        // Above 30% the line is short compared to the move buttons; a horizontal
                        // 80-pixel line gives movePercent 800/80 + 1 = 11, and 33 > 30 hides the
                        // sub buttons. The example's 15 keeps them shown.
                        subVisible = false;
                        // Whether they actually show still depends on the selection state kept in
                        // buttonsVisible.
                        setSubButtonsVisible(buttonsVisible);
                    }else{
                        subVisible = true;
                        setSubButtonsVisible(buttonsVisible);
                    }
                }
        }
    }

    /**
     * Buttons show only while selected and while the root's settings are in edit mode; the sub
     * buttons also need subVisible. deleteFigure and both move buttons must already exist, and
     * only createButtons creates them.
     */
    public void setButtonsVisible(boolean buttonsVisible) {
        this.buttonsVisible = buttonsVisible;
        deleteFigure.setVisible(buttonsVisible && root.getSettings().isEditMode());
        moveSourceFigure.setVisible(buttonsVisible && root.getSettings().isEditMode());
        moveTargetFigure.setVisible(buttonsVisible && root.getSettings().isEditMode());
        setSubButtonsVisible(buttonsVisible);
    }

    /**
     * subVisible starts false, so the sub buttons stay hidden until refreshEditConstraint has run
     * on a real, painted connection.
     */
    public void setSubButtonsVisible(boolean buttonsVisible) {
        if (subConSource != null) {
            subConSource.setVisible(buttonsVisible && root.getSettings().isEditMode() && subVisible);
        }
        if (subConTarget != null) {
            subConTarget.setVisible(buttonsVisible && root.getSettings().isEditMode() && subVisible);
        }
    }

    /**
     * Uses a white background.
     */
    private RoundedRectangle createButton(Bundle bundle, String name, String iconPath) {
        return createButton(bundle, name, iconPath, ColorConstants.white);
    }

    /**
     * Returns a rounded button holding one vertically centered icon and a tooltip. An icon path
     * ending in .gif is used as is; any other path gets .png appended, so "12x12/Move" loads
     * "12x12/Move.png".
     */
    private RoundedRectangle createButton(Bundle bundle, String name, String iconPath, final Color backgroundColor) {
        final RoundedRectangle rr = new RoundedRectangle();
        rr.setBackgroundColor(backgroundColor);
        rr.setToolTip(new Label(name));
        rr.setLayoutManager(new GridLayout(1, false));

        rr.addMouseMotionListener(new MouseMotionListener() {

            // Captured on the first mouse enter only and restored on each exit; the button turns
            // orange while hovered.
            private Color background;

            public void mouseMoved(MouseEvent me) {
            }

            public void mouseHover(MouseEvent me) {
            }

            public void mouseExited(MouseEvent me) {
                if (background != null) {
                    rr.setBackgroundColor(background);
                }
            }

            public void mouseEntered(MouseEvent me) {
                if (background == null) {
                    background = rr.getBackgroundColor();
                }

                rr.setBackgroundColor(ColorConstants.orange);
            }

            public void mouseDragged(MouseEvent me) {
            }
        });

        Image image = ImageCreator.createIcon(iconPath.endsWith(".gif") ? iconPath : iconPath + ".png");
        ImageFigure imageFigure = new ImageFigure(image);

        rr.add(imageFigure);
        rr.setConstraint(imageFigure, new GridData(GridData.VERTICAL_ALIGN_CENTER));
        return rr;
    }

    /**
     * Removes the buttons from the root under the same conditions addButtonsToRoot uses to add
     * them.
     */
    public void cleanUp() {
        if (isConnectionCreated() && firstPainted) {
            root.remove(deleteFigure);
            root.remove(moveSourceFigure);
            root.remove(moveTargetFigure);
            
            if (subConSource != null) {
                root.remove(subConSource);
            }

            if (subConTarget != null) {
                root.remove(subConTarget);
            }
        }
    }

    /**
     * Set the start point of this connection.
     * 
     * @param point
     *            absolute position of start point
     */
    public void setSourcePoint(Point point) {
        // XYAnchor fixes the end at a point instead of following a figure's bounds.
        setSourceAnchor(new XYAnchor(point));
    }

    /**
     * Set the end point of this connection.
     * 
     * @param point
     *            absolute position of end point
     */
    public void setTargetPoint(Point point) {
        setTargetAnchor(new XYAnchor(point));
    }

    /**
     * Set the source (start) of this connection. If you override this method to
     * perform any further actions, <em>don't forget to call it</em>!
     * 
     * @param source
     *            connection field to connect
     */
    public void setSource(AbstractConnectionField source) {
        // Only the field changes; the drawn anchor stays where it is until changeAnchor or an
        // anchor setter runs.
        this.source = source;
    }

    /**
     * @return connection field where connection starts to paint
     */
    public AbstractConnectionField getSource() {
        return source;
    }

    /**
     * Set the target (end) of this connection. If you override this method to
     * perform any further actions, <em>don't forget to call it</em>!
     * 
     * @param target
     *            connection field to connect
     */
    public void setTarget(AbstractConnectionField target) {
        this.target = target;
    }

    /**
     * @return connection field where connection ends to paint
     */
    public AbstractConnectionField getTarget() {
        return target;
    }

    /**
     * Select or unselect the connection. Notifies the root container on
     * selection and adjusts the line width and edit buttons.
     * 
     * @param selection
     *            <code>true</code> for select, <code>false</code> for
     *            unselect
     */
    public void setSelection(boolean selection) {
        // Buttons are removed, re-added and repositioned before the state changes, so they match
        // the current anchor points.
        cleanUp();
        addButtonsToRoot();
        refreshEditConstraint();
        
        selected = selection;
        
        if (selection) {
            setLineWidth(2);
        } else {
            setLineWidth(1);
        }
        
        repaint();

        // fire event
        if (selection && root != null) {
            // Only selecting is reported; unselecting sends no event.
            root.connectionSelectionChanged(this);
        }
        
        // Visibility is applied last, after refreshEditConstraint has updated subVisible.
        setButtonsVisible(selection);
    }

    /**
     * @return is connection selected
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns the same list as getConnections.
     */
    public List<FoxConnection> getConnection() {
        return cons;
    }

    /**
     * An end whose point is on is anchored at its own connection point. An end whose point is off
     * and that is a SubConnectionField moves to its parent field's point and grays the line. An
     * off end of any other kind keeps its current anchor and does not count against restoring the
     * color.
     */
    public void changeAnchor(boolean isSourcePointOn, boolean isTargetPointOn) {
        boolean bothAvailable = true;
        // update source
        if (isSourcePointOn) {
            setSourceAnchor(new ChopboxAnchor(source.getConnectionPoint()));
        } else {
            if (this.source instanceof SubConnectionField) {
                SubConnectionField scf = (SubConnectionField) this.source;
                setSourceAnchor(new ChopboxAnchor(scf.getParentField().getConnectionPoint()));
                bothAvailable = false;
            }
        }

        // update target
        if (isTargetPointOn) {
            setTargetAnchor(new ChopboxAnchor(target.getConnectionPoint()));
        } else {
            if (this.target instanceof SubConnectionField) {
                SubConnectionField scf = (SubConnectionField) this.target;
                setTargetAnchor(new ChopboxAnchor(scf.getParentField().getConnectionPoint()));
                bothAvailable = false;
            }
        }

        changeLineColor(bothAvailable);
    }

    private void changeLineColor(boolean subCorrectAvailable) {
        // lineColor becomes gray while grayed; the color before graying is kept and reapplied by a later call with true.
        if (subCorrectAvailable) {
            // Restoring falls back to the current lineColor when the line was never grayed.
            changeLineColor(grayedColor != null ? grayedColor : lineColor);
            grayedColor = null;
        } else {
            if (grayedColor == null) {
                grayedColor = lineColor;
            }
            changeLineColor(ColorConstants.gray);
        }
    }

    /**
     * Stores the status color, which shows only when no end has a sub-key. When both ends do, the
     * single filter color is used; when exactly one does, the foreground is cleared and paint
     * decides the color.
     */
    public void changeLineColor(Color newColor) {
        lineColor = newColor;

        if (!sourceSubExist && !targetSubExist) {
            setForegroundColor(lineColor);
        } else if (sourceSubExist && targetSubExist) {
            setForegroundColor(filterColorSingle);
        } else {
            setForegroundColor(null);
        }

        repaint();
    }

    /**
     * True if either end is a SubConnectionField.
     */
    public boolean isSubConnection() {
        if (this.source instanceof SubConnectionField || this.target instanceof SubConnectionField) {
            return true;
        }

        return false;
    }

    /**
     * A line counts as created once it has a connection, unless its only connection has a negative
     * id; with two or more connections the ids are not checked.
     */
    public boolean isConnectionCreated() {
        if (cons.size() < 1) {
            return false;
        }

        if (cons.size() == 1 && cons.get(0).getId() < 0) {
            return false;
        }

        return true;
    }

    /**
     * Draws with antialiasing and adds the buttons on the first paint. When exactly one end has a
     * sub-key, the line is drawn with a linear gradient from the source to the target point. The
     * sub-key end uses the filter color, black for several connections and blue for one; the other
     * end uses the status color. Every other case draws with the figure's foreground color.
     */
    @Override
    public void paint(Graphics graphics) {
        // setting antialiasing
        // for line
        graphics.setAntialias(SWT.ON);

        if (!firstPainted) {
            firstPainted = true;
            addButtonsToRoot();
        }

        // The inner test narrows this branch to the case where exactly one end has a sub-key.
        if (sourceSubExist || targetSubExist) {
            if (!sourceSubExist || !targetSubExist) {
                Point sourcePoint = getSource().getConnectionPoint().getBounds().getCenter();
                Point targetPoint = getTarget().getConnectionPoint().getBounds().getCenter();

                if (root.getSettings().getCurrentScale() != 1.0) {
                    // draw2d 3.2's ScaledGraphics takes no pattern: the sub-key end's colour at other zooms
                    graphics.setForegroundColor(cons.size() > 1 ? filterColorMulti : filterColorSingle);
                    super.paint(graphics);
                    return;
                }

                // setting gradient for line
                Pattern pattern = new Pattern(Display.getCurrent(), sourcePoint.x, sourcePoint.y, targetPoint.x, targetPoint.y,
                        sourceSubExist ? cons.size() > 1 ? filterColorMulti : filterColorSingle : lineColor,
                        targetSubExist ? cons.size() > 1 ? filterColorMulti : filterColorSingle : lineColor);
                // The pattern is cleared and disposed after drawing, so the SWT resource is
                // released and the next drawing does not inherit it.
                graphics.setForegroundPattern(pattern);
                super.paint(graphics);
                graphics.setForegroundPattern(null);
                pattern.dispose();
                return;
            }
        }

        super.paint(graphics);
    }

    public List<FoxConnection> getConnections() {
        return cons;
    }

    /**
     * Merges another connection into this line, keeps the worse status color, highlights the
     * buttons for newly gained sub-key ends and recomputes the foreground. A COLOR_WARNING line
     * that receives COLOR_ERROR turns red, while one that receives COLOR_CORRECT stays orange.
     */
    public void addFoxConnection(FoxConnection connection, Color lineColor, boolean sourceSubExist, boolean targetSubExist) {
        cons.add(connection);

        if (lineColor.equals(COLOR_ERROR) && !this.lineColor.equals(COLOR_ERROR)) {
            this.lineColor = lineColor;
        } else if (lineColor.equals(COLOR_WARNING) && this.lineColor.equals(COLOR_CORRECT)) {
            this.lineColor = lineColor;
        }

        // Highlights a button only the first time its end gains a sub-key; the button must exist,
        // so the line needs buttons from createButtons.
        if (!this.sourceSubExist && sourceSubExist) {
            subConSource.setBackgroundColor(filterBackGroundColor);
        }

        if (!this.targetSubExist && targetSubExist) {
            subConTarget.setBackgroundColor(filterBackGroundColor);
        }

        // The flags are combined with OR, so an end marked as having a sub-key never reverts.
        this.sourceSubExist = this.sourceSubExist || sourceSubExist;
        this.targetSubExist = this.targetSubExist || targetSubExist;

        boolean foregroundColorCreated = false;
        if (!this.sourceSubExist && !this.targetSubExist) {
            setForegroundColor(this.lineColor);

            foregroundColorCreated = true;
        }

        if (this.sourceSubExist && this.targetSubExist) {
            // Both sub-key ends use filterColorMulti here, whereas the constructor and
            // changeLineColor use filterColorSingle.
            setForegroundColor(filterColorMulti);
            foregroundColorCreated = true;
        }

        // With exactly one sub-key end the foreground is cleared, so the color paint sets for that
        // case applies.
        if (!foregroundColorCreated) {
            setForegroundColor(null);
        }

        repaint();
    }

    /**
     * @return the srcSubKey
     */
    public String getSrcSubKey() {
        return srcSubKey;
    }

    /**
     * @param srcSubKey
     *            the srcSubKey to set
     */
    public void setSrcSubKey(String srcSubKey) {
        this.srcSubKey = srcSubKey;
    }

    /**
     * @return the tgtSubKey
     */
    public String getTgtSubKey() {
        return tgtSubKey;
    }

    /**
     * @param tgtSubKey
     *            the tgtSubKey to set
     */
    public void setTgtSubKey(String tgtSubKey) {
        this.tgtSubKey = tgtSubKey;
    }
}
