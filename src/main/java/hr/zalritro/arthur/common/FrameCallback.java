/*
 * The two steps FrameScheduler.runFrame calls for each frame: prepareFrame first, then
 * scheduleRender.
 */
package hr.zalritro.arthur.common;

public interface FrameCallback
{
    boolean prepareFrame();
    boolean scheduleRender();
}
