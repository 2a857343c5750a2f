/*
 * Receives group-session events and applies them to the map screen, reading and writing its state
 * through static accessors on MapScreen. Most handlers post their work to the screen's main
 * handler, so layer and UI changes run on that handler's thread. onGroupEvent passes straight
 * through without posting. onPinSelected checks for hidden members on the calling thread before it
 * posts. Several handlers read the active group id from the group manager and treat a missing
 * manager as having no active group.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.hub.groups.GroupMember;
import com.renvaren.dmdplayground.hub.groups.GroupSession;

import java.util.List;

public class HubListener implements GroupSession.Listener {
    private final MapScreen screen;

    public HubListener(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onGroupEvent(String eventType, int seq, String actorName, long ts) {
        // Unlike the other handlers this does not post, so it runs on the caller's thread.
        MapScreen.handleGroupEvent(screen, eventType, seq, actorName, ts);
    }

    @Override
    public void onRefresh() {
        // Tears down all per-group map state in one posted task: the layers, online filter, follow
        // target, per-member trails, splits and alerts, prewarm state and member bitmaps. It then
        // restores route lines and refreshes the group UI.
        MapScreen.getMainHandler(screen).post(() -> {
            // Clear map screen
            if (MapScreen.getGpxLayers(screen) != null) {
                MapScreen.getGpxLayers(screen).clearLayers();
                MapScreen.getGpxLayers(screen).stopTracking();
                MapScreen.getGpxLayers(screen).setGroupMembers(null, null);
                MapScreen.getGpxLayers(screen).resetRouteState();
            }
            // The online filter is cleared and refreshed only when it held ids, which avoids a
            // refresh when nothing changes.
            if (!MapScreen.getOnlineMemberIds(screen).isEmpty()) {
                MapScreen.setOnlineMemberIds(screen, java.util.Collections.emptySet());
                MapScreen.refreshOnlineFilter(screen);
            }
            screen.resetIntermediateCallout();
            MapScreen.setFollowedMemberId(screen, null);
            MapScreen.getMemberTrails(screen).clear();
            MapScreen.getMemberSplits(screen).clear();
            MapScreen.getMemberAlerts(screen).clear();
            if (MapScreen.getGpxLayers(screen) != null) {
                MapScreen.getGpxLayers(screen).clearRoutePolylines();
            }

            // Prewarm state goes back to not prewarmed, with an empty group id and an empty
            // buffer, so a later prewarm starts from nothing.
            MapScreen.setPrewarmed(screen, false);
            MapScreen.setPrewarmGroupId(screen, "");
            MapScreen.getPrewarmBuffer(screen).clear();

            MapScreen.deleteMemberBitmaps(screen);

            // Runs after clearRoutePolylines above, so the lines it restores are not wiped by that
            // call.
            MapScreen.restoreRouteLines(screen);

            MapScreen.setIntermediateCount(screen, 0);
            MapScreen.refreshGroupUi(screen);
        });
    }

    @Override
    public void onActiveChanged(String groupId) {
        MapScreen.getMainHandler(screen).post(() -> {
            // Without the layer object nothing is updated here, and applyActiveGroup is skipped as
            // well.
            if (MapScreen.getGpxLayers(screen) == null) return;
            // The active id comes from the group manager and may differ from the groupId argument;
            // both are passed to applyActiveGroup.
            String activeGroupId = MapScreen.getGroupManager(screen) != null ? MapScreen.getGroupManager(screen).getActiveGroupId() : null;
            // Layers pause only when there is an active group and its toggle is off; with no
            // active group they are set unpaused.
            MapScreen.getGpxLayers(screen).setPaused(activeGroupId != null && !MapScreen.getGroupToggles(screen).isEnabled(activeGroupId));
            // A null or empty id stops tracking instead of loading a group GPX.
            if (groupId != null && !groupId.isEmpty()) {
                MapScreen.getGpxLayers(screen).loadGroupGpx(groupId);
            } else {
                MapScreen.getGpxLayers(screen).stopTracking();
            }
            MapScreen.applyActiveGroup(screen, activeGroupId, groupId);
        });
    }

    @Override
    public void onMembersUpdated(List<GroupMember> members) {
        MapScreen.getMainHandler(screen).post(() -> {
            // members may be null; it is counted as zero here and skipped by the null checks
            // below.
            int memberCount = members != null ? members.size() : 0;
            android.util.Log.v("HubGroupPins", "onMembersUpdated received " + memberCount + " members" +
                    (MapScreen.getFollowedMemberId(screen) != null ? " (following " + MapScreen.getFollowedMemberId(screen) + ")" : ""));
            
            // 1. Update Map Layers (Pins/Avatars)
            if (MapScreen.getGpxLayers(screen) != null) {
                // Avatars are requested only when the cached network check reports internet;
                // markers still update without it.
                if (com.renvaren.dmdplayground.utils.NetworkMonitor
                        .hasInternetCached(MapScreen.getAppContext(screen))) {
                    MapScreen.getGpxLayers(screen).requestAvatars(members);
                }
                
                String activeId = MapScreen.getGroupManager(screen) != null ? MapScreen.getGroupManager(screen).getActiveGroupId() : null;
                // Members are narrowed to the active group, then passed through the map filter,
                // before they become markers; the null check below covers a null result.
                List<GroupMember> filteredForMap = MapScreen.filterForMap(screen, MapScreen.filterForGroup(screen, activeId, members));
                MapScreen.getGpxLayers(screen).updateGroupMarkers(filteredForMap);

                // 2. Keep Filter State in sync
                java.util.Set<String> currentIds = new java.util.HashSet<>();
                if (filteredForMap != null) {
                    for (GroupMember m : filteredForMap) {
                        if (m.getUserId() != null && m.getLatitude() != null) currentIds.add(m.getUserId());
                    }
                }
                if (!currentIds.equals(MapScreen.getOnlineMemberIds(screen))) {
                    MapScreen.setOnlineMemberIds(screen, currentIds);
                    MapScreen.refreshOnlineFilter(screen);
                }
            }

            if (MapScreen.getHubController(screen) != null) {
                String activeId = MapScreen.getGroupManager(screen) != null ? MapScreen.getGroupManager(screen).getActiveGroupId() : null;
                // The hub controller gets the full member list plus the same active-group,
                // map-filtered list that the markers use.
                MapScreen.getHubController(screen).updateRoutes(members, MapScreen.filterForMap(screen, MapScreen.filterForGroup(screen, activeId, members)));
            }

            GroupMember followedMember = null;
            // When a follow manager exists and is in any mode other than NOT_FOLLOWING, the member
            // follow is dropped so self-follow takes over. With no follow manager, the member
            // search goes ahead.
            if (MapScreen.getFollowedMemberId(screen) != null && members != null) {
                com.renvaren.dmdplayground.map.MapFollowManager followManager =
                        MapScreen.getMapController(screen) != null
                                ? MapScreen.getMapController(screen).getFollowManager()
                                : null;
                if (followManager != null
                        && followManager.getFollowMode() != com.renvaren.dmdplayground.map.MapFollowManager.FollowMode.NOT_FOLLOWING) {
                    android.util.Log.d("HubGroupPins", "Member follow released \u2014 self-follow re-engaged");
                    MapScreen.setFollowedMemberId(screen, null);
                } else {
                    // Takes the first member whose user id equals the followed id; null entries
                    // are skipped.
                    for (GroupMember m : members) {
                        if (m != null && MapScreen.getFollowedMemberId(screen).equals(m.getUserId())) {
                            followedMember = m;
                            break;
                        }
                    }
                    // If the member is absent or lacks coordinates this tick, the followed id is
                    // kept, so a later update can pan again.
                    if (followedMember != null && followedMember.getLatitude() != null &&
                            followedMember.getLongitude() != null) {
                        android.util.Log.d("HubGroupPins", "  \u2192 follow pan to " + followedMember.getLatitude() + ", " + followedMember.getLongitude());
                        MapScreen.panToMember(screen, followedMember.getLatitude(),
                                followedMember.getLongitude());
                    } else {
                        android.util.Log.d("HubGroupPins", "  \u2192 target missing this tick; keeping lock");
                    }
                }
            }
            MapScreen.refreshGroupUi(screen);
        });
    }

    @Override
    public void onMembersReplaced(List<GroupMember> members) {
        MapScreen.getMainHandler(screen).post(() -> {
            // Layers pause by the same rule as in onActiveChanged, then receive the replacement
            // list for the active group id, which may be null.
            if (MapScreen.getGpxLayers(screen) != null) {
                String gid = MapScreen.getGroupManager(screen) != null ? MapScreen.getGroupManager(screen).getActiveGroupId() : null;
                MapScreen.getGpxLayers(screen).setPaused(gid != null && !MapScreen.getGroupToggles(screen).isEnabled(gid));
                MapScreen.getGpxLayers(screen).setGroupMembers(gid, members);
            }
        });
    }

    @Override
    public void onFollowChanged(boolean enabled) {
        MapScreen.getMainHandler(screen).post(() -> {
            // The toggle and the hub controller's online mode both take the same flag, each only
            // if its object exists.
            if (MapScreen.getFollowToggle(screen) != null) MapScreen.getFollowToggle(screen).setChecked(enabled);
            if (MapScreen.getHubController(screen) != null) MapScreen.getHubController(screen).setOnlineMode(enabled);
            MapScreen.refreshGroupUi(screen);
        });
    }

    @Override
    public void onItemSelected(String id) {
        MapScreen.getMainHandler(screen).post(() -> MapScreen.handleGroupItem(screen, id));
    }

    @Override
    public void onPinSelected(GroupMember member) {
        // A member of the active group who is hidden is ignored here, before any posting. A null
        // member, or a missing active group or user id, skips this check and still reaches
        // showMemberDetails.
        if (member != null) {
            String activeGroupId = MapScreen.getGroupManager(screen) != null ? MapScreen.getGroupManager(screen).getActiveGroupId() : null;
            if (activeGroupId != null && member.getUserId() != null) {
                if (MapScreen.getGroupToggles(screen).isMemberHidden(activeGroupId, member.getUserId())) {
                    return;
                }
            }
        }
        MapScreen.getMainHandler(screen).post(() -> MapScreen.showMemberDetails(screen, member));
    }

    @Override
    public void onHubUpdated(List entries) {
        MapScreen.getMainHandler(screen).post(() -> {
            if (MapScreen.getGpxLayers(screen) != null) {
                MapScreen.getGpxLayers(screen).setGroupList(entries);
            }

            // The intermediate callout resets when the router is active for a group other than the
            // active one. A null active id also counts as different, because equals(null) is
            // false.
            if (MapScreen.getGroupRouter(screen) != null && MapScreen.getGroupRouter(screen).isActive()
                    && MapScreen.getGroupManager(screen) != null
                    && !MapScreen.getGroupRouter(screen).getGroupId().equals(MapScreen.getGroupManager(screen).getActiveGroupId())) {
                screen.resetIntermediateCallout();
            }
        });
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        MapScreen.getMainHandler(screen).post(() -> {
            MapScreen.refreshGroupUi(screen);
            if (MapScreen.getGroupOverlay(screen) != null) MapScreen.getGroupOverlay(screen).setVisible(visible);
        });
    }
}
