package com.branovia.vmanage.server.client.model.commons;

/**
 * Something shown as a field of a form.
 */
public interface IsUiRepresented {

    /**
     * Whether the field must be filled in.
     */
    boolean isRequired();
}
