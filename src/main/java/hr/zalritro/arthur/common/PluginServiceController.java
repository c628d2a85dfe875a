/*
 * Starts and stops this app's own plugin services with START and STOP intent actions. A static
 * flag makes calls alternate, so a repeated start or stop sends nothing. Each send looks up
 * services for the action and starts only those in the caller's package.
 */
package hr.zalritro.arthur.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

final class PluginServiceController
{
    private static boolean started = false;

    public static void start(Context context)
    {
        if (!started)
        {
            sendPluginAction(context, "hr.zalritro.arthur.plugins.START");
            // The flag is set even when the send failed, so a later start won't retry.
            started = true;
        }
    }

    private static void sendPluginAction(Context context, String action)
    {
        Intent intent = new Intent(action);

        try
        {
            List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(intent, 0);
            if (intentServices != null && intentServices.size() > 0)
            {
                for (ResolveInfo ri : intentServices)
                {
                    ServiceInfo si = ri.serviceInfo;
                    // Services from other packages that answer the same action are skipped.
                    if (si.packageName.equals(context.getPackageName()))
                    {
                        ComponentName cn = new ComponentName(si.packageName, si.name);
                        Intent cIntent = new Intent(action);
                        // An explicit component makes the intent reach exactly this service.
                        cIntent.setComponent(cn);
                        context.startService(cIntent);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public static void stop(Context context)
    {
        if (started)
        {
            // Cleared before sending, so stop goes out at most once per start.
            started = false;
            sendPluginAction(context, "hr.zalritro.arthur.plugins.STOP");
        }
    }
}
