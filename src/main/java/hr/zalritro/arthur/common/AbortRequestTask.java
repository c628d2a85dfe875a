/*
 * Runnable that calls abort on its HTTP request when run, so an abort can be scheduled like any
 * other task.
 */
package hr.zalritro.arthur.common;

import org.apache.http.client.methods.HttpRequestBase;

final class AbortRequestTask implements Runnable {
    final HttpCallback owner; // not null
    final HttpRequestBase request; // not null

    AbortRequestTask(final HttpCallback o, final HttpRequestBase r) {
        owner = o;
        request = r;
    }

    @Override
    public final void run() {
        request.abort();
    }
}
