/*
 * Drives the Callback singleton after a full app start and checks, through Robolectric shadows,
 * the platform effects of its engine-facing methods: started intents, window flags, audio focus,
 * the device id sources, and the parsing of intent: URIs with array extras.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import hr.zalritro.arthur.common.encoding.HexEncoder;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CallbackTest extends AppTestCase {

    @Test
    public void deviceServicesForTheEngine() throws Exception {
        start();
        Callback callback = Callback.instance();

        assertEquals(Locale.getDefault().toString(), callback.getLanguageISOCode());
        JSONObject info = new JSONObject(callback.getSupportInfo());
        assertEquals("1", info.getString("Build"));
        // The expected OS text names SDK 35, so this check holds only when Robolectric runs at
        // that API level.
        assertEquals("Android " + android.os.Build.VERSION.RELEASE + " (SDK 35)", info.getString("OS"));
        callback.setVolume(60);
        assertEquals(60, callback.getVolume());
        assertEquals(0, callback.voiceCmdDelay());

        // Dialing must not place the call: the test expects ACTION_DIAL, with the number as the
        // data's scheme-specific part.
        callback.call("+38512345");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+38512345", dial.getData().getSchemeSpecificPart());
        callback.sms("Meet me here");
        assertEquals("Meet me here", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Only the MIME type is checked: the started activity must be typed as an Android package
        // archive.
        callback.updateApplication("/sdcard/update.apk");
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());

        // wakeUp and gotoSleep act through the window's keep-screen-on flag, which is set and then
        // cleared.
        callback.wakeUp();
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        callback.gotoSleep();
        assertFalse((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // The analytics calls have no visible effect here; the test only needs them not to throw.
        callback.googleAnalyticsInit("UA-1");
        callback.googleAnalyticsScreen("Map");
    }

    @Test
    public void audioTracksAndTonesTakeAudioFocus() {
        start();
        Callback callback = Callback.instance();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // Playing a track must request focus on the music stream, and releasing the track must
        // abandon that focus.
        Object track = callback.audioCreate(16, 22050, 1);
        callback.audioPlay(track);
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);
        callback.audioWrite(track, new byte[64]);
        callback.audioStop(track);
        callback.audioRelease(track);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());

        callback.tonePlay(new byte[64]);
        // The tone's notification-stream focus request is polled with waitFor, so it may come
        // after tonePlay returns.
        waitFor(() -> shadowOf(audio).getLastAudioFocusRequest().streamType == AudioManager.STREAM_NOTIFICATION);
    }

    @Test
    public void deviceIdFollowsTheConfiguredOrderAndAddsTheAccountHash() throws Exception {
        start();
        Context service = Callback.instance().mCtx;
        Settings.Secure.putString(service.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000000");
        // Build.SERIAL is static final, so it is replaced through reflection; the first
        // expectation is that this serial becomes the id.
        ReflectionHelpers.setStaticField(android.os.Build.class, "SERIAL", "SERIAL42");
        assertEquals("SERIAL42", freshCallback(service).getDeviceID());

        // With this ANDROID_ID value, the id comes from the secure setting instead.
        Settings.Secure.putString(service.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", freshCallback(service).getDeviceID());

        shadowOf(AccountManager.get(service)).addAccount(new Account("driver@example.com", "com.google"));
        // A Google account adds a dash and the first ten hex characters of the SHA-1 of the
        // account name, computed here the same way.
        String hash = HexEncoder.encode(MessageDigest.getInstance("SHA1").digest("driver@example.com".getBytes()));
        assertEquals("a1b2c3d4-" + hash.substring(0, 10), freshCallback(service).getDeviceID());
    }

    /**
     * Replaces the singleton so each getDeviceID comes from a new Callback, made after the
     * settings above changed.
     */
    private static Callback freshCallback(Context service) {
        Callback.destroy();
        Callback.create(service);
        return Callback.instance();
    }

    @Test
    public void intentUrisCarryTheirTypedArrayExtras() {
        start();
        Callback callback = Callback.instance();
        // The AS. and Ai. entries hold URL-encoded JSON arrays; the test expects them as string
        // and integer list extras, next to the plain S. string.
        String uri = "intent:#Intent;action=hr.zalritro.SHOW;AS.names=" + Uri.encode("[\"a\",\"b\"]")
                + ";Ai.ids=" + Uri.encode("[1,2]") + ";S.title=Map;end";

        // No installed activity handles the action yet, so the URI cannot be opened.
        assertFalse(callback.canOpenUrl(uri));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("hr.zalritro.viewer", "Viewer"));
        // The filter needs DEFAULT for implicit resolution, and BROWSABLE because openUrl adds
        // that category to the intent, as checked below.
        IntentFilter filter = new IntentFilter("hr.zalritro.SHOW");
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("hr.zalritro.viewer", "Viewer"), filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertTrue(callback.canOpenUrl(uri));
        assertFalse(callback.canOpenUrl(""));

        assertTrue(callback.openUrl(uri, null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("hr.zalritro.SHOW", started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Arrays.asList("a", "b"), started.getStringArrayListExtra("names"));
        assertEquals(Arrays.asList(1, 2), started.getIntegerArrayListExtra("ids"));
        assertEquals("Map", started.getStringExtra("title"));
    }
}
