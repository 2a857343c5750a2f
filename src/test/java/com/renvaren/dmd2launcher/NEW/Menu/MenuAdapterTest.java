package com.renvaren.dmd2launcher.NEW.Menu;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {

    /** The 2022 menu bar splits its width evenly between the entries, and fixes the width at the first resize. */
    @Test
    public void entriesShareTheBarWidthAndResizeOnce() {
        List<MenuEntry> entries = new ArrayList<>();
        for (MenuEntry.menuViewType type : MenuEntry.menuViewType.values()) {
            entries.add(new MenuEntry(null, type.name(), type));
        }
        FrameLayout bar = new FrameLayout(RuntimeEnvironment.getApplication());
        bar.layout(0, 0, 1000, 100);
        MenuAdapter adapter = new MenuAdapter(bar.getContext(), entries);
        MenuAdapter.ViewHolder holder = adapter.onCreateViewHolder(bar, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(200, holder.itemBox.getMinWidth());
        assertEquals(200, holder.itemBox.getMaxWidth());

        bar.layout(0, 0, 500, 100);
        adapter.resizeHolderViews();
        assertEquals(100, holder.itemBox.getMaxWidth());
        bar.layout(0, 0, 800, 100);
        adapter.resizeHolderViews();
        assertEquals(100, holder.itemBox.getMinWidth());
    }
}
