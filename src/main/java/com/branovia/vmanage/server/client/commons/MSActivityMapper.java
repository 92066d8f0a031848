/*
 * Maps each navigation place to the activity that displays it, and on every lookup updates the
 * main layout controller: it marks the matching main tab as selected and turns on the search text
 * and button only for the VMs place. The user, VMs, logs, activities and dashboard activities are
 * created once with the mapper and returned again on every visit. Settings, library and policy
 * activities are built anew from the incoming place on each call, so they carry that place's
 * state. A place of any other type gets null, and no tab is marked for it.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.activity.shared.ActivityMapper;
import com.google.gwt.place.shared.Place;
import com.branovia.vmanage.server.client.activities.ActivitiesActivity;
import com.branovia.vmanage.server.client.activities.DashboardActivity;
import com.branovia.vmanage.server.client.activities.LibraryActivity;
import com.branovia.vmanage.server.client.activities.LogsActivity;
import com.branovia.vmanage.server.client.activities.PolicyActivity;
import com.branovia.vmanage.server.client.activities.SettingsActivity;
import com.branovia.vmanage.server.client.activities.UserActivity;
import com.branovia.vmanage.server.client.activities.VmsActivity;
import com.branovia.vmanage.server.client.controllers.MainLayoutController;
import com.branovia.vmanage.server.client.places.ActivitiesPlace;
import com.branovia.vmanage.server.client.places.DashboardPlace;
import com.branovia.vmanage.server.client.places.LibraryPlace;
import com.branovia.vmanage.server.client.places.LogsPlace;
import com.branovia.vmanage.server.client.places.PolicyPlace;
import com.branovia.vmanage.server.client.places.SettingsPlace;
import com.branovia.vmanage.server.client.places.UserMngmtPlace;
import com.branovia.vmanage.server.client.places.VmsPlace;
import com.branovia.vmanage.server.client.widgets.MainTabs;

public class MSActivityMapper implements ActivityMapper {
	
	/**
	 * Controller for the main layout; the mapper uses it only to update the search controls and
	 * the tab selection.
	 */
	private MainLayoutController mlc;

	public MSActivityMapper(MainLayoutController mlc) {
		super();
		this.mlc = mlc;
	}

	/**
	 * Created when the mapper is constructed and reused, so any state these activities keep
	 * survives navigation away and back.
	 */
	UserActivity userActivity = new UserActivity();
	VmsActivity vmsActivity = new VmsActivity();
	LibraryActivity libraryActivity;
	PolicyActivity policyActivity;
	ActivitiesActivity activitiesActivity = new ActivitiesActivity();
	LogsActivity logsActivity = new LogsActivity();
	DashboardActivity dashboardActivity = new DashboardActivity();
	
	/* (non-Javadoc)
	 * @see com.google.gwt.activity.shared.ActivityMapper#getActivity(com.google.gwt.place.shared.Place)
	 */
	@Override
	public Activity getActivity(Place place) {
		// Runs before any type check, so the search controls are turned off for every place that
		// is not a VMs place, including places that match no branch below.
		mlc.activateSearchTextAndButton(place instanceof VmsPlace);
		if (place instanceof UserMngmtPlace) {
			mlc.markTabSelected(MainTabs.USER_MNGMT);
			return userActivity;
		}
		if (place instanceof VmsPlace) {
			mlc.markTabSelected(MainTabs.VMS);
			return vmsActivity;
		}
		if (place instanceof SettingsPlace) {
			mlc.markTabSelected(MainTabs.SETTINGS);
			// Built from the place on every call, so the settings shown follow the place's own
			// data.
			return  new SettingsActivity((SettingsPlace) place);
		}
		if (place instanceof LogsPlace) {
			mlc.markTabSelected(MainTabs.LOGS);
			return logsActivity;
		} 
		if (place instanceof LibraryPlace) {
			mlc.markTabSelected(MainTabs.LIBRARY);
			// The field only keeps the latest library activity; each visit replaces it with one
			// built from the new place.
			libraryActivity = new LibraryActivity((LibraryPlace) place);
			return libraryActivity;
		}
		if (place instanceof PolicyPlace) {
			mlc.markTabSelected(MainTabs.RULEBASE);
			policyActivity = new PolicyActivity((PolicyPlace) place);
			return policyActivity;
		}
		if (place instanceof ActivitiesPlace) {
			mlc.markTabSelected(MainTabs.ACTIVITIES);
			return activitiesActivity;
		}
		if (place instanceof DashboardPlace) {
			mlc.markTabSelected(MainTabs.DASHBOARD);
			return dashboardActivity;
		}
		// Reached for places of any type not handled above.
		return null;
	}

}
