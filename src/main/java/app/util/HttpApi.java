/*
 * Sends HTTP requests to the app's servers and keeps the login session across them. Each public
 * request method builds a URL from AppConfig, opens a connection and hands it to sendRequest.
 * sendRequest sets timeouts, the user agent and stored cookies, writes any body, reads a 2xx reply
 * as text, and captures a session cookie from the reply headers. When a connection fails under the
 * "ru" configuration while the network is up, sendRequest steps AppConfig.serverType and
 * prefixMode through a fallback sequence and throws RetryException so the caller can try again;
 * only postFields retries on its own. The session cookie is held in static fields, in the cookie
 * manager and in shared preferences under "l_cookie", all shared across the process.
 */
package app.util;

import app.achievements.AppConfig;
import app.achievements.DalvalioApp;
import api.ApiException;
import api.RetryException;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HttpApi {

    /**
     * Both are read once when the class loads, so later changes to AppConfig.sslEnabled or
     * AppConfig.password are not seen here.
     */
    private static final boolean useHttps = AppConfig.sslEnabled;
    private static final String sessionCookieName = AppConfig.password;

    /**
     * The last list of Set-Cookie headers that led to a session capture, or a single header given
     * through setCookie; findSessionCookie scans it.
     */
    public static List<String> cookieHeaders;

    /**
     * Created lazily by sendRequest and dropped by clearSession; its store supplies the Cookie
     * header for every request and every host probe.
     */
    static CookieManager cookieManager = null;
    /**
     * In-memory copy of the session cookie header that is also saved under "l_cookie", so an
     * unchanged cookie is not written to preferences again.
     */
    private static String cachedCookie = null;

    /**
     * GET against AppConfig.getHost(). A RetryException from sendRequest becomes ApiException
     * here, so this path never retries. A non-2xx reply returns null.
     */
    public static String getFromPath(String path) throws ApiException {
        try {
            String url = buildApiUrl(path);
            return sendRequest(openConnection2(new URL(url)), "");
        } catch (IOException e) {
            throw new ApiException();
        } catch (RetryException e) {
            throw new ApiException();
        }
    }

    /**
     * Same as getFromPath, except that the URL uses AppConfig.getDomain() instead of the API host.
     */
    public static String get2(String path) throws ApiException {
        try {
            String url = buildUrl(path);
            return sendRequest(openConnection2(new URL(url)), "");
        } catch (IOException e) {
            throw new ApiException();
        } catch (RetryException e) {
            throw new ApiException();
        }
    }

    /**
     * POSTs data URL-encoded under the single form field json, or an empty body when data is null,
     * in which case nothing is written. Unlike the GET methods, this one passes RetryException to
     * the caller, which decides whether to retry.
     */
    public static String postForm(String path, String data) throws ApiException, RetryException {
        try {
            URL url = new URL(buildApiUrl(path));

            HttpURLConnection connection = openConnection2(url);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");

            // Build.VERSION.SDK is the API level as a string. Below level 8, keep-alive is
            // switched off for the whole process; from level 8 up, only this request asks the
            // server to close the connection.
            int sdkInt = Integer.parseInt(Build.VERSION.SDK);

            if (sdkInt < 8) {
                System.setProperty("http.keepAlive", "false");
            } else {
                connection.setRequestProperty("connection", "close");
            }

            String str = data != null ? String.format("json=%s", URLEncoder.encode(data, "UTF-8")) : "";

            return sendRequest(connection, str);
        } catch (IOException e) {
            throw new ApiException();
        }
    }

    /**
     * After a fixed client_id=android field, fields are read as key, value pairs. A pair is
     * skipped if either side is null or the value is empty. Example: ("a","1","b","",null,"z")
     * gives "client_id=android&a=1". With an odd number of fields, a non-null last key reads past
     * the array and throws.
     */
    public static String postFields(String path, String... fields) throws ApiException {

        String postFields = String.format("client_id=%s", "android");
        String charset = "UTF-8";

        StringBuilder outputBuilder = new StringBuilder(postFields);
        for (int i = 0; i < fields.length; i += 2) {
            String key = fields[i];
            String value = key != null ? fields[i + 1] : null;
            String keyValueStr = "";

            if ((key != null) && (value != null)) {
                if (!value.equals("")) {
                    try {
                        String encodedKey = URLEncoder.encode(key, charset);
                        String encodedValue = URLEncoder.encode(fields[i + 1], charset);
                        keyValueStr = String.format("&%s=%s", encodedKey, encodedValue);
                    } catch (UnsupportedEncodingException e) {
                        keyValueStr = "";
                    }
                }
                outputBuilder.append(keyValueStr);
            }
        }

        // Up to two attempts. A RetryException means sendRequest has already switched the host
        // settings, so the URL is rebuilt from AppConfig and the request is sent again; if both
        // attempts ask for a retry, null is returned.
        for (int i = 0; i < 2; ++i) {
            try {
                URL url = new URL(buildApiUrl(path));
                HttpURLConnection connection = openConnection2(url);

                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;charset=UTF-8");

                return sendRequest(connection, outputBuilder.toString());
            } catch (RetryException ex) {
                // retry with the updated host settings
            } catch (IOException e) {
                throw new ApiException();
            }
        }

        return null;
    }

    private static HttpURLConnection openConnection2(URL url) throws IOException {
        return ((HttpURLConnection) url.openConnection());
    }

    /**
     * Common request path: returns the body text for a 2xx status and null for any other status.
     * Connection failures are wrapped in ApiException, or turned into RetryException by the host
     * fallback below. The connection is disconnected once a status has been read.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static String sendRequest(HttpURLConnection connection, String data) throws ApiException, RetryException {

        connection.setRequestProperty("User-Agent", buildUserAgent());

        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);

        if (cookieManager == null) {
            cookieManager = new CookieManager();
        }

        if (cookieManager != null) {
            CookieStore cookies = cookieManager.getCookieStore();

            if (cookies != null) {
                if (cookies.getCookies().size() > 0) {
                    // Stored cookies are sent together as one Cookie header, joined with ";".
                    connection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
                }
            }
        }

        int responseCode;

        try {


            // An empty body writes nothing, so a GET stays a GET. A non-empty body is encoded with
            // the platform default charset and sent in fixed-length streaming mode, so its length
            // is declared up front instead of being buffered.
            if (data.length() > 0) {
                byte[] outputBytes = data.getBytes();

                connection.setFixedLengthStreamingMode(outputBytes.length);

                OutputStream os = connection.getOutputStream();
                os.write(outputBytes);
                os.close();
            }

            responseCode = connection.getResponseCode();

        } catch (SocketTimeoutException | ConnectException | UnknownHostException e) {
            // Only timeouts, refused connections and unknown hosts take part in the host fallback;
            // any other failure goes straight to ApiException.
            ConnectivityManager cm = (ConnectivityManager) DalvalioApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            // The fallback runs only with the network up and baseUrl "ru". At serverType -1,
            // chooseHost pings the probe hosts in turn; if one answers, serverType becomes 1 and
            // lastSyncId is set to the current time, and if none answers, ApiException is thrown.
            // At 1, prefixMode flips between 0 and 1 and serverType becomes 2. At 2, serverType
            // goes back to -1, prefixMode to 0, and the stored "prx" key is cleared. Each
            // successful step throws RetryException.
            if (isConnected && AppConfig.baseUrl.equals("ru")) {
                if (AppConfig.serverType == -1) {
                    if (chooseHost() >= 0) {
                        AppConfig.serverType = 1;
                        DalvalioApp.lastSyncId = new Date().getTime();
                        throw new RetryException(e);
                    } else {
                        throw new ApiException(e);
                    }
                } else if (AppConfig.serverType == 1) {
                    AppConfig.prefixMode = 1 - AppConfig.prefixMode;
                    AppConfig.serverType = 2;
                    throw new RetryException(e);
                } else if (AppConfig.serverType == 2) { // back to default
                    AppConfig.serverType = -1;
                    AppConfig.prefixMode = 0;
                    DalvalioApp.preferences.clearKey("prx");
                    throw new RetryException(e);
                } else if (AppConfig.serverType != 100) {
                    if (AppConfig.serverType >= 1 && AppConfig.serverType < 50) {
                        AppConfig.serverType = AppConfig.serverType + 1;
                    }
                }
            }

            throw new ApiException(e);
        } catch (Exception e1) {
            throw new ApiException(e1);
        }

        if (isSuccessCode(responseCode)) {
            try {
                String response = readStream(new BufferedInputStream(connection.getInputStream()));
                Map<String, List<String>> headers = connection.getHeaderFields();
                // Cookies are captured when hasCookie is true, which through findSessionCookie's
                // fallback also covers a cookie cached or stored earlier. The whole header list
                // then replaces cookieHeaders, the session id is saved through preferences, and
                // each header is parsed into the cookie store, keeping only the first cookie
                // parsed from each header.
                List<String> cookies = headers.get("set-cookie");

                if (cookies != null) {
                    if (hasCookie(cookies)) {
                        cookieHeaders = cookies;
                        String sessionCookie = getSessionId();
                        DalvalioApp.preferences.saveSession(sessionCookie);

                        if (cookieManager != null) {
                            for (String cookie : cookies) {
                                HttpCookie httpCookie = HttpCookie.parse(cookie).get(0);
                                cookieManager.getCookieStore().add(null, httpCookie);
                            }
                        }
                    }
                }

                return response;

            } catch (IOException e) {
                throw new ApiException(e);
            } finally {
                connection.disconnect();
            }
        } else {
            connection.disconnect();
            return null;
        }
    }

    /**
     * Accepts the inclusive range 200 to 299.
     */
    public static boolean isSuccessCode(int code) {
        return code >= 200 && code <= 299;
    }

    /**
     * Forgets the session everywhere: the cookie manager (the next request creates an empty one),
     * the captured headers, the cached copy and the stored preference.
     */
    public static void clearSession() {
        cookieManager = null;
        cookieHeaders = null;
        cachedCookie = null;
        clearStoredCookie();
    }

    public static void clearStoredCookie() {
        cachedCookie = null;
        SharedPreferences preferences = DalvalioApp.getContext().getSharedPreferences("dalvalio", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("l_cookie");
        editor.commit();
    }

    /**
     * Reads the whole stream as text in the platform default charset, adds a newline after every
     * line including the last, and closes the stream.
     */
    static String readStream(InputStream is) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();

        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line + "\n");
        }

        is.close();

        return builder.toString();
    }

    /**
     * Probe results for the two fallback hosts: statusA and timeA belong to index 1 (the "a."
     * host), and statusB and timeB belong to index 0 (the "b." host).
     */
    private enum ProbeStatus {UNKNOWN, SUCCESS, FAILURE}

    private static volatile ProbeStatus statusA = ProbeStatus.UNKNOWN;
    private static volatile ProbeStatus statusB = ProbeStatus.UNKNOWN;
    private static volatile long timeA = 0;
    private static volatile long timeB = 0;

    /**
     * Prefers index 1 only when host A last answered and host B did not; in every other case,
     * including both being unknown, index 0 is tried first.
     */
    private static int currentHostIndex() {
        resetStaleStatus();
        return (statusA == ProbeStatus.SUCCESS && statusB != ProbeStatus.SUCCESS) ? 1 : 0;
    }

    /**
     * A result older than 3,600,000 ms, one hour, goes back to UNKNOWN, so the host preference is
     * worked out again.
     */
    private static void resetStaleStatus() {
        long now = System.currentTimeMillis();
        if (statusA != ProbeStatus.UNKNOWN && now - timeA > 3600000) {
            statusA = ProbeStatus.UNKNOWN;
        }
        if (statusB != ProbeStatus.UNKNOWN && now - timeB > 3600000) {
            statusB = ProbeStatus.UNKNOWN;
        }
    }

    /**
     * Pings the preferred host and then the other one, stores the first that answers in
     * AppConfig.prefixMode and returns its index, or returns -1 if neither answers. It runs on the
     * thread that hit the connection failure and can take up to 5 s to connect plus 5 s to read
     * per host.
     */
    private static int chooseHost() {
        int primary = currentHostIndex();
        int fallback = 1 - primary;

        if (pingHost(primary)) {
            AppConfig.prefixMode = primary;
            return primary;
        }
        if (pingHost(fallback)) {
            AppConfig.prefixMode = fallback;
            return fallback;
        }
        return -1;
    }

    private static String hostPrefix(int index) {
        return (index == 1 ? "a." : "b.") + AppConfig.baseDomain;
    }

    /**
     * A host counts as up only for status exactly 200 with a body that contains "success"; any
     * other status or body, or any exception, records FAILURE. The probe always uses https,
     * whatever useHttps says, and sends the current cookies.
     */
    private static boolean pingHost(int index) {
        HttpURLConnection conn = null;
        try {
            String url = String.format("%s://%s/login/prx_ping", "https", hostPrefix(index));
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", buildUserAgent());

            if (cookieManager != null) {
                CookieStore cookieStore = cookieManager.getCookieStore();
                if (cookieStore != null && cookieStore.getCookies().size() > 0) {
                    conn.setRequestProperty("Cookie", TextUtils.join(";", cookieStore.getCookies()));
                }
            }

            int responseCode = conn.getResponseCode();
            String body = null;
            if (isSuccessCode(responseCode)) {
                body = readStream(new BufferedInputStream(conn.getInputStream()));
            }

            boolean ok = responseCode == 200 && body != null && body.contains("success");
            setProbeStatus(index, ok ? ProbeStatus.SUCCESS : ProbeStatus.FAILURE);
            return ok;
        } catch (Exception e) {
            setProbeStatus(index, ProbeStatus.FAILURE);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void setProbeStatus(int index, ProbeStatus status) {
        if (index == 1) {
            statusA = status;
            timeA = System.currentTimeMillis();
        } else {
            statusB = status;
            timeB = System.currentTimeMillis();
        }
    }

    /**
     * buildUrl uses getDomain and buildApiUrl uses getHost; in both, path is appended directly
     * after the host with no separator added.
     */
    private static String buildUrl(String path) {
        return useHttps
                ? String.format("%s://%s%s", "https", AppConfig.getDomain(), path)
                : String.format("http://%s%s", AppConfig.getDomain(), path);
    }

    private static String buildApiUrl(String path) {
        return useHttps
                ? String.format("%s://%s%s", "https", AppConfig.getHost(), path)
                : String.format("http://%s%s", AppConfig.getHost(), path);
    }

    private static String userAgent = null;
    /**
     * Built once per process and then cached. The "(C)" suffix is added when the installed package
     * name differs from AppConfig.path.
     */
    private static String buildUserAgent() {
        if (userAgent == null) {
            String prefix = !DalvalioApp.instance.getPackageName().equals(AppConfig.path) ? "(C)" : "";
            userAgent = String.format("dalvalio.android %s(%s) %s(API:%s)%s", DalvalioApp.versionName, DalvalioApp.buildNumber, Build.MODEL, DalvalioApp.sdkVersion, prefix);
        }

        return userAgent;
    }

    /**
     * Because findSessionCookie falls back to the cached or stored cookie, this is true whenever
     * such a cookie exists, even if the given headers contain no session cookie.
     */
    private static boolean hasCookie(List<String> cookies) {
        return findSessionCookie(cookies) != null;
    }

    public static String getCookieHeader() {
        return findSessionCookie(cookieHeaders);
    }

    /**
     * Looks for a header whose pieces at even positions, after splitting on "=", include
     * sessionCookieName, ignoring case and surrounding spaces. For example, "NAME=abc; Path=/"
     * splits into "NAME", "abc; Path" and "/", and matches at position 0. If several headers
     * match, the last one wins. A found header is cached and written to "l_cookie" when it differs
     * from the cached copy. If none is found, the cached copy is returned, or failing that the
     * stored one.
     */
    private static String findSessionCookie(List<String> cookies) {
        String result = null;

        sources:
        {
            if (cookies == null) {
                result = null;
                break sources;
            }

            for (String c : cookies) {
                String[] pairs = c.split("=");

                for (int i = 0; i < pairs.length; i += 2) {
                    String key = pairs[i].trim();
                    if (sessionCookieName.trim().equalsIgnoreCase(key)) {
                        result = c;
                        break;
                    }
                }
            }
        }

        if (result == null) {
            if (cachedCookie != null) {
                result = cachedCookie;
            } else {
                SharedPreferences preferences = DalvalioApp.getContext().getSharedPreferences("dalvalio", Context.MODE_PRIVATE);
                result = preferences.getString("l_cookie", null);
            }
        } else {
            if (!result.equals(cachedCookie)) {
                SharedPreferences preferences = DalvalioApp.getContext().getSharedPreferences("dalvalio", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("l_cookie", result);
                editor.commit();

                cachedCookie = result;
            }
        }

        return result;
    }

    /**
     * Extracts the session cookie's value from getCookieHeader(); for example "NAME=abc; Path=/"
     * yields "abc". Returns null if there is no header or if no value follows the name.
     */
    public static String getSessionId() {
        String cookie = getCookieHeader();
        if (cookie == null) {
            return null;
        }

        String[] cookieParts = cookie.split(";");

        for (String c : cookieParts) {
            String[] pairs = c.split("=");

            for (int i = 0; i < pairs.length; i += 2) {
                String key = pairs[i].trim();
                if (sessionCookieName.trim().equalsIgnoreCase(key)) {
                    if (i + 1 < pairs.length) {
                        return pairs[i + 1];
                    }
                }
            }
        }

        return null;
    }

    /**
     * Replaces the captured headers with just this one, or clears them when the cookie is null or
     * empty; the cached and stored copies are not touched.
     */
    public static void setCookie(String cookie) {
        if (cookie != null && cookie.length() > 0) {
            cookieHeaders = new ArrayList<String>();
            cookieHeaders.add(cookie);
        } else {
            cookieHeaders = null;
        }
    }
}
