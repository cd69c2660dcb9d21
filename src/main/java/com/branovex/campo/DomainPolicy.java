/*
 * Validates a user-entered server address and returns it with trailing slashes removed, or throws
 * IllegalArgumentException carrying a user-facing message. HTTPS is always accepted, while plain
 * HTTP is accepted only when the caller allows it and the host is local or private.
 */
package com.branovex.campo;

import java.net.URI;

public final class DomainPolicy {
    /** Accepts only an HTTPS domain. */
    public static String normalize(String value) {
        return normalize(value, false);
    }

    public static String normalize(String value, boolean allowLocalHttp) {
        String domain = value.trim();
        if (!domain.contains("://"))
            domain = "https://" + domain;
        // A malformed address also makes URI.create throw IllegalArgumentException, so callers
        // handle a single exception type.
        URI uri = URI.create(domain);
        if (uri.getHost() == null || uri.getUserInfo() != null ||
                uri.getQuery() != null || uri.getFragment() != null)
            throw new IllegalArgumentException("Ingrese un dominio válido, sin usuario ni parámetros.");
        String host = uri.getHost();
        boolean ipLiteral = host.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");
        boolean localNetwork = host.equals("localhost") || host.equals("10.0.2.2") ||
                (ipLiteral && host.startsWith("192.168.")) ||
                (ipLiteral && host.startsWith("10.")) ||
                host.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*") || host.equals("127.0.0.1");
        if (!("https".equals(uri.getScheme()) || allowLocalHttp &&
                "http".equals(uri.getScheme()) && localNetwork))
            throw new IllegalArgumentException("Use HTTPS. HTTP solo está disponible para pruebas en red local.");
        while (domain.endsWith("/")) domain = domain.substring(0, domain.length() - 1);
        return domain;
    }
}
