/*
 * Renders an image column wrapped in a div whose title attribute is the HTML-escaped result of the
 * subclass's getTitle. The image itself is drawn only when the cell value is non-empty, leaving an
 * empty titled div otherwise.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

/**
 * Image column with a title.
 */
public abstract class CustomImageColumn<T> extends BaseTableController.ImageColumn<T> {
	
	public CustomImageColumn() {
    super();
  }

  public CustomImageColumn(Cell<String> cell) {
	  super(cell);
	}
	
 @Override
  public void render(Cell.Context context, T object, SafeHtmlBuilder sb) {
  	sb.appendHtmlConstant("<div title=\"" + SafeHtmlUtils.htmlEscape(String.valueOf(getTitle(object))) + "\">");
  	if (!Strings.isNullOrEmpty(getValue(object))) {
    	super.render(context, object, sb);
  	}
    sb.appendHtmlConstant("</div>");
  } 
	
	public abstract String getTitle(T object);

}
