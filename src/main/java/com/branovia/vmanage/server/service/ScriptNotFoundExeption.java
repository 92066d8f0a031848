package com.branovia.vmanage.server.service;

/**
 * The script a command names does not exist.
 */
public class ScriptNotFoundExeption extends Exception {

    /**
     * A checked exception, so callers must catch or declare it.
     */
    private static final long serialVersionUID = 1L;

    public ScriptNotFoundExeption(String message) {
        super(message);
    }
}
