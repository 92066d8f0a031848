/*
 * Cell that renders HTML through a given renderer and calls the subclass's onClick with the cell
 * value when BrowserEventUtils judges a click or keydown event to be a click.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.branovia.vmanage.server.client.commons.BrowserEventUtils;

public abstract class ClickableCell<T> extends AbstractSafeHtmlCell<T> {

	@Override
	public void onBrowserEvent(Cell.Context context, Element parent, T value,
			NativeEvent event, ValueUpdater<T> valueUpdater) {
		super.onBrowserEvent(context, parent, value, event, valueUpdater);
		if (BrowserEventUtils.getInstance().isEventClick(event)) {
			onClick(value);
		}
	}

	public abstract void onClick(T value);
	
	public ClickableCell(SafeHtmlRenderer<T> renderer) {
		// Registering click and keydown is what lets onBrowserEvent receive those events.
		super(renderer, "click", "keydown");
	}

	@Override
	protected void render(Context context, SafeHtml data, SafeHtmlBuilder sb) {
		// A null rendering adds no markup.
		if (data != null) {
			sb.append(data);
		}
	}

}
