package com.renvaren.dmdplayground.hub;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.groups.GroupFile;
import com.renvaren.dmdplayground.hub.navigate.CardListPanel;
import com.renvaren.dmdplayground.hub.navigate.NavigateDetailView;
import com.renvaren.dmdplayground.hub.navigate.Poi;
import com.renvaren.dmdplayground.hub.navigate.RouteSummary;
import com.renvaren.dmdplayground.hub.navigate.Spot;
import com.renvaren.dmdplayground.hub.navigate.TrailGuide;
import com.renvaren.dmdplayground.map.gpx.ColorMarkers;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.KeyHandler;
import com.renvaren.dmdplayground.views.DialogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The hub panel's controller: it holds the panel's context, the hub service, the frame its pages
 * and dialogs show in and the map side's listener, and does the work its page callbacks hand back
 * (search, share links, colour changes, invite countdown, keyword-checked GPX details). The
 * callbacks reach it through the static members, as they were written.
 */
public class HubController implements LocationUploadQueue.UploadListener {

    /** What the hub panel asks of the map screen (MapScreen's HubCallbacks). */
    public interface HubMapListener {
        String savePhotoBundle(Place place, byte[] fullBytes, byte[] thumbBytes);
        boolean canOpenPlace(Place place);
        boolean canCloseView();
        void onOpenRoadbook();
        void onDismiss();
        int getLocationCount();
        int getSelectedRouteCount();
        void onRouteIndexChanged(int index);
        String getSelectedHubId();
        void onRouteReset();
        boolean hasRoutes();
        void onPinDropped(double lat, double lng, String title);
        void onMemberShown(String memberId, String name, String avatarUrl, double lat, double lng);
        void onMemberSelected(String memberId);
        void onRouteSheet(HubGpxFile file);
        void onDeselectMember();
        void onStateReset();
        void onGpxSelected(GpxFile gpxFile);
        void onSearchQueryChanged(String query);
        void onGroupShow(double[] lats, double[] lons);
        void onResetFocus();
        void onPickGpxRequested();
        void onGpxDetailRequested(GpxFile gpxFile);
        boolean hasItem(String itemId);
        void onPlanRefresh();
        void onKeyHandlerAttached(KeyHandler handler);
        void onKeyHandlerDetached(KeyHandler handler);
        void onCenterLocation(double lat, double lng);
        void onRouteRemoved(String routeId);
        void onItemRemoved(String itemId);
        void onFolderChanged(String folderId, String name);
        void onRouteRenamed(String routeId, String folder);
        void onViewersChanged(int viewers);
        void onRouteStateReset(String routeId, boolean hasActiveGroup);
        List getItemsFor(String eventName);
        int getCountFor(String eventName);
        void onRouteOpenRequest(HubGpxFile file, String routeId, String routeName);
        void onRefresh();
        // getRouteCalc() (hub.trips.TripShareManager) and onRoadbookItemSelected(EventDay.EventRoadbookItem)
        // join here once those classes are in the build.
        void onGroupFileOpened(String name, GroupFile file);
        void onFolderOpened(String name);
        void onStopRouteCalc();
        void onRunWhenReady(Runnable runnable, boolean allowPast);
        void onToggleRoute(HubGpxFile file, boolean show);
        boolean onInviteAccepted(String hubId, String shareUrl, String mapUrl, String pin);
        void onNoop();
        boolean isPlaceInView(Place place);
        void onHubItemFocused(String itemId, String title, String imageUrl, double lat, double lng);
        void onGpxSaved(GpxFile file, boolean show);
        void onGpxStateChanged(GpxFile file, JSONObject state);
        void onGpxAdded(GpxFile file);
        void onGpxFavorite(GpxFile gpxFile);
        void onGpxMenu(GpxFile gpxFile);
        void onGpxSyncedState(GpxFile gpxFile);
        File[] getPhotoFiles(GpxFile gpxFile);
        void onStagedPhotoRemoved(GpxFile gpxFile, boolean full);
        void onHubGpxUpdated(HubGpxFile hubFile);
        void onHubGpxDeleted(HubGpxFile hubFile);
        boolean isRouteLoaded(HubGpxFile file);
        void onRouteLabelChanged(int index, String label);
        void onRouteShown(String routeId, List places);
        void onMapCentered(double lat, double lng);
        void onRoadbookOpenedFor(String itemId, String gpxFileName);
        void onPlaceUpdated(Place place);
        boolean hasActiveRoute(String hubId);
        void onPhotoSaved(GpxFile gpxFile, boolean full, byte[] data);
        void onPlaceListsChanged(List recent, List favorites, boolean hasMore);
        void onPlaceOpened(Place place);
        void onShowCurrentLocation();
        void onUseCurrentLocation();
        void onMapPanned(double lat, double lng);
        boolean isOwnedRoute(HubGpxFile file);
        void onGroupMembersChanged(String groupId, String ownerId, boolean share);
        void onRouteChanged(GpxFile file, boolean refresh);
        void onTripsRefreshed();
        void onSync();
        boolean isSelectedId(String currentSelection);
        void onPlaceShowOnMapChanged(Place place, boolean show);
        void onRouteDelete(HubGpxFile hubFile);
        void onRouteToggled(HubGpxFile hubFile, boolean show);
        void onRouteActionRequested(String name, String state);
        void onRouteFilterChanged(String key, String label);
        boolean onHubRouteTapped(HubGpxFile file);
        void onRouteSelectedWithName(String gpxId, String name);
        void onCreateRequested();
        void onRoutesUpdated();
        void onOpenRequested(String id);
    }

