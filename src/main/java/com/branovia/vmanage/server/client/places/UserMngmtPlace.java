/*
 * GWT place holding an unparsed history token; the Tokenizer copies the token into a new place and
 * back out unchanged, accepting any string.
 */
package com.branovia.vmanage.server.client.places;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;

public class UserMngmtPlace extends Place {

	private String token;

	public UserMngmtPlace(String token) {
		this.token = token;
	}

	public static class Tokenizer implements PlaceTokenizer<UserMngmtPlace> {
		@Override
		public String getToken(UserMngmtPlace place) {
			return place.getToken();
		}

		@Override
		public UserMngmtPlace getPlace(String token) {
			return new UserMngmtPlace(token);
		}
	}

	public String getToken() {
		return token;
	}
}
