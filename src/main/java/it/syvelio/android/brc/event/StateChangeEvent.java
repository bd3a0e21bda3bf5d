/*
 * Value object telling subscribers which task class was cancelled; the class is all it carries.
 */
package it.syvelio.android.brc.event;

/**
 * Posted by a NetworkTask that was cancelled.
 */
public class StateChangeEvent {

    public final Class<?> taskClass;

    public StateChangeEvent(Class<?> taskClass) {
        this.taskClass = taskClass;
    }
}
