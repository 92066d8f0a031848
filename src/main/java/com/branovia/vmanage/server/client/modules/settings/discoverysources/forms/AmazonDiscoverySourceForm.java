/*
 * Edits an Amazon discovery source: an access key, a secret key, one of three tag-import choices,
 * and a comma-separated tag list. Each radio handler clears the other two choices and enables the
 * tag box only for specific tags. fillForm loads a source, or defaults for null, and keeps it.
 * collectData writes the widgets back and keeps the target. isValuesChanged compares the keys and
 * the chosen strategy with the kept source.
 */
package com.branovia.vmanage.server.client.modules.settings.discoverysources.forms;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.management.discovery.gwt.entities.AbstractDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAmazonDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CTagsImportStrategy;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.messages.DiscoverySourcesMessages;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AmazonDiscoverySourceForm extends Composite implements DiscoverySourceForm {
	
	interface MyUiBinder extends UiBinder<Widget, AmazonDiscoverySourceForm> {
	}
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	private DiscoverySourcesMessages messages = GinInjector.INSTANCE.getDiscoverySourcesMessages();

	@UiField TextBox accessKey;
	@UiField TextBox secretKey;
	@UiField RadioButton importAllTags;
	@UiField RadioButton doNotImportTags;
	@UiField RadioButton importSpecificTags;
	@UiField TextBox tagsToImport;
	private CAmazonDiscoverySource discoverySource;

	public AmazonDiscoverySourceForm(){
		initWidget(uiBinder.createAndBindUi(this));
		setDebugIds();
		setNames();
	}
	
	/**
	 * On a RadioButton, setName sets its group name; the click handlers below clear the other
	 * choices themselves.
	 */
	private void setNames() {
		accessKey.setName(messages.amazonAccessKey());
		secretKey.setName(messages.amazonSecretKey());
		importAllTags.setName(messages.amazonImportAllTags());
	}

	@UiHandler("importAllTags")
	protected void handleImportAllTagsClick(ClickEvent event){ 
		// Clearing the other two buttons by hand leaves exactly one choice selected.
		setValueFalse(doNotImportTags, importSpecificTags);
		tagsToImport.setEnabled(false);
	}
	
	@UiHandler("doNotImportTags")
	protected void handleDoNotImportTagsClick(ClickEvent event){
		setValueFalse(importAllTags, importSpecificTags);
		tagsToImport.setEnabled(false);
	}
	
	@UiHandler("importSpecificTags")
	protected void handleImportSpecificTagsClick(ClickEvent event){
		setValueFalse(importAllTags, doNotImportTags);
		tagsToImport.setEnabled(true);
	}
	
	/**
	 * Varargs let each handler clear any number of buttons in one call.
	 */
	private void setValueFalse(RadioButton... radioButtons) {
		for (RadioButton radioButton : radioButtons) {
			radioButton.setValue(false);
		}
	}
	
	@Override
	public void fillForm(AbstractDiscoverySource abstractDiscoverySource) {
		
		discoverySource = (CAmazonDiscoverySource)abstractDiscoverySource;

		accessKey.setValue(discoverySource != null ? discoverySource.getAccessKey() : null);
		secretKey.setValue(discoverySource != null ? discoverySource.getSecretKey() : null);
		
		// A new source defaults to importing no tags; the tag box's text and enabled state are
		// left as they were.
		if (discoverySource == null){
			doNotImportTags.setValue(true);
			setValueFalse(importAllTags, importSpecificTags);
		}else{
			CTagsImportStrategy tagsImportStrategy = discoverySource.getTagsImportStrategy();
			doNotImportTags.setValue(tagsImportStrategy == CTagsImportStrategy.NONE);
			importAllTags.setValue(tagsImportStrategy == CTagsImportStrategy.ALL);
			importSpecificTags.setValue(tagsImportStrategy == CTagsImportStrategy.SPECIFIC);
			tagsToImport.setEnabled(importSpecificTags.getValue()); 
			if (discoverySource.getSpecificTagsToImport() != null)
				tagsToImport.setValue(discoverySource.getSpecificTagsToImport().toString().replace("[", "").replace("]", ""));
			if (!doNotImportTags.getValue()){
				// If any tags are imported, the no-tags label switches to its warning text;
				// nothing here sets it back.
				doNotImportTags.setText(messages.amazonImportNoTagsWithWarn());
			}
		}
	}

	@Override
	public void setDebugIds() {
		MainLayout.setDebugId(accessKey, "settingsTab_DISCOVERY_SOURCE_POPUP_amazonAccessKey");
		MainLayout.setDebugId(secretKey, "settingsTab_DISCOVERY_SOURCE_POPUP_amazonSecretKey");
		MainLayout.setDebugId(importAllTags, "settingsTab_DISCOVERY_SOURCE_POPUP_amazonImportAllTags");
		MainLayout.setDebugId(doNotImportTags, "settingsTab_DISCOVERY_SOURCE_POPUP_amazonDoNotImportTags");
		MainLayout.setDebugId(importSpecificTags, "settingsTab_DISCOVERY_SOURCE_POPUP_amazonImportSpecificTags");
	}

	@Override
	public List<FocusWidget> getFieldsThatRequiresPasswordReset() {
		// The tag box is reset with the others but is not in the mandatory list below.
		FocusWidget[] textBoxes = new FocusWidget[] { accessKey, secretKey, importAllTags, doNotImportTags, importSpecificTags, tagsToImport};
		return Arrays.asList(textBoxes);
	}
	
	@Override
	public List<FocusWidget> getOptionalFields() {
		return null;
	}

	@Override
	public List<FocusWidget> getMandatoryFields() {
		FocusWidget[] textBoxes = new FocusWidget[] { accessKey, secretKey, importAllTags, doNotImportTags, importSpecificTags};
		return Arrays.asList(textBoxes);
	}

	@Override
	public void collectData(AbstractDiscoverySource abstractDiscoverySource) {
		discoverySource = (CAmazonDiscoverySource)abstractDiscoverySource;
		discoverySource.setSecretKey( secretKey.getValue());
		discoverySource.setAccessKey(  accessKey.getValue());
		// NONE is the fallback. The tag list is written only for SPECIFIC, so ALL or NONE leaves
		// the source's existing list as it is.
		CTagsImportStrategy tagsImportStrategy = CTagsImportStrategy.NONE;
		if (importAllTags.getValue()){
			tagsImportStrategy = CTagsImportStrategy.ALL;
		}else if (importSpecificTags.getValue()){
			tagsImportStrategy = CTagsImportStrategy.SPECIFIC;
			List<String> tagsList = convertTagsTextToList();
			discoverySource.setSpecificTagsToImport(tagsList);
		}
		discoverySource.setTagsImportStrategy(tagsImportStrategy);
	}

	private List<String> convertTagsTextToList() {
		String tagsAsStr = tagsToImport.getText();
		List<String> tagsList = new ArrayList<>();
		// Example: " a, ,b " splits into three parts; trimming and dropping empties gives [a, b].
		// Empty text gives an empty list.
		String[] split = tagsAsStr.split(",");
		for (String tag : split) {
			String trim = tag.trim();
			if (!Strings.isNullOrEmpty(trim))
				tagsList.add(trim);
		}
		return tagsList;
	}

	@Override
	public boolean isValuesChanged() {
		// Only the two keys and the chosen strategy are compared; the tag text plays no part.
		// Every value must be non-null.
		return !( secretKey.getValue().equals( discoverySource.getSecretKey())
				&& accessKey.getValue().equals(  discoverySource.getAccessKey()) &&
				
				((discoverySource.getTagsImportStrategy() == CTagsImportStrategy.ALL && importAllTags.getValue()) ||
				(discoverySource.getTagsImportStrategy() == CTagsImportStrategy.NONE && doNotImportTags.getValue()) ||
				(discoverySource.getTagsImportStrategy() == CTagsImportStrategy.SPECIFIC && importSpecificTags.getValue())));
	}

	@Override
	public void resetPassword() {
		secretKey.setValue(null);
	}

	@Override
	public boolean isPasswordField(FocusWidget textBox) {
		return textBox.equals(secretKey);
	}

	@Override
	public void setMockPassword() {
		// The same placeholder is used for both the field and the kept source, as in the Active
		// Directory form.
		secretKey.setValue("      ");
		discoverySource.setSecretKey("      ");
	}

	@Override
	public boolean isValid() {
		// No field is checked, so invalidErrorMsg is never needed and returns null.
		return true;
	}

	@Override
	public String invalidErrorMsg() {
		return null;
	}
}
