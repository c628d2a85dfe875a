package hr.zalritro.arthur.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import hr.zalritro.arthur.common.App;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, doing the Android host's part and no more: it launches App
 * with the launcher intent (or a VIEW intent with the URI given as -Duri=...), starts the
 * AppService that App asked for, lets the unpack task and the main looper run, gives the render
 * view its surface so that frames run for a moment, and prints the calls the engine stand-in
 * received (a call seen twice already is only counted). Run it with: mvn test -Dtest=Launcher
 *
 * With -Dgmaps=JSON it sends AppService an external client's request (gm://api?, gmid from
 * -Dgmid, bring_to_foreground from -Dforeground=true) that starts the app, or with
 * -Drunning=true reaches the app already running. With -Dgles=2 the device reports OpenGL ES 2.0,
 * so that App renders through its GL view.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        String uri = System.getProperty("uri", "");
        String gmaps = System.getProperty("gmaps");
        Intent intent = uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (Integer.getInteger("gles") != null) {
            Host.reportGlEsVersion(Integer.getInteger("gles") << 16);
        }
        App app = null;
        if (gmaps == null || Boolean.getBoolean("running")) {
            app = Host.start(intent).get();
            Host.showSurface(app);
        }
        if (gmaps != null) {
            Host.startService(new Intent().setData(Uri.parse("gm://api?"))
                    .putExtra("gmid", Long.getLong("gmid", 1))
                    .putExtra("gmaps", gmaps)
                    .putExtra("bring_to_foreground", Boolean.getBoolean("foreground")));
            if (app == null) {
                // The request started the service, and the service opened App.
                app = Host.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
                Host.showSurface(app);
            }
        }
        Host.run(1000);

        Map<String, Integer> seen = new HashMap<String, Integer>();
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (ShadowNatives.Call call : ShadowNatives.calls()) {
            if (seen.merge(call.toString(), 1, Integer::sum) <= 2) {
                System.out.println("engine <- " + call);
            }
            counts.merge(call.name, 1, Integer::sum);
        }
        System.out.println("engine calls: " + counts);
    }
}
