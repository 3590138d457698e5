/*
 * Runs a foreground service whose background thread asks a server every ten seconds for a message
 * count, sending the session cookies stored by the app's shared WebView cookie store. Callers use
 * the static start and stop helpers. onStartCommand either tears everything down for the stop
 * action or moves the service to the foreground and launches the poller. Each poll compares the
 * server count with the count saved in shared preferences at the previous poll. When it has grown,
 * it posts a high-priority alert that opens MainActivity with a target path, plays the default
 * notification sound and vibrates. The isRunning flag and the workerThread field are shared
 * between the lifecycle callbacks and the poller thread.
 */
package com.jalrobex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class NotificationForegroundService extends Service {
    /**
     * Only ACTION_STOP is checked in onStartCommand; any other intent, including the null intent
     * of a sticky restart, is handled as a start.
     */
    public static final String ACTION_START = "com.jalrobex.app.action.START_SERVICE";
    public static final String ACTION_STOP = "com.jalrobex.app.action.STOP_SERVICE";

    /**
     * Builders refer to channels by these ids, and a channel's sound and vibration settings are
     * fixed once the system has created it, so changing them takes a new id.
     */
    public static final String CHANNEL_SERVICE_ID = "jalrobex_live_service_channel";
    public static final String CHANNEL_SERVICE_NAME = "JalroBex DZ — Service en direct";
    public static final String CHANNEL_ALERTS_ID = "jalrobex_alerts_v2";
    public static final String CHANNEL_ALERTS_NAME = "Alertes & Messages JalroBex DZ";

    /**
     * A fixed id makes repeated startForeground calls replace the one ongoing notification instead
     * of adding more.
     */
    private static final int ONGOING_NOTIFICATION_ID = 77701;

    private static final String PREFS_NAME = "jalrobex_fg_prefs";
    /**
     * Holds the count seen at the previous successful poll; it reads as 0 when absent.
     */
    private static final String KEY_LAST_COUNT = "last_notified_count";
    private static final String CHECK_URL = "https://www.portal.example/ajax_check_messages.php";

    private static final long POLL_INTERVAL_MS = 10000; // 10 secondes

    /**
     * Set by startPolling, cleared by stopPolling and read by the poller loop on each pass.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private Thread workerThread;

    /**
     * From O on, startForegroundService obliges the service to call startForeground soon, which
     * startInForeground does on every start command; any exception from the start call is
     * swallowed.
     */
    public static void start(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, NotificationForegroundService.class);
            intent.setAction(ACTION_START);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception ignored) {}
    }

    /**
     * stopService ends the service without passing through onStartCommand, so cleanup happens in
     * onDestroy through stopPolling.
     */
    public static void stop(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, NotificationForegroundService.class);
            intent.setAction(ACTION_STOP);
            context.stopService(intent);
        } catch (Exception ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop path ends the poller first, then removes the ongoing notification and stops;
        // START_NOT_STICKY keeps the system from restarting the service.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopPolling();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // The service goes to the foreground before any work is started. startPolling returns at
        // once if a poller already runs, so repeated start commands only refresh the notification.
        startInForeground();
        startPolling();

        // START_STICKY : le système redémarre le service s'il est tué
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPolling();
        super.onDestroy();
    }

    /**
     * Returning null means the service cannot be bound and runs only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startInForeground() {
        try {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking another copy; newer Android versions require a mutability flag such as
            // FLAG_IMMUTABLE.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Notification foregroundNotification = new NotificationCompat.Builder(this, CHANNEL_SERVICE_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("JalroBex DZ — Service actif")
                    .setContentText("Notifications B2B et messagerie en direct")
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .build();

            startForeground(ONGOING_NOTIFICATION_ID, foregroundNotification);
        } catch (Exception ignored) {}
    }

    private void startPolling() {
        // getAndSet checks and claims the flag in one atomic step, so two start commands cannot
        // both create threads.
        if (isRunning.getAndSet(true)) {
            return;
        }

        // Each pass runs one check, then sleeps ten seconds. A failed check is ignored so that
        // polling keeps going. An interrupt from stopPolling ends the sleep and breaks out;
        // otherwise the cleared flag stops the loop on its next test.
        workerThread = new Thread(() -> {
            while (isRunning.get()) {
                try {
                    checkMessagesOnce();
                } catch (Exception ignored) {}

                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        });
        workerThread.setName("JalroBex-Foreground-Watcher");
        workerThread.start();
    }

    private void stopPolling() {
        // The flag is cleared before the interrupt, so the loop condition is false however the
        // thread wakes.
        isRunning.set(false);
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }
    }

    private void checkMessagesOnce() {
        HttpURLConnection connection = null;
        try {
            // Récupération du cookie de session depuis le WebView partagé
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie("https://www.portal.example/");

            // Without a session cookie the poll makes no request and leaves the stored count
            // unchanged.
            if (cookies == null || cookies.trim().isEmpty()) {
                // Pas de cookie de session : rien à faire
                return;
            }

            URL url = new URL(CHECK_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The eight-second connect and read limits bound how long a stuck request can hold up
            // the loop.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Cookie", cookies);
            connection.setRequestProperty("User-Agent", "JalroBexDZ_App/1.2.0 (Android Realtime Daemon)");
            connection.connect();

            // Only HTTP 200 is parsed. Other status codes, bad JSON, or a body whose success is
            // not true leave the stored count untouched.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                // Lines are joined without separators; JSON needs none, because a line break can
                // appear in it only as whitespace.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                }

                JSONObject json = new JSONObject(response.toString());
                if (json.optBoolean("success", false)) {
                    int serverCount = json.optInt("count", 0);
                    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    int localCount = prefs.getInt(KEY_LAST_COUNT, 0);

                    // The new count is stored after every successful response. For example, stored
                    // 1 and server 3 fires one alert and stores 3; the next poll with 3 fires
                    // nothing; a drop to 0 stores 0, so a later rise alerts again.
                    if (serverCount > 0) {
                        if (serverCount > localCount) {
                            // Nouveau trafic détecté, on tire la notification et le son
                            JSONObject latest = json.optJSONObject("latest");
                            String title = "JalroBex DZ";
                            String body = "Vous avez " + serverCount + " nouvelle(s) notification(s)";
                            String targetUrl = "messages";
                            String notifType = "message";

                            // Each field of latest overrides its default on its own, so a latest
                            // object with only a title still uses the count-based body.
                            if (latest != null) {
                                title = latest.optString("title", "JalroBex DZ");
                                body = latest.optString("body", body);
                                targetUrl = latest.optString("url", "messages");
                                notifType = latest.optString("type", "message");
                            }

                            fireInstantNotification(title, body, notifType, targetUrl);
                        }
                    }

                    // Mémoriser le dernier compte
                    prefs.edit().putInt(KEY_LAST_COUNT, serverCount).apply();
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Disconnecting in finally releases the connection on every path after it was opened,
            // including parse failures.
            if (connection != null) connection.disconnect();
        }
    }

    private void fireInstantNotification(String title, String body, String type, String targetUrl) {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager == null) return;

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The target path from the server, "messages" by default, travels to MainActivity as
            // this extra.
            intent.putExtra("TARGET_URL", targetUrl);

            // Both the notification id and the request code come from the clock and lie between 0
            // and 99999; for example, a time ending in 1234567 ms gives 34567, so successive
            // alerts get their own notifications and PendingIntents.
            int uniqueId = (int) (System.currentTimeMillis() % 100000);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    uniqueId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The values alternate pause and vibration durations in milliseconds, starting with a
            // zero pause; the alerts channel uses the same pattern.
            long[] vibratePattern = new long[]{0, 200, 100, 300, 100, 200};

            // From O on, sound, vibration and importance come from the alerts channel; the
            // builder's sound, vibrate and priority settings take effect on older versions.
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ALERTS_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSound(soundUri)
                    .setVibrate(vibratePattern)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();

            notificationManager.notify(uniqueId, notification);

            // Jouer la sonnerie système immédiatement
            try {
                // The sound is also played here and the device vibrated below, besides any sound
                // the notification itself makes; a ringtone failure is caught on its own so the
                // vibration still runs.
                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
                if (ringtone != null) {
                    ringtone.play();
                }
            } catch (Exception ignored) {}

            // Déclencher la vibration haptique
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // A repeat index of -1 plays the waveform once; below O the older array-based
                // vibrate call is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(vibratePattern, -1));
                } else {
                    vibrator.vibrate(vibratePattern, -1);
                }
            }
        } catch (Exception ignored) {}
    }

    private void createNotificationChannels() {
        // Channels exist only from O on, so below it nothing is created. Creating a channel whose
        // id already exists is allowed, so every onCreate can call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager == null) return;

            // Channel service silencieux
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_SERVICE_ID,
                    CHANNEL_SERVICE_NAME,
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setDescription("Maintient la connexion en temps réel avec la plateforme");
            serviceChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(serviceChannel);

            // Channel d'alertes audio-vibration
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            NotificationChannel alertsChannel = new NotificationChannel(
                    CHANNEL_ALERTS_ID,
                    CHANNEL_ALERTS_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            alertsChannel.setDescription("Alertes immédiates pour messages et besoins");
            alertsChannel.enableLights(true);
            alertsChannel.enableVibration(true);
            alertsChannel.setVibrationPattern(new long[]{0, 200, 100, 300, 100, 200});
            alertsChannel.setSound(soundUri, audioAttributes);
            notificationManager.createNotificationChannel(alertsChannel);
        }
    }
}
