/*
 * Puts the layers of the shared map view into a fixed order. OrganizeLayers reaches the map
 * through the MapInstance singleton, takes layers from a BaseLayersManager and a GPXFileManager,
 * and takes the recorder from FusedLocationService. Each layer is removed and then appended again,
 * so the order of the blocks below sets the final list order, and vtm draws later layers over
 * earlier ones. The map is redrawn once, at the end.
 */
package com.renvaren.dmd2launcher.Map.Managers;

import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder.GpxRecorder;
import com.renvaren.dmd2launcher.Map.GPX.GPXFileManager;
import com.renvaren.dmd2launcher.Map.MapInstance;

public class LayerOrganizer {


    public void OrganizeLayers(BaseLayersManager baselayers, GPXFileManager gpxmanager) {


        // Without a map view and map nothing is touched. Either argument may be null, and only the
        // blocks that use it are skipped.
        if(MapInstance.getInstance().mapView!=null&& MapInstance.getInstance().mapView.map() !=null) {
            if (baselayers != null) {

                // Removing and then re-adding moves the layer to the end of the list. A layer that
                // was not present is simply appended. The final order is hillshade, buildings,
                // labels, tracks, recording path, recording waypoints, GPX waypoints, user
                // markers, scale bar, location.
                if (baselayers.HillShadeLayer != null) {
                    MapInstance.getInstance().mapView.map().layers().remove(baselayers.HillShadeLayer);
                    MapInstance.getInstance().mapView.map().layers().add(baselayers.HillShadeLayer);
                }

                if (baselayers.mapBuildingLayer != null) {
                    MapInstance.getInstance().mapView.map().layers().remove(baselayers.mapBuildingLayer);
                    MapInstance.getInstance().mapView.map().layers().add(baselayers.mapBuildingLayer);
                }

                if (baselayers.LabelsLayer != null) {
                    MapInstance.getInstance().mapView.map().layers().remove(baselayers.LabelsLayer);
                    MapInstance.getInstance().mapView.map().layers().add(baselayers.LabelsLayer);
                }
            }

            // Every file's tracks are taken off, but only files whose State is true are put back,
            // so hidden files stay off the map while shown ones land above the labels.
            if (gpxmanager != null && gpxmanager.GPXFiles != null) {
                for (int i = 0; i < gpxmanager.GPXFiles.size(); i++) {
                    gpxmanager.GPXFiles.get(i).RemoveAllTrackLayersFromMap();
                    if (gpxmanager.GPXFiles.get(i).State) {
                        gpxmanager.GPXFiles.get(i).AddAllTrackLayersToMap();
                    }
                }
            }

            // Recorder layers are moved only when the recorder is not loading to the map, is
            // initialized, and is recording or paused.
            if (!FusedLocationService.getGpxRecorder().loadingToMap) {
                if (FusedLocationService.getGpxRecorder().isInitialized()) {

                    if (FusedLocationService.getGpxRecorder().getState() == GpxRecorder.state.Recording || FusedLocationService.getGpxRecorder().getState() == GpxRecorder.state.Paused) {
                        // removeAll followed by addAll moves all path layers together and keeps
                        // their order relative to one another.
                        if (FusedLocationService.getGpxRecorder().getRecorderPathLayers() != null && !FusedLocationService.getGpxRecorder().getRecorderPathLayers().isEmpty()) {
                            MapInstance.getInstance().mapView.map().layers().removeAll(FusedLocationService.getGpxRecorder().getRecorderPathLayers());
                            MapInstance.getInstance().mapView.map().layers().addAll(FusedLocationService.getGpxRecorder().getRecorderPathLayers());
                        }
                        // The recorder's waypoint layer is moved only when it holds at least one
                        // item.
                        if (FusedLocationService.getGpxRecorder().getWaypointMarkers() != null && !FusedLocationService.getGpxRecorder().getWaypointMarkers().getItemList().isEmpty()) {
                            MapInstance.getInstance().mapView.map().layers().remove(FusedLocationService.getGpxRecorder().getWaypointMarkers());
                            MapInstance.getInstance().mapView.map().layers().add(FusedLocationService.getGpxRecorder().getWaypointMarkers());
                        }
                    }


                }
            }

            // GPX waypoints get their own pass after the recorder, so they sit above all tracks
            // and the recording path. Every waypoint layer is removed before any is added back, so
            // the re-added ones follow file order.
            if (gpxmanager != null && gpxmanager.GPXFiles != null) {
                for (int i = 0; i < gpxmanager.GPXFiles.size(); i++) {
                    gpxmanager.GPXFiles.get(i).RemoveWaypointsLayerFromMap();
                }
                for (int i = 0; i < gpxmanager.GPXFiles.size(); i++) {
                    if (gpxmanager.GPXFiles.get(i).State) {
                        gpxmanager.GPXFiles.get(i).AddWaypointsLayertoMap();
                    }
                }
            }

            // User location markers go above every GPX layer.
            if (gpxmanager != null && gpxmanager.userLocationMarkers != null) {
                MapInstance.getInstance().mapView.map().layers().remove(gpxmanager.userLocationMarkers);
                MapInstance.getInstance().mapView.map().layers().add(gpxmanager.userLocationMarkers);
            }

            // The scale bar and then the location layer are appended last, so they end up at the
            // very end of the list.
            if (baselayers != null) {
                if (baselayers.mapScaleBarLayer != null) {
                    MapInstance.getInstance().mapView.map().layers().remove(baselayers.mapScaleBarLayer);
                    MapInstance.getInstance().mapView.map().layers().add(baselayers.mapScaleBarLayer);
                }

                if (baselayers.LocationLayer != null) {
                    MapInstance.getInstance().mapView.map().layers().remove(baselayers.LocationLayer);
                    MapInstance.getInstance().mapView.map().layers().add(baselayers.LocationLayer);
                }
            }

            // One redraw after all the moves, rather than one per layer.
            MapInstance.getInstance().mapView.map().updateMap();
        }


    }




}
