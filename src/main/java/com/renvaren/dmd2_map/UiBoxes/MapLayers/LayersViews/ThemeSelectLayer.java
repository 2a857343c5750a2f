/*
 * Builds, once, the map theme panel: a choice between the default and topo map themes, plus four
 * style options numbered 0 to 3. Both choices are read from the map preferences when the panel is
 * built. Each click stores the new choice and passes the theme name and style number to the source
 * manager's setTheme. Picking a theme also sets the topo options state in the map layers root,
 * when that root exists. Picking a style refreshes the two preview images, which depend on the
 * stored style.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;

public class ThemeSelectLayer extends LayerView{
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;

    /**
     * Radio buttons and previews for the two map themes. They are assigned in getView, so they
     * stay null until it first runs.
     */
    private MaterialRadioButton default_enable;
    private MaterialRadioButton topo_enable;
    private AppCompatImageView default_preview;
    private AppCompatImageView topo_preview;

    /**
     * The four style buttons, matching stored style numbers 0, 1, 2 and 3 in that order.
     */
    private MaterialRadioButton always_light;
    private MaterialRadioButton always_dark;
    private MaterialRadioButton follow_app_theme;
    private MaterialRadioButton use_light_sensor;
    private View inflatedView;

    public ThemeSelectLayer(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {
        if (inflatedView==null){
            // Inflated without attaching; the caller adds the returned view to its parent.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_themes, toAttachView, false);

            default_enable = inflatedView.findViewById(R.id.default_enable);
            topo_enable = inflatedView.findViewById(R.id.topo_enable);

            default_preview = inflatedView.findViewById(R.id.default_preview);
            topo_preview = inflatedView.findViewById(R.id.topo_preview);

            // The whole card around each theme option is clickable and runs the same steps as its
            // radio button.
            ConstraintLayout vtmLayout = inflatedView.findViewById(R.id.vtm);
            ConstraintLayout topoLayout = inflatedView.findViewById(R.id.topo);

            // Must run after default_preview and topo_preview are looked up above, since
            // setMapImagePreviews draws into both fields.
            setMapImagePreviews();

            // Any stored theme name containing "vtm" checks the default option. Every other name,
            // for example "topo_light", checks the topo option.
            if (mapInstance.getPreferencesManagerMap().getMapTheme().contains("vtm")){
                default_enable.setChecked(true);
                topo_enable.setChecked(false);
            }else {
                default_enable.setChecked(false);
                topo_enable.setChecked(true);
            }

            // Each theme handler sets both buttons explicitly so exactly one stays checked. It
            // then stores the fixed name "vtm_light" or "topo_light", whatever the current style,
            // and hands that name to setTheme together with the stored style number.
            default_enable.setOnClickListener(v -> {
                topo_enable.setChecked(false);
                default_enable.setChecked(true);

                mapInstance.getPreferencesManagerMap().setMapTheme("vtm_light");
                mapInstance.getSourceManager().setTheme("vtm_light",mapInstance.getPreferencesManagerMap().getMapStyle());

                // The topo options state is false for the default theme and true for the topo
                // theme. The null check skips this step when the layers root has not been created
                // yet.
                if (mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot()!=null){
                    mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot().setTopoOptionsState(false);
                }
            });
            vtmLayout.setOnClickListener(v -> {
                topo_enable.setChecked(false);
                default_enable.setChecked(true);

                mapInstance.getPreferencesManagerMap().setMapTheme("vtm_light");
                mapInstance.getSourceManager().setTheme("vtm_light",mapInstance.getPreferencesManagerMap().getMapStyle());

                if (mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot()!=null){
                    mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot().setTopoOptionsState(false);
                }
            });
            topo_enable.setOnClickListener(v -> {
                default_enable.setChecked(false);
                topo_enable.setChecked(true);

                mapInstance.getPreferencesManagerMap().setMapTheme("topo_light");
                mapInstance.getSourceManager().setTheme("topo_light",mapInstance.getPreferencesManagerMap().getMapStyle());

                if (mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot()!=null){
                    mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot().setTopoOptionsState(true);
                }

            });
            topoLayout.setOnClickListener(v -> {
                default_enable.setChecked(false);
                topo_enable.setChecked(true);

                mapInstance.getPreferencesManagerMap().setMapTheme("topo_light");
                mapInstance.getSourceManager().setTheme("topo_light",mapInstance.getPreferencesManagerMap().getMapStyle());

                if (mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot()!=null){
                    mapInstance.getUiManager().getMapLayersBox().getMapLayersRoot().setTopoOptionsState(true);
                }
            });

            always_light = inflatedView.findViewById(R.id.always_light);
            always_dark = inflatedView.findViewById(R.id.always_dark);
            follow_app_theme = inflatedView.findViewById(R.id.follow_app_theme);
            use_light_sensor = inflatedView.findViewById(R.id.use_light_sensor);

            // A stored style outside 0 to 3 leaves all four buttons unchecked.
            if (mapInstance.getPreferencesManagerMap().getMapStyle()==0){
                always_light.setChecked(true);
            }else if (mapInstance.getPreferencesManagerMap().getMapStyle()==1){
                always_dark.setChecked(true);
            }else if (mapInstance.getPreferencesManagerMap().getMapStyle()==2){
                follow_app_theme.setChecked(true);
            }else if (mapInstance.getPreferencesManagerMap().getMapStyle()==3){
                use_light_sensor.setChecked(true);
            }

            // Each style handler checks its own button and clears the other three, then stores its
            // number and reapplies the current theme with it. Only after that does it refresh the
            // previews, because setMapImagePreviews reads the style back from the preferences.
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
            use_light_sensor.setOnClickListener(v -> {
                always_light.setChecked(false);
                always_dark.setChecked(false);
                follow_app_theme.setChecked(false);
                use_light_sensor.setChecked(true);

                mapInstance.getPreferencesManagerMap().setMapStyle(3);
                mapInstance.getSourceManager().setTheme(mapInstance.getPreferencesManagerMap().getMapTheme(),3);
                setMapImagePreviews();
            });


        }
        return inflatedView;
    }

    /**
     * Chooses the preview drawables from the stored style. Styles 0 and 3 give the light previews
     * and style 1 gives the dark ones. Style 2 depends on getAppGlobalThemeId: 0 gives dark and
     * any other value gives light. For any other style both images are left unchanged. The two
     * theme previews always switch together.
     */
    private void setMapImagePreviews() {

        if (mapInstance.getPreferencesManagerMap().getMapStyle()==0){
            topo_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.topo_light_map_preview));
            default_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.vtm_light_map_preview));

        }else  if (mapInstance.getPreferencesManagerMap().getMapStyle()==1){
            topo_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.topo_dark_map_preview));
            default_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.vtm_dark_map_preview));

        }else  if (mapInstance.getPreferencesManagerMap().getMapStyle()==2){
            // Example: style 2 with getAppGlobalThemeId returning 0 shows topo_dark_map_preview
            // and vtm_dark_map_preview.
            if (mapInstance.getAppGlobalThemeId()==0){
                topo_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.topo_dark_map_preview));
                default_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.vtm_dark_map_preview));
            }else {
                topo_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.topo_light_map_preview));
                default_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.vtm_light_map_preview));
            }

        }else  if (mapInstance.getPreferencesManagerMap().getMapStyle()==3){
            topo_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.topo_light_map_preview));
            default_preview.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.vtm_light_map_preview));
        }

    }

    @Override
    public void removeView(){
        if(inflatedView != null && toAttachView!=null){
            // Detaching keeps inflatedView and the widget fields, so the next getView reuses them
            // without reading the preferences again.
            toAttachView.removeView(inflatedView);
        }
    }

}
