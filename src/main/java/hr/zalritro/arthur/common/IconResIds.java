/*
 * Holds the integer resource id of the application icon as a constant.
 */
package hr.zalritro.arthur.common;

public final class IconResIds
{
    public static final int icon = 2130837504;

    public IconResIds()
    {
    }
}
