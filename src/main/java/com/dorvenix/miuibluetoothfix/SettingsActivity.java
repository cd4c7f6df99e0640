/*
 * Hosts the app's settings screen: the activity shows SettingsFragment under a toolbar with an up
 * arrow. The fragment loads preferences from XML, attaches one change listener per preference and
 * fills the startup-app list from the installed launcher apps. It reads the device-protected
 * SharedPreferences file "bluetoothListenerState", the same file BluetoothReceiver reads when
 * Bluetooth devices connect or disconnect. The "receiver_active" flag in that file defaults to
 * true in both classes and decides whether five behaviour preferences are enabled;
 * refreshPreferenceStates applies it on every resume and after setReceiverActive writes it.
 * onCreatePreferences must run before refreshPreferenceStates, because the latter uses the
 * preference fields the former assigns.
 */
package com.dorvenix.miuibluetoothfix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import app.listeners.AppLabelComparator;
import app.listeners.ConnectVisibilityListener;
import app.listeners.DisconnectDelayListener;
import app.listeners.DisconnectModeListener;
import app.listeners.DisconnectVisibilityListener;
import app.listeners.NotificationPrefListener;
import app.listeners.ReceiverActiveListener;
import app.listeners.StartupAppListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    public static boolean startupAppAccepted = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace drops any fragment already in the R.id.settings container, and commit runs the
        // transaction asynchronously, so the preferences do not exist yet when onCreate returns.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.settings, new SettingsFragment());
        transaction.commit();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_settings));
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow and the hidden title are set only
        // when an action bar is present.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow starts MainActivity as a new activity instead of finishing this one;
        // returning true marks the item as handled, and any other item falls through to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, MainActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * These fields are assigned in onCreatePreferences by key and stay null before that; a key
         * missing from root_preferences leaves its field null, and the listener setup then throws.
         */
        public CheckBoxPreference receiverActivePref, notificationsPref;
        public SeekBarPreference disconnectDelayPref;
        public ListPreference connectVisibilityPref, disconnectModePref, disconnectVisibilityPref, startupAppPref;

        // A non-empty MIUI version property means the device runs MIUI.
        public static boolean isMiuiDevice() {
            // Runs getprop and reads only the first line of its output; an empty line or no output
            // gives an empty or null line, and TextUtils.isEmpty treats both as empty, so the
            // result is false.
            BufferedReader bufferedReader = null;
            String line;
            try {
                Process process = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
                line = bufferedReader.readLine();
                bufferedReader.close();
                process.destroy();
            } catch (IOException e) {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }
                // Any IOException makes this return false.
                return false;
            } catch (Throwable th) {
                // Any other throwable, such as an unchecked exception, still closes the reader and
                // is then rethrown to the caller.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }
                throw th;
            }
            try {
                // On the success path the reader was already closed; closing a BufferedReader a
                // second time has no effect.
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return !TextUtils.isEmpty(line);
        }

        public static void setReceiverActive(SettingsFragment fragment, boolean status) {
            // The file name must match the one BluetoothReceiver reads.
            SharedPreferences sharedPreferences = fragment.requireContext().createDeviceProtectedStorageContext().getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // The remove has no lasting effect, because the put of the same key in the same editor
            // decides the stored value.
            edit.remove("receiver_active");
            edit.putBoolean("receiver_active", status);
            // apply writes to disk in the background but updates the in-memory values at once, so
            // the read in refreshPreferenceStates already sees the new status.
            edit.apply();
            fragment.refreshPreferenceStates();
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            receiverActivePref = findPreference("receiver_active");
            notificationsPref = findPreference("bluetooth_notifications");
            disconnectModePref = findPreference("disconnectPref");
            connectVisibilityPref = findPreference("visibilityPrefConnect");
            disconnectVisibilityPref = findPreference("visibilityPrefDisconnect");
            disconnectDelayPref = findPreference("disconnectPref_delay");
            startupAppPref = findPreference("startupAppPref");
            // Each listener gets this fragment so it can act on it when a value changes; in
            // androidx, a listener's boolean result decides whether the new value is saved.
            receiverActivePref.setOnPreferenceChangeListener(new ReceiverActiveListener(this));
            notificationsPref.setOnPreferenceChangeListener(new NotificationPrefListener(this));
            disconnectModePref.setOnPreferenceChangeListener(new DisconnectModeListener(this));
            connectVisibilityPref.setOnPreferenceChangeListener(new ConnectVisibilityListener(this));
            disconnectVisibilityPref.setOnPreferenceChangeListener(new DisconnectVisibilityListener(this));
            disconnectDelayPref.setOnPreferenceChangeListener(new DisconnectDelayListener(this));
            startupAppPref.setOnPreferenceChangeListener(new StartupAppListener(this));

            // The stored disconnect mode decides what shows, as DisconnectModeListener does on a change.
            int disconnectMode = requireContext().createDeviceProtectedStorageContext().getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE).getInt("disconnectPref", 0);
            // Trace: mode 3 shows both the delay slider and the disconnect visibility list, mode 2
            // hides both, and the default 0 shows only the visibility list. In BluetoothReceiver,
            // mode 2 turns Bluetooth off, so no visibility applies, and mode 3 is the only mode
            // that uses the delay.
            disconnectDelayPref.setVisible(disconnectMode == 3);
            disconnectVisibilityPref.setVisible(disconnectMode != 2);

            // The launcher apps, sorted by label: the labels are shown, the package names stored.
            PackageManager packageManager = requireContext().getPackageManager();
            // Matches activities for MAIN with LAUNCHER; a package with several such activities
            // appears once per activity, each time with the same package name as its value.
            List<ResolveInfo> apps = packageManager.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
            Collections.sort(apps, new AppLabelComparator(this));
            // labels and packageNames are parallel arrays: index i holds the label and the package
            // of the same app, because ListPreference pairs entries with entry values by position.
            // BluetoothReceiver launches the package name it finds under the same "startupAppPref"
            // key.
            CharSequence[] labels = new CharSequence[apps.size()];
            CharSequence[] packageNames = new CharSequence[apps.size()];
            for (int i = 0; i < apps.size(); i++) {
                labels[i] = apps.get(i).loadLabel(packageManager);
                packageNames[i] = apps.get(i).activityInfo.packageName;
            }
            startupAppPref.setEntries(labels);
            startupAppPref.setEntryValues(packageNames);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Runs on every resume, so the enabled states follow the stored flag each time the
            // screen returns to the foreground.
            refreshPreferenceStates();
        }

        public final void refreshPreferenceStates() {
            // The default true matches BluetoothReceiver's default, so with no stored value the
            // receiver counts as on. receiverActivePref and notificationsPref are never changed
            // here, so the switch can be turned back on while the other preferences are disabled.
            if (!requireContext().createDeviceProtectedStorageContext().getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE).getBoolean("receiver_active", true)) {
                this.disconnectModePref.setEnabled(false);
                this.disconnectModePref.setShouldDisableView(true);
                this.connectVisibilityPref.setEnabled(false);
                this.connectVisibilityPref.setShouldDisableView(true);
                this.disconnectVisibilityPref.setEnabled(false);
                this.disconnectVisibilityPref.setShouldDisableView(true);
                this.disconnectDelayPref.setEnabled(false);
                this.disconnectDelayPref.setShouldDisableView(true);
                this.startupAppPref.setEnabled(false);
                this.startupAppPref.setShouldDisableView(true);
                return;
            }
            // With the receiver active, all five preferences are enabled again, which undoes the
            // branch above.
            this.disconnectModePref.setEnabled(true);
            this.disconnectModePref.setShouldDisableView(false);
            this.connectVisibilityPref.setEnabled(true);
            this.connectVisibilityPref.setShouldDisableView(false);
            this.disconnectVisibilityPref.setEnabled(true);
            this.disconnectVisibilityPref.setShouldDisableView(false);
            this.disconnectDelayPref.setEnabled(true);
            this.disconnectDelayPref.setShouldDisableView(false);
            this.startupAppPref.setEnabled(true);
            this.startupAppPref.setShouldDisableView(false);
        }
    }
}
