package com.renvaren.dmdplayground.map.gpx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.util.Log;
import com.renvaren.dmdplayground.hub.HubLocation;
import com.renvaren.dmdplayground.hub.HubLocationIcons;
import com.renvaren.dmdplayground.hub.LocationImageCache;
import com.renvaren.dmdplayground.hub.groups.HubGroupMember;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class GpxMapLayerManager {

    public interface EventPinTapListener {

        void onEventPinTapped(String eventId);
    }

    private final org.oscim.map.Map vtmMap;
    private final float dpiScaled;
    /**
     * Keyed by image URL only, and a bitmap is stored only once the photo has loaded, so a URL
     * still loading is looked up again on every call.
     */
    private final Map<String, Bitmap> hubLocationPhotoPinBitmapCache = new ConcurrentHashMap<>();
    private final Map<String, MarkerSymbol> hubLocationSymbolCache = new ConcurrentHashMap<>();
    /**
     * Access-ordered LinkedHashMap that drops its least recently used entry once it holds more
     * than 200 symbols, so this cache stays bounded. The synchronized wrapper is needed because
     * the underlying map is not thread-safe.
     */
    private final Map<String, MarkerSymbol> hubLabeledSymbolCache =
            Collections.synchronizedMap(new java.util.LinkedHashMap<String, MarkerSymbol>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, MarkerSymbol> eldest) {
                    return size() > 200;
                }
            });
    private ItemizedLayer hubLocationMarkerLayer;
    private List<HubLocation> hubLocationList = new ArrayList<>();
    private EventPinTapListener eventPinTapListener;
    private ItemizedLayer groupMemberMarkerLayer;
    private GroupMemberTapListener groupMemberTapListener;

    private final Map<String, MarkerSymbol> groupMemberSymbolCache;
    private final Map<String, MarkerSymbol> groupMemberInitialsCache;
    private final Map<String, MarkerItem> groupMemberMarkersByKey;
    private final Map<String, String> groupMemberLastSymbolKey;
    private final Map<String, HubGroupMember> groupMemberByKey;
    private final List<String> groupMemberKeysByIndex;
    private String lastGroupRenderSig;
    private long lastGroupRenderAtMs;
    private ItemizedLayer liveEventMarkerLayer;
    private HubLabelSet hubLabels;
    private int hubLocationPinSizeDp = 32;
    private List<HubLabelEntry> hubLabelEntries;
    private LocationImageCache hubLocationImageCache;

    // Returns null while the photo is not yet in the image cache.
    private Bitmap getHubLocationPhotoPinBitmap(String imageUrl, String category) {
        Bitmap cached = hubLocationPhotoPinBitmapCache.get(imageUrl);
        if (cached != null) {
            return cached;
        }
        // Photo diameter is 1.125 times the pin size, rounded to whole dp before scaling; for
        // example 32 dp gives 36, which is 72 px at dpiScaled 2.
        int photoPx = (int) (Math.round(hubLocationPinSizeDp * 1.125f) * dpiScaled);
        Bitmap photo = hubLocationImageCache.getCachedCircularBitmap(imageUrl, photoPx);
        if (photo == null) {
            return null;
        }
        Bitmap pin = buildPhotoPinBitmap(photo, category);
        hubLocationPhotoPinBitmapCache.put(imageUrl, pin);
        return pin;
    }

    /**
     * Width is the photo plus a border on each side, and the tail adds height below; for example a
     * 72 px photo with a 6 px border gives 84 px wide and, with a 24 px tail, 108 px high.
     */
    private Bitmap buildPhotoPinBitmap(Bitmap circularPhoto, String category) {
        int photoPx = circularPhoto.getWidth();
        int borderPx = (int) (3 * dpiScaled);
        int totalW = photoPx + borderPx * 2;
        int tailH = (int) (12 * dpiScaled);
        int totalH = totalW + tailH;

        Bitmap result = Bitmap.createBitmap(totalW, totalH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        int borderColor = HubLocationIcons.getCategoryColor(category);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(android.graphics.Paint.Style.FILL);

        float cx = totalW / 2f;
        // cy equals cx so the circle sits in the square top part and the tail space stays below
        // it.
        float cy = cx;
        float r = totalW / 2f;

        // The tail is drawn first and starts inside the circle (0.6 r below centre), so the circle
        // painted next covers the joint.
        paint.setColor(borderColor);
        Path tail = new Path();
        float tailY = cy + r * 0.6f;
        float tailHalf = r * 0.45f;
        tail.moveTo(cx - tailHalf, tailY);
        tail.lineTo(cx + tailHalf, tailY);
        tail.lineTo(cx, totalH - 1);
        tail.close();
        canvas.drawPath(tail, paint);

        paint.setColor(borderColor);
        canvas.drawCircle(cx, cy, r, paint);

        paint.setColor(Color.WHITE);
        // The white disc is inset by half the border, leaving a coloured ring; the photo drawn at
        // borderPx offset covers the rest of the disc.
        canvas.drawCircle(cx, cy, r - borderPx * 0.5f, paint);

        canvas.drawBitmap(circularPhoto, borderPx, borderPx, null);

        return result;
    }

    /**
     * All three caches are cleared together so no symbol built from a dropped bitmap survives.
     */
    public void clearHubLocationPhotoCache() {
        hubLocationPhotoPinBitmapCache.clear();
        hubLocationSymbolCache.clear();
        hubLabeledSymbolCache.clear();
    }
    public void removeHubLocationMarkers() {
        // Pending chunk work is cancelled before the layer and label state are dropped.
        cancelPendingHubMarkerChunk();
        hubLabels = null;
        hubLabelEntries = null;
        if (hubLocationMarkerLayer != null) {
            vtmMap.layers().remove(hubLocationMarkerLayer);
            hubLocationMarkerLayer = null;
            vtmMap.updateMap(true);
            queueLabelPass();
        }
        hubLocationList.clear();
    }
    public ItemizedLayer getHubLocationMarkerLayer() { return hubLocationMarkerLayer; }

    public void setGroupMemberMarkers(List<HubGroupMember> members) {
        if (members == null || members.isEmpty()) {
            removeGroupMemberMarkers();
            return;
        }

        StringBuilder sb = new StringBuilder();
        // The image cache generation is part of the signature, so a newly cached avatar forces a
        // redraw even when member data is unchanged.
        sb.append(groupRenderSignature(members));
        sb.append("|av");
        sb.append(com.renvaren.dmdplayground.hub.LocationImageCache.cacheGeneration());
        String sig = sb.toString();
        long now = System.currentTimeMillis();
        // An identical signature is skipped only within 5 s; after that the markers are rebuilt
        // anyway so that age-based colours can change.
        if (groupMemberMarkerLayer != null
                && sig.equals(lastGroupRenderSig)
                && now - lastGroupRenderAtMs < 5000L) {
            return;
        }
        lastGroupRenderSig = sig;
        lastGroupRenderAtMs = now;

        if (groupMemberMarkerLayer == null) {
            // The layer's default symbol is used only by items without their own marker; each
            // member item below always gets one.
            int pinSize = com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(24);
            Bitmap bitmap = Bitmap.createBitmap(pinSize, pinSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFF00B4FF);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            canvas.drawCircle(pinSize / 2f, pinSize / 2f, pinSize / 2f, paint);
            MarkerSymbol defaultSymbol = new MarkerSymbol(new AndroidBitmap(bitmap), MarkerSymbol.HotspotPlace.CENTER);
            groupMemberMarkerLayer = new ItemizedLayer(vtmMap, new ArrayList<>(), defaultSymbol,
                    new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                        @Override
                        public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                            // Taps are resolved through groupMemberKeysByIndex, which is rebuilt
                            // after each update so that layer indices line up with member keys.
                            // The tap is consumed even when no listener is set.
                            if (groupMemberTapListener != null
                                    && index >= 0
                                    && index < groupMemberKeysByIndex.size()) {
                                String key = groupMemberKeysByIndex.get(index);
                                HubGroupMember m = groupMemberByKey.get(key);
                                if (m != null) {
                                    groupMemberTapListener.onGroupMemberTapped(m);
                                }
                            }
                            return true;
                        }

                        @Override
                        public boolean onItemLongPress(int index, MarkerInterface item) {
                            return false;
                        }
                    });
            vtmMap.layers().add(groupMemberMarkerLayer);
            requestLayerReorder();
        }

        int memberPinDp = com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(50);
        int avatarBorderPx = (int) (3 * dpiScaled);

        Set<String> activeKeys = new HashSet<>();
        boolean positionsChanged = false;
        boolean avatarRequested = false;
        int pinCount = 0;
        // Rebuilt on every pass so taps only resolve to members from the latest list.
        groupMemberByKey.clear();

        for (HubGroupMember member : members) {
            if (member.getLatitude() == null || member.getLongitude() == null) continue;

            String key = memberKey(member);
            // Members with no usable identifier get no pin at all.
            if (key == null) continue;
            activeKeys.add(key);
            groupMemberByKey.put(key, member);

            long nowMs = System.currentTimeMillis();
            long ageMs = member.positionAgeMs(nowMs);

            int bgColor;
            if (member.isNeedsHelp()) {
                bgColor = 0xFFE53935; // needs help: red
            } else if (ageMs < 0 || ageMs <= 240000L) {
                if (member.isFromLora()
                        && member.getLastUpdateMillis() > 0
                        && nowMs - member.getLastUpdateMillis() < 240000L) {
                    bgColor = 0xFF00D331; // fresh LoRa fix
                } else if (!member.isOffline(nowMs, 240000L, 240000L) || member.getBorderColor() != null) {
                    if (member.getBorderColor() != null) {
                        try {
                            bgColor = Color.parseColor(member.getBorderColor());
                        } catch (Exception e) {
                            bgColor = 0xFF00B4FF;
                        }
                    } else {
                        bgColor = 0xFF00B4FF;
                    }
                } else {
                    bgColor = 0xFF9E9E9E; // offline grey
                }
            } else {
                bgColor = 0xFF9E9E9E; // stale position grey
            }

            boolean isPhoto = member.getAvatar() != null && !member.getAvatar().isEmpty()
                    && hubLocationImageCache != null;
            MarkerSymbol memberSymbol = null;
            String symbolKey = null;

            if (isPhoto) {
                // The colour is part of the key, so a status change gives a distinct symbol and
                // does not recolour a cached one.
                symbolKey = "avatar|" + member.getAvatar() + "|" + Integer.toHexString(bgColor);
                memberSymbol = groupMemberSymbolCache.get(symbolKey);
                if (memberSymbol == null) {
                    Bitmap photo = hubLocationImageCache.getCachedCircularBitmap(
                            member.getAvatar(), memberPinDp - avatarBorderPx * 2);
                    if (photo != null) {
                        Bitmap pinBitmap = buildMemberAvatarPin(
                                photo, bgColor, memberPinDp, avatarBorderPx);
                        memberSymbol = new MarkerSymbol(new AndroidBitmap(pinBitmap),
                                MarkerSymbol.HotspotPlace.CENTER);
                        groupMemberSymbolCache.put(symbolKey, memberSymbol);
                    } else {
                        // While the avatar downloads, the name-based pin below is shown. The flag
                        // makes the map redraw, and the cache generation in the signature lets a
                        // later call swap in the photo.
                        hubLocationImageCache.cacheImageAsync(member.getAvatar());
                        avatarRequested = true;
                    }
                }
            }
            if (memberSymbol == null) {
                String initials = member.getName() != null ? member.getName() : "";
                symbolKey = "initials|" + initials + "|" + Integer.toHexString(bgColor);
                memberSymbol = groupMemberInitialsCache.get(symbolKey);
                if (memberSymbol == null) {
                    Bitmap pinBitmap = createMemberPinBitmap(initials, bgColor, memberPinDp);
                    memberSymbol = new MarkerSymbol(new AndroidBitmap(pinBitmap),
                            MarkerSymbol.HotspotPlace.CENTER);
                    groupMemberInitialsCache.put(symbolKey, memberSymbol);
                }
            }

            GeoPoint geo = new GeoPoint(member.getLatitude(), member.getLongitude());
            MarkerItem existing = groupMemberMarkersByKey.get(key);
            if (existing != null) {
                GeoPoint old = existing.geoPoint;
                if (old == null
                        || old.getLatitude() != geo.getLatitude()
                        || old.getLongitude() != geo.getLongitude()) {
                    existing.geoPoint = geo;
                    positionsChanged = true;
                }
                // The marker is reassigned only when the symbol key changes, so unchanged pins are
                // not re-rendered.
                if (!symbolKey.equals(groupMemberLastSymbolKey.get(key))) {
                    existing.setMarker(memberSymbol);
                    groupMemberLastSymbolKey.put(key, symbolKey);
                }
            } else {
                MarkerItem item = new MarkerItem(
                        member.getName() != null ? member.getName() : "",
                        member.getRole() != null ? member.getRole() : "", geo);
                item.setMarker(memberSymbol);
                groupMemberMarkerLayer.addItem(item);
                groupMemberMarkersByKey.put(key, item);
                groupMemberLastSymbolKey.put(key, symbolKey);
            }
            pinCount++;
        }

        boolean itemsRemoved = false;
        // Pins whose key was not seen in this pass are removed, along with their symbol-key
        // entries.
        for (java.util.Iterator<Map.Entry<String, MarkerItem>> it = groupMemberMarkersByKey.entrySet().iterator();
             it.hasNext(); ) {
            Map.Entry<String, MarkerItem> e = it.next();
            if (!activeKeys.contains(e.getKey())) {
                groupMemberMarkerLayer.removeItem(e.getValue());
                groupMemberLastSymbolKey.remove(e.getKey());
                it.remove();
                itemsRemoved = true;
            }
        }
        // populate is called only when positions moved and nothing was removed in this pass.
        if (positionsChanged && !itemsRemoved) {
            groupMemberMarkerLayer.populate();
        }
        groupMemberMarkerLayer.update();
        vtmMap.updateMap(avatarRequested);
        groupMemberKeysByIndex.clear();
        if (groupMemberMarkerLayer.getItemList() != null) {
            // Identity lookup over all entries, so this costs members × members per call. An item
            // with no matching key adds null, which keeps later indices aligned.
            for (MarkerInterface marker : groupMemberMarkerLayer.getItemList()) {
                String foundKey = null;
                for (java.util.Map.Entry<String, MarkerItem> e : groupMemberMarkersByKey.entrySet()) {
                    if (e.getValue() == marker) {
                        foundKey = e.getKey();
                        break;
                    }
                }
                groupMemberKeysByIndex.add(foundKey);
            }
        }
        Log.d("GpxMapLayers", "Set group member markers: " + pinCount + " / " + members.size()
                + " pins (skipped = no lat/lon)"
                + (avatarRequested ? ", avatar downloads queued" : "")
                + (positionsChanged ? ", positions re-projected" : ""));
    }

    private static String groupRenderSignature(List<HubGroupMember> members) {
        StringBuilder sb = new StringBuilder(members.size() * 40);
        for (HubGroupMember m : members) {
            if (m == null || m.getLatitude() == null || m.getLongitude() == null) continue;

            // Coordinates are bucketed at 1/30000 degree so tiny jitter does not change the
            // signature; for example latitude 48.00001 gives 1440000.3, which rounds to 1440000.
            double latBucket = m.getLatitude() / 3.3333333333333335e-05;
            double lonBucket = m.getLongitude() / 3.3333333333333335e-05;
            sb.append(memberKey(m)).append('@')
                    .append(Math.round(latBucket)).append(',')
                    .append(Math.round(lonBucket)).append('|')
                    .append(m.isNeedsHelp() ? '1' : '0').append('|')
                    .append(m.getBorderColor()).append('|')
                    .append(m.getAvatar()).append('|')
                    .append(m.getName()).append(';');
        }
        return sb.toString();
    }

    /**
     * Identifiers are tried in a fixed order, and each kind gets its own prefix so, for example, a
     * user id and a membership id with the same text never collide. Returns null when all are null
     * or empty.
     */
    private static String memberKey(HubGroupMember member) {
        if (member == null) return null;
        if (member.getUserId() != null && !member.getUserId().isEmpty()) {
            return "u:" + member.getUserId();
        }
        if (member.getMembershipId() != null && !member.getMembershipId().isEmpty()) {
            return "m:" + member.getMembershipId();
        }
        if (member.getId() != null && !member.getId().isEmpty()) {
            return "i:" + member.getId();
        }
        if (member.getName() != null && !member.getName().isEmpty()) {
            return "n:" + member.getName();
        }
        return null;
    }
    public void removeGroupMemberMarkers() {
        if (groupMemberMarkerLayer != null) {
            vtmMap.layers().remove(groupMemberMarkerLayer);
            groupMemberMarkerLayer = null;
            vtmMap.updateMap(true);
        }
        groupMemberMarkersByKey.clear();
        groupMemberLastSymbolKey.clear();
        groupMemberByKey.clear();
        groupMemberKeysByIndex.clear();
        // Clearing the signature stops the next setGroupMemberMarkers call from being skipped as
        // unchanged.
        lastGroupRenderSig = null;
    }

    public ItemizedLayer getGroupMemberMarkerLayer() { return groupMemberMarkerLayer; }

    public ItemizedLayer getLiveEventMarkerLayer() { return liveEventMarkerLayer; }

    public void setEventPinTapListener(EventPinTapListener listener) {
        this.eventPinTapListener = listener;
    }
}
