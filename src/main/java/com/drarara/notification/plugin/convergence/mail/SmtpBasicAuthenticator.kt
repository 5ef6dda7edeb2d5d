package com.drarara.notification.plugin.convergence.mail

/**
 * Authenticates with a static password, used as-is.
 */
class SmtpBasicAuthenticator(private val password: String) : SmtpAuthenticator {
    /**
     * Returns the constructor value unchanged, so it never fails or varies.
     */
    override fun getPassword(): String = password
}
