/*
 * Shows one portion of a log in a scrolling HTML area and pages through it with first, previous,
 * next and last links. Each link replaces the text with a loading placeholder and asks the
 * RefreshHandler for a start index. The fetched CLogPortion then comes back through setManagerLog,
 * which sets link visibility and shows the escaped text. The links do nothing until
 * addRefreshHandler is called.
 */
package com.branovia.vmanage.server.client.modules.logs.alerts;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.model.CLogPortion;

public class ManagerLogForm extends Composite {
	private static final MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	interface MyUiBinder extends UiBinder<Widget, ManagerLogForm> {
	}

	public interface RefreshHandler {
		// a negative index requests the last portion of the log
		void refresh(long index);
	}

	@UiField
	protected ScrollPanel scrollPanel;
	@UiField
	protected HTML logArea;
	@UiField
	protected Anchor closeButton;
	@UiField
	protected Anchor firstButton;
	@UiField
	protected Anchor nextButton;
	@UiField
	protected Anchor prevButton;
	@UiField
	protected Anchor lastButton;
	/**
	 * Set by setManagerLog; the previous and next links compute their indexes from it.
	 */
	private CLogPortion currentPortion;
	public RefreshHandler refreshHandler;

	@UiHandler("firstButton")
	protected void onGoToTopButtonClick(final ClickEvent event) {
		if (refreshHandler != null) {
			setLoadingStatus();
			refreshHandler.refresh(0);
		}
	}

	@UiHandler("prevButton")
	protected void onPrevButtonClick(final ClickEvent event) {
		if (refreshHandler != null) {
			setLoadingStatus();
			// Steps back one portion size and clamps at 0. A portion starting at 150 with size 100
			// requests 50, and one starting at 60 requests 0.
			refreshHandler.refresh(Math.max(0, currentPortion.getStartPosition() - currentPortion.getPortionSize()));
		}
	}

	@UiHandler("nextButton")
	protected void onNextButtonClick(final ClickEvent event) {
		if (refreshHandler != null) {
			setLoadingStatus();
			// When there is no further portion, next requests the last portion (-1) instead of an
			// index past the end.
			if (currentPortion.hasNext()) {
				refreshHandler.refresh(currentPortion.getEndPosition());
			} else {
				refreshHandler.refresh(-1);
			}
		}
	}

	@UiHandler("lastButton")
	protected void onLastButtonClick(final ClickEvent event) {
		if (refreshHandler != null) {
			setLoadingStatus();
			refreshHandler.refresh(-1);
		}
	}

	public ManagerLogForm() {

		initWidget(uiBinder.createAndBindUi(this));
		setLoadingStatus();
	}

	public void addCloseHandler(final ClickHandler handler) {
		closeButton.addClickHandler(handler);
	}

	public void addRefreshHandler(final RefreshHandler refreshHandler) {
		this.refreshHandler = refreshHandler;
	}

	public void setManagerLog(final CLogPortion result) {
		currentPortion = result;
		// The first link shows whenever the portion does not start at 0, independent of hasPrev.
		// The close and last links are not changed here.
		firstButton.setVisible(result.getStartPosition() > 0);
		prevButton.setVisible(result.hasPrev());
		nextButton.setVisible(result.hasNext());
		// Escaping before newlines become <br/> keeps log text from being read as markup while
		// keeping its line breaks. Scrolling to the bottom then shows the portion's last lines.
		logArea.setHTML(SafeHtmlUtils.htmlEscape(result.getLog()).replace("\n", "<br/>"));
		scrollPanel.scrollToBottom();
	}

	private void setLoadingStatus() {
		logArea.setHTML("<div class=\"loading_in_progress\"></div>");
	}
}
