/*
 * Runnable that calls its owner's doSendRequest when run, so sending can be handed to any
 * executor.
 */
package hr.zalritro.arthur.common;

final class SendRequestTask implements Runnable {
    final HttpCallback owner; // not null

    SendRequestTask(final HttpCallback o) {
        owner = o;
    }

    @Override
    public final void run() {
        owner.doSendRequest();
    }
}
