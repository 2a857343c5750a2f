package com.renvaren.dmd2launcher.Home.Widgets.SystemWidgets.WidgetPickerActivity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the system's app widgets for a home slot. The pick answers RESULT_OK with the widget id
 * it was started with, the chosen provider and whether it could bind it, for the launcher to bind
 * (if need be) and configure it; back
 * answers RESULT_CANCELED.
 */
public class PickAppWidgetActivity extends Activity {

    private List<AppWidgetProviderInfo> providers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        providers = AppWidgetManager.getInstance(this).getInstalledProviders();
        List<String> labels = new ArrayList<>();
        for (AppWidgetProviderInfo info : providers) {
            labels.add(info.loadLabel(getPackageManager()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // A launcher allowed to bind does so at once; otherwise the launcher asks the system.
            boolean bound = AppWidgetManager.getInstance(this).bindAppWidgetIdIfAllowed(appWidgetId, providers.get(position).provider);
            setResult(RESULT_OK, new Intent()
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, providers.get(position).provider)
                    .putExtra("widgetBindAllowed", bound));
            finish();
        });
        setContentView(list);
    }
}
