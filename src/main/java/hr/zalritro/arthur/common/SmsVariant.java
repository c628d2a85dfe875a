package hr.zalritro.arthur.common;

/**
 * Which way of sending an SMS worked last.
 */
final class SmsVariant
{
    static final int UNTRIED = 0;
    static final int SEND    = 1;
    static final int SENDTO  = 2;
}
