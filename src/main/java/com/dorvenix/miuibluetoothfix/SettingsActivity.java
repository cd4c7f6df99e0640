package com.dorvenix.miuibluetoothfix;

import a.b.k.g;
import a.i.d.r;
import a.i.d.z;
import a.l.f;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.SeekBarPreference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Settings screen. It hosts SettingsFragment, and Up navigation from it opens MainActivity.
 */
public class SettingsActivity extends g {

    public static boolean sEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        r fragmentManager = m();
        z transaction = new a.i.d.a_2(fragmentManager);
        transaction.d(R.id.settings, new SettingsFragment(), null, 2);
        transaction.c();
        u((Toolbar) findViewById(R.id.toolbar_settings));
        a.b.k.a_2 actionBar = r();
        if (actionBar != null) {
            actionBar.m(true);
            actionBar.n(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Starts MainActivity explicitly instead of finishing this activity.
            startActivity(new Intent(this, MainActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends f {
        public CheckBoxPreference autoStartPref, notificationsPref;
        public SeekBarPreference disconnectDelayPref;
        public ListPreference connectVisibilityPref, disconnectModePref, disconnectVisibilityPref, startupAppPref;

        // A non-empty MIUI version property means the device runs MIUI.
        public static boolean isMiuiDevice() {
            BufferedReader bufferedReader = null;
            String str = null;
            String line;
            try {
                Process process = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
                line = bufferedReader.readLine();
                bufferedReader.close();
            } catch (IOException e2) {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
                // str is still null here, so any IOException makes this return false.
                return !TextUtils.isEmpty(str);
            } catch (Throwable th) {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e4) {
                        e4.printStackTrace();
                    }
                }
                throw th;
            }
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only the first line of the getprop output is used. An empty or missing property
            // gives false.
            str = line;
            return !TextUtils.isEmpty(str);
        }

        /**
         * Stores the flag in device-protected storage so the receiver can read it before the user
         * unlocks the device. The refresh then brings the dependent preferences in line with the
         * new value.
         */
        public static void setReceiverActive(SettingsFragment fragmentt, boolean status) {
            // The file name must match the one BluetoothReceiver reads. Mode 0 is MODE_PRIVATE.
            SharedPreferences sharedPreferences2 = fragmentt.m().createDeviceProtectedStorageContext().getSharedPreferences("bluetoothListenerState", 0);
            android.content.SharedPreferences.Editor edit = sharedPreferences2.edit();
            edit.remove("receiver_active");
            edit.putBoolean("receiver_active", status);
            edit.apply();
            fragmentt.refreshPreferenceStates();
        }

        @Override
        public void X() {
            this.E = true;
            refreshPreferenceStates();
        }

        /**
         * Every dependent preference gets the same pair of calls, with the values swapped
         * depending on receiver_active. All five preference fields must be assigned before this
         * runs.
         */
        public final void refreshPreferenceStates() {
            // An unset flag counts as active, which is the same default BluetoothReceiver uses.
            if (!m().createDeviceProtectedStorageContext().getSharedPreferences("bluetoothListenerState", 0).getBoolean("receiver_active", true)) {
                this.disconnectModePref.D(false);
                this.disconnectModePref.G(true);
                this.connectVisibilityPref.D(false);
                this.connectVisibilityPref.G(true);
                this.disconnectVisibilityPref.D(false);
                this.disconnectVisibilityPref.G(true);
                this.disconnectDelayPref.D(false);
                this.disconnectDelayPref.G(true);
                this.startupAppPref.D(false);
                this.startupAppPref.G(true);
                return;
            }
            this.disconnectModePref.D(true);
            this.disconnectModePref.G(false);
            this.connectVisibilityPref.D(true);
            this.connectVisibilityPref.G(false);
            this.disconnectVisibilityPref.D(true);
            this.disconnectVisibilityPref.G(false);
            this.disconnectDelayPref.D(true);
            this.disconnectDelayPref.G(false);
            this.startupAppPref.D(true);
            this.startupAppPref.G(false);
        }
    }
}
