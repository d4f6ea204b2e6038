// Stand-in for the host IDE's common library: only what this plug-in calls.
package com.e1c.langtool.common;

/**
 * String checks.
 */
public final class StringUtils
{
    private StringUtils()
    {
    }

    public static boolean isNotEmpty(String value)
    {
        return value != null && !value.isEmpty();
    }

    public static boolean isBlank(String value)
    {
        return value == null || value.isBlank();
    }
}
