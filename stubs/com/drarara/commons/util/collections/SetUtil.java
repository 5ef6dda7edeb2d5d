// Stand-in for the maker's commons library (collection helpers): only the members this plug-in calls.
package com.drarara.commons.util.collections;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetUtil
{
    private SetUtil()
    {
    }

    @SafeVarargs
    public static <T> Set<T> asSet(final T... items)
    {
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
