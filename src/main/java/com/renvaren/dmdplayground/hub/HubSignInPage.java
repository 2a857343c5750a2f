package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.views.StandardButton;

/**
 * The hub sign-in page (job 40), opened by the sign-in-again prompt's "Sign in": the rider's email
 * and password go to the hub, and the session it answers is kept as the classic hand-over keeps it.
 */
public class HubSignInPage {

    private final LinearLayout root;

    public HubSignInPage(Context context, HubApiService api, HubSessionStore session, Runnable onSignedIn) {
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = DisplayUtils.getScaledPx(24);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(AppTheme.surface());
        EditText email = new EditText(context);
        email.setHint(R.string.hub_sign_in_email);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(session.getUserEmail());
        EditText password = new EditText(context);
        password.setHint(R.string.hub_sign_in_password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextView status = new TextView(context);
        status.setTextColor(AppTheme.textSecondary());
        View signIn = StandardButton.create(context, context.getString(R.string.hub_reauth_dialog_signin), 0xFF00B4FF, v -> {
            v.setEnabled(false);
            api.loginWithPassword(email.getText().toString().trim(), password.getText().toString(), new HubApiService.AuthCallback() {
                @Override
                public void onSuccess(String token, String refreshToken, HubUser profile) {
                    session.saveSession(token, refreshToken, profile);
                    session.setNeedsReauth(false);
                    api.setAccessToken(token);
                    SessionExpiredBus.reset();
                    LegacyAuthMonitor.reset();
                    onSignedIn.run();
                }

                @Override
                public void onError(String errorMessage) {
                    v.setEnabled(true);
                    status.setText(context.getString(R.string.hub_sign_in_failed, errorMessage));
                }
            });
        });
        root.addView(email);
        root.addView(password);
        root.addView(signIn);
        root.addView(status);
    }

    public View getView() { return root; }
}
