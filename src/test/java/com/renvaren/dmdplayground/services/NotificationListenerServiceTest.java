package com.renvaren.dmdplayground.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.renvaren.dmdplayground.home.views.NotificationItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerServiceTest {

    @After
    public void tearDown() {
        NotificationListenerService.setListener(null);
        NotificationListenerService.active.clear();
    }

    @Test
    public void aPostedPhoneNotificationReachesTheListenerAsAnItemAndItsRemovalDropsIt() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationListenerService service = Robolectric.setupService(NotificationListenerService.class);
        List<String> heard = new ArrayList<>();
        NotificationListenerService.setListener(new NotificationListenerService.Listener() {
            @Override public void onConnected() { heard.add("connected"); }
            @Override public void onPosted(NotificationItem item) { heard.add(item.title + ": " + item.body); }
            @Override public void onRemoved(String key) { heard.add("removed " + key); }
        });
        Notification n = new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Anna").setContentText("On my way").build();
        StatusBarNotification sbn = new StatusBarNotification("com.example.chat", "com.example.chat", 7, null,
                Process.myUid(), 0, 0, n, Process.myUserHandle(), 1_000L);

        service.onNotificationPosted(sbn);
        assertEquals(1, NotificationListenerService.getActiveItems().size());
        assertEquals("com.example.chat", NotificationListenerService.getActiveItems().get(0).packageName);
        service.onNotificationRemoved(sbn);
        assertTrue(NotificationListenerService.getActiveItems().isEmpty());
        assertEquals(List.of("Anna: On my way", "removed " + sbn.getKey()), heard);
    }
}
