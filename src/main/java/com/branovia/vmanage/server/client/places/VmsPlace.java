/*
 * GWT place whose state is just the raw history token; getPlace wraps whatever string arrives and
 * getToken returns it as given, with no parsing or checks.
 */
package com.branovia.vmanage.server.client.places;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;

public class VmsPlace extends Place {

	private String token;

	public VmsPlace(String token) {
		this.token = token;
	}

	public static class Tokenizer implements PlaceTokenizer<VmsPlace> {
		@Override
		public String getToken(VmsPlace place) {
			return place.getToken();
		}

		@Override
		public VmsPlace getPlace(String token) {
			return new VmsPlace(token);
		}
	}

	public String getToken() {
		return token;
	}
}
