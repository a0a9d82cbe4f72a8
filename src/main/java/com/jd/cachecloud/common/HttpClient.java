package com.jd.cachecloud.common;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.net.UrlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 
 * Plain HTTP client of a service endpoint, on HttpURLConnection.
 * 
 */
public class HttpClient {

    private final String endpoint;
    private int connectTimeout;
    private int readTimeout;

    public HttpClient(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Sends the request and reads the body as UTF-8 text, an error status's body included. A
     * service that can't be reached throws IOException; any status comes back as a Response.
     */
    public Response<String> text(String path, RequestOption option) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path + option.query).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        int status = connection.getResponseCode();
        InputStream in = status >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return new Response<String>(status, "");
        }
        try {
            return new Response<String>(status, new String(ByteStreams.toByteArray(in), Charsets.UTF_8));
        } finally {
            in.close();
        }
    }

    public static class RequestOption {

        private final StringBuilder query = new StringBuilder();

        /**
         * A GET request, the only method the callers use.
         */
        public static RequestOption get() {
            return new RequestOption();
        }

        /**
         * Adds a URL-encoded query parameter. A null value is left out.
         */
        public void addParameter(String name, String value) {
            if (value != null) {
                query.append(query.length() == 0 ? '?' : '&').append(UrlEscapers.urlFormParameterEscaper().escape(name)).append('=')
                        .append(UrlEscapers.urlFormParameterEscaper().escape(value));
            }
        }
    }

    public static class Response<T> {

        private final int status;
        private final T body;

        Response(int status, T body) {
            this.status = status;
            this.body = body;
        }

        public boolean ok() {
            return status == HttpURLConnection.HTTP_OK;
        }

        public boolean notModified() {
            return status == HttpURLConnection.HTTP_NOT_MODIFIED;
        }

        public T getBody() {
            return body;
        }
    }
}
