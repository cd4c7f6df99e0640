package app.listeners;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import com.dorvenix.miuibluetoothfix.SettingsActivity.SettingsFragment;

public class DisconnectModeListener implements Preference.OnPreferenceChangeListener {

    public final SettingsFragment fragment;

    public DisconnectModeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Write preference state to shared preferences
        Context prefContext = fragment.getActivity().getApplicationContext()
                .createDeviceProtectedStorageContext();
        SharedPreferences prefs = prefContext.getSharedPreferences(
                "bluetoothListenerState",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = prefs.edit();
        // A non-numeric value throws here, before anything is stored or either preference changes.
        editor.putInt("disconnectPref", Integer.parseInt((String) newValue)).apply();
        // Receives true only for mode 3.
        fragment.disconnectDelayPref.setVisible(Integer.parseInt((String) newValue) == 3);
        // Receives false only for mode 2, which turns Bluetooth off and so sets no visibility.
        fragment.disconnectVisibilityPref.setVisible(Integer.parseInt((String) newValue) != 2);

        // Return true to update the state of the Preference with the new value
        return true;
    }
}
