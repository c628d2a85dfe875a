/*
 * Adjusts audio, intents and start-up timing for one specific device model, detected by an exact
 * Build.MODEL match in detectDevice. Until detectDevice has run, and on any other device, every
 * method takes the default path: music stream, zero delay, no extra intent flag and no broadcasts.
 */
package hr.zalritro.arthur.common;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

public final class HeadUnitSupport
{

    private static boolean headUnitDevice = false;

    public static void detectDevice()
    {
        if (Build.MODEL.equals("Full AOSP on Mstar Cedric3"))
            headUnitDevice = true;
    }

    public static void tagIntent(Intent intent)
    {
        if (headUnitDevice)
            intent.putExtra("foryouAppFlag", true);
    }

    private static void sendBroadcastAction(String action)
    {
        App.getInstance().sendBroadcast(new Intent(action));
    }

    /**
     * On the detected device, sound plays on the alarm stream instead of the music stream.
     */
    public static int getStreamType()
    {
        return headUnitDevice ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;
    }

    public static void sendSoundStart()
    {
        if (headUnitDevice)
            sendBroadcastAction("com.mobilenavigation.sound.start");
    }

    public static void sendSoundStop()
    {
        if (headUnitDevice)
            sendBroadcastAction("com.mobilenavigation.sound.stop");
    }

    public static void sendExit()
    {
        if (headUnitDevice)
            sendBroadcastAction("com.mobilenavigation.exit");
    }

    public static int getStartDelay()
    {
        return headUnitDevice ? 500 : 0;
    }
}
