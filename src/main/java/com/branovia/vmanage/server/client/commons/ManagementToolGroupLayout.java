package com.branovia.vmanage.server.client.commons;

import com.google.gwt.user.client.ui.IsWidget;

/**
 * Layout whose items can be grouped by Management Tool.
 */
public interface ManagementToolGroupLayout extends IsWidget{
	
	/**
	 * @return if Layout items are grouped in List by Management Tool
	 */
	boolean isManagementToolGroupped();
}
