package com.renvaren.dmd2launcher.Dialogs.types;

import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.DialogHelper;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * The view every dialog type is built on (layout dialog_dmd): icon, title, message, input fields,
 * progress, a list of rows and up to three buttons. DialogHelper fills it, zooms it into the
 * dialogs container when shown and out when closed. Remote keys move the focus over the rows and buttons; button_1
 * presses the focused one.
 */
class DialogBase implements dialogInput {

    final ConstraintLayout container;
    final View root;
    private final ConstraintLayout box;
    final TextView title;
    final TextView message;
    final EditText[] inputs;
    final ProgressBar progress;
    final LinearLayout items;
    final Button[] buttons;
    private int focus = -1;

    DialogBase(LayoutInflater inflater, ConstraintLayout container, String titleText, String messageText, Drawable icon, boolean darkBackground) {
        this.container = container;
        root = inflater.inflate(R.layout.dialog_dmd, container, false);
        title = root.findViewById(R.id.dialog_title);
        message = root.findViewById(R.id.dialog_message);
        progress = root.findViewById(R.id.dialog_progress);
        items = root.findViewById(R.id.dialog_items);
        inputs = new EditText[]{root.findViewById(R.id.dialog_input_1), root.findViewById(R.id.dialog_input_2),
                root.findViewById(R.id.dialog_input_3), root.findViewById(R.id.dialog_input_4)};
        buttons = new Button[]{root.findViewById(R.id.dialog_button_1), root.findViewById(R.id.dialog_button_2),
                root.findViewById(R.id.dialog_button_3)};
        box = DialogHelper.setupDialog(root, icon, titleText, DialogHelper.normalizeText(messageText), darkBackground);
        if (icon == null) root.findViewById(R.id.dialog_icon).setVisibility(View.GONE);
        setText(title, titleText);
        setText(message, DialogHelper.normalizeText(messageText));
    }

    static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Shows button n (1..3) with its label and action; an empty or null label leaves it hidden. */
    void button(int n, String label, Runnable action) {
        Button b = buttons[n - 1];
        if (label == null || label.isEmpty()) return;
        b.setText(label);
        b.setVisibility(View.VISIBLE);
        b.setOnClickListener(v -> action.run());
    }

    /** Shows input field n (1..4) with a hint and a start text. */
    EditText input(int n, String hint, String text, boolean numbers, boolean password) {
        EditText e = inputs[n - 1];
        e.setVisibility(View.VISIBLE);
        e.setHint(hint);
        e.setText(text);
        if (numbers) {
            e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (password) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        return e;
    }

    static String text(EditText e) {
        return e.getText() == null ? "" : e.getText().toString();
    }

    /** Adds a row to the list; the row is a clickable text line. */
    TextView addRow(String label, View.OnClickListener click) {
        TextView row = new TextView(root.getContext());
        row.setText(label);
        row.setTextSize(20);
        row.setPadding(24, 16, 24, 16);
        row.setOnClickListener(click);
        items.addView(row);
        items.setVisibility(View.VISIBLE);
        return row;
    }

    static void mark(TextView row, boolean selected) {
        row.setSelected(selected);
        row.setBackgroundColor(selected ? 0xFF2E7D32 : 0);
    }

    @Override
    public void show() {
        if (root.getParent() == null) {
            DialogHelper.showDialog(container, root, box);
        }
    }

    @Override
    public void closeDialog() {
        DialogHelper.closeDialog(container, root, box);
    }

    @Override
    public void setMessage(String text) {
        setText(message, DialogHelper.normalizeText(text));
    }

    @Override
    public void hideButtons() {
        for (Button b : buttons) b.setEnabled(false);
        root.findViewById(R.id.dialog_buttons).setVisibility(View.GONE);
    }

    @Override
    public void showButtons() {
        for (Button b : buttons) b.setEnabled(true);
        root.findViewById(R.id.dialog_buttons).setVisibility(View.VISIBLE);
    }

    @Override
    public void setProgress(int value) {
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(value);
    }

    private List<View> focusable() {
        List<View> list = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) list.add(items.getChildAt(i));
        for (Button b : buttons) if (b.getVisibility() == View.VISIBLE && b.isEnabled()) list.add(b);
        return list;
    }

    @Override
    public void controllerAction(RemoteControllerKeys.controllerKeyTypes key) {
        List<View> list = focusable();
        if (list.isEmpty()) return;
        switch (key) {
            case up:
            case left:
                focus = focus <= 0 ? list.size() - 1 : focus - 1;
                break;
            case down:
            case right:
                focus = focus < 0 || focus >= list.size() - 1 ? 0 : focus + 1;
                break;
            case button_1:
                int index = focus < 0 || focus >= list.size() ? list.size() - countButtons() : focus;
                if (index < list.size()) list.get(index).performClick();
                return;
            default:
                return;
        }
        for (int i = 0; i < list.size(); i++) list.get(i).setPressed(i == focus);
    }

    private int countButtons() {
        int n = 0;
        for (Button b : buttons) if (b.getVisibility() == View.VISIBLE && b.isEnabled()) n++;
        return n;
    }
}
