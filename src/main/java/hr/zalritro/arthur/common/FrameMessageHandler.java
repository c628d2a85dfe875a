/*
 * Dispatches FrameScheduler's main-looper messages by their what code. 4 runs one foreground frame
 * for the FrameCallback carried in obj. 2 runs one background frame. 3 either starts location or
 * queues a tick, then runs the pending task. 1 is the background tick, which repeats about once a
 * second while paused. It reads and writes the scheduler's package-private fields directly.
 */
package hr.zalritro.arthur.common;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

final class FrameMessageHandler implements Handler.Callback
{
    final FrameScheduler scheduler;

    FrameMessageHandler(FrameScheduler s)
    {
        scheduler = s;
    }

    public final boolean handleMessage(Message msg)
    {
        boolean result = true;

        switch (msg.what)
        {
        case 4:
            {
                FrameCallback cb           = (FrameCallback)msg.obj;
                FrameScheduler.runFrame(scheduler, cb);
            }
            break;

        case 2:
            // A false doFrame means native work went idle with nothing ready, so location stops;
            // otherwise, when no native frame was prepared, the pending action runs now.
            if (!scheduler.doFrame())
                scheduler.locationTracker.requestStop();
            else if (!scheduler.frameDone)
                scheduler.runPendingAction();

            break;

        case 3:
            synchronized (scheduler.lock)
            {
                if (scheduler.pendingReady)
                    scheduler.locationTracker.requestStart();
                else
                    scheduler.handler.sendEmptyMessage(1);

                if (scheduler.pendingTask != null)
                {
                    scheduler.pendingTask.run();
                    scheduler.pendingTask = null;
                }
            }
            break;

        case 1:
            {
                long start = SystemClock.uptimeMillis();
                // Dropping queued 1 messages first keeps a single tick pending even if several
                // sends pile up.
                scheduler.handler.removeMessages(1);

                if (scheduler.paused)
                {
                    if (!scheduler.doFrame())
                        scheduler.locationTracker.requestStop();

                    long elapsed   = SystemClock.uptimeMillis() - start;
                    // Example: a doFrame taking 30 ms leaves 970, so ticks start about 1000 ms
                    // apart; a frame over 1000 ms re-sends at once.
                    long remaining = 1000 - elapsed;

                    if (remaining > 0)
                        scheduler.handler.sendEmptyMessageDelayed(1, remaining);
                    else
                        scheduler.handler.sendEmptyMessage(1);
                }
            }
            break;

        default:
            // Returning false lets the Handler's own handleMessage see unknown codes.
            result = false;
        }

        return result;
    }
}
