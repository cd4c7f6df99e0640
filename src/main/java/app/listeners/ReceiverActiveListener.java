/*
 * Forwards each change of the receiver-active switch to the fragment's static setReceiverActive
 * and always accepts it. SettingsActivityTest shows that this stores the flag and enables or
 * disables the dependent preferences.
 */
package app.listeners;

import androidx.preference.Preference;

import com.dorvenix.miuibluetoothfix.SettingsActivity.SettingsFragment;

public class ReceiverActiveListener implements Preference.OnPreferenceChangeListener {

    public final SettingsFragment fragment;

    public ReceiverActiveListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue must be a Boolean. Returning true lets the preference keep it.
        SettingsFragment.setReceiverActive(fragment, (Boolean) newValue);
        return true;
    }
}
