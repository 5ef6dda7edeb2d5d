/*
 * Checks that the JEE mail server sends through the mail Session the host binds in an in-memory
 * JNDI under mail/Session, with GreenMail's SMTP server as the receiver. send builds the same
 * setup each time. NotificationHost binds the Session, sets up the server and sends one message to
 * a@localhost. The test expects delivery with no password and with the right one, and a
 * RuntimeException with a wrong one.
 */
package com.drarara.notification.plugin.convergence.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.notifications.host.NotificationHost;
import com.drarara.notifications.message.NotificationMessage;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class JeeNotificationServerTest
{
    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    /** Sets the server up through the host, which binds the container's Session first. */
    static void send(final String password) throws Exception
    {
        final Properties setup = new Properties();
        setup.setProperty("server", JeeNotificationServer.class.getName());
        setup.setProperty("PARAM_JNDI_URL", "mail/Session");
        setup.setProperty("PARAM_FROM", "bob@localhost");
        // The host copies every mail.* key into the Session it binds, so 3025 points that Session
        // at GreenMail's SMTP test port.
        setup.setProperty("mail.smtp.port", "3025");
        // With null the password key is left out of the setup entirely, which is the no-login case
        // of the test below.
        if (password != null)
        {
            setup.setProperty("password", password);
        }
        NotificationHost.setUp(setup).send(new NotificationMessage(Map.of("PARAM_TO", "a@localhost"), "body"));
    }

    @Test
    void sendsThroughTheSessionLookedUpInJndi() throws Exception
    {
        // GreenMail gets a user with login bob@localhost and password secret, the credentials the
        // second and third sends are checked against.
        greenMail.setUser("bob@localhost", "bob@localhost", "secret");
        send(null);
        send("secret");
        // One message per send: each of the two successful sends has the single recipient
        // a@localhost.
        assertEquals(2, greenMail.getReceivedMessages().length);
        // a password means a login, so a wrong one fails
        assertThrows(RuntimeException.class, () -> send("wrong"));
    }
}
