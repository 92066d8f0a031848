/*
 * Declares the localized labels for the side menus of the settings, library and base-rules
 * screens. Because it extends ConstantsWithLookup, each label can also be fetched at runtime by
 * its method name as a string key.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.gwt.i18n.client.ConstantsWithLookup;

public interface ManagerMessagesWithLookup extends ConstantsWithLookup {

	/**
	 * Method names double as lookup keys, so renaming one breaks any lookup that builds that name
	 * as a string.
	 */
	String settingSideMenu_endpoints();
	
	String settingSideMenu_server_push();
	
	String settingSideMenu_snmp();
	
	String settingSideMenu_syslog();
	
	String settingSideMenu_mailLog();
	
	String settingSideMenu_email();
	
	String settingSideMenu_other();
	
	String settingSideMenu_licensing();
	
	String settingSideMenu_serverAccess();
	
	String settingSideMenu_actions();
	
	String settingSideMenu_throttling();
	
	String librarySideMenu_packages();
	
	String librarySideMenu_consoles();
	
	String librarySideMenu_healthTests();

	String baserulesSideMenu_managementServices();
	
	String baserulesSideMenu_accounts();
	
	String baserulesSideMenu_branoviaServices();

}
