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
 * The hub sign-in page, opened by the sign-in-again prompt's "Sign in" and by the hub's
 * account pages while signed out: the rider's email and password go to the hub (then the two-factor
 * code, when the hub asks for one), or a new account is created; the session the hub answers is kept
 * as the classic hand-over keeps it.
 */
public class HubSignInPage {

    private final LinearLayout root;
    private final Context context;
    private final HubApiService api;
    private final HubSessionStore session;
    private final Runnable onSignedIn;
    private final EditText email;
    private final EditText password;
    /** The two-factor code, shown once the hub asks for one. */
    private final EditText code;
    /** The new account's name and repeated password, shown once the rider asks to create an account. */
    private final EditText name;
    private final EditText confirm;
    private final TextView status;
    private final View signIn;
    /** The hub's two-factor challenge while it waits for the code. */
    private String challenge;

    public HubSignInPage(Context context, HubApiService api, HubSessionStore session, Runnable onSignedIn) {
        this.context = context;
        this.api = api;
        this.session = session;
        this.onSignedIn = onSignedIn;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = DisplayUtils.getScaledPx(24);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(AppTheme.surface());
        email = new EditText(context);
        email.setHint(R.string.hub_sign_in_email);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(session.getUserEmail());
        password = new EditText(context);
        password.setHint(R.string.hub_sign_in_password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        code = new EditText(context);
        code.setHint(R.string.hub_sign_in_code);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setVisibility(View.GONE);
        name = new EditText(context);
        name.setHint(R.string.hub_register_name);
        name.setVisibility(View.GONE);
        confirm = new EditText(context);
        confirm.setHint(R.string.hub_register_confirm);
        confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirm.setVisibility(View.GONE);
        status = new TextView(context);
        status.setTextColor(AppTheme.textSecondary());
        signIn = StandardButton.create(context, context.getString(R.string.hub_reauth_dialog_signin), 0xFF00B4FF, v -> signIn());
        View register = StandardButton.create(context, context.getString(R.string.hub_register), 0xB3FFFFFF, v -> register());
        root.addView(name);
        root.addView(email);
        root.addView(password);
        root.addView(confirm);
        root.addView(code);
        root.addView(signIn);
        root.addView(register);
        root.addView(status);
    }

    /** The first tap asks for the new account's name and repeated password, the next sends them to the hub. */
    private void register() {
        if (name.getVisibility() != View.VISIBLE) {
            name.setVisibility(View.VISIBLE);
            confirm.setVisibility(View.VISIBLE);
            return;
        }
        api.register(name.getText().toString().trim(), email.getText().toString().trim(), password.getText().toString(),
                confirm.getText().toString(), new HubApiService.AuthCallback() {
                    @Override
                    public void onSuccess(String token, String refreshToken, HubUser profile) {
                        keep(token, refreshToken, profile);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        fail(errorMessage);
                    }
                });
    }

    /** Sends the email and password, or, once the hub asked for it, the two-factor code. */
    private void signIn() {
        signIn.setEnabled(false);
        String account = email.getText().toString().trim();
        if (challenge != null) {
            api.verifyTwoFactor(account, challenge, code.getText().toString().trim(), false, new HubApiService.GpxUploadCallback() {
                @Override public void onResult(String token, String refreshToken, HubUser user, int recoveryCodesLeft) { keep(token, refreshToken, user); }
                @Override public void onChallengeExpired(String message) {
                    challenge = null;
                    code.setVisibility(View.GONE);
                    fail(message);
                }
                @Override public void onDone(String message) { fail(message); }
                @Override public void onError(String message) { fail(message); }
            });
            return;
        }
        api.loginWithPassword(account, password.getText().toString(), new HubApiService.AuthCallback() {
            @Override
            public void onSuccess(String token, String refreshToken, HubUser profile) {
                keep(token, refreshToken, profile);
            }

            @Override
            public void onMessage(String twoFactorChallenge, String message) {
                challenge = twoFactorChallenge;
                code.setVisibility(View.VISIBLE);
                signIn.setEnabled(true);
                status.setText(message);
            }

            @Override
            public void onError(String errorMessage) {
                fail(errorMessage);
            }
        });
    }

    /** The new session is kept as the classic hand-over keeps it. */
    private void keep(String token, String refreshToken, HubUser profile) {
        session.saveSession(token, refreshToken, profile);
        session.setNeedsReauth(false);
        api.setAccessToken(token);
        SessionExpiredBus.reset();
        LegacyAuthMonitor.reset();
        onSignedIn.run();
    }

    private void fail(String message) {
        signIn.setEnabled(true);
        status.setText(context.getString(R.string.hub_sign_in_failed, message));
    }

    public View getView() { return root; }
}
