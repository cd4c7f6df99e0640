/*
 * Dialog click handler that hands a decline on to the activity, which keeps it as the auto-start
 * setting. The activity is fixed when the handler is constructed.
 */
package app.listeners;

import android.content.DialogInterface;

import com.dorvenix.miuibluetoothfix.MainActivity;

public class AutoStartDeclineListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public AutoStartDeclineListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Button and dialog are ignored. A fixed -1 is always passed.
        activity.saveAutoStartSetting(-1);
    }
}
