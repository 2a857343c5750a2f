/*
 * Wraps one home-screen widget of a given type in a given panel and forwards calls to the concrete
 * widget class for that type. The widget object is created lazily the first time it is loaded into
 * or removed from a container, and is reused afterward. Lifecycle, controller-mode and key calls
 * read the stored object directly, so they depend on that first load having happened. Each
 * forwarding method switches on the type and handles only the types whose class supports the call;
 * it does nothing for the rest.
 */
package com.renvaren.dmd2launcher.NEW.Home;

import static com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetData.getWidgetShortName;

import android.view.LayoutInflater;
import android.view.View;

import com.renvaren.dmd2_utils.ControllerManager;
import com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetData;
import com.renvaren.dmd2launcher.NEW.Home.Widgets.Apps.AppsWidget;
import com.renvaren.dmd2launcher.NEW.Home.Widgets.Heading;
import com.renvaren.dmd2launcher.NEW.Home.Widgets.Indicators.NumericGpsObd;
import com.renvaren.dmd2launcher.NEW.Home.Widgets.MapEmpty;
import com.renvaren.dmd2launcher.NEW.Home.Widgets.MediaControl;
import com.renvaren.dmd2launcher.NEW.Home.Widgets.RpmBar;
import com.renvaren.dmd2launcher.NEW.Home.Widgets.Speed;
import com.renvaren.dmd2launcher.NEW.Home.Widgets.Trip;
import com.renvaren.dmd2launcher.NEW.ModulesController;

public class WidgetWrapper {
    private final ModulesController modulesController;
    private final WidgetData.WidgetType type;
    private final String widgetTitle;
    /**
     * Holds the concrete widget as Object because the classes share no common type here. Each
     * method picks its cast from the type, so cast and object match.
     */
    private Object widgetObject;
    /**
     * True for trip, apps, media_control and map. False for speed, obd_rpm, numeric_gps_obd and
     * heading, and for any type no case names.
     */
    private boolean gotControllerActions = false;
    /**
     * The panel position is passed to every widget constructor except MapEmpty and RpmBar.
     */
    private final WidgetData.WidgetPanels position;

    public WidgetData.WidgetType getType() {
        return type;
    }

    public String getTitle() {
        return widgetTitle;
    }

    public WidgetData.WidgetPanels getPosition() {
        return position;
    }

    public WidgetWrapper(ModulesController modulesController, WidgetData.WidgetType type, WidgetData.WidgetPanels position) {
        switch (type) {
            case trip:
            case apps:
            case media_control:
            case map:
                this.gotControllerActions = true;
                break;
            case speed:
            case obd_rpm:
            case numeric_gps_obd:
            case heading:
                this.gotControllerActions = false;
                break;
        }

        this.modulesController = modulesController;
        this.type = type;
        // The title is resolved once from the context and the type.
        this.widgetTitle = getWidgetShortName(modulesController.getContext(), type);
        this.position = position;
    }

    public boolean getGotControllerActions() {
        return gotControllerActions;
    }

    /**
     * Builds the widget on the first call and returns the same instance later, ignoring the
     * arguments then. map gets a MapEmpty, which takes none of them.
     */
    private Object getWidgetObject(LayoutInflater inflater, View parentContainer) {
        if (this.widgetObject == null) {
            switch (type) {
                case trip:
                    this.widgetObject = new Trip(this.modulesController, inflater, parentContainer, position);
                    break;
                case apps:
                    this.widgetObject = new AppsWidget(this.modulesController, inflater, parentContainer, position);
                    break;
                case media_control:
                    this.widgetObject = new MediaControl(this.modulesController, inflater, parentContainer, position);
                    break;
                case map:
                    this.widgetObject = new MapEmpty();
                    break;
                case speed:
                    this.widgetObject = new Speed(this.modulesController, inflater, parentContainer, position);
                    break;
                case obd_rpm:
                    this.widgetObject = new RpmBar(this.modulesController, inflater, parentContainer);
                    break;
                case numeric_gps_obd:
                    this.widgetObject = new NumericGpsObd(this.modulesController, inflater, parentContainer, position);
                    break;
                case heading:
                    this.widgetObject = new Heading(this.modulesController, inflater, parentContainer, position);
                    break;
            }

        }

        // Stays null for a type that no case names.
        return this.widgetObject;
    }


    /**
     * Has no case for map, so a map wrapper never builds or loads a widget object through this
     * method.
     */
    public void loadToContainer(LayoutInflater inflater, View parentContainer) {
        switch (type) {
            case trip:
                // Each case casts to the class getWidgetObject built for this type, then asks it
                // to load its view.
                Trip tripView = (Trip) getWidgetObject(inflater, parentContainer);
                tripView.loadView();
                break;
            case apps:
                AppsWidget appsWidgetView = (AppsWidget) getWidgetObject(inflater, parentContainer);
                appsWidgetView.loadView();
                break;
            case media_control:
                MediaControl mediaControl = (MediaControl) getWidgetObject(inflater, parentContainer);
                mediaControl.loadView();
                break;
            case speed:
                Speed speedWidget = (Speed) getWidgetObject(inflater, parentContainer);
                speedWidget.loadView();
                break;
            case obd_rpm:
                RpmBar rpmBar = (RpmBar) getWidgetObject(inflater, parentContainer);
                rpmBar.loadView();
                break;
            case numeric_gps_obd:
                NumericGpsObd numericGpsObd = (NumericGpsObd) getWidgetObject(inflater, parentContainer);
                numericGpsObd.loadView();
                break;
            case heading:
                Heading headingWidget = (Heading) getWidgetObject(inflater, parentContainer);
                headingWidget.loadView();
                break;
        }
    }

