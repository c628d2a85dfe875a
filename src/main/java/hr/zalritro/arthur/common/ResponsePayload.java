package hr.zalritro.arthur.common;

/**
 * A link or activity result queued for the engine's processRequest.
 */
final class ResponsePayload
{
    String body;
    String extra;
}
