package com.renvaren.dmd2launcher.Map;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Interfaces.FileBrowserInterface;
import com.renvaren.dmd2launcher.Map.Interfaces.LongPressInterface;
import com.renvaren.dmd2launcher.Map.Interfaces.MapInterface;
import com.renvaren.dmd2launcher.Map.RTCalcs.CalcThreadInterface;
import com.renvaren.dmd2launcher.OBD.service.OBDSensorInterface;
import java.util.Locale;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;

public class MapFragment extends Fragment implements MapInterface, ItemizedLayer.OnItemGestureListener<MarkerInterface>, CalcThreadInterface, FileBrowserInterface, LongPressInterface, OBDSensorInterface {

	// Widgets
	TextView widget_small_1_val;
	TextView widget_small_2_val;
	TextView widget_small_3_val;
	TextView widget_small_4_val;

	// Widgets IDs
	int Widget1ID=1;
	int Widget2ID=0;
	int Widget3ID=0;
	int Widget4ID=0;

    @Override
    public void updateThrottlePosition(int position) {

    }

    @Override
    public void updateOilTemperature(double temperature) {

    }

    @Override
    public void updateTimingAdvance(double advance) {

    }

    @Override
    public void updateMAF(double maf) {

    }

    @Override
    public void updateIntakePressure(double pressure) {

    }

    @Override
    public void updateIntakeTemperature(double temperature) {

    }

    @Override
    public void updateFuelRailPressure(int fuel) {

    }

    @Override
    public void updateEngineLoad(int load) {

    }

    @Override
    public void updateLambda(double lambda) {
        // Views are treated as bound once widget_small_1_val is non-null; the other three are not
        // checked separately, and until then lambda updates are dropped.
        if(widget_small_1_val!=null){
            if((Widget1ID==11)||(Widget2ID==11)||(Widget3ID==11)||(Widget4ID==11)){
                // ID 11 marks the lambda widget. Only the first slot holding it is written, so if
                // two slots share ID 11, the later ones keep their old text.
                if(Widget1ID==11){
                    // Locale.UK keeps a dot as the decimal separator; one decimal place turns
                    // 0.987 into "1.0".
                    widget_small_1_val.setText(String.format(Locale.UK, "%.1f", lambda));
                }else if(Widget2ID==11){
                    widget_small_2_val.setText(String.format(Locale.UK, "%.1f", lambda));
                }else if(Widget3ID==11){
                    widget_small_3_val.setText(String.format(Locale.UK, "%.1f", lambda));
                }else{
                    widget_small_4_val.setText(String.format(Locale.UK, "%.1f", lambda));
                }
            }
        }
    }

}
