/*
 * Builds the map-layers panel that chooses the base map theme family ("vtm" or "topo") and the
 * light/dark style number 0 to 3, and keeps the radio buttons, the saved preferences and the live
 * map in step. getView inflates and wires everything once, seeding both radio groups from the
 * preferences manager. Each click handler saves the preference first and then asks the source
 * manager to apply the theme, reading the other half of the setting back from preferences.
 * setMapImagePreviews swaps the preview pictures to match the saved style. removeView only
 * detaches the view, so a later getView returns the same wired instance.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

public class ThemeSelectLayer extends LayerView {

    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;

    /**
     * Null until the first getView call and used as the guard for one-time inflation; removeView
     * never clears it, so listeners are never attached twice.
     */
    private View inflatedView;
    /**
     * Kept as fields because the click handlers and setMapImagePreviews reach them after getView
     * returns; they stay null until the first getView call.
     */
    private MaterialRadioButton default_enable;
    private MaterialRadioButton topo_enable;
    private AppCompatImageView default_preview;
    private AppCompatImageView topo_preview;

    /**
     * The four style buttons are kept mutually exclusive by hand: each click handler unchecks the
     * other three.
     */
    private MaterialRadioButton always_light;
    private MaterialRadioButton always_dark;
    private MaterialRadioButton follow_app_theme;
    private MaterialRadioButton use_light_sensor;

    public ThemeSelectLayer(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView(){
        if(inflatedView==null){
            // Passing false means the inflater does not add the view to toAttachView; the parent
            // only supplies layout parameters.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_themes,toAttachView,false);
            default_enable = inflatedView.findViewById(R.id.default_enable);
            topo_enable = inflatedView.findViewById(R.id.topo_enable);
            default_preview = inflatedView.findViewById(R.id.default_preview);
            topo_preview = inflatedView.findViewById(R.id.topo_preview);
            ConstraintLayout vtm = inflatedView.findViewById(R.id.vtm);
            ConstraintLayout topo = inflatedView.findViewById(R.id.topo);

            // Must run after default_preview and topo_preview are looked up, because it sets
            // drawables on them using the saved style.
            setMapImagePreviews();

            // Any theme name containing "vtm" checks the default button; every other name, for
            // example "topo_light_hc", checks topo.
            if(mapInstance.getPreferencesManagerMap().getMapTheme().contains("vtm")){
                default_enable.setChecked(true);
                topo_enable.setChecked(false);
            }
            else{
                default_enable.setChecked(false);
                topo_enable.setChecked(true);
            }

            // Saves "vtm_light" whatever the current style is; the style travels separately as the
            // second setTheme argument. Topo options are switched off only when the layers root
            // exists.
            default_enable.setOnClickListener(v -> {
                topo_enable.setChecked(false);
                default_enable.setChecked(true);
                mapInstance.getPreferencesManagerMap().setMapTheme("vtm_light");
                mapInstance.getSourceManager().setTheme("vtm_light",mapInstance.getPreferencesManagerMap().getMapStyle());
                if(mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot()!=null){
                    mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot().setTopoOptionsState(false);
                }
            });
            // Tapping the whole vtm card does exactly what the radio button does, so the two
            // handlers must change together.
            vtm.setOnClickListener(v -> {
                topo_enable.setChecked(false);
                default_enable.setChecked(true);
                mapInstance.getPreferencesManagerMap().setMapTheme("vtm_light");
                mapInstance.getSourceManager().setTheme("vtm_light",mapInstance.getPreferencesManagerMap().getMapStyle());
                if(mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot()!=null){
                    mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot().setTopoOptionsState(false);
                }
            });
            // Mirrors the default handler but saves "topo_light" and switches the topo options on.
            topo_enable.setOnClickListener(v -> {
                default_enable.setChecked(false);
                topo_enable.setChecked(true);
                mapInstance.getPreferencesManagerMap().setMapTheme("topo_light");
                mapInstance.getSourceManager().setTheme("topo_light",mapInstance.getPreferencesManagerMap().getMapStyle());
                if(mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot()!=null){
                    mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot().setTopoOptionsState(true);
                }
            });
            // Card-level twin of the topo radio button handler, kept identical to it.
            topo.setOnClickListener(v -> {
                default_enable.setChecked(false);
                topo_enable.setChecked(true);
                mapInstance.getPreferencesManagerMap().setMapTheme("topo_light");
                mapInstance.getSourceManager().setTheme("topo_light",mapInstance.getPreferencesManagerMap().getMapStyle());
                if(mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot()!=null){
                    mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot().setTopoOptionsState(true);
                }
            });


            always_light = inflatedView.findViewById(R.id.always_light);
            always_dark = inflatedView.findViewById(R.id.always_dark);
            follow_app_theme = inflatedView.findViewById(R.id.follow_app_theme);
            use_light_sensor = inflatedView.findViewById(R.id.use_light_sensor);

            // A saved style outside 0 to 3 leaves all four style buttons unchecked.
            if(mapInstance.getPreferencesManagerMap().getMapStyle() == 0){
                always_light.setChecked(true);
            } else if (mapInstance.getPreferencesManagerMap().getMapStyle() == 1) {
                always_dark.setChecked(true);
            }
            else if (mapInstance.getPreferencesManagerMap().getMapStyle() == 2) {
                follow_app_theme.setChecked(true);
            }
            else if (mapInstance.getPreferencesManagerMap().getMapStyle() == 3) {
                use_light_sensor.setChecked(true);
            }

            // Each style handler saves the number before calling setMapImagePreviews, because that
            // method reads the style back from preferences. The theme is reapplied with the
            // currently saved theme name.
            always_light.setOnClickListener(v -> {
                always_light.setChecked(true);
                always_dark.setChecked(false);
                follow_app_theme.setChecked(false);
                use_light_sensor.setChecked(false);
                mapInstance.getPreferencesManagerMap().setMapStyle(0);
                mapInstance.getSourceManager().setTheme(mapInstance.getPreferencesManagerMap().getMapTheme(),0);
                setMapImagePreviews();
            });
            always_dark.setOnClickListener(v -> {
                always_light.setChecked(false);
                always_dark.setChecked(true);
                follow_app_theme.setChecked(false);
                use_light_sensor.setChecked(false);
                mapInstance.getPreferencesManagerMap().setMapStyle(1);
                mapInstance.getSourceManager().setTheme(mapInstance.getPreferencesManagerMap().getMapTheme(),1);
                setMapImagePreviews();
            });
            follow_app_theme.setOnClickListener(v -> {
                always_light.setChecked(false);
                always_dark.setChecked(false);
                follow_app_theme.setChecked(true);
                use_light_sensor.setChecked(false);
                mapInstance.getPreferencesManagerMap().setMapStyle(2);
                mapInstance.getSourceManager().setTheme(mapInstance.getPreferencesManagerMap().getMapTheme(),2);
                setMapImagePreviews();
            });
            // Besides saving style 3, this starts light-sensor listening through the light sensor
            // switcher. The other three handlers do not call it.
            use_light_sensor.setOnClickListener(v -> {
                always_light.setChecked(false);
                always_dark.setChecked(false);
                follow_app_theme.setChecked(false);
                use_light_sensor.setChecked(true);
                mapInstance.getPreferencesManagerMap().setMapStyle(3);
                mapInstance.getSourceManager().setTheme(mapInstance.getPreferencesManagerMap().getMapTheme(),3);
                mapInstance.getLightSensorSwitcher().listenLightSensor();
                Log.v("LightSensor","Start Light Sensor Call");
                setMapImagePreviews();
            });
        }
        return inflatedView;
    }

    /**
     * Picks the light or dark preview pair from the saved style. Style 0 gives light, 1 gives
     * dark, 2 follows getAppGlobalThemeId and 3 shows light. Any other value leaves the current
     * images. Calling it before getView has found the previews would dereference null fields.
     */
    private void setMapImagePreviews(){
        if(mapInstance.getPreferencesManagerMap().getMapStyle() == 0){
            topo_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.topo_light_map_preview));
            default_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.vtm_light_map_preview));
        } else if (mapInstance.getPreferencesManagerMap().getMapStyle() == 1) {
            topo_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.topo_dark_map_preview));
            default_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.vtm_dark_map_preview));
        }
        else if (mapInstance.getPreferencesManagerMap().getMapStyle() == 2) {
            // With style 2, an app theme id of 0 shows the dark previews and any other id shows
            // the light ones.
            if(mapInstance.getAppGlobalThemeId()==0){
                topo_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.topo_dark_map_preview));
                default_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.vtm_dark_map_preview));
            }
            else{
                topo_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.topo_light_map_preview));
                default_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.vtm_light_map_preview));
            }
        }
        else if (mapInstance.getPreferencesManagerMap().getMapStyle() == 3) {
            topo_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.topo_light_map_preview));
            default_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.vtm_light_map_preview));
        }
    }

    @Override
    public void removeView(){
        // Does nothing if the view was never inflated or there is no parent. The cached view is
        // kept for reuse.
        if(inflatedView!=null){
            if(toAttachView !=null){
                toAttachView.removeView(inflatedView);
            }
        }
    }
}
