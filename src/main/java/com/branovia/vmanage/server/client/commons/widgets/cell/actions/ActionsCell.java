/*
 * Base cell for table columns that renders a value through a SafeHtml renderer and passes each
 * click and keydown on it to a subclass hook. The constructor subscribes to just those two event
 * types, and onBrowserEvent lets the superclass handle the event first, then calls
 * browserEventHandler with the row value.
 */
package com.branovia.vmanage.server.client.commons.widgets.cell.actions;

import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;

/**
 * Abstract template that process the SafeHtml input and set them to
 * {@link SafeHtmlBuilder}.
 * 
 * @param <T>
 *            cell value type
 */

public abstract  class ActionsCell<T> extends AbstractSafeHtmlCell<T>  {	
	
	@Override
	public void onBrowserEvent(Cell.Context context, Element parent, T agentPackage, NativeEvent event, ValueUpdater<T> valueUpdater) {
		super.onBrowserEvent(context, parent, agentPackage, event, valueUpdater);
		browserEventHandler(agentPackage, event);
	}
	
	public abstract void browserEventHandler(T agentPackage, NativeEvent event);

	public ActionsCell(SafeHtmlRenderer<T> renderer) {
		super(renderer, "click", "keydown");
	}
	
	@Override
	protected void render(Cell.Context context, SafeHtml data, SafeHtmlBuilder sb) {
		// A null value yields no markup, so the cell is left empty.
		if (data != null) {
			sb.append(data);
		}
	}
}
