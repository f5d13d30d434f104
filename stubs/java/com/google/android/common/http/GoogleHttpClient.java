/*
 * Stand-in for the outside GoogleHttpClient: sends a request over HttpURLConnection with the
 * client's user agent and hands back the server's response. The Gservices setting "url:" followed
 * by a request's URL, where it is set, gives the URL the request goes to instead.
 */
package com.google.android.common.http;

import android.content.ContentResolver;
import android.content.Context;

import com.google.android.gsf.Gservices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

public class GoogleHttpClient {
    private final ContentResolver mResolver;
    private final String mUserAgent;

    /**
     * gzipCapable is ignored in this stub, so responses are never asked for in gzip, unlike the
     * real GoogleHttpClient, which can accept gzipped responses when this is true.
     */
    public GoogleHttpClient(Context context, String userAgent, boolean gzipCapable) {
        mResolver = context.getContentResolver();
        mUserAgent = userAgent;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        String uri = request.getURI().toString();
        URL url = new URL(Gservices.getString(mResolver, "url:" + uri, uri));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(request.getMethod());
            connection.setRequestProperty("User-Agent", mUserAgent);
            for (Header header : request.getAllHeaders()) {
                connection.addRequestProperty(header.getName(), header.getValue());
            }
            if (request instanceof HttpEntityEnclosingRequest
                    && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    ((HttpEntityEnclosingRequest) request).getEntity().writeTo(out);
                }
            }
            int status = connection.getResponseCode();
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status,
                    connection.getResponseMessage());
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                for (String value : header.getKey() == null ? List.<String>of() : header.getValue()) {
                    response.addHeader(header.getKey(), value);
                }
            }
            InputStream body = status < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            if (body != null) {
                try (InputStream in = body) {
                    response.setEntity(new ByteArrayEntity(in.readAllBytes()));
                }
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
