/*
 * Drives the console's test action over HTTP as RAP's first browser request would. It then checks
 * both the text the action shows and the mail that reaches GreenMail. pressTest starts a console
 * on a free port around a server set up as in SmtpNotificationServerTest. It POSTs a RAP JSON
 * message carrying the name and to startup parameters, returns the response body and stops and
 * destroys Tomcat even if the request fails. One test expects a localized mail per recipient, the
 * other the failure text and no mail when the recipient list is empty.
 */
package com.drarara.notification.plugin.convergence.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.notifications.host.NotificationHost;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The test action of the console, driven as the browser's first RAP request drives it. */
class PingTest
{
    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    static String pressTest(final String to) throws Exception
    {
        // Port 0 lets Tomcat choose a free port, read back from the connector when the URL is
        // built; the server sends From from@localhost to GreenMail's port 3025.
        final Tomcat console = NotificationHost.console(SmtpNotificationServerTest.server(), 0);
        try
        {
            // requestCounter 0 and a set on rwt.client.StartupParameters are what an initial
            // client request carries; each parameter is a list of values, which testAction reads
            // with getParameter.
            final String body = "{\"head\":{\"requestCounter\":0},\"operations\":[[\"set\",\"rwt.client.StartupParameters\","
                + "{\"parameters\":{\"name\":[\"Mail server\"],\"to\":[\"" + to + "\"]}}]]}";
            final HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + console.getConnector().getLocalPort() + "/test"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
            // The reply is RAP's JSON, which includes the label text testAction set, so the tests
            // search it with contains instead of parsing it.
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        } finally
        {
            // Stopping and destroying in finally shuts the console down even when the request
            // throws, before the next test starts another one.
            console.stop();
            console.destroy();
        }
    }

    @Test
    void sendsTheLocalizedTestMail() throws Exception
    {
        // GreenMail keeps one message per delivered recipient, so the two addresses split at the
        // comma give the two messages asserted below.
        final String response = pressTest("a@localhost, b@localhost");
        assertTrue(response.contains("Test mail sent to a@localhost, b@localhost"), response);
        final MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals("Test notification", received[0].getSubject());
        // The body names the server by the name parameter sent in pressTest, Mail server.
        assertEquals("This test mail was sent by the notification server Mail server.", GreenMailUtil.getBody(received[0]));
    }

    @Test
    void noRecipientShowsTheFailure() throws Exception
    {
        // An empty to leaves no recipient, so ping fails and testAction shows the root cause's
        // message after "Test mail failed: ".
        final String response = pressTest("");
        assertTrue(response.contains("Test mail failed: Cannot send notification when no recipients are defined."), response);
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
