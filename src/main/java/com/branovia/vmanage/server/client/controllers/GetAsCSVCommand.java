/*
 * Starts a CSV download by attaching a hidden POST form to the page and submitting it to the
 * download servlet. The single "query" field carries the page query encoded as JSON.
 * queryToJsonString is protected so the HTML variant can reuse the same encoding.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.RootPanel;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.PageQuery;

import java.util.List;

public class GetAsCSVCommand<T> extends AbstractCommand {

	protected static final ManagerMessages messages = GinInjector.INSTANCE
			.getMessages();

	private static final String DOWNLOAD_FILE_SERVLET_PATH = "services/epCsvDownload";
	/**
	 * Read from messages during static initialization, so messages must stay declared above this
	 * field or it would still be null here.
	 */
	private static final String COMMAND_NAME = messages.controllersSaveAsCSV();

	private PageQuery<CVm> query;

	public GetAsCSVCommand(PageQuery<CVm> query) {
		this.query = query;
	}

	@Override
	public void execute() {

		// create the form
		FormPanel formPanel = new FormPanel();
		RootPanel.get().add(formPanel);
		formPanel.setMethod(FormPanel.METHOD_POST);
		formPanel.setAction(DOWNLOAD_FILE_SERVLET_PATH);

		Hidden field = new Hidden();
		field.setName("query");
		field.setValue(queryToJsonString());
		formPanel.add(field);
		formPanel.submit();
	}

	protected String queryToJsonString() {
		// Builds a JSON object with "sort" and "query" string values, plus "subQuery" only when
		// sub-filters exist. Only the first sub-filter is sent, so with two sub-filters the second
		// is dropped.
		JSONObject queryObject = new JSONObject();
		queryObject.put("sort", new JSONString(query.getJsonSort()));
		JSONQueryFilter jsonQueryFilter = query.getJsonQueryFilter();
		queryObject.put("query", new JSONString(jsonQueryFilter
				.getJsonFilter()));
		List<String> subQrys = jsonQueryFilter.getJsonSubFilters();
		if (subQrys != null && !subQrys.isEmpty()) {
			queryObject.put("subQuery", new JSONString(subQrys.get(0)));
		}
		return queryObject.toString();
	}

	@Override
	public String getName() {
		return COMMAND_NAME;
	}
}
