/*
 * Builds and edits user-saved map locations through a chain of dialogs: title, categories,
 * description, ground, tags, vehicles and phone. SaveNewLocation fills a new EntityLocations row
 * that is flagged dirty with a CREATE action. It inserts the row in the background, refreshes the
 * list dialog and the map, and then either queues the row for sync or opens the title dialog. Each
 * step first writes its field into the in-memory entity. It then queues a task on
 * runInSingleThread_1 that updates that one column, copies back any server id found in the stored
 * row and marks the row dirty for sync. In the chained flow the positive button of each step opens
 * the next one, and every step closes the dialog held in the shared nameDialog field before
 * showing its own.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.MyLocations;

import android.location.Location;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutPutButtonsAndText;
import com.renvaren.dmd2launcher.Dialogs.types.grid_selection;
import com.renvaren.dmd2launcher.Dialogs.types.tag_selection;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Each public start method works both as a chain step and as a standalone editor. With editLater
 * false the buttons read Save and Cancel, and only Save writes. With editLater true they read Next
 * and Finish: Finish saves and stops, and Next saves and opens the following step. The
 * new-location title dialog is the exception, with fixed labels.
 */
public class LocationSaveEdit {

    /**
     * Source of the context, resources, database, threading helpers, dialog manager and the
     * locations manager that is used to refresh views and start sync.
     */
    private final MapInstance mapInstance;

