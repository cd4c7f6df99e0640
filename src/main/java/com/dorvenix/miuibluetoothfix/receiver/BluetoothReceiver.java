/*
 * Handles Bluetooth ACL connect and disconnect broadcasts by keeping a set of connected device
 * strings and changing Bluetooth state when devices come and go. The settings and the set all live
 * in the device-protected SharedPreferences file "bluetoothListenerState"; a stored false for
 * "receiver_active" makes onReceive return at once. On every connect it starts BluetoothService,
 * opens the chosen startup app through launchAppOrStore and sets the connect visibility through
 * applyVisibilityMode. When a disconnect leaves the set empty, "disconnectPref" chooses the
 * action: mode 2 turns Bluetooth off, mode 3 sets the disconnect visibility and starts
 * BluetoothService with a delay, and any other mode only sets the disconnect visibility.
 */
package com.dorvenix.miuibluetoothfix.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.dorvenix.miuibluetoothfix.BluetoothService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class BluetoothReceiver extends BroadcastReceiver {

    /**
     * Expects a BluetoothAdapter scan mode constant; any other value matches no case and does
     * nothing. Each case shows an optional toast, adjusts this device's discovery scan, and then
     * sets the scan mode through setScanMode(int). That method is not part of the public SDK, so
     * it is looked up by reflection.
     */
    public final void applyVisibilityMode(int visibilityMode, Context context) {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Toasts appear only when "bluetooth_notifications" is stored as true; the default is
        // false.
        boolean displayNotification =
                context.createDeviceProtectedStorageContext()
                        .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE)
                        .getBoolean("bluetooth_notifications", false);

        switch (visibilityMode) {

            case BluetoothAdapter.SCAN_MODE_NONE:
                if (displayNotification)
                    Toast.makeText(context, "Bluetooth visibility disabled", Toast.LENGTH_LONG).show();

                // Cancelling discovery stops this device's own search for other devices, which is
                // separate from the scan mode that controls how other devices see this one. A
                // failure here is printed, and the scan mode is still set.
                try {
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // getMethod finds only public methods; if there is no setScanMode(int),
                    // NoSuchMethodException is printed and the mode stays as it was. An exception
                    // thrown inside setScanMode, such as a SecurityException, arrives wrapped in
                    // InvocationTargetException and is only printed, so callers get no sign of the
                    // failure.
                    Method mSetScanMode = mBluetoothAdapter.getClass().getMethod("setScanMode", Integer.TYPE);
                    mSetScanMode.invoke(mBluetoothAdapter, BluetoothAdapter.SCAN_MODE_NONE);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;

            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                if (displayNotification)
                    Toast.makeText(context, "Bluetooth visibility limited", Toast.LENGTH_LONG).show();

                try {
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Method mSetScanMode = mBluetoothAdapter.getClass().getMethod("setScanMode", Integer.TYPE);
                    mSetScanMode.invoke(mBluetoothAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;

            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                if (displayNotification)
                    Toast.makeText(context, "Bluetooth visibility enabled", Toast.LENGTH_LONG).show();

                try {
                    // The discoverable case starts a discovery scan instead of cancelling one.
                    BluetoothAdapter.getDefaultAdapter().startDiscovery();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Method mSetScanMode = mBluetoothAdapter.getClass().getMethod("setScanMode", Integer.TYPE);
                    mSetScanMode.invoke(mBluetoothAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    public void launchAppOrStore(Context context, String pckName) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pckName);
        if (launchIntent == null) {
            launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse("market://details?id=" + pckName));
        }
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity. If
        // no app handles the intent, startActivity throws ActivityNotFoundException, which the
        // caller in onReceive catches.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // If reading the flag throws, the flag stays true and the receiver keeps working; only a
        // stored false stops it.
        boolean receiverActive = true;

        try {
            receiverActive = context.createDeviceProtectedStorageContext()
                    .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE)
                    .getBoolean("receiver_active", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!receiverActive) return;

        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();

        try {
            // With Bluetooth off no device can be connected, so the stored set is reset to empty;
            // an old entry left in it would keep the set non-empty and stop the last-disconnect
            // action from running.
            if (!defaultAdapter.isEnabled()) {
                SharedPreferences devicePreferences =
                        context.createDeviceProtectedStorageContext()
                                .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE);
                devicePreferences.edit()
                        .putStringSet("connectedBtDevices", new HashSet<>())
                        .apply();
            }
        } catch (Exception e) {
            Log.e("error", e.getMessage());
        }
        if (intent.getAction().equals("android.bluetooth.device.action.ACL_CONNECTED")) {

            // The set returned by getStringSet must not be modified, so it is copied into a new
            // HashSet first. BluetoothDevice.toString gives the hardware address, so a device that
            // connects again adds no second entry.
            Set<String> mBtDevices = new HashSet<>(
                    context.createDeviceProtectedStorageContext()
                            .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE)
                            .getStringSet("connectedBtDevices", new HashSet<>()));
            mBtDevices.add(intent
                    .getExtras()
                    .get(android.bluetooth.BluetoothDevice.EXTRA_DEVICE)
                    .toString());
            SharedPreferences devicePreferences =
                    context.createDeviceProtectedStorageContext()
                            .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE);
            devicePreferences.edit().putStringSet("connectedBtDevices", mBtDevices).apply();

            try {
                Intent service = new Intent(context, BluetoothService.class);
                // The service receives -9 under "minutes". Any failure to start it is printed, and
                // the rest of the connect handling still runs.
                service.putExtra("minutes", -9);
                context.startService(service);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // open startupapp pref
                String pckName =
                        context.createDeviceProtectedStorageContext()
                                .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE)
                                .getString("startupAppPref", "no-app-selected");
                // "no-app-selected" is both the default and the value for no choice, compared
                // ignoring case. Any exception from launching the app or the store is printed.
                if (!pckName.equalsIgnoreCase("no-app-selected")) {
                    launchAppOrStore(context, pckName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The connect visibility defaults to SCAN_MODE_NONE, and if reading or applying it
            // throws, the catch also falls back to SCAN_MODE_NONE.
            try {
                // check visibility
                applyVisibilityMode(
                        context.createDeviceProtectedStorageContext()
                                .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE)
                                .getInt("visibilityPrefConnect", BluetoothAdapter.SCAN_MODE_NONE),
                        context);
            } catch (Exception e) {
                // disable visibility
                e.printStackTrace();
                applyVisibilityMode(BluetoothAdapter.SCAN_MODE_NONE, context);
            }
        } else if (intent.getAction().equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
            // The set is copied here as on connect; removing an address that is not in the set
            // leaves it unchanged.
            Set<String> mBtDevices = new HashSet<>(
                    context.createDeviceProtectedStorageContext()
                            .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE)
                            .getStringSet("connectedBtDevices", new HashSet<>()));
            mBtDevices.remove(intent
                    .getExtras()
                    .get(android.bluetooth.BluetoothDevice.EXTRA_DEVICE)
                    .toString());
            SharedPreferences devicePreferences =
                    context.createDeviceProtectedStorageContext()
                            .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE);
            devicePreferences.edit().putStringSet("connectedBtDevices", mBtDevices).apply();

            // Only the last disconnect acts: with devices A and B connected, B leaving gives {A}
            // and nothing happens, then A leaving gives {} and the disconnect mode runs.
            if (mBtDevices.isEmpty()) {

                int disconnectMode =
                        context.createDeviceProtectedStorageContext()
                                .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE)
                                .getInt("disconnectPref", 0);

                if (disconnectMode == 2) {
                    // Mode 2 turns the adapter off only when it is on; the next broadcast then
                    // finds it off and empties the stored set.
                    if (defaultAdapter.isEnabled()) defaultAdapter.disable();
                } else if (disconnectMode == 3) {
                    applyVisibilityMode(
                            context.createDeviceProtectedStorageContext()
                                    .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE)
                                    .getInt("visibilityPrefDisconnect", BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE),
                            context);

                    Intent service = new Intent(context, BluetoothService.class);
                    // The stored delay is multiplied by 60 and sent under "minutes", so the
                    // default 5 gives 300. From API 26 the service is started with
                    // startForegroundService, and the platform requires the service to call
                    // startForeground soon after it starts.
                    int delaySeconds =
                            context.createDeviceProtectedStorageContext()
                                    .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE)
                                    .getInt("disconnectPref_delay", 5) * 60;
                    service.putExtra("minutes", delaySeconds);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(service);
                    } else context.startService(service);

                } else {
                    // Any other mode, including the default 0, applies the disconnect visibility.
                    // That visibility defaults to discoverable, and the catch also falls back to
                    // discoverable if applying it throws.
                    try {
                        // check visibility
                        applyVisibilityMode(
                                context.createDeviceProtectedStorageContext()
                                        .getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE)
                                        .getInt("visibilityPrefDisconnect", BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE),
                                context);
                    } catch (Exception e) {
                        // enable visibility
                        e.printStackTrace();
                        applyVisibilityMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, context);
                    }
                }
            }
        }
    }
}
