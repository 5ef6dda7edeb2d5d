// Stands in for the OAuth 2.0 sign-in service, which cannot be had here: a token endpoint that
// grants the token it was started with to the one client it was started with, for the
// client_credentials grant, and refuses anything else with 401. It lays its JSON out with
// spaces and the token type first, as many such services do.
package com.drarara.notifications.host;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class TokenEndpoint
{
    /** TokenEndpoint port clientId clientSecret token */
    public static void main(final String[] args) throws IOException
    {
        final HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("Token endpoint at http://localhost:" + server.getAddress().getPort() + "/token"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static HttpServer start(final int port, final String clientId, final String clientSecret, final String token) throws IOException
    {
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0); //$NON-NLS-1$
        server.createContext("/", exchange -> { //$NON-NLS-1$
            final Map<String, String> form = new HashMap<>();
            // Client credentials are read only from the form body. OAuth 2.0 token endpoints must
            // also accept them as HTTP Basic credentials.
            for (final String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) //$NON-NLS-1$
            {
                final String[] nameValue = pair.split("=", 2); //$NON-NLS-1$
                form.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : ""); //$NON-NLS-1$
            }
            final boolean granted = "POST".equals(exchange.getRequestMethod()) //$NON-NLS-1$
                && clientId.equals(form.get("client_id")) && clientSecret.equals(form.get("client_secret")) //$NON-NLS-1$ //$NON-NLS-2$
                && "client_credentials".equals(form.get("grant_type")); //$NON-NLS-1$ //$NON-NLS-2$
            final byte[] body = (granted ? "{\n  \"token_type\": \"Bearer\",\n  \"access_token\": \"" + token + "\"\n}" //$NON-NLS-1$ //$NON-NLS-2$
                : "{\"error\":\"invalid_client\"}").getBytes(UTF_8); //$NON-NLS-1$
            exchange.getResponseHeaders().set("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
            exchange.sendResponseHeaders(granted ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
