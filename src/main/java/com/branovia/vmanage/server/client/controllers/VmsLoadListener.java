/*
 * Listener with a single hook, afterVmsLoaded, called once loading completes.
 */
package com.branovia.vmanage.server.client.controllers;

public interface VmsLoadListener {
	void afterVmsLoaded();

}
