package hr.zalritro.arthur.common;

import java.util.LinkedList;

/**
 * External API requests waiting for the engine. The list is static, so requests added before
 * attach are kept.
 */
final class RequestQueue
{
    private static LinkedList<ExternalRequest> pending  = new LinkedList<ExternalRequest>();
    private static RequestQueue                instance = null;

    static void add(ExternalRequest request)
    {
        pending.add(request);
    }

    static RequestQueue getInstance()
    {
        return instance;
    }

    static void attach(AppService service)
    {
        instance = new RequestQueue();
    }

    final boolean hasPending()
    {
        return !pending.isEmpty();
    }

    final void processNext()
    {
        ExternalRequest request = pending.poll();

        if (request != null)
            Natives.processRequest(request.uri, request.gmaps, request.gmid);
    }
}
