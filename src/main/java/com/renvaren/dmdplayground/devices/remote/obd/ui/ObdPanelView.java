/*
 * Builds and owns the OBD panel view tree: a full-size FrameLayout holding a header (back button,
 * title, connection status) above a grid of PidValueView tiles, four per row. The constructor and
 * reset both call rebuild, which throws away all child views, recreates them, and registers a
 * connection-state listener on the device so the status text follows the device state. Back and
 * tile clicks go to the PanelListener, which is read at click time, so it can be set after
 * construction. unregisterListener detaches the listener that rebuild registered.
 */
package com.renvaren.dmdplayground.devices.remote.obd.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.devices.remote.obd.ObdClient;
import com.renvaren.dmdplayground.devices.remote.obd.ObdSlotConfig;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ConnectionStateListener;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.UiStyles;

public class ObdPanelView implements Resettable {

    public interface PanelListener {
        void onGaugeClicked(int slotIndex);
        void onBackClicked();
    }

    /**
     * The view returned by getView; it fills its parent.
     */
    public final FrameLayout root;
    public final ObdClient device;
    public final ObdSlotConfig configuration;
    public final Context context;

    /**
     * May be null; every click handler checks it before forwarding.
     */
    public PanelListener listener;

    public int backgroundColor, textColor, accentColor, errorColor, dimColor;

    public LinearLayout gaugeContainer;

    /**
     * Created on the first rebuild with a device and reused afterwards, so unregisterListener
     * removes the same instance that was added.
     */
    public ConnectionStateListener stateListener;
    /**
     * Replaced on each rebuild; onStatusChanged always writes to the current header's status view.
     */
    public TextView statusText;

    public ObdPanelView(Context context, ObdClient device, ObdSlotConfig configuration) {
        this.context = context;
        this.device = device;
        this.configuration = configuration;

        initColors();

        root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // A clickable root consumes touches no child handles, so they do not pass to views behind
        // the panel.
        root.setClickable(true);
        root.setFocusable(true);

        // Needs the colours from initColors and the root created above.
        rebuild();
    }

    private void initColors() {
        backgroundColor = ThemeManager.resolveColor(0xFF0B0F1A, ThemeManager.getSurfaceVariantColor());
        textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        // Used by onStatusChanged to colour the INITIALIZING status.
        errorColor = ThemeManager.resolveColor(0xFF4CAF50, ThemeManager.getBlueColor());
        dimColor = ThemeManager.resolveColor(0xFF5A6480, ThemeManager.getHintColor());
    }

    private void rebuild() {
        // Clearing first keeps repeated rebuilds, such as those from reset, from stacking
        // duplicate headers and grids.
        root.removeAllViews();
        root.setBackgroundColor(backgroundColor);

        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = createHeader();
        // createHeader passes its status TextView back through the header's tag.
        statusText = (TextView) header.getTag();
        main.addView(header);

        gaugeContainer = new LinearLayout(context);
        gaugeContainer.setOrientation(LinearLayout.VERTICAL);
        gaugeContainer.setPadding(DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(8));
        // Zero height with weight 1 makes the grid take all the height left below the header.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        gaugeContainer.setLayoutParams(containerParams);
        main.addView(gaugeContainer);

        root.addView(main);

        build4x4Gauges();

        // With no device, no listener is added and the status keeps the idle text set in
        // createHeader.
        if (device != null) {
            if (stateListener == null) {
                stateListener = (s, d) -> onStatusChanged(s);
            }
            device.addListener(stateListener);
            // Shows the current state at once instead of waiting for the next change event.
            onStatusChanged(device.getState());
        }
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(context);
        UiStyles.styleBar(header);

        ImageButton backBtn = new ImageButton(context);
        backBtn.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(backBtn);
        backBtn.setOnClickListener(v -> {
            if (listener != null) listener.onBackClicked();
        });
        header.addView(backBtn);

        TextView titleView = new TextView(context);
        titleView.setText(ResourceIds2.obd_panel_title);
        titleView.setTextColor(textColor);
        titleView.setTextSize(DisplayUtils.applyScale(18f));
        titleView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(titleView);
        titleView.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleView.setLayoutParams(titleParams);
        header.addView(titleView);

        TextView statusView = new TextView(context);
        statusView.setText(ResourceIds2.obd_status_idle);
        statusView.setTextColor(dimColor);
        statusView.setTextSize(DisplayUtils.applyScale(14f));
        statusView.setTypeface(FontLoader.getDefaultTypeface(context));
        statusView.setLetterSpacing(0.15f);
        FontLoader.applyTextFlags(statusView);
        header.addView(statusView);

        header.setTag(statusView);
        return header;
    }

    /**
     * READY and CONNECTING share the same text and accent colour. The DISCONNECTED red is read
     * from the theme on each call. Any other state falls back to the idle text in dimColor.
     */
    private void onStatusChanged(ConnectionStateListener.ConnectionState state) {
        switch (state) {
            case READY:
            case CONNECTING:
                statusText.setText(ResourceIds2.obd_status_ready);
                statusText.setTextColor(accentColor);
                break;
            case INITIALIZING:
                statusText.setText(ResourceIds2.obd_status_initializing);
                statusText.setTextColor(errorColor);
                break;
            case DISCONNECTED:
                statusText.setText(ResourceIds2.obd_status_disconnected);
                statusText.setTextColor(ThemeManager.getRedColor());
                break;
            default:
                statusText.setText(ResourceIds2.obd_status_idle);
                statusText.setTextColor(dimColor);
                break;
        }
    }

    /**
     * rows is ceil(count / 4). For example, a count of 10 gives 3 rows, and slots 10 and 11 become
     * blank spacers. Spacers have the same weight and margins as tiles, so last-row tiles keep the
     * same width as the rest.
     */
    public void build4x4Gauges() {
        gaugeContainer.removeAllViews();

        ObdSlotConfig.SlotSize slotSize = ObdSlotConfig.SlotSize.FULL;
        int rows = (int) Math.ceil(slotSize.count / 4f);
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            row.setLayoutParams(rowParams);

            for (int c = 0; c < 4; c++) {
                int slotIndex = r * 4 + c;
                if (slotIndex >= slotSize.count) {
                    View spacer = new View(context);
                    LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                    spacerParams.setMargins(DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(4));
                    spacer.setLayoutParams(spacerParams);
                    row.addView(spacer);
                    continue;
                }

                PidValueView pidView = new PidValueView(context, PidValueView.SizeMode.LARGE);
                // With no configuration or no device, bind receives null for the PID or the
                // capability store.
                PidDefinition pid = configuration != null ? configuration.getPid(slotSize, slotIndex) : null;
                pidView.bind(pid, device != null ? device.getCapabilityStore() : null);
                // slotIndex is a fresh per-iteration value, so each tile reports its own index.
                pidView.setListener(v -> {
                    if (listener != null) listener.onGaugeClicked(slotIndex);
                });

                LinearLayout.LayoutParams pidParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                pidParams.setMargins(DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(4));
                pidView.setLayoutParams(pidParams);
                row.addView(pidView);
            }
            gaugeContainer.addView(row);
        }
    }

    @Override
    public void reset() {
        initColors();
        rebuild();
    }

    /**
     * Does nothing if there is no device or no listener has been created yet.
     */
    public void unregisterListener() {
        if (device != null && stateListener != null) device.removeListener(stateListener);
    }

    public void setListener(PanelListener listener) { this.listener = listener; }
    public View getView() { return root; }
}
