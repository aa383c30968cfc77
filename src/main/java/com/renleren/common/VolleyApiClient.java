/*
 * Implements the ApiClient transport with Volley and Gson. get and post build a Gson request, add
 * it to a shared request queue, and complete the caller's TaskCompletionSource from the response
 * or error callback. Responses that implement JSONDeserializable have their afterDeserialization
 * hook run before the result is published. load instead parses a JSON file from the app's assets
 * on a background thread and returns a Bolts Task.
 */
package com.renleren.common;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;
import com.renleren.common.volley.volley.GsonRequest;
import com.renleren.common.volley.volley.PostGsonRequest;

import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

public class VolleyApiClient extends ApiClient {
    private static final String TAG = CodeUtils.getTag(VolleyApiClient.class);

    /**
     * Created with the application context when the client is constructed; every request from this
     * instance goes through this one queue.
     */
    private RequestQueue mVolleyQueue = Volley.newRequestQueue(CFApp.getContext());

    @Override
    protected <T> void get(String url, final Class<T> aClass, final TaskCompletionSource<T> taskSource) {
        Log.d(TAG, "GET: " + url);
        GsonRequest<T> request = new GsonRequest<>(url, aClass, null,
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                        // The hook runs before setResult, so anyone waiting on the task receives
                        // the object only after the hook has finished.
                        if (response instanceof JSONDeserializable) {
                            ((JSONDeserializable) response).afterDeserialization();
                        }

                        taskSource.setResult(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The VolleyError becomes the task's error, so the task ends faulted instead of
                // producing a result.
                taskSource.setError(error);
            }
        });
        // Timeout 15000 ms, up to 3 retries, backoff multiplier 1; Volley adds the timeout times
        // the multiplier on each retry, so the attempts wait 15, 30, 60 and 120 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 3, 1f));
        mVolleyQueue.add(request);
    }

    @Override
    protected <T> void post(String url, Object body, final Class<T> aClass, final TaskCompletionSource<T> taskSource) {
        Log.v("Sending POST: " + url);
        PostGsonRequest<T> request = new PostGsonRequest<>(url, body, aClass, null,
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                        if (response instanceof JSONDeserializable) {
                            ((JSONDeserializable) response).afterDeserialization();
                        }

                        taskSource.setResult(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                taskSource.setError(error);
            }
        });
        // No retry policy is set here, so POST requests keep the request's default policy.
        mVolleyQueue.add(request);
    }

    @Override
    public <T> Task<T> load(final String fileName, final Class<T> aClass) {
        Log.d(TAG, "LOAD: " + fileName);
        return Task.callInBackground(new Callable<T>() {
            @Override
            public T call() throws Exception {
                String s = FileUtils.StrFromFileInAssets(fileName);
                // A missing asset ends the returned Task with this exception as its error, instead
                // of parsing a null string.
                if (s == null) throw new FileNotFoundException("File "+fileName+" not found in Assets");

                return GsonRequest.convertJsonString(s, aClass);
            }
        });
    }


}
