/*
 * Value object handed to subscribers when a network task ends; they match taskClass against the
 * task they care about, then read the status code, result or exception.
 */
package it.syvelio.android.brc.event;

/**
 * Posted by a NetworkTask that finished: its class, the HTTP status code, the result and the
 * error, each possibly null.
 */
public class ResponseEvent {

    /**
     * Public and final, so subscribers can filter events by task class directly.
     */
    public final Class<?> taskClass;

    private final Integer responseCode;

    private final Object response;

    private final Exception error;

    public ResponseEvent(Class<?> taskClass, Integer responseCode, Object response, Exception error) {
        this.taskClass = taskClass;
        this.responseCode = responseCode;
        this.response = response;
        this.error = error;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public Object getResponse() {
        return response;
    }

    public Exception getError() {
        return error;
    }
}
