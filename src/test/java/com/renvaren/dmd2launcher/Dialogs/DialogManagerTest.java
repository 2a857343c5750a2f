package com.renvaren.dmd2launcher.Dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

    private ConstraintLayout container;
    private DialogManager manager;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        container = new ConstraintLayout(activity);
        activity.setContentView(container);
        manager = new DialogManager(LayoutInflater.from(activity), container);
    }

    @Test
    public void queuedDialogsShowOneAtATimeAndAnswerButtonLabels() {
        DMDDialog first = manager.twoButtonDialog(answers::add, "GPS", "no fix", "OK", "Cancel", null, true);
        manager.oneButtonDialog(answers::add, "Second", "waits", "Close", null, true);
        assertEquals(1, container.getChildCount());

        container.findViewById(R.id.dialog_button_2).performClick();
        assertEquals("Cancel", answers.get(0));

        first.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, manager.getDialogsList().size());
        assertEquals(1, container.getChildCount());

        manager.SendControllerData(RemoteControllerKeys.controllerKeyTypes.button_1);
        assertEquals("Close", answers.get(1));
        manager.SendControllerData(RemoteControllerKeys.controllerKeyTypes.button_2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.getDialogsList().isEmpty());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void inputDialogAnswersTextOnConfirmAndLabelOnCancel() {
        manager.inputTwoButtonDialog(answers::add, "Fuel", "litres", "Save", "Cancel", "12", null, true, true, true);
        EditText field = container.findViewById(R.id.dialog_input_1);
        assertEquals("12", field.getText().toString());
        field.setText("14.5");
        container.findViewById(R.id.dialog_button_1).performClick();
        container.findViewById(R.id.dialog_button_2).performClick();
        assertEquals(List.of("14.5", "Cancel"), answers);
    }

    @Test
    public void coordinateDialogAnswersParsedLatitudeAndLongitude() {
        manager.coordinateInsertDialog(answers::add, "Coordinates", "38.72, -9.14", "Go", "Cancel", false);
        ((EditText) container.findViewById(R.id.dialog_input_1)).setText("38.7223, -9.1393");
        container.findViewById(R.id.dialog_button_1).performClick();
        assertEquals(List.of("LAT:38.7223", "LON:-9.1393", "GO"), answers);
    }

    @Test
    public void coordinateDialogKeepsTheHemispheresWrittenAfterTheSeconds() {
        manager.coordinateInsertDialog(answers::add, "Coordinates", "38.72, -9.14", "Go", "Cancel", false);
        ((EditText) container.findViewById(R.id.dialog_input_1)).setText("33°52'04\"S, 151°12'36\"W");
        container.findViewById(R.id.dialog_button_1).performClick();
        assertEquals(List.of("LAT:" + -(33 + 52 / 60.0 + 4 / 3600.0), "LON:" + -(151 + 12 / 60.0 + 36 / 3600.0), "GO"), answers);
    }
}
