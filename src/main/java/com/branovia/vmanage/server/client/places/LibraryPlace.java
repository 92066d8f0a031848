/*
 * GWT place selecting one library section, with the section's enum name as its history token.
 */
package com.branovia.vmanage.server.client.places;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;

public class LibraryPlace extends Place {

	private LibrarySection librarySection;

	public enum LibrarySection {
		consoles, healthTests, packages
	}

	public LibraryPlace() {
		this(LibrarySection.consoles);
	}

	public LibraryPlace(LibrarySection librarySection) {
		this.librarySection = librarySection;
	}

	public static class Tokenizer implements PlaceTokenizer<LibraryPlace> {
		@Override
		public String getToken(LibraryPlace place) {
			return place.getToken();
		}

		@Override
		public LibraryPlace getPlace(String token) {
			// valueOf is case-sensitive: "healthTests" yields that section, while "HealthTests" or
			// any unknown token throws IllegalArgumentException and a null token throws
			// NullPointerException.
			return new LibraryPlace(LibrarySection.valueOf(token));
		}
	}

	public String getToken() {
		return librarySection.name();
	}

	public LibrarySection getSection() {
		return librarySection;
	}
}
