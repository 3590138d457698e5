package com.jalrobex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import portal.PortalStandIn;

/**
 * The app's start under Robolectric, its host (README): mvn -q test -Dtest=AppStart -Dsession=abc
 * [-Dtarget=messages] [-Dseconds=25]. Starts the portal stand-in, logs the session in, opens
 * MainActivity, runs the services that it asked for, and prints what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        PortalStandIn portal = PortalStandIn.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String session = System.getProperty("session", "");
            if (!session.isEmpty()) {
                // What the portal's login leaves in the WebView's cookie store.
                CookieManager.getInstance().setCookie("https://www.portal.example/", "PHPSESSID=" + session);
                CookieManager.getInstance().setCookie("https://www.voyalink.example/", "PHPSESSID=" + session);
            }
            Intent launch = new Intent(app, MainActivity.class);
            if (System.getProperty("target") != null) {
                launch.putExtra("TARGET_URL", System.getProperty("target"));
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            WebView webView = activity.findViewById(R.id.webView);
            System.out.println("WebView loaded " + shadowOf(webView).getLastLoadedUrl());

            // What Android would do with MainActivity's requests: start the live watch, run the job once.
            ServiceController<NotificationForegroundService> live =
                    Robolectric.buildService(NotificationForegroundService.class, shadowOf(app).getNextStartedService())
                            .create().startCommand(0, 1);
            Robolectric.buildService(NotificationJobService.class).create().get().onStartJob(null);

            NotificationManager manager = app.getSystemService(NotificationManager.class);
            Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
            long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 25);
            while (System.currentTimeMillis() < end) {
                for (Notification notification : shadowOf(manager).getAllNotifications()) {
                    if (shown.add(notification)) {
                        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
                        System.out.println("Notification [" + notification.getChannelId() + "] "
                                + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | TARGET_URL="
                                + opens.getStringExtra("TARGET_URL"));
                    }
                }
                Thread.sleep(250);
            }

            NotificationForegroundService.stop(activity);
            if (shadowOf(app).getNextStoppedService() != null) {
                live.destroy();
                System.out.println("Live watch stopped");
            }
        } finally {
            portal.stop();
        }
    }
}
