/*
 * Sends notifications by email through a Jakarta Mail Session that a subclass builds in
 * initialize. setUp stores the sender and reply-to addresses and then calls initialize, so it must
 * run before send, ping or getSession. Both send overloads and ping end in sendMessage, which
 * opens a transport from the session, logs in only when the subclass's authenticate returns true,
 * and closes the transport once the message is sent. Recipients come from message properties as
 * either delimited strings or Roles. Failures while building or sending are rethrown as
 * RuntimeException, or as PingFailedException from ping.
 */
package com.drarara.notification.plugin.convergence.mail;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.drarara.commons.util.collections.SetUtil;
import com.drarara.commons.util.lang.StringUtils;
import com.drarara.notification.plugin.convergence.mail.i18n.Messages;
import com.drarara.notifications.message.NotificationMessage;
import com.drarara.notifications.message.Role;
import com.drarara.notifications.message.Roles;
import com.drarara.notifications.server.JavaMailNotificationServer;
import com.drarara.notifications.server.NotificationServer;
import com.drarara.notifications.server.NotificationServerSetupInfo;
import com.drarara.notifications.server.PingFailedException;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.eclipse.rap.rwt.RWT;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMailNotificationServer implements NotificationServer, JavaMailNotificationServer {

    private static final Logger logger = LoggerFactory.getLogger(AbstractMailNotificationServer.class);

    private static final String PARAM_FROM = "PARAM_FROM";
    private static final String PARAM_REPLY_TO = "PARAM_REPLY_TO";
    private static final String PARAM_SUBJECT = "PARAM_SUBJECT";
    private static final String PARAM_TO = "PARAM_TO";
    private static final String PARAM_CC = "PARAM_CC";
    private static final String PARAM_BCC = "PARAM_BCC";
    private static final String PARAM_CONTENT_TYPE = "PARAM_CONTENT_TYPE";
    private static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain; charset=\"{0}\"";

    private static final Pattern EMAIL_ADDRESS_SEPARATOR_PATTERN = Pattern.compile("[\\s;,]+");

    /**
     * Optional; when blank, no Reply-To header is set.
     */
    @Nullable
    private String replyTo;

    /**
     * Sender address for every outgoing message, and also the login name when the session has no
     * mail.smtp.user.
     */
    private String from;

    /**
     * Assigned from initialize during setUp and null before that.
     */
    protected Session session;

    /**
     * Subclasses build the session here and may keep credentials from infos for getPassword and
     * authenticate.
     */
    protected abstract Session initialize(final NotificationServerSetupInfo infos);

    @Override
    public void setUp(final NotificationServerSetupInfo infos)
    {
        this.from = infos.getPropertyValue(PARAM_FROM);
        this.replyTo = infos.getPropertyValue(PARAM_REPLY_TO);
        this.session = initialize(infos);
    }

    /**
     * Gathers the addresses of every role into one set, so duplicates across roles collapse; a
     * null Roles yields an immutable empty set.
     */
    private Set<String> getEmailSet(final Roles roles)
    {
        final Set<String> mails;
        if (roles != null)
        {
            mails = new HashSet<>();
            for (final Role role : roles.getRoles())
            {
                mails.addAll(role.getEmail());
            }
        } else
        {
            mails = Collections.emptySet();
        }
        return mails;
    }

    /**
     * Logs a warning and returns null for an unparsable address, so callers drop it with a null
     * filter instead of failing the whole message.
     */
    private InternetAddress toInternetAddress(final String email) {
        try {
           return new InternetAddress(email);
        } catch(final AddressException ignore) {
            logger.warn("Unable to notify [{}] (not a valid email address)", email);
        }
        return null;
    }

    /**
     * Called only from sendMessage, and only when authenticate returns true.
     */
    @Nullable
    protected abstract String getPassword();

    protected abstract boolean authenticate();

    /**
     * Any failure in getting the transport, connecting or sending is rethrown unchecked, with the
     * original exception as the cause.
     */
    private void sendMessage(final Message message)
    {
        try
        {
            final Transport transport = session.getTransport();
            if(this.authenticate()) {
                // The login name is the session's mail.smtp.user, or the from address when that
                // property is blank.
                String user = session.getProperty(MailConstants.MAIL_SMTP_USER);
                if(!StringUtils.hasText(user)) {
                    user = from;
                }
                transport.connect(user, this.getPassword());
            } else {
                transport.connect();
            }
            // The inner finally closes the transport even when sending fails, before the outer
            // catch wraps the error.
            try
            {
                transport.sendMessage(message, message.getAllRecipients());
            } finally
            {
                transport.close();
            }
        } catch (final Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a MIME message with the sender, recipients, optional reply-to and subject, then hands
     * it to sendMessage.
     */
    private void sendEmail(final String contentType, final String subject, final String message, final Set<String> mailto, final Set<String> mailcc, final Set<String> mailbcc)
    {
        // This check runs on the raw sets, before unparsable addresses are filtered out below.
        if(mailto.isEmpty() && mailcc.isEmpty() && mailbcc.isEmpty()) {
                        throw new RuntimeException("Cannot send notification when no recipients are defined.");
        }

        try
        {
            final Message javaMailMessage = new MimeMessage(this.session);
            javaMailMessage.setFrom(new InternetAddress(from));
            // Each recipient kind is converted separately; addresses rejected by toInternetAddress
            // are skipped and only logged.
            javaMailMessage.addRecipients(Message.RecipientType.TO, mailto.stream()
                .map(this::toInternetAddress)
                .filter(Objects::nonNull)
                .toArray(InternetAddress[]::new));

            javaMailMessage.addRecipients(Message.RecipientType.CC, mailcc.stream()
                .map(this::toInternetAddress)
                .filter(Objects::nonNull)
                .toArray(InternetAddress[]::new));

            javaMailMessage.addRecipients(Message.RecipientType.BCC, mailbcc.stream()
                .map(this::toInternetAddress)
                .filter(Objects::nonNull)
                .toArray(InternetAddress[]::new));
            if (StringUtils.hasText(replyTo))
            {
                javaMailMessage.setReplyTo(new InternetAddress[]
                {
                    new InternetAddress(replyTo)
                });
            }
            // A blank subject leaves the Subject header unset rather than empty.
            if (StringUtils.hasText(subject))
            {
                javaMailMessage.setSubject(subject);
            }
            javaMailMessage.setContent(message, contentType);
            sendMessage(javaMailMessage);
        } catch (final Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * TO, CC and BCC are read from each message's own properties, while the sender and reply-to
     * come from setup.
     */
    @Override
    public void send(final NotificationMessage message)
    {
        final Set<String> mailto = emailAddresses(message, PARAM_TO);
        final Set<String> mailcc = emailAddresses(message, PARAM_CC);
        final Set<String> mailbcc = emailAddresses(message, PARAM_BCC);
        final String subject = message.getPropertyValue(PARAM_SUBJECT);
        String contentType = message.getPropertyValue(PARAM_CONTENT_TYPE);
        // Without an explicit content type, plain text in the JVM's default MIME charset is used;
        // for a default charset named UTF-8 this gives text/plain; charset="UTF-8".
        if (!StringUtils.hasText(contentType))
        {
            contentType = MessageFormat.format(CONTENT_TYPE_TEXT_PLAIN, MimeUtility.getDefaultJavaCharset());
        }
        sendEmail(contentType, subject, message.getPayload(), mailto, mailcc, mailbcc);
    }

    /**
     * Sends a caller-built message unchanged except that its From is overwritten with the
     * configured sender.
     */
    @Override
    public void send(final Message message)
    {
        try
        {
            message.setFrom(new InternetAddress(this.from));
            sendMessage(message);
        } catch (final Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends a localized test email to the comma-separated recipients and turns any failure,
     * including having no recipients, into PingFailedException.
     */
    @Override
    public void ping(final String name, final String recipients) throws PingFailedException
    {
        try
        {
            // The subject and body come from the Messages bundle in the current RWT locale, and
            // the body is formatted with the server name.
            sendEmail(
                MessageFormat.format(CONTENT_TYPE_TEXT_PLAIN, MimeUtility.getDefaultJavaCharset()),
                Messages.getString("TestNotificationServerAction_Subject", RWT.getLocale()), //$NON-NLS-1$
                Messages.getString("TestNotificationServerAction_Message", RWT.getLocale(), name), //$NON-NLS-1$
                SetUtil.asSet(StringUtils.split(recipients, ",")), //$NON-NLS-1$
                Collections.emptySet(),
                Collections.emptySet());

        } catch (final Exception e)
        {
            throw new PingFailedException(e);
        }
    }

    /**
     * Nothing to release here, because a transport is opened and closed for each send.
     */
    @Override
    public void tearDown(){
    }

    @Override
    public Session getSession()
    {
        return session;
    }

    /**
     * A missing property gives an empty set, and a value of any type other than text or Roles is
     * logged and treated as empty, so the other recipient kinds can still be used.
     */
    private Set<String> emailAddresses(final NotificationMessage message, final String propertyName)
    {
        final Object o = message.getPropertyValue(propertyName);
        if(o == null) {
                        return ImmutableSet.of();
        }

        if (o instanceof CharSequence) {
            return ImmutableSet.copyOf(Splitter
                .on(EMAIL_ADDRESS_SEPARATOR_PATTERN)
                .split((CharSequence) o));
        }
        else if (o instanceof Roles) {
            return getEmailSet((Roles) o);
        }
        logger.warn("Unexpected Role {}", o);
        return ImmutableSet.of();
    }
}
