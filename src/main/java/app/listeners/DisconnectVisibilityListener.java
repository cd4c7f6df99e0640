/*
 * Stores the disconnect visibility choice as an int under visibilityPrefDisconnect in the
 * bluetoothListenerState file of device-protected storage, which stays readable before the user
 * unlocks after a reboot.
 */
package app.listeners;

import android.content.Context;

import androidx.preference.Preference;

import com.dorvenix.miuibluetoothfix.SettingsActivity.SettingsFragment;

public class DisconnectVisibilityListener implements Preference.OnPreferenceChangeListener {

    public final SettingsFragment fragment;

    public DisconnectVisibilityListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value arrives as a String; parseInt throws on non-numeric text.
        fragment.getActivity().getApplicationContext()
                .createDeviceProtectedStorageContext()
                .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE)
                .edit().putInt("visibilityPrefDisconnect",
                        Integer.parseInt((String) newValue)).apply();
        return true;
    }
}
