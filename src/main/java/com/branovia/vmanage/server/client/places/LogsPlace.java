/*
 * Navigation place for the logs view holding one token; the nested Tokenizer rebuilds a place from
 * a token and returns that same string.
 */
package com.branovia.vmanage.server.client.places;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;

public class LogsPlace extends Place {

	private String token;

	public LogsPlace(String token) {
		this.token = token;
	}

	public static class Tokenizer implements PlaceTokenizer<LogsPlace> {
		@Override
		public String getToken(LogsPlace place) {
			return place.getToken();
		}

		@Override
		public LogsPlace getPlace(String token) {
			return new LogsPlace(token);
		}
	}

	public String getToken() {
		return token;
	}
}
