/*
 * Navigation place for the dashboard that carries one history token; its Tokenizer turns a token
 * into a place and back unchanged, with no parsing.
 */
package com.branovia.vmanage.server.client.places;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;

public class DashboardPlace extends Place {

	private String token;

	public DashboardPlace(String token) {
		this.token = token;
	}

	public static class Tokenizer implements PlaceTokenizer<DashboardPlace> {
		@Override
		public String getToken(DashboardPlace place) {
			return place.getToken();
		}

		@Override
		public DashboardPlace getPlace(String token) {
			return new DashboardPlace(token);
		}
	}

	public String getToken() {
		return token;
	}
}
