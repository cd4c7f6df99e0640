/*
 * Opens SettingsActivity, takes its SettingsFragment from the container, and calls each
 * preference's change listener directly. It then checks what lands in the device-protected store
 * and how the other preferences react. callChangeListener only runs the listener, so the asserts
 * read what the listener wrote, not the preference's own value. pick follows the list dialog's
 * rule of keeping a value only when the listener accepts it. Overlay permission is set through
 * ShadowSettings, and the vendor path through the shared runOnMiui.
 */
package com.dorvenix.miuibluetoothfix;

import static com.dorvenix.miuibluetoothfix.MainActivityTest.click;
import static com.dorvenix.miuibluetoothfix.MainActivityTest.runOnMiui;
import static com.dorvenix.miuibluetoothfix.MainActivityTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import androidx.preference.Preference;

import com.dorvenix.miuibluetoothfix.SettingsActivity.SettingsFragment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsActivity activity;

    @After
    public void leaveMiui() {
        // Removes any property file runOnMiui wrote, as MainActivityTest does.
        new File(System.getenv("GETPROP_FILE")).delete();
    }

    private SettingsFragment open() {
        activity = Robolectric.setupActivity(SettingsActivity.class);
        // The fragment is looked up by the container id R.id.settings and cast to
        // SettingsFragment.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private Preference[] dependents(SettingsFragment fragment) {
        // These are the preferences that follow the receiver-active switch, enabled only while it
        // is on.
        return new Preference[] {fragment.disconnectModePref, fragment.connectVisibilityPref,
                fragment.disconnectVisibilityPref, fragment.disconnectDelayPref, fragment.startupAppPref};
    }

    private void addLauncherApp(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.nonLocalizedLabel = label;
        // Registered under the launcher intent, so the package manager's launcher query returns it
        // and the startup list gains an entry.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    @Test
    public void opensDisabledWhileInactiveAndUpOpensMain() {
        // Stored before opening, so the fragment builds its preferences with the dependents
        // already disabled.
        store(app).edit().putBoolean("receiver_active", false).commit();
        SettingsFragment fragment = open();
        for (Preference preference : dependents(fragment)) {
            assertFalse(preference.getKey(), preference.isEnabled());
        }
        // android.R.id.home is the up arrow, and it is expected to start MainActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceAndNotificationToggles() {
        SettingsFragment fragment = open();
        // Passed as a boxed Boolean, which ReceiverActiveListener casts.
        fragment.receiverActivePref.callChangeListener(false);
        assertFalse(store(app).getBoolean("receiver_active", true));
        for (Preference preference : dependents(fragment)) {
            assertFalse(preference.getKey(), preference.isEnabled());
        }
        fragment.receiverActivePref.callChangeListener(true);
        assertTrue(store(app).getBoolean("receiver_active", false));
        for (Preference preference : dependents(fragment)) {
            assertTrue(preference.getKey(), preference.isEnabled());
        }

        // Stored under bluetooth_notifications, the key the receiver reads in BackgroundTest.
        fragment.notificationsPref.callChangeListener(true);
        assertTrue(store(app).getBoolean("bluetooth_notifications", false));
    }

    @Test
    public void disconnectModeAndVisibilities() {
        SettingsFragment fragment = open();
        // List values arrive as strings and are stored as ints. Mode 3 shows the delay and
        // disconnect visibility, while mode 2 hides them and leaves the mode list visible.
        fragment.disconnectModePref.callChangeListener("3");
        assertEquals(3, store(app).getInt("disconnectPref", 0));
        assertTrue(fragment.disconnectDelayPref.isVisible());
        assertTrue(fragment.disconnectVisibilityPref.isVisible());

        fragment.disconnectModePref.callChangeListener("2");
        assertEquals(2, store(app).getInt("disconnectPref", 0));
        assertFalse(fragment.disconnectDelayPref.isVisible());
        assertFalse(fragment.disconnectVisibilityPref.isVisible());
        assertTrue(fragment.disconnectModePref.isVisible());

        // The visibility values are parsed and stored as given, with no mapping.
        fragment.connectVisibilityPref.callChangeListener("21");
        fragment.disconnectVisibilityPref.callChangeListener("20");
        assertEquals(21, store(app).getInt("visibilityPrefConnect", 0));
        assertEquals(20, store(app).getInt("visibilityPrefDisconnect", 0));
    }

    @Test
    public void delayStoresValuePlusOne() {
        SettingsFragment fragment = open();
        // The slider value is stored one higher: 0 stores 1 and reads "1 minute", and 4 stores 5
        // and reads "5 minutes".
        fragment.disconnectDelayPref.callChangeListener(0);
        assertEquals(1, store(app).getInt("disconnectPref_delay", 0));
        assertEquals("1 minute", fragment.disconnectDelayPref.getSummary().toString());
        fragment.disconnectDelayPref.callChangeListener(4);
        assertEquals(5, store(app).getInt("disconnectPref_delay", 0));
        assertEquals("5 minutes", fragment.disconnectDelayPref.getSummary().toString());
    }

    @Test
    public void startupAppListSortedAndKeptWithOverlayPermission() {
        addLauncherApp("org.example.zeta", "Zeta");
        addLauncherApp("org.example.alpha", "Alpha");
        SettingsFragment fragment = open();
        // Entries are launcher labels sorted by their text. The entry values hold the matching
        // package names at the same index.
        CharSequence[] labels = fragment.startupAppPref.getEntries();
        CharSequence[] sorted = labels.clone();
        Arrays.sort(sorted, (a, b) -> a.toString().compareTo(b.toString()));
        // At least two, since launcher activities other than the two added may also be registered.
        assertTrue(labels.length >= 2);
        assertEquals(Arrays.asList(sorted), Arrays.asList(labels));
        int alpha = Arrays.asList(labels).indexOf("Alpha");
        assertEquals("org.example.alpha", fragment.startupAppPref.getEntryValues()[alpha].toString());

        // With overlay permission granted, the listener accepts at once and stores the package.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(fragment.startupAppPref.callChangeListener("org.example.zeta"));
        assertEquals("org.example.zeta", store(app).getString("startupAppPref", null));
    }

    /** As the list's dialog does: the value shows only when the listener accepts it. */
    private static void pick(SettingsFragment fragment, String value) {
        if (fragment.startupAppPref.callChangeListener(value)) {
            fragment.startupAppPref.setValue(value);
        }
    }

    @Test
    public void startupAppWithoutOverlayPermission() throws IOException {
        // Without overlay permission the listener asks through a dialog. Declining stores
        // no-app-selected and also sets the list's value to it.
        ShadowSettings.setCanDrawOverlays(false);
        SettingsFragment fragment = open();
        pick(fragment, "org.example.zeta");
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("no-app-selected", store(app).getString("startupAppPref", null));
        assertEquals("no-app-selected", fragment.startupAppPref.getValue());

        pick(fragment, "org.example.zeta");
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Accepting keeps the picked value and opens the overlay permission screen for this
        // package.
        assertEquals("org.example.zeta", fragment.startupAppPref.getValue());
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        // On the vendor path the same positive answer opens the vendor permission editor for this
        // package instead.
        runOnMiui();
        fragment.startupAppPref.callChangeListener("org.example.zeta");
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", editor.getAction());
        assertEquals(app.getPackageName(), editor.getStringExtra("extra_pkgname"));
    }

    @Test
    public void nonNumericListValueThrowsAndStoresNothing() {
        SettingsFragment fragment = open();
        // A non-numeric value throws while being parsed, before anything is stored or any
        // visibility changes, and the exception reaches the caller.
        assertThrows(NumberFormatException.class, () -> fragment.disconnectModePref.callChangeListener("off"));
        assertThrows(NumberFormatException.class, () -> fragment.connectVisibilityPref.callChangeListener("visible"));
        assertFalse(store(app).contains("disconnectPref"));
        assertFalse(store(app).contains("visibilityPrefConnect"));
        assertTrue(fragment.disconnectVisibilityPref.isVisible());
    }
}
