package com.branovia.vmanage.server.client.controllers;

import com.google.gwt.user.client.Command;

/**
 * A command with a name; enabled by default.
 */
public abstract class AbstractCommand implements Command {

	public abstract String getName();

	public boolean isEnabled() {
		return true;
	}
}
