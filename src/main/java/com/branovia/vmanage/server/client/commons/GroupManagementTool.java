/*
 * A management tool that is also a group: it holds children of type T under a group name, with an
 * expanded flag.
 */
package com.branovia.vmanage.server.client.commons;

import com.branovia.vmanage.server.client.model.ManagementTool;

import java.util.List;

public interface GroupManagementTool<T> extends ManagementTool{
	
	public String getProductNameGroup();
	
	public boolean isExpanded(); 
	
	public List<T> getChildren(); 

}
