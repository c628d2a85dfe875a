/*
 * Handler callback that runs on the API thread and turns each posted ApiRequestData into an
 * outgoing action. Responses with a non-zero handle, and all notifications, are broadcast as
 * intents carrying the parameter string under "gmaps" and the handle under "gmid". A response with
 * handle zero goes to the JSON serializer instead, and notifications also reach the guidance
 * controller before their broadcast.
 */
package hr.zalritro.arthur.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import hr.zalritro.arthur.api.GuidanceController;
import hr.zalritro.arthur.api.JsonSerializer;
import hr.zalritro.arthur.api.UrlScheme;

final class ApiMessageHandler implements Handler.Callback
{
    final ApiDispatcher manager;

    ApiMessageHandler(ApiDispatcher manager)
    {
        this.manager = manager;
    }

    @Override
    public final boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            default:
                // Returning false lets the Handler fall back to its own handleMessage for codes it
                // does not know.
                return false;

            case 3467258: // api response
            {
                ApiRequestData data = (ApiRequestData) msg.obj;
                Context context = data.context;
                // The int handle is widened to long here, so receivers read "gmid" as a long
                // extra.
                long resultHandle = data.handle;
                String paramsString = data.params;
                // A zero handle skips the broadcast and hands the parameter string to
                // JsonSerializer instead.
                if (resultHandle != 0)
                {
                    final Intent out = new Intent("hr.zalritro.arthur.api_response");
                    out.setData(Uri.parse(UrlScheme.apiPrefix));
                    out.putExtra("gmaps", paramsString);
                    out.putExtra("gmid", resultHandle);
                    try
                    {
                        context.sendBroadcast(out);
                    }
                    catch (final ActivityNotFoundException exception)
                    {
                        // ignored
                    }
                }
                else
                {
                    JsonSerializer serial = JsonSerializer.getInstance();
                    serial.toJson(paramsString);
                }
                return true;
            }

            case 3467277: // api notification
            {
                ApiRequestData data = (ApiRequestData) msg.obj;
                Context context = data.context;
                long handle = data.handle;
                String value = data.params;
                GuidanceController mgr = GuidanceController.getInstance();
                // The controller is told before the broadcast is sent, so it sees each
                // notification first.
                mgr.dispatch(handle, value);

                final Intent out = new Intent("hr.zalritro.arthur.api_notify");
                out.setData(Uri.parse(UrlScheme.apiPrefix));
                out.putExtra("gmaps", value);
                out.putExtra("gmid", handle);
                try
                {
                    context.sendBroadcast(out);
                }
                catch (final ActivityNotFoundException exception)
                {
                    // ignored
                }

                return true;
            }
        }
    }
}
