package com.jalrobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import portal.PortalStandIn;

/** The two services against the portal stand-in, as MainActivity starts them. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static final String PORTAL = "https://www.portal.example/";
    private static final String VOYALINK = "https://www.voyalink.example/";

    private static PortalStandIn portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = PortalStandIn.start();
    }

    @AfterClass
    public static void stopPortal() {
        portal.stop();
    }

    /** Posts a message to the stand-in, as another agency would. */
    static void send(String session, String title, String url) throws Exception {
        String form = "session=" + session + "&title=" + URLEncoder.encode(title, StandardCharsets.UTF_8)
                + "&body=Corps&type=message&url=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
        HttpURLConnection post = (HttpURLConnection) new URL(PORTAL + "send").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static List<Notification> posted(String channel) {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        List<Notification> found = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (channel.equals(notification.getChannelId())) found.add(notification);
        }
        return found;
    }

    private static String targetUrl(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("TARGET_URL");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ServiceController<NotificationForegroundService> startLiveWatch() {
        Intent start = new Intent(app(), NotificationForegroundService.class)
                .setAction(NotificationForegroundService.ACTION_START);
        return Robolectric.buildService(NotificationForegroundService.class, start).create().startCommand(0, 1);
    }

    private static boolean watcherAlive() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("JalroBex-Foreground-Watcher"));
    }

    /** One run of the background job, as JobScheduler would; returns when it called jobFinished. */
    private static void runJob() throws InterruptedException {
        NotificationJobService job = Robolectric.buildService(NotificationJobService.class).create().get();
        assertTrue(job.onStartJob(null));
        await(() -> shadowOf(job).getIsJobFinished());
    }

    private static int storedBackgroundCount() {
        return app().getSharedPreferences("jalrobex_bg_prefs", Context.MODE_PRIVATE).getInt("last_notified_count", -1);
    }

    @Test
    public void liveWatchPostsItsNoticeAndAlertsWhenTheCountRises() throws Exception {
        CookieManager.getInstance().setCookie(PORTAL, "PHPSESSID=live");
        send("live", "Nouveau besoin : Oran", "besoins?id=4");

        ServiceController<NotificationForegroundService> live = startLiveWatch();
        try {
            assertEquals(77701, shadowOf(live.get()).getLastForegroundNotificationId());
            assertEquals(1, posted(NotificationForegroundService.CHANNEL_SERVICE_ID).size());
            await(() -> !posted(NotificationForegroundService.CHANNEL_ALERTS_ID).isEmpty());
            // The ringtone and the vibration follow the alert.
            await(() -> shadowOf(app().getSystemService(Vibrator.class)).isVibrating());
        } finally {
            live.destroy();
        }
        Notification alert = posted(NotificationForegroundService.CHANNEL_ALERTS_ID).get(0);
        assertEquals("Nouveau besoin : Oran", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("besoins?id=4", targetUrl(alert));
    }

    @Test
    public void stopEndsPollingAndTheNotice() throws Exception {
        // ACTION_STOP through a start call.
        ServiceController<NotificationForegroundService> live = startLiveWatch();
        assertTrue(watcherAlive());
        live.withIntent(new Intent(app(), NotificationForegroundService.class)
                .setAction(NotificationForegroundService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(posted(NotificationForegroundService.CHANNEL_SERVICE_ID).isEmpty());
        assertTrue(shadowOf(live.get()).isStoppedBySelf());
        await(() -> !watcherAlive());

        // stop(context): Android destroys the service that stopService names.
        live = startLiveWatch();
        NotificationForegroundService.stop(app());
        assertEquals(NotificationForegroundService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        live.destroy();
        assertTrue(posted(NotificationForegroundService.CHANNEL_SERVICE_ID).isEmpty());
        await(() -> !watcherAlive());
    }

    @Test
    public void backgroundCheckIsScheduledOnceAndARunAlerts() throws Exception {
        NotificationJobService.schedule(app());
        NotificationJobService.schedule(app());
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertTrue(scheduler.getAllPendingJobs().get(0).isPeriodic());

        CookieManager.getInstance().setCookie(VOYALINK, "PHPSESSID=background");
        send("background", "Message de Sétif", "messages?from=12");
        runJob();

        List<Notification> alerts = posted("jalrobex_alerts_channel");
        assertEquals(1, alerts.size());
        assertEquals("Message de Sétif", alerts.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("messages?from=12", targetUrl(alerts.get(0)));
    }

    @Test
    public void checksSendNoRequestWithoutACookieAndKeepTheCountOnAFailedReply() throws Exception {
        int checks = portal.checks();
        runJob();
        assertEquals(checks, portal.checks());
        assertEquals(-1, storedBackgroundCount());

        app().getSharedPreferences("jalrobex_bg_prefs", Context.MODE_PRIVATE).edit()
                .putInt("last_notified_count", 3).commit();
        CookieManager.getInstance().setCookie(VOYALINK, "lang=fr");
        runJob();
        assertEquals(checks + 1, portal.checks());
        assertEquals(3, storedBackgroundCount());
        assertTrue(posted("jalrobex_alerts_channel").isEmpty());
    }

    @Test
    public void aLowerCountIsStoredSilentlyAndALaterRiseAlertsAgain() throws Exception {
        app().getSharedPreferences("jalrobex_bg_prefs", Context.MODE_PRIVATE).edit()
                .putInt("last_notified_count", 3).commit();
        CookieManager.getInstance().setCookie(VOYALINK, "PHPSESSID=lower");
        send("lower", "Un", "messages");
        send("lower", "Deux", "messages");
        runJob();
        assertEquals(2, storedBackgroundCount());
        assertTrue(posted("jalrobex_alerts_channel").isEmpty());

        send("lower", "Trois", "messages");
        runJob();
        assertEquals(3, storedBackgroundCount());
        assertEquals(1, posted("jalrobex_alerts_channel").size());
        assertEquals("Trois", posted("jalrobex_alerts_channel").get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
