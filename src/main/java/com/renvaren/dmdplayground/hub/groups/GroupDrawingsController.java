package com.renvaren.dmdplayground.hub.groups;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.views.StandardButton;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Drives group drawing actions on the map: the drawing's detail card (zoom, navigate,
 * edit, delete), the edit form and the delete confirmation.
 *
 * The edit form is built with group_drawing_form and rendered via Host.themed.
 * Groups only support edit/delete, so there is no Post branch here.
 */

public final class GroupDrawingsController {
    private static final String TAG = "GroupDrawings";
    private static final int COLOR_PRIMARY = 0xFF00B4FF;
    private static final int COLOR_NEUTRAL = 0xB3FFFFFF;

    public interface Host {
        /** Build a group_drawing_card view against the host's themed context. */
        View themed(Supplier<View> build);
        /** Apply the active theme to an imported shared-widget view (the edit form)
         *  and register onTheme so a theme change recolours it. */
        View themed(View imported, Runnable onTheme);
        /** Fly the map camera to a drawing's bounds. */
        void zoomTo(double[] bounds, boolean center);
        /** Show a confirmation popup that runs {@code onConfirm} on Confirm. */
        void confirmDestructive(String title, String message, String confirmLabel,
                                Runnable onConfirm);
        /** Short toast for save/delete outcomes. */
        void toast(String msg);
        /** Current phone location as {lat, lng}, or null if unknown — passed to
         *  GroupDrawingShape.navigateTarget. */
        double[] riderLocation();
        /** Start navigation to the routing target {lat, lng}. */
        void navigateTo(double lat, double lng);
        /** Show a card with a title, content view and its buttons with their colours. */
        void showCard(String title, View content, List<TextView> buttons, List<Integer> colors,
                      boolean detailCard);
        /** Close the currently shown card. */
        void dismissCard();
    }

    private final Context context;
    private final HubApiService api;
    private final GroupSessionManager session;
    private final Host host;

    /**
     * Shared by edit and delete, so one in-flight request of either kind blocks the other. It is
     * set just before the API call and cleared in both callbacks.
     */
    private boolean busy;
    /**
     * Set only while the detail card is shown. showEdit and forgetCard clear it, so a non-null
     * value means the detail card is up.
     */
    private View cardContent;
    private String cardDrawingId;

    public GroupDrawingsController(Context context, HubApiService api,
                                   GroupSessionManager session, Host host) {
        this.context = context;
        this.api = api;
        this.session = session;
        this.host = host;
    }

    // --- card ----------------------------------------------------------------

    public String getCardDrawingId() {
        return cardDrawingId;
    }

    public View getCardContent() {
        return cardContent;
    }

    public void forgetCard() {
        cardContent = null;
        cardDrawingId = null;
    }

    /** Show the detail card for a drawing, with Navigate (when routable) and Close buttons. */
    public void showCard(Drawing d) {
        if (d == null) return;
        GroupDrawingShape shape = GroupDrawingShape.of(d);
        GroupDrawingActions.CardActions actions = GroupDrawingActions.forCard(d, shape != null);
        // Resolved once, when the card is built. The edit and delete handlers reuse this value
        // rather than resolving it again.
        String groupId = groupOf(d);
        View content = host.themed(() -> group_drawing_card.build(context, d, actions,
                new group_drawing_card.Actions() {
                    @Override public void onZoom() {
                        GroupDrawingsController.this.zoomTo(shape);
                    }
                    @Override public void onEdit() {
                        GroupDrawingsController.this.showEdit(d, groupId);
                    }
                    @Override public void onDelete() {
                        GroupDrawingsController.this.confirmDelete(d, groupId);
                    }
                }));
        // buttons and colors are parallel lists: colors[i] is the colour of buttons[i]. Add to
        // both in the same order.
        List<TextView> buttons = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (actions.navigate) {
            buttons.add(StandardButton.create(context, context.getString(R.string.hub_group_drawing_navigate),
                    COLOR_PRIMARY,
                    v -> {
                        // Dismiss first, so the card is gone before navigation starts.
                        host.dismissCard();
                        double[] rider = host.riderLocation();
                        double[] target = shape.navigateTarget(
                                rider != null ? rider[0] : Double.NaN, rider != null ? rider[1] : Double.NaN);
                        host.navigateTo(target[0], target[1]);
                    }));
            colors.add(COLOR_PRIMARY);
        }
        buttons.add(StandardButton.create(context, context.getString(R.string.hub_group_drawing_close),
                COLOR_NEUTRAL,
                v -> host.dismissCard()));
        colors.add(COLOR_NEUTRAL);
        // Recorded so that getCardDrawingId and reshowCard can find this card again later.
        cardContent = content;
        cardDrawingId = d.getId();
        // true marks this as the detail card. The edit form passes false.
        host.showCard(group_drawing_card.typeLabel(context, d.getDrawingType()),
                content, buttons, colors, true);
    }

    /** Re-show the card for {@code drawingId} if it is still in {@code drawings}. */
    public void reshowCard(String drawingId, List<Drawing> drawings) {
        // If the drawing is no longer in the list, nothing is re-shown and the current card is
        // left alone.
        if (drawingId == null || drawings == null) return;
        for (Drawing d : drawings) {
            if (d != null && drawingId.equals(d.getId())) {
                showCard(d);
                return;
            }
        }
    }

    private void zoomTo(GroupDrawingShape shape) {
        if (shape == null) return;
        host.dismissCard();
        host.zoomTo(shape.bounds(), shape.isMarker());
    }

    // --- edit ----------------------------------------------------------------
    // Cancel re-shows the drawing's card; Save submits the form.

