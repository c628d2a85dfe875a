/*
 * Translates an HTTP response into the state sequence sent to the native object identified by
 * owner.self. That sequence is HEADERS_RECEIVED with the status code, one LOADING call per chunk
 * of body read, then DONE with the status code. A null response reports DONE with status 0, a
 * response without an entity reports DONE at once, and nothing is sent when self is zero.
 */
package hr.zalritro.arthur.common;

import java.io.InputStream;

import org.apache.http.HttpResponse;

final class ResponseDispatcher implements HttpCallback.IHttpResponder {
    @Override
    public final void onResponse(final HttpCallback owner, final HttpResponse response) {
        try {
            if (owner.self != 0) {
                if (response == null) {
                    Natives.dispatchState(owner.self, HttpCallback.HTTP_STATE_DONE, null, 0);
                } else {
                    final int statusCode = response.getStatusLine().getStatusCode();
                    if (response.getEntity() == null) {
                        Natives.dispatchState(owner.self, HttpCallback.HTTP_STATE_DONE, null, statusCode);
                    } else {
                        final InputStream content = response.getEntity().getContent();
                        if (content != null) {

                            int readBytes;
                            Natives.dispatchState(owner.self, HttpCallback.HTTP_STATE_HEADERS_RECEIVED, null, statusCode);

                            // The same 4096-byte buffer is refilled on each read, so each LOADING
                            // call sees only its first readBytes bytes, and those change on the
                            // next read.
                            byte[] lBuffer = new byte[4096];
                            try {
                                while ((readBytes = content.read(lBuffer)) > 0) {
                                    Natives.dispatchState(owner.self, HttpCallback.HTTP_STATE_LOADING, lBuffer, readBytes);
                                }
                            } finally {
                                content.close();
                            }

                            Natives.dispatchState(owner.self, HttpCallback.HTTP_STATE_DONE, null, statusCode);
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions, such as an IOException from the read, leave
            // onResponse without being wrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public final void onStateChange(final HttpCallback owner, final short state) {
        if (owner.self != 0) {
            Natives.dispatchState(owner.self, state, null, 0);
        }
    }

    // rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