    public LocationSaveEdit(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    /**
     * The dialog this editor currently shows, or null. Every step and every button callback closes
     * and clears it first, so moving between steps does not leave the previous dialog open.
     */
    private DMDDialog nameDialog = null;


    /**
     * TitleText becomes the title and postDescription is stored as the address, while the
     * description starts empty. The method returns at once because the insert and everything after
     * it run on the background runner. With editLater true no dialog opens and the row is only
     * queued for sync. With editLater false the title dialog opens in chained mode with
     * newLocation set.
     */
    public void SaveNewLocation(Location loc, String TitleText, String postDescription, boolean editLater) {

        // Without a location there are no coordinates to store, so nothing is inserted and no
        // dialog opens.
        if (loc == null) {
            return;

        }

        // Each setter sits in its own try block, so one failing field leaves the other fields set
        // and the insert still happens.
        EntityLocations ent = new EntityLocations();

        try {
            ent.setLatitude(loc.getLatitude());
        } catch (Throwable ignored) {
        }

        try {
            ent.setLongitude(loc.getLongitude());
        } catch (Throwable ignored) {
        }

        // Altitude is written only when the fix carries one; otherwise the entity keeps its own
        // default.
        try {
            if (loc.hasAltitude()) {
                ent.setAltitude(loc.getAltitude());
            }
        } catch (Throwable ignored) {
        }

        try {
            ent.setTitle(TitleText);
        } catch (Throwable ignored) {
        }

        try {
            ent.setDescription("");
        } catch (Throwable ignored) {
        }

        try {
            ent.setAddress(postDescription);
        } catch (Throwable ignored) {
        }

        // New rows start private and unapproved.
        try {
            ent.setPublic(false);
        } catch (Throwable ignored) {
        }

        try {
            ent.setApproved(false);
        } catch (Throwable ignored) {
        }

        // Whether the marker shows comes from the map preference for new locations; if reading it
        // throws, the field keeps its default.
        try {
            ent.setShowOnMap(mapInstance.getPreferencesManagerMap().getShowOnMapNewLocationDefault());
        } catch (Throwable ignored) {
        }

        // Captured once here, so the local update time is when the entity was built, not when the
        // insert ran.
        long entUpdatedAt = System.currentTimeMillis();

        // The sync fields describe a row the server has never seen: an empty server id, zero
        // remote and sync times, not deleted, no conflict, dirty, and pending CREATE.
        // markDirtyForSync later relies on the empty server id to choose CREATE.
        try {
            ent.setServer_id("");
        } catch (Throwable ignored) {
        }

        try {
            ent.setRemote_updated_at(0L);
        } catch (Throwable ignored) {
        }

        try {
            ent.setLocal_updated_at(entUpdatedAt);
        } catch (Throwable ignored) {
        }

        try {
            ent.setLast_synced_at(0L);
        } catch (Throwable ignored) {
        }

        try {
            ent.setIs_deleted(false);
        } catch (Throwable ignored) {
        }

        try {
            ent.setDeleted_at(0L);
        } catch (Throwable ignored) {
        }

        try {
            ent.setHas_conflict(false);
        } catch (Throwable ignored) {
        }

        try {
            ent.setIs_dirty(true);
        } catch (Throwable ignored) {
        }

        try {
            ent.setPending_action("CREATE");
        } catch (Throwable ignored) {
        }

        // Everything from the insert onward runs inside this background block, after
        // SaveNewLocation has already returned.
        mapInstance.runInBackgroundSlowMulti(() -> {

            // -1 means "no id yet"; it remains only if both insert attempts fail.
            long newId = -1L;

            // A failed insert gets one retry. A second failure is swallowed, and the rest of the
            // block still runs using the entity's existing id.
            try {
                newId = mapInstance.getDatabase().daoEntityLocations().insert(ent);
            } catch (Throwable ignored) {
                try {
                    newId = mapInstance.getDatabase().daoEntityLocations().insert(ent);
                } catch (Throwable ignored2) {
                }
            }

            // Only a positive row id is copied into the entity, since every later DAO call is
            // keyed on ent.getId().
            if (newId > 0) {
                try {
                    ent.id = newId;
                } catch (Throwable ignored) {
                }
            }

            // Both refreshes run after the insert so that the list dialog and the map include the
            // new row.
            try {
                mapInstance.getLocationsManager().getMyLocationsManager().notifyMyLocationsDialog();
            } catch (Throwable ignored) {
            }

            try {
                mapInstance.getLocationsManager().getMyLocationsManager().loadLocationsToMap();
            } catch (Throwable ignored) {
            }

            // With editLater true the row goes straight to sync. With false the dialog chain
            // starts, and each step marks the row dirty itself.
            if (editLater) {
                markDirtyForSync(ent);
            } else {

                try {
                    // The title dialog goes through the main-thread handler because this code runs
                    // inside the block handed to the background runner.
                    mapInstance.getMainThreadHandler().post(() -> {
                        try {
                            // Passing editLater true lets result 1 chain on to categories, and
                            // newLocation true selects the three-button dialog whose result 3
                            // deletes the row.
                            startChainTitle(ent, true, true);
                        } catch (Throwable ignored) {
                        }
                    });
                } catch (Throwable ignored) {
                }

            }

        });

    }

    /**
     * Records the row as needing upload, then asks the locations manager to sync. The action is
     * CREATE while the entity's server id is null or blank, and UPDATE once it has one; a server
     * id made only of spaces still counts as blank and gives CREATE. Any failure, including one in
     * the DAO call, is swallowed, and in that case the sync request is skipped as well.
     */
    private void markDirtyForSync(EntityLocations loc) {

        if (loc == null) {
            return;
        }

        // One timestamp is passed along with the dirty flag for this change.
        long now = System.currentTimeMillis();

        try {
            String serverId = loc.getServer_id();
            String pending = "CREATE";
            if (serverId != null && !serverId.trim().isEmpty()) {
                pending = "UPDATE";
            }

            mapInstance.getDatabase().daoEntityLocations().markDirty(loc.getId(), true, pending, now);
            mapInstance.getLocationsManager().syncMyLocations();
        } catch (Throwable ignored) {
        }

    }

    /**
     * With newLocation the dialog has three accepted results. Result 1 saves and, when editLater
     * is set, continues to categories. Result 2 saves only when editLater is set. Result 3 saves
     * the title and then deletes the location. Without newLocation a two-button dialog is used,
     * and result 3 is not accepted.
     */
    public void startChainTitle(EntityLocations ent, boolean editLater, boolean newLocation) {

        // Closing first means that re-entering the title step never leaves an earlier dialog open.
        if (nameDialog != null) {
            nameDialog.close();
            nameDialog = null;
        }

        // Checked after the close, so a null entity still clears any open dialog.
        if (ent == null) {
            return;
        }

        if (newLocation) {

            dialogOutPutButtonsAndText title = (id, description) -> {

                if (nameDialog != null) {
                    nameDialog.close();
                    nameDialog = null;
                }

                // Any other result leaves the entity and the database untouched; result 2 saves
                // only in the chained flow.
                if (!(id == 3 || id == 1 || (editLater && id == 2))) {
                    return;
                }

                // The in-memory entity changes first, so the list dialog notified next can show
                // the new title without waiting for the database write.
                ent.setTitle(description);

                mapInstance.getLocationsManager().getMyLocationsManager().notifyMyLocationsDialog();

                // The database work is queued as one task whose steps run in order, so the row is
                // read back only after its title is written.
                mapInstance.runInSingleThread_1(() -> {

                    mapInstance.getDatabase().daoEntityLocations().updateTitle(ent.getId(), description);

                    EntityLocations updatedTitle = mapInstance.getDatabase().daoEntityLocations().getById(ent.getId());
                    // If the stored row already has a non-empty server id that the entity lacks or
                    // holds differently, it is copied into the entity. This makes markDirtyForSync
                    // below pick UPDATE rather than CREATE. For example, an entity with an empty
                    // server id whose stored row has one takes that id, and the action becomes
                    // UPDATE.
                    if (updatedTitle != null
                            && updatedTitle.getServer_id() != null
                            && !updatedTitle.getServer_id().isEmpty()
                            && (ent.getServer_id() == null || ent.getServer_id().isEmpty() || !ent.getServer_id().equals(updatedTitle.getServer_id()))) {
                        ent.setServer_id(updatedTitle.getServer_id());
                    }

                    // Result 3 still writes the title above before the location is removed; every
                    // other accepted result queues the row for sync.
                    if (id == 3) {
                        mapInstance.getLocationsManager().getMyLocationsManager().deleteMyLocation(ent);
                    } else {
                        markDirtyForSync(ent);
                    }

                });

                // The map is reloaded from the calling thread right after the write is queued.
                mapInstance.getLocationsManager().getMyLocationsManager().loadLocationsToMap();

                // Only result 1 continues the chain; saving with result 2 in chained mode ends it
                // here.
                if (id == 1 && editLater) {
                    startChainCategories(ent, true);
                }

            };

            // These three labels stay the same whether or not editLater is set.
            String next = mapInstance.getContext().getResources().getString(R.string.next);
            String finish = mapInstance.getContext().getResources().getString(R.string.finish);
            String cancel = mapInstance.getContext().getResources().getString(R.string.cancel);

            // A null title is shown as an empty field.
            String initial = (ent.getTitle() != null) ? ent.getTitle() : "";

            nameDialog = mapInstance.getUiManager().getDialogManager().inputThreeButtonTextAndButtonDialog(
                    title,
                    mapInstance.getContext().getResources().getString(R.string.location_manager_my_locations_edit_set_title),
                    "",
                    next,
                    finish,
                    cancel,
                    initial,
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.location_notification_icon),
                    false,
                    true,
                    true
            );

        } else {

            // Same save path as the new-location branch, but without the delete outcome.
            dialogOutPutButtonsAndText title = (id, description) -> {

                if (nameDialog != null) {
                    nameDialog.close();
                    nameDialog = null;
                }

                // When editLater is false only result 1 saves, so the second button acts as
                // cancel.
                if (!(id == 1 || (editLater && id == 2))) {
                    return;
                }

                ent.setTitle(description);

                mapInstance.getLocationsManager().getMyLocationsManager().notifyMyLocationsDialog();

                mapInstance.runInSingleThread_1(() -> {

                    mapInstance.getDatabase().daoEntityLocations().updateTitle(ent.getId(), description);

                    EntityLocations updatedTitle = mapInstance.getDatabase().daoEntityLocations().getById(ent.getId());
                    if (updatedTitle != null
                            && updatedTitle.getServer_id() != null
                            && !updatedTitle.getServer_id().isEmpty()
                            && (ent.getServer_id() == null || ent.getServer_id().isEmpty() || !ent.getServer_id().equals(updatedTitle.getServer_id()))) {
                        ent.setServer_id(updatedTitle.getServer_id());
                    }

                    // An existing location is always queued for sync here and is never deleted.
                    markDirtyForSync(ent);

                });

                mapInstance.getLocationsManager().getMyLocationsManager().loadLocationsToMap();

                if (id == 1 && editLater) {
                    startChainCategories(ent, true);
                }

            };

            String next = mapInstance.getContext().getResources().getString(R.string.next);
            String finish = mapInstance.getContext().getResources().getString(R.string.finish);

            // A standalone edit relabels the buttons Save and Cancel, which matches the rule above
            // that ignores result 2 without editLater.
            if (!editLater) {
                next = mapInstance.getContext().getResources().getString(R.string.save);
                finish = mapInstance.getContext().getResources().getString(R.string.cancel);
            }

            String initial = (ent.getTitle() != null) ? ent.getTitle() : "";

            nameDialog = mapInstance.getUiManager().getDialogManager().inputTwoButtonTextAndButtonDialog(
                    title,
                    mapInstance.getContext().getResources().getString(R.string.location_manager_my_locations_edit_set_title),
                    "",
                    next,
                    finish,
                    initial,
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.location_notification_icon),
                    false,
                    true,
                    true
            );

        }

    }

    /**
     * Shows a multi-select grid of the fixed categories, with one optional main category. The
     * selected names are stored as one comma-joined string in array order, and the main category
     * is stored separately. Buttons are recognised by their label text, not by a numeric id. The
     * positive button always saves, and the neutral button saves only in the chained flow.
     */
    public void startChainCategories(EntityLocations ent, boolean editLater) {

        if (nameDialog != null) {
            nameDialog.close();
            nameDialog = null;
        }

        // Labels are resolved once here and reused in the callback to tell the buttons apart.
        String positive = mapInstance.getContext().getResources().getString(editLater ? R.string.next : R.string.save);
        String neutral = mapInstance.getContext().getResources().getString(editLater ? R.string.finish : R.string.cancel);

        // These strings are both the labels shown and the values stored. A stored name missing
        // from this array is never written back on save, because the saved string is built only
        // from this array.
        final String[] categories = new String[]{
                "Fuel Station",
                "Restaurant",
                "Accommodation",
                "View Point",
                "Cave",
                "Campground",
                "Peak",
                "Wild Camping Spot",
                "Water Source",
                "Picnic Area",
                "River or Lake Side",
                "Historic / Ruins",
                "Monument",
                "Natural Highlight",
                "Motorcycle & Car Parking",
                "RV Parking",
                "Swim (Lake / River / Beach)",
                "Start of a Good Trail",
                "Other (will not be public)",
                "Fence (will not be public)",
                "Home (will not be public)",
                "Work (will not be public)",
                "Danger (will not be public)"
        };

        // Rebuilds the current selection from the stored string; "Cave, , Peak" gives {Cave, Peak}
        // because empty pieces are skipped.
        HashSet<String> initialSelected = new HashSet<>();
        String mainCategory = null;
        try {
            String current = null;
            if (ent != null) {
                current = ent.getCategory();
            }
            if (current != null) {
                current = current.trim();
            }
            if (current != null && !current.isEmpty()) {
                String[] chunks = current.split(",");
                for (String part : chunks) {
                    if (part == null) {
                        continue;
                    }
                    String trimmed = part.trim();
                    if (trimmed.isEmpty()) {
                        continue;
                    }
                    initialSelected.add(trimmed);
                }
            }
        } catch (Throwable ignored) {
        }

        // A blank main category is treated as none, so the dialog receives null rather than an
        // empty string.
        try {
            String mainCurrent = null;
            if (ent != null) {
                mainCurrent = ent.getMain_category();
            }
            if (mainCurrent != null) {
                mainCurrent = mainCurrent.trim();
            }
            if (mainCurrent != null && mainCurrent.isEmpty()) {
                mainCurrent = null;
            }
            mainCategory = mainCurrent;
        } catch (Throwable ignored) {
        }

        List<grid_selection.GridItem> items = new ArrayList<>(categories.length);
        for (String group : categories) {
            // Each category's icon comes from MyLocationIcons, looked up by the same name.
            int icon = MyLocationIcons.getIcon(group);
            items.add(new grid_selection.GridItem(group, group,
                    AppCompatResources.getDrawable(mapInstance.getContext(), icon)));
        }

        // The overload without a main item forwards null, so both overloads share one save path.
        grid_selection.GridSelectionOutput out = new grid_selection.GridSelectionOutput() {
            @Override
            public void pressedButton(String tag, List<grid_selection.GridItem> selectedItems) {
                pressedButton(tag, selectedItems, null);
            }

            @Override
            public void pressedButton(String tag, List<grid_selection.GridItem> selectedItems, grid_selection.GridItem mainItem) {

                if (nameDialog != null) {
                    nameDialog.close();
                    nameDialog = null;
                }

                // The button is identified by equality with the resolved label; a null tag matches
                // neither label and is ignored.
                boolean isPositive = (tag != null && tag.equals(positive));
                if (!(isPositive || (editLater && tag != null && tag.equals(neutral)))) {
                    return;
                }

                // Selected ids are collected into a set; null items and null ids are skipped, and
                // duplicates collapse.
                Set<String> chosenSet = new HashSet<>();
                if (selectedItems != null) {
                    for (grid_selection.GridItem item : selectedItems) {
                        if (item == null) {
                            continue;
                        }
                        String id = item.getId();
                        if (id == null) {
                            continue;
                        }
                        chosenSet.add(id);
                    }
                }

                // Joining in array order keeps the stored string independent of tap order;
                // selecting Cave and then Restaurant saves "Restaurant, Cave".
                StringBuilder sb = new StringBuilder();
                for (String group : categories) {
                    if (!chosenSet.contains(group)) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(group);
                }

                String toSave = sb.toString().trim();

                // The main category is picked in this order: the dialog's main item if it is among
                // the selection, else the first selected item flagged as main, else the only
                // selection when exactly one is chosen. With Peak alone selected and no flag, Peak
                // becomes main. With two selected and no flag, main stays null.
                String mainSelected = null;
                if (mainItem != null && mainItem.getId() != null && chosenSet.contains(mainItem.getId())) {
                    mainSelected = mainItem.getId();
                } else if (selectedItems != null) {
                    for (grid_selection.GridItem item : selectedItems) {
                        if (item == null) {
                            continue;
                        }
                        if (item.isMain() && item.getId() != null && chosenSet.contains(item.getId())) {
                            mainSelected = item.getId();
                            break;
                        }
                    }
                }

                if ((mainSelected == null || mainSelected.trim().isEmpty()) && chosenSet.size() == 1) {
                    mainSelected = chosenSet.iterator().next();
                }

                // A blank main id is stored as null.
                if (mainSelected != null && mainSelected.trim().isEmpty()) {
                    mainSelected = null;
                }

                // Both fields are set on the entity before the list dialog is notified, and are
                // written to the database afterwards.
                ent.setCategory(toSave);
                ent.setMain_category(mainSelected);

                mapInstance.getLocationsManager().getMyLocationsManager().notifyMyLocationsDialog();

                final String finalMainSelected = mainSelected;
                // Category and main category are two separate column updates inside one queued
                // task, followed by the server id read-back and the dirty mark.
                mapInstance.runInSingleThread_1(() -> {

                    mapInstance.getDatabase().daoEntityLocations().updateCategory(ent.getId(), toSave);
                    mapInstance.getDatabase().daoEntityLocations().updateMainCategory(ent.getId(), finalMainSelected);

                    EntityLocations updatedCategory = mapInstance.getDatabase().daoEntityLocations().getById(ent.getId());
                    if (updatedCategory != null
                            && updatedCategory.getServer_id() != null
                            && !updatedCategory.getServer_id().isEmpty()
                            && (ent.getServer_id() == null || ent.getServer_id().isEmpty() || !ent.getServer_id().equals(updatedCategory.getServer_id()))) {
                        ent.setServer_id(updatedCategory.getServer_id());
                    }

                    markDirtyForSync(ent);

                });

                mapInstance.getLocationsManager().getMyLocationsManager().loadLocationsToMap();

                // Only the positive button continues the chain. The neutral button saves only in
                // the chained flow, where it is Finish, and stops here.
                if (editLater && isPositive) {
                    startChainDescription(ent, true);
                }

            }
        };

        // The stored selection and main category preset the grid.
        nameDialog = mapInstance.getUiManager().getDialogManager().gridSelectionDialog(
                out,
                positive,
                neutral,
                items,
                initialSelected,
                mainCategory,
                true,
                false,
                true
        );

    }

    /**
     * Edits the free-text description. Result 1 saves and, in the chained flow, opens the ground
     * step. Result 2 saves only in the chained flow and ends it there. The text is stored as
     * given, without trimming.
     */
    public void startChainDescription(EntityLocations ent, boolean editLater) {

        if (nameDialog != null) {
            nameDialog.close();
            nameDialog = null;
        }

        dialogOutPutButtonsAndText description = (id, editTextText) -> {

            if (nameDialog != null) {
                nameDialog.close();
                nameDialog = null;
            }

            if (!(id == 1 || (editLater && id == 2))) {
                return;
            }

            ent.setDescription(editTextText);

            mapInstance.getLocationsManager().getMyLocationsManager().notifyMyLocationsDialog();

            mapInstance.runInSingleThread_1(() -> {

                mapInstance.getDatabase().daoEntityLocations().updateDescription(ent.getId(), editTextText);

                EntityLocations updatedDescription = mapInstance.getDatabase().daoEntityLocations().getById(ent.getId());
                if (updatedDescription != null
                        && updatedDescription.getServer_id() != null
                        && !updatedDescription.getServer_id().isEmpty()
                        && (ent.getServer_id() == null || ent.getServer_id().isEmpty() || !ent.getServer_id().equals(updatedDescription.getServer_id()))) {
                    ent.setServer_id(updatedDescription.getServer_id());
                }

                markDirtyForSync(ent);

            });

            // Only result 1 continues the chain; saving with result 2 ends it here.
            if (id == 1 && editLater) {
                startChainGround(ent, true);
            }

        };

        String next = mapInstance.getContext().getResources().getString(R.string.next);
        String finish = mapInstance.getContext().getResources().getString(R.string.finish);

        // A standalone edit relabels the buttons Save and Cancel.
        if (!editLater) {
            next = mapInstance.getContext().getResources().getString(R.string.save);
            finish = mapInstance.getContext().getResources().getString(R.string.cancel);
        }

        // The current description is passed as the initial text as it is, unlike the title step,
        // which replaces null with an empty string.
        nameDialog = mapInstance.getUiManager().getDialogManager().inputTwoButtonTextAndButtonDialog(
                description,
                mapInstance.getContext().getResources().getString(R.string.location_manager_my_locations_edit_set_description),
                "",
                next,
                finish,
                ent.getDescription(),
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.location_notification_icon),
                false,
                true,
                true
        );

    }

    /**
     * Picks one ground type from four fixed options and stores it as a single string, or as an
     * empty string when nothing is chosen.
     */
    public void startChainGround(EntityLocations ent, boolean editLater) {

        if (nameDialog != null) {
            nameDialog.close();
            nameDialog = null;
        }

        String positive = mapInstance.getContext().getResources().getString(editLater ? R.string.next : R.string.save);
        String neutral = mapInstance.getContext().getResources().getString(editLater ? R.string.finish : R.string.cancel);

        final String[] ground = new String[]{
                "Paved",
                "Unpaved - Easy / Compacted",
                "Unpaved - Medium / Loosened",
                "Unpaved - Hard / Very Soft"
        };

        // The stored value is taken whole rather than split on commas, since this step saves only
        // one option.
        HashSet<String> initialSelected = new HashSet<>();
        try {
            String current = null;
            if (ent != null) {
                current = ent.getGround();
            }
            if (current != null) {
                current = current.trim();
            }
            if (current != null && !current.isEmpty()) {
                initialSelected.add(current);
            }
        } catch (Throwable ignored) {
        }

        // Paved and any unmatched name fall through to the road icon; the three unpaved grades use
        // green, orange and red dirt icons.
        List<grid_selection.GridItem> items = new ArrayList<>(ground.length);
        for (String group : ground) {
            int icon;
            switch (group) {
                case "Unpaved - Easy / Compacted" -> icon = R.drawable.icon_dirt_green;
                case "Unpaved - Medium / Loosened" -> icon = R.drawable.icon_dirt_orange;
                case "Unpaved - Hard / Very Soft" -> icon = R.drawable.icon_dirt_red;
                default -> icon = R.drawable.road_icon;
            }
            items.add(new grid_selection.GridItem(group, group,
                    AppCompatResources.getDrawable(mapInstance.getContext(), icon)));
        }

        grid_selection.GridSelectionOutput out = new grid_selection.GridSelectionOutput() {
            @Override
            public void pressedButton(String tag, List<grid_selection.GridItem> selectedItems) {
                pressedButton(tag, selectedItems, null);
            }

            @Override
            public void pressedButton(String tag, List<grid_selection.GridItem> selectedItems, grid_selection.GridItem mainItem) {

                if (nameDialog != null) {
                    nameDialog.close();
                    nameDialog = null;
                }

                boolean isPositive = (tag != null && tag.equals(positive));
                if (!(isPositive || (editLater && tag != null && tag.equals(neutral)))) {
                    return;
                }

                Set<String> chosenSet = new HashSet<>();
                if (selectedItems != null) {
                    for (grid_selection.GridItem item : selectedItems) {
                        if (item == null) {
                            continue;
                        }
                        String id = item.getId();
                        if (id == null) {
                            continue;
                        }
                        chosenSet.add(id);
                    }
                }

                // Only the first chosen option in array order is kept, so if the dialog reported
                // both Paved and a grade, Paved wins. When nothing is chosen, an empty string is
                // saved and the field is cleared.
                String toSave = "";
                for (String group : ground) {
                    if (!chosenSet.contains(group)) {
                        continue;
                    }
                    toSave = group;
                    break;
                }

                ent.setGround(toSave);

                mapInstance.getLocationsManager().getMyLocationsManager().notifyMyLocationsDialog();

                final String finalToSave = toSave;
                mapInstance.runInSingleThread_1(() -> {

                    mapInstance.getDatabase().daoEntityLocations().updateGround(ent.getId(), finalToSave);

                    EntityLocations updatedGround = mapInstance.getDatabase().daoEntityLocations().getById(ent.getId());
                    if (updatedGround != null
                            && updatedGround.getServer_id() != null
                            && !updatedGround.getServer_id().isEmpty()
                            && (ent.getServer_id() == null || ent.getServer_id().isEmpty() || !ent.getServer_id().equals(updatedGround.getServer_id()))) {
                        ent.setServer_id(updatedGround.getServer_id());
                    }

                    markDirtyForSync(ent);

                });

                // In the chained flow the positive button moves on to tags.
                if (editLater && isPositive) {
                    startChainUserTags(ent, true);
                }

            }
        };

        // No main item is passed for ground.
        nameDialog = mapInstance.getUiManager().getDialogManager().gridSelectionDialog(
                out,
                positive,
                neutral,
                items,
                initialSelected,
                null,
                false,
                true,
                true
        );

    }

    /**
     * Offers as candidates every distinct tag found on any stored location plus this entity's own
     * tags, so a tag created on one location is offered on the others. Loading runs on
     * runInSingleThread_1, and the dialog is then posted to the main thread. The add-tag button
     * opens a text input, saves the new tag immediately and reopens this step.
     */
    public void startChainUserTags(EntityLocations ent, boolean editLater) {

        // The open dialog is closed right away, although the new one appears only after the
        // database read.
        if (nameDialog != null) {
            nameDialog.close();
            nameDialog = null;
        }

        mapInstance.runInSingleThread_1(() -> {

            // If reading all rows fails, the list stays null and only the entity's own tags are
            // offered.
            List<EntityLocations> all = null;
            try {
                all = mapInstance.getDatabase().daoEntityLocations().getAllLocations();
            } catch (Throwable ignored) {
            }

            // Insertion order is kept, so tags appear once each, in the order they are first met
            // across rows.
            LinkedHashSet<String> tagSetGlobal = new LinkedHashSet<>();

            if (all != null) {
                for (EntityLocations row : all) {
                    if (row == null) {
                        continue;
                    }
                    String current = null;
                    try {
                        current = row.getTags();
                    } catch (Throwable ignored) {
                    }

                    if (current == null) {
                        continue;
                    }

                    current = current.trim();
                    if (current.isEmpty()) {
                        continue;
                    }

                    // Stored tags are comma-separated; "Shade, ,Quiet" yields Shade and Quiet.
                    String[] chunks = current.split(",");
                    for (String part : chunks) {
                        if (part == null) {
                            continue;
                        }
                        String trimmed = part.trim();
                        if (trimmed.isEmpty()) {
                            continue;
                        }
                        tagSetGlobal.add(trimmed);
                    }
                }
            }

            // The entity's own tags are preselected and also added to the candidates. This way a
            // tag already set on the entity but not yet in the rows read above is still offered.
            HashSet<String> initialSelected = new HashSet<>();
            try {
                String current = null;
                if (ent != null) {
                    current = ent.getTags();
                }
                if (current != null) {
                    current = current.trim();
                }
                if (current != null && !current.isEmpty()) {
                    String[] chunks = current.split(",");
                    for (String part : chunks) {
                        if (part == null) {
                            continue;
                        }
                        String trimmed = part.trim();
                        if (trimmed.isEmpty()) {
                            continue;
                        }
                        initialSelected.add(trimmed);
                        tagSetGlobal.add(trimmed);
                    }
                }
            } catch (Throwable ignored) {
            }

            // This snapshot of candidates feeds the dialog, and later sets the order of tags after
            // a new one is added.
            ArrayList<String> availableTags = new ArrayList<>(tagSetGlobal);

            // Building the dialog is posted to the main thread because this block runs on
            // runInSingleThread_1.
            mapInstance.getMainThreadHandler().post(() -> {

                String positive = mapInstance.getContext().getResources().getString(editLater ? R.string.next : R.string.save);
                String neutral = mapInstance.getContext().getResources().getString(editLater ? R.string.finish : R.string.cancel);
                String addTag = mapInstance.getContext().getString(R.string.location_manager_my_locations_edit_add_tag);

                tag_selection.TagSelectionOutput out = new tag_selection.TagSelectionOutput() {
                    @Override
                    public void pressedButton(String tag, List<String> selectedTags) {

                        if (nameDialog != null) {
                            nameDialog.close();
                            nameDialog = null;
                        }

                        boolean isPositive = (tag != null && tag.equals(positive));
                        if (!(isPositive || (editLater && tag != null && tag.equals(neutral)))) {
                            return;
                        }

                        // Tags are joined in the order the dialog reports them, trimmed and with
                        // blanks dropped; unlike categories, there is no fixed array to sort by.
                        StringBuilder sb = new StringBuilder();

                        if (selectedTags != null) {
                            for (String chosen : selectedTags) {
                                if (chosen == null) {
                                    continue;
                                }
                                String cleaned = chosen.trim();
                                if (cleaned.isEmpty()) {
                                    continue;
                                }
                                if (sb.length() > 0) {
                                    sb.append(", ");
                                }
                                sb.append(cleaned);
                            }
                        }

                        String toSave = sb.toString().trim();

                        ent.setTags(toSave);

                        mapInstance.getLocationsManager().getMyLocationsManager().notifyMyLocationsDialog();

                        mapInstance.runInSingleThread_1(() -> {

                            mapInstance.getDatabase().daoEntityLocations().updateTags(ent.getId(), toSave);

                            EntityLocations updatedTags = mapInstance.getDatabase().daoEntityLocations().getById(ent.getId());
                            if (updatedTags != null
                                    && updatedTags.getServer_id() != null
                                    && !updatedTags.getServer_id().isEmpty()
                                    && (ent.getServer_id() == null || ent.getServer_id().isEmpty() || !ent.getServer_id().equals(updatedTags.getServer_id()))) {
                                ent.setServer_id(updatedTags.getServer_id());
                            }

                            markDirtyForSync(ent);

                        });

                        // In the chained flow the positive button moves on to vehicles.
                        if (editLater && isPositive) {
                            startChainVehicles(ent, true);
                        }

                    }

                    // Stores the current selection in initialSelected so it survives the reopen,
                    // then swaps the tag dialog for a text input.
                    public void addTagRequested(List<String> selectedTags) {

                        // The set is cleared and refilled, so unticking a preselected tag before
                        // adding one sticks.
                        initialSelected.clear();

                        if (selectedTags != null) {
                            for (String chosen : selectedTags) {
                                if (chosen == null) {
                                    continue;
                                }
                                String cleaned = chosen.trim();
                                if (cleaned.isEmpty()) {
                                    continue;
                                }
                                initialSelected.add(cleaned);
                            }
                        }

                        if (nameDialog != null) {
                            nameDialog.close();
                            nameDialog = null;
                        }

                        dialogOutPutButtonsAndText input = (id, editTextText) -> {

                            if (nameDialog != null) {
                                nameDialog.close();
                                nameDialog = null;
                            }

                            // Any result other than 1 discards the input and reopens the tag step
                            // with editLater unchanged.
                            if (id != 1) {
                                startChainUserTags(ent, editLater);
                                return;
                            }

                            String newTag = (editTextText != null) ? editTextText.trim() : "";
                            // Commas would split the tag on reload, so they become spaces. "Dog,
                            // friendly" becomes "Dog  friendly" with two spaces, because inner
                            // whitespace is not collapsed.
                            newTag = newTag.replace(",", " ");
                            newTag = newTag.trim();

                            // A tag that was empty, or only commas and spaces, reopens the step
                            // without saving.
                            if (newTag.isEmpty()) {
                                startChainUserTags(ent, editLater);
                                return;
                            }

                            initialSelected.add(newTag);

                            try {

                                // Existing tags keep candidate order and the new tag goes last,
                                // and a tag already present appears only once. For example, with
                                // candidates Shade and Quiet, Quiet selected and new tag Dog, the
                                // saved string is "Quiet, Dog".
                                StringBuilder sb = new StringBuilder();
                                LinkedHashSet<String> ordered = new LinkedHashSet<>();

                                // Selected tags that are not among the candidates are dropped
                                // here.
                                for (String group : availableTags) {
                                    if (initialSelected.contains(group)) {
                                        ordered.add(group);
                                    }
                                }

                                ordered.add(newTag);

                                for (String group : ordered) {
                                    if (sb.length() > 0) {
                                        sb.append(", ");
                                    }
                                    sb.append(group);
                                }

                                String toSave = sb.toString().trim();

                                ent.setTags(toSave);

                                mapInstance.getLocationsManager().getMyLocationsManager().notifyMyLocationsDialog();

                                mapInstance.runInSingleThread_1(() -> {

                                    mapInstance.getDatabase().daoEntityLocations().updateTags(ent.getId(), toSave);

                                    EntityLocations updatedTags = mapInstance.getDatabase().daoEntityLocations().getById(ent.getId());
                                    if (updatedTags != null
                                            && updatedTags.getServer_id() != null
                                            && !updatedTags.getServer_id().isEmpty()
                                            && (ent.getServer_id() == null || ent.getServer_id().isEmpty() || !ent.getServer_id().equals(updatedTags.getServer_id()))) {
                                        ent.setServer_id(updatedTags.getServer_id());
                                    }

                                    markDirtyForSync(ent);

                                });

                            } catch (Throwable ignored) {
                            }

                            // Reopening reruns the full load, and the new tag shows as selected
                            // because the in-memory entity already holds it.
                            startChainUserTags(ent, editLater);

                        };

                        // The Save and Cancel labels are fixed here, whatever editLater is.
                        nameDialog = mapInstance.getUiManager().getDialogManager().inputTwoButtonTextAndButtonDialog(
                                input,
                                mapInstance.getContext().getString(R.string.location_manager_my_locations_edit_add_tag),
                                "",
                                mapInstance.getContext().getResources().getString(R.string.save),
                                mapInstance.getContext().getResources().getString(R.string.cancel),
                                "",
                                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.location_notification_icon),
                                false,
                                true,
                                true
                        );

                    }
                };

                nameDialog = mapInstance.getUiManager().getDialogManager().tagSelectionDialog(
                        out,
                        positive,
                        neutral,
                        availableTags,
                        initialSelected,
                        addTag,
                        true
                );

            });

        });

    }

    /**
     * Multi-select over seven fixed vehicle types, stored comma-joined in array order like
     * categories, with no main item. In the chained flow the positive button opens the phone step.
     */
    public void startChainVehicles(EntityLocations ent, boolean editLater) {

        if (nameDialog != null) {
            nameDialog.close();
            nameDialog = null;
        }

        String positive = mapInstance.getContext().getResources().getString(editLater ? R.string.next : R.string.save);
        String neutral = mapInstance.getContext().getResources().getString(editLater ? R.string.finish : R.string.cancel);

        final String[] vehicles = new String[]{
                "Enduro Motorcycle",
                "Adventure Motorcycle",
                "ATV",
                "SSV",
                "4x4 Car / Pickup / Small Van",
                "4x4 Big Vans / RV",
                "Road Only Vehicle"
        };

        // Stored vehicles are split on commas and trimmed to preselect them.
        HashSet<String> initialSelected = new HashSet<>();
        try {
            String current = null;
            if (ent != null) {
                current = ent.getVehicle();
            }
            if (current != null) {
                current = current.trim();
            }
            if (current != null && !current.isEmpty()) {
                String[] chunks = current.split(",");
                for (String part : chunks) {
                    if (part == null) {
                        continue;
                    }
                    String trimmed = part.trim();
                    if (trimmed.isEmpty()) {
                        continue;
                    }
                    initialSelected.add(trimmed);
                }
            }
        } catch (Throwable ignored) {
        }

        // Road Only Vehicle and any unmatched name use the car icon.
        List<grid_selection.GridItem> items = new ArrayList<>(vehicles.length);
        for (String group : vehicles) {
            int icon;
            switch (group) {
                case "Enduro Motorcycle" -> icon = R.drawable.icon_vehicle_enduro_bike;
                case "Adventure Motorcycle" -> icon = R.drawable.icon_vehicle_adventure_bike;
                case "ATV" -> icon = R.drawable.icon_vehicle_atv;
                case "SSV" -> icon = R.drawable.icon_vehicle_ssv;
                case "4x4 Car / Pickup / Small Van" -> icon = R.drawable.icon_vehicle_jeep;
                case "4x4 Big Vans / RV" -> icon = R.drawable.icon_vehicle_van;
                default -> icon = R.drawable.icon_vehicle_car;
            }
            items.add(new grid_selection.GridItem(group, group,
                    AppCompatResources.getDrawable(mapInstance.getContext(), icon)));
        }

        grid_selection.GridSelectionOutput out = new grid_selection.GridSelectionOutput() {
            @Override
            public void pressedButton(String tag, List<grid_selection.GridItem> selectedItems) {
                pressedButton(tag, selectedItems, null);
            }

            @Override
            public void pressedButton(String tag, List<grid_selection.GridItem> selectedItems, grid_selection.GridItem mainItem) {

                if (nameDialog != null) {
                    nameDialog.close();
                    nameDialog = null;
                }

                boolean isPositive = (tag != null && tag.equals(positive));
                if (!(isPositive || (editLater && tag != null && tag.equals(neutral)))) {
                    return;
                }

                Set<String> chosenSet = new HashSet<>();
                if (selectedItems != null) {
                    for (grid_selection.GridItem item : selectedItems) {
                        if (item == null) {
                            continue;
                        }
                        String id = item.getId();
                        if (id == null) {
                            continue;
                        }
                        chosenSet.add(id);
                    }
                }

                // Selecting ATV and then Enduro Motorcycle saves "Enduro Motorcycle, ATV".
                StringBuilder sb = new StringBuilder();
                for (String group : vehicles) {
                    if (!chosenSet.contains(group)) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(group);
                }

                String toSave = sb.toString().trim();

                ent.setVehicle(toSave);

                mapInstance.getLocationsManager().getMyLocationsManager().notifyMyLocationsDialog();
                mapInstance.runInSingleThread_1(() -> {

                    mapInstance.getDatabase().daoEntityLocations().updateVehicles(ent.getId(), toSave);

                    EntityLocations updatedVehicles = mapInstance.getDatabase().daoEntityLocations().getById(ent.getId());
                    if (updatedVehicles != null
                            && updatedVehicles.getServer_id() != null
                            && !updatedVehicles.getServer_id().isEmpty()
                            && (ent.getServer_id() == null || ent.getServer_id().isEmpty() || !ent.getServer_id().equals(updatedVehicles.getServer_id()))) {
                        ent.setServer_id(updatedVehicles.getServer_id());
                    }

                    markDirtyForSync(ent);

                });

                if (editLater && isPositive) {
                    startChainPhone(ent, true);
                }

            }
        };

        nameDialog = mapInstance.getUiManager().getDialogManager().gridSelectionDialog(
                out,
                positive,
                neutral,
                items,
                initialSelected,
                null,
                false,
                false,
                true
        );

    }

    /**
     * Last step of the chain: the phone text is stored as given. Result 1 saves, and result 2
     * saves only in the chained flow; no step follows either way.
     */
    public void startChainPhone(EntityLocations ent, boolean editLater) {

        if (nameDialog != null) {
            nameDialog.close();
            nameDialog = null;
        }

        dialogOutPutButtonsAndText phone = (id, editTextText) -> {

            if (nameDialog != null) {
                nameDialog.close();
                nameDialog = null;
            }

            if (!(id == 1 || (editLater && id == 2))) {
                return;
            }

            ent.setPhone(editTextText);

            mapInstance.getLocationsManager().getMyLocationsManager().notifyMyLocationsDialog();

            mapInstance.runInSingleThread_1(() -> {

                mapInstance.getDatabase().daoEntityLocations().updatePhone(ent.getId(), editTextText);

                EntityLocations updatedPhone = mapInstance.getDatabase().daoEntityLocations().getById(ent.getId());
                if (updatedPhone != null
                        && updatedPhone.getServer_id() != null
                        && !updatedPhone.getServer_id().isEmpty()
                        && (ent.getServer_id() == null || ent.getServer_id().isEmpty() || !ent.getServer_id().equals(updatedPhone.getServer_id()))) {
                    ent.setServer_id(updatedPhone.getServer_id());
                }

                markDirtyForSync(ent);

            });

        };

        String next = mapInstance.getContext().getResources().getString(R.string.next);
        String finish = mapInstance.getContext().getResources().getString(R.string.finish);

        // A standalone edit relabels the buttons Save and Cancel.
        if (!editLater) {
            next = mapInstance.getContext().getResources().getString(R.string.save);
            finish = mapInstance.getContext().getResources().getString(R.string.cancel);
        }

        nameDialog = mapInstance.getUiManager().getDialogManager().inputTwoButtonTextAndButtonDialog(
                phone,
                mapInstance.getContext().getResources().getString(R.string.location_manager_my_locations_edit_set_phone),
                "",
                next,
                finish,
                ent.getPhone(),
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.location_notification_icon),
                false,
                true,
                true
        );

    }

}
