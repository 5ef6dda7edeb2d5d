// Stand-in for the maker's commons library (JNDI helpers): only the members this plug-in calls.
package com.drarara.commons.util.jndi;

import javax.naming.Context;
import javax.naming.NamingException;

public final class LookupUtil
{
    private LookupUtil()
    {
    }

    public static Object lookup(final Context context, final String name) throws NamingException
    {
        return context.lookup(name);
    }
}
