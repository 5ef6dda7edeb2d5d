// Stand-in for the maker's notification library: the administrator's settings of a server, by name.
package com.drarara.notifications.server;

import java.util.Map;

@SuppressWarnings("unchecked")
public class NotificationServerSetupInfo
{
    private final Map<String, ?> values;

    public NotificationServerSetupInfo(final Map<String, ?> values)
    {
        this.values = values;
    }

    public <T> T getPropertyValue(final String name)
    {
        return (T) values.get(name);
    }

    public <T> T getPropertyValue(final String name, final T defaultValue)
    {
        return values.containsKey(name) ? (T) values.get(name) : defaultValue;
    }

    public <T> T getMandatoryPropertyValue(final String name)
    {
        if (!values.containsKey(name))
        {
            throw new IllegalArgumentException("Missing mandatory setup property: " + name); //$NON-NLS-1$
        }
        return (T) values.get(name);
    }
}
