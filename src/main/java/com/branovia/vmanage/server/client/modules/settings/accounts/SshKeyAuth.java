/*
 * Shows an account's SSH key and lets the user replace it by uploading a key file through a hidden
 * multipart form. configure loads the key and passphrase from a credentials object. The upload
 * anchor clicks a hidden file input, and its change handler submits the form with the credentials'
 * uuid and id. The submit-complete handler parses the JSON reply into keySnapshot and decides
 * whether the passphrase boxes show. The getters read that state back, and configure must run
 * first because a chosen file is ignored while credentials is null.
 */
package com.branovia.vmanage.server.client.modules.settings.accounts;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CCredentials;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;

/**
 * Widget of ssh key authentication.
 * Shows the existing ssh key and allows to upload a new one.
 * If the key is encrypted, shows additional widget with passphrase and confirmation passphrase text boxes.
 */
public class SshKeyAuth extends Composite {

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	private ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	@UiField
	Label keyLabelTitle;
	@UiField
	Label keyLabel;
	@UiField
	Anchor uploadButton;
	@UiField
	protected FormPanel form;
	@UiField
	HTMLPanel passwords;
	@UiField
	PasswordTextBox passphrase;
	@UiField
	PasswordTextBox confirmPassphrase;

	private FileUpload fileUpload;
	private CCredentials credentials;
	/**
	 * Key text handed out by getUploadResult: set from the credentials in configure, replaced by
	 * the snapshot of a valid upload, and cleared by cleanFormData.
	 */
	private String keySnapshot;
	
	interface MyUiBinder extends UiBinder<Widget, SshKeyAuth> {
	}

	public SshKeyAuth() {
		
		initWidget(uiBinder.createAndBindUi(this));
		
		// The form is never shown; it only carries the file input, which the upload anchor opens.
		// The action set here is replaced in onChange by one with query parameters.
		form.setVisible(false);
		form.setAction("services/fileUpload");
		form.setEncoding(FormPanel.ENCODING_MULTIPART);
		form.setMethod(FormPanel.METHOD_POST);
	    
	    form.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
	    
			@Override
	      public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
	    	  
	    	  // When the form submission is successfully completed, this event is
	          // fired. Assuming the service returned a response of type text/html,
	          // we can get the result text here (see the FormPanel documentation for
	          // further explanation).
	        	
	    	  if (!Strings.isNullOrEmpty(event.getResults())){
	            String uploadResult = Strings.nullToEmpty(event.getResults()).trim();
	            
	            // The reply is read as a JSON object with a boolean valid and, when valid, a
	            // string snapshot and a boolean encrypted.
	            JSONValue jsonValue = JSONParser.parseStrict(uploadResult);
	            JSONObject jsonObj = jsonValue.isObject();
	            if (jsonObj.get("valid").isBoolean().booleanValue()){
	            	keyLabelTitle.setVisible(true);
	            	keySnapshot = jsonObj.get("snapshot").isString().stringValue();
	            	keyLabel.setText(keySnapshot);
	            	// Showing the boxes for an encrypted key makes getPassword return their text;
	            	// for an unencrypted key they are hidden and it returns null.
	            	if (jsonObj.get("encrypted").isBoolean().booleanValue()){
	            		setPasswordVisibility(true);
	            	}
	            	else{
	            		setPasswordVisibility(false);
	            	}
	            }
	            else{
	            	// On an invalid key the earlier snapshot, label and passphrase visibility stay
	            	// as they were.
	            	new ErrorDialog(messages.accountSshKeyInvalid()).center();
	            }
	          }
	      }
	    });
	    
	    fileUpload = new FileUpload();
	    fileUpload.setName("fileUpload");
	    fileUpload.addChangeHandler(new ChangeHandler() {
			
			@Override
			public void onChange(ChangeEvent event) {
				if (credentials != null && fileUpload.getFilename() != null){
					// For uuid "abc" and id 7 the action becomes
					// "services/fileUpload?type=credentials&uuid=abc&credentialsId=7"; with a null
					// id the credentialsId parameter is dropped, and a null uuid gives an empty
					// value.
					form.setAction("services/fileUpload?type=credentials&uuid=" + Strings.nullToEmpty(credentials.getUuid()) + (credentials.getId() != null ? "&credentialsId=" + credentials.getId() : ""));
					form.submit();
				}
				
			}
		});
	    form.add(fileUpload);
	}
	
	/**
	 * Clears the old values first so nothing from a previously shown account lingers. The
	 * passphrase boxes show only when both the key and its passphrase are non-null.
	 */
	public void configure(CCredentials credentials){
		cleanFormData();
		this.credentials = credentials;
		keySnapshot = credentials.getSshKey();
		String text = "";
		if (credentials.getSshKey() != null){
			text = credentials.getSshKey(); 
			keyLabelTitle.setVisible(true);
			if (credentials.getSshKeyPassphrase() != null){
				passphrase.setText(credentials.getSshKeyPassphrase());
				confirmPassphrase.setText(credentials.getSshKeyPassphrase());
				setPasswordVisibility(true);
			}
			else{
				setPasswordVisibility(false);
			}
		}
		else{
			keyLabelTitle.setVisible(false);
			setPasswordVisibility(false);
		}
		keyLabel.setText(text);
	}
	
	/**
	 * Leaves the title and passphrase panel visibility alone; configure sets those right after
	 * calling this.
	 */
	private void cleanFormData() {
		keySnapshot = null;
		keyLabel.setText("");
		passphrase.setText("");
		confirmPassphrase.setText("");
	}

	private void setPasswordVisibility(boolean val) {
		passwords.setVisible(val);
	}

	public String getUploadResult(){
		return keySnapshot;
	}
	
	/**
	 * Returns null while the panel is hidden, so callers can tell an unencrypted key apart from an
	 * empty passphrase.
	 */
	public String getPassword(){
		return passwords.isVisible() ? passphrase.getText() : null;
	}
	
	public String getConfirmPassword(){
		return passwords.isVisible() ? confirmPassphrase.getText() : null;
	}
	
	@UiHandler({"uploadButton"})
	protected void onCreateScriptButtonClick(ClickEvent event){
		clickOnInputFile(fileUpload.getElement());
	}
	
	private static native void clickOnInputFile(Element elem) /*-{
			elem.click();
	}-*/;
}
