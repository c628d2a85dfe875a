package hr.zalritro.arthur.common;

import android.content.Intent;

import hr.zalritro.arthur.host.Host;
import hr.zalritro.arthur.host.ShadowNatives;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test runs as a fresh process of the app would: the static state that a process keeps is
 * cleared first. start() launches the app as the host does and gives it its surface.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ActivityController<App> controller;
    protected App app;

    @Before
    public void freshProcess() {
        ShadowNatives.reset();
        ((List<?>) ReflectionHelpers.getStaticField(FrameScheduler.class, "pendingRequests")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(RequestQueue.class, "pending")).clear();
        ReflectionHelpers.setStaticField(PluginServiceController.class, "started", false);
        ReflectionHelpers.setStaticField(HeadUnitSupport.class, "headUnitDevice", false);
        ReflectionHelpers.setStaticField(Host.class, "service", null);
        ReflectionHelpers.setStaticField(App.class, "glSupport", -1);
    }

    @After
    public void endProcess() {
        Callback.destroy();
    }

    protected App start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected App start(Intent intent) {
        controller = Host.start(intent);
        app = controller.get();
        Host.showSurface(app);
        return app;
    }

    protected static List<Object[]> calls(String name) {
        return ShadowNatives.calls(name);
    }

    protected static Object[] lastCall(String name) {
        List<Object[]> calls = calls(name);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /** The names of the engine calls in the order received, without repeats. */
    protected static List<String> firstCalls() {
        List<String> names = new java.util.ArrayList<String>();
        for (ShadowNatives.Call call : ShadowNatives.calls()) {
            if (!names.contains(call.name)) {
                names.add(call.name);
            }
        }
        return names;
    }

    /** Lets the main looper run until the condition holds, for at most five seconds. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Host.run(10);
            Thread.yield();
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }
}
