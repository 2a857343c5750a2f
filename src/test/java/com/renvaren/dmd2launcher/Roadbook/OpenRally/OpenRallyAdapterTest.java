package com.renvaren.dmd2launcher.Roadbook.OpenRally;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The roadbook rows of an OpenRally file: distances, heading, danger and speed limit in the rider's units. */
@RunWith(RobolectricTestRunner.class)
public class OpenRallyAdapterTest {

    private static View row(boolean metric, int position) throws Exception {
        List<OpenRallyEntry> entries = new OpenRallyParser()
                .parse(new ByteArrayInputStream(OpenRallyParserTest.GPX.getBytes(StandardCharsets.UTF_8))).getEntries();
        entries.get(1).setSpeedLimit(50);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.DarkThemeBlue);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        OpenRallyAdapter adapter = new OpenRallyAdapter(entries, metric);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowShowsTheWaypointInTheRidersUnits() throws Exception {
        View metric = row(true, 1);
        assertEquals("2", text(metric, R.id.or_entry_number));
        assertEquals("2.40", text(metric, R.id.or_cumulative_distance));
        assertEquals("2.40", text(metric, R.id.or_partial_distance));
        assertEquals("275°", text(metric, R.id.or_cap_value));
        assertEquals("!!!", text(metric, R.id.or_danger_indicator));
        assertEquals("50 km/h", text(metric, R.id.or_speed_limit));
        assertEquals("50 mph", text(row(false, 1), R.id.or_speed_limit));
    }

    @Test
    public void waypointWithoutHeadingOrDangerHidesThem() throws Exception {
        View first = row(true, 0);
        assertEquals("0.00", text(first, R.id.or_cumulative_distance));
        assertEquals(View.GONE, first.findViewById(R.id.or_cap_value).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.or_danger_indicator).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.or_speed_limit).getVisibility());
    }
}
