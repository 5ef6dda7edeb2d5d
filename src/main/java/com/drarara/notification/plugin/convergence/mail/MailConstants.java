/*
 * Property keys, plus one value, for configuring Jakarta Mail sessions. SmtpNotificationServer
 * writes them into session properties, and the base server reads the SMTP user back when it logs
 * in.
 */
package com.drarara.notification.plugin.convergence.mail;

public interface MailConstants
{
    String MAIL_SMTP = "mail.smtp"; //$NON-NLS-1$
    String MAIL_PROTOCOL = "mail.transport.protocol"; //$NON-NLS-1$

    String MAIL_SMTP_AUTH = "mail.smtp.auth"; //$NON-NLS-1$
    String MAIL_SMTP_AUTH_MECHANISMS = "mail.smtp.auth.mechanisms"; //$NON-NLS-1$
    String MAIL_SMTP_USER = "mail.smtp.user"; //$NON-NLS-1$
    String MAIL_SMTP_TLS = "mail.smtp.starttls.enable"; //$NON-NLS-1$
    /**
     * Goes with MAIL_SMTP_SSL_FACTORY, which is a class name used as this key's value rather than
     * a key itself.
     */
    String MAIL_SMTP_SSL = "mail.smtp.socketFactory.class"; //$NON-NLS-1$
    String MAIL_SMTP_SSL_FACTORY = "javax.net.ssl.SSLSocketFactory"; //$NON-NLS-1$
    String MAIL_SMTP_SSL_PORT = "mail.smtp.socketFactory.port"; //$NON-NLS-1$
    String MAIL_SMTP_PORT = "mail.smtp.port"; //$NON-NLS-1$
    String MAIL_SMTP_HOST = "mail.smtp.host"; //$NON-NLS-1$
    String MAIL_SMTP_CONNECTION_TIMEOUT = "mail.smtp.connectiontimeout";//$NON-NLS-1$
    String MAIL_SMTP_TIMEOUT = "mail.smtp.timeout";//$NON-NLS-1$
    String MAIL_SMTP_WRITE_TIMEOUT = "mail.smtp.writetimeout";//$NON-NLS-1$
    /**
     * The smtps keys apply when the transport protocol is smtps; SmtpNotificationServer chooses
     * which timeout set to default from that protocol.
     */
    String MAIL_SMTPS = "mail.smtps";//$NON-NLS-1$
    String MAIL_SMTPS_CONNECTION_TIMEOUT = "mail.smtps.connectiontimeout";//$NON-NLS-1$
    String MAIL_SMTPS_TIMEOUT = "mail.smtps.timeout";//$NON-NLS-1$
    String MAIL_SMTPS_WRITE_TIMEOUT = "mail.smtps.writetimeout";//$NON-NLS-1$
}