    /** Where the map is centred (the invite countdown renews availability there). */
    public interface LocationSource {
        Location getLocation();
    }

    /** The GPX details form: its keyword check hands the entry back through {@link #submitEntry}. */
    public static class EventFormListener {
        public final HubController controller;

        public EventFormListener(HubController controller) {
            this.controller = controller;
        }
    }

    private final Context context;
    private final HubApiService api;
    private final FrameLayout contentFrame;
    private final HubMapListener listener;
    private final LocationSource mapCenter;
    /** The program's photo picker (the detail pages' and the place editor's photos). */
    private final GpxDetailView.PhotoSource photos;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DialogManager dialogs;
    /** The hub search box; its watcher runs the search a moment after the last edit. */
    private final EditText searchField;
    private Runnable pendingSearch;
    private String searchText;

    public HubController(Context context, HubApiService api, FrameLayout contentFrame,
                         HubMapListener listener, LocationSource mapCenter, GpxDetailView.PhotoSource photos) {
        this.context = context;
        this.photos = photos;
        this.api = api;
        this.contentFrame = contentFrame;
        this.listener = listener;
        this.mapCenter = mapCenter;
        this.dialogs = new DialogManager(context);
        this.searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.addTextChangedListener(new SearchTextWatcher(this, searchField));
    }

    public static Context getAppContext(HubController c) { return c.context; }

    public static HubApiService getApiProvider(HubController c) { return c.api; }

    public static Handler getDisplayHandler(HubController c) { return c.handler; }

    public static FrameLayout getContentFrame(HubController c) { return c.contentFrame; }

    /** The map side, which draws the hub's tracks; null when the panel runs without a map. */
    public static HubMapListener getMapListener(HubController c) { return c.listener; }

    public static HubMapListener getHubMapListener(HubController c) { return c.listener; }

    public static LocationSource getMapCenter(HubController c) { return c.mapCenter; }

    public static GpxDetailView.PhotoSource getPhotoSource(HubController c) { return c.photos; }

    /** A hub track changed (its colour): the map draws it again. */
    public static void applyTrack(HubController c, HubGpxFile gpx) {
        c.listener.onHubGpxUpdated(gpx);
    }

    public static void applyEvent(HubController c, HubGpxFile gpx) {
        c.listener.onHubGpxUpdated(gpx);
    }

    public static void runOnUi(HubController c, Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else c.handler.post(r);
    }

    // ---- search ----

    public static EditText getSearchField(HubController c) { return c.searchField; }

    /** The search waiting for the typing to pause. */
    public static Runnable getPendingSearch(HubController c) { return c.pendingSearch; }

    public static void setPendingSearch(HubController c, Runnable search) { c.pendingSearch = search; }

    public static String getSearchText(HubController c) { return c.searchText; }

    public static void setSearchText(HubController c, String query) { c.searchText = query; }

