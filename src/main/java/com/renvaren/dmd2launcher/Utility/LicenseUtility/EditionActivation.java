package com.renvaren.dmd2launcher.Utility.LicenseUtility;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Activates a DMD2 Edition key at the licence shop. When the shop accepts the key for this
 * product, the activation (and its date, which the later validations compare) is stored in the base
 * preferences and the map is unlocked; any other answer, or no answer, refuses.
 */
abstract class EditionActivation {

    private final String productId;

    EditionActivation(String productId) {
        this.productId = productId;
    }

    public void verify(ModulesController modulesController, String licenseKey) {
        String key = licenseKey == null || licenseKey.trim().isEmpty() ? "0000" : licenseKey.trim();
        modulesController.getPreferencesHelper().getPreferencesBase().edit().putString("dmd2_edition_key", key).apply();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok = false;
            String updatedAt = "";
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("https://www.vendor-shop.example/wp-json/lmfwc/v2/licenses/activate/" + key).openConnection();
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("CONSUMER_KEY:CONSUMER_SECRET".getBytes(), Base64.NO_WRAP));
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
                int status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                    StringBuilder content = new StringBuilder();
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        String line;
                        while ((line = in.readLine()) != null) content.append(line).append('\n');
                    }
                    JSONObject json = new JSONObject(content.toString());
                    JSONObject data = json.getJSONObject("data");
                    updatedAt = data.getString("updatedAt");
                    ok = json.getString("success").equals("true") && data.getString("productId").equals(productId);
                }
            } catch (Exception ignored) {
            }
            boolean activated = ok;
            String date = updatedAt;
            modulesController.getPreferencesHelper().getPreferencesBase().edit()
                    .putBoolean("dmd2_edition_activated_thork", activated)
                    .putString("dmd2_edition_activated_date", activated ? date : "").apply();
            main.post(() -> {
                if (activated && modulesController.getMap() != null) {
                    modulesController.getMap().setPurchased();
                }
                Toast.makeText(modulesController.getContext(), activated
                        ? R.string.roadbook_purchase_key_activate_success_message
                        : R.string.roadbook_purchase_key_activate_error_message, Toast.LENGTH_LONG).show();
            });
        }).start();
    }
}
