/*
 * Works like the CSV download but posts to the HTML download servlet and adds a "title" field
 * alongside the query JSON.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.PageQuery;

public class GetAsHTMLCommand<T> extends GetAsCSVCommand<T> {

	/**
	 * These static fields hide, not override, the parent's private constants. They take effect
	 * only because this class replaces execute and getName.
	 */
	private static final String DOWNLOAD_FILE_SERVLET_PATH = "services/epHtmlDownload";
	private static final String COMMAND_NAME = messages.controllersSaveAsHTML();

	private final String title;

	public GetAsHTMLCommand(PageQuery<CVm> query, String title) {
		super(query);
		this.title = title;
	}

	@Override
	public void execute() {
		// create the form
		com.google.gwt.user.client.ui.FormPanel formPanel = new FormPanel();
		RootPanel.get().add(formPanel);
		formPanel.setMethod(FormPanel.METHOD_POST);
		formPanel.setAction(DOWNLOAD_FILE_SERVLET_PATH);
		// A FormPanel is a SimplePanel that holds one widget, so both hidden fields go into a
		// VerticalPanel, which becomes the form's single child.
		VerticalPanel holder = new VerticalPanel();

		Hidden dataField = new Hidden();
		dataField.setName("query");
		dataField.setValue(queryToJsonString());
		holder.add(dataField);

		Hidden titleField = new Hidden();
		titleField.setName("title");
		titleField.setValue(title);
		holder.add(titleField);

		formPanel.add(holder);
		formPanel.submit();
	}

	@Override
	public String getName() {
		return COMMAND_NAME;
	}
}
