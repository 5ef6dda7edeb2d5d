// Stand-in for the maker's notification library: servers that hand out their mail Session.
package com.drarara.notifications.server;

import jakarta.mail.Message;
import jakarta.mail.Session;

public interface JavaMailNotificationServer
{
    Session getSession();

    void send(Message message);
}
