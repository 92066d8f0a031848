/*
 * Builds the body of a column filter popup where the user picks a sort direction and one filter
 * form: a checklist of values with a select-all box, a pair of from/to date boxes each with a
 * half-hour list, or a free text field. setConfiguration chooses the form and fills the panel. The
 * OK and Cancel buttons, and handleOkAction and handleCancelAction when called from outside,
 * report back through the Handler given to setHandler. Clicks on the sort labels report at once
 * through applySorting. OK validates dates and numeric text, then passes sorting, trimmed text,
 * checked values and the date range to applyAll in one call.
 */
package com.branovia.vmanage.server.client.widgets.popup;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.Constants;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.datepicker.client.DateBox;
import com.google.gwt.user.datepicker.client.DatePicker;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DateFilterValue;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ColumnFilterPanel extends Composite {
	/**
	 * Shared message source for labels and error dialog texts, taken from the injector once per
	 * class load.
	 */
	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	private static final String AM_HOUR = "AM";
	private static final String PM_HOUR = "PM";
	/**
	 * Twenty-four half-hour labels for one half-day, starting at 12:00 so the list reads in clock
	 * order from midnight and from noon.
	 */
	private static final String[] hours = new String[] { "12:00", "12:30", "1:00", "1:30", "2:00", "2:30", "3:00", "3:30", "4:00", "4:30",
			"5:00", "5:30", "6:00", "6:30", "7:00", "7:30", "8:00", "8:30", "9:00", "9:30", "10:00", "10:30", "11:00", "11:30" };
	/**
	 * Forty-eight entries: the AM labels at indexes 0 to 23, then the PM labels at 24 to 47; for
	 * example "1:30 PM" sits at index 24 + 3 = 27.
	 */
	private static List<String> dateHours = setHoursList();

	/**
	 * Hour lists built by addDatePicker, read back on OK to set the time on the chosen dates.
	 */
	private ListBox fromHoursSelection;
	private ListBox toHoursSelection;

	@UiHandler("okButton")
	protected void onAddButtonClick(ClickEvent event) {
		handleOkAction();
	}

	@UiHandler("cancelLink")
	protected void onCancelButtonClick(ClickEvent event) {
		handleCancelAction();
	}

	/**
	 * Callback to the owner of the panel: applySorting fires on each sort change, applyAll once on
	 * a valid OK, and cancel on Cancel or Escape.
	 */
	public interface Handler {
		void applySorting(Boolean sorting);

		/**
		 * filterValues is null when no checklist was shown or when the select-all box is checked;
		 * dateFilterValue is null when both date boxes are empty.
		 */
		void applyAll(Boolean sorting, String filter, FilterValue[] filterValues, DateFilterValue dateFilterValue);

		void cancel();
	}

	interface Binder extends UiBinder<Widget, ColumnFilterPanel> {
	}

	/**
	 * The sort label handlers are wired here, once, because the UiBinder fields exist only after
	 * createAndBindUi.
	 */
	public ColumnFilterPanel() {
		initWidget(binder.createAndBindUi(this));
		initDefaultHandlers();
		setupDebugIds();
	}

	@UiField
	TextBox filterText;

	@UiField
	SimplePanel filterTextPanel;

	@UiField
	Button cancelLink;

	@UiField
	Button okButton;

	@UiField
	VerticalPanel filterValuesContainer;

	@UiField
	Label ascSortingButton;

	@UiField
	Label descSortingButton;

	/**
	 * Null means no direction is chosen, so neither sort label is marked; true is ascending and
	 * false is descending.
	 */
	private Boolean sorting;

	/**
	 * Set only when setConfiguration gets a non-empty array; allCheckBox is created in the same
	 * step, so code that reads allCheckBox checks this field first.
	 */
	private FilterValue[] filterValues;
	private CheckBox allCheckBox;
	private Handler handler;
	private static final Binder binder = GWT.create(Binder.class);
	private DateBoxFilter fromDateBox;
	private DateBoxFilter toDateBox;
	/**
	 * Built on OK from the two date boxes, or null when both are empty; passed as is to applyAll.
	 */
	private DateFilterValue dateFilterValue;

	/**
	 * Chooses which checks handleOkAction runs: DATE validates the range and NUMERIC validates the
	 * text.
	 */
	private CColumnConfiguration.FilterType filterType;

	private void setupDebugIds() {
		MainLayout.setDebugId(okButton, "facets_popup_ok");
		MainLayout.setDebugId(cancelLink, "facets_popup_cancel");
	}

	/**
	 * Divide into 2 hour line.AM, PM
	 */
	private static List<String> setHoursList() {
		// Sized for the AM and PM copies of every label.
		List<String> dateHors = new ArrayList<String>(hours.length * 2);
		for (String hour : hours)
		{
			dateHors.add(hour + " " + AM_HOUR);
		}
		for (String hour : hours)
		{
			dateHors.add(hour + " " + PM_HOUR);
		}
		return dateHors;
	}

	public void focusTextBox() {
		filterText.setFocus(true);
		// Puts the caret after any text that setConfiguration placed in the box, so typing appends
		// to it.
		filterText.setCursorPos(filterText.getText().length());
	}

	/**
	 * Builds one labelled row of date box, hour list and clear link for either end of the range,
	 * and records the box and list in the from or to fields that OK reads. When dateFilter is set,
	 * its time is turned into a list label so the list opens on the stored half hour.
	 */
	public Widget addDatePicker(Date dateFilter, final boolean isFromDate) {
		// create DatePicker
		final DatePicker datePicker = new DatePicker();
		DatePickerFilter datePickerFilter = new DatePickerFilter();
		//Label to display selected date
		final Label text = new Label();
		// create DatePicker change selection event to update the label
		datePicker.addValueChangeHandler(new ValueChangeHandler<Date>() {
			public void onValueChange(ValueChangeEvent<Date> event) {
				Date date = event.getValue();
				String dateString = DateTimeFormat.getMediumDateFormat().format(date);
				text.setText(dateString);
			}
		});

		Date currentDate = null;
		// This is setting default value to from and to date box
		String selectedHourAndMinutes = null;
		if (dateFilter != null) {
			currentDate = dateFilter;
			// For example, a date at 13:30 gives "1:30 PM".
			selectedHourAndMinutes = getSelectedHoursAndMinutes(dateFilter);
		}
		//Build main layout 
		VerticalPanel vPanel = new VerticalPanel();
		vPanel.addStyleName("datePanel");
		vPanel.add(new HTML(datePickerFilter.cwDatePickerLabel(isFromDate)));
		// Set panel which contains date box and hours selection list
		HorizontalPanel hPanel = new HorizontalPanel();
		hPanel.setStyleName("datePickerContainer");
		hPanel.getElement().setId("datePickerContainer");
		// create date box and set current date
		final DateBoxFilter dateBox = getDateBoxFilter(isFromDate, currentDate);
		DateTimeFormat dateFormat =  DateTimeFormat.getLongDateFormat();
		
		dateBox.setFormat(new DateBox.DefaultFormat(dateFormat));	
		setDateBoxHandlers(dateBox);
		// Each date row gets its own list with all 48 labels.
		ListBox hoursSelection = getHoursSelectionList();
		// Set value for hours from date
		hoursSelection.setStyleName("hoursSelectionListBox");
		// With no initial date, or one off the half-hour steps, the list keeps its default
		// selection, which is the first item, "12:00 AM".
		if (!Strings.isNullOrEmpty(selectedHourAndMinutes)) {
			int selectedIndex = getSelectedIndex(hoursSelection, selectedHourAndMinutes);
			// getSelectedIndex returns the item count when no label matches, so this test skips
			// the selection in that case.
			if (selectedIndex < hoursSelection.getItemCount()) {
				hoursSelection.setSelectedIndex(selectedIndex);
			}
		}
		// Stored so setHourFromListBox can read the chosen time for this end of the range on OK.
		if (isFromDate) {
			fromHoursSelection = hoursSelection;
		} else {
			toHoursSelection = hoursSelection;
		}

		Anchor clear = new Anchor("clear");
		clear.addStyleName("dateLinks");
		clear.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Resets both the date and the time, back to index 0, "12:00 AM".
				dateBox.setValue(null);
				hoursSelection.setSelectedIndex(0);
			}
		});
		hPanel.add(dateBox);
		hPanel.add(hoursSelection);
		hPanel.add(clear);
		vPanel.add(hPanel);
		return vPanel;
	}

	private void setDateBoxHandlers(final DateBoxFilter dateBox) {
		//Disallow writing to date box
		dateBox.getTextBox().addKeyPressHandler(new KeyPressHandler() {
			public void onKeyPress(KeyPressEvent event) {
				((TextBox)event.getSource()).cancelKey();
			}
		});
		// Clicking the text opens the picker, the only way left to enter a date.
		dateBox.getTextBox().addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				dateBox.showDatePicker();
			}
		});
	}

	/**
	 * Get index of a hour from hoursSelection box by value. Used to set
	 * current value after creating DateBox
	 */
	private int getSelectedIndex(ListBox hoursSelection, String selectedHourAndMinutes) {
		// Linear search over the labels; returns getItemCount() when nothing matches, which the
		// caller treats as not found.
		int i = 0;
		while (i < hoursSelection.getItemCount() && !selectedHourAndMinutes.equals(hoursSelection.getItemText(i)))
			i++;
		return i;
	}

	/**
	 * Get hours and minutes by selected date
	 * 
	 * @param dateFilter
	 * @return the hours and minute as string format numeric. Ex: 12:30. 
	 * AM, PM at the end
	 */
	private String getSelectedHoursAndMinutes(Date dateFilter) {
		// getHours and getMinutes read the date in the browser's local time zone.
		int hour = dateFilter.getHours();
		String hourSign;
		// 24 format to 12 format
		if (hour < 12) {
			hourSign = AM_HOUR;
			if (hour == 0) {
				hour = 12;
			}
		} else {
			hourSign = PM_HOUR;
			if (hour != 12) {
				hour = hour - 12;
			}
		}
		// Zero minutes become "00" to match the list labels; other minutes keep their plain
		// number, so 30 gives "1:30 PM" while 5 gives "1:5 PM", which matches no label.
		String minutes = dateFilter.getMinutes() == 0 ? "00" : String.valueOf(dateFilter.getMinutes());
		return hour + ":" + minutes + " " + hourSign;
	}

	/**
	 * Get ListBox with hours
	 */
	private ListBox getHoursSelectionList() {
		ListBox hoursSelectionList = new ListBox();
		for (String hour : dateHours)
		{
			hoursSelectionList.addItem(hour);
		}
		return hoursSelectionList;
	}

	/**
	 * Get date box filter by set current date and set to date box or from date box
	 */
	private DateBoxFilter getDateBoxFilter(boolean isFromDate, Date currentDate) {
		// The box keeps the date and applies it later in setFormat.
		DateBoxFilter dateBoxFilter = new DateBoxFilter(currentDate);
		if (isFromDate) {
			fromDateBox = dateBoxFilter;
		} else {
			toDateBox = dateBoxFilter;
		}
		// Returns the box just stored, the same object as dateBoxFilter.
		return isFromDate ? fromDateBox : toDateBox;
	}

	/**
	 * DatePickerFilter class is used for set labels of date picker
	 */
	private class DatePickerFilter implements CwConstants {

		@Override
		public String cwDatePickerBoxLabel() {
			return "";
		}

		@Override
		public String cwDatePickerDescription() {
			return null;
		}

		@Override
		public String cwDatePickerLabel(boolean fromField) {
			// Of these methods, this panel reads only cwDatePickerLabel, which gives "From:" or
			// "To:" above each date row.
			String label = "From:";
			if (!fromField) {
				label = "To:";
			}
			return label;
		}

		@Override
		public String cwDatePickerName() {
			return null;
		}
	}

	/**
	 * Override of DateBox that sets the initial value when the 
	 * format is set
	 */
	private class DateBoxFilter extends DateBox {
		/**
		 * Date to show once the format is set; null leaves the box empty.
		 */
		private Date selectedDate;

		DateBoxFilter (Date currentDate)  {
			this.selectedDate = currentDate;
		}

		@Override
		public void setFormat(DateBox.Format format) {
			// The value is set before the format, so the box shows the stored date as soon as
			// addDatePicker sets its format.
			super.setValue(selectedDate);
			super.setFormat(format);
		}
	}

	/**
	 * Chooses one filter form. A non-empty filterValues array comes first, then DATE builds the
	 * two date rows; otherwise the text box stays in view and is filled with filter for TEXT,
	 * NUMERIC or any non-null filter. Each call adds widgets to filterValuesContainer. The handler
	 * must be set before this call for the initial applySorting to reach it.
	 */
	public void setConfiguration(Boolean sorting, String filter, FilterValue[] filterValues,
			DateFilterValue dateFilterValue, CColumnConfiguration.FilterType filterType, final boolean shouldDisplaySorting) {
		this.sorting = sorting;
		this.filterType = filterType;
		if (null != filterValues && filterValues.length > 0) {
			// The text box is hidden in the checklist and date forms, yet its text is still sent
			// to applyAll on OK.
			filterTextPanel.setVisible(false);
			this.filterValues = filterValues;
			allCheckBox = new CheckBox();
			allCheckBox.setText(messages.baseAll());
			// Pushes the select-all state down to every value row.
			allCheckBox.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					boolean value = allCheckBox.getValue();
					for (Widget widget : filterValuesContainer) {
						if (widget instanceof FilterValuePanel) {
							FilterValuePanel fvp = (FilterValuePanel) widget;
							fvp.setChecked(value);
						}
					}
				}
			});

			// One handler, shared by all rows, keeps the select-all box in step after each single
			// click.
			ClickHandler allSelectedHandler = new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					updateSelectAllCheckbox();
				}
			};

			FlowPanel panel = new FlowPanel();
			panel.add(allCheckBox);

			filterValuesContainer.add(panel);
			for (FilterValue fv : filterValues) {
				FilterValuePanel fvPanel = new FilterValuePanel(fv);
				fvPanel.addClickHandler(allSelectedHandler);
				filterValuesContainer.add(fvPanel);
			}

			// Sets the select-all box from the rows' initial states, so it starts checked only
			// when every FilterValue arrived checked.
			updateSelectAllCheckbox();
		} else if (CColumnConfiguration.FilterType.DATE.equals(filterType)) {
			filterTextPanel.setVisible(false);
			filterValuesContainer
					.add(addDatePicker(dateFilterValue != null ? dateFilterValue.getFromDate() : null, true));
			filterValuesContainer.add(addDatePicker(dateFilterValue != null ? dateFilterValue.getToDate() : null, false));
		} else if (CColumnConfiguration.FilterType.TEXT.equals(filterType)
				|| CColumnConfiguration.FilterType.NUMERIC.equals(filterType) || null != filter) {
			filterText.setText(filter);
		}
		// Sends the initial direction to the handler and marks the matching label; when sorting is
		// hidden the labels stay unmarked and the handler is not told.
		if (shouldDisplaySorting) {
			updateSorting();
		}

		displayHideSortButtons(shouldDisplaySorting);
	}

	private void displayHideSortButtons(boolean visible) {
		ascSortingButton.setVisible(visible);
		descSortingButton.setVisible(visible);
	}

	public void setHandler(final Handler handler) {
		this.handler = handler;
	}

	void handleOkAction() {
		if (null != handler) {
			FilterValue[] result = null;
			// When the select-all box is checked, result stays null, so applyAll gets no value
			// list rather than all of the values.
			if (null != filterValues && !allCheckBox.getValue()) {
				for (Widget widget : filterValuesContainer) {
					if (widget instanceof FilterValuePanel) {
						FilterValuePanel fvp = (FilterValuePanel) widget;
						// Copies each row's state back onto the FilterValue with the same non-null
						// value; a FilterValue whose value is null is not updated here, and among
						// duplicate values only the first match is.
						for (FilterValue fv : filterValues) {
							if (null != fv.getValue() && fv.getValue().equals(fvp.getFilterValue().getValue())) {
								fv.setChecked(fvp.isChecked());
								break;
							}
						}
					}
				}
				// The caller gets back the same array it passed in, now carrying the user's
				// checks.
				result = filterValues;
			}
			
			if(CColumnConfiguration.FilterType.DATE.equals(filterType)) {
				// These boxes are assigned by addDatePicker when setConfiguration builds the date
				// rows.
				Date fromDate = fromDateBox.getValue();
				Date toDate = toDateBox.getValue();
				
				
				// When both dates are empty, dateFilterValue is cleared to null.
				if (fromDate == null && toDate == null) {
					dateFilterValue = null;
				}
				if (fromDate != null || toDate != null) {
					// The range is stored before validation, so an invalid range still replaces
					// dateFilterValue while the error dialog shows and nothing is applied.
					setDateFilterValue(fromDate, toDate);
					String errorMessage = isValidDate(fromDate, toDate);
					if (!Strings.isNullOrEmpty(errorMessage)) {
						com.branovia.vmanage.server.client.widgets.ErrorDialog errorDialog = new com.branovia.vmanage.server.client.widgets.ErrorDialog(
								errorMessage);
						errorDialog.show();
						errorDialog.center();
						// Returning here leaves the popup open so the user can correct the dates.
						return;
					}
				}
			}
			
			if(CColumnConfiguration.FilterType.NUMERIC.equals(filterType)) {
				// Empty text passes, since the pattern allows zero digits; signs and decimal
				// points fail.
				if (!isNumericValue()) {
					com.branovia.vmanage.server.client.widgets.ErrorDialog errorDialog = new com.branovia.vmanage.server.client.widgets.ErrorDialog(
							messages.numericFilterNotValid());
					errorDialog.show();
					errorDialog.center();
					return;
				}
			}
			
			// Blank or all-space text is trimmed and sent as null.
			handler.applyAll(sorting, Strings.emptyToNull(filterText.getText().trim()), result, dateFilterValue);
		}
	}
	
	/**
	 * Returns the first error found, or null when the range is valid. The future check runs first,
	 * so a future from date that is also after the to date reports only the future error. A to
	 * date on its own, even one in the future, passes.
	 */
	private String isValidDate(Date fromDate, Date toDate) {
		String message = null;
		if (fromDate != null) {
			if (fromDate.after(new Date())) {
				message = messages.fromDateIsInFuture();
			}
		}
		
		if (message == null) {
			if (fromDate != null && toDate != null) {
				//The from date cannot be after the to date
				if (fromDate.after(toDate)) {
					message = messages.dateFilterNotValid();
				}
			}	
		}
		
		return message;
	}

	private boolean isNumericValue() {
		String value = filterText.getValue();
		// matches tests the whole string, so "12a" fails while "0042" passes.
		return value.matches("[0-9]*"); 
	}
	/**
	 * Set date filter value by from and to date
	 * 
	 * @param fromDate
	 * @param toDate
	 */
	private void setDateFilterValue(Date fromDate, Date toDate) {
		// A new object each time, so an end that was cleared does not keep an older date.
		dateFilterValue = new DateFilterValue();
		if (fromDate != null) {
			// Each chosen date takes its time from its own hour list before it is stored.
			setHourFromListBox(fromDate, true);
		}
		if (toDate != null) {
			setHourFromListBox(toDate, false);
		}
		dateFilterValue.setFromDate(fromDate);
		dateFilterValue.setToDate(toDate);
	}

	/**
	 * Set the value from hours selection to date by selected date. The date can be from or to date.
	 * 
	 * @param selectedDate
	 * @param isFromDate
	 */
	private void setHourFromListBox(Date selectedDate, boolean isFromDate) {
		// The items were added with addItem(String), so each value equals its label, such as "3:00
		// PM".
		String selectedHourAndMinutes = isFromDate ? fromHoursSelection.getValue(fromHoursSelection.getSelectedIndex())
				: toHoursSelection.getValue(toHoursSelection.getSelectedIndex());
		setSelectedHourAndMinutes(selectedDate, selectedHourAndMinutes);
		// The to end gets 59 seconds so its whole chosen minute falls inside the range; for
		// example, a to time of 3:00 PM becomes 15:00:59.
		selectedDate.setSeconds(isFromDate ? 0 : 59);
	}

	/**
	 * Set selected date, as hours and minutes by selected hours and minutes
	 * 
	 * @param currentDate
	 * @param selectedHourAndMinutes
	 */
	private void setSelectedHourAndMinutes(Date currentDate, String selectedHourAndMinutes) {

		// The label splits into "3:00" and "PM", and then into hour and minute numbers.
		String[] selectedHourAndMinutesArray = selectedHourAndMinutes.split(" ");
		String[] hourAndMinuteArray = selectedHourAndMinutesArray[0].split(":");
		int hour = Integer.valueOf(hourAndMinuteArray[0]);
		int minutes = Integer.valueOf(hourAndMinuteArray[1]);
		// AM, PM to 24 hour format
		if (selectedHourAndMinutesArray[1].equals(AM_HOUR)) {
			if (hour == 12) {
				hour = 0;
			}
		} else {
			if (hour != 12) {
				hour += 12;
			}
		}
		// Only hours and minutes change; the day chosen in the date box is kept.
		currentDate.setHours(hour);
		currentDate.setMinutes(minutes);
	}

	void handleCancelAction() {
		if (null != handler) {
			handler.cancel();
		}
	}

	private void updateSelectAllCheckbox() {
		// Starts true and ANDs in each row, so one unchecked row clears the select-all box.
		boolean isAllSelected = true;
		for (Widget widget : filterValuesContainer) {
			if (widget instanceof FilterValuePanel) {
				isAllSelected &= ((FilterValuePanel) widget).isChecked();
			}
		}
		// Called only from the checklist form, which builds allCheckBox.
		allCheckBox.setValue(isAllSelected);
	}

	private void initDefaultHandlers() {
		// Each click fixes the direction and reports it at once, without waiting for OK.
		ascSortingButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				sorting = true;
				updateSorting();
			}
		});

		descSortingButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				sorting = false;
				updateSorting();
			}
		});
	}

	/**
	 * Notifies the handler when one is set, then moves the fp_selected_sort class onto the parent
	 * of the chosen label.
	 */
	private void updateSorting() {
		if (null != handler) {
			handler.applySorting(sorting);
		}
		// Both classes are removed first, so at most one label is marked.
		ascSortingButton.getElement().getParentElement().removeClassName("fp_selected_sort");
		descSortingButton.getElement().getParentElement().removeClassName("fp_selected_sort");
		if (null != sorting) {
			if (sorting) {
				ascSortingButton.getElement().getParentElement().addClassName("fp_selected_sort");
			} else {
				descSortingButton.getElement().getParentElement().addClassName("fp_selected_sort");
			}
		}
	}

	/**
	 * One checklist row: a checkbox for a FilterValue, followed by its count in parentheses.
	 */
	private class FilterValuePanel extends FlowPanel {
		private FilterValue filterValue;
		private CheckBox checkBox;

		public FilterValuePanel(FilterValue fv) {
			this.filterValue = fv;

			// Falls back to the raw value when no label is given.
			String label = fv.getLabel();
			if (null == label) {
				label = fv.getValue();
			}

			checkBox = new CheckBox(label);
			checkBox.addStyleName("filterCheckbox");
			// Starts from the FilterValue's own state, which handleOkAction later overwrites from
			// this checkbox.
			checkBox.setValue(fv.isChecked());
			add(checkBox);
			InlineHTML html = new InlineHTML("&nbsp;("+fv.getCount()+")");
			html.addStyleName("fp_values_count");
			add(html);

		}

		public void addClickHandler(ClickHandler handler) {
			checkBox.addClickHandler(handler);
		}

		public Boolean isChecked() {
			return checkBox.getValue();
		}

		public void setChecked(Boolean checked) {
			checkBox.setValue(checked);
		}

		public FilterValue getFilterValue() {
			return filterValue;
		}
	}

	/**
	 * Interface for create constants
	 */
	public interface CwConstants extends Constants {

		String cwDatePickerName();

		String cwDatePickerDescription();

		/**
		 * Implemented by hand in DatePickerFilter; from chooses between the "From:" and "To:"
		 * labels.
		 */
		String cwDatePickerLabel(boolean from);

		String cwDatePickerBoxLabel();
	}
}
