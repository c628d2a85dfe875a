package hr.zalritro.arthur.common;

/**
 * Web overlay load states; ArthurWebView.status() reports them less one.
 */
final class LoadState
{
    static final int idle    = 1;
    static final int loading = 2;
    static final int error   = 3;
}
