// Stand-in for the maker's commons library (string helpers): only the members this plug-in calls.
package com.drarara.commons.util.lang;

import java.util.Arrays;
import java.util.regex.Pattern;

public final class StringUtils
{
    private StringUtils()
    {
    }

    public static boolean hasText(final String s)
    {
        return s != null && !s.isBlank();
    }

    /** The trimmed tokens between the delimiters, empty ones dropped. */
    public static String[] split(final String s, final String delimiter)
    {
        if (!hasText(s))
        {
            return new String[0];
        }
        return Arrays.stream(s.split(Pattern.quote(delimiter)))
            .map(String::trim)
            .filter(StringUtils::hasText)
            .toArray(String[]::new);
    }
}
