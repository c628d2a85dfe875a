/*
 * Holds two integer string resource ids as constants.
 */
package hr.zalritro.arthur.common;

public final class MessageResIds
{
    public static final int firstMessage = 2131099650;
    public static final int secondMessage = 2131099652;

    public MessageResIds()
    {
    }
}
