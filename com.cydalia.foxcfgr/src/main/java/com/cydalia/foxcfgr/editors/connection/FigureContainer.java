/*
 * Shows Fox nodes as figures on a zoomable draw2d pane, draws the connections between their output
 * (status) and input (command) fields, and keeps the picture in step with a FoxService. Adding a
 * node figure builds a line for each in or out connection whose other node is already shown; a
 * connection whose field cannot be found gets a "?" warning and a line to it instead. Service
 * changes come in through changeConnection, changeDescs, changeValues, refreshNodes and
 * notifiyConfigLoaded. The user draws a new connection by clicking one field, which starts a live
 * line that follows the mouse, and then a field of the other direction, which sends an add
 * request. A type check through checkConnection and checkFilter sets each line's color and any
 * type warning.
 */
package com.cydalia.foxcfgr.editors.connection;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxEventDesc;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;
import com.cydalia.foxcfgr.models.AbstractModelObject;
import com.cydalia.foxcfgr.status.FoxStatusEntry;
import com.cydalia.i18n.Loc;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Registers itself as the selection listener of every node figure it adds, so selecting one figure
 * or line clears the selection of all others.
 */
public class FigureContainer extends ScalableFreeformLayeredPane implements IFigureSelectionChange
{
    /**
     * Node figures in the order they were added; lookups by node id scan this list and take the
     * first match.
     */
    private List<NodeFigure> figures = new LinkedList<NodeFigure>();
    /**
     * Each drawn connection line mapped to the checkConnection result it was built with;
     * refreshConnectionColors reads the result again to pick the non-random color.
     */
    private Map<ConnectionLine, Integer> connections = new HashMap<ConnectionLine, Integer>();
    /**
     * Lines drawn to warning figures for connections whose other end could not be shown.
     */
    private List<DeadConnectionLine> deadConnectionLines = new LinkedList<DeadConnectionLine>();
    /**
     * Warning figures currently added to the pane; removeWarning and removeAllWarnings work from
     * this list.
     */
    private List<WarningFigure> warnings = new LinkedList<WarningFigure>();
    /**
     * Connections the user just created in connectionPointClick. When the service reports them
     * back, createAutomaticConnections matches incoming connections against them to show a type
     * warning or open the filter dialog, and then replaces the list with an empty one.
     */
    private List<FoxConnection> createdFoxConnectionStorage = new LinkedList<FoxConnection>();
    /**
     * Set by the selection callbacks when something got selected; it stays set until
     * setCurrentSelectionToFalse.
     */
    private boolean currentSelectionChanged = false;
    /**
     * Line being drawn by the user, or null when none. Exactly one of its ends is a field; the
     * other follows the mouse.
     */
    private ConnectionLine liveConnectionLine;
    /**
     * Null until setCanvas is called; it is handed to every node and warning figure created here.
     */
    private FigureCanvas canvas;
    /**
     * Last mouse position; while a live line exists it is shifted 5 pixels toward the line's fixed
     * end.
     */
    private Point mousePoint = new Point(0, 0);
    /**
     * "?" warnings from createAutomaticConnections with the connection each was created for.
     */
    private Map<WarningFigure, FoxConnection> deadFieldWarnings = new HashMap<WarningFigure, FoxConnection>();
    /**
     * Palette filled on the first call to getRandomColor and reused afterwards.
     */
    private Color[] availableColors;

    private FoxService foxService;
    private ConnectionSettings settings;
    /**
     * At most one node waiting for its core to connect, with the position where it should appear;
     * null when nothing waits.
     */
    private WaitForMulticoreConnection waitForMultiCoreConnection = null;

    /**
     * The canvas is not set here, so setCanvas must run before figures are created that need it.
     */
    public FigureContainer(FoxService foxService, ConnectionSettings settings)
    {
        this.foxService = foxService;
        this.settings = settings;
    }

    /**
     * Adds the figure to the pane and to the list before building connections, so the loops in
     * createAutomaticConnections also see the new figure, and a connection from a node to itself
     * is found. Re-adding lines and warnings afterwards moves them to the end of the child list,
     * which draw2d paints last, so they stay above the new figure.
     */
    public void addNodeFigure(final NodeFigure figure)
    {
        add(figure);
        figure.addSelectionChangeListener(this);
        figures.add(figure);
        createAutomaticConnections(figure);
        refreshConnections();
        refreshWarnings();
    }

