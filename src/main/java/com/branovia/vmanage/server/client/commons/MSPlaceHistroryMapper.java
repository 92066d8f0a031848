/*
 * Declares the history mapper whose code GWT generates from the listed tokenizers, turning places
 * into URL history tokens and tokens back into places. Each tokenizer covers one of the place
 * types that the activity mapper handles.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.gwt.place.shared.PlaceHistoryMapper;
import com.google.gwt.place.shared.WithTokenizers;
import com.branovia.vmanage.server.client.places.ActivitiesPlace;
import com.branovia.vmanage.server.client.places.DashboardPlace;
import com.branovia.vmanage.server.client.places.LibraryPlace;
import com.branovia.vmanage.server.client.places.LogsPlace;
import com.branovia.vmanage.server.client.places.PolicyPlace;
import com.branovia.vmanage.server.client.places.SettingsPlace;
import com.branovia.vmanage.server.client.places.UserMngmtPlace;
import com.branovia.vmanage.server.client.places.VmsPlace;

/**
 * Only place types whose tokenizer appears here can be written to or read from browser history.
 */
@WithTokenizers({UserMngmtPlace.Tokenizer.class, VmsPlace.Tokenizer.class, SettingsPlace.Tokenizer.class, LogsPlace.Tokenizer.class, LibraryPlace.Tokenizer.class, PolicyPlace.Tokenizer.class, ActivitiesPlace.Tokenizer.class, DashboardPlace.Tokenizer.class})
public interface MSPlaceHistroryMapper extends PlaceHistoryMapper {

}
