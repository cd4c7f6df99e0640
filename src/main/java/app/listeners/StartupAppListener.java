/*
 * Handles a change of the startup-app choice. The value is first stored under startupAppPref; if
 * the app cannot draw overlays, a dialog is shown and the change is refused until the user
 * answers. OK sets the static SettingsActivity.startupAppAccepted flag, shows the value and opens
 * a permission screen: the MIUI permission editor on MIUI devices, the system overlay settings
 * elsewhere. Cancel stores and shows no-app-selected instead. When overlays are already allowed
 * the change is accepted at once.
 */
package app.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.debug.LogUtils;

import com.dorvenix.miuibluetoothfix.R;
import com.dorvenix.miuibluetoothfix.SettingsActivity;
import com.dorvenix.miuibluetoothfix.SettingsActivity.SettingsFragment;

public class StartupAppListener implements Preference.OnPreferenceChangeListener {

    public final SettingsFragment fragment;

    public StartupAppListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Write preference state to shared preferences
        Context prefContext = fragment.getActivity().getApplicationContext()
                .createDeviceProtectedStorageContext();
        // The choice is saved before the permission check. Cancel later overwrites it, and the
        // shown value, with "no-app-selected".
        prefContext.getSharedPreferences(
                "bluetoothListenerState",
                Context.MODE_PRIVATE
        ).edit().putString("startupAppPref", String.valueOf(newValue)).apply();

        // The check runs on every change, so a user who later revokes the permission is asked
        // again on the next selection.
        if (!Settings.canDrawOverlays(fragment.requireContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
            builder.setTitle("App permissions");
            // The app name comes from the string resource, so the message follows the app's label
            // and locale.
            builder.setMessage("For this feature to work when " + fragment.getResources().getString(R.string.app_name)
                    + " is in the background please enable all popup-window permissions.");
            // Marks the choice accepted, shows it and sends the user to grant the permission.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing resets this flag if the user leaves the permission screen without
                    // granting, so acceptance stands from the moment OK is pressed.
                    SettingsActivity.startupAppAccepted = true;
                    ((ListPreference) preference).setValue(String.valueOf(newValue));
                    // MIUI devices get the vendor editor, addressed by explicit package and class
                    // with this app's package as extra_pkgname; other devices get the standard
                    // overlay page.
                    if (SettingsFragment.isMiuiDevice()) {
                        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                        intent.setClassName("com.miui.securitycenter",
                                "com.miui.permcenter.permissions.PermissionsEditorActivity");
                        intent.putExtra("extra_pkgname", fragment.requireContext().getPackageName());
                        // Throws IllegalStateException if the fragment lost its host while the
                        // dialog was open, since a detached fragment cannot start an activity.
                        if (fragment.getHost() == null) {
                            throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
                        }
                        // By the Activity contract a negative request code returns no result to
                        // onActivityResult; the other branch passes 0, which does.
                        fragment.startActivityForResult(intent, -1);
                    } else {
                        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                Uri.parse(LogUtils.builderOf("package:").append(fragment.requireContext().getPackageName()).toString()));
                        if (fragment.getHost() == null) {
                            throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
                        }
                        fragment.startActivityForResult(intent, 0);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fragment.getActivity().getApplicationContext().createDeviceProtectedStorageContext()
                            .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE).edit()
                            .putString("startupAppPref", "no-app-selected").apply();
                    // setValue persists and redisplays the value without calling change listeners,
                    // so neither button runs this method again.
                    SettingsActivity.startupAppAccepted = false;
                    ((ListPreference) preference).setValue("no-app-selected");
                }
            });
            // show() does not block, so the change is refused here and the buttons above set the
            // shown value once the user answers.
            builder.create().show();
            return false;
        } else {
            // With overlays allowed, the flag is set true and the method returns it, so the
            // preference keeps the new value.
            SettingsActivity.startupAppAccepted = true;
        }
        return SettingsActivity.startupAppAccepted;
    }
}
