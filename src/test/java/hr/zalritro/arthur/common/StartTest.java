/*
 * Runs the app under Robolectric and checks what start-up and later events leave behind: files in
 * the data directory, dialogs, notifications, alarms, started services, and the engine calls read
 * back through the calls, lastCall and firstCalls helpers inherited from AppTestCase. Each test
 * calls start() first. It then reaches the running AppService through Callback.instance().mCtx and
 * the render view and main looper through Host. Tests that change App.blacklist trim it back in a
 * finally block, and App.glSupport is set to -1 before each new evaluation.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import hr.zalritro.arthur.host.Host;
import hr.zalritro.arthur.host.ShadowNatives;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTestCase {

    /**
     * Trims the text, so a trailing newline in version.bin does not spoil the comparison with
     * App.getBuildStamp.
     */
    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath())).trim();
    }

    /**
     * Creates missing parent folders first, so a path under a folder that does not exist yet, like
     * Maps/, can be written.
     */
    static void write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        FileWriter writer = new FileWriter(path);
        writer.write(text);
        writer.close();
    }

    @Test
    public void launcherUnpacksAssetsAndRunsEngineFrames() throws Exception {
        start();
        AppService service = (AppService) Callback.instance().mCtx;

        // One start must unpack the assets, write the current build stamp and leave the latest
        // dialog, a ProgressDialog, dismissed.
        assertTrue(new File(service.dataDir + "Langs/README.txt").exists());
        assertEquals(App.getBuildStamp(app), read(service.dataDir + "version.bin"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());

        // indexOf gives -1 for a missing name, so once init is found each later check also fails
        // if its name is absent: with createWindow missing, activateState < -1 is false. The chain
        // proves all four calls happened, in this order.
        List<String> order = firstCalls();
        assertTrue(order.indexOf("init") >= 0);
        assertTrue(order.indexOf("init") < order.indexOf("activateState"));
        assertTrue(order.indexOf("activateState") < order.indexOf("createWindow"));
        assertTrue(order.indexOf("createWindow") < order.indexOf("paintFrame"));
        assertTrue(calls("processInputs").size() > 1);
        assertTrue(calls("paintFrame").size() > 1);
    }

    @Test
    public void pauseGoesToBackgroundAndResumeBringsFramesBack() {
        start();
        AppService service = (AppService) Callback.instance().mCtx;

        // Pausing, stopping and destroying the surface sends the app to the background: the engine
        // gets background(true) and the service posts its foreground notification.
        controller.pause().stop();
        Host.display(app).destroy();
        assertEquals(true, lastCall("background")[0]);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Arthur", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Navigation is running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Over 3000 ms in the background the engine must get at least two more backgroundFrame
        // ticks and no paintFrame.
        int ticks = calls("backgroundFrame").size();
        int frames = calls("paintFrame").size();
        Host.run(3000);
        assertTrue(calls("backgroundFrame").size() >= ticks + 2);
        assertEquals(frames, calls("paintFrame").size());

        // Coming back with a new surface brings paintFrame calls back and removes the foreground
        // notification.
        controller.start().resume();
        Host.showSurface(app);
        assertTrue(calls("paintFrame").size() > frames);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pluginServicesStartOnceAndStopAtShutdown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager is told that this component answers both plugin actions, so the app
        // can find it.
        ComponentName plugin = new ComponentName(context, "hr.zalritro.arthur.Plugin");
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.addServiceIfNotPresent(plugin);
        packages.addIntentFilterForService(plugin, new IntentFilter("hr.zalritro.arthur.plugins.START"));
        packages.addIntentFilterForService(plugin, new IntentFilter("hr.zalritro.arthur.plugins.STOP"));

        start();
        Host.run(500);
        // The engine asks for a restart: it is armed, then the app shuts down.
        ShadowNatives.inputsAnswer = -2;
        Host.run(100);
        // The restart is the next scheduled alarm, whose PendingIntent launches App.
        ScheduledAlarm restart = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(App.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());

        // Drains every started service, keeping the plugin's actions; the expected list holds
        // START then STOP once each.
        List<String> actions = new ArrayList<String>();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (plugin.equals(started.getComponent())) {
                actions.add(started.getAction());
            }
        }
        assertEquals(List.of("hr.zalritro.arthur.plugins.START", "hr.zalritro.arthur.plugins.STOP"), actions);
        assertTrue(app.isFinishing());
    }

    @Test
    public void unpackRunsAgainOnlyWhenTheBuildStampChanged() throws Exception {
        start();
        String dataDir = ((AppService) Callback.instance().mCtx).dataDir;
        write(dataDir + "Maps/old.map", "old");
        write(dataDir + "user.dat", "kept");

        // With version.bin unchanged the restart skips unpacking, so the planted old.map survives.
        restartService();
        assertTrue(new File(dataDir + "Maps/old.map").exists());

        // A different stamp makes the next start unpack again: Maps goes with old.map in it,
        // user.dat is kept, Langs comes back and the stamp is rewritten.
        write(dataDir + "version.bin", "older build\n");
        restartService();
        assertFalse(new File(dataDir + "Maps").exists());
        assertTrue(new File(dataDir + "user.dat").exists());
        assertTrue(new File(dataDir + "Langs/README.txt").exists());
        assertEquals(App.getBuildStamp(app), read(dataDir + "version.bin"));
    }

    /**
     * stopSelf marks the service stopped by itself, so Host.startService builds a new AppService
     * instead of handing the intent to the old one.
     */
    private void restartService() {
        ((AppService) Callback.instance().mCtx).stopSelf();
        Host.startService(new Intent("android.intent.action.MAIN"));
    }

    @Test
    public void blacklistComparesModelAndApiLevel() {
        start();
        // The outcomes fit a device API level of 35: EQUAL 35 holds, LESS 36 holds since 35 < 36,
        // and LESS 35 fails. A trailing * also matches the bare name, as "Equal" shows.
        App.blacklist.add(new PendingRequest("Equal*", 35, ComparisonOp.EQUAL));
        App.blacklist.add(new PendingRequest("Less*", 36, ComparisonOp.LESS));
        App.blacklist.add(new PendingRequest("NotLess*", 35, ComparisonOp.LESS));
        try {
            String[] blacklisted = {"GT-I9100", "GT-I9082X", "MediaPad 7 Lite", "Equal", "Less"};
            String[] allowed = {"Pixel", "MediaPad 7", "NotLess"};
            for (String model : blacklisted) {
                assertEquals(model, 0, glChecksFor(model));
            }
            for (String model : allowed) {
                assertEquals(model, 1, glChecksFor(model));
            }
        } finally {
            // Keeps the first three entries, so the test takes App.blacklist to hold three before
            // it adds its own.
            App.blacklist.subList(3, App.blacklist.size()).clear();
        }
    }

    /**
     * Resetting glSupport to -1 makes supportsOpenGlEs2 decide again. The result counts its
     * isSoftwareRenderingForced calls: 0 for a blacklisted model, 1 for one that got past the
     * blacklist.
     */
    private int glChecksFor(String model) {
        ShadowBuild.setModel(model);
        ReflectionHelpers.setStaticField(App.class, "glSupport", -1);
        int before = calls("isSoftwareRenderingForced").size();
        ReflectionHelpers.callInstanceMethod(app, "supportsOpenGlEs2");
        return calls("isSoftwareRenderingForced").size() - before;
    }

    @Test
    public void glViewRendersWhereEs2IsUsableAndTheModelIsNotBlacklisted() {
        // 0x20000 puts 2 in the high 16 bits, the major version.
        Host.reportGlEsVersion(0x20000);
        start();
        SurfaceView view = Host.renderView(app);
        assertTrue(view instanceof GameSurfaceView);
        Object[] window = calls("createWindow").get(0);
        assertEquals(1, window[0]);
        long screen = (Long) lastCall("createResources")[0];
        assertArrayEquals(new Object[] {screen, null}, lastCall("paintFrame"));

        // Resizing to 414x320 clears the screen's resources and creates them again, two
        // createResources in all, then reports the new size with createWindow's fourth argument.
        view.layout(0, 0, 414, 320);
        Host.display(app).emitSurfaceChanged(PixelFormat.RGBA_8888, 414, 320);
        Host.run(100);
        assertEquals(screen, lastCall("clearResources")[0]);
        assertEquals(2, calls("createResources").size());
        assertArrayEquals(new Object[] {screen, 414, 320, window[3]}, lastCall("sizeChanged"));
        assertArrayEquals(new Object[] {screen, null}, lastCall("paintFrame"));
        view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertArrayEquals(new Object[] {screen, (int) 'a', 0, true}, lastCall("key"));

        // A blacklisted model makes the next start use the plain GameView even with ES 2.0
        // reported.
        ShadowBuild.setModel("GT-I9100");
        ReflectionHelpers.setStaticField(App.class, "glSupport", -1);
        start();
        assertTrue(Host.renderView(app) instanceof GameView);
    }

    @Test
    public void keysAndTouchesReachTheEngine() {
        start();
        SurfaceView view = Host.renderView(app);
        long window = (Long) lastCall("prepareFrame")[0];

        // Letters reach the engine as characters, 'a' as 97, DEL as 8, and BACK keeps its key
        // code; the last argument is true on down. Volume up returns false and sends nothing.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertArrayEquals(new Object[] {window, (int) 'a', 0, true}, lastCall("key"));
        view.onKeyUp(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertArrayEquals(new Object[] {window, 8, 0, false}, lastCall("key"));
        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertArrayEquals(new Object[] {window, KeyEvent.KEYCODE_BACK, 0, true}, lastCall("key"));
        int keys = calls("key").size();
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(keys, calls("key").size());

        // A touch at (10, 20) arrives as 2560 and 5120, each coordinate times 256; the sixth
        // argument is 1 while down, 0 after lifting.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        Object[] touch = lastCall("touchEvent");
        assertEquals(window, touch[0]);
        assertEquals(1, touch[1]);
        assertEquals(2560, ((int[]) touch[3])[0]);
        assertEquals(5120, ((int[]) touch[4])[0]);
        assertEquals(1, touch[5]);
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10f, 20f, 0));
        assertEquals(0, lastCall("touchEvent")[5]);
    }

    @Test
    public void networkAndScreenStateReachEngineAndView() {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives state 0 and connected Wi-Fi gives 1; Host.run lets the receiver
        // run on the main looper.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(10);
        assertEquals(0, lastCall("setNetworkState")[0]);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(10);
        assertEquals(1, lastCall("setNetworkState")[0]);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.run(10);
        assertEquals(View.INVISIBLE, Host.renderView(app).getVisibility());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Host.run(10);
        assertEquals(View.VISIBLE, Host.renderView(app).getVisibility());
    }
}
