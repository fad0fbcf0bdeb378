package com.lorvivan.roleplayerpages;

/**
 * The one setting that points the app's web addresses at another server, such as the stand-ins
 * under stubs/. The system property "roleplayerpages.server" (for example
 * "http://127.0.0.1:8089") replaces the scheme and host of a fixed address and keeps its path, so
 * "https://www.rpg-server.example/api/v2/sel_gruppo.php" becomes
 * "http://127.0.0.1:8089/api/v2/sel_gruppo.php". Unset or blank, the given address is used as it is.
 */
final class ServerAddress {
    static final String PROPERTY = "roleplayerpages.server";

    private ServerAddress() {
    }

    static String of(String url) {
        String base = System.getProperty(PROPERTY);
        int host = url == null ? -1 : url.indexOf("://");
        if (base == null || base.trim().isEmpty() || host < 0) {
            return url;
        }
        int path = url.indexOf('/', host + 3);
        return base.trim().replaceAll("/+$", "") + (path < 0 ? "/" : url.substring(path));
    }
}
