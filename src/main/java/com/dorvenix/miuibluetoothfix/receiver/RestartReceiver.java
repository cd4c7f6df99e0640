/*
 * Restarts BluetoothService when this broadcast arrives, passing on its "minutes" integer extra
 * and logging each restart under the tag "serviceB".
 */
package com.dorvenix.miuibluetoothfix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorvenix.miuibluetoothfix.BluetoothService;

public class RestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, BluetoothService.class);
        Log.i("serviceB", "restart");
        // A missing extra gives 0, which is passed on unchanged.
        int minutes = intent
                .getIntExtra("minutes", 0);
        serviceIntent.putExtra("minutes", minutes);
        context.startService(serviceIntent);
    }
}
