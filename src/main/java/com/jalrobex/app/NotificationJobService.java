/*
 * Runs a periodic background check for new server notifications and raises a system notification
 * when the count grows. The static schedule method registers one periodic job that needs a network
 * and survives reboots, unless a job with the same id is already pending. Each run of onStartJob
 * starts a thread that calls checkNotificationsInBackground and then reports the run as finished.
 * The check reuses the site cookies from the WebView, reads a JSON status, and compares its count
 * with the count saved in SharedPreferences. When the count has grown it calls showNotification,
 * which opens MainActivity with a TARGET_URL extra.
 */
package com.jalrobex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Tâche de fond de notifications via JobScheduler.
 * Exécute une vérification périodique (15 min) des notifications,
 * et déclenche une notification système si de nouveaux messages sont trouvés.
 */
public class NotificationJobService extends JobService {

    /**
     * The pending-job lookup in schedule and the JobInfo both use this id, so at most one job is
     * kept under it.
     */
    public static final int JOB_ID = 88812;
    /**
     * The channel is created and the notification is built with this same id; on Android 8.0+ both
     * must match for the notification to show.
     */
    private static final String CHANNEL_ID = "jalrobex_alerts_channel";
    private static final String CHANNEL_NAME = "Alertes VoyaLink";
    private static final String CHECK_URL = "https://www.voyalink.example/ajax_check_messages.php";
    private static final String PREFS_NAME = "jalrobex_bg_prefs";
    /**
     * Holds the count from the last successful check; the next response is compared against it to
     * decide what is new.
     */
    private static final String KEY_LAST_COUNT = "last_notified_count";

    @Override
    public boolean onStartJob(JobParameters params) {
        // Lancer la vérification dans un thread séparé (jamais sur le thread principal)
        new Thread(() -> {
            try {
                // Exceptions are swallowed here, so the finally block always reports completion.
                checkNotificationsInBackground();
            } catch (Exception ignored) {
            } finally {
                // Passing false means this run is not retried; the periodic schedule still
                // triggers the next run.
                jobFinished(params, false);
            }
        }).start();
        // Returning true keeps the job active until jobFinished is called from the worker thread.
        return true; // Travail asynchrone
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule the interrupted run; the worker thread is
        // not stopped here.
        return true; // Recommencer si le système interrompt le travail
    }

    /**
     * Planifie le JobScheduler si ce n'est pas déjà fait (idempotent).
     */
    public static void schedule(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;

            // Vérifier si un job avec ce JOB_ID est déjà planifié
            if (scheduler.getPendingJob(JOB_ID) != null) {
                return; // Déjà planifié
            }

            ComponentName serviceName = new ComponentName(context, NotificationJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName);

            // Interval periodique : 15 minutes minimum sur Android (limite système)
            builder.setPeriodic(15 * 60 * 1000);

            // Nécessite une connexion réseau
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

            // Persiste après redémarrage de l'appareil
            builder.setPersisted(true);

            // A failure here is swallowed by the catch below, so nothing is pending and the next
            // call to schedule tries again.
            scheduler.schedule(builder.build());
        } catch (Exception ignored) {}
    }

    /**
     * Vérifie les notifications serveur via endpoint AJAX PHP (AJAX spécialisé léger).
     */
    private void checkNotificationsInBackground() {
        HttpURLConnection conn = null;
        try {
            // The cookie store shared with the app's WebView supplies the login session. If there
            // are no cookies for the site, the check stops before any network call and leaves the
            // saved count unchanged.
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie("https://www.voyalink.example/");
            if (cookies == null || cookies.trim().isEmpty()) return;

            URL url = new URL(CHECK_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Both timeouts are 10 seconds, so a stalled server cannot hold the job thread
            // indefinitely.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Cookie", cookies);
            conn.setRequestProperty("User-Agent", "VoyaLink_App/1.1.0 (Android Background Worker)");
            conn.connect();

            // Any response other than 200 returns early without touching the saved count.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;

            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which is harmless for JSON because line
                    // breaks between tokens are only whitespace.
                    sb.append(line);
                }
            }

            JSONObject json = new JSONObject(sb.toString());
            // If the success flag is missing or false, the run skips both the notification and the
            // count update.
            if (!json.optBoolean("success", false)) return;

            int count = json.optInt("count", 0);
            
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            int lastCount = prefs.getInt(KEY_LAST_COUNT, 0);

            // Example: saved 3 and received 5 posts a notification and stores 5. Receiving 2 posts
            // nothing and stores 2, so a later 4 counts as new again.
            if (count > 0 && count > lastCount) {
                // Nouvelle notification détectée en arrière-plan !
                JSONObject latest = json.optJSONObject("latest");
                String title = "VoyaLink — Nouvelle alerte B2B";
                String body = "Vous avez " + count + " nouvelle(s) notification(s) en attente.";
                String targetUrl = "messages";
                String type = "message";

                // Each field of latest overrides its own default; a missing key keeps the generic
                // text, the "messages" target or the "message" type.
                if (latest != null) {
                    title = latest.optString("title", title);
                    body = latest.optString("body", body);
                    targetUrl = latest.optString("url", targetUrl);
                    type = latest.optString("type", type);
                }

                showNotification(title, body, type, targetUrl);
            }

            // Enregistrer la dernière valeur vue
            prefs.edit().putInt(KEY_LAST_COUNT, count).apply();

        } catch (Exception ignored) {
        } finally {
            // Runs on every exit path, including the early returns above.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Affiche la notification native d'Android dans le centre de notifications.
     */
    private void showNotification(String title, String body, String type, String targetUrl) {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;

            // Créer le canal de notification (Android 8.0+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not change its importance, sound
                // or vibration, so edits to these values here do not reach devices where the
                // channel already exists.
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Alertes pour messages inter-agences, besoins et administration");
                channel.enableLights(true);
                channel.enableVibration(true);
                // The pattern waits 0 ms, vibrates 200 ms, pauses 100 ms, then vibrates 300 ms.
                channel.setVibrationPattern(new long[]{0, 200, 100, 300});
                
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channel.setSound(soundUri, audioAttributes);
                
                manager.createNotificationChannel(channel);
            }

            // Créer l'intention pour ouvrir l'application native quand on clique
            Intent openApp = new Intent(this, MainActivity.class);
            // If MainActivity is already in the task, the activities above it are cleared and the
            // existing instance receives this intent instead of a new one.
            openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            openApp.putExtra("TARGET_URL", targetUrl);

            // The request code is the current time in milliseconds modulo 100000, for example
            // 123456789 gives 56789. It is also used as the notification id, so each post gets its
            // own PendingIntent and its own entry.
            int reqCode = (int) (System.currentTimeMillis() % 100000);
            // FLAG_IMMUTABLE is required on Android 12+. FLAG_UPDATE_CURRENT replaces the extras
            // if the same request code comes up again.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    this, reqCode, openApp,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Bâtir l'objet Notification
            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);

            manager.notify(reqCode, notifBuilder.build());

        } catch (Exception ignored) {}
    }
}
