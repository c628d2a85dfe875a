/*
 * Funnels API responses and notifications onto one background HandlerThread. A lazily built
 * singleton wraps each call's context, handle and parameter string in an ApiRequestData and posts
 * it, and ApiMessageHandler processes the messages one at a time on that thread.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import hr.zalritro.arthur.api.UrlScheme;

public final class ApiDispatcher
{
    private static ApiDispatcher instance;

    private HandlerThread apiThread = new HandlerThread("ApiHandler");
    private Handler handler;
    private UrlScheme urlScheme = new UrlScheme(App.getScheme());

    private ApiDispatcher()
    {
        ResponseRouter.install();
        // The thread must be started before getLooper is called, because its looper exists only
        // once the thread runs.
        apiThread.start();
        handler = new Handler(apiThread.getLooper(), new ApiMessageHandler(this));
    }

    public static ApiDispatcher getInstance()
    {
        if (instance == null)
        {
            instance = new ApiDispatcher();
        }
        return instance;
    }

    public final void postResponse(Context context, int resultHandle, String paramsString)
    {
        // This what code must match the response case in ApiMessageHandler; postNotify uses the
        // notification code.
        Message msg = handler.obtainMessage(3467258);
        msg.obj = new ApiRequestData(context, resultHandle, paramsString);
        msg.sendToTarget();
    }

    public final void postNotify(Context context, int handlerId, String params)
    {
        Message msg = handler.obtainMessage(3467277);
        msg.obj = new ApiRequestData(context, handlerId, params);
        msg.sendToTarget();
    }
}