    /** Runs the current search on the open list and the hub's lists (the map side, when there is one, filters its routes by it). */
    public static void reloadSearchResults(HubController c) {
        if (c.openList != null) {
            c.listedIds.clear();
            c.openList.restart();
        }
        if (c.listener != null) c.listener.onSearchQueryChanged(c.searchText == null ? "" : c.searchText);
    }

    // ---- share links ----

    /** Loads a track's share links into {@code container}. */
    public static void reloadLists(HubController c, HubGpxFile gpx, LinearLayout container) {
        c.api.listShareLinks(gpx.getId(), new ListRenderCallback(c, container, gpx));
    }

    /** One share link: its description and state; a tap revokes it, then the list reloads. */
    public static View createListRow(HubController c, HubApiService.ProfileSettings link, Runnable reload) {
        TextView row = createMessageView(c, (link.description.isEmpty() ? link.id : link.description)
                + " · " + link.status + " · " + link.collectedCount);
        row.setOnClickListener(v -> c.api.revokeShareLink(link.id, new ErrorAwareCallback(c, reload)));
        return row;
    }

    /** A new share link: copied to the clipboard and offered to the share sheet. */
    public static void handleShareLink(HubController c, String url) {
        ClipboardManager clipboard = (ClipboardManager) c.context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("link", url));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        c.context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // ---- GPX details ----

    /** Saves a track's details once the keyword check let them through. */
    public static void submitEntry(HubController c, String gpxId, JSONObject details) {
        c.api.updateGpxDetailsWithResult(gpxId, details, new ErrorAwareCallback(c, () -> {
            if (c.listener != null) c.listener.onRoutesUpdated();
        }));
    }

    /** The matches found (flagged keywords, similar places) with a go-ahead in {@code color}. */
    public static void showMatchesDialog(HubController c, String title, String message, List<?> matches,
                                         int color, Runnable onConfirm) {
        StringBuilder text = new StringBuilder(message);
        for (Object match : matches) text.append("\n• ").append(match);
        TextView cancel = createMessageView(c, c.context.getString(android.R.string.cancel));
        TextView go = createMessageView(c, c.context.getString(android.R.string.ok));
        cancel.setOnClickListener(v -> c.dialogs.dismissCurrent());
        go.setOnClickListener(v -> {
            c.dialogs.dismissCurrent();
            onConfirm.run();
        });
        c.dialogs.showOverlayPanel(c.contentFrame, title, createMessageView(c, text.toString()),
                Arrays.asList(cancel, go), Arrays.asList(AppTheme.textSecondary(), color), null);
    }

    // ---- navigate section: the hub's services, routes, spots, trail guides and roadbook catalogue ----

    /** The ids the open list shows so far (the pages stored); a new list starts empty. */
    private final java.util.Set<String> listedIds = new java.util.HashSet<>();

    /** The list page open in the hub's frame, which the search box reloads. */
    private CardListPanel openList;

