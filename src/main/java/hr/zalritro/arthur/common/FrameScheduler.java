/*
 * Drives the frame loop on the main looper. runFrame runs one foreground frame through a
 * FrameCallback and reschedules about every 16 ms, while enterBackground switches to a one-second
 * tick handled by FrameMessageHandler. Each frame publishes location, processes native inputs,
 * then calls runPendingWork, which records first initialization, unlocks orientation once, feeds
 * queued requests and runs the pending task. createInstance must run before getInstance returns
 * anything but null. Pause state, pending runnables and frameDone are shared with the message
 * handler and the view.
 */
package hr.zalritro.arthur.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;

public final class FrameScheduler
{
    /**
     * Filled by enqueueRequest; runPendingWork hands at most one request per call to native code,
     * and only after initialized is set.
     */
    private static LinkedList<ResponsePayload> pendingRequests = new LinkedList<ResponsePayload>();
    private static FrameScheduler              instance        = null;

    private final AppService    service;
    final LocationTracker       locationTracker;
    /**
     * While true, doFrame publishes location; doFrame clears it once native work is idle with
     * nothing pendingReady.
     */
    private boolean             backgrounded;
    Handler                     handler;
    /**
     * Run once by runPendingAction, and only while pendingReady is true; read and cleared under
     * lock.
     */
    Runnable                    pendingRunnable;
    /**
     * Run and cleared under lock, either by runPendingWork or by message 3.
     */
    Runnable                    pendingTask;
    boolean                     pendingReady;
    /**
     * Starts true so no foreground frame runs until startFrames or resumeFrames; the tick in
     * message 1 repeats only while this is true.
     */
    boolean                     paused               = true;
    boolean                     initialized          = false;
    /**
     * Ensures the orientation unlock and plugin start are posted at most once per scheduler.
     */
    private boolean             screenChangeRequested = false;
    /**
     * Result of the last Natives.prepareFrame; doFrame resets it to false.
     */
    boolean                     frameDone;
    /**
     * Start time of the current foreground frame, used to shorten the next delay by the time the
     * frame took.
     */
    long                        lastFrameMillis;

    /**
     * Guards the pendingTask, pendingRunnable and pendingReady checks across the threads that run
     * them.
     */
    Object                      lock                 = new Object();

    private FrameScheduler(AppService a)
    {
        service   = a;
        locationTracker = new LocationTracker(service);
        handler   = new Handler(Looper.getMainLooper(), new FrameMessageHandler(this));
    }

