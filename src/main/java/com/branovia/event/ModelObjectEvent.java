package com.branovia.event;

import org.springframework.context.ApplicationEvent;

/**
 * An application event about one object of the model: the object and what happened to it. The
 * setters return the event, so it can be built and published in one expression.
 */
public abstract class ModelObjectEvent<T> extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Not serialized, so a deserialized event has a null object.
     */
    private transient T object;

    private EventType type;

    /**
     * Object and type stay null until their setters are called.
     */
    protected ModelObjectEvent(Object source) {
        super(source);
    }

    public T getObject() {
        return object;
    }

    public ModelObjectEvent<T> setObject(T object) {
        this.object = object;
        return this;
    }

    public EventType getType() {
        return type;
    }

    public ModelObjectEvent<T> setType(EventType type) {
        this.type = type;
        return this;
    }
}
