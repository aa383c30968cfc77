package com.renleren.common;

import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * Asynchronous HTTP facade. Each call returns a task that completes with the parsed response, or
 * faults with the error. Subclasses do the transport and complete the given task source.
 */
public abstract class ApiClient {

    public <T> Task<T> get(String url, Class<T> clazz) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        get(url, clazz, source);
        return source.getTask();
    }

    public <T> Task<T> post(String url, Object body, Class<T> clazz) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(url, body, clazz, source);
        return source.getTask();
    }

    /**
     * Reads a bundled file with the same parsing as the network responses.
     */
    public abstract <T> Task<T> load(String fileName, Class<T> aClass);

    protected abstract <T> void get(String url, Class<T> aClass, TaskCompletionSource<T> taskSource);

    protected abstract <T> void post(String url, Object body, Class<T> aClass, TaskCompletionSource<T> taskSource);
}
