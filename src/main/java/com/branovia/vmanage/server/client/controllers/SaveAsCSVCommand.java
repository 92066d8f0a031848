/*
 * Exports a list of rows as CSV by building the text in the browser and posting it in a hidden
 * form field named data to the download servlet. Each row starts with one shared export timestamp,
 * then one cell per column that is enabled and has a string value; the header applies the same
 * filter, so labels and cells stay aligned.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.common.base.Strings;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.RootPanel;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;

import java.util.Date;
import java.util.List;

public class SaveAsCSVCommand<T> extends AbstractCommand {

	private static final ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	private static final String VALUE_SEPARATOR = ",";

	private static final String LINES_SEPARATOR = "\r\n";

	private static final String DOWNLOAD_FILE_SERVLET_PATH = "services/csvDownload";

	private static final String COMMAND_NAME = messages.controllersSaveAsCSV();

	private static final String REPORT_TIME_COLUMN_LABEL = "Report Time";

	private List<T> list;

	private List<CColumnConfiguration<T>> columnsConfiguration;

	public SaveAsCSVCommand(List<T> list,
			List<CColumnConfiguration<T>> columnsConfiguration) {
		this.list = list;
		this.columnsConfiguration = columnsConfiguration;
	}

	@Override
	public void execute() {
		FormPanel formPanel = new FormPanel();

		// The form is attached to the page before submit so the browser can send it.
		RootPanel.get().add(formPanel);
		formPanel.setMethod(FormPanel.METHOD_POST);
		formPanel.setAction(DOWNLOAD_FILE_SERVLET_PATH);

		Hidden field = new Hidden();
		field.setName("data");
		field.setValue(createCsvDate());
		formPanel.add(field);

		formPanel.submit();
	}

	@Override
	public String getName() {
		return COMMAND_NAME;
	}

	private String createCsvDate() {
		// Every cell, header labels included, is followed by a comma, so each line ends with one.
		return createColumnsHeader() + LINES_SEPARATOR + createRows();
	}

	private String createColumnsHeader() {
		StringBuilder builder = new StringBuilder();
		builder.append(REPORT_TIME_COLUMN_LABEL).append(VALUE_SEPARATOR);
		for (CColumnConfiguration<T> conf : columnsConfiguration) {
			if (isColumnValid(conf)) {
				builder.append(conf.getLabel()).append(VALUE_SEPARATOR);
			}
		}
		return builder.toString();
	}

	private String normalizeCellValue(String value) {
		// Quotes only values holding a quote or comma, doubling inner quotes: a,b"c becomes
		// "a,b""c". Null and empty values pass through unchanged.
		return isValueNeedEscaping(value) ? ('"' + value.replace("\"", "\"\"") + '"') : value;
	}

	private String createRows() {
		StringBuilder builder = new StringBuilder();
		// Taken once so every row shows the same report time.
		String timeStamp = createTimestampValue();
		for (T row : list) {
			builder.append(normalizeCellValue(timeStamp)).append(VALUE_SEPARATOR);
			for (CColumnConfiguration<T> column : columnsConfiguration) {
				if (isColumnValid(column)) {
					builder.append(normalizeCellValue(column.getStringValue(row))).append(
							VALUE_SEPARATOR);
				}
			}
			builder.append(LINES_SEPARATOR);
		}
		return builder.toString();
	}

	private boolean isColumnValid(CColumnConfiguration<T> column) {
		return column.isEnabled() && column.hasStringValue();
	}

	private boolean isValueNeedEscaping(String val) {
		return !Strings.isNullOrEmpty(val) && (val.contains("\"") || val.contains(","));
	}

	/**
	 * Uses the current locale's medium date-time pattern, which may contain a comma and is then
	 * quoted by normalizeCellValue.
	 */
	private static String createTimestampValue() {
		return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM).format(
				new Date());
	}

}
