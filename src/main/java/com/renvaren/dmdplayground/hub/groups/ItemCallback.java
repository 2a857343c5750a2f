/*
 * Routes the three row actions of an item view back to GroupDrawings: the first draws the shape,
 * the second opens the editor and the third asks to confirm the delete. Each uses the drawing and
 * group value captured when it was built.
 */
package com.renvaren.dmdplayground.hub.groups;

public class ItemCallback implements ListItemViews.RowActionListener {

    public final MapShape shape;
    public final Drawing drawing;
    public final String drawingId;
    public final GroupDrawings drawings;

    public ItemCallback(GroupDrawings drawings, MapShape shape, Drawing drawing, String drawingId) {
        this.shape = shape;
        this.drawing = drawing;
        this.drawingId = drawingId;
        this.drawings = drawings;
    }

    @Override
    public void onThirdAction() {
        drawings.confirmDelete(drawing, drawingId);
    }

    @Override
    public void onSecondAction() {
        drawings.showEditor(drawing, drawingId);
    }

    @Override
    public void onFirstAction() {
        drawings.drawShape(shape);
    }
}
