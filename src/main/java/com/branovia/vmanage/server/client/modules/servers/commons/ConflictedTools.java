/*
 * Immutable result of a tool conflict check: whether a conflict exists and the message to show for
 * it.
 */
package com.branovia.vmanage.server.client.modules.servers.commons;

public class ConflictedTools {
	
	private final boolean exist;
	private final String output;
	
	public ConflictedTools(boolean exist, String output) {
		this.exist = exist;
		this.output = output;
	}
	
	public boolean isExist() {
		return exist;
	}
	
	public String getOutputMessage() {
		return output;
	}
}
