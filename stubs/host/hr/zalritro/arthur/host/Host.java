package hr.zalritro.arthur.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.AsyncTask;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppService;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Android host's part of a start, as Robolectric needs it done by hand: launch App, start the
 * AppService it asked for (or hand the start to the running one), let the unpack task finish, and
 * give the render view its surface.
 */
public final class Host {

    private static ServiceController<AppService> service;

    /** Launches App with the intent and hands on the service start it asks for, until App is up. */
    public static ActivityController<App> start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), App.class);
        ActivityController<App> app = Robolectric.buildActivity(App.class, intent).setup();
        startService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        if (renderView(app.get()) == null) {
            throw new IllegalStateException("App made no render view after the unpack task");
        }
        return app;
    }

    /**
     * Starts AppService with the intent, as the system does for startService: the running service
     * gets it as a new start command, else a new service is created. Returns once the unpack task
     * that the start command runs is done and its result is handled on the main looper.
     */
    public static ServiceController<AppService> startService(Intent intent) {
        if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
            service = Robolectric.buildService(AppService.class, intent).create();
        } else {
            service.withIntent(intent);
        }
        service.startCommand(0, 1);
        // AsyncTask's serial executor runs this marker only once the unpack task is done; its
        // onPostExecute is then on the main looper.
        FutureTask<Object> unpacked = new FutureTask<Object>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(unpacked);
        try {
            unpacked.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** The device reports the given OpenGL ES version (0x20000 for 2.0) in its configuration. */
    public static void reportGlEsVersion(int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    /** The render view App shows, or null before it made one. */
    public static SurfaceView renderView(Activity app) {
        return find(app.getWindow().getDecorView());
    }

    /** The display behind App's render view. */
    public static ShadowDisplaySurface.DisplayHolder display(Activity app) {
        ShadowDisplaySurface surface = Shadow.extract(renderView(app));
        return surface.getFakeSurfaceHolder();
    }

    /** Gives the render view its surface at the view's size and lets frames run for a moment. */
    public static void showSurface(Activity app) {
        View view = renderView(app);
        display(app).create(view.getWidth(), view.getHeight());
        run(100);
    }

    /** Lets the main looper run for the given time. */
    public static void run(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static SurfaceView find(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
