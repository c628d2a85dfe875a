package hr.zalritro.arthur.common;

/**
 * Immutable path, kind and flags for one request.
 */
final class PendingRequest
{
    final String path;
    final int    kind;
    final ComparisonOp flags;

    public PendingRequest(String p, int k, ComparisonOp f)
    {
        path  = p;
        kind  = k;
        flags = f;
    }
}
