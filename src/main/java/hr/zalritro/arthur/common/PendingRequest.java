package hr.zalritro.arthur.common;

/**
 * Immutable model pattern, API level and comparison for one OpenGL blacklist entry.
 */
final class PendingRequest
{
    final String       model;
    final int          apiLevel;
    final ComparisonOp comparison;

    public PendingRequest(String p, int k, ComparisonOp f)
    {
        model      = p;
        apiLevel   = k;
        comparison = f;
    }
}
