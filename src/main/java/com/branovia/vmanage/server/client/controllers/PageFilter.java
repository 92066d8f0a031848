/*
 * Holds a column key with either one value or an array of values; the constructor used decides
 * which is set, and the other stays null.
 */
package com.branovia.vmanage.server.client.controllers;

public class PageFilter {
	
	private String key;
	private String[] values;
	private String value;
	
	public PageFilter(String columnkey, String[] values) {
		key = columnkey;
		this.values = values;
	}
	
	public PageFilter(String columnkey, String value) {
		key = columnkey;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String[] getValues() {
		return values;
	}
	
	public String getValue(){
		return value;
	}
}
