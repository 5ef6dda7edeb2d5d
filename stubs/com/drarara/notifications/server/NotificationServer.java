// Stand-in for the maker's notification library: the server contract the platform drives.
package com.drarara.notifications.server;

import com.drarara.notifications.message.NotificationMessage;

public interface NotificationServer
{
    void setUp(NotificationServerSetupInfo infos);

    void send(NotificationMessage message);

    void ping(String name, String recipients) throws PingFailedException;

    void tearDown();
}
