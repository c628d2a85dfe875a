package hr.zalritro.arthur.common;

/**
 * One external API request: the api URI, the client's handle and its JSON parameters.
 */
final class ExternalRequest
{
    String uri;
    int    gmid;
    String gmaps;
}
