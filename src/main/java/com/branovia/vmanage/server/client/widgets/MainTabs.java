/*
 * Identifies each main tab; MainLayout maps these to tab bar positions.
 */
package com.branovia.vmanage.server.client.widgets;

public enum MainTabs { 
	USER_MNGMT, VMS, SETTINGS, LOGS, LIBRARY, RULEBASE, ACTIVITIES, DASHBOARD
}
