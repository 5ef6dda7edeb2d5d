package com.drarara.notification.plugin.convergence.mail

/**
 * Supplies the SMTP password (or OAuth 2.0 access token) the notifier uses
 * to authenticate. Implementations choose the auth mechanism.
 */
interface SmtpAuthenticator {
    /**
     * Called whenever a password is needed; the OAuth implementation makes a network request on
     * every call.
     */
    fun getPassword(): String
}
