/*
 * Builds and runs HTTPS GET requests. The constructor takes a base URL and a parameter map, and
 * addHeader collects headers and can be chained. get appends the URL-encoded query, opens the
 * connection with the headers and ten-second timeouts, and reads the whole body as UTF-8. It
 * returns the body with the status code. The finally block closes the stream and disconnects even
 * when reading fails.
 */
package app.http2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import logging.Logger;

public class HttpRequest {

    private final String url;
    /**
     * Keys and values are cast to String when used, so both must be Strings.
     */
    private final Map params;
    private final Map headers;

    public HttpRequest(String url, Map params) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap();
    }

    private String buildQuery(Map params) throws UnsupportedEncodingException {
        StringBuilder buf = new StringBuilder();
        Iterator it = params.entrySet().iterator();
        // the first pair is written without a leading separator
        for (; it.hasNext();) {
            Map.Entry pair = (Map.Entry) it.next();

            buf.append((String) pair.getKey());
            buf.append("=");
            // Only values are URL-encoded; a null value gives key= with nothing after it.
            buf.append(pair.getValue() != null ? URLEncoder.encode((String) pair.getValue(), "UTF-8") : "");
            break;
        }
        for (; it.hasNext();) {
            Map.Entry pair = (Map.Entry) it.next();
            buf.append("&");
            buf.append((String) pair.getKey());
            buf.append("=");
            buf.append(pair.getValue() != null ? URLEncoder.encode((String) pair.getValue(), "UTF-8") : "");
        }

        return buf.toString();
    }

    /**
     * For example, q=a b on a URL with no '?' gives url?q=a+b, and on url?z=1 it gives
     * url?z=1&q=a+b. An empty map leaves the URL as it is.
     */
    private String appendQuery(String url, Map params) throws UnsupportedEncodingException {
        String query = buildQuery(params);
        if(query.isEmpty()) {
            return url;
        }

        if(!url.contains("?")) {
            url += "?";
        } else if(!url.endsWith("&")) {
            query = "&" + query;
        }

        return url + query;
    }

    private String readStream(InputStream is) throws IOException {
        Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        char[] buffer = new char[8192];
        StringBuilder sb = new StringBuilder();
        while(true) {
            int n = reader.read(buffer);
            if (n == -1) {
                break;
            }
            sb.append(buffer, 0, n);
        }
        return sb.toString();
    }

    public HttpResponse get() throws IOException {
        HttpsURLConnection conn = null;
        InputStream inputStream = null;
        String inputString = null;
        int responseCode;

        try {
            // append query string to url
            String queryUrl = appendQuery(url, params);
            Logger.getLogger().i("GET Request URL: " + queryUrl);

            URL u = new URL(queryUrl);
            // The cast requires an https URL; a plain http URL makes it throw ClassCastException.
            conn = (HttpsURLConnection)u.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            for(Iterator it = headers.entrySet().iterator(); it.hasNext();) {
                Map.Entry header = (Map.Entry) it.next();
                conn.addRequestProperty((String) header.getKey(), (String) header.getValue());
            }
            conn.connect();
            responseCode = conn.getResponseCode();

            // For error statuses HttpURLConnection throws IOException here, so such responses
            // reach the caller as an exception rather than as an HttpResponse.
            inputStream = conn.getInputStream();
            if (inputStream != null) {
                inputString = readStream(inputStream);
            }
        } finally {
            if(inputStream != null) {
                inputStream.close();
            }
            if(conn != null) {
                conn.disconnect();
            }
        }

        return new HttpResponse(responseCode, inputString);
    }

    public HttpRequest addHeader(String name, String value) {
        // A repeated name replaces the earlier value, since headers is a map.
        this.headers.put(name, value);
        return this;
    }
}
