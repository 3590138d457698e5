package com.jalrobex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String loadedUrl(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void opensPortalStartsLiveWatchAndSchedulesOneJob() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("https://www.portal.example/", loadedUrl(activity));
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(NotificationForegroundService.ACTION_START, started.getAction());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertEquals(NotificationJobService.JOB_ID, scheduler.getAllPendingJobs().get(0).getId());
    }

    @Test
    public void opensTargetUrlAtStartAndFromANewIntent() {
        Intent alert = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("TARGET_URL", "messages");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, alert).setup();
        assertEquals("https://www.portal.example/messages", loadedUrl(controller.get()));

        controller.newIntent(new Intent().putExtra("TARGET_URL", "https://www.voyalink.example/besoins?id=7"));
        assertEquals("https://www.voyalink.example/besoins?id=7", loadedUrl(controller.get()));
    }
}
