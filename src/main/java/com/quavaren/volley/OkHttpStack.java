/*
 * Turns each Volley request into an OkHttp request, runs it synchronously on a client derived from
 * the given one, and wraps the reply as a Volley HttpResponse whose body stream Volley then reads.
 */
package com.quavaren.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley HTTP stack that sends each request through an OkHttp client, with its interceptors.
 */
class OkHttpStack extends BaseHttpStack {

    /**
     * Indexed by Volley's Request.Method constants, from GET at 0 to PATCH at 7.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    private final OkHttpClient client;

    OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        // Additional headers are put after the request's own, so on a shared name the additional
        // value wins.
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        headers.putAll(additionalHeaders);
        byte[] body = request.getBody();
        int method = request.getMethod();
        // The deprecated GET-or-POST method (-1) has no slot in the array: it becomes POST when
        // there is a body, else GET.
        String name = method == Request.Method.DEPRECATED_GET_OR_POST ? (body != null ? "POST" : "GET") : METHODS[method];
        RequestBody requestBody = null;
        // OkHttp rejects POST, PUT and PATCH without a body and GET with one, so only these three
        // get a body, empty when Volley gives none.
        if (name.equals("POST") || name.equals("PUT") || name.equals("PATCH")) {
            requestBody = RequestBody.create(body != null ? body : new byte[0], MediaType.parse(request.getBodyContentType()));
        }
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl()).method(name, requestBody);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        int timeout = request.getTimeoutMs();
        // newBuilder keeps the given client's connection pool and interceptors while applying this
        // request's timeout, for example 2500 ms, to both connect and read.
        Response response = client.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build()
                .newCall(builder.build())
                .execute();
        // Copied by index, so repeated header names each keep their own entry.
        List<Header> responseHeaders = new ArrayList<>();
        for (int i = 0; i < response.headers().size(); i++) {
            responseHeaders.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            return new HttpResponse(response.code(), responseHeaders);
        }
        // contentLength is -1 when the length is unknown.
        return new HttpResponse(response.code(), responseHeaders, (int) responseBody.contentLength(), responseBody.byteStream());
    }
}