    public void setCanvas(FigureCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * Builds lines for every connection of the given node whose other node already has a figure.
     * Incoming connections are matched by source id and outgoing ones by target id. For each
     * match, it looks up both fields by their keys, checks the types, and either creates a new
     * line or adds the connection to an existing line with the same ends and keys. When a field is
     * missing, it adds a "?" warning and a dead line instead.
     */
    private void createAutomaticConnections(NodeFigure nodeFigure)
    {
        // incoming connections
        for (FoxConnection connection : nodeFigure.getFoxNode().getInConns())
        {
            // find 'source node figure'
            for (NodeFigure figure : figures)
            {
                // Each figure with the source id is handled; the new figure itself matches when
                // the connection starts and ends on the same node.
                if (figure.getFoxNode().getId().equals(connection.getSourceId()))
                {
                    boolean subKeySrc = false;
                    boolean subKeyTrt = false;
                    AbstractConnectionField sourceField;
                    // A non-null sub key only sets the flag passed to the line; the field is
                    // looked up by the out key in both cases.
                    if(connection.getSourceSubKey() != null)
                    {
                        subKeySrc = true;
                        sourceField = figure.getOutputField(connection.getSourceOutKey());
                    }
                    else
                    {
                        sourceField = figure.getOutputField(connection.getSourceOutKey());
                    }

                    AbstractConnectionField targetField;
                    if(connection.getTargetSubKey() != null)
                    {
                        subKeyTrt = true;
                        targetField = nodeFigure.getInputField(connection.getTargetInKey());
                    }
                    else
                    {
                        targetField = nodeFigure.getInputField(connection.getTargetInKey());
                    }

                    // Both fields exist, so a real line can be drawn; otherwise the else branch
                    // draws a dead line to a warning.
                    if (sourceField != null && targetField != null)
                    {
                        // create connection
                        int checkConnectionResult = checkConnection(sourceField, targetField, connection);
                        if (checkConnectionResult == ConnectionConstants.ERROR_sourceOrTargetNotFound)
                        {
                            continue;
                        }
                        // Several connections between the same two fields, differing only in sub
                        // keys, share one line.
                        ConnectionLine connectionLine = isConnectionAlreadyExist(connection);
                        if(connectionLine == null)
                        {
                            connectionLine = new ConnectionLine(sourceField, targetField, this,
                                    getCorrectLineColor(checkConnectionResult), connection, subKeySrc, subKeyTrt);
                            add(connectionLine);

                            // For a type mismatch, look for the user-created connection with the
                            // same keys and sub keys, so the warning appears only for a connection
                            // the user just drew and not for ones loaded from the service.
                            if ( !(checkConnectionResult == ConnectionConstants.MATCH) )
                            {
                                // The loop breaks right after removing from the list it iterates;
                                // continuing a for-each over a LinkedList after remove would throw
                                // ConcurrentModificationException.
                                for(FoxConnection con : createdFoxConnectionStorage)
                                {
                                    boolean sourceSubEqual = false;
                                    boolean targetSubEqual = false;
                                    // Null-safe comparison: a null sub key equals only another
                                    // null, otherwise equals() decides.
                                    if(con.getSourceSubKey() == null)
                                    {
                                        sourceSubEqual = (con.getSourceSubKey() == connection.getSourceSubKey()) ? true : false;
                                    }
                                    else
                                    {
                                        sourceSubEqual = (con.getSourceSubKey().equals(connection.getSourceSubKey())) ? true : false;
                                    }
                                    if(con.getTargetSubKey() == null)
                                    {
                                        targetSubEqual = (con.getTargetSubKey() == connection.getTargetSubKey()) ? true : false;
                                    }
                                    else
                                    {
                                        targetSubEqual = (con.getTargetSubKey().equals(connection.getTargetSubKey())) ? true : false;
                                    }

                                    if(sourceSubEqual && targetSubEqual)
                                    {
                                        if(con.getSourceOutKey().equals(connection.getSourceOutKey())
                                                && con.getTargetInKey().equals(connection.getTargetInKey()))
                                        {
                                            // Shows the warning with both data types at the target
                                            // field's connection point, not centered on it.
                                            addWarning(new WarningFigure(checkConnectionResult, canvas, this, null,
                                                    new Integer[] { getDataType(sourceField), getDataType(targetField) }, connection),
                                                    targetField.getConnectionPoint().getLocation(), false);

                                            createdFoxConnectionStorage.remove(con);
                                            break;
                                        }
                                    }
                                }
                            }

                            // Only new lines are recorded; a connection added to an existing line
                            // keeps the result stored for the line's first connection.
                            connections.put(connectionLine, checkConnectionResult);
                        }
                        else
                        {
                            // A second connection on an existing line; if the user just created
                            // it, the filter dialog opens so its sub keys can be set. The stored
                            // entry is not removed here and is dropped by the reset at the end of
                            // the method.
                            connectionLine.addFoxConnection(connection, getCorrectLineColor(checkConnectionResult), subKeySrc, subKeyTrt);

                            for(FoxConnection con : createdFoxConnectionStorage)
                            {
                                boolean sourceSubEqual = false;
                                boolean targetSubEqual = false;
                                if(con.getSourceSubKey() == null)
                                {
                                    sourceSubEqual = (con.getSourceSubKey() == connection.getSourceSubKey()) ? true : false;
                                }
                                else
                                {
                                    sourceSubEqual = (con.getSourceSubKey().equals(connection.getSourceSubKey())) ? true : false;
                                }
                                if(con.getTargetSubKey() == null)
                                {
                                    targetSubEqual = (con.getTargetSubKey() == connection.getTargetSubKey()) ? true : false;
                                }
                                else
                                {
                                    targetSubEqual = (con.getTargetSubKey().equals(connection.getTargetSubKey())) ? true : false;
                                }

                                if(sourceSubEqual && targetSubEqual)
                                {
                                    if(con.getSourceOutKey().equals(connection.getSourceOutKey())
                                            && con.getTargetInKey().equals(connection.getTargetInKey()))
                                    {
                                       openFilter(null, con);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // The info "?" marks a missing field. The warning is placed 20 pixels
                        // right of the source figure: for a figure at x 100 that is 150 wide, the
                        // warning goes at x 270, on the figure's top edge.
                        WarningFigure warningFigure = createDeadConnectionWarningFigure("?", connection);
                        Rectangle r = (Rectangle) getLayoutManager().getConstraint(figure);
                        getLayoutManager().setConstraint(warningFigure, new Rectangle(new Point(r.x + r.width + 20, r.y), warningFigure.getPreferredSize()));
                        // The dead line starts at the source field's connection point when that
                        // field exists, else at the source figure. This overload also adds the
                        // warning to the pane and the list, whatever showWarnings says.
                        createAndAddDeadConnectionLine(true, (sourceField != null) ? sourceField.getConnectionPoint() : figure, nodeFigure, warningFigure);
                    }
                }
            }
        }

        // outgoing connections
        for (FoxConnection connection : nodeFigure.getFoxNode().getOutConns())
        {
            // Same steps as the incoming pass, with the new figure as source and the matched
            // figure as target.
            for (NodeFigure figure : figures)
            {
                if (figure.getFoxNode().getId().equals(connection.getTargetId()))
                {
                    boolean subKeySrc = false;
                    boolean subKeyTrt = false;
                    AbstractConnectionField sourceField;
                    if(connection.getSourceSubKey() != null)
                    {
                        subKeySrc = true;
                        sourceField = nodeFigure.getOutputField(connection.getSourceOutKey());
                    }
                    else
                    {
                        sourceField = nodeFigure.getOutputField(connection.getSourceOutKey());
                    }

                    AbstractConnectionField targetField;
                    if(connection.getTargetSubKey() != null)
                    {
                        subKeyTrt = true;
                        targetField = figure.getInputField(connection.getTargetInKey());
                    }
                    else
                    {
                        targetField = figure.getInputField(connection.getTargetInKey());
                    }

                    if (sourceField != null && targetField != null)
                    {
                        // create connection
                        int checkConnectionResult = checkConnection(sourceField, targetField, connection);
                        if (checkConnectionResult == ConnectionConstants.ERROR_sourceOrTargetNotFound)
                        {
                            continue;
                        }
                        // An outgoing connection may already have been drawn when the target
                        // figure was added, so an existing line is reused rather than duplicated.
                        ConnectionLine connectionLine = isConnectionAlreadyExist(connection);
                        if(connectionLine == null)
                        {
                            connectionLine = new ConnectionLine(sourceField, targetField, this,
                                    getCorrectLineColor(checkConnectionResult), connection, subKeySrc, subKeyTrt);
                            add(connectionLine);

                            // Same lookup as in the incoming pass: only a connection the user just
                            // created gets a type warning, and it is taken out of the list.
                            if (!(checkConnectionResult == ConnectionConstants.MATCH))
                            {
                                for(FoxConnection con : createdFoxConnectionStorage)
                                {
                                    boolean sourceSubEqual = false;
                                    boolean targetSubEqual = false;
                                    if(con.getSourceSubKey() == null)
                                    {
                                        sourceSubEqual = (con.getSourceSubKey() == connection.getSourceSubKey()) ? true : false;
                                    }
                                    else
                                    {
                                        sourceSubEqual = (con.getSourceSubKey().equals(connection.getSourceSubKey())) ? true : false;
                                    }
                                    if(con.getTargetSubKey() == null)
                                    {
                                        targetSubEqual = (con.getTargetSubKey() == connection.getTargetSubKey()) ? true : false;
                                    }
                                    else
                                    {
                                        targetSubEqual = (con.getTargetSubKey().equals(connection.getTargetSubKey())) ? true : false;
                                    }

                                    if(sourceSubEqual && targetSubEqual)
                                    {
                                        if(con.getSourceOutKey().equals(connection.getSourceOutKey())
                                                && con.getTargetInKey().equals(connection.getTargetInKey()))
                                        {
                                            addWarning(new WarningFigure(checkConnectionResult, canvas, this, null,
                                                    new Integer[] { getDataType(sourceField), getDataType(targetField) }, connection),
                                                    targetField.getConnectionPoint().getLocation(), false);

                                            createdFoxConnectionStorage.remove(con);
                                            break;
                                        }
                                    }
                                }
                            }

                            connections.put(connectionLine, checkConnectionResult);
                        }
                        else
                        {
                            // Unlike the incoming pass, a matching user-created connection here
                            // opens the line's own editConnection rather than openFilter.
                            connectionLine.addFoxConnection(connection, getCorrectLineColor(checkConnectionResult), subKeySrc, subKeyTrt);

                            for(FoxConnection con : createdFoxConnectionStorage)
                            {
                                boolean sourceSubEqual = false;
                                boolean targetSubEqual = false;
                                if(con.getSourceSubKey() == null)
                                {
                                    sourceSubEqual = (con.getSourceSubKey() == connection.getSourceSubKey()) ? true : false;
                                }
                                else
                                {
                                    sourceSubEqual = (con.getSourceSubKey().equals(connection.getSourceSubKey())) ? true : false;
                                }
                                if(con.getTargetSubKey() == null)
                                {
                                    targetSubEqual = (con.getTargetSubKey() == connection.getTargetSubKey()) ? true : false;
                                }
                                else
                                {
                                    targetSubEqual = (con.getTargetSubKey().equals(connection.getTargetSubKey())) ? true : false;
                                }

                                if(sourceSubEqual && targetSubEqual)
                                {
                                    if(con.getSourceOutKey().equals(connection.getSourceOutKey())
                                            && con.getTargetInKey().equals(connection.getTargetInKey()))
                                    {
                                        connectionLine.editConnection(null);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // The warning is placed 20 pixels left of the target figure: a figure at x
                        // 400 with a 60 pixel wide warning puts the warning at x 320.
                        WarningFigure warningFigure = createDeadConnectionWarningFigure("?", connection);
                        Rectangle r = (Rectangle) getLayoutManager().getConstraint(figure);
                        getLayoutManager().setConstraint(warningFigure, new Rectangle(new Point(r.x - warningFigure.getPreferredSize().width - 20, r.y), warningFigure.getPreferredSize()));
                        createAndAddDeadConnectionLine(false, (targetField != null) ? targetField.getConnectionPoint() : figure, nodeFigure, warningFigure);
                    }
                }
            }
        }
        // Resets the stored user-created connections after both passes, so an entry matches at
        // most one call.
        createdFoxConnectionStorage = new LinkedList<FoxConnection>();
    }

    /**
     * Finds a drawn line whose first connection has the same source id, target id, out key and in
     * key; sub keys are not compared. Returns null when none matches. Every line in the map must
     * hold at least one connection, or get(0) throws.
     */
    private ConnectionLine isConnectionAlreadyExist(FoxConnection con)
    {
        for(ConnectionLine line : connections.keySet())
        {
            FoxConnection lineCon = line.getConnections().get(0);
            if(lineCon.getSourceId().equals(con.getSourceId()) && lineCon.getTargetId().equals(con.getTargetId()))
            {
                if(lineCon.getSourceOutKey().equals(con.getSourceOutKey()) && lineCon.getTargetInKey().equals(con.getTargetInKey()))
                {
                    return line;
                }
            }
        }

        return null;
    }

    /**
     * Adds figures for the target nodes of the source node's out connections, only for the given
     * out key or for all keys when key is null. Targets already shown are skipped. New figures are
     * laid out left to right from 20 pixels past the source's right edge, each 20 pixels after the
     * last: a source at x 100, 150 wide, puts the first at x 270 and, if that one is 120 wide, the
     * next at x 410.
     */
    public void createAutomaticOutputNodes(NodeFigure sourceNodeFigure, String key)
    {
        Rectangle r = (Rectangle) getLayoutManager().getConstraint(sourceNodeFigure);

        int currentX = r.x + 20 + r.width;
        for (FoxConnection connection : sourceNodeFigure.getFoxNode().getOutConns())
        {
            if (key == null || connection.getSourceOutKey().equals(key))
            {
                boolean nodeAlreadyExist = false;
                for (NodeFigure figure : figures)
                {
                    if (figure.getFoxNode().getId().equals(connection.getTargetId()))
                    {
                        nodeAlreadyExist = true;
                        break;
                    }
                }

                if (!nodeAlreadyExist)
                {
                    // A null node means the service has no node with this id, which leads to the
                    // warning branch.
                    FoxNode node = foxService.getFoxNodeById(connection.getTargetId());
                    // The target host is read as a core id; a null or non-numeric host leaves it
                    // at 0.
                    String strCoreId = connection.getTargetHost();
                    int coreId = 0;
                    if (strCoreId != null)
                    {
                        try
                        {
                            coreId = Integer.parseInt(strCoreId);
                        }
                        catch (NumberFormatException e)
                        {
                        }
                    }
                    if (node != null)
                    {
                        NodeFigure newNodeFigure = new NodeFigure(node, this, canvas, foxService);
                        // addNodeFigure runs before the position is set, so connections are built
                        // while the figure still has its default constraint.
                        addNodeFigure(newNodeFigure);

                        getLayoutManager().setConstraint(newNodeFigure, new Rectangle(new Point(currentX, r.y), newNodeFigure.getPreferredSize()));

                        currentX += (newNodeFigure.getPreferredSize().width + 20);
                    }
                    else
                    {
                        // With warnings switched off, a missing target adds nothing and does not
                        // advance the position.
                        if(settings.showWarnings())
                        {
                            WarningFigure warningFigure = null;
                            // For a known core that is not connected, a core-not-loaded warning is
                            // shown and the target is remembered with this position for
                            // notifiyConfigLoaded; a later such target replaces it. Otherwise a
                            // dead connection warning labelled with the source id is shown.
                            if (coreId > 0)
                            {
                                if (foxService.isCoreConnected(coreId))
                                {
                                    warningFigure = createDeadConnectionWarningFigure(connection.getSourceId(), connection);
                                }
                                else
                                {
                                    warningFigure = createCoreIsNotLoadedWarningFigure(connection.getSourceId(), coreId);

                                    WaitForMulticoreConnection w = new WaitForMulticoreConnection();
                                    w.setNodeId(connection.getTargetId());
                                    w.setX(currentX);
                                    w.setY(r.y);
                                    setWaitForMulticoreConnection(w);
                                }
                            }
                            else
                            {
                                warningFigure = createDeadConnectionWarningFigure(connection.getSourceId(), connection);
                            }

                            // The three-argument dead line overload does not add the warning, so
                            // it is added here.
                            add(warningFigure);
                            warnings.add(warningFigure);

                            getLayoutManager().setConstraint(warningFigure,
                                new Rectangle(new Point(currentX, r.y), warningFigure.getPreferredSize()));

                            // The source field is looked up by the connection's out key and must
                            // exist, or getConnectionPoint is called on null.
                            createAndAddDeadConnectionLine(false, sourceNodeFigure.getOutputField(connection.getSourceOutKey()).getConnectionPoint(),
                                    warningFigure);

                            currentX += (warningFigure.getPreferredSize().width + 20);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirror of createAutomaticOutputNodes for in connections, filtered by in key and laid out
     * right to left. currentX is the right edge of the next figure: a target at x 500 gives 480,
     * so a 120 wide figure goes at x 360 and currentX becomes 340.
     */
    public void createAutomaticInputNodes(NodeFigure targetNodeFigure, String key)
    {
        Rectangle r = (Rectangle) getLayoutManager().getConstraint(targetNodeFigure);
        int currentX = r.x - 20;
        for (FoxConnection connection : targetNodeFigure.getFoxNode().getInConns())
        {
            if (key == null || connection.getTargetInKey().equals(key))
            {
                boolean nodeAlreadyExist = false;
                for (NodeFigure figure : figures)
                {
                    if (figure.getFoxNode().getId().equals(connection.getSourceId()))
                    {
                        nodeAlreadyExist = true;
                        break;
                    }
                }

                if (!nodeAlreadyExist)
                {
                    FoxNode node = foxService.getFoxNodeById(connection.getSourceId());
                    // coreId is 0 and is not changed before the test below, so the final else
                    // branch, a dead connection warning, is the one taken.
                    int coreId = 0;
                    if (node != null)
                    {
                        NodeFigure newNodeFigure = new NodeFigure(node, this, canvas, foxService);
                        addNodeFigure(newNodeFigure);

                        getLayoutManager().setConstraint(newNodeFigure, new Rectangle(new Point(currentX - newNodeFigure.getPreferredSize().width, r.y), newNodeFigure.getPreferredSize()));

                        currentX = currentX - newNodeFigure.getPreferredSize().width - 20;
                    }
                    else
                    {
                        if(settings.showWarnings())
                        {
                            WarningFigure warningFigure = null;
                            if (coreId > 0)
                            {
                                if (foxService.isCoreConnected(coreId))
                                {
                                    warningFigure = createDeadConnectionWarningFigure(connection.getSourceId(), connection);
                                }
                                else
                                {
                                    warningFigure = createCoreIsNotLoadedWarningFigure(connection.getSourceId(), coreId);
                                }
                            }
                            else
                            {
                                warningFigure = createDeadConnectionWarningFigure(connection.getSourceId(), connection);
                            }

                            add(warningFigure);
                            warnings.add(warningFigure);

                            getLayoutManager().setConstraint(warningFigure,
                                new Rectangle(new Point(currentX - warningFigure.getPreferredSize().width, r.y), warningFigure.getPreferredSize()));

                            // The target's input field is looked up by the connection's in key and
                            // must exist for getConnectionPoint to work.
                            createAndAddDeadConnectionLine(true,
                                        targetNodeFigure.getInputField(connection.getTargetInKey()).getConnectionPoint(), warningFigure);

                            currentX = currentX - warningFigure.getPreferredSize().width - 20;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a dead line tied to a node figure and this container, and adds both the line and the
     * warning to the pane and their lists.
     */
    private void createAndAddDeadConnectionLine(boolean isInput, IFigure source, NodeFigure nodeFigure, WarningFigure warningFigure)
    {
        DeadConnectionLine deadConLine = new DeadConnectionLine(isInput, source, warningFigure, nodeFigure, this);
        deadConnectionLines.add(deadConLine);
        add(deadConLine);

        add(warningFigure);
        warnings.add(warningFigure);
    }

    /**
     * Builds a dead line without a node figure and adds only the line; the caller adds the
     * warning.
     */
    private void createAndAddDeadConnectionLine(boolean isInput, IFigure source, WarningFigure warningFigure)
    {
        DeadConnectionLine deadConLine = new DeadConnectionLine(isInput, source, warningFigure);
        deadConnectionLines.add(deadConLine);
        add(deadConLine);
    }

    /**
     * The info must be a String: it is cast, then joined with the out key and in key by ";" as the
     * warning text. The first WarningFigure argument is false only for "?", and only "?" warnings
     * are kept in deadFieldWarnings so changeConnection can clear them. The action button sends a
     * delete for the connection and then removes the warning and its dead lines; the OK button
     * only removes them.
     */
    private WarningFigure createDeadConnectionWarningFigure(Object info, final FoxConnection connection)
    {
        String infoString = ((String) info) + ";" + connection.getSourceOutKey() + ";" + connection.getTargetInKey();
        final WarningFigure warning = new WarningFigure(!((String) info).equals("?"), ConnectionConstants.ERROR_deadConnection, canvas, this,
                "delete", infoString, null);
        if (((String) info).equals("?"))
        {
            deadFieldWarnings.put(warning, connection);
        }
        warning.setActionButtonActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                foxService.sendDeleteConnections(connection);
                removeWarning(warning);
                refreshConnectionLineByWarningFigure(warning);
            }
        });
        warning.setOkButtonActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                refreshConnectionLineByWarningFigure(warning);
                removeWarning(warning);
            }
        });

        return warning;
    }

    /**
     * Warning for a connection whose target lives on a core that is not connected. Its action
     * button logs into that core before removing the warning and its dead lines; the OK button
     * only removes them.
     */
    private WarningFigure createCoreIsNotLoadedWarningFigure(Object info, final int coreId)
    {
        final WarningFigure warning = new WarningFigure(ConnectionConstants.ERROR_coreIsNotLoaded, canvas, this,
                Loc.get("connect_core"), info, null);
        warning.setActionButtonActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                foxService.multiCoreLogin(coreId);
                refreshConnectionLineByWarningFigure(warning);
                removeWarning(warning);
            }
        });
        warning.setOkButtonActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                refreshConnectionLineByWarningFigure(warning);
                removeWarning(warning);
            }
        });

        return warning;
    }

    /**
     * Clears the figure's values first, then takes it off the pane and out of the list before its
     * lines are removed, and finally removes its delete and rename figures and calls its clean.
     */
    public void removeNodeFigure(NodeFigure figure)
    {
        figure.removeAllValues();

        remove(figure);
        figures.remove(figure);

        removeConnectionLinesByNodeFigure(figure);

        remove(figure.getDeleteFigure());
        remove(figure.getRenameFigure());
        figure.clean();
    }

    /**
     * Collects the lines first and removes them afterwards, because removeConnectionLine changes
     * the map's key set, which a for-each over it would not allow. A line goes if either end's
     * field belongs to the figure.
     */
    public void removeConnectionLinesByNodeFigure(NodeFigure figure)
    {
        List<ConnectionLine> removeConnectionLines = new LinkedList<ConnectionLine>();
        for (ConnectionLine con : connections.keySet())
        {
            if (con.getSource().getParentFigure().equals(figure)
                    || con.getTarget().getParentFigure().equals(figure))
            {
                removeConnectionLines.add(con);
            }
        }
        for(ConnectionLine con : removeConnectionLines)
        {
            removeConnectionLine(con);
        }
        
        // Re-adding the remaining lines and warnings keeps them painted above the node figures.
        refreshConnections();
        refreshWarnings();
    }

    /**
     * The pane removal runs only when the line is still a child; the map entry and cleanUp happen
     * in every case.
     */
    public void removeConnectionLine(ConnectionLine connectionLine)
    {
        if (getChildren().indexOf(connectionLine) > -1)
        {
            remove(connectionLine);
        }

        connections.remove(connectionLine);
        connectionLine.cleanUp();
    }

    /**
     * Deselects every other node figure and every line. The flag is set only for a real selection,
     * not for a null figure.
     */
    @Override
    public void nodeSelectionChanged(NodeFigure figure)
    {
        currentSelectionChanged = figure != null;

        for (NodeFigure nodeFigure : figures)
        {
            if (nodeFigure != figure)
            {
                nodeFigure.setSelection(false);
            }
        }
        for (ConnectionLine connectionLine : connections.keySet())
        {
            connectionLine.setSelection(false);
        }
    }

    /**
     * Deselects every other line and every node figure, the reverse of nodeSelectionChanged.
     */
    @Override
    public void connectionSelectionChanged(ConnectionLine line)
    {
        currentSelectionChanged = line != null;

        for (ConnectionLine connectionLine : connections.keySet())
        {
            if (connectionLine != line)
            {
                connectionLine.setSelection(false);
            }
        }

        for (NodeFigure nodeFigure : figures)
        {
            nodeFigure.setSelection(false);
        }
    }

    /**
     * First selected figure in list order, or null when none is selected.
     */
    public NodeFigure getSelectedFigure()
    {
        for (NodeFigure nodeFigure : figures)
        {
            if (nodeFigure.isSelected())
            {
                return nodeFigure;
            }
        }

        return null;
    }

    /**
     * Returns the internal list itself, so a change by a caller changes the container's list.
     */
    public List<NodeFigure> getNodeFigures()
    {
        return figures;
    }

    /**
     * Rebuilds the first figure whose node equals the given one: resizes its field areas, drops
     * its lines and any "?" warnings involving the node, then draws its connections again from the
     * node's current lists.
     */
    public void changeConnection(FoxNode node)
    {
        for(NodeFigure nodeFigure : figures)
        {
            if(node.equals(nodeFigure.getFoxNode()))
            {
                nodeFigure.refreshInputSize();
                nodeFigure.refreshOutputSize();

                removeConnectionLinesByNodeFigure(nodeFigure);
                removeDeadFieldWarnings(node);
                createAutomaticConnections(nodeFigure);

                break;
            }
        }
    }

    /**
     * Iterates a copy of the key set so entries can be removed from the map inside the loop. A
     * warning that a button already removed is no longer in the list, so removeWarning is skipped
     * for it.
     */
    private void removeDeadFieldWarnings(FoxNode node)
    {
        for (WarningFigure wf : new LinkedList<WarningFigure>(deadFieldWarnings.keySet()))
        {
            FoxConnection c = deadFieldWarnings.get(wf);
            if (node.getId().equals(c.getSourceId()) || node.getId().equals(c.getTargetId()))
            {
                deadFieldWarnings.remove(wf);
                refreshConnectionLineByWarningFigure(wf);
                if (warnings.contains(wf))
                {
                    removeWarning(wf);
                }
            }
        }
    }

    /**
     * Replaces the first figure of the given node with a new one at the old top-left corner, sized
     * to its new preferred size, and selects it. The break is needed: removeNodeFigure and
     * addNodeFigure change the list being iterated, and the next step would throw
     * ConcurrentModificationException.
     */
    public void changeDescs(FoxNode node)
    {
        if (node != null)
        {
            for (NodeFigure nodeFigure : figures)
            {
                if (node.equals(nodeFigure.getFoxNode()))
                {
                    Rectangle oldRectangle = (Rectangle) getLayoutManager().getConstraint(nodeFigure);

                    removeNodeFigure(nodeFigure);

                    NodeFigure newNodeFigure = new NodeFigure(node, this, canvas, foxService);
                    addNodeFigure(newNodeFigure);

                    getLayoutManager().setConstraint(newNodeFigure,
                            new Rectangle(oldRectangle.getLocation(), newNodeFigure.getPreferredSize()));

                    newNodeFigure.setSelection(true);

                    break;
                }
            }
        }
    }

    /**
     * Refreshes values only on the first figure whose node equals the given one; a null node does
     * nothing.
     */
    public void changeValues(FoxNode node)
    {
        if (node != null)
        {
            for (NodeFigure nodeFigure : figures)
            {
                if (node.equals(nodeFigure.getFoxNode()))
                {
                    nodeFigure.refreshValues(true);

                    break;
                }
            }
        }
    }

    /**
     * Applies the current show-values setting to every figure.
     */
    public void changeAllValues()
    {
        for(NodeFigure nodeFigure : figures)
        {
            nodeFigure.setValuesVisible(settings.showValues());
        }
    }

    /**
     * First selected line in the map's iteration order, or null when none is selected.
     */
    public ConnectionLine getSelectedConnectionline()
    {
        for (ConnectionLine connectionLine : connections.keySet())
        {
            if (connectionLine.isSelected())
            {
                return connectionLine;
            }
        }

        return null;
    }

    public boolean isCurrentSelectionChanged()
    {
        return currentSelectionChanged;
    }

    public void setCurrentSelectionToFalse()
    {
        currentSelectionChanged = false;
    }

    /**
     * With colorful connections each line gets a random palette color; otherwise each gets the
     * color for the check result stored in the map.
     */
    public void refreshConnectionColors()
    {
        if(settings.isColorfulConnections())
        {
            for(ConnectionLine line : connections.keySet())
            {
                line.setForegroundColor(getRandomColor());
                repaint();
            }
        }
        else
        {
            for(ConnectionLine line : connections.keySet())
            {
                line.changeLineColor(getCorrectLineColor(connections.get(line)));
                repaint();
            }
        }
    }

    /**
     * Removing and adding each line moves it to the end of the pane's child list, so lines and
     * then dead lines are painted over everything added before.
     */
    public void refreshConnections()
    {
        for (ConnectionLine conLine : connections.keySet())
        {
            remove(conLine);
            add(conLine);
        }

        for (DeadConnectionLine dLine : deadConnectionLines)
        {
            remove(dLine);
            add(dLine);
        }
    }

    /**
     * Moves every warning to the end of the child list so warnings are painted over node figures
     * and lines.
     */
    public void refreshWarnings()
    {
        for (WarningFigure wf : warnings)
        {
            remove(wf);
            add(wf);
        }
    }

    /**
     * A selected figure takes priority; a selected line is only updated when no figure is
     * selected.
     */
    public void changeEditMode()
    {
        if (getSelectedFigure() != null)
        {
            getSelectedFigure().setEditComponentsVisible(settings.isEditMode());
        }
        else if(getSelectedConnectionline() != null)
        {
            getSelectedConnectionline().setButtonsVisible(settings.isEditMode());
        }

    }

    /**
     * Deletes the line's connections on the service, then starts a live line fixed at the old
     * target field and carrying the same connections, with its source end at the mouse.
     */
    public void moveSourceConPoint(ConnectionLine line)
    {
        delConnection(line.getConnections());
        liveConnectionLine = new ConnectionLine(line.getTarget(), false, line.getConnections());
        add(liveConnectionLine);
        liveConnectionLine.setSourcePoint(mousePoint);
    }

    /**
     * Same as moveSourceConPoint, but the live line keeps the old source field and the target end
     * follows the mouse.
     */
    public void moveTargetConPoint(ConnectionLine line)
    {
        delConnection(line.getConnections());
        liveConnectionLine = new ConnectionLine(line.getSource(), true, line.getConnections());
        add(liveConnectionLine);
        liveConnectionLine.setTargetPoint(mousePoint);
    }

    /**
     * Removes every dead line that points to the given warning; lines are collected first and
     * removed afterwards because the list cannot change during its own for-each.
     */
    public void refreshConnectionLineByWarningFigure(WarningFigure deletedFigure)
    {
        List<DeadConnectionLine> deleteDeadConLines = new LinkedList<DeadConnectionLine>();
        for (DeadConnectionLine dLine : deadConnectionLines)
        {
            if (dLine.getWarningFigure().equals(deletedFigure))
            {
                deleteDeadConLines.add(dLine);
            }
        }
        for (DeadConnectionLine dLine : deleteDeadConLines)
        {
            remove(dLine);
            deadConnectionLines.remove(dLine);
        }
    }

    /**
     * A name change is handled by rebuilding the node's figure.
     */
    public void refreshNodeName(FoxNode node)
    {
        changeDescs(node);
    }

    /**
     * Removes figures whose node is null, has the deleted id, or is reported by the service as a
     * child of the deleted node. They are collected first because removeNodeFigure changes the
     * list.
     */
    public void refreshNodes(String deletedNodeId)
    {
        List<NodeFigure> figuresToRemove = new LinkedList<NodeFigure>();
        for (NodeFigure figure : figures)
        {
            FoxNode node = figure.getFoxNode();
            if (node == null)
            {
                figuresToRemove.add(figure);
                continue;
            }
            if (node.getId().equals(deletedNodeId)  || foxService.isChildOfDeletedNode(deletedNodeId, node))
            {
                figuresToRemove.add(figure);
            }
        }
        for (NodeFigure deleteFigure : figuresToRemove)
        {
            removeNodeFigure(deleteFigure);
        }
    }

    /**
     * Returns a random color from a twelve-color palette that is created on the first call on the
     * current display. Math.random is below 1, so the index is always 0 to 11.
     */
    private Color getRandomColor()
    {
        if (availableColors != null)
        {
            return availableColors[(int)(Math.random() * availableColors.length)];
        }
        availableColors = new Color[12];
        availableColors[0] = new Color(Display.getCurrent(), 255, 201, 14);
        availableColors[1] = new Color(Display.getCurrent(), 138, 177, 20);
        availableColors[2] = new Color(Display.getCurrent(), 31, 138, 28);
        availableColors[3] = new Color(Display.getCurrent(), 0, 162, 232);
        availableColors[4] = new Color(Display.getCurrent(), 36, 12, 252);
        availableColors[5] = new Color(Display.getCurrent(), 163, 73, 164);
        availableColors[6] = new Color(Display.getCurrent(), 255, 127, 39);
        availableColors[7] = new Color(Display.getCurrent(), 237, 28, 36);
        availableColors[8] = new Color(Display.getCurrent(), 136, 0, 21);
        availableColors[9] = new Color(Display.getCurrent(), 132, 82, 55);
        availableColors[10] = new Color(Display.getCurrent(), 16, 64, 75);
        availableColors[11] = new Color(Display.getCurrent(), 211, 216, 24);

        return availableColors[(int)(Math.random() * availableColors.length)];
    }

    /**
     * While a line is being drawn, moves its free end to the mouse, pulled 5 pixels back toward
     * the fixed end: with the fixed end at x 100 and the mouse at x 300, the end goes to x 295.
     * newPoint is the same object as p, so the caller's point is changed as well.
     */
    public void changeMouseCoordinate(Point p)
    {
        if (liveConnectionLine != null)
        {
            Point newPoint = p;
            // The fixed end is whichever field is not null: the target when there is no source,
            // else the source.
            Point referencePoint = (liveConnectionLine.getSource() == null) ?
                    liveConnectionLine.getTargetAnchor().getReferencePoint() :
                    liveConnectionLine.getSourceAnchor().getReferencePoint();
            if(referencePoint.x < p.x)
            {
                newPoint.x = p.x - 5;
            }
            else
            {
                newPoint.x = p.x + 5;
            }

            if(liveConnectionLine.getTarget() == null)
            {
                liveConnectionLine.setTargetPoint(newPoint);
            }
            else
            {
                liveConnectionLine.setSourcePoint(newPoint);
            }

            mousePoint = newPoint;
        }
        else
        {
            mousePoint = p;
        }
    }

    /**
     * Fills the free end with the hovered field; when the two fields have opposite directions, the
     * line takes the color of a type check done without a connection.
     */
    public void connectionPointEnter(ConnectionField connectionField)
    {
        if (liveConnectionLine != null)
        {
            if (checkInputToOutput((liveConnectionLine.getSource() == null) ?
                connectionField : liveConnectionLine.getSource(),
                (liveConnectionLine.getTarget() == null) ? connectionField : liveConnectionLine.getTarget())
                == 0)
            {
                liveConnectionLine.setForegroundColor(getCorrectLineColor(checkConnection(
                        (liveConnectionLine.getSource() == null) ? connectionField : liveConnectionLine.getSource(),
                        (liveConnectionLine.getTarget() == null) ? connectionField : liveConnectionLine.getTarget(), null)));
            }
        }
    }

    /**
     * Leaving a field always turns the live line black.
     */
    public void connectionPointExit(ConnectionField connectionField)
    {
        if (liveConnectionLine != null)
        {
            liveConnectionLine.setForegroundColor(ColorConstants.black);
        }
    }

    /**
     * Without a live line, a click on an output field starts a line from it toward the mouse, and
     * a click on an input field starts one ending at it. With a live line, a click on a field of
     * the other direction completes it; a click on a field of the same direction is ignored and
     * the line stays.
     */
    public void connectionPointClick(ConnectionField connectionField)
    {
        if (liveConnectionLine == null)
        {
            if (!connectionField.isInput())
            {
                liveConnectionLine = new ConnectionLine(connectionField, true);
                liveConnectionLine.setTargetPoint(mousePoint);
                add(liveConnectionLine);
            }
            else
            {
                liveConnectionLine = new ConnectionLine(connectionField, false);
                liveConnectionLine.setSourcePoint(mousePoint);
                add(liveConnectionLine);
            }
        }
        else
        {
            if (checkInputToOutput((liveConnectionLine.getSource() == null) ?
                    connectionField : liveConnectionLine.getSource(),
                    (liveConnectionLine.getTarget() == null) ? connectionField : liveConnectionLine.getTarget())
                    == 0)
            {
                // create connection

                liveConnectionLine.isConnectionCreated();
                // The clicked field takes the place of whichever end is free.
                AbstractConnectionField sourceField = (liveConnectionLine.getSource() == null) ?
                        connectionField : liveConnectionLine.getSource();
                AbstractConnectionField targetField = (liveConnectionLine.getTarget() == null) ?
                        connectionField : liveConnectionLine.getTarget();

                AbstractModelObject src = sourceField.getFoxEntry();
                AbstractModelObject tgt = targetField.getFoxEntry();

                // status to command
                if (src instanceof FoxStatusEntry && tgt instanceof FoxCmdEntry)
                {
                    FoxStatusEntry out = (FoxStatusEntry) src;
                    FoxCmdEntry in = (FoxCmdEntry) tgt;

                    String srcId = sourceField.getParentFigure().getFoxNode().getId();
                    String tgtId = targetField.getParentFigure().getFoxNode().getId();
                    String outKey = out.getKey();
                    String inKey = in.getKey();

                    // New connections are sent without sub keys or hosts; those are set later
                    // through the filter dialog.
                    String sourceSubKey = null;
                    String targetSubKey = null;
                    String sourceHost = null;
                    String targetHost = null;

                    FoxConnection con = new FoxConnection();
                    con.setSourceId(srcId);
                    con.setTargetId(tgtId);
                    con.setSourceOutKey(outKey);
                    con.setTargetInKey(inKey);

                    // Stored so that when the service reports the new connection,
                    // createAutomaticConnections can show a type warning or open the filter for
                    // it.
                    createdFoxConnectionStorage.add(con);

                    foxService.sendAddConnection(srcId, outKey, sourceSubKey, sourceHost,
                        tgtId, inKey, targetSubKey, targetHost);
                }

                // Reached for any pair of opposite directions, even when no connection was sent
                // because the entries are not status and command.
                removeLiveConnectionLine();
            }
        }
    }

    /**
     * Expands the graph from one field: a status field shows the nodes its key feeds, a command
     * field shows the nodes that feed its key.
     */
    public void connectionPointLeftClick(ConnectionField connectionField)
    {
        if (connectionField.getFoxEntry() instanceof FoxStatusEntry)
        {
            FoxStatusEntry fse = (FoxStatusEntry) connectionField.getFoxEntry();
            createAutomaticOutputNodes(connectionField.getParentFigure(), fse.getKey());
        }
        else if (connectionField.getFoxEntry() instanceof FoxCmdEntry)
        {
            FoxCmdEntry fce = (FoxCmdEntry) connectionField.getFoxEntry();
            createAutomaticInputNodes(connectionField.getParentFigure(), fce.getKey());
        }
    }

    /**
     * A null list does nothing; otherwise all connections go in one delete request.
     */
    public void delConnection(List<FoxConnection> toDelete)
    {
        if (toDelete != null)
        {
            foxService.sendDeleteConnections(toDelete.toArray(new FoxConnection[] {}));
        }
    }

    /**
     * Opens the sub-connection dialog for one connection. On OK the original connection is deleted
     * and one new connection is added for each pair of source and target sub keys, paired by
     * index, so the target list must be at least as long as the source list.
     */
    public void openFilter(final WarningFigure figure, final FoxConnection con)
    {
        FoxNode sourceNode = foxService.getFoxNodeById(con.getSourceId());
        FoxNode targetNode = foxService.getFoxNodeById(con.getTargetId());
        FoxEventDesc sourceDesc = foxService.getOutDesc(sourceNode, con.getSourceOutKey());
        FoxEventDesc targetDesc = foxService.getInDesc(targetNode, con.getTargetInKey());

        List<FoxConnection> cons = new LinkedList<FoxConnection>();
        cons.add(con);

        SubConnectionDlg dlg = new SubConnectionDlg(Display.getCurrent().getActiveShell(),
            foxService, cons, true, null, sourceNode, targetNode, sourceDesc, targetDesc);
        if (dlg.open() == Window.OK)
        {
            foxService.sendDeleteConnections(con);

            List<String> newSourceSubKeys = dlg.getNewSourceSubKeys();
            List<String> newTargetSubKeys = dlg.getNewTargetSubKeys();
            for(int i = 0; i < newSourceSubKeys.size(); i++)
            {
                updateSubKeys(sourceNode, targetNode, con, newSourceSubKeys.get(i), newTargetSubKeys.get(i));
            }
            // the filter may be opened without a warning figure
            if (figure != null)
            {
                removeWarning(figure);
            }
        }
    }

    /**
     * Re-sends the connection with new sub keys, keeping its keys and hosts.
     */
    public void updateSubKeys(FoxNode sourceNode, FoxNode targetNode, FoxConnection connection, String sourceSubKey, String targetSubKey)
    {
        foxService.sendAddConnection(sourceNode.getId(), connection.getSourceOutKey(), sourceSubKey, connection.getSourceHost(),
            targetNode.getId(), connection.getTargetInKey(), targetSubKey, connection.getTargetHost());
    }

    /**
     * liveConnectionLine must not be null here. Its connections are deleted on the service when it
     * reports them as created, and the field is cleared in every case.
     */
    public void removeLiveConnectionLine()
    {
        remove(liveConnectionLine);
        if (liveConnectionLine.isConnectionCreated())
        {
            delConnection(liveConnectionLine.getConnections());
        }
        liveConnectionLine = null;
    }

    public ConnectionLine getLiveConnection()
    {
        return liveConnectionLine;
    }

    /**
     * Colorful mode ignores the check result and picks a random color; otherwise MATCH gives the
     * correct color, the not-same-type warning gives the warning color, and every other result the
     * error color.
     */
    private Color getCorrectLineColor(int checkConnectionResult)
    {
        if(settings.isColorfulConnections())
        {
            return getRandomColor();
        }
        else
        {
            if (checkConnectionResult == ConnectionConstants.MATCH)
            {
                return ConnectionLine.COLOR_CORRECT;
            }
            else if (checkConnectionResult == ConnectionConstants.WARNING_inputAndOutputNotSameType)
            {
                return ConnectionLine.COLOR_WARNING;
            }
            else
            {
                return ConnectionLine.COLOR_ERROR;
            }
        }
    }

    /**
     * Checks in order: a missing field, two fields of the same direction, a connection with a
     * target sub key (accepted as MATCH without a type check), and finally the data types through
     * checkFilter. con may be null, as for the live line, which always goes to the type check.
     */
    private int checkConnection(AbstractConnectionField source, AbstractConnectionField target, FoxConnection con)
    {
        if (source == null || target == null)
        {
            return ConnectionConstants.ERROR_sourceOrTargetNotFound;
        }
        if (source.isInput() == target.isInput())
        {
            return ConnectionConstants.ERROR_inputToOutput;
        }
        else
        {
            if(con != null)
            {
                if(con.getTargetSubKey() != null)
                {
                    return ConnectionConstants.MATCH;
                }
            }

            // check data types
            int sourceType = getDataType(source);
            int targetType = getDataType(target);

            // check the filters
            return checkFilter(sourceType, targetType);
        }
    }

    /**
     * Returns -1 for a null field. An input field must hold a FoxCmdEntry and an output field a
     * FoxStatusEntry, or the cast throws ClassCastException.
     */
    private int getDataType(AbstractConnectionField acf)
    {
        int sourceType = -1;
        if (acf != null)
        {
            if (acf.isInput())
            {
                FoxCmdEntry cmdEntry = (FoxCmdEntry) acf.getFoxEntry();
                sourceType = cmdEntry.getType();
            }
            else
            {
                FoxStatusEntry statusEntry = (FoxStatusEntry) acf.getFoxEntry();
                sourceType = statusEntry.getType();
            }
        }
        return sourceType;
    }

    /**
     * Equal types always match. Otherwise it searches a table, built anew on each call, of entries
     * holding a result, a source type and the target types allowed for it. The first loop only
     * uses the entry whose source type is -1, which applies to any source; the second uses entries
     * with the exact source type. Source 2 to target 7 skips the first entry and hits the source 2
     * entry, returning 1; any source to target 4 returns 0 from the first entry; source 5 to
     * target 3 finds nothing and returns the not-connectable error.
     */
    private int checkFilter(int sourceType, int targetType)
    {
        // generic
        if (sourceType == targetType)
        {
            return ConnectionConstants.MATCH;
        }

        List<ConnectionFilterData> connectionFilterDatas = new LinkedList<ConnectionFilterData>();
        // Despite its name, this local is the source-type value -1 that marks the entry for any
        // source.
        int targetOptions = -1;

        connectionFilterDatas.add(new ConnectionFilterData(0, targetOptions,
                new Integer[]{ 4, 0 }));

        connectionFilterDatas.add(new ConnectionFilterData(1,
                2, new Integer[]{ 7, 8, 3, 6 }));

        connectionFilterDatas.add(new ConnectionFilterData(1,
                7, new Integer[]{ 2, 8, 3, 6 }));

        connectionFilterDatas.add(new ConnectionFilterData(1,
                8, new Integer[]{ 2, 7, 3, 6 }));

        connectionFilterDatas.add(new ConnectionFilterData(1,
                3, new Integer[]{ 2, 7, 8, 6 }));

        connectionFilterDatas.add(new ConnectionFilterData(1,
                6, new Integer[]{ 2, 7, 8, 3 }));

        connectionFilterDatas.add(new ConnectionFilterData(1,
                1, new Integer[]{ 9 }));

        connectionFilterDatas.add(new ConnectionFilterData(1,
                9, new Integer[]{ 1 }));

        connectionFilterDatas.add(new ConnectionFilterData(1,
                5, new Integer[]{ 2, 7, 1 }));

        for (ConnectionFilterData cfd : connectionFilterDatas)
        {
            if (cfd.sourceType == targetOptions)
            {
                for (int targetOption : cfd.targetOptions)
                {
                    if (targetOption == targetType)
                    {
                        return cfd.warning;
                    }
                }
            }
        }

        for (ConnectionFilterData cfd : connectionFilterDatas)
        {
            if (cfd.sourceType == sourceType)
            {
                for (int targetOption : cfd.targetOptions)
                {
                    if (targetOption == targetType)
                    {
                        return cfd.warning;
                    }
                }
            }
        }

        return ConnectionConstants.ERROR_notConnectAble;
    }

    /**
     * One table row: the value checkFilter returns on a hit, the source type it applies to, and
     * the target types it accepts. The first constructor argument is the result, not the source
     * type.
     */
    private class ConnectionFilterData
    {
        int sourceType;
        int warning;
        Integer[] targetOptions;

        private ConnectionFilterData(int warning, int sourceType, Integer... targetOptions)
        {
            this.warning = warning;
            this.sourceType = sourceType;
            this.targetOptions = targetOptions;
        }
    }

    /**
     * Returns 2 for fields of the same direction and 0 otherwise; callers only test for 0.
     */
    private int checkInputToOutput(AbstractConnectionField source, AbstractConnectionField target)
    {
        if (source.isInput() == target.isInput())
        {
            return 2;
        }
        return 0;
    }

    /**
     * Does nothing when warnings are switched off. Centered placement puts the middle of the
     * warning at p: a 40 by 20 warning at p (200, 100) gets its top-left corner at (180, 90);
     * otherwise p is the top-left corner.
     */
    public void addWarning(WarningFigure warningFigure, Point p, boolean center)
    {
        if(settings.showWarnings())
        {
            add(warningFigure);
            warnings.add(warningFigure);

            if (center)
            {
                getLayoutManager().setConstraint(warningFigure,
                        new Rectangle(new Point(p.x - warningFigure.getPreferredSize().width / 2, p.y - warningFigure.getPreferredSize().height / 2),
                                warningFigure.getPreferredSize()));
            }
            else
            {
                getLayoutManager().setConstraint(warningFigure,
                        new Rectangle(p, warningFigure.getPreferredSize()));
            }
        }
    }

    /**
     * When warnings are switched off, only a warning still in the list is removed. A failing remove
     * is ignored so that the list is still updated.
     */
    public void removeWarning(WarningFigure warningFigure)
    {
        if(settings.showWarnings() || warnings.contains(warningFigure))
        {
            // cleanUp runs before the pane removal, even when the figure is not a child of the
            // pane.
            warningFigure.cleanUp();
            try
            {
                remove(warningFigure);
            }
            catch (Exception e)
            {
            }
            warnings.remove(warningFigure);
        }
    }

    /**
     * Cleans up and removes every warning and every dead line, then replaces both lists with new
     * empty ones instead of removing entries during the loops.
     */
    public void removeAllWarnings()
    {
        for (WarningFigure warningFigure : warnings)
        {
            warningFigure.cleanUp();
            try
            {
                if (getChildren().contains(warningFigure))
                {
                    remove(warningFigure);
                }
            }
            catch (Exception e)
            {
            }
        }
        warnings = new LinkedList<WarningFigure>();

        for (DeadConnectionLine dcl : deadConnectionLines)
        {
            if (getChildren().contains(dcl))
            {
                remove(dcl);
            }
        }
        deadConnectionLines = new LinkedList<DeadConnectionLine>();
    }

    public FigureCanvas getFigureCanvas()
    {
        return canvas;
    }

    public ConnectionSettings getSettings()
    {
        return settings;
    }

    /**
     * The map's live key set: removing a line from it also removes its map entry.
     */
    public Set<ConnectionLine> getConnectionLines()
    {
        return connections.keySet();
    }

    public void notifiyMulticoreConnected(FoxNode node)
    {
    }

    /**
     * Places the node waiting for its core once the loaded nodes include its id, at the stored
     * position through the canvas root layout. The waiting entry is cleared whether or not a node
     * matched.
     */
    public void notifiyConfigLoaded(List<FoxNode> nodes)
    {
        if (waitForMultiCoreConnection != null)
        {
            for (FoxNode node : nodes)
            {
                if (node.getId().equals(waitForMultiCoreConnection.getNodeId()))
                {
                    NodeFigure nodeFigure = new NodeFigure(node, this, canvas, foxService);

                    addNodeFigure(nodeFigure);

                    int x = waitForMultiCoreConnection.getX();
                    int y = waitForMultiCoreConnection.getY();
                    canvas.getRootLayout().setConstraint(nodeFigure,
                            new Rectangle(x, y, nodeFigure.getPreferredSize().width, nodeFigure.getPreferredSize().height));

                    x += nodeFigure.getPreferredSize().width + 20;

                    nodeFigure.repaint();
                }
            }
            waitForMultiCoreConnection = null;
        }
    }

    /**
     * Replaces any node already waiting; only the latest is placed by notifiyConfigLoaded.
     */
    public void setWaitForMulticoreConnection(WaitForMulticoreConnection waitForMultiCoreConnection)
    {
        this.waitForMultiCoreConnection = waitForMultiCoreConnection;
    }
}
