/*
 * Exports a list of rows as an HTML report by filling a bundled template and posting it to the
 * download servlet together with the title. Placeholders in the template are replaced in turn:
 * report name, user full name, date, time, year, header row, then data rows. The header starts
 * with a # column and each data row with a running number from 1, followed by one cell per column
 * that is enabled and has a string value, so header and rows use the same column set.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;

import java.util.Date;
import java.util.List;

public class SaveAsHTMLCommand<T> extends AbstractCommand {

	private static final ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	private static final String DOWNLOAD_FILE_SERVLET_PATH = "services/htmlDownload";

	private static final String COMMAND_NAME = messages.controllersSaveAsHTML();

	private static final String HEADER_PLACEHOLDER = "HEADER_PLACEHOLDER";

	private static final String DATA_PLACEHOLDER = "DATA_PLACEHOLDER";

	private static final String DATE_PLACEHOLDER = "DATE_PLACEHOLDER";

	private static final String TIME_PLACEHOLDER = "TIME_PLACEHOLDER";

	private static final String USER_PLACEHOLDER = "USER_PLACEHOLDER";

	private static final String REPORT_NAME_PLACEHOLDER = "REPORT_NAME_PLACEHOLDER";

	private static final String YEAR_PLACEHOLDER = "YEAR_PLACEHOLDER";

	private static final String COLUMN_NUMBER_HEADER = "#";

	private final List<T> list;

	List<CColumnConfiguration<T>> columnsConfiguration;

	private final String title;

	public SaveAsHTMLCommand(final List<T> list,
			final List<CColumnConfiguration<T>> columnsConfiguration, final String title) {
		this.list = list;
		this.columnsConfiguration = columnsConfiguration;
		this.title = title;
	}

	@Override
	public void execute() {
		FormPanel formPanel = new FormPanel();

		RootPanel.get().add(formPanel);
		formPanel.setMethod(FormPanel.METHOD_POST);
		formPanel.setAction(DOWNLOAD_FILE_SERVLET_PATH);

		// Both hidden fields go into one panel because a FormPanel holds a single child widget.
		VerticalPanel holder = new VerticalPanel();

		String data = getHTML();
		Hidden dataField = new Hidden();
		dataField.setName("data");
		dataField.setValue(data);
		holder.add(dataField);

		Hidden nameField = new Hidden();
		nameField.setName("name");
		// The title is sent as name and also fills the report name placeholder.
		nameField.setValue(title);
		holder.add(nameField);

		formPanel.add(holder);
		formPanel.submit();
	}

	private String getHTML() {
		String data = loadHTML();

		data = insertContent(data);
		return data;
	}

	private String insertContent(final String data) {
		StringBuilder headerBuilder = new StringBuilder();
		headerBuilder.append("<TR>");
		headerBuilder.append("\n");
		generateColumnNumberHeader(headerBuilder);

		for (CColumnConfiguration<T> conf : columnsConfiguration) {
			// Same filter as the data rows below; changing one without the other misaligns header
			// and cells.
			if (conf.isEnabled() && conf.hasStringValue()) {
				headerBuilder.append("<TD>");
				headerBuilder.append(escapeHtml(conf.getLabel()));
				headerBuilder.append("</TD>");
				headerBuilder.append("\n");
			}
		}

		headerBuilder.append("</TR>");
		headerBuilder.append("\n");

		StringBuilder dataBuilder = new StringBuilder();
		int columnNumber = 1;
		for (T element : list) {
			dataBuilder.append("<TR>");
			dataBuilder.append("\n");
			generateColumnNumber(dataBuilder, columnNumber);

			for (CColumnConfiguration<T> conf : columnsConfiguration) {
				if (conf.isEnabled() && conf.hasStringValue()) {
					String value = conf.getStringValue(element);
					dataBuilder.append("<TD>");
					// Cell text is HTML-escaped, and a null value never reaches escapeHtml, whose
					// replaceAll would throw on null.
					dataBuilder.append(value == null ? value : escapeHtml(value));
					dataBuilder.append("</TD>");
					dataBuilder.append("\n");
				}
			}

			dataBuilder.append("</TR>");
			dataBuilder.append("\n");
			columnNumber++;
		}

		// replaceAll reads placeholders as regex patterns and treats $ and backslash in
		// replacements as special; the plain-letter placeholders match literally.
		String content = data.replaceAll(REPORT_NAME_PLACEHOLDER, title);
		// The user's full name is escaped like cell text before entering the page.
		content = content.replaceAll(USER_PLACEHOLDER, escapeHtml(GinInjector.INSTANCE.getMainLayoutContorller().getCurrentUser().getFullName()));
		content = content.replaceAll(DATE_PLACEHOLDER, getDate());
		content = content.replaceAll(TIME_PLACEHOLDER, getTime());
		content = content.replaceAll(YEAR_PLACEHOLDER, getYear());
		content = content.replaceAll(HEADER_PLACEHOLDER, headerBuilder.toString());
		// Data is inserted last, so placeholder-like text inside cells is not replaced again.
		// Backslashes are doubled first to survive replaceAll, and "$" in cell data is escaped
		// as well.
		content = content.replaceAll(DATA_PLACEHOLDER,
				dataBuilder.toString().replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$")); // must be escaped for
																		// replaceAll
		return content;
	}

	private void generateColumnNumberHeader(StringBuilder headerBuilder) {
		headerBuilder.append("<TD>");
		headerBuilder.append(COLUMN_NUMBER_HEADER);
		headerBuilder.append("</TD>");
		headerBuilder.append("\n");
	}

	private void generateColumnNumber(StringBuilder dataBuilder, int columnNumber) {
		dataBuilder.append("<TD>");
		// Row numbers pass through escaping too, though digits never change under it.
		dataBuilder.append(escapeHtml(String.valueOf(columnNumber)));
		dataBuilder.append("</TD>");
		dataBuilder.append("\n");
	}

	private String getDate() {
		// Fixed patterns give a month abbreviation, two-digit day and four-digit year; each helper
		// reads the clock separately.
		DateTimeFormat fmt = DateTimeFormat.getFormat("MMM dd, yyyy");
		return fmt.format(new Date());
	}

	private String getTime() {
		DateTimeFormat fmt = DateTimeFormat.getFormat("hh:mm aaa");
		return fmt.format(new Date());
	}

	private String getYear() {
		DateTimeFormat fmt = DateTimeFormat.getFormat("yyyy");
		return fmt.format(new Date());
	}


	private String escapeHtml(String content) {
		// Ampersands are replaced first so the entities added for <, > and quotes are not escaped
		// again. Example: a<b&c becomes a&lt;b&amp;c.
		return content.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("\"", "&quot;");
	}

	private String loadHTML() {
		// Text of report_template.html, bundled through Resources.
		return Resources.INSTANCE.htmlReport().getText();
	}

	@Override
	public String getName() {
		return COMMAND_NAME;
	}

}
