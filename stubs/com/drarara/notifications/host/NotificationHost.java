// Stands in for the notification platform that loads this plug-in: it loads a mail server by class
// name, sets it up from a properties file and drives it as the platform does. For a JEE setup it
// also plays the application server, binding a mail Session in simple-jndi's in-memory JNDI. Its
// console serves the "test" action of the platform's RAP administration console at /test.
package com.drarara.notifications.host;

import com.drarara.notifications.message.NotificationMessage;
import com.drarara.notifications.server.JavaMailNotificationServer;
import com.drarara.notifications.server.NotificationServer;
import com.drarara.notifications.server.NotificationServerSetupInfo;
import com.drarara.notifications.server.PingFailedException;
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

import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.rap.rwt.application.Application;
import org.eclipse.rap.rwt.application.ApplicationConfiguration;
import org.eclipse.rap.rwt.client.service.StartupParameters;
import org.eclipse.rap.rwt.engine.RWTServlet;
import org.eclipse.rap.rwt.engine.RWTServletContextListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class NotificationHost implements ApplicationConfiguration
{
    private static final String SUP_PREFIX = "PARAM_SUP_PROPERTIES."; //$NON-NLS-1$

    /** The server whose test action the console runs. */
    private static NotificationServer consoleServer;

    /** NotificationHost setup.properties (send message.properties | mime file.eml | console port) */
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
                } else if ("console".equals(args[1])) //$NON-NLS-1$
                {
                    final Tomcat tomcat = console(server, Integer.parseInt(args[2]));
                    Runtime.getRuntime().addShutdownHook(new Thread(server::tearDown));
                    System.out.println("Console at http://localhost:" + tomcat.getConnector().getLocalPort() + "/test?name=...&to=..."); //$NON-NLS-1$ //$NON-NLS-2$
                    tomcat.getServer().await();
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

    /** Serves the console's test action on localhost:port (0: any free port) until stopped. */
    public static Tomcat console(final NotificationServer server, final int port) throws Exception
    {
        consoleServer = server;
        final String base = Files.createTempDirectory("console").toString(); //$NON-NLS-1$
        final Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base);
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
        final var context = tomcat.addContext("", base); //$NON-NLS-1$
        context.setParentClassLoader(NotificationHost.class.getClassLoader());
        context.addParameter(ApplicationConfiguration.CONFIGURATION_PARAM, NotificationHost.class.getName());
        context.addApplicationListener(RWTServletContextListener.class.getName());
        Tomcat.addServlet(context, "rwt", new RWTServlet()); //$NON-NLS-1$
        context.addServletMappingDecoded("/test", "rwt"); //$NON-NLS-1$ //$NON-NLS-2$
        // the client's scripts, which RAP writes under the docBase
        Tomcat.addServlet(context, "default", new DefaultServlet()); //$NON-NLS-1$
        context.addServletMappingDecoded("/", "default"); //$NON-NLS-1$ //$NON-NLS-2$
        Tomcat.addDefaultMimeTypeMappings(context);
        tomcat.start();
        return tomcat;
    }

    @Override
    public void configure(final Application application)
    {
        application.addEntryPoint("/test", () -> NotificationHost::testAction, null); //$NON-NLS-1$
    }

    /** The console's "test" action: pings the server with the name and to startup parameters. */
    private static int testAction()
    {
        final StartupParameters parameters = RWT.getClient().getService(StartupParameters.class);
        final String to = parameters.getParameter("to"); //$NON-NLS-1$
        String text;
        try
        {
            consoleServer.ping(parameters.getParameter("name"), to); //$NON-NLS-1$
            text = "Test mail sent to " + to; //$NON-NLS-1$
        } catch (final PingFailedException e)
        {
            text = "Test mail failed: " + Throwables.getRootCause(e).getMessage(); //$NON-NLS-1$
        }
        final Shell shell = new Shell(new Display(), SWT.NO_TRIM);
        shell.setLayout(new FillLayout());
        new Label(shell, SWT.NONE).setText(text);
        shell.setMaximized(true);
        shell.open();
        return 0;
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
