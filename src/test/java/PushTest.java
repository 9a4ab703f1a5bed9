/*
 * Drives the push path end to end. mpAndroidNotifications asks GCMRegistrar for a registration id,
 * HostExample.gcm plays GCM's broadcasts, and the app's GCMIntentService turns RECEIVE messages
 * into a notification. The tests pin the registration request and answer, and the notification's
 * title, flags, tap target and count text in English and Russian. They also pin the retry on a
 * recoverable error, and that the other REGISTRATION and RECEIVE cases only log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import ru.melteria.digest.Main;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private Application app;
    private NotificationManager notifications;

    @Before
    public void start() {
        app = Robolectric.buildActivity(Main.class).setup().get().getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Each message reposts notification 0, so this reads the latest one, and appending "" turns
     * the CharSequence into a String for assertEquals.
     */
    private String textOf(String message) {
        HostExample.gcm(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
        return shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT) + "";
    }

    @Test
    public void registrationIdComesFromGcmAnswer() {
        mpAndroidNotifications push = new mpAndroidNotifications();
        // No id is stored yet, so the lookup returns "" and starts the REGISTER request checked
        // below.
        assertEquals("", push.mpAndroidNotificationsGetRegistrationId("4815"));
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("com.google.android.gsf", request.getPackage());
        assertEquals("4815", request.getStringExtra("sender"));

        HostExample.gcm(app, new Intent(REGISTRATION).putExtra("registration_id", "APA91-a"));
        assertEquals("APA91-a", push.mpAndroidNotificationsGetRegistrationId("4815"));
        // Once an id is stored, the second lookup starts no new request.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void messagePostsNotificationThatOpensTheApp() {
        assertEquals("Hello, reader", textOf("t:Hello, reader"));
        Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals("Digest", posted.extras.getCharSequence(Notification.EXTRA_TITLE));
        // Masking with FLAG_AUTO_CANCEL checks that one flag whatever other flags are set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, posted.flags & Notification.FLAG_AUTO_CANCEL);
        // The saved intent inside the content PendingIntent is what a tap on the notification
        // would start.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void countsAreJoinedOnlyWhenBothArePresent() {
        // Each count's phrase appears only when that count is nonzero, so i3:n0: drops the news
        // part and i0:n0: leaves the text empty.
        assertEquals("2 new issues, 4 news", textOf("i2:n4:"));
        assertEquals("3 new issues", textOf("i3:n0:"));
        assertEquals("12 news", textOf("i0:n12:"));
        assertEquals("", textOf("i0:n0:"));
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianLocaleHasItsOwnCountText() {
        String text = textOf("i2:n4:");
        // Checks only the shape of the text: a number, two Cyrillic words, a comma, a number and
        // one Cyrillic word.
        assertTrue(text, text.matches("2 \\p{IsCyrillic}+ \\p{IsCyrillic}+, 4 \\p{IsCyrillic}+"));
    }

    @Test
    public void recoverableErrorRegistersAgainWithTheSenderId() {
        new mpAndroidNotifications().mpAndroidNotificationsGetRegistrationId("4815");
        // Pops the first REGISTER request so the next popped service is the retry, whose sender
        // must be the id passed in above.
        shadowOf(app).getNextStartedService();
        HostExample.gcm(app, new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals("4815", shadowOf(app).getNextStartedService().getStringExtra("sender"));
    }

    @Test
    public void unregisteredDeletedAndErrorsAreLoggedOnly() {
        HostExample.gcm(app, new Intent(REGISTRATION).putExtra("unregistered", "x"));
        HostExample.gcm(app, new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        HostExample.gcm(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        String log = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MPS_NOTIF")) {
            log += item.msg + "\n";
        }
        assertTrue(log, log.contains("Device unregistered") && log.contains("Received error: ACCOUNT_MISSING")
                && log.contains("deleted messages"));
        // None of the three cases posts a notification or starts a registration.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