    /**
     * Also goes through getWidgetObject, so a call before loadToContainer builds a widget only to
     * remove its view.
     */
    public void removeFromContainer(LayoutInflater inflater, View parentContainer) {
        switch (type) {
            case trip:
                // Acts on the same instance that loadToContainer used, so the view it added is the
                // one removed.
                Trip tripView = (Trip) getWidgetObject(inflater, parentContainer);
                tripView.removeView();
                break;
            case apps:
                AppsWidget appsWidgetView = (AppsWidget) getWidgetObject(inflater, parentContainer);
                appsWidgetView.removeView();
                break;
            case media_control:
                MediaControl mediaControl = (MediaControl) getWidgetObject(inflater, parentContainer);
                mediaControl.removeView();
                break;
            case speed:
                Speed speedWidget = (Speed) getWidgetObject(inflater, parentContainer);
                speedWidget.removeView();
                break;
            case obd_rpm:
                RpmBar rpmBar = (RpmBar) getWidgetObject(inflater, parentContainer);
                rpmBar.removeView();
                break;
            case numeric_gps_obd:
                NumericGpsObd numericGpsObd = (NumericGpsObd) getWidgetObject(inflater, parentContainer);
                numericGpsObd.removeView();
                break;
            case heading:
                Heading headingWidget = (Heading) getWidgetObject(inflater, parentContainer);
                headingWidget.removeView();
                break;
        }
    }

    /**
     * Reads widgetObject directly, so for the five handled types it must follow loadToContainer;
     * otherwise the cast gives null and the call throws. apps, obd_rpm and map ignore pause.
     */
    public void onPause() {
        switch (type) {
            case trip:
                Trip tripView = (Trip) widgetObject;
                tripView.onPause();
                break;
            case media_control:
                MediaControl mediaControl = (MediaControl) widgetObject;
                mediaControl.onPause();
                break;
            case speed:
                Speed speedWidget = (Speed) widgetObject;
                speedWidget.onPause();
                break;
            case numeric_gps_obd:
                NumericGpsObd numericGpsObd = (NumericGpsObd) widgetObject;
                numericGpsObd.onPause();
                break;
            case heading:
                Heading headingWidget = (Heading) widgetObject;
                headingWidget.onPause();
                break;
        }
    }

    /**
     * Mirrors onPause for the same five types and likewise needs the widget already built.
     */
    public void onResume() {
        switch (type) {
            case trip:
                Trip tripView = (Trip) widgetObject;
                tripView.onResume();
                break;
            case media_control:
                MediaControl mediaControl = (MediaControl) widgetObject;
                mediaControl.onResume();
                break;
            case speed:
                Speed speedWidget = (Speed) widgetObject;
                speedWidget.onResume();
                break;
            case numeric_gps_obd:
                NumericGpsObd numericGpsObd = (NumericGpsObd) widgetObject;
                numericGpsObd.onResume();
                break;
            case heading:
                Heading headingWidget = (Heading) widgetObject;
                headingWidget.onResume();
                break;
        }
    }

    /**
     * Reports the widget's own resumed state for trip, media_control, speed and heading. Every
     * other type returns false, including numeric_gps_obd.
     */
    public boolean isResumed() {
        switch (type) {
            case trip:
                Trip tripView = (Trip) widgetObject;
                return tripView.isResumed();
            case media_control:
                MediaControl mediaControl = (MediaControl) widgetObject;
                return mediaControl.isResumed();
            case speed:
                Speed speedWidget = (Speed) widgetObject;
                return speedWidget.isResumed();
            case heading:
                Heading headingWidget = (Heading) widgetObject;
                return headingWidget.isResumed();
        }
        return false;
    }

    /**
     * Only trip, apps and media_control handle controller locked mode. map is flagged as taking
     * controller actions, yet it falls through and does nothing here.
     */
    public void enterControllerLockedMode() {
        switch (type) {
            case trip:
                Trip tripView = (Trip) widgetObject;
                tripView.enterControllerLockedMode();
                break;
            case apps:
                AppsWidget appsWidget = (AppsWidget) widgetObject;
                appsWidget.enterControllerLockedMode();
                break;
            case media_control:
                MediaControl mediaControl = (MediaControl) widgetObject;
                mediaControl.enterControllerLockedMode();
                break;
        }
    }

    /**
     * Covers the same three types as enterControllerLockedMode and leaves that mode on the stored
     * widget.
     */
    public void exitControllerLockedMode() {
        switch (type) {
            case trip:
                Trip tripView = (Trip) widgetObject;
                tripView.exitControllerLockedMode();
                break;
            case apps:
                AppsWidget appsWidget = (AppsWidget) widgetObject;
                appsWidget.exitControllerLockedMode();
                break;
            case media_control:
                MediaControl mediaControl = (MediaControl) widgetObject;
                mediaControl.exitControllerLockedMode();
                break;
        }
    }

    /**
     * Forwards a controller key to trip, apps or media_control, and other types drop it. Like the
     * lifecycle calls, this needs the widget already built.
     */
    public void onKeyPress(ControllerManager.controllerKeys key) {
        switch (type) {
            case trip:
                Trip tripView = (Trip) widgetObject;
                tripView.onKeyPress(key);
                break;
            case apps:
                AppsWidget appsWidget = (AppsWidget) widgetObject;
                appsWidget.onKeyPress(key);
                break;
            case media_control:
                MediaControl mediaControl = (MediaControl) widgetObject;
                mediaControl.onKeyPress(key);
                break;
        }
    }


}
