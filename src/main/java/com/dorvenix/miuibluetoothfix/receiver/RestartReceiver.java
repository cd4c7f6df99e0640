package com.dorvenix.miuibluetoothfix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorvenix.miuibluetoothfix.BluetoothService;

public class RestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceI;
        serviceI = new Intent(context, BluetoothService.class);
        Log.i("serviceB", "restart");
        int minutes = intent
                .getIntExtra("minutes", 0);
        serviceI.putExtra("minutes", minutes);
        context.startService(serviceI);
    }
}
