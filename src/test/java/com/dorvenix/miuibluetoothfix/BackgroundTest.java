/*
 * Exercises the background part of the app. It sends broadcasts to the receivers the manifest
 * declares, runs BluetoothService through a ServiceController, and checks the device-protected
 * store, started services and activities, scan mode, toasts and notifications. Each test starts
 * with the shadow adapter enabled. The receiver tracks connected devices in the store. The service
 * counts down before turning Bluetooth off and stops early when a device is connected. When
 * destroyed from outside, it broadcasts a restart with the time left.
 */
package com.dorvenix.miuibluetoothfix;

import static com.dorvenix.miuibluetoothfix.MainActivityTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** BluetoothReceiver, BluetoothService and RestartReceiver, reached as the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Two distinct remote devices let the tests tell the first connect or disconnect apart from
     * the last.
     */
    private final BluetoothDevice first = adapter.getRemoteDevice("00:11:22:33:44:01");
    private final BluetoothDevice second = adapter.getRemoteDevice("00:11:22:33:44:02");

    @Before
    public void bluetoothOn() {
        shadowOf(adapter).setEnabled(true);
    }

    private void send(String action, BluetoothDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Receivers run on the main looper, so idling it delivers the broadcast before the asserts
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextService() {
        Intent service = shadowApp.getNextStartedService();
        assertEquals(BluetoothService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    private ServiceController<BluetoothService> startService(int minutes) {
        // The minutes extra is read on the start command. The flags are 0 and the start id is 1.
        return Robolectric.buildService(BluetoothService.class, new Intent().putExtra("minutes", minutes)).create().startCommand(0, 1);
    }

    private static String text(android.app.Notification notification) {
        return notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void receiverTracksDevicesAndAppliesVisibility() {
        ComponentName launcher = new ComponentName("org.example.zeta", "org.example.zeta.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // These are the preferences the receiver reads: the package to open on connect,
        // notifications on, and the scan modes for connect and for the last disconnect.
        store(app).edit().putString("startupAppPref", "org.example.zeta").putBoolean("bluetooth_notifications", true)
                .putInt("visibilityPrefConnect", BluetoothAdapter.SCAN_MODE_CONNECTABLE)
                .putInt("visibilityPrefDisconnect", BluetoothAdapter.SCAN_MODE_NONE).commit();

        send(BluetoothDevice.ACTION_ACL_CONNECTED, first);
        // A connect starts the service with -9, which stopWithMinusNineLeavesBluetoothOn shows
        // makes the service stop itself at once.
        assertEquals(-9, nextService().getIntExtra("minutes", 0));
        // The chosen package has a launcher activity, so that component is started.
        assertEquals(launcher, shadowApp.getNextStartedActivity().getComponent());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, adapter.getScanMode());
        // The connect scan mode is applied and announced with a toast.
        assertEquals("Bluetooth visibility limited", ShadowToast.getTextOfLatestToast());

        // A package without a launch intent opens its market page.
        store(app).edit().putString("startupAppPref", "org.example.none").commit();
        send(BluetoothDevice.ACTION_ACL_CONNECTED, second);
        assertEquals("market://details?id=org.example.none", shadowApp.getNextStartedActivity().getDataString());
        // Each device is stored by its string form in a set, so two connects leave two entries.
        assertEquals(new HashSet<>(Arrays.asList(first.toString(), second.toString())), store(app).getStringSet("connectedBtDevices", null));

        // Only the last disconnect applies the disconnect visibility.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, first);
        assertEquals(Collections.singleton(second.toString()), store(app).getStringSet("connectedBtDevices", null));
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, second);
        assertTrue(store(app).getStringSet("connectedBtDevices", null).isEmpty());
        assertEquals(BluetoothAdapter.SCAN_MODE_NONE, adapter.getScanMode());
    }

    @Test
    public void lastDisconnectFollowsMode() {
        // disconnectPref chooses what the last disconnect does. With 3 the service is expected to
        // start with 300 and the discoverable mode to be applied. With 2 the adapter ends up off.
        store(app).edit().putInt("disconnectPref", 3).commit();
        send(BluetoothDevice.ACTION_ACL_CONNECTED, first);
        // Set to none first, so the assert below can see the disconnect change it.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
        // Drops the -9 start from the connect, so nextService returns the start made by the
        // disconnect.
        shadowApp.clearStartedServices();
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, first);
        assertEquals(300, nextService().getIntExtra("minutes", 0));
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());

        store(app).edit().putInt("disconnectPref", 2).commit();
        send(BluetoothDevice.ACTION_ACL_CONNECTED, first);
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, first);
        // Mode 2 leaves the adapter disabled as soon as the broadcast is handled, with no looper
        // time passing.
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void inactiveReceiverChangesNothing() {
        // With receiver_active false the event is ignored: the device set is never created and no
        // service starts.
        store(app).edit().putBoolean("receiver_active", false).commit();
        send(BluetoothDevice.ACTION_ACL_CONNECTED, first);
        assertFalse(store(app).contains("connectedBtDevices"));
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void serviceCountsDownAndTurnsBluetoothOff() {
        ServiceController<BluetoothService> controller = startService(30);
        BluetoothService service = controller.get();
        // The foreground notification shows the starting count.
        assertEquals("shutting down bluetooth in 0:30", text(shadowOf(service).getLastForegroundNotification()));
        // The first tick comes at once.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Later ticks update the notification through NotificationManager under the service's own
        // id, so 30 shows as 20.
        assertEquals("shutting down bluetooth in 0:20", text(shadowOf(manager).getNotification(1294115)));

        // Thirty seconds of looper time run out the count: the adapter is disabled and the service
        // stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(adapter.isEnabled());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void connectedDeviceStopsServiceAndRestartCarriesTimeLeft() {
        ServiceController<BluetoothService> controller = startService(60);
        // The service reads the connected-device set from the store. Within ten seconds of looper
        // time it sees this entry and stops itself without turning anything off.
        store(app).edit().putStringSet("connectedBtDevices", Collections.singleton(first.toString())).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The restart broadcast is the last one sent once destroy has run.
        controller.destroy();
        List<Intent> broadcasts = shadowApp.getBroadcastIntents();
        Intent restart = broadcasts.get(broadcasts.size() - 1);
        assertEquals("restartBluetoothService", restart.getAction());
        // 60 less the immediate tick and one more tick after ten seconds leaves 40, which the
        // restart carries.
        assertEquals(40, restart.getIntExtra("minutes", 0));
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void newStartReplacesCountdownAndDestroyEndsIt() {
        ServiceController<BluetoothService> controller = startService(30);
        // A second start with 60 replaces the countdown of 30. After thirty seconds the adapter is
        // still on and the service has not stopped itself.
        controller.withIntent(new Intent().putExtra("minutes", 60)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(adapter.isEnabled());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // Stopped from outside, the service broadcasts its restart and its timer turns nothing off.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void stopWithMinusNineLeavesBluetoothOn() {
        // -9 makes the service stop itself at once, with no countdown.
        ServiceController<BluetoothService> controller = startService(-9);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(adapter.isEnabled());
        // With -9 the destroy sends no restart broadcast, unlike the destroy after a countdown
        // above.
        assertTrue(shadowApp.getBroadcastIntents().isEmpty());
    }

    @Test
    public void restartReceiverStartsServiceWithSameMinutes() {
        // RestartReceiver responds to the action alone and passes the minutes extra unchanged to a
        // new service start.
        app.sendBroadcast(new Intent("restartBluetoothService").putExtra("minutes", 40));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, nextService().getIntExtra("minutes", 0));
    }
}
