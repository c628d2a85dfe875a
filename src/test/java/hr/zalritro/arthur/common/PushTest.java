/*
 * Checks push messages and registration replies handled by GCMIntentService. Messages carry
 * hex-encoded JSON with an aps block and an action. While the app is paused they become a
 * notification whose tap sends the action to the engine; while it is resumed they start the
 * activity directly. Registration, error and unregistration replies reach the engine through
 * setMessagingDeviceToken as a status code with a token or error text.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import hr.zalritro.arthur.common.encoding.HexEncoder;
import hr.zalritro.arthur.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class PushTest extends AppTestCase {

    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    /**
     * Wraps the JSON under message_data in a receive intent, hex-encoded from its bytes in the
     * platform default charset.
     */
    static Intent message(String json) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_data", HexEncoder.encode(json.getBytes()));
    }

    /** Hands the intent to the push service as the push client would, and waits until it is handled. */
    static void deliver(Intent intent) {
        // The service handles intents on its own looper, read here by reflection. Idling that
        // looper runs the queued work, so its results exist when deliver returns.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageIsNotifiedAndTappingItHandsTheActionToTheEngine() {
        start();
        controller.pause();
        // The activity is paused, so the message becomes a notification. The alert is its text,
        // badge 3 its number, and sound "default" gives both default sound and vibration.
        deliver(message("{\"aps\":{\"alert\":\"Traffic ahead\",\"badge\":3,\"sound\":\"default\"},\"action\":\"gm://traffic?id=5\"}"));

        Notification notification = shadowOf(notifications()).getNotification(819891);
        assertEquals("Arthur", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Traffic ahead", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notification.number);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);

        // The tap intent targets App. Delivered after resume, it sends the action to the engine
        // unchanged and the notification is cleared.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(App.class.getName(), tap.getComponent().getClassName());
        controller.resume();
        controller.newIntent(tap);
        Host.run(100);
        assertArrayEquals(new Object[] {"gm://traffic?id=5", null, 0L}, lastCall("processRequest"));
        assertNull(shadowOf(notifications()).getNotification(819891));
    }

    @Test
    public void aLaterNotificationOpensItsOwnJsonAction() {
        start();
        controller.pause();
        deliver(message("{\"aps\":{\"alert\":\"One\"},\"action\":{\"open\":\"first\"}}"));
        deliver(message("{\"aps\":{\"alert\":\"Two\"},\"action\":{\"open\":\"second\"}}"));

        // Both messages use one notification id, so the second replaces the first and its JSON
        // action rides in the json extra.
        Notification notification = shadowOf(notifications()).getNotification(819891);
        assertEquals("{\"open\":\"second\"}", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("json"));
    }

    @Test
    public void whileAppIsResumedTheMessageStartsItAndAJsonActionTravelsAsExtra() {
        start();
        deliver(message("{\"aps\":{\"alert\":\"Hi\"},\"action\":{\"open\":\"settings\"}}"));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("json://", started.getDataString());
        assertEquals("{\"open\":\"settings\"}", started.getStringExtra("json"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void badPayloadsPostNothing() {
        start();
        controller.pause();
        // A message with no aps, one with no action, malformed JSON, and message_data that isn't
        // valid hex (it contains g) each produce neither a notification nor an activity start.
        deliver(message("{\"action\":\"gm://x\"}"));
        deliver(message("{\"aps\":{\"alert\":\"no action\"}}"));
        deliver(message("{not json"));
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_data", "7b2g"));

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void registrationResultsReachTheEngine() {
        start();
        // Without the push service package installed, registration fails at once with -1 and a
        // reason.
        Callback.instance().startMessagingRegistration();
        assertArrayEquals(new Object[] {-1, "GCM not supported on this device"}, lastCall("setMessagingDeviceToken"));

        PackageInfo pushService = new PackageInfo();
        pushService.packageName = "com.google.android.gsf";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pushService);
        // With the package installed, a REGISTER intent is sent to it carrying the sender id.
        Callback.instance().startMessagingRegistration();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("com.google.android.gsf", request.getPackage());
        assertEquals("123456789012", request.getStringExtra("sender"));

        // A registration id reports 0 with the token, and an error reports -4 with its text.
        deliver(new Intent(REGISTRATION).putExtra("registration_id", "token-1"));
        assertArrayEquals(new Object[] {0, "token-1"}, lastCall("setMessagingDeviceToken"));
        deliver(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        assertArrayEquals(new Object[] {-4, "ACCOUNT_MISSING"}, lastCall("setMessagingDeviceToken"));
        // Even after the error, starting again reports the stored token with 0 in a single call.
        // Unregistering then reports -3 with that token.
        int tokens = calls("setMessagingDeviceToken").size();
        Callback.instance().startMessagingRegistration();
        assertEquals(tokens + 1, calls("setMessagingDeviceToken").size());
        assertArrayEquals(new Object[] {0, "token-1"}, lastCall("setMessagingDeviceToken"));
        deliver(new Intent(REGISTRATION).putExtra("unregistered", "hr.zalritro.arthur"));
        assertArrayEquals(new Object[] {-3, "token-1"}, lastCall("setMessagingDeviceToken"));
    }
}
