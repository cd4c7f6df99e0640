/*
 * Stores the notification switch state as a boolean under bluetooth_notifications in the
 * bluetoothListenerState file of device-protected storage, then accepts the change.
 */
package app.listeners;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import com.dorvenix.miuibluetoothfix.SettingsActivity.SettingsFragment;

public class NotificationPrefListener implements Preference.OnPreferenceChangeListener {

    public final SettingsFragment fragment;

    public NotificationPrefListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Write preference state to shared preferences
        Context prefContext = fragment.requireContext()
                .createDeviceProtectedStorageContext();
        SharedPreferences prefs = prefContext.getSharedPreferences(
                "bluetoothListenerState",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = prefs.edit();
        // Remove and put on the same key in one editor record a single pending change, so after
        // apply only the new boolean remains.
        editor.remove("bluetooth_notifications");
        // newValue must be a Boolean; any other type makes the cast throw ClassCastException.
        editor.putBoolean("bluetooth_notifications", (Boolean) newValue);
        editor.apply();

        // Return true to update the state of the Preference with the new value
        return true;
    }
}
