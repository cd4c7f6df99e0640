/*
 * Stores the chosen disconnect delay in device-protected preferences and refreshes the preference
 * summary to match.
 */
package app.listeners;

import android.content.Context;

import androidx.preference.Preference;

import com.dorvenix.miuibluetoothfix.SettingsActivity.SettingsFragment;

public class DisconnectDelayListener implements Preference.OnPreferenceChangeListener {

    public final SettingsFragment fragment;

    public DisconnectDelayListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The incoming Integer is zero-based, so one is added before storing and showing it: 0
        // stores 1 and shows "1 minute", and 4 stores 5 and shows "5 minutes".
        int value = (Integer) newValue;
        fragment.getActivity().getApplicationContext()
                .createDeviceProtectedStorageContext()
                .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE)
                .edit().putInt("disconnectPref_delay", value + 1).apply();
        preference.setSummary((value + 1) + (value + 1 > 1 ? " minutes" : " minute"));
        return true;
    }
}
