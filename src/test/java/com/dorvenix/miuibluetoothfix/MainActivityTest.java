/*
 * Runs MainActivity under Robolectric and checks its views, its answers to clicks, menu items and
 * adapter broadcasts, and what it writes to the device-protected preference store. The helpers
 * here are shared with the other test classes. store opens that store, click presses a dialog
 * button, and runOnMiui makes the app take its vendor path by writing the property file named in
 * an environment variable. leaveMiui deletes that file after each test, so every test starts on
 * the default path.
 */
package com.dorvenix.miuibluetoothfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);

    /** Writes the MIUI property where stubs/getprop reads it. */
    static void runOnMiui() throws IOException {
        // FileWriter replaces any earlier content, and try-with-resources closes it so the
        // property is on disk before an activity starts.
        try (FileWriter writer = new FileWriter(System.getenv("GETPROP_FILE"))) {
            writer.write("ro.miui.ui.version.name=V14\n");
        }
    }

    static SharedPreferences store(Context context) {
        // The store sits in device-protected storage. opensWithMovedStoreAndAdapterState shows
        // values being moved here from the default store of the same name.
        return context.createDeviceProtectedStorageContext().getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE);
    }

    @After
    public void leaveMiui() {
        // delete just returns false when no file was written, so tests that never call runOnMiui
        // are unaffected.
        new File(System.getenv("GETPROP_FILE")).delete();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freshInstallShowsServiceActive() {
        // A fresh store has no receiver_active entry, and the activity shows that as active.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Background Service active",
                ((TextView) activity.findViewById(R.id.textView_servicestate)).getText().toString());
        assertEquals(R.drawable.service_active2,
                shadowOf(((ImageView) activity.findViewById(R.id.imageView_servicestate)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void opensWithMovedStoreAndAdapterState() {
        // Written to the old default store, so the activity has to move it to the device-protected
        // store on launch.
        app.getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE).edit().putBoolean("receiver_active", false).commit();
        shadowAdapter.setEnabled(true);
        shadowAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertFalse(store(app).getBoolean("receiver_active", true));
        // After the move the store records version 2, and the second launch below leaves the moved
        // value alone.
        assertEquals(2, store(app).getInt("version", 0));
        assertEquals("Background Service inactive", activity.statusText.getText().toString());
        assertEquals(R.drawable.service_inactive2, shadowOf(activity.statusImage.getDrawable()).getCreatedFromResId());
        // The radio button checked on open matches the adapter's scan mode set above.
        assertTrue(activity.connectableButton.isChecked());

        // The move happens once: a later write to the old store is not moved again.
        app.getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE).edit().putBoolean("receiver_active", true).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertFalse(store(app).getBoolean("receiver_active", true));
    }

    @Test
    public void radioButtonsSetScanModeAndOffStopsCountdown() {
        shadowAdapter.setEnabled(true);
        shadowAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // While Bluetooth is on, each radio button sets its scan mode on the adapter straight
        // away.
        activity.scanModeNoneButton.performClick();
        assertEquals(BluetoothAdapter.SCAN_MODE_NONE, adapter.getScanMode());
        activity.visibleButton.performClick();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        activity.connectableButton.performClick();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, adapter.getScanMode());

        // Cleared so that the next started service is the one the off button sends.
        shadowOf(app).clearStartedServices();
        activity.bluetoothOffButton.performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), stop.getComponent().getClassName());
        // The off button sends -9 to the service, disables the adapter and disables the scan-mode
        // buttons.
        assertEquals(-9, stop.getIntExtra("minutes", 0));
        assertFalse(adapter.isEnabled());
        assertFalse(activity.scanModeNoneButton.isEnabled());

        // Bluetooth going off empties the connected-device set.
        store(app).edit().putStringSet("connectedBtDevices", Collections.singleton("00:11:22:33:44:55")).apply();
        // The state change goes out as a broadcast and is handled only when the main looper is
        // idled.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(store(app).getStringSet("connectedBtDevices", null).isEmpty());
    }

    @Test
    public void modeChosenWhileOffIsAppliedOnStateOn() {
        shadowAdapter.setEnabled(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With the adapter off, the off button is the one checked on open.
        assertTrue(activity.bluetoothOffButton.isChecked());

        // Choosing a mode while off enables the adapter and keeps the choice in pendingScanMode.
        activity.visibleButton.performClick();
        assertTrue(adapter.isEnabled());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, activity.pendingScanMode);

        // The adapter drops the mode while it comes up; STATE_ON applies the pending one.
        shadowAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        // pendingScanMode goes back to -9 once the mode has been applied.
        assertEquals(-9, activity.pendingScanMode);
        assertTrue(activity.visibleButton.isChecked());
    }

    @Test
    public void systemSettingsButtonOpensBluetoothSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.imageButton_systemsettings).performClick();
        // The system Bluetooth settings are launched by action, not by component.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void autoStartNoticeOffMiuiStoresTwo() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With no autoStartSetting stored, the notice opens on launch. Off the vendor path it has
        // no negative button.
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Off the vendor path, the positive answer is stored as 2.
        assertEquals(2, store(activity).getInt("autoStartSetting", 0));

        // Once answered, the notice does not open on launch again.
        ShadowDialog.reset();
        Robolectric.setupActivity(MainActivity.class);
        assertNull(latestDialog());
    }

    @Test
    public void autoStartNoticeOnMiui() throws IOException {
        runOnMiui();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // On the vendor path the negative button is shown, and pressing it stores -1.
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(-1, store(activity).getInt("autoStartSetting", 0));

        // The manufacturer field is set and the auto-start activity registered before the notice
        // is reopened from the menu. The positive answer then stores 1 and launches that
        // component.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        ComponentName autoStart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autoStart);
        shadowOf(activity).clickMenuItem(R.id.notice);
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, store(activity).getInt("autoStartSetting", 0));
        assertEquals(autoStart, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void settingsMenuItemOpensSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The settings item opens SettingsActivity by explicit component.
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
