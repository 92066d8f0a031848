/*
 * Drives a form for creating or editing a backend: it combines a backend name, an uploaded plugin
 * file and an endpoint server picked from suggestions fetched through the library service. A
 * plugin is uploaded through a hidden file input inside a multipart POST form, which submits as
 * soon as a file is chosen. The JSON reply to that submit sets the shared pluginId that download
 * and validation then use. The endpoint server id is resolved lazily by matching the suggest box
 * text against the last suggestions received.
 */
package com.branovia.vmanage.server.client.modules.library.backends.form.backend;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.json.client.JSONException;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.branovia.vmanage.server.client.commons.widgets.form.filter.CustomSuggestBox;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.commons.ItemSuggestion;
import com.branovia.vmanage.server.client.model.modules.library.CBackend;
import com.branovia.vmanage.server.client.modules.library.backends.BackendsMessages;
import com.branovia.vmanage.server.client.modules.library.events.PluginUploadedEvent;
import com.branovia.vmanage.server.client.modules.library.service.LibraryGwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.SingleErrorDialog;

import java.util.Collection;

public class BackendsFormController {
	private BackendsFormLayout layout;
	/**
	 * Null means no plugin is chosen; it is set from an upload reply or by fillFormWithData, and
	 * cleared on a failed parse or clearContent.
	 */
	private Long pluginId;
	private FileUpload fileUpload;
	private EventBus eventBus;
	/**
	 * Last suggestion list returned by the service, kept so getEndPointServerId can map display
	 * text back to a key.
	 */
	private Collection<ItemSuggestion> suggestions;
	/**
	 * Cached id of the chosen server; the suggest box's value-change handler resets it so it is
	 * re-resolved from the current text.
	 */
	private Long endPointServerId = null;
	private LibraryGwtServiceAsync service;
	private static final String UPLOAD_ACTION_URL = "services/backendPluginUpload";	
	private static final String DOWNLOAD_ACTION_URL = "services/backendPluginDownload?backendPluginId=";
	/**
	 * JSON keys read from the upload reply.
	 */
	private static String PLUGIN_ID = "id";
	private static String PLUGIN_FILE_NAME = "fileName";
	private CustomSuggestBox customSuggestBox;
	private BackendsMessages backendsMessages;

	@Inject
	public BackendsFormController(LibraryGwtServiceAsync service, EventBus eventBus, BackendsMessages backendsMessages) {
		this.service = service;
		this.eventBus = eventBus;
		this.backendsMessages = backendsMessages;
		layout = new BackendsFormLayout();
		// The layout must exist first, because this call places the suggest box into it and
		// addHandlers registers on its widgets.
		createEndPointServerSuggestBox();
		addHandlers();
	}
	
	/**
	 * Builds a new hidden file input on each call and puts it in the cleared upload form, so the
	 * form never holds more than this one input.
	 */
	private void createFileUploadForm() {
		fileUpload = new FileUpload();
		fileUpload.setName("uploadFormElement");
		fileUpload.setVisible(false);
		fileUpload.addChangeHandler(new ChangeHandler() {
			
			@Override
			public void onChange(ChangeEvent event) {
				layout.getPluginUploadForm().submit();
				
			}
		});
	    
	    FormPanel form = layout.getPluginUploadForm();
	    form.setAction(UPLOAD_ACTION_URL);
	    form.setEncoding(FormPanel.ENCODING_MULTIPART);
	    form.setMethod(FormPanel.METHOD_POST);
	    form.clear();
	    form.add(fileUpload);
		
	}

	
	private void createFileDownloadForm() {
		// Downloading needs a plugin; without one an error dialog asks the user to select one.
		if (pluginId != null){
			FormPanel form = layout.getPluginDownloadForm();
			// For example, pluginId 42 gives "services/backendPluginDownload?backendPluginId=42".
			form.setAction(DOWNLOAD_ACTION_URL + pluginId);
			form.setEncoding(FormPanel.ENCODING_MULTIPART);
		    form.setMethod(FormPanel.METHOD_POST);
		    form.submit();
		} else {
			ErrorDialog errorDialog = new SingleErrorDialog(backendsMessages.selectPlugin());
			errorDialog.center();
		}
		
	}
	

