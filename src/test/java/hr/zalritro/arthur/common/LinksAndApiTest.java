package hr.zalritro.arthur.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import hr.zalritro.arthur.host.Host;
import hr.zalritro.arthur.host.ShadowNatives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class LinksAndApiTest extends AppTestCase {

    @Test
    public void linkGivenAtStartReachesTheEngineOnceItIsUp() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("gm://search?q=Split")));

        // The link from the starting intent is delivered exactly once, as {link, no payload, id
        // 0}, and only after the engine reported initialized.
        assertEquals(1, calls("processRequest").size());
        assertArrayEquals(new Object[] {"gm://search?q=Split", null, 0L}, lastCall("processRequest"));
        List<String> order = firstCalls();
        assertTrue(order.indexOf("initialized") < order.indexOf("processRequest"));
    }

    @Test
    public void linksAreRewrittenOrDroppedAndHandedOnOneAFrame() {
        start();
        // Six intents arrive before any frame runs, so the following Host.run(300) has to hand
        // each kept one over in its own frame.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("arthur://route?to=Zagreb")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gm://api?gmid=1")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:45.81,15.98")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("json://")).putExtra("json", "{\"a\":1}"));
        controller.newIntent(new Intent("com.facebook.sdk.ACTION", Uri.parse("fb12://authorize?t=x")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/")));
        Host.run(300);

        List<Object[]> requests = calls("processRequest");
        assertEquals(4, requests.size());
        assertArrayEquals(new Object[] {"gm://route?to=Zagreb", null, 0L}, requests.get(0));
        assertArrayEquals(new Object[] {"gm://geo_url?", "geo:45.81,15.98", 0L}, requests.get(1));
        assertArrayEquals(new Object[] {"{\"a\":1}", "", 0L}, requests.get(2));
        assertArrayEquals(new Object[] {"fb12://authorize?t=x", null, 0L}, requests.get(3));

        // Counts processInputs calls since the last request. Every request, the first included,
        // must follow at least one, so no two requests share a frame.
        int frames = 0;
        for (ShadowNatives.Call call : ShadowNatives.calls()) {
            if (call.name.equals("processInputs")) {
                frames++;
            } else if (call.name.equals("processRequest")) {
                assertTrue(frames > 0);
                frames = 0;
            }
        }
    }

    @Test
    public void urlOpenedForResultComesBackToTheEngine() {
        start();
        // openUrl returns true and starts an activity for result whose data is the URL.
        assertTrue(Callback.instance().openUrl("https://example.com/pay", "payment"));
        ShadowActivity.IntentForResult opened = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Uri.parse("https://example.com/pay"), opened.intent.getData());

        // A cancelled result sends only the name given to openUrl.
        shadowOf(app).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        Host.run(100);
        assertArrayEquals(new Object[] {"payment", null, 0L}, lastCall("processRequest"));

        // A successful result is sent as the name, a slash and the result intent in URI form. It
        // holds the action, string extras as S. entries and string lists as JS. entries holding a
        // URL-encoded JSON array, here ["a","b"].
        Intent result = new Intent("done").putExtra("status", "ok").putExtra("note", (String) null)
                .putStringArrayListExtra("names", new ArrayList<String>(Arrays.asList("a", "b")));
        shadowOf(app).receiveResult(opened.intent, Activity.RESULT_OK, result);
        Host.run(100);
        String body = (String) lastCall("processRequest")[0];
        assertTrue(body, body.startsWith("payment/#Intent;action=done;"));
        assertTrue(body, body.contains("S.status=ok;"));
        assertTrue(body, body.endsWith("JS.names=" + Uri.encode("[\"a\",\"b\"]") + ";end"));
    }

    @Test
    public void urlsOpenedForResultApartKeepTheirOwnRequests() {
        start();
        Callback.instance().openUrl("https://example.com/first", "first");
        ShadowActivity.IntentForResult first = shadowOf(app).getNextStartedActivityForResult();
        Host.run(730);
        Callback.instance().openUrl("https://example.com/second", "second");
        ShadowActivity.IntentForResult second = shadowOf(app).getNextStartedActivityForResult();
        // Two pending openUrl calls get different request codes, so the first result is still
        // matched to its own name "first" after the second was opened.
        assertNotEquals(first.requestCode, second.requestCode);

        shadowOf(app).receiveResult(first.intent, Activity.RESULT_CANCELED, null);
        Host.run(100);
        assertArrayEquals(new Object[] {"first", null, 0L}, lastCall("processRequest"));
    }

    @Test
    public void apiRequestReachesTheEngineAndItsAnswersAreBroadcast() {
        start();
        Host.startService(new Intent().setData(Uri.parse("gm://api?")).putExtra("gmid", 42L)
                .putExtra("gmaps", "{\"cmd\":\"route\"}"));
        // The request is awaited by polling until the engine has seen it. Its payload and gmid
        // become the second and third arguments.
        waitFor(() -> !calls("processRequest").isEmpty());
        assertArrayEquals(new Object[] {"gm://api?", "{\"cmd\":\"route\"}", 42L}, lastCall("processRequest"));

        // Response 0 produces no broadcast while response 42 does, so only one api_response is
        // expected. Both notifications are broadcast, the one that isn't JSON included, and the
        // second carries its id as gmid and its text as gmaps.
        Callback.instance().apiResponse(0, "{\"request_id\":0}");
        Callback.instance().apiResponse(42, "{\"ok\":true}");
        Callback.instance().apiNotification(1, "not json");
        Callback.instance().apiNotification(2, "{\"advice_type\":3}");
        waitFor(() -> broadcasts("hr.zalritro.arthur.api_notify").size() == 2);

        List<Intent> responses = broadcasts("hr.zalritro.arthur.api_response");
        assertEquals(1, responses.size());
        assertEquals(42L, responses.get(0).getLongExtra("gmid", 0));
        assertEquals("{\"ok\":true}", responses.get(0).getStringExtra("gmaps"));
        assertEquals("gm://api?", responses.get(0).getDataString());
        Intent advice = broadcasts("hr.zalritro.arthur.api_notify").get(1);
        assertEquals(2L, advice.getLongExtra("gmid", 0));
        assertEquals("{\"advice_type\":3}", advice.getStringExtra("gmaps"));
    }

    @Test
    public void apiRequestThatBringsAppForwardWaitsForAppAndTheEngine() {
        // With no activity yet, the request is held and the service starts the activity. Starting
        // it with that very intent delivers the request once.
        Host.startService(apiRequest(314));
        assertTrue(calls("processRequest").isEmpty());
        start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, calls("processRequest").size());
        assertArrayEquals(new Object[] {"gm://api?", "{\"method\":\"show_map\"}", 314L}, lastCall("processRequest"));

        // Once the activity is stopped and its surface destroyed, a new request stays held through
        // Host.run(1500). It is delivered only after the activity resumes and its surface is shown
        // again.
        controller.pause().stop();
        Host.display(app).destroy();
        Host.startService(apiRequest(315));
        Host.run(1500);
        assertEquals(1, calls("processRequest").size());
        controller.start().resume();
        Host.showSurface(app);
        assertEquals(2, calls("processRequest").size());
        assertEquals(315L, lastCall("processRequest")[2]);
    }

    /**
     * Builds a service request with a fixed show_map payload that also asks for the app to be
     * brought forward.
     */
    private static Intent apiRequest(long gmid) {
        return new Intent().setData(Uri.parse("gm://api?")).putExtra("gmid", gmid)
                .putExtra("gmaps", "{\"method\":\"show_map\"}").putExtra("bring_to_foreground", true);
    }

    /**
     * Collects the application's sent broadcasts whose action matches exactly, in send order; a
     * null action never matches.
     */
    static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }
}
