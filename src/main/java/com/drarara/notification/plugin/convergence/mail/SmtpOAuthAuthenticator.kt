/*
 * Obtains an OAuth 2.0 client-credentials access token for use as the SMTP password. Each call
 * POSTs the form-encoded client id, secret and scopes to the token endpoint, checks for status
 * 200, and pulls the access_token value out of the response body with a regex.
 */
package com.drarara.notification.plugin.convergence.mail

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

/**
 * Authenticates with an OAuth 2.0 `client_credentials` access token that is
 * fetched from the configured token endpoint and used in place of the SMTP
 * password.
 */
class SmtpOAuthAuthenticator(
    private val tokenUrl: String,
    private val clientId: String,
    private val clientSecret: String,
    private val scopes: Set<String>,
) : SmtpAuthenticator {

    /**
     * Each call makes a new HTTP request, because no token is cached between calls.
     */
    override fun getPassword(): String {
        val url = URI(tokenUrl).toURL()
        val con = url.openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        con.doOutput = true
        con.outputStream.use {
            // Scopes are joined with one space and then encoded, so {"a","b"} is sent as
            // scope=a+b.
            it.write("client_id=${URLEncoder.encode(clientId, "UTF-8")}&client_secret=${URLEncoder.encode(clientSecret, "UTF-8")}&grant_type=client_credentials&scope=${URLEncoder.encode(scopes.joinToString(" "), "UTF-8")}".toByteArray())
        }

        // Only exactly 200 counts as success, so any other 2xx status also throws.
        if (con.responseCode != 200) {
            con.errorStream?.close()
            throw RuntimeException("Failed to get OAuth token: ${con.responseMessage}")
        }

        val responseBody = con.inputStream.bufferedReader().use { it.readText() }
        // The capture runs from the opening quote of the access_token value to the next double
        // quote, and the first match wins.
        return Regex("\"access_token\"\\s*:\\s*\"([^\"]*)\"").find(responseBody)?.groupValues?.get(1)
            ?: throw RuntimeException("Failed to get OAuth token: no access_token in the response")
    }
}
