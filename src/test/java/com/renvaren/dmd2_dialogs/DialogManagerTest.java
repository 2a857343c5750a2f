package com.renvaren.dmd2_dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_utils.Controller.ControllerListener;
import com.renvaren.dmd2_utils.Controller.KeyPressInterface;
import com.renvaren.dmd2_utils.ControllerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {
    private ConstraintLayout host;
    private DialogManager manager;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        app.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        host = new ConstraintLayout(app);
        manager = new DialogManager(LayoutInflater.from(app), host, new ControllerManager(app, new ControllerListener(ControllerListener.priority.viewRoot, new KeyPressInterface() {
            @Override
            public void onKeyPress(ControllerManager.controllerKeys key) {
            }

            @Override
            public void onJoystick(String key) {
            }
        }, false, false, false, false, 350, 350, 350)));
    }

    private TextView button(int id) {
        return host.getChildAt(0).findViewById(id);
    }

    /** Dialogs queue: only the head is shown, its pressed button reaches the caller, and closing it shows the next. */
    @Test
    public void queuedDialogsShowOneAtATimeAndAnswerWithTheButtonLabel() {
        DMDDialog first = manager.twoButtonDialog(answers::add, "Reset trip", "Sure?", "Yes", "No", null, true);
        DMDDialog second = manager.oneButtonDialog(answers::add, "Saved", "", "OK", null, true);
        assertEquals(1, host.getChildCount());
        button(R.id.dialog_button2).performClick();
        assertEquals("No", answers.get(0));

        first.close();
        assertEquals(1, host.getChildCount());
        assertEquals("Saved", ((TextView) host.getChildAt(0).findViewById(R.id.dialog_title)).getText().toString());

        // back closes the head dialog instead of reaching it
        manager.onKeyPress(ControllerManager.controllerKeys.back);
        assertTrue(second.getIsClosed());
        assertEquals(0, host.getChildCount());
    }

    /** Controller keys move over the buttons and enter presses the highlighted one; an input dialog answers with its text. */
    @Test
    public void controllerKeysPressButtonsAndInputAnswersWithText() {
        manager.inputTwoButtonDialog(answers::add, "New track", "", "Add", "Cancel", "TRACK 3", null, false, true, true);
        EditText input = host.getChildAt(0).findViewById(R.id.dialog_input);
        assertEquals("TRACK 3", input.getText().toString());
        input.setText("  ");
        manager.onKeyPress(ControllerManager.controllerKeys.enter);
        assertTrue("a blank name is not accepted", answers.isEmpty());
        input.setText("Alps");
        manager.onKeyPress(ControllerManager.controllerKeys.enter);
        manager.onKeyPress(ControllerManager.controllerKeys.right);
        manager.onKeyPress(ControllerManager.controllerKeys.enter);
        assertEquals(List.of("Alps", "Cancel"), answers);
    }

    /** The coordinate dialog reports each field edit with its tag, and its buttons as GO and CANCEL. */
    @Test
    public void coordinateDialogReportsTaggedEdits() {
        manager.coordinateInsertDialog(answers::add, "Coordinates", "", "Go", "Cancel");
        ((EditText) host.getChildAt(0).findViewById(R.id.dialog_input)).setText("45.1");
        ((EditText) host.getChildAt(0).findViewById(R.id.dialog_input2)).setText("7.2");
        button(R.id.dialog_button1).performClick();
        assertEquals(List.of("LAT:45.1", "LON:7.2", "GO"), answers);
    }

    /** The 2022 launcher's dialogs closes the dialog on screen without its handle, and the next one shows. */
    @Test
    public void dialogsClosesTheShownDialog() {
        dialogs manager2022 = new dialogs(LayoutInflater.from(host.getContext()), host, manager.getControllerManager());
        manager2022.twoButtonDialog(answers::add, "Notifications", "Enable?", "Yes", "No", null, true);
        manager2022.oneButtonDialog(answers::add, "Next", "", "OK", null, true);
        manager2022.closeDialog();
        assertEquals("Next", ((TextView) host.getChildAt(0).findViewById(R.id.dialog_title)).getText().toString());
        manager2022.closeDialog();
        assertEquals(0, host.getChildCount());
        manager2022.closeDialog();
    }
}
