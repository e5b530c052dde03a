package com.vallenex.android.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public interface Communicator extends Singleton {

    /**
     * Requires string response by sending GET request to the given URL.
     * </p>
     * If a string response is not required, consider using {@link #getInputStream(URL, Map)}
     * instead.
     *
     * @param url           Expanded URL containing server hostname, method and all URL parameters.
     * @param headers       Optional map of headers. Can be implementation specific. Can be null.
     * @return              HttpResponseString instance with the response and returned code.
     * @throws IOException  Would be thrown in case of connection errors, like SocketTimeoutException
     */

    HttpResponseString get(final URL url, Map<String, String> headers) throws IOException;

    /**
     * Requires data stream response by sending GET request to the given URL.
     * </p>
     * The caller reads the response from the returned stream and must close it.
     *
     * @param url           Expanded URL containing server hostname, method and all URL parameters.
     * @param headers       Optional map of headers. Can be implementation specific. Can be null.
     * @return              HttpResponseStream instance with the response stream and returned code.
     * @throws IOException  Would be thrown in case of connection errors, like SocketTimeoutException
     */
    HttpResponseStream getInputStream(final URL url, Map<String, String> headers)
            throws IOException;

    /**
     * Sends POST request with given payload body to the given URL.
     *
     * @param url           Expanded URL containing server hostname, method and all URL parameters.
     * @param headers       Optional map of headers. Can be implementation specific. Can be null.
     * @param payload       Optional string containing data to upload on server. Can be null.
     * @return              HttpResponseString instance with the response and returned code.
     * @throws IOException  Would be thrown in case of connection errors, like SocketTimeoutException
     */
    HttpResponseString post(
            final URL url,
            Map<String, String> headers,
            String payload) throws IOException;

    /**
     * Sends a login request to the given URL.
     *
     * @param url           Expanded URL containing server hostname, method and all URL parameters.
     * @param headers       Optional map of headers. Can be implementation specific.
     * @param params        Login parameters.
     * @return              HttpResponseString instance with the response and returned code.
     * @throws IOException  Would be thrown in case of connection errors, like SocketTimeoutException
     */
    HttpResponseString login(
                final URL url,
                Map<String, String> headers,
                Map<String, String> params) throws IOException;


    /**
     * Immutable pair of the HTTP status code and the response body read as a string.
     */
    class HttpResponseString {
        public final int code;
        public final String string;
        public HttpResponseString(final int code, final String string) {
            this.code = code;
            this.string = string;
        }
    }

    /**
     * Keeps the connection next to its stream, so that close() can release both once the caller
     * has finished reading.
     */
    class HttpResponseStream {
        public final int code;
        public final InputStream stream;
        /**
         * Private so that only close() can end the connection.
         */
        private final HttpURLConnection conn;

        public HttpResponseStream(
                final int code,
                final InputStream stream,
                final HttpURLConnection conn
        ) {
            this.code = code;
            this.stream = stream;
            this.conn = conn;
        }

        /**
         * Closes the stream first, then disconnects the connection it came from. Either may be
         * null and is then skipped.
         */
        public final void close() throws IOException {
            try {
                if (stream != null) {
                    stream.close();
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
