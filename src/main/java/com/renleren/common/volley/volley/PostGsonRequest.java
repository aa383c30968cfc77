/*
 * POST variant of GsonRequest. Volley reads getBodyContentType and getBody when it sends the
 * request, and the response goes through the inherited Gson parsing.
 */
package com.renleren.common.volley.volley;

import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * POST request that sends the body object as Gson JSON and parses the response like GsonRequest.
 */
public class PostGsonRequest<T> extends GsonRequest<T> {

    private static final String PROTOCOL_CHARSET = "utf-8";

    private final Object body;

    public PostGsonRequest(String url, Object body, Class<T> clazz, Map<String, String> headers,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, clazz, headers, listener, errorListener);
        this.body = body;
    }

    @Override
    public String getBodyContentType() {
        // The declared charset matches the encoding that getBody uses, so the server decodes the
        // bytes as written.
        return "application/json; charset=" + PROTOCOL_CHARSET;
    }

    @Override
    public byte[] getBody() {
        try {
            // Gson writes a null body as the JSON text "null".
            return gson.toJson(body).getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch is not expected to
            // run.
            throw new RuntimeException(e);
        }
    }
}
