package com.renvaren.dmdplayground.hub.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.LocalHub;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 45, group drawings: a drawing's card, its edit sent to the hub, and its delete. */
@RunWith(RobolectricTestRunner.class)
public class GroupDrawingsTest {

    private LocalHub hub;
    private GroupDrawings drawings;
    private final List<String> toasts = new ArrayList<>();
    private final List<Runnable> confirms = new ArrayList<>();
    private final List<List<TextView>> sheets = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        hub = new LocalHub();
        Application app = RuntimeEnvironment.getApplication();
        // As MainActivity does at start.
        com.renvaren.dmdplayground.utils.DisplayUtils.init(app);
        HubApiService api = new HubApiService(app);
        api.setAccessToken("tok");
        drawings = new GroupDrawings(app, api, null, new GroupDrawings.Host() {
            @Override public View createView(Supplier<View> supplier) { return supplier.get(); }
            @Override public View wrapView(View body, Runnable onBack) { return body; }
            @Override public void showConfirm(String t, String m, String c, Runnable onConfirm) { confirms.add(onConfirm); }
            @Override public void showOptions(String t, View v, List<TextView> buttons, List<Integer> colors, boolean cancel) {
                sheets.add(buttons);
            }
            @Override public double[] getMapCenter() { return null; }
            @Override public void drawPath(double[] geometry, boolean closePath) {}
            @Override public void moveCameraTo(double lat, double lon) {}
            @Override public void clearOverlay() {}
            @Override public void showToast(String message) { toasts.add(message); }
        });
    }

    @After
    public void tearDown() throws Exception {
        hub.stop();
    }

    private static Drawing marker(boolean canEdit) throws Exception {
        return Drawing.fromJson(new JSONObject("{\"id\":\"42\",\"group_id\":\"g1\",\"drawing_type\":\"marker\","
                + "\"drawing_data\":{\"lat\":46.5,\"lng\":11.3},\"title\":\"Camp\",\"color\":\"#ef4444\","
                + "\"can_edit\":" + canEdit + ",\"can_delete\":" + canEdit + "}"));
    }

    private static EditText firstEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** The editor's new title goes to the hub as an update, and the hub's delete follows a confirm. */
    @Test
    public void editSendsUpdateAndDeleteAsksFirst() throws Exception {
        hub.answers.put("/api/ios/groups/g1/drawings", new Object[] {200, "{\"success\":true,\"drawing\":"
                + "{\"id\":\"42\",\"group_id\":\"g1\",\"drawing_type\":\"marker\",\"title\":\"Camp 2\"}}"});
        Drawing d = marker(true);
        drawings.showActions(d);
        // The card offers show-on-map and close, and records the drawing shown.
        assertEquals("42", drawings.getDrawingId());
        assertEquals(2, sheets.get(0).size());
        GroupEditorForm form = new GroupEditorForm(RuntimeEnvironment.getApplication(), true, false,
                d.getTitle(), d.getDescription(), d.getColor(), d.getIcon(), false);
        firstEditText(form.getRoot()).setText("Camp 2");
        drawings.saveEdit(d, "g1", form);
        LocalHub.await(() -> !toasts.isEmpty());

        String update = hub.requests.get(0);
        assertTrue(update, update.startsWith("POST ") && update.contains("/groups/g1/drawings"));
        JSONObject body = new JSONObject(update.substring(update.indexOf('{')));
        assertEquals("update", body.getString("action"));
        assertEquals(42, body.getInt("drawing_id"));
        assertEquals("Camp 2", body.getString("title"));

        drawings.confirmDelete(d, "g1");
        assertEquals(1, confirms.size());
        assertEquals(1, hub.requests.size());
        confirms.get(0).run();
        LocalHub.await(() -> hub.requests.size() == 2 && toasts.size() == 2);
        assertEquals("delete", new JSONObject(hub.requests.get(1).substring(hub.requests.get(1).indexOf('{')))
                .getString("action"));
    }

    /** A drawing the rider may not edit is refused before anything is sent; a blank title too. */
    @Test
    public void refusesUneditableDrawingAndBlankTitle() throws Exception {
        GroupEditorForm form = new GroupEditorForm(RuntimeEnvironment.getApplication(), true, false,
                "Camp", "", null, null, false);
        drawings.saveEdit(marker(false), "g1", form);
        firstEditText(form.getRoot()).setText("  ");
        drawings.saveEdit(marker(true), "g1", form);
        assertEquals(2, toasts.size());
        assertTrue(hub.requests.isEmpty());
        assertFalse(drawings.busy);
        assertNotNull(form.getSelectedColor());
    }
}