	private void createEndPointServerSuggestBox(){
		customSuggestBox = new CustomSuggestBox(new SuggestOracle() {
			
			@Override
			public void requestSuggestions(final SuggestOracle.Request request,
					final SuggestOracle.Callback callback) {
				// Shorter queries send no request, and the callback is never answered for them.
				if(request.getQuery().length() >= customSuggestBox.getMinInputLength()) {
					service.getSuggestions(request,new DefaultAsyncCallback<SuggestOracle.Response>() {
						
						@Override
						public void onSuccess(SuggestOracle.Response result) {
							// The cast assumes the service returns ItemSuggestion items; the list
							// goes both to the box and to the field used for id lookup.
							BackendsFormController.this.suggestions = (Collection<ItemSuggestion>) result.getSuggestions();
							BackendsFormController.this.customSuggestBox.setSuggestions(BackendsFormController.this.suggestions);
							callback.onSuggestionsReady(request, result);
							
						}
					});
				}
				
			}
		}, backendsMessages.serverLbl(),true);
		customSuggestBox.setLimit(5);
		customSuggestBox.addValueChangeHandler(new ValueChangeHandler<String>() {

			@Override
			public void onValueChange(ValueChangeEvent<String> event) {
				// Any edit to the text drops the resolved id, so a stale id never outlives a
				// changed server name.
				endPointServerId = null;
				
			}
		});
		
		layout.setEndPointServerWidget(customSuggestBox);
	}
	private void addHandlers() {
		
		layout.asWidget().addAttachHandler(new AttachEvent.Handler() {
			
			@Override
			public void onAttachOrDetach(AttachEvent event) {
				// The upload form is rebuilt on every attach, not on detach, so each time the form
				// is shown it gets a fresh input.
				if (event.isAttached()){
					createFileUploadForm();
				}
			}
		});
		
		layout.setUploadClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				// The file input is hidden, so the anchor's click is forwarded to it to open the
				// browser's file chooser.
				clickOnInputFile(fileUpload.getElement());		
				
			}
		});
		
		
		layout.setDownloadClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				createFileDownloadForm();
				
			}
		});
		
        layout.getPluginUploadForm().addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
			
		
			public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
				try {
					String message = event.getResults();
					// A null or empty reply is ignored and leaves the current plugin unchanged.
					if (!Strings.isNullOrEmpty(message)){
						// A response whose h1 heading starts with "HTTP Status 400" or
						// "HTTP Status 500" is shown as an error page.
						if(message.contains("<h1>HTTP Status " + 400) || message.contains("<h1>HTTP Status " + 500)){
							// Splitting on the h1 tags puts the heading text at index 1. For
							// example, "<h1>HTTP Status 400 - Bad plugin</h1>" gives "HTTP Status
							// 400 - Bad plugin", and dropping the first 17 characters leaves " Bad
							// plugin".
							String[] split = message.split("<h1>|</h1>");
							String errorMessage = split[1];
							String statusErrorString = "HTTP Status 400 -";
							errorMessage = errorMessage.substring(statusErrorString.length());
							ErrorDialog errorDialog = new SingleErrorDialog(errorMessage);
							errorDialog.center();
						} else {
			                String uploadResult = Strings.nullToEmpty(event.getResults()).trim();
			                JSONValue jsonValue = JSONParser.parseStrict(uploadResult);
			
				            JSONObject jsonObj = jsonValue.isObject();
				            // JSON numbers arrive as doubles, so the id is narrowed to long.
				            pluginId = (long) jsonObj.get(PLUGIN_ID).isNumber().doubleValue();
				            String fileName = jsonObj.get(PLUGIN_FILE_NAME).isString().stringValue();
				            layout.setPluginName(fileName);
				            eventBus.fireEvent(new PluginUploadedEvent());
				            // The form is cleared and rebuilt so the next file choice starts from
				            // an empty input.
				            layout.getPluginUploadForm().clear();
				            createFileUploadForm();
			            }
					}
		            
				} catch (JSONException e) {
					// Only JSON parse errors are caught here; they reset both the shown plugin
					// name and pluginId.
					layout.clearPluginName();
					pluginId = null;
					ErrorDialog errorDialog = new SingleErrorDialog("Error parsing JSON result from the server");
					errorDialog.center();
				}
				
				
			}
		});
		
	}
	
	/**
	 * JSNI method that calls the DOM click() on the given element.
	 */
	private native static void clickOnInputFile(Element el) /*-{
		el.click();
	}-*/;
	
	public Widget asWidget() {
		return layout.asWidget();
	}

	public Long getPluginId() {
		return pluginId;
	}
	
	public String getBackendName(){
		return layout.getBackendName();
	}

	public void clearContent() {
		layout.clearContent();
		clearInvalid();
		customSuggestBox.clearValue();
		pluginId = null;
		endPointServerId = null;		
	}
	
	public Long getEndPointServerId(){
		// Picks the first suggestion whose display string equals the box text exactly. The id
		// stays null if no suggestions have been fetched or none match. An id set by
		// fillFormWithData is returned as is.
		if(endPointServerId == null && suggestions != null){
			for (ItemSuggestion suggestion : suggestions) {
				if(customSuggestBox.getValue().equals(suggestion.getDisplayString())){
					endPointServerId = suggestion.getKey();
					break;
				}
			}
		}
		return endPointServerId;
	}
	
	/**
	 * Checks run in order: name, plugin, then server. Only the first failure is reported, in a
	 * single dialog.
	 */
	public Boolean isValid(){
		boolean isValid = true;
		String errorMessage = "";
		if(!layout.isBackendNameValid()){
			errorMessage = backendsMessages.incorrectBackendName();
			isValid = false;
		}
		if(getPluginId() == null && isValid){
			errorMessage = backendsMessages.incorrectPlugin();
			isValid = false;
		}
		// getEndPointServerId may cache the resolved id as a side effect of this check.
		if((!customSuggestBox.isValid() || getEndPointServerId() == null) && isValid){
			errorMessage = backendsMessages.incorrectEndPointServer();
			isValid = false;
		}

		if(!isValid){
			ErrorDialog errorDialog = new SingleErrorDialog(errorMessage);
			errorDialog.center();
		}
		return isValid;
	}

	/**
	 * The ids are written after the text values. So if setting the suggest box text raises a value
	 * change, the handler's reset of the id happens before the stored id is written.
	 */
	public void fillFormWithData(CBackend backend) {
		layout.setBackendName(backend.getName());
		customSuggestBox.setValue(backend.getEndpointServerDisplayValue());
		layout.setPluginName(backend.getPluginName());
		pluginId = backend.getPluginId();
		endPointServerId = backend.getEndpointServerId();
	}
	
	/**
	 * Clears the invalid marking on the name field and on the suggest box.
	 */
	public void clearInvalid(){
		layout.clearInvalid();
		customSuggestBox.clearInvalid();
	}
}
