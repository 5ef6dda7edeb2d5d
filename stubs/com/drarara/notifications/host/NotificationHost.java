// Stands in for the notification platform that loads this plug-in: it loads a mail server by class
// name, sets it up from a properties file and drives it as the platform does. For a JEE setup it
// also plays the application server, binding a mail Session in simple-jndi's in-memory JNDI.
package com.drarara.notifications.host;

import com.drarara.notifications.message.NotificationMessage;
import com.drarara.notifications.server.JavaMailNotificationServer;
import com.drarara.notifications.server.NotificationServer;
import com.drarara.notifications.server.NotificationServerSetupInfo;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

public class NotificationHost
{
    private static final String SUP_PREFIX = "PARAM_SUP_PROPERTIES."; //$NON-NLS-1$

    /** NotificationHost setup.properties (send message.properties | mime file.eml) */
    public static void main(final String[] args)
    {
        try
        {
            final NotificationServer server = setUp(load(args[0]));
            try
            {
                if ("send".equals(args[1])) //$NON-NLS-1$
                {
                    final Properties message = load(args[2]);
                    final String payload = (String) message.remove("payload"); //$NON-NLS-1$
                    final Map<String, String> values = Maps.fromProperties(message);
                    server.send(new NotificationMessage(values, payload));
                    System.out.println("Sent " + values + " with payload: " + payload); //$NON-NLS-1$ //$NON-NLS-2$
                } else if ("mime".equals(args[1])) //$NON-NLS-1$
                {
                    final JavaMailNotificationServer mailServer = (JavaMailNotificationServer) server;
                    try (InputStream in = Files.newInputStream(Path.of(args[2])))
                    {
                        final MimeMessage message = new MimeMessage(mailServer.getSession(), in);
                        mailServer.send(message);
                        System.out.println("Sent '" + message.getSubject() + "' to " + Arrays.toString(message.getAllRecipients())); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else
                {
                    throw new IllegalArgumentException("Unknown command: " + args[1]); //$NON-NLS-1$
                }
            } finally
            {
                server.tearDown();
            }
        } catch (final Exception e)
        {
            System.err.println("Failed: " + Throwables.getRootCause(e)); //$NON-NLS-1$
            System.exit(1);
        }
    }

    /**
     * Loads the server named by the key "server" and sets it up with the other keys, typed as the
     * servers read them. A setup with PARAM_JNDI_URL first gets a Session of its mail.* keys bound
     * under that name.
     */
    public static NotificationServer setUp(final Properties setup) throws Exception
    {
        final Map<String, Object> values = new HashMap<>();
        final Properties supplied = new Properties();
        for (final String key : setup.stringPropertyNames())
        {
            final String value = setup.getProperty(key);
            if (key.startsWith(SUP_PREFIX))
            {
                supplied.setProperty(key.substring(SUP_PREFIX.length()), value);
            } else if ("PARAM_SMTP_PORT".equals(key)) //$NON-NLS-1$
            {
                values.put(key, Long.valueOf(value));
            } else if ("PARAM_USE_SSL".equals(key) || "mail.smtp.starttls.enable".equals(key)) //$NON-NLS-1$ //$NON-NLS-2$
            {
                values.put(key, Boolean.valueOf(value));
            } else if (!"server".equals(key)) //$NON-NLS-1$
            {
                values.put(key, value);
            }
        }
        if (!supplied.isEmpty())
        {
            values.put("PARAM_SUP_PROPERTIES", supplied); //$NON-NLS-1$
        }
        final String jndiUrl = setup.getProperty("PARAM_JNDI_URL"); //$NON-NLS-1$
        if (jndiUrl != null)
        {
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory"); //$NON-NLS-1$
            System.setProperty("org.osjava.sj.jndi.shared", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            System.setProperty("org.osjava.sj.jndi.ignoreClose", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            final Properties mail = new Properties();
            setup.stringPropertyNames().stream().filter(key -> key.startsWith("mail.")) //$NON-NLS-1$
                .forEach(key -> mail.setProperty(key, setup.getProperty(key)));
            new InitialContext().rebind(jndiUrl, Session.getInstance(mail));
        }
        final NotificationServer server = (NotificationServer) Class.forName(setup.getProperty("server")) //$NON-NLS-1$
            .getDeclaredConstructor().newInstance();
        server.setUp(new NotificationServerSetupInfo(values));
        return server;
    }

    private static Properties load(final String file) throws Exception
    {
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(file)))
        {
            properties.load(reader);
        }
        return properties;
    }
}