    private void showEdit(Drawing d, String groupId) {
        boolean marker = d.isMarker();
        group_drawing_form form = new group_drawing_form(context, marker, !marker,
                d.getTitle(), d.getDescription(), d.getColor(), d.getIcon(), false);
        // form::recolour runs again on every theme change, so the open form follows the theme.
        View formView = host.themed(form.getView(), form::recolour);
        TextView cancel = StandardButton.create(context, context.getString(android.R.string.cancel),
                COLOR_NEUTRAL,
                v -> showCard(d));
        TextView save = StandardButton.create(context, context.getString(R.string.hub_group_draw_save),
                COLOR_PRIMARY,
                v -> submitEdit(d, groupId, form));
        List<TextView> buttons = new ArrayList<>();
        // Save comes first and Cancel second. The colours below follow the same order.
        buttons.add(save);
        buttons.add(cancel);
        List<Integer> colors = new ArrayList<>();
        colors.add(COLOR_PRIMARY);
        colors.add(COLOR_NEUTRAL);
        // The form is not a detail card, so card tracking is cleared and getCardDrawingId returns
        // null while the form is open.
        cardContent = null;
        cardDrawingId = null;
        host.showCard(context.getString(R.string.hub_group_drawing_edit_title,
                        group_drawing_card.typeLabel(context, d.getDrawingType())),
                formView, buttons, colors, false);
    }

    private void submitEdit(Drawing d, String groupId, group_drawing_form form) {
        // Repeated Save taps are ignored while a request is in flight.
        if (busy) return;
        String title = form.getTitle();
        // Markers never send a colour, and non-markers never send an icon.
        String color = d.isMarker() ? null : form.getColor();
        // The form can hand back a colour the server doesn't accept; drop it rather
        // than sending it to the server.
        if (color != null && !GroupDrawingStyle.isServerColor(color)) color = null;
        // validate returns 0 when the values are valid and 1 when the title is missing. Any other
        // value is reported as a generic save failure.
        int v = GroupDrawingActions.validate(d, title, color);
        if (v == 1) {
            host.toast(context.getString(R.string.hub_group_draw_title_required));
            return;
        }
        if (v != 0) {
            host.toast(context.getString(R.string.hub_group_draw_save_failed));
            return;
        }
        String icon = d.isMarker() ? form.getIcon() : null;
        JSONObject body = GroupDrawingActions.buildUpdateBody(
                d, title, form.getDescription(), color, icon, null);
        if (body == null) {                       // nothing to send
            // Nothing changed, so the card goes back to the detail view without a request.
            showCard(d);
            return;
        }
        // This check comes after the no-change check, so an unchanged edit still returns to the
        // card even when the group id is missing.
        if (groupId == null || groupId.isEmpty()) {
            host.toast(context.getString(R.string.hub_group_draw_save_failed));
            return;
        }
        busy = true;
        api.updateGroupDrawing(groupId, body, new HubApiService.GroupDrawingCallback() {
            @Override public void onSuccess(Drawing updated) {
                busy = false;
                host.toast(context.getString(R.string.hub_group_drawing_updated));
                // Feeds the refreshed drawing back into the session before the card
                // is re-shown below.
                if (session != null) {
                    session.applyDrawingSaved(groupId, updated);
                }
                // If the server's drawing has no id, the card falls back to the local pre-edit
                // drawing.
                showCard(updated.getId() != null && !updated.getId().isEmpty()
                        ? updated : d);
            }
            @Override public void onError(String error) {
                busy = false;
                Log.w(TAG, "update failed: " + error);
                // A non-empty server error message is shown verbatim.
                host.toast(error == null || error.isEmpty()
                        ? context.getString(R.string.hub_group_draw_save_failed) : error);
            }
        });
    }

    // --- delete --------------------------------------------------------------
    // Delete goes through a destructive confirm; the card is forgotten first since the
    // confirm replaces it.

    private void confirmDelete(Drawing d, String groupId) {
        // A drawing without a positive numeric id cannot be deleted, so it gets the failure toast
        // instead of a confirm.
        long id = d.idAsLong();
        if (id <= 0 || groupId == null || groupId.isEmpty()) {
            host.toast(context.getString(R.string.hub_group_draw_save_failed));
            return;
        }
        forgetCard();
        host.confirmDestructive(
                context.getString(R.string.hub_group_draw_delete_confirm_title),
                context.getString(R.string.hub_group_draw_delete_confirm,
                        group_drawing_card.displayTitle(context, d)),
                context.getString(R.string.hub_group_draw_delete),
                () -> deleteDrawing(groupId, id));
    }

    private void deleteDrawing(String groupId, long id) {
        // If another request is still running when Confirm is tapped, the delete is silently
        // dropped.
        if (busy) return;
        busy = true;
        api.deleteGroupDrawing(groupId, (int) id, new HubApiService.SimpleCallback() {
            @Override public void onSuccess(String response) {
                busy = false;
                host.toast(context.getString(R.string.hub_group_drawing_deleted));
                // The session keys drawings by string id. For example, id 42 becomes "42".
                if (session != null) session.applyDrawingDeleted(groupId, String.valueOf(id));
            }
            @Override public void onError(String error) {
                busy = false;
                Log.w(TAG, "delete failed: " + error);
                host.toast(error == null || error.isEmpty()
                        ? context.getString(R.string.hub_group_draw_save_failed) : error);
            }
        });
    }

    /** The drawing's group id, defaulting to the session's active group when the
     *  drawing itself doesn't carry one. */
    private String groupOf(Drawing d) {
        String g = d.getGroupId();
        // An empty or "0" group id counts as no group, so the session's active group is used
        // instead.
        if (g == null || g.isEmpty() || "0".equals(g)) {
            return session != null ? session.getActiveGroupId() : null;
        }
        return g;
    }
}
