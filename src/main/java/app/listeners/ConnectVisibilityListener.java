/*
 * Stores the connect visibility choice as an int under visibilityPrefConnect in the
 * bluetoothListenerState file of device-protected storage, which stays readable before the user
 * unlocks after a reboot.
 */
package app.listeners;

import android.content.Context;

import androidx.preference.Preference;

import com.dorvenix.miuibluetoothfix.SettingsActivity.SettingsFragment;

public class ConnectVisibilityListener implements Preference.OnPreferenceChangeListener {

    public final SettingsFragment fragment;

    public ConnectVisibilityListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value arrives as a String; parseInt throws on non-numeric text.
        fragment.getActivity().getApplicationContext()
                .createDeviceProtectedStorageContext()
                .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE)
                .edit().putInt("visibilityPrefConnect",
                        Integer.parseInt((String) newValue)).apply();
        return true;
    }
}
