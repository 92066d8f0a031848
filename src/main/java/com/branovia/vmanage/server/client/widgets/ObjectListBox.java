/*
 * A value list box whose item labels come from a one-method renderer supplied by the caller.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.text.shared.Renderer;
import com.google.gwt.user.client.ui.ValueListBox;

import java.io.IOException;
import java.util.Arrays;

public class ObjectListBox<T> extends ValueListBox<T> {


	public ObjectListBox(final ListBoxRenderer<T> listBoxRenderer, T[] acceptableValues, T defaultValue) {
		// Adapts the caller's renderer to GWT's Renderer; the appendable variant reuses the string
		// form.
		super(new Renderer<T>() {
			@Override
			public String render(T object) {
				return listBoxRenderer.render(object);
			}

			@Override
			public void render(T object, Appendable appendable) throws IOException {
				String s = render(object);
				appendable.append(s);
			}
		});

		// The default value is set before the acceptable values; the array is wrapped as a list
		// view, not copied.
		setValue(defaultValue);
		setAcceptableValues(Arrays.asList(acceptableValues));
	}


	public interface ListBoxRenderer<T> {

		String render(T object);

	}

}
