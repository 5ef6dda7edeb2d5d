// Stand-in for the maker's notification library: a failed test notification.
package com.drarara.notifications.server;

public class PingFailedException extends Exception
{
    public PingFailedException(final Throwable cause)
    {
        super(cause);
    }
}
