/*
 * Checks that an SMS beginning with a share link opens SharedLocationActivity, which shows the
 * sender and the place in a dialog and hands the link to App on Open. Also checks coordinate
 * formatting and the cases where an SMS or the activity does nothing. It further covers the
 * behaviour tied to one device model: audio stream, voice command delay, sound and exit
 * broadcasts, and display broadcasts.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.TextView;

import hr.zalritro.arthur.host.Host;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SharedLocationTest extends AppTestCase {

    /**
     * The pn, ct and pl values become the dialog's text lines, and p holds longitude then latitude
     * separated by an encoded space.
     */
    static final String LINK = "gm://share?pn=Cafe&ct=Zagreb&pl=10000&p=15.9819%2045.8150";

    /** A GSM SMS-DELIVER PDU with the sender and a UCS-2 text, as the radio hands it on. */
    static byte[] pdu(String from, String text) {
        // The sender drops its leading plus, and an odd digit count is padded with F. The digit
        // count (12 for the sender used here) is written first, then the digits in swapped pairs,
        // so "38" becomes byte 0x83.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
        out.write(0x00);
        out.write(0x04);
        out.write(from.length() - 1);
        out.write(0x91);
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00);
        out.write(0x08);
        out.writeBytes(new byte[] {0x62, 0x21, 0x71, 0x00, 0x00, 0x00, 0x00});
        // The text is UTF-16BE, preceded by its byte length rather than its character count. That
        // length goes into one byte, so texts here stay within 255 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.writeBytes(body);
        return out.toByteArray();
    }

    /**
     * Delivers one PDU from a fixed sender as an SMS_RECEIVED broadcast, then runs briefly so
     * receivers act.
     */
    static void receiveSms(String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu("+385911234567", text)});
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        Host.run(10);
    }

    @Test
    public void smsWithALinkShowsTheLocationAndOpenHandsItToApp() {
        start();
        // Text after the link is dropped, and the shown activity gets just the link as its data.
        receiveSms(LINK + " see you there");
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SharedLocationActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(LINK, shown.getDataString());

        ActivityController<SharedLocationActivity> share = Robolectric.buildActivity(SharedLocationActivity.class, shown).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the sender, then name, city with postcode, and position. For example
        // 15.9819 is 15°; 0.9819×60 = 58.914 gives 58'; 0.914×60 = 54.84".
        assertEquals("+385911234567", ((TextView) dialog.findViewById(MessageResIds.firstMessage)).getText().toString());
        assertEquals("Cafe\nZagreb 10000\n15\u00b058'54.84\"E 45\u00b048'54.00\"N",
                ((TextView) dialog.findViewById(MessageResIds.secondMessage)).getText().toString());
        assertEquals("Open", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(10);
        assertTrue(share.get().isFinishing());
        Intent open = shadowOf(share.get()).getNextStartedActivity();
        assertEquals(App.class.getName(), open.getComponent().getClassName());
        controller.newIntent(open);
        Host.run(100);
        assertArrayEquals(new Object[] {LINK, null, 0L}, lastCall("processRequest"));
    }

    @Test
    public void coordinatesAreDegreesMinutesAndSecondsWithTheirHemisphere() {
        // Axis 1 gives E/W, axis 0 gives N/S, and the sign picks the hemisphere. -73.9857 is 73°;
        // 59.142' gives 59'; 0.142×60 = 8.52 gives 08.52"W. All fields are zero-padded.
        assertEquals("73\u00b059'08.52\"W", coordinate(-73.9857, 1));
        assertEquals("40\u00b044'54.24\"S", coordinate(-40.7484, 0));
        assertEquals("00\u00b030'00.00\"N", coordinate(0.5, 0));

        // A p value that isn't numbers leaves only the name line.
        Robolectric.buildActivity(SharedLocationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("gm://share?pn=Cafe&p=north%20east"))
                .putExtra("hr.zalritro.dp.common.from", "+385911234567")).setup();
        assertEquals("Cafe\n", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(MessageResIds.secondMessage)).getText().toString());
    }

    private static String coordinate(double value, int axis) {
        return ReflectionHelpers.callStaticMethod(SharedLocationActivity.class, "formatCoordinate",
                ClassParameter.from(double.class, value), ClassParameter.from(int.class, axis));
    }

    @Test
    public void smsIsIgnoredBeforeTheAppRanOrWithoutALinkAtItsStart() {
        // Before start() the SMS is ignored.
        receiveSms(LINK);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        start();
        receiveSms("see " + LINK);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        receiveSms("arthur://share?pn=Home");
        assertEquals("arthur://share?pn=Home", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // With no sender extra the activity skips the dialog, finishes and passes the link on.
        // Without data it just finishes.
        ActivityController<SharedLocationActivity> unsent = Robolectric.buildActivity(SharedLocationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup();
        assertTrue(unsent.get().isFinishing());
        assertEquals(LINK, shadowOf(unsent.get()).getNextStartedActivity().getDataString());
        assertTrue(Robolectric.buildActivity(SharedLocationActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void headUnitModelUsesTheAlarmStreamAndAnnouncesItsSound() {
        // With this model set, the app uses the alarm stream and a voice command delay of 500. It
        // also sends sound start and stop broadcasts around playback, sets foryouAppFlag on
        // openMainActivity and broadcasts exit on destroy.
        ShadowBuild.setModel("Full AOSP on Mstar Cedric3");
        start();
        Callback callback = Callback.instance();
        assertEquals(AudioManager.STREAM_ALARM, app.getVolumeControlStream());
        assertEquals(500, callback.voiceCmdDelay());
        Object track = callback.audioCreate(16, 22050, 1);
        callback.audioPlay(track);
        callback.audioStop(track);
        AppService service = (AppService) callback.mCtx;
        service.openMainActivity();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getBooleanExtra("foryouAppFlag", false));
        service.onDestroy();

        assertEquals(List.of("com.mobilenavigation.sound.start", "com.mobilenavigation.sound.stop", "com.mobilenavigation.exit"),
                broadcastsOf("com.mobilenavigation."));
    }

    @Test
    public void displayBroadcastsBringAppForwardOrSendItBack() {
        start();
        assertEquals(AudioManager.STREAM_MUSIC, app.getVolumeControlStream());
        // The display back broadcast moves the task back, and the front broadcast starts App
        // again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.mobilenavigation.display.back"));
        Host.run(10);
        assertTrue(shadowOf(app).isTaskMovedToBack());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.mobilenavigation.display.front"));
        Host.run(10);
        assertEquals(App.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Other models play without a sound start broadcast.
        Object track = Callback.instance().audioCreate(16, 22050, 1);
        Callback.instance().audioPlay(track);
        assertFalse(broadcastsOf("com.mobilenavigation.").contains("com.mobilenavigation.sound.start"));
    }

    /**
     * Lists sent broadcast actions with the prefix, in order, leaving out display ones so they
     * don't mix with the sound and exit actions.
     */
    private static List<String> broadcastsOf(String prefix) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction() != null && intent.getAction().startsWith(prefix) && !intent.getAction().contains("display")) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }
}
