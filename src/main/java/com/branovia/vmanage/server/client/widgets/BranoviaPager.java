/*
 * Renders a page bar for a GWT cell display: a previous anchor, numbered page links and a next
 * anchor in one flow panel. The constructor wires the two anchors to setPage, and
 * onRangeOrRowCountChanged rebuilds the panel every time the display's range or row count changes.
 * Page numbers are zero-based inside the code but shown one-based. setPageStart moves the visible
 * range while keeping its length, and getCalculatePageStart and getCurrentPage convert between row
 * positions and pages for callers.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.cellview.client.AbstractPager;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Upper bound on page entries drawn in the window; further pages are reached through the first or
 * last link.
 */
public class BranoviaPager extends AbstractPager {
	private static final int VISIBLE_PAGES_COUNT = 5;
	
	private Anchor prevPage;
	private Anchor nextPage;

	private Panel panel;

	public BranoviaPager() {
	    prevPage = new Anchor();
	    prevPage.setStyleName("prev");
	    prevPage.addClickHandler(new ClickHandler() {

	        public void onClick(ClickEvent event) {
	           int i = getPage();
	           if ( i > 0)
	                setPage( i - 1);
	        }

	    });
	    nextPage = new Anchor();
	    nextPage.setStyleName("next");
	    nextPage.addClickHandler(new ClickHandler() {

	        public void onClick(ClickEvent event) {
	            int i = getPage();
	            // The bound is the page count itself, so the check passes on the last page too.
	            if ( i < getPageCount())
	                 setPage( i + 1);
	        }

	    });

	    panel = new FlowPanel();
	    panel.addStyleName("pages white_space_nowrap");
	    initWidget(panel);
	    panel.add(prevPage);
	    panel.add(nextPage);
	}

	@Override
	public void firstPage() {
		super.firstPage();
	}

	@Override
	protected void onRangeOrRowCountChanged() {
		// Everything is removed and re-added in display order, so prev must come first and next
		// last.
		panel.clear();
		panel.add(prevPage);
		
		if (getPageCount() > 0) {			
			int startPage = 0;
			
			// From page 5 onward the window starts at the current page, e.g. page 7 of 20 gives
			// startPage 7.
			if (getPage() >= VISIBLE_PAGES_COUNT) {
				startPage = getPage();
			}
			
			// Near the end the window is pinned to the last five pages: page 17 of 20 leaves 3
			// pages, so startPage is 15 and labels 16 to 20 appear.
			if (getPageCount() - VISIBLE_PAGES_COUNT > 0 && getPageCount() - getPage() < VISIBLE_PAGES_COUNT) {
				startPage = getPageCount() - VISIBLE_PAGES_COUNT;
			}				
			
			if (startPage > 0) {
				panel.add(getPageLink(0));				
				panel.add(getDots());
			}
						
			int i = startPage;
			int limit = Math.min(startPage + VISIBLE_PAGES_COUNT, getPageCount());
			// With dots on both sides the window shrinks by two: page 7 of 20 gives limit 12, then
			// 10, so labels 8 to 10 appear.
			if (startPage > 0 && startPage + VISIBLE_PAGES_COUNT < getPageCount()) {
				limit -= 2;
			}
			
			for (; i < limit ; i++) {
				if (i!=getPage()) {
					panel.add(getPageLink(i));
				} else {
					panel.add(getCurrPage(i + 1));
				}
			}
						
			// After the loop, i is below the page count only when the last page fell outside the
			// window, so dots and a link to it are appended.
			if (i != getPageCount()) {
				panel.add(getDots());
				panel.add(getPageLink(getPageCount() - 1));
			}			
		} else {
			// With no pages a current-page marker "1" is still shown.
			panel.add(getCurrPage(1));
		}
		
		panel.add(nextPage);
	}

	/**
	 * Takes the one-based label, unlike getPageLink, which takes the zero-based index.
	 */
	private IsWidget getCurrPage(int page) {
		InlineHTML curr = new InlineHTML("" + page);
		curr.addStyleName("curr_page");
		return curr;
	}

	private Anchor getPageLink(final int page){
		Anchor pageLink = new Anchor();
		pageLink.setText("" + (page + 1));		
		
		pageLink.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				 setPage( page);
				
			}
		});
		
		return pageLink;
	}

	private Widget getDots() {
		InlineHTML dots = new InlineHTML("...");
		dots.setStyleName("paging_dots");
		return dots;
	}

	@Override
	protected void setPageStart(int index) {
		// Only the start changes; the current range length is reused as the page size.
		int rangeLength = getDisplay().getVisibleRange().getLength();		
		getDisplay().setVisibleRange(index, rangeLength);
	}

	/**
	 * Returns the first row of the page holding a row position. With 50 rows and pageSize 10,
	 * rowIndex 25 gives 20 and rowIndex 50 gives 40. rowIndex 0 with currentPage 25 gives 50, and
	 * rowIndex 1 to 10 gives 0.
	 */
	public int getCalculatePageStart(int listSize, int pageSize, int currentPage, int rowIndex) {
		int startPage = 0;
		if (rowIndex > pageSize) {
			startPage = rowIndex < listSize ? rowIndex 
					: rowIndex == listSize ? rowIndex - 1 : currentPage - pageSize;
			startPage = startPage / pageSize;
		} else if (rowIndex == 0) {
			if (currentPage > pageSize && currentPage % pageSize != 0) {
				startPage = listSize / pageSize;
			} else {
				startPage = currentPage / pageSize;
			}
		}
		return startPage * pageSize;

	}

	/**
	 * One-based page of the visible range: start 20 with length 10 gives page 3.
	 */
	public int getCurrentPage() {
		int startRange = getDisplay().getVisibleRange().getStart();
		int length = getDisplay().getVisibleRange().getLength();
		int page = 1;
		if (startRange != 0){
			page = (startRange / length) + 1;
		}

		return page;
	}
}