    /**
     * Returns -2 when nativeResult is -2 and 0 otherwise, so runFrame shuts down only in the
     * restart case.
     */
    private int runPendingWork(int nativeResult)
    {
        int result = nativeResult;

        // The first call that sees Natives.initialized true stores the version code under a fixed
        // key; the flag keeps this to one write.
        if (!initialized && Natives.initialized())
        {
            SharedPreferences prefs = service.getSharedPreferences(App.class.getName(), Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("hr.zalritro.dp.common.app_initialized", App.getVersionCode(service));
                // commit writes the preference synchronously, before initialized is set.
                edit.commit();
            }

            initialized = true;
        }

        if (!screenChangeRequested && Natives.allowScreenChange())
        {
            screenChangeRequested = true;
            App       app      = App.getInstance();

            if (app != null) {
                // UnlockOrientationTask also starts the plugin services, so both follow the first
                // report of allowScreenChange.
                app.runOnUiThread(new UnlockOrientationTask(this, app));
            }
        }

        if (nativeResult == -2)
        {
            // Schedule a restart of the main activity in one second.
            AlarmManager am  = (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
            Intent       it  = new Intent(service, App.class);
            it.setAction(Intent.ACTION_MAIN);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(service, 0, it, 0);
            // RTC is wall-clock time, so the restart fires about one second from now.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pi);
        }
        else
        {
            if (initialized)
            {
                // Only the head is handled per call, so a backlog of three requests takes three
                // frames.
                ResponsePayload request = pendingRequests.peek();

                if (request != null)
                {
                    Natives.processRequest(request.body, request.extra, 0);
                    pendingRequests.remove();
                }

                // External API requests wait for a foreground frame, so App is in front.
                if (!paused)
                    RequestQueue.getInstance().processNext();
            }

            synchronized (lock)
            {
                if (pendingTask != null)
                {
                    pendingTask.run();
                    pendingTask = null;
                }

                // Every path except the restart reports 0, whatever nativeResult was.
                result = 0;
            }
        }

        return result;
    }

    /**
     * Replaces any earlier instance. It must run before a GameSurfaceView is built, because the
     * view copies getInstance() into a final field.
     */
    public static FrameScheduler createInstance(AppService app)
    {
        instance = new FrameScheduler(app);
        return instance;
    }

    /**
     * Requests wait until initialization and are then fed one per frame.
     */
    public static void enqueueRequest(ResponsePayload request)
    {
        pendingRequests.add(request);
    }

    // Runs one foreground frame unless the scheduler is paused.
    static void runFrame(FrameScheduler scheduler, FrameCallback cb)
    {
        if (!scheduler.paused)
        {
            scheduler.lastFrameMillis = System.currentTimeMillis();

            if (!cb.prepareFrame())
            {
                // If the callback isn't ready (GameSurfaceView with zero size or a busy lock), the
                // frame retries in 16 ms without touching native input.
                scheduler.scheduleFrame(cb, 16);
            }
            else
            {
                scheduler.locationTracker.publishLocation();

                int nativeResult = Natives.processInputs();

                // A negative result shuts down (-2 after arming a restart); 3 only finishes the
                // activity.
                if (nativeResult < 0 && nativeResult != -2)
                {
                    scheduler.shutdown();
                }
                else if (nativeResult == 3)
                {
                    App.getInstance().finish();
                }
                else if (scheduler.runPendingWork(nativeResult) < 0)
                {
                    scheduler.shutdown();
                }
                else if (!cb.scheduleRender())
                {
                    long elapsed = System.currentTimeMillis() - scheduler.lastFrameMillis;
                    // Example: a 10 ms frame reschedules after 6 ms; a 20 ms frame gives -4, which
                    // scheduleFrame sends at once.
                    scheduler.scheduleFrame(cb, 16 - elapsed);
                }
            }
        }
    }

    public static FrameScheduler getInstance()
    {
        return instance;
    }

    /**
     * Stops remote GPS, finishes the activity, then shuts the service down; it expects
     * App.getInstance() to return the running activity.
     */
    final void shutdown()
    {
        locationTracker.stopRemoteGps();
        App.getInstance().finish();
        service.shutdown();
    }

    /**
     * If pendingReady is false or nothing is set, the runnable stays for a later call.
     */
    final void runPendingAction()
    {
        synchronized (lock)
        {
            if (pendingReady && (pendingRunnable != null))
            {
                pendingRunnable.run();
                pendingRunnable = null;
            }
        }
    }

    /**
     * A null object removes every queued foreground frame message, whatever callback it carries.
     */
    public final void cancelFrame()
    {
        handler.removeMessages(4, null);
    }

    /**
     * The pending action runs before painting on the calling thread, which is the GL thread when
     * GameRenderer calls this.
     */
    public final void paintFrame(long screenId, Object context)
    {
        runPendingAction();
        Natives.paintFrame(screenId, context);
    }

    /**
     * Clears all queued frame and tick messages and leaves foreground-service state. It then
     * restarts location and native foreground mode and queues an immediate frame.
     */
    public final void startFrames(FrameCallback callback)
    {
        handler.removeMessages(4, null);
        handler.removeMessages(1);
        handler.removeMessages(2);
        service.stopForeground(true);
        backgrounded = true;

        locationTracker.requestStart();

        paused = false;
        Natives.background(false);
        scheduleFrame(callback, 0);
    }

    /**
     * Removing earlier 4 messages keeps one foreground frame pending; a delay of 0 or below sends
     * at once.
     */
    public final void scheduleFrame(FrameCallback callback, long delay)
    {
        handler.removeMessages(4, null);
        Message msg = handler.obtainMessage(4, callback);

        if (delay > 0)
            handler.sendMessageDelayed(msg, delay);
        else
            handler.sendMessage(msg);
    }

    /**
     * When native code prepares nothing, the pending action runs here rather than waiting for a
     * paint.
     */
    public final boolean tryPrepareFrame(long screenId)
    {
        frameDone = Natives.prepareFrame(screenId);

        if (!frameDone)
            runPendingAction();

        return frameDone;
    }

    public final void resumeFrames(FrameCallback callback)
    {
        // Calling background(true) first probes native state; -1 shuts down before any frame
        // restarts.
        if (Natives.background(true) == -1)
        {
            shutdown();
        }
        else
        {
            // From here it restarts frames like startFrames, but leaves the foreground
            // notification and location start alone.
            handler.removeMessages(4);
            handler.removeMessages(1);
            handler.removeMessages(2);
            paused       = false;
            backgrounded = true;
            Natives.background(false);
            scheduleFrame(callback, 0);
        }
    }

    /**
     * Runs one background step and returns false only when native code reports idle (negative) and
     * nothing is pendingReady; that case also clears backgrounded.
     */
    public final boolean doFrame()
    {
        boolean result = false;

        if (backgrounded)
            locationTracker.publishLocation();

        frameDone = false;
        // Passing 1 keeps the restart branch of runPendingWork out of background frames.
        runPendingWork(1);
        boolean idle = Natives.backgroundFrame() < 0;

        if (!idle || pendingReady)
            result = true;
        else
            backgrounded = false;

        return result;
    }

    /**
     * Stops foreground frames and pauses, then acts on native background mode. -1 shuts down; 1
     * shows the notification and stops location unless a pending action is ready; any other result
     * only shows the notification. Both non-failing cases start the one-second tick.
     */
    public final void enterBackground()
    {
        handler.removeMessages(4, null);
        paused = true;

        switch (Natives.background(true))
        {
        case -1:
            shutdown();
            break;
        case 1:
            service.showForegroundNotification();

            if (!pendingReady)
            {
                locationTracker.requestStop();
                backgrounded = false;
            }

            handler.sendEmptyMessage(1);
            break;
        default:
            service.showForegroundNotification();
            handler.sendEmptyMessage(1);
            break;
        }
    }

    public final boolean isPaused() { return paused; }
}
