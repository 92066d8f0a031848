/*
 * Defines a predicate contract: isValid tells whether an object passes the filter.
 */
package com.branovia.vmanage.server.client.controllers;

public interface Filter<T> {

	boolean isValid(T object);
}
