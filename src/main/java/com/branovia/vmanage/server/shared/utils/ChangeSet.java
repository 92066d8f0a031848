/*
 * Keeps three independent lists filled in call order by the add methods; an element added twice
 * appears twice, and one added as both new and removed sits in both lists.
 */
package com.branovia.vmanage.server.shared.utils;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The elements added, modified and removed in one editing session, sent to the server together.
 */
public class ChangeSet<T> implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<T> newElements = new ArrayList<T>();
    private ArrayList<T> modified = new ArrayList<T>();
    private ArrayList<T> removed = new ArrayList<T>();

    public ChangeSet() {
    }

    public void addNew(T element) {
        newElements.add(element);
    }

    public void addModified(T element) {
        modified.add(element);
    }

    public void addRemoved(T element) {
        removed.add(element);
    }

    /**
     * Hands out the live list, not a copy, so changes made through it change this set.
     */
    public List<T> getNew() {
        return newElements;
    }

    public List<T> getModified() {
        return modified;
    }

    public List<T> getRemoved() {
        return removed;
    }
}
