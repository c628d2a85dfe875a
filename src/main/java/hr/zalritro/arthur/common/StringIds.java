/*
 * Fixed resource ids kept as compile-time constants. The compiler copies such values into every
 * caller's code, so a changed value reaches only callers that are rebuilt. Each value must equal
 * the id the resources declare for that string.
 */
package hr.zalritro.arthur.common;

/**
 * String resource ids, pinned in res/values/public.xml; callers inline these constants.
 */
public final class StringIds
{
    public static final int SCHEME = 2130968576;
    public static final int SECONDARY_SCHEME = 2130968577;
    public static final int notificationTitle = 2130968578;
    public static final int notificationText = 2130968579;
    public static final int deviceIdOrder = 2130968580;
    public static final int gpsDisabledMessage = 2130968581;
    public static final int locationDialogTitle = 2130968582;
    public static final int positiveButton = 2130968583;
    public static final int negativeButton = 2130968584;
    public static final int progressTitle = 2130968585;
    public static final int billingKey = 2130968586;

    public StringIds()
    {
    }
}
