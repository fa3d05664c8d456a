/*
 * Builds the start brick of a logical-operation graph. The header row holds a caption and an
 * output connection point, and each input adds a row with its name, key, type icon and its own
 * filter connection point. The brick keeps the inputs and the extra properties, and each time
 * either of them changes, updateVariables rebuilds the current function object's variable array
 * from both. setDatas replaces all inputs, updateDatas adds or removes one input, and
 * setExtraProperties replaces the extras. After rows change, the brick's height is reset to its
 * preferred height while its position and width stay the same.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.cydalia.access.Common;
import com.cydalia.access.FoxService;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class FigureBrickStart extends AbstractFigureBrick {

    /**
     * One entry per input row, so that a removed input's label and connection point can be found
     * again.
     */
    private List<Filter> filterList;

    /**
     * Inputs in display order; the non-trigger ones become variables.
     */
    private List<ModelInputOutput> inputs;

    /**
     * Appended after the inputs when the variables are rebuilt; null counts as no extras.
     */
    private List<ModelExtraProperty> extraProperties;

    public FigureBrickStart(FigureCanvas canvas, FigureContainer fContainer) {
        super(canvas, fContainer);
    }

    public FigureBrickStart(FigureCanvas canvas, FigureContainer fContainer, ModelObject mo) {
        super(canvas, fContainer, mo);
    }

    @Override
    protected void init(Figure parent) {
        // Two columns: the caption on the left and the output connection point on the right.
        GridLayout gl = new GridLayout(2, false);
        parent.setLayoutManager(gl);

        Label startLabel = new Label("Start (Always)");
        startLabel.setForegroundColor(ColorConstants.black);
        gl.setConstraint(startLabel, new GridData(GridData.BEGINNING, GridData.CENTER, true, true));
        parent.add(startLabel);

        ImageFigure connectionOutPoint = new ImageFigure(FoxService.getImage("editor/logicaloperations/LoOp_ConnectionPoint.png"));
        gl.setConstraint(connectionOutPoint, new GridData(GridData.END, GridData.CENTER, false, true));
        parent.add(connectionOutPoint);
        // The point is both wired as a connection source and listed in getOutConnections.
        addConnectionPointSourceListener(connectionOutPoint);
        getOutConnections().add(connectionOutPoint);

    }

    public void setDatas(List<ModelInputOutput> inputs) {
        // A fresh LinkedList receives the elements, so later updateDatas edits change this copy
        // and not the caller's list.
        this.inputs = new LinkedList<>();

        for (Iterator iterator = inputs.iterator(); iterator.hasNext();) {
            ModelInputOutput input = (ModelInputOutput) iterator.next();
            this.inputs.add(input);
        }
        // The variables are rebuilt from the copied list before any row figures are built.
        updateVariables();

        filterList = new LinkedList<>();

        for (Iterator iterator = inputs.iterator(); iterator.hasNext();) {
            ModelInputOutput input = (ModelInputOutput) iterator.next();

            // Example: an input named Door with key d1 is shown as "Door (d1)" next to its type
            // icon.
            Label label = new Label(input.getName() + " (" + input.getKey() + ")");
            label.setForegroundColor(ColorConstants.black);
            label.setIcon(FoxService.getImageByType(input.getType()));
            getFunctionContainer().add(label, new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false));

            // Each row's connection point is registered as a source and added to
            // getOutConnections, the same as the header's point.
            ImageFigure connectionOutPoint = new ImageFigure(FoxService.getImage("editor/logicaloperations/LoOp_ConnectionPointFilter.png"));
            gl.setConstraint(connectionOutPoint, new GridData(GridData.END, GridData.CENTER, false, true));
            getFunctionContainer().add(connectionOutPoint);
            addConnectionPointSourceListener(connectionOutPoint);
            getOutConnections().add(connectionOutPoint);

            Filter filter = new Filter();
            filter.connectionPoint = connectionOutPoint;
            filter.input = input;
            filter.figure = label;
            filterList.add(filter);
        }

        // Keeps x, y and width but takes the height from getPreferredSize so the new rows fit;
        // this requires the container's constraint for this brick to be a Rectangle.
        Rectangle currentContraint = (Rectangle) getContainer().getLayoutManager().getConstraint(this);
        getContainer().setConstraint(this, new Rectangle(new Point(currentContraint.x, currentContraint.y), new Dimension(currentContraint.width, getPreferredSize().height)));
    }

    /**
     * With add true, one row is built and the input is appended. With add false, every row whose
     * input equals the argument is taken off the figure and the input is dropped from the list. In
     * both cases the variables are rebuilt and the height is refitted.
     */
    public void updateDatas(boolean add, ModelInputOutput input) {

        if (add) {
            Label label = new Label(input.getName() + " (" + input.getKey() + ")");
            label.setForegroundColor(ColorConstants.black);
            label.setIcon(FoxService.getImageByType(input.getType()));
            getFunctionContainer().add(label, new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false));

            ImageFigure connectionOutPoint = new ImageFigure(FoxService.getImage("editor/logicaloperations/LoOp_ConnectionPointFilter.png"));
            gl.setConstraint(connectionOutPoint, new GridData(GridData.END, GridData.CENTER, false, true));
            getFunctionContainer().add(connectionOutPoint);
            addConnectionPointSourceListener(connectionOutPoint);
            getOutConnections().add(connectionOutPoint);

            Filter filter = new Filter();
            filter.connectionPoint = connectionOutPoint;
            filter.input = input;
            filter.figure = label;

            if (filterList == null) {
                filterList = new LinkedList<>();
            }

            // An empty list is also replaced by a new LinkedList.
            if (inputs == null || inputs.size() == 0) {
                inputs = new LinkedList<>();
            }

            inputs.add(input);
            updateVariables();

            filterList.add(filter);

        } else {
            if (filterList != null) {
                Filter f = null;
                // Rows are matched to the argument with equals on their stored input.
                for (Iterator iterator = filterList.iterator(); iterator.hasNext();) {
                    Filter filter = (Filter) iterator.next();
                    if (filter.input.equals(input)) {
                        getFunctionContainer().remove(filter.figure);
                        getFunctionContainer().remove(filter.connectionPoint);
                        getOutConnections().remove(filter.connectionPoint);
                        f = filter;
                    }
                }
                // The matched filter leaves filterList only after the loop, because removing from
                // a LinkedList while its iterator is running would throw
                // ConcurrentModificationException.
                if (f != null) {
                    filterList.remove(f);
                }
            }
            if (inputs != null) {
                // List.remove drops only the first input that is equal to the argument.
                inputs.remove(input);
            }
            updateVariables();
        }

        Rectangle currentContraint = (Rectangle) getContainer().getLayoutManager().getConstraint(this);
        getContainer().setConstraint(this, new Rectangle(new Point(currentContraint.x, currentContraint.y), new Dimension(currentContraint.width, getPreferredSize().height)));
    }

    /**
     * The list is kept by reference, and the variables are rebuilt at once.
     */
    public void setExtraProperties(List<ModelExtraProperty> extraProperties) {
        this.extraProperties = extraProperties;
        updateVariables();
    }

    /**
     * The result holds every non-trigger input in list order and then every extra property.
     * Example: inputs trigger T, boolean A and string B with extra property C give a size of 3 and
     * the array A, B, C.
     */
    private void updateVariables() {

        int sizeWithoutTriggers = extraProperties == null ? 0 : extraProperties.size();

        // inputs of type 0 are triggers and carry no variable
        if (inputs != null) {
            for (Iterator iterator = inputs.iterator(); iterator.hasNext();) {
                ModelInputOutput input = (ModelInputOutput) iterator.next();
                if (input.getType() != Common.TYPE_TRIGGER) {
                    sizeWithoutTriggers++;
                }
            }
        }
        // When nothing contributes, setVariables receives null rather than an empty array.
        FunctionObjectVariable variables[] = null;
        if (sizeWithoutTriggers > 0) {
            variables = new FunctionObjectVariable[sizeWithoutTriggers];

            int index = 0;
            if (inputs != null) {
                for (Iterator iterator = inputs.iterator(); iterator.hasNext();) {
                    ModelInputOutput input = (ModelInputOutput) iterator.next();

                    if (input.getType() != Common.TYPE_TRIGGER) {
                        // Every variable built here gets false as its third constructor argument.
                        variables[index] = new FunctionObjectVariable(input.getName(), input.getType(), false);
                        index++;
                    }
                }
            }
            if (extraProperties != null) {
                for (Iterator iterator = extraProperties.iterator(); iterator.hasNext();) {
                    ModelExtraProperty extraProperty = (ModelExtraProperty) iterator.next();
                    variables[index] = new FunctionObjectVariable(extraProperty.getName(), extraProperty.getType(), false);
                    index++;
                }
            }
        }
        getCurrentFunctionObject().setVariables(variables);
    }

    /**
     * The start brick has no operand to revalidate when connections change.
     */
    @Override
    protected void connectionChanged() {
    }

    @Override
    protected Color getBGColor() {
        // A new Color with RGB 124, 146, 63 is created on each call.
        return new Color(Display.getCurrent(), 124, 146, 63);
    }

    @Override
    protected String getDefaultFunction() {
        return null;
    }

    @Override
    protected int getVariableType() {
        return -1;
    }

    @Override
    protected List<Integer> getPossibleVariableTypes() {
        return null;
    }

    @Override
    protected int getType() {
        return TYPE_START;
    }

    /**
     * Ties an input to its label and connection point so that updateDatas can remove both figures.
     */
    private class Filter {
        ModelInputOutput input;

        Figure figure;

        ImageFigure connectionPoint;
    }
}
