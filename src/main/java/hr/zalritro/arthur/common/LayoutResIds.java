/*
 * Holds the integer resource id of the main layout as a constant.
 */
package hr.zalritro.arthur.common;

public final class LayoutResIds
{
    public static final int layoutMain = 2130903040;

    public LayoutResIds()
    {
    }
}
