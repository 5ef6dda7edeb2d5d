// Stand-in for the maker's notification library: a notification, its values by name and its payload.
package com.drarara.notifications.message;

import java.util.Map;

public class NotificationMessage
{
    private final Map<String, ?> values;
    private final String payload;

    public NotificationMessage(final Map<String, ?> values, final String payload)
    {
        this.values = values;
        this.payload = payload;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPropertyValue(final String name)
    {
        return (T) values.get(name);
    }

    public String getPayload()
    {
        return payload;
    }
}
