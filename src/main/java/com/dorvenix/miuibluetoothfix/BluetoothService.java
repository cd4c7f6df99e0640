/*
 * Runs a foreground countdown that turns Bluetooth off when it reaches zero, unless it is stopped
 * first. onStartCommand reads a count of seconds from the "minutes" extra into secondsLeft, posts
 * an ongoing notification from buildNotification, takes a partial wake lock and starts a
 * CountDownTimer. Each tick lowers secondsLeft and refreshes the same notification. A tick stops
 * the service early once Bluetooth is off or the "connectedBtDevices" set in device-protected
 * preferences is non-empty. onDestroy then acts on secondsLeft: a positive value is broadcast as
 * "restartBluetoothService", zero disables the adapter, and a negative value does neither.
 */
package com.dorvenix.miuibluetoothfix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class BluetoothService extends Service {
    /**
     * Seconds remaining, despite the "minutes" extra name; -9 means no countdown. onStartCommand,
     * onTick and onFinish write it, and onDestroy reads it to choose between rebroadcasting,
     * disabling Bluetooth or doing nothing.
     */
    public int secondsLeft = -9;
    /**
     * Replaced on every start with a positive count. Each stop path releases it only while
     * isHeld() is true, because the timed acquire may already have let it lapse and releasing an
     * unheld lock throws.
     */
    public PowerManager.WakeLock wakeLock;
    public CountDownTimer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the ongoing notification for a count given in seconds, with a tap that opens
     * MainActivity. onStartCommand and every onTick post the result under the same id, 1294115, so
     * each tick replaces the text in place.
     */
    public final Notification buildNotification(int timeLeft){
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

        // Splits timeLeft into minutes and leftover seconds. For 130, the minutes are 2,
        // secondsInMinutes is 120 and timeLeftSeconds is 10, giving "2:10". For 120, the remainder
        // is 0 and is written as "00", giving "2:00".
        String timeLeftMinutes = String.valueOf(TimeUnit.SECONDS.toMinutes(timeLeft));
        long secondsInMinutes = TimeUnit.MINUTES.toSeconds(Long.valueOf(timeLeftMinutes));
        long timeLeftSeconds = timeLeft - secondsInMinutes;
        String secondsString;
        if (timeLeftSeconds == 0){
            secondsString = "00";
        } else {
            secondsString = String.valueOf(timeLeftSeconds);
        }

        // The notification is assembled on the platform builder; the action and person lists stay empty
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        ArrayList<NotificationCompat.Action> invisibleActions = new ArrayList<>();
        // This bare Notification only supplies default field values (when, icon, flags, sound)
        // that are copied into the builder below; it is not the object that is returned.
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        ArrayList<String> people = new ArrayList<>();
        CharSequence title = "Bluetooth Visibility Fix";
        if (title.length() > 5120) {
            title = title.subSequence(0, 5120);
        }
        String contentText = "shutting down bluetooth in " + timeLeftMinutes + ":" + secondsString;
        CharSequence text = contentText;
        if (text != null && contentText.length() > 5120) {
            text = contentText.subSequence(0, 5120);
        }
        notification.icon = R.drawable.service_active2;
        Bundle compatExtras = new Bundle();

        Notification.Builder builder;
        // On O and later the channel id must match the channel that onStartCommand creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "BluetoothVisibilityFixChannelv2");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView).setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults)
                .setContentTitle(title).setContentText(text).setContentInfo(null).setContentIntent(pendingIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon((Bitmap) null).setNumber(0).setProgress(0, 0, false);
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT);

        for (NotificationCompat.Action action : actions) {
            IconCompat iconCompat = action.getIconCompat();
            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(
                    iconCompat != null ? iconCompat.toIcon() : null, null, null);
            Bundle actionExtras = new Bundle();
            actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
            actionBuilder.setAllowGeneratedReplies(false);
            actionExtras.putInt("android.support.action.semanticAction", 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                actionBuilder.setSemanticAction(0);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                actionBuilder.setContextual(false);
            }
            actionExtras.putBoolean("android.support.action.showsUserInterface", false);
            actionBuilder.addExtras(actionExtras);
            builder.addAction(actionBuilder.build());
        }

        builder.setShowWhen(true);
        builder.setLocalOnly(false).setGroup(null).setGroupSummary(false).setSortKey(null);
        builder.setCategory(null).setColor(Notification.COLOR_DEFAULT)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(null)
                .setSound(notification.sound, notification.audioAttributes);
        for (String person : people) {
            builder.addPerson(person);
        }

        Bundle extras;
        if (invisibleActions.size() > 0) {
            extras = new Bundle();
            Bundle carExtender = extras.getBundle("android.car.EXTENSIONS");
            if (carExtender == null) {
                carExtender = new Bundle();
            }
            Bundle actionBundles = new Bundle();
            for (int i = 0; i < invisibleActions.size(); i++) {
                actionBundles.putBundle(Integer.toString(i),
                        invisibleActions.get(i).getExtras());
            }
            carExtender.putBundle("invisible_actions", actionBundles);
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putBundle("android.car.EXTENSIONS", carExtender);
            compatExtras.putBundle("android.car.EXTENSIONS", carExtender);
        } else {
            extras = null;
        }
        builder.setExtras(extras).setRemoteInputHistory((CharSequence[]) null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE).setShortcutId(null).setTimeoutAfter(0L)
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            // The id literal is never empty, so on O and later the per-notification sound,
            // defaults, lights and vibration are always cleared, and the silent channel's settings
            // decide alerting.
            if (!TextUtils.isEmpty("BluetoothVisibilityFixChannelv2")) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(true);
            builder.setBubbleMetadata(null);
        }

        Notification built;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            built = builder.build();
        } else {
            built = builder.build();
            if (0 != 0) {
                if (built.getGroup() != null && (built.flags & 0x200) != 0 && 0 == 2) {
                    built.sound = null;
                    built.vibrate = null;
                    built.defaults = built.defaults & ~1 & ~2;
                }
                if (built.getGroup() != null && (built.flags & 0x200) == 0 && 0 == 1) {
                    built.sound = null;
                    built.vibrate = null;
                    built.defaults = built.defaults & ~1 & ~2;
                }
            }
        }
        return built;
    }

    @Override
    public void onDestroy() {
        // A positive count means the service is ending before the countdown ran out, for example
        // because a tick saw Bluetooth off or a connected device, so the remaining seconds go out
        // under the "minutes" extra. Zero means the countdown finished or a start asked for 0, and
        // Bluetooth is turned off. -9 falls through both branches.
        if (secondsLeft > 0) {
            Intent broadcastIntent = new Intent("restartBluetoothService");
            broadcastIntent.putExtra("minutes", secondsLeft);
            sendBroadcast(broadcastIntent);
        } else if (secondsLeft == 0) {
            BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bAdapter.isEnabled()) {
                bAdapter.disable();
            }
        }
        // The timer is also cancelled and the wake lock released here because the system can
        // destroy the service without going through the timer's stop paths.
        if (this.timer != null) {
            this.timer.cancel();
        }
        if (this.wakeLock != null) {
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is given the -9 sentinel, so it takes the stop path below.
        if (intent == null){
            intent = new Intent();
            intent.putExtra("minutes", -9);
        }

        this.secondsLeft = intent.getIntExtra("minutes", -9);

        // Zero or negative stops the service and any running timer. The value stays in
        // secondsLeft, so onDestroy turns Bluetooth off for 0 but not for -9.
        if (this.secondsLeft <= 0){
            // stopForeground(true) removes the notification. The wake lock and the timer from an
            // earlier start are released and cancelled so that they cannot later call stopSelf or
            // disable Bluetooth.
            stopForeground(true);
            stopSelf();
            if (this.wakeLock != null) {
                if (this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
            }
            if (this.timer != null) {
                this.timer.cancel();
            }
            return START_NOT_STICKY;
        }

        NotificationChannel serviceChannel;
        NotificationManager notificationManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "BluetoothVisibilityFixChannelv2";
            String serviceName = "Bluetooth Visibility Fix";
            int importance = NotificationManager.IMPORTANCE_LOW;

            notificationManager = getSystemService(NotificationManager.class);
            serviceChannel = notificationManager.getNotificationChannel(channelId);

            // A missing channel is created. A channel the user set to no importance is created
            // again with the same id, low importance and no sound, vibration or lights.
            if (serviceChannel == null || serviceChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                serviceChannel = new NotificationChannel(channelId, serviceName, importance);
                serviceChannel.setSound(null, null);
                serviceChannel.enableVibration(false);
                serviceChannel.enableLights(false);
                notificationManager.createNotificationChannel(serviceChannel);
            }

        }

        // The foreground notification is posted before the wake lock and timer are set up, using
        // the id that onTick later passes to notify.
        startForeground(1294115, buildNotification(this.secondsLeft));

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(
                Context.POWER_SERVICE);
        // A lock held from an earlier start is released before its reference is replaced.
        if (this.wakeLock != null) {
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        }
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BluetoothVisFix:ServiceWakeLock");

        if (this.wakeLock != null) {
            if (!this.wakeLock.isHeld()) {
                // The timeout is the countdown plus one minute. For example, 300 seconds gives
                // (300 + 60) * 1000 = 360000 ms, so the lock outlasts the timer and still lapses
                // if no stop path releases it.
                this.wakeLock.acquire((this.secondsLeft + 60) * 1000L);
            }
        }

        // Runs for secondsLeft seconds, with a tick every 10 seconds. A countdown from an earlier
        // start is cancelled first, so only the new one changes the count.
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new CountDownTimer(TimeUnit.SECONDS.toMillis(this.secondsLeft), TimeUnit.SECONDS.toMillis(10)) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick lowers the count by the 10-second interval, so the notification text
                // moves in 10-second steps, for example 300, then 290, then 280.
                secondsLeft -= 10;
                // The countdown goes on only while the count is not negative, Bluetooth is on and
                // no device is recorded in "connectedBtDevices". MainActivity empties that set
                // when Bluetooth turns off.
                if (secondsLeft >= 0 && BluetoothAdapter.getDefaultAdapter().isEnabled() ) {
                    Context bootCtx = getApplicationContext().createDeviceProtectedStorageContext();
                    SharedPreferences bootPref = bootCtx.getSharedPreferences("bluetoothListenerState", Context.MODE_PRIVATE);
                    if (bootPref.getStringSet("connectedBtDevices", new HashSet<>()).isEmpty()) {
                        NotificationManager manager = getSystemService(NotificationManager.class);
                        manager.notify(1294115, buildNotification(secondsLeft));
                        return;
                    }
                }
                // Stopping here leaves secondsLeft as this tick set it, so onDestroy broadcasts
                // any positive remainder instead of disabling Bluetooth.
                this.cancel();
                stopForeground(true);
                stopSelf();
                if (wakeLock != null) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }

            }

            @Override
            public void onFinish() {
                // Setting 0 makes onDestroy skip the restart broadcast and take the disable
                // branch, which finds Bluetooth already off after the call below.
                secondsLeft = 0;
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter.isEnabled()) {
                    defaultAdapter.disable();
                }
                stopForeground(true);
                stopSelf();
                if (wakeLock != null) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        };

        this.timer.start();

        return START_NOT_STICKY;
    }
}