    /**
     * A list of the navigate section ("services", "routes", "spots", the trail "guides" or the
     * roadbook catalogue's "roadbooks"), ten a page under the section row and the search box; a tapped
     * roadbook goes to {@code onOpen}, any other card opens its detail page, whose "show on map" hands
     * a service or spot to {@code onOpen}.
     */
    public CardListPanel navigatePanel(String section, Consumer<Object> onOpen) {
        listedIds.clear();
        CardListPanel.PageLoader loader;
        java.util.function.Function<Object, String> label;
        if ("routes".equals(section)) {
            loader = (page, callback) -> api.getPublicGpx(page, 10, null, null, null, searchText,
                    new FilteredListCallback(this, true, callback));
            label = item -> ((RouteSummary) item).title + "\n" + ((RouteSummary) item).getDistanceText();
        } else if ("guides".equals(section)) {
            loader = (page, callback) -> api.getSignatureTracks(page, 10, null, null, null, searchText,
                    new ListCallbackForwarder(this, callback));
            label = item -> ((TrailGuide) item).title + "\n" + ((TrailGuide) item).getDistanceText();
        } else if ("roadbooks".equals(section)) {
            loader = (page, callback) -> {
                Location centre = mapCenter != null ? mapCenter.getLocation() : null;
                api.getCatalogueRoadbooks(page, 10, null, null, null, searchText, centre != null ? centre.getLatitude() : null,
                        centre != null ? centre.getLongitude() : null, new ForwardingListCallback(this, callback));
            };
            label = item -> ((Roadbook) item).getDisplayTitle();
        } else if ("spots".equals(section)) {
            loader = (page, callback) -> api.getPublicLocations(page, 10, null, null, searchText,
                    new FilterAndStoreCallback(this, true, callback));
            label = item -> ((Spot) item).title;
        } else {
            loader = (page, callback) -> api.getPublicServices(page, 10, null, null, searchText,
                    new FilterAndStoreCallbackAlt(this, true, callback));
            label = item -> ((Poi) item).getLocation() == null ? ((Poi) item).title
                    : ((Poi) item).title + "\n" + ((Poi) item).getLocation();
        }
        CardListPanel list = new CardListPanel(context, context.getString(ResourceIds2.hub_tile_services), loader, label, item -> {
            if (item instanceof Roadbook) onOpen.accept(item);
            else showInFrame(new NavigateDetailView(this, item, () -> showInFrame(openList.getView()), onOpen).getView());
        });
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        LinearLayout sections = new LinearLayout(context);
        String[][] keys = {{"services", context.getString(R.string.hub_navigate_services)},
                {"routes", context.getString(R.string.hub_navigate_routes)}, {"spots", context.getString(R.string.hub_navigate_spots)},
                {"guides", context.getString(R.string.hub_navigate_guides)}, {"roadbooks", context.getString(R.string.hub_navigate_roadbooks)}};
        for (String[] key : keys) {
            TextView tab = createMessageView(this, key[1]);
            tab.setOnClickListener(v -> {
                CardListPanel next = navigatePanel(key[0], onOpen);
                showInFrame(next.getView());
                next.loadNext();
            });
            sections.addView(tab);
        }
        header.addView(sections);
        if (searchField.getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) searchField.getParent()).removeView(searchField);
        header.addView(searchField);
        list.setHeader(header);
        openList = list;
        return list;
    }

    /** Drops the services a page repeats (the hub's pages shift as entries are added). */
    public static List<Poi> pruneItems(HubController c, List<Poi> items) {
        List<Poi> fresh = new ArrayList<>();
        for (Poi poi : items) if (!c.listedIds.contains(poi.id)) fresh.add(poi);
        return fresh;
    }

    /** Drops the routes a page repeats. */
    public static List<RouteSummary> filterItems(HubController c, List<RouteSummary> items) {
        List<RouteSummary> fresh = new ArrayList<>();
        for (RouteSummary route : items) if (!c.listedIds.contains(route.id)) fresh.add(route);
        return fresh;
    }

    /** The spots of a page, nearest the map centre first when it is known. */
    public static List<Spot> sortItems(HubController c, List<Spot> items) {
        List<Spot> sorted = new ArrayList<>(items);
        Location centre = c.mapCenter != null ? c.mapCenter.getLocation() : null;
        if (centre != null) {
            sorted.sort(java.util.Comparator.comparingDouble(spot -> com.renvaren.dmdplayground.hub.trips.GeoMath.distanceMeters(
                    centre.getLatitude(), centre.getLongitude(), spot.latitude, spot.longitude)));
        }
        return sorted;
    }

    public static void storeServicePage(HubController c, List<Poi> items) {
        for (Poi poi : items) c.listedIds.add(poi.id);
    }

    public static void storeGpxPage(HubController c, List<RouteSummary> items) {
        for (RouteSummary route : items) c.listedIds.add(route.id);
    }

    public static void storeLocationPage(HubController c, List<Spot> items) {
        for (Spot spot : items) c.listedIds.add(spot.id);
    }

    // ---- the rider's hub GPX library: its folders, its files and a file's page ----

    /** The GPX folder last listed (null: the top level), which reloadCurrent2 lists again. */
    private Integer currentGpxFolder;

    /** Lists the GPX folder last opened again: the Gpx{Edit,List,Remove}ReloadCallback answer to a change on the hub. */
    public void reloadCurrent2() {
        CardListPanel panel = gpxPanel(currentGpxFolder);
        showInFrame(panel.getView());
        panel.loadNext();
    }

    /** A folder's GPX (the top level for null) in the hub frame: a folder opens its own list, a file its page. */
    public CardListPanel gpxPanel(Integer folderId) {
        currentGpxFolder = folderId;
        return new CardListPanel(context, context.getString(ResourceIds2.hub_tile_gpx),
                (page, callback) -> api.listGpxFiles(folderId, null, new HubApiService.FolderListCallback() {
                    @Override
                    public void onSuccess(List folders, List files, List breadcrumb, Integer currentFolder) {
                        List<Object> items = new ArrayList<>(folders);
                        items.addAll(files);
                        callback.onPage(items, false);
                    }

                    @Override
                    public void onError(String error) {
                        callback.onError(error);
                    }
                }),
                item -> item instanceof HubFolder ? ((HubFolder) item).getName() + " /" : ((HubGpxFile) item).getTitle(),
                item -> {
                    if (item instanceof HubFolder) {
                        CardListPanel folder = gpxPanel(((HubFolder) item).getId());
                        showInFrame(folder.getView());
                        folder.loadNext();
                    } else {
                        showInFrame(gpxPage((HubGpxFile) item));
                    }
                });
    }

    /**
     * A hub GPX file's page: a colour swatch sets its colour on the hub, "new share link" makes a
     * link (copied and offered to share) under its list of links, and its description is checked
     * for flagged words before it is saved.
     */
    public View gpxPage(HubGpxFile gpx) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(AppTheme.surface());
        page.addView(createMessageView(this, gpx.getTitle()));
        LinearLayout swatches = new LinearLayout(context);
        String[] colors = new String[ColorMarkers.PALETTE.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = String.format("#%06X", ColorMarkers.PALETTE[i] & 0xFFFFFF);
            int index = i;
            View swatch = new View(context);
            swatch.setBackground(ColorMarkers.createMarkerDrawable(context, ColorMarkers.PALETTE[i], colors[i].equalsIgnoreCase(gpx.getColor())));
            swatch.setOnClickListener(v -> api.setGpxColor(gpx.getId(), colors[index], new FileSaveCallback(this, gpx, colors, index)));
            swatches.addView(swatch, new LinearLayout.LayoutParams(DisplayUtils.getScaledPx(32), DisplayUtils.getScaledPx(32)));
        }
        page.addView(swatches);
        LinearLayout links = new LinearLayout(context);
        links.setOrientation(LinearLayout.VERTICAL);
        TextView newLink = createMessageView(this, context.getString(R.string.hub_gpx_new_share_link));
        newLink.setOnClickListener(v -> api.generateShareLink(gpx.getId(), new HubApiService.GpxStats(),
                new RunAfterCallback(this, () -> reloadLists(this, gpx, links))));
        page.addView(newLink);
        page.addView(links);
        EditText description = new EditText(context);
        description.setText(gpx.getDescription());
        page.addView(description);
        TextView save = createMessageView(this, context.getString(R.string.quick_save_save));
        save.setOnClickListener(v -> {
            JSONObject details = new JSONObject();
            try {
                details.put("description", description.getText().toString());
            } catch (org.json.JSONException e) {
                return;
            }
            api.checkGpxKeywords(gpx.getTitle(), description.getText().toString(),
                    new JoinPromptCallback(new EventFormListener(this), gpx.getId(), details));
        });
        page.addView(save);
        reloadLists(this, gpx, links);
        return page;
    }

    /** A page of the hub's own in its frame, in place of the one shown. */
    public void showInFrame(View page) {
        contentFrame.removeAllViews();
        contentFrame.addView(page);
    }

    // ---- the place editor: a shared place's page ----

    /** The open place editor, its form listener and what runs when it is left. */
    private PlaceEditorView placeEditor;
    private HubEventListener placeForm;
    private Runnable onPlaceClosed;

    /**
     * A place's page in the hub's frame: the place editor. Leaving it, or a submitted edit, clears the
     * frame and runs {@code onClose}.
     */
    public void openPageWithCallback(Place place, Runnable onClose) {
        placeForm = new HubEventListener(this, place);
        placeEditor = new PlaceEditorView(context, place, placeForm);
        onPlaceClosed = onClose;
        showInFrame(placeEditor.getView());
    }

    public static PlaceEditorView getPlaceEditor(HubController c) { return c.placeEditor; }

    /** The map side's form listener (picking the coordinates on the map); none while the map side is out. */
    public static PlaceEditorView.FormListener getListener(HubController c) { return null; }

    public static Runnable getOnPlaceClosed(HubController c) { return c.onPlaceClosed; }

    public static void clearContent(HubController c) {
        c.contentFrame.removeAllViews();
        c.placeEditor = null;
        c.onPlaceClosed = null;
    }

    public static void closePlaceEditor(HubController c) { clearContent(c); }

    /**
     * The edited place is kept and sent: one still waiting in the upload queue is sent with its edit and
     * its photos by the queue; one on the hub is updated there and its photos uploaded. The editor closes.
     */
    public static void submitPlace(HubController c, String title, JSONObject form, Place place) {
        place.setTitle(title);
        place.setDescription(form.optString("description"));
        place.setMainCategory(form.optString("main_category"));
        place.setLatitude(form.optDouble("latitude"));
        place.setLongitude(form.optDouble("longitude"));
        place.setPublic(form.optBoolean("public"));
        byte[][] photos = new byte[2][];
        for (int i = 0; i < photos.length && c.placeEditor != null; i++) {
            if (c.placeEditor.getPhoto(i) == null) continue;
            java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
            c.placeEditor.getPhoto(i).compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, jpeg);
            photos[i] = jpeg.toByteArray();
        }
        HubEventListener editorForm = c.placeForm;
        if (place.isLocal()) {
            new HubLocationStore(c.context).updateLocal(place);
            LocationUploadQueue.stagePhotos(c.context, place.getId(), photos);
            com.renvaren.dmdplayground.DMDApplication.showToast(c.context.getString(R.string.quick_save_saved));
            editorForm.onBackRequested();
            return;
        }
        JSONObject payload;
        try {
            payload = new JSONObject(form.toString()).put("action", "update").put("location_id", place.getId()).put("title", title);
        } catch (org.json.JSONException e) {
            return;
        }
        c.api.updateLocation(payload, new HubApiService.LocationUpdateCallback() {
            @Override
            public void onSuccess(boolean isPublic, Boolean approved, boolean missingOnly, String notice) {
                place.setPublic(isPublic);
                for (int i = 0; i < photos.length; i++) {
                    if (photos[i] != null) c.api.uploadLocationImage(place.getId(), photos[i], i + 1, new HubApiService.TextCallback() {
                        @Override public void onSuccess(String url) { }
                        @Override public void onError(String message) { com.renvaren.dmdplayground.DMDApplication.showToast(message); }
                    });
                }
                com.renvaren.dmdplayground.DMDApplication.showToast(notice != null ? notice : c.context.getString(R.string.quick_save_saved));
                editorForm.onBackRequested();
            }

            @Override
            public void onError(String error) {
                com.renvaren.dmdplayground.DMDApplication.showToast(c.context.getString(R.string.hub_list_failed, error));
            }
        });
    }

    /** A place uploaded while its editor is open carries its hub id from now on, so its edit updates it there. */
    @Override
    public void onLocationUploaded(String localId, String serverId) {
        if (placeForm != null && localId.equals(placeForm.place.getId())) placeForm.place.setId(serverId);
    }

    @Override
    public void onPhotoUploaded() { }

    @Override
    public void onQueueDrained() { }

    // ---- group invite countdown ----

    /**
     * The invite countdown's anchor left the screen: the task posts itself no more, and the
     * availability it renewed lapses at its expiry on the server.
     */
    public static void stopCountdown(HubController c) {
    }

    /** A rider who took the invite. */
    public static View createEntryView(HubController c, HubApiService.GroupAccess.GroupAttribute entry) {
        return createMessageView(c, entry.value);
    }

    // ---- views ----

    public static TextView createMessageView(HubController c, String text) {
        TextView view = new TextView(c.context);
        view.setText(text);
        view.setTextColor(AppTheme.textPrimary());
        int pad = DisplayUtils.getScaledPx(12);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    /** A gap of {@code heightDp} between cards. */
    public static View createGapView(HubController c, int heightDp) {
        View gap = new View(c.context);
        gap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.getScaledPx(heightDp)));
        return gap;
    }
}
