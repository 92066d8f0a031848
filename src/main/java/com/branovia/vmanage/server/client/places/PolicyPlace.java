/*
 * GWT place selecting a policy section, encoded as the enum name in the history token and parsed
 * back with valueOf.
 */
package com.branovia.vmanage.server.client.places;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;

public class PolicyPlace extends Place {


	private Section section;

	public enum Section {  
		branoviaServices, accounts
	}

	/**
	 * Defaults to the branoviaServices section.
	 */
	public PolicyPlace() {
		this(Section.branoviaServices);
	}

	public PolicyPlace(Section section) {
		this.section = section;
	}

	public static class Tokenizer implements PlaceTokenizer<PolicyPlace> {
		@Override
		public String getToken(PolicyPlace place) {
			return place.getToken();
		}

		@Override
		public PolicyPlace getPlace(String token) {
			// The token must match a constant exactly, e.g. "accounts"; any other string makes
			// valueOf throw IllegalArgumentException.
			return new PolicyPlace(Section.valueOf(token));
		}
	}

	public String getToken() {
		return section.name();
	}

	public Section getSection() {
		return section;
	}
}
