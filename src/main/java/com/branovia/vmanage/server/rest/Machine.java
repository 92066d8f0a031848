/*
 * Mutable bean with a uuid and a center string, having plain getters and setters and no checks.
 */
package com.branovia.vmanage.server.rest;

class Machine {
	private String uuid;
	private String center;

	public String getUuid() {
		return this.uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCenter() {
		return this.center;
	}

	public void setCenter(String center) {
		this.center = center;
	}

}
