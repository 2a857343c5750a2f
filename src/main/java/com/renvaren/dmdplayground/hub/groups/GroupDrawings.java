/*
 * Drives the on-map sheets for one group drawing: the action sheet, the edit form and the delete
 * confirmation, all shown through the Host callbacks. showActions builds the item view with an
 * ItemCallback, which sends row actions back to drawShape, showEditor or confirmDelete. The view
 * and drawingId fields record the action sheet now on screen: showActions sets them, while
 * showEditor, confirmDelete and clearSelection null them. The busy flag lets saveEdit and
 * deleteDrawing run one hub request at a time.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.views.TintHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;

public final class GroupDrawings {

    public final Context context;
    public final HubApiService hub;
    public final GroupSession listener;
    public final Host host;

    /**
     * Set only by showActions; while the editor or the delete dialog is showing, both this field
     * and drawingId are null.
     */
    public View view;
    public String drawingId;
    /**
     * Set true just before a hub request and false at the start of each callback; while true,
     * saveEdit and deleteDrawing return with no feedback.
     */
    public boolean busy;

    public interface Host {
        View createView(Supplier<View> supplier);

        View wrapView(View body, Runnable onBack);

        void showConfirm(String title, String message, String confirmText, Runnable onConfirm);

        void showOptions(String title, View view, List<TextView> buttons, List<Integer> colors,
                         boolean showCancel);

        double[] getMapCenter();

        void drawPath(double[] geometry, boolean closePath);

        void moveCameraTo(double latitude, double longitude);

        void clearOverlay();

        void showToast(String message);
    }

    public GroupDrawings(Context context, HubApiService hub, GroupSession listener, Host host) {
        this.context = context;
        this.hub = hub;
        this.listener = listener;
        this.host = host;
    }

    public void clearSelection() {
        view = null;
        drawingId = null;
    }

    public View getView() {
        return view;
    }

    public String getDrawingId() {
        return drawingId;
    }

    /**
     * Returns the drawing's group id unless it is null, empty or "0", then the listener's active
     * group id, or null with no listener; e.g. a group id of "0" with active group "g7" gives
     * "g7".
     */
    public final String getDisplayName(Drawing drawing) {
        String groupId = drawing.getGroupId();
        if (groupId != null && !groupId.isEmpty() && !"0".equals(groupId)) {
            return groupId;
        }
        return listener != null ? listener.getActiveGroupId() : null;
    }

    /**
     * Linear scan that opens the first drawing whose id matches; if none matches, or either
     * argument is null, nothing is shown.
     */
    public void showActionsById(String id, List<Drawing> drawings) {
        if (id == null || drawings == null) {
            return;
        }
        for (Drawing d : drawings) {
            if (d != null && id.equals(d.getId())) {
                showActions(d);
                return;
            }
        }
    }

    public void showActions(Drawing drawing) {
        if (drawing == null) {
            return;
        }
        MapShape shape = MapShape.fromDrawing(drawing);
        GroupRequests.Permissions permissions = GroupRequests.buildPermissions(drawing, shape != null);
        // This group value, not the drawing's own id, is passed through ItemCallback to the editor
        // and to the delete request.
        String drawingId = getDisplayName(drawing);
        View view = host.createView(() -> ListItemViews.buildItemView(
                context, drawing, permissions, new ItemCallback(this, shape, drawing, drawingId)));

        List<TextView> buttons = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (permissions.canEdit) {
            // The show-on-map button is offered only when the permissions allow editing.
            buttons.add(TintHelper.makeTintButton(context, context.getString(ResourceIds2.showOnMapButton), 0xFF00B4FF, v -> {
                drawShape(shape);
                double[] center = host.getMapCenter();
                // Without a map center, NaN coordinates are passed to snapTo.
                double centerLat = center != null ? center[0] : Double.NaN;
                double centerLon = center != null ? center[1] : Double.NaN;
                double[] snapped = shape.snapTo(centerLat, centerLon);
                host.moveCameraTo(snapped[0], snapped[1]);
            }));
            colors.add(0xFF00B4FF);
        }
        // Close is always added; each colour is added right after its button, so the two lists
        // stay index-aligned.
        buttons.add(TintHelper.makeTintButton(context, context.getString(ResourceIds2.closeButton), 0xB3FFFFFF, v -> host.clearOverlay()));
        colors.add(0xB3FFFFFF);

        this.view = view;
        // The field keeps the drawing's own id, unlike the local drawingId above, which holds the
        // group value.
        this.drawingId = drawing.getId();
        host.showOptions(ListItemViews.getShapeLabel(context, drawing.getDrawingType()),
                view, buttons, colors, true);
    }

    public final void showEditor(Drawing drawing, String drawingId) {
        boolean marker = drawing.isMarker();
        GroupEditorForm form = new GroupEditorForm(context, marker, !marker,
                drawing.getTitle(), drawing.getDescription(),
                drawing.getColor(), drawing.getIcon(), false);
        // The form's applyTheme is passed as the wrapper's back action.
        View view = host.wrapView(form.getRoot(), form::applyTheme);

        // Cancel drops the form's input and reopens the action sheet for the same unchanged
        // drawing.
        TextView cancel = TintHelper.makeTintButton(context, context.getString(android.R.string.cancel), 0xB3FFFFFF, v -> showActions(drawing));
        TextView save = TintHelper.makeTintButton(context, context.getString(ResourceIds2.saveButton), 0xFF00B4FF, v -> saveEdit(drawing, drawingId, form));

        List<TextView> buttons = new ArrayList<>();
        buttons.add(save);
        buttons.add(cancel);
        List<Integer> colors = new ArrayList<>();
        colors.add(0xFF00B4FF);
        colors.add(0xB3FFFFFF);

        this.view = null;
        this.drawingId = null;
        host.showOptions(context.getString(ResourceIds2.editDrawingTitle, ListItemViews.getShapeLabel(context, drawing.getDrawingType())),
                view, buttons, colors, false);
    }

    public final void confirmDelete(Drawing drawing, String drawingId) {
        long id = drawing.getNumericId();
        // A non-positive numeric id or a missing group value shows a failure toast instead of the
        // dialog.
        if (id <= 0 || drawingId == null || drawingId.isEmpty()) {
            host.showToast(context.getString(ResourceIds2.actionFailed));
            return;
        }
        clearSelection();
        // The delete request is sent only after the user confirms, with the group value and
        // numeric id captured here.
        host.showConfirm(context.getString(ResourceIds2.deleteDrawingTitle),
                context.getString(ResourceIds2.deleteDrawingMessage, ListItemViews.getTitle(context, drawing)),
                context.getString(ResourceIds2.deleteButton), () -> deleteDrawing(drawingId, id));
    }

    public final void saveEdit(Drawing drawing, String drawingId, GroupEditorForm form) {
        if (busy) {
            return;
        }
        String title = form.getTitle();
        // Markers send no colour, and a colour that is not hex becomes null instead of causing a
        // rejection.
        String color = drawing.isMarker() ? null : form.getSelectedColor();
        if (color != null && !MarkerStyles.isHexColor(color)) {
            color = null;
        }
        // Validation code 1 shows the validation message, and any other non-zero code shows the
        // generic failure.
        int validation = GroupRequests.validationError(drawing, title, color);
        if (validation == 1) {
            host.showToast(context.getString(ResourceIds2.validationFailed));
            return;
        }
        if (validation != 0) {
            host.showToast(context.getString(ResourceIds2.actionFailed));
            return;
        }
        String icon = drawing.isMarker() ? form.getSelectedIcon() : null;
        JSONObject data = GroupRequests.buildUpdatePayload(drawing, title, form.getDescription(),
                color, icon, null);
        // A null payload reopens the action sheet without sending a request.
        if (data == null) {
            showActions(drawing);
            return;
        }
        // The group value is checked only after validation and payload building, so form errors
        // are reported first.
        if (drawingId == null || drawingId.isEmpty()) {
            host.showToast(context.getString(ResourceIds2.actionFailed));
            return;
        }
        setBusy(true);
        hub.updateGroupDrawing(drawingId, data, new HubApiService.DrawingCallback() {
            @Override
            public void onSuccess(Drawing updated) {
                setBusy(false);
                host.showToast(context.getString(ResourceIds2.drawingUpdated));
                if (listener != null) {
                    // The listener gets the group value together with the updated drawing returned
                    // by the hub.
                    listener.upsertDrawing(drawingId, updated);
                }
                // If the response has no id, the sheet is rebuilt from the drawing as it was
                // before the edit.
                showActions(updated.getId() != null && !updated.getId().isEmpty() ? updated : drawing);
            }

            @Override
            public void onError(String error) {
                setBusy(false);
                Log.w("GroupDrawings", "update failed: " + error);
                host.showToast(error != null && !error.isEmpty() ? error : context.getString(ResourceIds2.actionFailed));
            }
        });
    }

    public final void deleteDrawing(String drawingId, long id) {
        if (busy) {
            return;
        }
        setBusy(true);
        // The long id is narrowed to int for this call.
        hub.deleteGroupDrawing(drawingId, (int) id, new HubApiService.StringCallback() {
            @Override
            public void onSuccess(String response) {
                setBusy(false);
                host.showToast(context.getString(ResourceIds2.drawingDeleted));
                if (listener != null) {
                    // The removal is reported with the group value and the numeric id as a decimal
                    // string.
                    listener.onMemberRemoved(drawingId, String.valueOf(id));
                }
            }

            @Override
            public void onError(String error) {
                setBusy(false);
                Log.w("GroupDrawings", "delete failed: " + error);
                host.showToast(error != null && !error.isEmpty() ? error : context.getString(ResourceIds2.actionFailed));
            }
        });
    }

    public final void drawShape(MapShape shape) {
        if (shape == null) {
            return;
        }
        // The overlay is cleared first, so only one shape is drawn at a time; the marker flag is
        // passed as closePath.
        host.clearOverlay();
        host.drawPath(shape.bounds(), shape.isMarker());
    }

    private void setBusy(boolean value) {
        busy = value;
    }

}
