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

/** Group drawings: a drawing's card, its edit sent to the hub, and its delete. */
@RunWith(RobolectricTestRunner.class)
public class GroupDrawingsTest {

    private standin.server.StandIn hub;
    private String token;
    private String group;
    private GroupDrawings drawings;
    private final List<String> toasts = new ArrayList<>();
    private final List<Runnable> confirms = new ArrayList<>();
    private final List<List<TextView>> sheets = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        hub = standin.server.TestServer.start();
        token = standin.server.TestServer.service(standin.server.HubAccounts.class).open("Ann", "ann@example.org", "pw1")[0];
        group = new JSONObject(send("/groups", "{\"action\":\"create_group\",\"name\":\"Alpine Riders\"}"))
                .getJSONObject("group").getString("id");
        hub.requests.clear();
        Application app = RuntimeEnvironment.getApplication();
        // As MainActivity does at start.
        com.renvaren.dmdplayground.utils.DisplayUtils.init(app);
        HubApiService api = new HubApiService(app);
        api.setAccessToken(token);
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
        standin.server.TestServer.stop();
    }

    /** The hub's answer to a request of the rider's (as their web page sends it). */
    private String send(String path, String json) {
        return new String(standin.server.TestServer.send(json == null ? "GET" : "POST", "https://api.service.example/api/ios" + path,
                token, "application/json", json).body, java.nio.charset.StandardCharsets.UTF_8);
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
        send("/groups/" + group + "/drawings", "{\"action\":\"save\",\"drawing_type\":\"marker\",\"drawing_data\":{\"lat\":46.5,\"lng\":11.3},"
                + "\"title\":\"Camp\",\"color\":\"#ef4444\"}");
        Drawing d = Drawing.fromJson(new JSONObject(send("/groups/" + group + "/drawings", null)).getJSONArray("drawings").getJSONObject(0));
        drawings.showActions(d);
        // The card offers show-on-map and close, and records the drawing shown.
        assertEquals(d.getId(), drawings.getDrawingId());
        assertEquals(2, sheets.get(0).size());
        GroupEditorForm form = new GroupEditorForm(RuntimeEnvironment.getApplication(), true, false,
                d.getTitle(), d.getDescription(), d.getColor(), d.getIcon(), false);
        firstEditText(form.getRoot()).setText("Camp 2");
        drawings.saveEdit(d, group, form);
        standin.server.TestServer.await(() -> !toasts.isEmpty());
        assertEquals("Camp 2", new JSONObject(send("/groups/" + group + "/drawings", null)).getJSONArray("drawings")
                .getJSONObject(0).getString("title"));

        drawings.confirmDelete(d, group);
        assertEquals(1, confirms.size());
        assertEquals(1, new JSONObject(send("/groups/" + group + "/drawings", null)).getJSONArray("drawings").length());
        confirms.get(0).run();
        standin.server.TestServer.await(() -> toasts.size() == 2);
        assertEquals(0, new JSONObject(send("/groups/" + group + "/drawings", null)).getJSONArray("drawings").length());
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
        assertTrue(hub.requests.toString(), hub.requests.isEmpty());
        assertFalse(drawings.busy);
        assertNotNull(form.getSelectedColor());
    }
}
