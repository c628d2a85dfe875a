/*
 * Installs itself as the JsonSerializer singleton and parses response strings into JSON. When a
 * response's request_id matches an entry in pendingCallbacks, that holder receives the object and
 * the entry is removed.
 */
package hr.zalritro.arthur.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONException;
import org.json.JSONObject;

import hr.zalritro.arthur.api.JsonHolder;
import hr.zalritro.arthur.api.JsonSerializer;

final class ResponseRouter extends JsonSerializer
{
    private ConcurrentMap<Long, JsonHolder> pendingCallbacks = new ConcurrentHashMap<Long, JsonHolder>();

    public static void install()
    {
        JsonSerializer.instance = new ResponseRouter();
    }

    @Override
    public final JSONObject toJson(Object s)
    {
        JSONObject json = null;

        try
        {
            // Malformed JSON is swallowed and null is returned.
            json = new JSONObject((String)s);

            // optLong gives 0 when request_id is missing or not a number, so such responses look
            // up key 0.
            long           requestID = json.optLong("request_id");
            JsonHolder holder = pendingCallbacks.get(requestID);

            if (holder != null)
            {
                holder.setJson(json);
                pendingCallbacks.remove(requestID);
            }
        }
        catch (JSONException e)
        {
        }

        return json;
    }
}
