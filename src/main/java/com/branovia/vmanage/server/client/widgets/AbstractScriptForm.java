/*
 * Base form for editing a script: UiBinder binds name, body and comment text fields, a library
 * chooser and buttons, and subclasses plug in callbacks. The constructor binds the widgets, then
 * fills the chooser from the given list with its first entry selected. Each button click goes to
 * the cancel, save or revert handler if one has been set, and does nothing otherwise. Save passes
 * the current field texts and the chosen library to the save handler.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiFactory;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.model.CLibrary;

import java.io.IOException;
import java.util.List;

public abstract class AbstractScriptForm extends Composite {

	private CancelHandler cancelHandler;
	private SaveHandler saveHandler;
	private RevertHandler revertHandler;

	@UiField
	protected TextBox scriptName;

	@UiField
	protected TextArea scriptBody;

	@UiField
	protected TextBox scriptComment;

	@UiField
	protected ValueListBox<CLibrary> libraryListBox;

	@UiField
	protected Anchor selectAll;

	protected static final int DEFAULT_LIBRARY_INDEX = 0;


	/**
	 * UiBinder calls this to build libraryListBox, so the list box shows each library by its name;
	 * a null entry renders as null.
	 */
	@UiFactory
	protected ValueListBox<CLibrary> createValueListBox() {
		ValueListBox<CLibrary> valueListBox = new ValueListBox<CLibrary>(new Renderer<CLibrary>() {

			@Override
			public String render(CLibrary library) {
				if (library != null) {
					return library.getName();
				} else {
					return null;
				}
			}

			@Override
			public void render(CLibrary object, Appendable appendable) throws IOException {
				String s = this.render(object);
				appendable.append(s);
			}
		});

		return valueListBox;
	}

	@UiHandler("cancelButton")
	protected void onCancelButtonClick(ClickEvent event) {
		if (null != cancelHandler) {
			cancelHandler.cancel();
		}
	}

	@UiHandler("saveButton")
	protected void onSaveButtonClick(ClickEvent event) {
		// The cancel handler runs before the save handler on the same click; if only one of them
		// is set, only that one runs.
		if (null != cancelHandler) {
			cancelHandler.cancel();
		}
		if (null != saveHandler) {
			saveHandler.saveScript(scriptName.getText(), scriptBody.getText(), scriptComment.getText(), libraryListBox.getValue());
		}
	}

	@UiHandler("revertButton")
	protected void onRevertButtonClick(ClickEvent event) {
		if (null != revertHandler) {
			revertHandler.revertChanges();
		}
	}

	public AbstractScriptForm(List<CLibrary> libraries) {
		// Binding must come first, because it fills the @UiField widgets that setLibraries and the
		// selectAll handler use.
		initWidget(uiBinder.createAndBindUi(this));
		
		setLibraries(libraries);
		// Clicking the link selects all text in the script body.
		selectAll.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				scriptBody.selectAll();				
			}
		});
	}

	public void setCancelHandler(CancelHandler cancelHandler) {
		this.cancelHandler = cancelHandler;
	}

	protected void setSaveHandler(SaveHandler saveHandler) {
		this.saveHandler = saveHandler;
	}

	protected void setRevertHandler(RevertHandler revertHandler) {
		this.revertHandler = revertHandler;
	}

	/**
	 * The list must be non-empty: the entry at DEFAULT_LIBRARY_INDEX, index 0, becomes the initial
	 * selection, and an empty list makes get throw IndexOutOfBoundsException.
	 */
	private void setLibraries(List<CLibrary> libraries) {
		libraryListBox.setValue(libraries.get(DEFAULT_LIBRARY_INDEX));
		libraryListBox.setAcceptableValues(libraries);
	}

	static interface Binder extends UiBinder<Widget, AbstractScriptForm> {
	}

	private static final Binder uiBinder = GWT.create(Binder.class);

	public static interface CancelHandler {
		void cancel();
	}

	protected static interface SaveHandler {
		void saveScript(String name, String text, String comment, CLibrary library);
	}

	protected static interface RevertHandler {
		void revertChanges();
	}
}
