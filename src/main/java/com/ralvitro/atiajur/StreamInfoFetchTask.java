/*
 * load runs on a background thread. It turns a stream URI into its status-page URL, fetches that
 * page with timeouts and a browser User-Agent, and parses it with StreamInfo.parse. On failure,
 * load returns null and records a code in error; onPostExecute then passes that code to the
 * callback together with the URI kept in url. Cancellation goes to its own callback method
 * instead.
 */
package com.ralvitro.atiajur;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Looks up a live stream's state on its server's SHOUTcast v1 status page, scheme://host:port/7.html
 * of the stream URI. The callback then gets the {@link StreamInfo}, or onError with the stream URI
 * and one of the ERROR_ codes; either runs on the main thread.
 */
final class StreamInfoFetchTask extends MetadataLoadTask<String, StreamInfo> {

    /**
     * The stream URI is not an http or https URL with a host.
     */
    static final int ERROR_BAD_URI = -1;
    /**
     * The server could not be reached or stopped answering; a later try may work.
     */
    static final int ERROR_NETWORK = -2;
    /**
     * The server answered, but not with a status page.
     */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * Applies both to connecting and to each read, so a silent server ends in ERROR_NETWORK after
     * about ten seconds.
     */
    private static final int TIMEOUT_MILLISECONDS = 10000;
    /**
     * A status page is one short line; reading stops after this many characters.
     */
    private static final int MAX_PAGE_LENGTH = 8192;

    interface StreamInfoFetchCallback {
        void streamInfoFetchComplete(StreamInfo info);

        void streamInfoFetchCancelled();

        /**
         * @param url  the stream URI that was looked up
         * @param code ERROR_BAD_URI, ERROR_NETWORK or ERROR_NOT_STATUS_PAGE
         */
        void onError(String url, int code);
    }

    private final StreamInfoFetchCallback callback;
    /**
     * Both fields are written by load and read by onPostExecute; error is meaningful only when
     * load returned null.
     */
    private String url;
    private int error;

    StreamInfoFetchTask(StreamInfoFetchCallback callback) {
        this.callback = callback;
    }

    @Override
    StreamInfo load(String url) {
        this.url = url;
        URL statusPage;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // A relative URI has no host; a null scheme makes both equalsIgnoreCase tests false,
            // so such a URI is rejected here too.
            if ((uri.getHost() == null) || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                error = ERROR_BAD_URI;
                return null;
            }
            // A port of -1 is the scheme's default.
            statusPage = new URL(scheme, uri.getHost(), uri.getPort(), "/7.html");
        } catch (URISyntaxException | IOException e) {
            error = ERROR_BAD_URI;
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(TIMEOUT_MILLISECONDS);
            // A SHOUTcast v1 server answers 7.html with the stream itself unless the client names
            // itself a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode may itself throw IOException, which ends in ERROR_NETWORK; any
            // answer other than 200 is ERROR_NOT_STATUS_PAGE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NOT_STATUS_PAGE;
                return null;
            }
            StringBuilder page = new StringBuilder();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                char[] buffer = new char[1024];
                int count;
                // The length is checked before each read, so the text can overshoot the limit by
                // up to one buffer: at 8191 characters, one more read can bring it to 9215.
                while ((page.length() < MAX_PAGE_LENGTH) && ((count = reader.read(buffer)) != -1)) {
                    page.append(buffer, 0, count);
                }
            }
            StreamInfo info = StreamInfo.parse(page.toString());
            if (info == null) {
                error = ERROR_NOT_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return on a bad response code.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // A null info always has a code set, because every null return in load assigns error
        // first.
        if (info != null) {
            callback.streamInfoFetchComplete(info);
        } else {
            callback.onError(url, error);
        }
    }

    @Override
    protected void onCancelled() {
        // Cancellation reaches the callback only through this method, with no URI or code.
        callback.streamInfoFetchCancelled();
    }
}
