package com.renvaren.dmdplayground.roadbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;

import com.renvaren.dmdplayground.roadbook.openrally.GpxParser;
import com.renvaren.dmdplayground.roadbook.openrally.Route;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An OpenRally roadbook opens as cards, each card shows its heading, and the ride moves the current card. */
@RunWith(RobolectricTestRunner.class)
public class RoadbookViewTest {

    private static String gpx() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:openrally=\"http://www.openrally.org/xmlschemas/GpxExtensions/v1.0.3\">");
        sb.append(card(40.00, "<openrally:dss/>", 0));
        sb.append(card(40.01, "<openrally:wpm/><openrally:cap>45</openrally:cap>", 1.1));
        for (int i = 2; i < 11; i++) sb.append(card(40.0 + i / 100.0, "<openrally:wpv/>", i * 1.1));
        return sb.append(card(40.11, "<openrally:ass/>", 12.1)).append("</gpx>").toString();
    }

    private static String card(double lat, String ext, double km) {
        return "<wpt lat=\"" + lat + "\" lon=\"-8.0\"><name>c</name><extensions>" + ext
                + "<openrally:distance>" + km + "</openrally:distance></extensions></wpt>";
    }

    @Test
    public void roadbookOpensAsCardsAndFollowsTheCurrentCard() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DisplayUtils.init(ctx);
        Route route = GpxParser.parseGpx(new ByteArrayInputStream(gpx().getBytes(StandardCharsets.UTF_8)));
        RoadbookView view = new RoadbookView(ctx);
        view.setRoadbook(route);
        layout(view);
        assertEquals(12, view.adapter.getItemCount());

        View second = view.getLayoutManager().findViewByPosition(1);
        assertNotNull(second);
        TextBoundsView cap = second.findViewWithTag("cap");
        assertEquals(View.VISIBLE, cap.getVisibility());
        assertEquals("45", cap.getText().toString());

        // Auto-advance moves the current card to the top of the list.
        view.setCurrentIndex(3);
        layout(view);
        assertEquals(3, view.adapter.selectedIndex);
        assertEquals(3, view.getTopRowIndex());
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1200);
    }
}
