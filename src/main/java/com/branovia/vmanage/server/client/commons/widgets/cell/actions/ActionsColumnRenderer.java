/*
 * Adapts a subclass's single-argument render to the builder form by appending the SafeHtml it
 * returns.
 */
package com.branovia.vmanage.server.client.commons.widgets.cell.actions;

import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;

public abstract class ActionsColumnRenderer<T> implements SafeHtmlRenderer<T> {

	@Override
	public void render(T object, SafeHtmlBuilder builder) {
		builder.append(render(object));
	}
}
