package com.dorvenix.miuibluetoothfix;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void freshInstallShowsServiceActive() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Background Service active",
                ((TextView) activity.findViewById(R.id.textView_servicestate)).getText().toString());
    }
}
