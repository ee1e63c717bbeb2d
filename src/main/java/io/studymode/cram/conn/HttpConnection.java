/*
 * Sends the app's HTTP requests with a shared timeout and a device header. When an access token is
 * stored in SharedPrefs, it also adds a bearer header, and it returns response bodies as strings
 * or null. handleHttpRequest is the main entry point. It first refreshes an access token that has
 * lapsed while the refresh token is still live, then opens and writes the request through
 * getHttpURLConnection and reads it in handleServerResponse. On a 401 carrying invalid_grant it
 * refreshes once more and retries through handleSingleHttpRequest, which never refreshes. Error
 * statuses and empty successful bodies are reported by a separate GET built in notifyKibana, and
 * every outgoing URL passes through toUrl.
 */
package io.studymode.cram.conn;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import io.studymode.cram.model.AuthLoginResponse;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.App;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.util.UrlBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnection {

    /**
     * Codes accepted by handleHttpRequest and handleSingleHttpRequest; getHttpMethodName turns
     * them into verb names, and any other value makes those methods return null without sending
     * anything.
     */
    public static final int HTTP_GET = 0;
    public static final int HTTP_POST = 1;
    public static final int HTTP_PUT = 2;
    public static final int HTTP_DELETE = 3;
    /**
     * Milliseconds, applied separately as the connect timeout and the read timeout on every
     * connection built here.
     */
    public static final int TIME_OUT = 30000;

    /**
     * Builds a connection and, when name/value strings are given, already sends them as a form
     * body, so the returned connection has connected. Headers must be set before getOutputStream,
     * which is why the token header comes first. Without pairs nothing is written, and the request
     * goes out only when the caller reads the response.
     */
    public static HttpURLConnection getHttpURLConnection(String endPoint, String method, String... nameValuePair) throws IOException {
        URL url = toUrl(endPoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIME_OUT);
        connection.setReadTimeout(TIME_OUT);
        connection.setRequestProperty("X-UA-Device", "mobile");
        // An empty default means no Authorization header. The token endpoint is matched against
        // the whole URL ignoring case, so the same endpoint with a query string would still get
        // the header.
        String accessToken = SharedPrefs.getInstance().getString("cram.access.token", "");
        // the token endpoint itself is called without the bearer header
        if (StrUtils.isValid(accessToken) && !endPoint.equalsIgnoreCase("https://api.flashcards.example/oauth2/token")) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        if (nameValuePair.length > 0) {
            connection.setDoOutput(true);
            connection.setDoInput(true);
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer;
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // With an odd number of strings the last unpaired one is dropped by getPostDataString.
            writer.write(getPostDataString(nameValuePair));
            writer.flush();
            writer.close();
            os.close();
        }
        return connection;
    }

    /**
     * Exchanges the stored refresh token for new tokens and saves the parsed response, returning
     * true only when it parses and carries an access_token. It uses handleSingleHttpRequest, so a
     * refresh never triggers another refresh. A null response makes Gson return null and the field
     * access throw; that NullPointerException, or a JsonParseException, gives false and leaves
     * stored tokens unchanged.
     */
    public static boolean getNewAccessToken() {
        String endPointUrl = UrlBuilder.getRefreshTokenUrl(SharedPrefs.getInstance().getString("cram.refresh.token", ""));
        String resp = handleSingleHttpRequest(HTTP_POST, endPointUrl);
        try {
            AuthLoginResponse authResp = new GsonBuilder().create().fromJson(resp, AuthLoginResponse.class);
            if (authResp.access_token != null) {
                SharedPrefs.getInstance().setAuthLoginResponse(authResp);
                return true;
            }
        } catch (NullPointerException | JsonParseException ignored) {
        }
        return false;
    }

    /**
     * Joins pairs as key=value with & between them, URL-encoding both in UTF-8. For example ("q",
     * "a b", "page", null) gives q=a+b&page=, so an empty or null value leaves just the key and =.
     * The loop runs length/2 times, so an unpaired last element is ignored.
     */
    public static String getPostDataString(String... nameValuePair) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < nameValuePair.length / 2; i++) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(nameValuePair[i * 2], "UTF-8"));
            result.append("=");
            String param = nameValuePair[i * 2 + 1];
            if (!TextUtils.isEmpty(param))
                result.append(URLEncoder.encode(param, "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Returns the body for successful and for error statuses. It returns null on an unknown method
     * code, an I/O failure, an empty body, or a token expiry that could not be refreshed.
     */
    public static String handleHttpRequest(int httpMethod, String endPointUrl, String... nameValuePair) {
        if(isNewAccessTokenNeeded())
            getNewAccessToken();
        String resp;
        try {
            String method = getHttpMethodName(httpMethod);
            if (method != null) {
                HttpURLConnection connection = getHttpURLConnection(endPointUrl, method, nameValuePair);
                resp = handleServerResponse(connection, endPointUrl);
                // on an expired token, refresh it once and retry the request
                if (connection.getResponseCode() == 401 && isAccessTokenExpired(resp)) {
                    if (getNewAccessToken()) {
                        return handleSingleHttpRequest(httpMethod, endPointUrl, nameValuePair);
                    }
                } else {
                    return resp;
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Reads the whole body as a string. For statuses 400 to 599 it reports the status first and
     * then reads the error stream; otherwise it reads the input stream and reports only when that
     * body is empty. A valid body is logged and returned. An empty body or an IOException gives
     * null, and the report runs synchronously on the caller's thread.
     */
    public static String handleServerResponse(HttpURLConnection connection, String endPointUrl) {
        String resp;
        try {
            int respCode = connection.getResponseCode();
            AppLog.d("Status Code " + respCode);

            if (respCode >= 400 && respCode < 600) {
                notifyKibana(respCode, endPointUrl);
                resp = StrUtils.convertStreamToString(connection.getErrorStream());
                if (StrUtils.isValid(resp)) {
                    AppLog.d("Error Response: " + resp);
                    return resp;
                }
            } else {
                resp = StrUtils.convertStreamToString(connection.getInputStream());
                if (StrUtils.isValid(resp)) {
                    AppLog.d("Response: " + resp);
                    return resp;
                }
                notifyKibana(respCode, endPointUrl);
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Same request path as handleHttpRequest without the proactive refresh or the 401 retry, so
     * the refresh call and the retry itself cannot recurse.
     */
    public static String handleSingleHttpRequest(int httpMethod, String endPointUrl, String... nameValuePair) {
        try {
            String method = getHttpMethodName(httpMethod);
            if (method != null) {
                HttpURLConnection connection = getHttpURLConnection(endPointUrl, method, nameValuePair);
                return handleServerResponse(connection, endPointUrl);
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * True only when the body is a JSON object whose error field equals invalid_grant; a null or
     * unparsable body, or one without that field, gives false.
     */
    public static boolean isAccessTokenExpired(String resp) {
        try {
            return new JSONObject(resp).getString("error").equals("invalid_grant");
        } catch (NullPointerException | JSONException ignored) {
        }
        return false;
    }

    /**
     * True only when both tokens are stored, the access expiry has passed and the refresh expiry
     * has not. For example, access expiry 1000, refresh expiry 5000 and now 3000 gives true.
     * Expiry values default to 0, so with no stored refresh expiry current_time < 0 fails and no
     * proactive refresh happens.
     */
    public static boolean isNewAccessTokenNeeded(){
        String access_token = SharedPrefs.getInstance().getString("cram.access.token",  "");
        String refresh_token = SharedPrefs.getInstance().getString("cram.refresh.token",  "");
        long access_expired = SharedPrefs.getInstance().getLong("cram.access.token.expired.time",  0l);
        long refresh_expired = SharedPrefs.getInstance().getLong("cram.refresh.token.expired.time",  0l);
        long current_time = System.currentTimeMillis();
        return StrUtils.isValid(access_token) && StrUtils.isValid(refresh_token) && access_expired < current_time && current_time < refresh_expired;
    }

    /**
     * Posts a prebuilt HttpEntity with its own length and content-type headers. Unlike
     * getHttpURLConnection, it sets the bearer header even for an empty stored token, sends no
     * device header and does no refresh or retry. Any exception is logged with the URL and gives
     * null.
     */
    public static String multiPost(String endPointUrl, HttpEntity entity) {
        String accessToken = SharedPrefs.getInstance().getString("cram.access.token",  "");
        try {
            URL url = toUrl(endPointUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(TIME_OUT);
            connection.setConnectTimeout(TIME_OUT);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.addRequestProperty("Content-length", entity.getContentLength() + "");
            connection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

            OutputStream os = connection.getOutputStream();
            // The request is already connected once the output stream is obtained, so connect()
            // here changes nothing; handleServerResponse then reads the status and body.
            entity.writeTo(connection.getOutputStream());
            os.close();
            connection.connect();

            return handleServerResponse(connection, endPointUrl);
        } catch (Exception e) {
            AppLog.d("multipart post error " + e + "(" + endPointUrl + ")");
        }
        return null;
    }

    /**
     * Builds a reporting GET from the failed call: the API host prefix and any query string are
     * removed from its URL. For example, a 404 from /v1/sets?page=2 becomes
     * site=crm&os=Android&app_version=<version code>&endpoint=/v1/sets&statuscode=404. URLs on
     * other hosts keep their scheme and host in the endpoint value.
     */
    public static void notifyKibana(int statusCode, String endPointUrl){
        String url = "http://www.pixel.example/crm/pixel.gif?";
        String endPoint = endPointUrl.replace("https://api.flashcards.example","");
        int queryStart = endPoint.indexOf('?');
        if (queryStart >= 0)
            endPoint = endPoint.substring(0, queryStart);
        String endPointVar = "endpoint=" + endPoint;
        String codeVar = "statuscode=" + statusCode;
        String clientOs = "os=Android";
        String appVersion = "app_version=" + App.getInstance().getAppVersionCode();
        String siteId = "site=crm";
        String getParam = siteId + "&" + clientOs + "&" +  appVersion + "&" + endPointVar + "&" + codeVar;
        String finalUrl = url + getParam;
        HttpURLConnection connection;
        try {
            connection = simpleGetRequest(finalUrl);
            try {
                // Reading the status is what sends the request, and the connection is disconnected
                // afterwards in every case. An IOException is printed and does not reach the
                // caller.
                connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only configures a GET; nothing is sent until the caller reads from the returned connection.
     */
    public static HttpURLConnection simpleGetRequest(String endPoint) throws IOException {
        URL url = toUrl(endPoint);
        HttpURLConnection connection = (HttpURLConnection) url
                .openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIME_OUT);
        connection.setReadTimeout(TIME_OUT);

        return connection;
    }

    /**
     * With the system property cram.api.url set (the stub server's address), the app's API, web and
     * telemetry hosts are sent there instead, keeping path and query. Unset, the URL stands.
     */
    private static URL toUrl(String endPoint) throws IOException {
        // Only URLs beginning with http or https and one of the listed hosts are rewritten; any
        // other URL passes through unchanged.
        String api = System.getProperty("cram.api.url");
        return new URL(api == null ? endPoint : endPoint.replaceFirst(
                "^https?://(api\\.(studydeck|flashcards|cardservice|flashdeck)|www\\.(studydeck|pixel))\\.example", api));
    }

    /**
     * Unknown codes return null, which both request methods treat as returning null without
     * opening a connection.
     */
    public static String getHttpMethodName(int httpMethod) {
        switch (httpMethod) {
            case HttpConnection.HTTP_POST:
                return "POST";
            case HttpConnection.HTTP_GET:
                return "GET";
            case HttpConnection.HTTP_PUT:
                return "PUT";
            case HttpConnection.HTTP_DELETE:
                return "DELETE";
        }
        return null;
    }
}
