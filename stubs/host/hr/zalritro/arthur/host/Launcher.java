package hr.zalritro.arthur.host;

import android.content.Intent;
import android.net.Uri;

import hr.zalritro.arthur.common.App;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, doing the Android host's part and no more: it launches App
 * with the launcher intent (or a VIEW intent with the URI given as -Duri=...), starts the
 * AppService that App asked for, lets the unpack task and the main looper run, gives the render
 * view its surface so that frames run for a moment, and prints the calls the engine stand-in
 * received (a call seen twice already is only counted). Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        String uri = System.getProperty("uri", "");
        Intent intent = uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        App app = Host.start(intent).get();
        Host.showSurface(app);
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
