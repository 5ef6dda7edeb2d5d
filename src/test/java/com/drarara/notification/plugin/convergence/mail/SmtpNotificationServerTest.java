/*
 * Tests SmtpNotificationServer directly against GreenMail's SMTP server on port 3025. It covers
 * recipient parsing, headers, basic and OAuth logins, the From of messages the caller builds, and
 * the properties of the Session the server makes. server() builds the setup map the platform would
 * pass and calls setUp before returning. sendTo sends a message with only PARAM_TO and the body
 * "body". Each assertion on delivery counts GreenMail's received messages, one per delivered
 * recipient.
 */
package com.drarara.notification.plugin.convergence.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.notifications.host.TokenEndpoint;
import com.drarara.notifications.message.NotificationMessage;
import com.drarara.notifications.message.Role;
import com.drarara.notifications.message.Roles;
import com.drarara.notifications.server.NotificationServerSetupInfo;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class SmtpNotificationServerTest
{
    static final String FROM = "from@localhost";

    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    /** A server set up, as the platform does, with From and GreenMail's port and the given pairs. */
    static SmtpNotificationServer server(final Object... pairs)
    {
        // The port is a Long, the type NotificationHost gives PARAM_SMTP_PORT; the map is a
        // HashMap because Map.of is immutable and the pairs are put into it afterwards.
        final Map<String, Object> values = new HashMap<>(Map.of("PARAM_FROM", FROM, "PARAM_SMTP_PORT", 3025L));
        // Pairs alternate key and value, and a later key replaces an earlier one, defaults
        // included: sessionRules passes PARAM_SMTP_PORT 465L, which replaces 3025.
        for (int i = 0; i < pairs.length; i += 2)
        {
            values.put((String) pairs[i], pairs[i + 1]);
        }
        final SmtpNotificationServer server = new SmtpNotificationServer();
        server.setUp(new NotificationServerSetupInfo(values));
        return server;
    }

    static void sendTo(final SmtpNotificationServer server, final String to)
    {
        server.send(new NotificationMessage(Map.of("PARAM_TO", to), "body"));
    }

    @Test
    void sendsToEveryValidRecipient() throws Exception
    {
        final SmtpNotificationServer server = server("PARAM_REPLY_TO", "reply@localhost");
        // The fields mix separators (comma and semicolon in To, a space in Cc), add one malformed
        // Cc address and give Bcc as Roles instead of a string.
        server.send(new NotificationMessage(Map.of(
            "PARAM_TO", "a@localhost, b@localhost;c@localhost",
            "PARAM_CC", "d@localhost bad@address@localhost",
            "PARAM_BCC", new Roles(new Role("e@localhost"), new Role("f@localhost")),
            "PARAM_SUBJECT", "Alert"), "Disk full"));

        final MimeMessage[] received = greenMail.getReceivedMessages();
        // Six deliveries: a, b and c from To, d from Cc with bad@address@localhost dropped, and e
        // and f from the two Bcc roles.
        assertEquals(6, received.length);
        final MimeMessage message = received[0];
        assertEquals("Alert", message.getSubject());
        assertEquals("reply@localhost", message.getReplyTo()[0].toString());
        assertEquals(FROM, message.getFrom()[0].toString());
        // Only text/plain with some charset is required; the pattern allows an optional space
        // after the semicolon and optional quotes around the value.
        assertTrue(message.getContentType().matches("text/plain; ?charset=\"?.+\"?"), message.getContentType());
        assertEquals("Disk full", GreenMailUtil.getBody(message));
        // Only d@localhost is left in the Cc header, so the malformed address was skipped and the
        // send did not fail.
        assertEquals(1, message.getRecipients(Message.RecipientType.CC).length);
    }

    @Test
    void noRecipientFailsBeforeSending()
    {
        final SmtpNotificationServer server = server();
        // An empty value map gives no recipient at all; the send must throw before anything
        // reaches GreenMail.
        assertThrows(RuntimeException.class, () -> server.send(new NotificationMessage(Map.of(), "body")));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void basicLogin()
    {
        // Two logins with password secret: bob, and the From address as login name for the send
        // that sets no mail.smtp.user.
        greenMail.setUser("bob", "secret");
        greenMail.setUser(FROM, FROM, "secret");
        sendTo(server("auth", "Basic", "mail.smtp.user", "bob", "password", "secret"), "a@localhost");
        // with no mail.smtp.user the From address is the login
        sendTo(server("auth", "Basic", "password", "secret"), "a@localhost");
        assertEquals(2, greenMail.getReceivedMessages().length);

        assertThrows(RuntimeException.class,
            () -> sendTo(server("auth", "Basic", "mail.smtp.user", "bob", "password", "wrong"), "a@localhost"));
        // mail.smtp.auth "true" with no auth value selects basic login, so a wrong password fails
        assertThrows(RuntimeException.class,
            () -> sendTo(server("mail.smtp.auth", "true", "password", "wrong"), "a@localhost"));
        // Neither failed login delivers anything, so the count stays at the 2 from the successful
        // sends.
        assertEquals(2, greenMail.getReceivedMessages().length);
    }

    @Test
    void oauthLogin() throws Exception
    {
        // Port 0 picks a free port; the endpoint grants token-1 only to client and secret with the
        // client_credentials grant, and answers 401 to anything else.
        final HttpServer endpoint = TokenEndpoint.start(0, "client", "secret", "token-1");
        try
        {
            // GreenMail checks token-1 as FROM's password, so the send passes only if the server
            // got that token from the endpoint and logged in with it.
            greenMail.setUser(FROM, FROM, "token-1");
            final String url = "http://localhost:" + endpoint.getAddress().getPort() + "/token";
            sendTo(server("auth", "OAuth", "mail.smtp.user", FROM, "token_url", url, "client_id", "client",
                "client_secret", "secret", "scopes", "mail"), "a@localhost");
            assertEquals(1, greenMail.getReceivedMessages().length);

            // A wrong client secret gets a 401 from the endpoint, so the send throws.
            assertThrows(RuntimeException.class, () -> sendTo(server("auth", "OAuth", "mail.smtp.user", FROM,
                "token_url", url, "client_id", "client", "client_secret", "wrong"), "a@localhost"));
            // A login user other than the From address makes server() itself throw during setUp,
            // before any send.
            assertThrows(IllegalStateException.class, () -> server("auth", "OAuth", "mail.smtp.user", "other@localhost",
                "token_url", url, "client_id", "client", "client_secret", "secret"));
        } finally
        {
            // stop(0) shuts the endpoint down at once, also after a failed assertion.
            endpoint.stop(0);
        }
    }

    @Test
    void callerBuiltMessageGetsTheConfiguredFrom() throws Exception
    {
        final SmtpNotificationServer server = server();
        // The message is built on the server's own Session and given other@localhost as its From.
        final MimeMessage message = new MimeMessage(server.getSession());
        message.setFrom(new InternetAddress("other@localhost"));
        message.setRecipients(Message.RecipientType.TO, "a@localhost");
        message.setText("hello");
        server.send(message);

        // send(Message) delivers it with the configured From in place of the caller's.
        assertEquals(FROM, greenMail.getReceivedMessages()[0].getFrom()[0].toString());
    }

    @Test
    void sessionRules()
    {
        // SSL with port 465 gives the Session an SSL socket factory and sets the factory port to
        // the string "465".
        Session session = server("PARAM_USE_SSL", true, "PARAM_SMTP_PORT", 465L).getSession();
        assertEquals("javax.net.ssl.SSLSocketFactory", session.getProperty("mail.smtp.socketFactory.class"));
        assertEquals("465", session.getProperty("mail.smtp.socketFactory.port"));

        final Properties supplied = new Properties();
        supplied.setProperty("mail.transport.protocol", "smtps");
        supplied.setProperty("mail.smtps.timeout", "5");
        // With the protocol switched to smtps, the supplied mail.smtps.timeout of 5 is kept, a
        // connection timeout of 30000 appears under the smtps prefix, and no mail.smtp.timeout is
        // set.
        session = server("PARAM_SUP_PROPERTIES", supplied).getSession();
        assertEquals("5", session.getProperty("mail.smtps.timeout"));
        assertEquals("30000", session.getProperty("mail.smtps.connectiontimeout"));
        assertEquals(null, session.getProperty("mail.smtp.timeout"));

        // The lower-case value "oauth" is refused with IllegalArgumentException, while "OAuth" and
        // "Basic" above are accepted.
        assertThrows(IllegalArgumentException.class, () -> server("auth", "oauth"));
    }
}
