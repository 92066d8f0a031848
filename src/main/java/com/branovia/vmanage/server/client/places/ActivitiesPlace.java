/*
 * GWT place that carries a free-form history token; its Tokenizer passes the token through
 * unchanged in both directions, so any string, empty included, round-trips as a place without
 * validation.
 */
package com.branovia.vmanage.server.client.places;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;

public class ActivitiesPlace extends Place {

	private String token;

	public ActivitiesPlace(String token) {
		this.token = token;
	}

	public static class Tokenizer implements PlaceTokenizer<ActivitiesPlace> {
		@Override
		public String getToken(ActivitiesPlace place) {
			return place.getToken();
		}

		@Override
		public ActivitiesPlace getPlace(String token) {
			return new ActivitiesPlace(token);
		}
	}

	public String getToken() {
		return token;
	}
}
