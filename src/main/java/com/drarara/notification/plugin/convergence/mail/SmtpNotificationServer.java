/*
 * Builds an SMTP Session from setup values. It starts from the supplementary Properties and layers
 * host, port, authentication, TLS/SSL flags, protocol and timeouts on top. Authentication is
 * chosen once in initialize as none, basic or OAuth and kept in the authenticator field, which
 * authenticate and getPassword consult when the base class connects. Host, port and auth entries
 * overwrite supplementary values, while the protocol and timeouts are only filled in when absent.
 */
package com.drarara.notification.plugin.convergence.mail;

import com.drarara.commons.util.lang.StringUtils;
import com.drarara.notifications.server.NotificationServerSetupInfo;

import jakarta.annotation.Nullable;
import jakarta.mail.Session;

import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

public class SmtpNotificationServer extends AbstractMailNotificationServer
{
    private static final String PARAM_FROM = "PARAM_FROM"; //$NON-NLS-1$
    private static final String PARAM_PASSWORD = "password"; //$NON-NLS-1$
    private static final String PARAM_OAUTH_TOKEN_URL = "token_url"; //$NON-NLS-1$
    private static final String PARAM_OAUTH_CLIENT_ID = "client_id"; //$NON-NLS-1$
    private static final String PARAM_OAUTH_CLIENT_SECRET = "client_secret"; //$NON-NLS-1$
    private static final String PARAM_OAUTH_SCOPES = "scopes"; //$NON-NLS-1$
    private static final String PARAM_SMTP_HOST = "PARAM_SMTP_HOST"; //$NON-NLS-1$
    private static final String PARAM_SMTP_PORT = "PARAM_SMTP_PORT"; //$NON-NLS-1$
    private static final String PARAM_SUP_PROPERTIES = "PARAM_SUP_PROPERTIES"; //$NON-NLS-1$
    private static final String PARAM_AUTH_METHOD = "auth"; //$NON-NLS-1$
    private static final String PARAM_AUTH = MailConstants.MAIL_SMTP_AUTH;
    private static final String PARAM_USERNAME = MailConstants.MAIL_SMTP_USER;
    private static final String PARAM_USE_TLS = MailConstants.MAIL_SMTP_TLS;
    private static final String PARAM_USE_SSL = "PARAM_USE_SSL";//$NON-NLS-1$
    /**
     * Jakarta Mail reads its timeouts in milliseconds, so this default is 30 seconds.
     */
    private static final String DEFAULT_TIMEOUT = "30000";

    private enum AuthMethod {
        None, Basic, OAuth
    }

    /**
     * Null when no authentication is configured; reassigned on each initialize.
     */
    @Nullable
    private SmtpAuthenticator authenticator;

