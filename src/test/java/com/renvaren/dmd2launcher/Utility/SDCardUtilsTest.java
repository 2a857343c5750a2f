package com.renvaren.dmd2launcher.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDCardUtilsTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("profile", Context.MODE_PRIVATE);
        SDCardUtils.STORAGE_PATH = null;
    }

    @Test
    public void internalStorageIsTheAppFilesDir() {
        assertTrue(SDCardUtils.isStorageOk(app, prefs));
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), SDCardUtils.STORAGE_PATH);
        assertEquals(app.getExternalFilesDir(null), SDCardUtils.getStorageDir(app, false));
    }
}
