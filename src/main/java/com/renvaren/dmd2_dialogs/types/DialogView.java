package com.renvaren.dmd2_dialogs.types;

import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvaren.dmd2_dialogs.R;
import com.renvaren.dmd2_dialogs.interfaces.dialogInput;
import com.renvaren.dmd2_utils.ControllerManager;

/**
 * The dialog card shared by all dialog types: icon, title, message, up to two text fields, a
 * progress bar and up to three buttons. Buttons left without a label stay hidden. The card is added
 * to the host view on show() and removed on closeDialog(). Controller keys move a highlight over
 * the buttons and enter presses the highlighted one.
 */
abstract class DialogView implements dialogInput {
    final View view;
    private final ViewGroup viewToAttach;
    final TextView message;
    final EditText input;
    final EditText input2;
    final ProgressBar progress;
    final TextView[] buttons;
    private int selected = -1;

    DialogView(LayoutInflater inflater, ViewGroup viewToAttach, String title, String message, Drawable drawable, String... labels) {
        this.viewToAttach = viewToAttach;
        view = inflater.inflate(R.layout.dmd_dialog, viewToAttach, false);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        this.message = view.findViewById(R.id.dialog_message);
        this.message.setText(message);
        ImageView icon = view.findViewById(R.id.dialog_icon);
        if (drawable != null) {
            icon.setImageDrawable(drawable);
        } else {
            icon.setVisibility(View.GONE);
        }
        input = view.findViewById(R.id.dialog_input);
        input2 = view.findViewById(R.id.dialog_input2);
        progress = view.findViewById(R.id.dialog_progress);
        buttons = new TextView[]{view.findViewById(R.id.dialog_button1), view.findViewById(R.id.dialog_button2), view.findViewById(R.id.dialog_button3)};
        for (int i = 0; i < buttons.length; i++) {
            String label = i < labels.length ? labels[i] : null;
            buttons[i].setVisibility(label == null ? View.GONE : View.VISIBLE);
            buttons[i].setText(label);
            final int index = i;
            buttons[i].setOnClickListener(v -> pressed(index, label));
        }
        view.findViewById(R.id.hide_keyboard_button).setOnClickListener(v -> hideKeyboard());
    }

    /** Called with the index and label of the pressed button. */
    abstract void pressed(int index, String label);

    void showInput(EditText field, String text, boolean password) {
        field.setVisibility(View.VISIBLE);
        field.setText(text);
        if (password) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        view.findViewById(R.id.hide_keyboard_button).setVisibility(View.VISIBLE);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void show() {
        if (view.getParent() == null) {
            viewToAttach.addView(view);
        }
        viewToAttach.setVisibility(View.VISIBLE);
    }

    @Override
    public void closeDialog() {
        hideKeyboard();
        viewToAttach.removeView(view);
    }

    @Override
    public void setMessage(String text) {
        message.setText(text);
    }

    @Override
    public void hideButtons() {
        for (TextView button : buttons) {
            button.setEnabled(false);
        }
    }

    @Override
    public void showButtons() {
        for (TextView button : buttons) {
            button.setEnabled(true);
        }
    }

    @Override
    public void setProgress(int value) {
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(value);
    }

    @Override
    public void controllerAction(ControllerManager.controllerKeys key) {
        switch (key) {
            case left:
            case up:
                select(-1);
                break;
            case right:
            case down:
                select(1);
                break;
            case enter:
                if (selected >= 0 && buttons[selected].isEnabled()) {
                    buttons[selected].performClick();
                }
                break;
            default:
                break;
        }
    }

    private void select(int step) {
        int next = selected;
        for (int i = 0; i < buttons.length; i++) {
            next = ((next + step) % buttons.length + buttons.length) % buttons.length;
            if (buttons[next].getVisibility() == View.VISIBLE) {
                break;
            }
        }
        selected = next;
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setSelected(i == selected);
        }
    }
}
