/*
 * Main screen that lets the user pick Bluetooth off, on with no scan mode, connectable, or
 * discoverable, and keeps those four radio buttons in step with the adapter. A choice is applied
 * by enabling or disabling the adapter and by calling BluetoothAdapter.setScanMode through
 * reflection. When the adapter must first be enabled, pendingScanMode holds the mode until
 * stateReceiver sees STATE_ON. stateReceiver and the lifecycle callbacks call refreshRadioState,
 * whose setChecked calls feed back into the radio group listener. The screen also reads and writes
 * the device-protected "bluetoothListenerState" preferences shared with BluetoothService, and
 * shows an auto-start dialog on each creation while no answer is stored.
 */
package com.dorvenix.miuibluetoothfix;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.listeners.AutoStartDeclineListener;
import app.listeners.AutoStartSettingsListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    public RadioButton connectableButton;
    public RadioButton visibleButton;
    public RadioButton scanModeNoneButton;
    public RadioButton bluetoothOffButton;
    public ImageView statusImage;
    public TextView statusText;
    public TextView statusDetailText;
    /**
     * Scan mode to apply once the adapter reports STATE_ON, or -9 when none is waiting. Only the
     * radio listener sets it, when Bluetooth was off, and stateReceiver resets it after applying
     * it.
     */
    public int pendingScanMode = -9;

    /**
     * Shows the service as active unless "receiver_active" is stored as false; an absent key
     * counts as active.
     */
    public final void updateServiceStatus() {
        Context bootCtx = createDeviceProtectedStorageContext();
        SharedPreferences bootPref = bootCtx.getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE);

        if (bootPref.getBoolean("receiver_active", true)) {

            statusText.setText("Background Service active");
            statusDetailText.setText("Settings take effect automatically");
            statusImage.setImageDrawable(getDrawable(R.drawable.service_active2));

        } else {

            statusText.setText("Background Service inactive");
            statusDetailText.setText("Settings have no effect");
            statusImage.setImageDrawable(getDrawable(R.drawable.service_inactive2));

        }
    }

    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Only ACTION_STATE_CHANGED is handled inline; the two ACL actions registered in
            // onCreate take the delayed branch below.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (state == BluetoothAdapter.STATE_ON) {
                    // A pending mode means the user picked a scan mode while Bluetooth was off. It
                    // is applied now and the radios are set to it, and the sentinel is restored
                    // even if the reflective call throws.
                    if (pendingScanMode != -9) {
                        int scanMode = -9;
                        try {
                            scanMode = pendingScanMode;
                            Method setScanMode = BluetoothAdapter.class.getMethod("setScanMode", new Class[] {int.class});
                            setScanMode.invoke(mBluetoothAdapter, scanMode);
                            MainActivity.this.refreshRadioState(true, scanMode);
                        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                            e.printStackTrace();
                        }
                        pendingScanMode = -9;
                    } else {
                        MainActivity.this.refreshRadioState(true, mBluetoothAdapter.getScanMode());
                    }
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                    // Turning off or off checks the off button. The connected-device set is
                    // emptied because the adapter is going down, and BluetoothService reads that
                    // same set on every tick.
                    MainActivity.this.refreshRadioState(false, mBluetoothAdapter.getScanMode());
                    try {
                        Context bootCtx = context.createDeviceProtectedStorageContext();
                        SharedPreferences bootPref = bootCtx.getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE);
                        bootPref.edit().putStringSet("connectedBtDevices", new HashSet<>()).apply();
                    } catch (Exception e) {
                        android.util.Log.e("error", e.getMessage());
                    }

                }
            } else {
                // ACL connect and disconnect events only cause the adapter to be read again 100 ms
                // later on this thread's looper. This receiver does not record connected devices
                // itself.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        MainActivity.this.refreshRadioState(mBluetoothAdapter.isEnabled(), mBluetoothAdapter.getScanMode());
                    }
                }, 100);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_main));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup_visibility);
        connectableButton = (RadioButton) findViewById(R.id.radioButton_connectable);
        visibleButton = (RadioButton) findViewById(R.id.radioButton_visible);
        scanModeNoneButton = (RadioButton) findViewById(R.id.radioButton_scanmodenone);
        bluetoothOffButton = (RadioButton) findViewById(R.id.radioButton_bluetoothoff);
        statusImage = (ImageView) findViewById(R.id.imageView_servicestate);
        statusText = (TextView) findViewById(R.id.textView_servicestate);
        statusDetailText = (TextView) findViewById(R.id.textView_servicestate_detail);

        updateServiceStatus();

        // Migrate preferences to device-protected storage once
        if (!createDeviceProtectedStorageContext().getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE).contains("version")) {
            // moveSharedPreferencesFrom moves the credential-protected "bluetoothListenerState"
            // file into device-protected storage. The "version" key written next marks the move as
            // done, so later launches skip it.
            createDeviceProtectedStorageContext().moveSharedPreferencesFrom(this, "bluetoothListenerState");
            createDeviceProtectedStorageContext().getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE).edit().putInt("version", 2).apply();
        }

        final ImageButton imageButton = (ImageButton) findViewById(R.id.imageButton_systemsettings);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the system Bluetooth settings action cannot be started, the explicit settings
                // component is launched in a new task instead. An exception from that second start
                // is not caught.
                try {
                   Intent intent = new Intent();
                   intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                   MainActivity.this.startActivity(intent);
                } catch (Exception ex) {
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
                    intent.setComponent(cn);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.this.startActivity(intent);
                }
            }
        });

        // setChecked calls from refreshRadioState also arrive here whenever the checked button
        // changes, so a refreshed radio applies its mode again. For example, STATE_OFF checks the
        // off button, which stops the countdown and calls disable() once more.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                int scanMode = -9;
                if (checkedId == R.id.radioButton_scanmodenone) {
                    // enable() returns before the adapter is on, so the mode is also kept in
                    // pendingScanMode for stateReceiver to apply on STATE_ON. The setScanMode call
                    // below runs immediately either way.
                    if (!mBluetoothAdapter.isEnabled()){
                        mBluetoothAdapter.enable();
                        mBluetoothAdapter.cancelDiscovery();
                        pendingScanMode = BluetoothAdapter.SCAN_MODE_NONE;
                    } else {
                        try {
                            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    scanMode = BluetoothAdapter.SCAN_MODE_NONE;
                    Method setScanMode = null;
                    try {
                        setScanMode = BluetoothAdapter.class.getMethod("setScanMode", new Class[] {int.class});
                        setScanMode.invoke(mBluetoothAdapter, scanMode);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }

                }else if (checkedId == R.id.radioButton_connectable) {
                    // Picking any on mode re-enables the no-scan-mode button, which the off choice
                    // disables.
                    MainActivity.this.scanModeNoneButton.setEnabled(true);
                    if (!mBluetoothAdapter.isEnabled()){
                        mBluetoothAdapter.enable();
                        pendingScanMode = BluetoothAdapter.SCAN_MODE_CONNECTABLE;
                    } else {
                        try {
                            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    scanMode = BluetoothAdapter.SCAN_MODE_CONNECTABLE;
                    Method setScanMode = null;
                    try {
                        setScanMode = BluetoothAdapter.class.getMethod("setScanMode", new Class[] {int.class});
                        setScanMode.invoke(mBluetoothAdapter, scanMode);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                } else if (checkedId == R.id.radioButton_visible) {
                    MainActivity.this.scanModeNoneButton.setEnabled(true);
                    if (!mBluetoothAdapter.isEnabled()){
                        mBluetoothAdapter.enable();
                        pendingScanMode = BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
                    } else {
                        try {
                            // When Bluetooth is already on, the discoverable choice starts device
                            // discovery, while the other two on choices cancel it.
                            BluetoothAdapter.getDefaultAdapter().startDiscovery();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    scanMode = BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
                    Method setScanMode = null;
                    try {
                        setScanMode = BluetoothAdapter.class.getMethod("setScanMode", new Class[] {int.class});
                        setScanMode.invoke(mBluetoothAdapter, scanMode);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                } else if (checkedId == R.id.radioButton_bluetoothoff) {
                    MainActivity.this.scanModeNoneButton.setEnabled(false);
                    // Stop the shutdown countdown service
                    try {
                        Intent serviceIntent = new Intent(MainActivity.this, BluetoothService.class);
                        // -9 makes BluetoothService stop without its onDestroy disabling Bluetooth
                        // or broadcasting a restart; the adapter is disabled directly on the next
                        // line instead.
                        serviceIntent.putExtra("minutes", -9);
                        MainActivity.this.startService(serviceIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mBluetoothAdapter.disable();
                }
            }
        });

        // register for intent events
        IntentFilter intentFilter=new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(stateReceiver, intentFilter);

        Context bootCtx = createDeviceProtectedStorageContext();
        SharedPreferences bootPref = bootCtx.getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE);

        // 0 means no auto-start answer is stored yet, so the dialog is shown on every creation
        // until another value is saved. This class stores -1 from the menu's Cancel button and 1
        // or 2 from openAutoStartSettings.
        int autoStartSetting = bootPref.getInt("autoStartSetting", 0);

        if (autoStartSetting == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("AutoStart");
            // The Decline button is offered only when isMiui() finds the system property.
            if (isMiui()) {
                builder.setMessage("To allow the background service to function correctly please enable Auto-Start for this app.");
                builder.setNegativeButton("Decline", new AutoStartDeclineListener(this));
            } else {
                builder.setMessage("Some versions of Android may include settings that may block this apps background service if you think this may be true for yours please check the permission settings.");
            }
            builder.setPositiveButton("OK", new AutoStartSettingsListener(this));
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, keeping the two calls paired for each
        // activity instance.
        unregisterReceiver(stateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                this.startActivity(settingsIntent);
                return true;
            // The notice item shows the same auto-start dialog on demand, even when an answer is
            // already stored. Cancel stores -1, and OK goes to openAutoStartSettings.
            case R.id.notice:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("AutoStart");
                if (isMiui()) {
                    builder.setMessage("To allow the background service to function correctly please enable Auto-Start for this app.");
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveAutoStartSetting(-1);
                        }

                    });
                } else {
                    builder.setMessage("Some versions of Android may include settings that may block this apps background service if you think this may be true for yours please check the permission settings.");
                }

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAutoStartSettings(MainActivity.this);
                    }

                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            // Every other item is also reported as handled.
            default:
                return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen reads the status and radios again. With Bluetooth off, the
        // connected-device set is emptied, matching what stateReceiver does on STATE_OFF.
        updateServiceStatus();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            refreshRadioState(mBluetoothAdapter.isEnabled(), mBluetoothAdapter.getScanMode());
            if (!mBluetoothAdapter.isEnabled()) {
                Context bootCtx = getApplicationContext().createDeviceProtectedStorageContext();
                SharedPreferences bootPref = bootCtx.getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE);
                bootPref.edit().putStringSet("connectedBtDevices", new HashSet<>()).apply();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Same refresh as onResume. Both check for a device without a Bluetooth adapter, where
        // getDefaultAdapter returns null.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            refreshRadioState(mBluetoothAdapter.isEnabled(), mBluetoothAdapter.getScanMode());
        }
    }

    /**
     * Returns true only when getprop prints a non-empty value for "ro.miui.ui.version.name". A
     * null result from an IOException, or any exception, gives false.
     */
    public static boolean isMiui() {
        // check property exists
        try {
            if (TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))) {
                return false;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Runs the getprop shell command and returns the first line it prints. The result is null on
     * IOException or when the output ends before any line.
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
            p.destroy();
        } catch (final IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    /**
     * Copies the adapter state onto the radios. When Bluetooth is off, the off button is always
     * checked whatever scanMode is. A scan mode outside the three handled values leaves the
     * current check unchanged. Each change fires the radio group listener set in onCreate.
     */
    public final void refreshRadioState(boolean stateOn, int scanMode) {
        if (!stateOn) {
            bluetoothOffButton.setChecked(true);
        } else {

            switch (scanMode) {

                case BluetoothAdapter.SCAN_MODE_NONE:
                    scanModeNoneButton.setChecked(true);
                    break;

                case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                    connectableButton.setChecked(true);
                    break;

                case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                    visibleButton.setChecked(true);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Stores the auto-start answer that onCreate reads; any non-zero value stops the startup
     * dialog from appearing.
     */
    public final void saveAutoStartSetting(int value) {
        Context bootCtx = createDeviceProtectedStorageContext();
        SharedPreferences bootPref = bootCtx.getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE);
        bootPref.edit().putInt("autoStartSetting", value).apply();
    }

    /**
     * When isMiui() is false, this only records 2. Otherwise it stores 1 before trying to open an
     * auto-start screen chosen by matching Build.MANUFACTURER against three values.
     */
    public void openAutoStartSettings(Context context) {
        try {
            String manufacturer = android.os.Build.MANUFACTURER;
            if (!isMiui()) {
                saveAutoStartSetting(2);
                return;
            }
            saveAutoStartSetting(1);
            Intent intent = new Intent();
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            }
            // The intent is started only if PackageManager resolves at least one activity for it,
            // so a screen that is not installed is not launched. Failures are printed rather than
            // thrown.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if  (list.size() > 0) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
