/*
 * Turns a page of group chat messages into live notifications, counting only messages newer than
 * the last notified id that the map screen keeps. The highest id seen is stored on the map screen
 * and in shared preferences under a per-chat key, so the next page starts from it. Each new
 * message from someone else becomes an item at the head of the notification list, with a popup
 * when the hub panel is not open. Its icon is swapped for the author's avatar once that loads.
 */
package com.renvaren.dmdplayground;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.renvaren.dmdplayground.home.views.NotificationItem;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.ImageLoader;
import com.renvaren.dmdplayground.hub.groups.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Convierte los mensajes nuevos del chat de grupo respecto al último id ya
 * notificado en notificaciones en vivo.
 */
public class HubChatNotifier implements HubApiService.ChatCallback {
    /**
     * Part of both the preference key and every notification id, so the marks and items of
     * different chats stay apart.
     */
    private final String chatKey;
    private final MapScreen mapScreen;

    public HubChatNotifier(MapScreen mapScreen, String chatKey) {
        this.chatKey = chatKey;
        this.mapScreen = mapScreen;
    }

    @Override
    public void onSuccess7(List<ChatMessage> messages, int pageNumber,
                           int numberTotalRecords, boolean hasNextPage) {
        if (messages == null || messages.isEmpty()) return;

        long lastId = mapScreen.getLastNotifiedChatId();
        List<ChatMessage> newMessages = new ArrayList<>();
        // maxId also moves for the user's own messages: with lastId 10 and messages 11 from
        // someone else and 12 of your own, only 11 is notified but 12 is stored.
        long maxId = lastId;
        for (ChatMessage message : messages) {
            // Propios: sin aviso, pero guardamos su id para que no entren
            // nunca como "nuevos" aunque el último publicado sea tuyo.
            if (message.getId() > lastId && !message.isMine()) newMessages.add(message);
            if (message.getId() > maxId) maxId = message.getId();
        }

        if (maxId > lastId) {
            mapScreen.setLastNotifiedChatId(maxId);
            // Persistir la marca en disco.
            mapScreen.getContext().getSharedPreferences("hub_chat_notifications",
                    Context.MODE_PRIVATE).edit()
                    .putLong("last_notified_id_" + chatKey, maxId).apply();
        }
        if (newMessages.isEmpty()) return;

        // Stays null when the drawable lookup throws, so items are then created without an icon
        // until an avatar arrives.
        Drawable icon = null;
        try {
            icon = mapScreen.getContext().getResources().getDrawable(ResourceIds.hubChatIcon, null);
        } catch (Exception ignored) {
        }

        // Se recorre en orden inverso; cada aviso se inserta al principio.
        for (int i = newMessages.size() - 1; i >= 0; i--) {
            // With new ids 5, 6, 7 the loop adds 7, then 6, then 5 at index 0, so the list starts
            // 5, 6, 7 while the popups come up in the order 7, 6, 5.
            ChatMessage message = newMessages.get(i);
            String title = (message.getUserName() != null && !message.getUserName().isEmpty())
                    ? message.getUserName()
                    : mapScreen.getContext().getString(ResourceIds2.chatSenderFallback);
            String text = message.getMessage() != null ? message.getMessage() : "";
            // Caps the body at 140 characters: a 200-character message keeps its first 137 and
            // gains three dots.
            if (text.length() > 140) text = text.substring(0, 137) + "...";

            // Se omite si el filtro ya gestiona este aviso.
            if (mapScreen.getNotificationFilter().shouldSuppress(title, text, System.currentTimeMillis())) continue;

            // The item id joins the chat key and the message id, so each message gets its own id
            // within a chat.
            NotificationItem item = new NotificationItem(
                    "hub_chat_" + chatKey + "_" + message.getId(),
                    "com.renvaren.dmdplayground.hub.chat",
                    icon,
                    title,
                    text,
                    message.getCreatedMillis(),
                    null);
            mapScreen.getNotificationItems().add(0, item);
            mapScreen.onNotificationItemsChanged();
            mapScreen.refreshNotificationViews();
            // The popup and HUD refresh are skipped while the hub panel is open, but the item is
            // still added to the list.
            if (mapScreen.getHubPanel() == null || !mapScreen.getHubPanel().isOpen()) {
                mapScreen.showNotificationPopup(item);
                if (mapScreen.getHud() != null) mapScreen.getHud().refresh();
            }

            // Avatar del autor en segundo plano: sustituye el icono cuando llega.
            String avatarUrl = message.getUserAvatar();
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                ImageLoader.getInstance().loadBitmap(avatarUrl, bitmap -> {
                    if (bitmap == null) return;
                    // The callback changes the icon on the same item already in the list, then
                    // redraws the views and that item's panel entry.
                    item.icon = new BitmapDrawable(mapScreen.getContext().getResources(), bitmap);
                    mapScreen.refreshNotificationViews();
                    if (mapScreen.getNotificationPanel() != null) mapScreen.getNotificationPanel().updateItem(item);
                });
            }
        }
    }

    @Override
    public void onError(String message) {
        Log.w("HubChatNotif", "checkNewGroupChatMessages: " + message);
    }
}