    @Override
    protected Session initialize(final NotificationServerSetupInfo infos)
    {
        // The supplied Properties object is modified in place and becomes the session's
        // configuration.
        Properties properties = infos.getPropertyValue(PARAM_SUP_PROPERTIES);
        if (properties == null)
        {
            properties = new Properties();
        }

        String host = infos.getPropertyValue(PARAM_SMTP_HOST);
        if (!StringUtils.hasText(host))
        {
            host = "localhost"; //$NON-NLS-1$
        }
        properties.setProperty(MailConstants.MAIL_SMTP_HOST, host);
        final Long port = infos.getPropertyValue(PARAM_SMTP_PORT);
        // Defaults to 25 when no port is given; the same string is reused below as the SSL socket
        // factory port.
        final String portstr = port == null ? "25" : port.toString(); //$NON-NLS-1$
        properties.put(MailConstants.MAIL_SMTP_PORT, portstr);


        // A non-null authenticator turns on mail.smtp.auth even if the supplementary properties
        // disabled it.
        authenticator = inferAuthenticator(infos);
        if (authenticator != null) {
            properties.setProperty(MailConstants.MAIL_SMTP_AUTH, Boolean.TRUE.toString());
            final String user = infos.getPropertyValue(PARAM_USERNAME);
            if (StringUtils.hasText(user)) {
                properties.setProperty(MailConstants.MAIL_SMTP_USER, user);
            }

            // OAuth restricts the mechanism to XOAUTH2 and rejects a setup whose from address
            // differs from the user, which also covers a missing user.
            if (authenticator instanceof SmtpOAuthAuthenticator) {
                properties.setProperty(MailConstants.MAIL_SMTP_AUTH_MECHANISMS, "XOAUTH2"); //$NON-NLS-1$

                final String from = infos.getPropertyValue(PARAM_FROM);
                if (!Objects.equals(from, user)) {
                    throw new IllegalStateException("The 'From' address (" + from + ") must match the authenticated user (" + user + ") when using OAuth. Use PARAM_REPLY_TO to set a different reply-to address.");
                }
            }
        }

        // Only a Boolean TRUE enables these flags; a string "true" or an absent value leaves them
        // off.
        final boolean tls = Boolean.TRUE.equals(infos.getPropertyValue(PARAM_USE_TLS));
        if (tls)
        {
            properties.setProperty(MailConstants.MAIL_SMTP_TLS, Boolean.TRUE.toString());
        }
        final boolean ssl = Boolean.TRUE.equals(infos.getPropertyValue(PARAM_USE_SSL));
        if (ssl)
        {
            properties.setProperty(MailConstants.MAIL_SMTP_SSL, MailConstants.MAIL_SMTP_SSL_FACTORY);
            properties.setProperty(MailConstants.MAIL_SMTP_SSL_PORT, portstr);
        }

        // The protocol defaults to smtp; an explicit smtps entry in the supplementary properties
        // switches which timeout keys get defaults.
        setPropertyIfAbsent(properties, MailConstants.MAIL_PROTOCOL, "smtp"); //$NON-NLS-1$
        if("smtps".equals(properties.getProperty(MailConstants.MAIL_PROTOCOL))) {
            setPropertyIfAbsent(properties, MailConstants.MAIL_SMTPS_CONNECTION_TIMEOUT, DEFAULT_TIMEOUT);
            setPropertyIfAbsent(properties, MailConstants.MAIL_SMTPS_TIMEOUT, DEFAULT_TIMEOUT);
            setPropertyIfAbsent(properties, MailConstants.MAIL_SMTPS_WRITE_TIMEOUT, DEFAULT_TIMEOUT);
        } else {
            setPropertyIfAbsent(properties, MailConstants.MAIL_SMTP_CONNECTION_TIMEOUT, DEFAULT_TIMEOUT);
            setPropertyIfAbsent(properties, MailConstants.MAIL_SMTP_TIMEOUT, DEFAULT_TIMEOUT);
            setPropertyIfAbsent(properties, MailConstants.MAIL_SMTP_WRITE_TIMEOUT, DEFAULT_TIMEOUT);
        }
        return Session.getInstance(properties);
    }

    /**
     * An explicit auth value must match an enum name exactly, so "basic" throws
     * IllegalArgumentException. Without it, a mail.smtp.auth value of "true" in any letter case
     * selects Basic, and anything else selects None.
     */
    private SmtpAuthenticator inferAuthenticator(final NotificationServerSetupInfo infos) {
        final AuthMethod authMethod;
        final String authMethodStr = infos.getPropertyValue(PARAM_AUTH_METHOD);
        if (authMethodStr == null) { // try to infer the authentication method based on the authentication flag.
            authMethod = "true".equalsIgnoreCase(infos.getPropertyValue(PARAM_AUTH)) ? AuthMethod.Basic : AuthMethod.None; //$NON-NLS-1$
        }
        else {
            try {
                authMethod = AuthMethod.valueOf(authMethodStr);
            } catch (final IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid authentication method: " + authMethodStr, e);
            }
        }

        return switch (authMethod) {
            case None -> null;
            case Basic -> new SmtpBasicAuthenticator(infos.getPropertyValue(PARAM_PASSWORD));
            // OAuth requires the token URL, client id and secret; scopes are split on commas and
            // trimmed, so "a, b" becomes {a, b}.
            case OAuth -> new SmtpOAuthAuthenticator(
                    infos.getMandatoryPropertyValue(PARAM_OAUTH_TOKEN_URL),
                    infos.getMandatoryPropertyValue(PARAM_OAUTH_CLIENT_ID),
                    infos.getMandatoryPropertyValue(PARAM_OAUTH_CLIENT_SECRET),
                    Arrays.stream(infos.getPropertyValue(PARAM_OAUTH_SCOPES, "").split(","))
                            .map(String::trim)
                            .collect(Collectors.toSet()));
        };
    }

    /**
     * Reached from the base class only when authenticate is true, which holds exactly when the
     * authenticator is non-null; the null check covers direct callers.
     */
    @Nullable
    @Override
    protected String getPassword() {
        Objects.requireNonNull(authenticator, "No authenticator available to retrieve the password.");
        return authenticator.getPassword();
    }

    /**
     * Lets supplementary properties win over defaults; containsKey checks only this object's own
     * entries, not chained defaults.
     */
    private void setPropertyIfAbsent(final Properties properties, final String key, final String value) {
        if(!properties.containsKey(key)) {
         properties.setProperty(key, value);
        }
    }

    /**
     * True exactly when initialize selected Basic or OAuth.
     */
    @Override
    protected boolean authenticate() {
        if(authenticator != null) {
            return true;
        }
        return false;
    }
}
