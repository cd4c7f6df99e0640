/*
 * Dialog click handler that sends the user to the auto-start settings screen. It calls the
 * activity given at construction and passes that same activity back as the argument.
 */
package app.listeners;

import android.content.DialogInterface;

import com.dorvenix.miuibluetoothfix.MainActivity;

public class AutoStartSettingsListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public AutoStartSettingsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Ignores which button fired and always opens the auto-start settings.
        activity.openAutoStartSettings(activity);
    }
}
