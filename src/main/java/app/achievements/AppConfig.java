package app.achievements;

/**
 * Where the game server is and how the client talks to it.
 * The host and the scheme are settings: the Java system properties {@code dalvalio.host} (default "localhost:8080")
 * and {@code dalvalio.scheme} (default "http"), read when this class loads. A test or the start command points the
 * app at another server by setting the properties (or these fields) before the app starts.
 */
public class AppConfig {

    // the game server (host[:port]) and the scheme of its pages
    public static String host = System.getProperty("dalvalio.host", "localhost:8080");
    public static String scheme = System.getProperty("dalvalio.scheme", "http");
    public static boolean sslEnabled = "https".equals(scheme);
    // the scheme again, as the hint links name it
    public static String lastRequest = scheme;

    // the domain of the fallback hosts "a.<baseDomain>" / "b.<baseDomain>" (HttpApi)
    public static String baseDomain = host;
    // -1 direct, -2 direct chosen by the user, 1..50 fallback host tries, 100 fallback host chosen by the user
    public static int serverType = -1;
    // which fallback host: 1 = "a.", 0 = "b."
    public static int prefixMode = 0;

    // the client's language, sent as "api" with the login family
    public static String language = "en";
    public static String baseUrl = language;

    // RSA public key (X.509, Base64) that encrypts the login family's fields
    public static String region = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuLLyRgXatJwGQqutzWK3LZjxJzjKZi77yflYh0GeovLeElaVcvulpZT7nmedhQlvFxXh0DRfnQhI2eE6WqeSHdA1Nx7U+/QWo4gaCpIwTS50yh4jFBVICYtVMbIkxTjRtjSMb7hPs+MZZuP987JB6WrOPaHNFvf9bGBopuTsGXpZ7HRqdDvx8n+G8TMWwYxXknxZEhyP0UBQWgGx3Qz9f+IdRG1DmAnD7QShb8ctIznfx+F+LmpKbW7FtoFu/NT/G/vQ0Lmti8mFhY4dycComqPimqcDAduAuPq6oCcRUdxsssgbmHLsu+DuWm3Opi0reYD/dVu3hhq4p/RLn7MOqwIDAQAB";
    // RSA public key that checks the server's signature of the charge packages (the same key pair)
    public static String lastError = region;
    // name of the session cookie
    public static String password = "gv_session";
    // the app's own package name; any other marks the User-Agent "(C)"
    public static String path = "app.achievements";

    // debug flag: billing logs its errors, WebViews may be debugged in a debuggable build
    public static boolean isPaused = false;
    public static boolean debugMode = isPaused;
    // private messages to other gods are offered (with god level 10+)
    public static boolean isLoggedIn = true;
    // the prana log is offered beside the accumulator
    public static boolean isEnabled = true;

    // the host that API calls go to: the game server, or a fallback host while one is in use
    public static String getHost() {
        if (serverType > 0) {
            return (prefixMode == 1 ? "a." : "b.") + baseDomain;
        }
        return host;
    }

    public static String getServerHost() {
        return getHost();
    }

    public static String siteUrl() {
        return getHost();
    }

    // the game's public domain (GET requests, links to share)
    public static String getDomain() {
        return host;
    }

    // the wiki's host (with its path prefix)
    public static String getAlternateHost() {
        return getDomain() + "/wiki";
    }

    public static String wikiUrl() {
        return getAlternateHost();
    }
}
