package hr.zalritro.arthur.common;

/**
 * How a blacklist entry compares the device's API level with its own.
 */
enum ComparisonOp
{
    EQUAL, LESS, GREATER
}
