/*
 * GWT place selecting a settings section whose enum name is the history token; a token that names
 * no constant makes valueOf in the Tokenizer throw.
 */
package com.branovia.vmanage.server.client.places;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.modules.settings.SettingsLayout;

public class SettingsPlace extends Place {

	private Section section;

	public enum Section {
		endpoints, server_push, snmp, syslog, mailLog, email, other, serverAccess, throttling
	}

	public SettingsPlace() {
		this(Section.endpoints);
	}

	public SettingsPlace(Section section) {
		this.section = section;
	}

	public static class Tokenizer implements PlaceTokenizer<SettingsPlace> {
		@Override
		public String getToken(SettingsPlace place) {
			return place.getToken();
		}

		@Override
		public SettingsPlace getPlace(String token) {
			return new SettingsPlace(Section.valueOf(token));
		}
	}

	public String getToken() {
		return section.name();
	}

	/**
	 * Returns the layout's answer for the stored section, not the field itself, so it can differ
	 * from what getToken writes; GinInjector.INSTANCE must be usable when this runs.
	 */
	public Section getSection() {
		final SettingsLayout settingsLayout = GinInjector.INSTANCE.getSettingsLayout();
		return settingsLayout.getSection(this.section);
	}
}
