package com.drarodor.belajarbahasajepang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone(served.getRoot());
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) phone.application.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(PlayerService.NOTIFICATION_ID);
    }

    @Test
    public void openTheApp() {
        RadioPlayerActivity activity = phone.activity.get();
        String appName = activity.getString(R.string.app_name);
        assertEquals(appName, activity.getTitle().toString());
        assertNotNull(phone.service);
        assertEquals(appName, RadioPlayerActivity.songTitle.getText().toString());
        Notification notification = notification();
        assertEquals(appName, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(RadioPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowToast.shownToastCount() == 0);
    }
}
