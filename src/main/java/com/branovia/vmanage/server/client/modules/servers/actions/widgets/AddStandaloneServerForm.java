/*
 * Singleton GWT form for entering a standalone server: host name, IPv4 address, operating system
 * and credentials. The constructor registers with the credentials repository, whose onModelChanged
 * replaces the cached credential list. It builds the two provided list boxes before UiBinder binds
 * the template, then resets the fields through configure. Choosing an OS rebuilds the credentials
 * box from the cache, filtered by account scope and by that OS's account type, with a blank entry
 * first. Save and cancel clicks go to the Handler given to setSaveHandler; save fires only when
 * the host, IP and OS checks all pass, and callers then read the values through the getters.
 */
package com.branovia.vmanage.server.client.modules.servers.actions.widgets;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.text.shared.AbstractRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.PushAccountType;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.SupportingOperatingSystem;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.model.CCredentials;
import com.branovia.vmanage.server.client.modules.servers.commons.AccountFilterUtils;
import com.branovia.vmanage.server.client.repository.CredentialsRepository;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.shared.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@Singleton
public class AddStandaloneServerForm extends Composite implements ModelChangeListener<List<CCredentials>>{

	private static final String ID_PREFIX = "serversTab_serverActions_addStandaloneServer_";
	
    /**
     * With provided = true, UiBinder uses this instance instead of creating one, so it must exist
     * before createAndBindUi runs.
     */
    @UiField(provided = true)
	ValueListBox<SupportingOperatingSystem> osSupportSelection;
	
	@UiField(provided = true)
	ValueListBox<CCredentials> creds;
	
	@UiField
	TextBox hostName;
	@UiField
	TextBox ipAddress;
	
	@UiField
	Anchor saveButton;
	
	private GwtServiceAsync service;
	
	/**
	 * Cached credentials from the repository. The list starts empty and is replaced, not merged,
	 * on each model change; it is filtered only when the OS changes or configure runs.
	 */
	List<CCredentials> allCredentials = new ArrayList<>(); 
	List<SupportingOperatingSystem> supportingOperatingSystems;
	
	@Inject
	public AddStandaloneServerForm(GwtServiceAsync service, CredentialsRepository credentialsRepository){
		this.service = service;
		credentialsRepository.addListener(this);
		
		// All enum constants in declaration order; configure selects the first one.
		supportingOperatingSystems =  Arrays.asList(SupportingOperatingSystem.class.getEnumConstants());
		// Both provided list boxes must be built before createAndBindUi, and configure needs the
		// bound text boxes, so these steps must keep this order.
		setCredientials();
		setSupportOsAndChangeHandler();
		initWidget(uiBinder.createAndBindUi(this));
		configure();

		setDebugIds();
	}

	public void configure(){
		resetFiledsValuesAndStyle();
		// false fires no ValueChangeEvent, so the credentials list is refreshed by the explicit
		// call that follows.
		osSupportSelection.setValue(supportingOperatingSystems.get(0), false);
		updateAvailableCredentials();
	}

	private void resetFiledsValuesAndStyle() {
		hostName.setValue("");
		ipAddress.setValue("");

		InputUtils.setFiledWrapperStyle(hostName, true);
		InputUtils.setFiledWrapperStyle(ipAddress, true);
		InputUtils.setListBoxStyle(osSupportSelection, true);
	}

	private void setSupportOsAndChangeHandler() {
		osSupportSelection = new ValueListBox<>(new AbstractRenderer<SupportingOperatingSystem>() {
			@Override
			public String render(SupportingOperatingSystem os) {
				if(os != null) {
					return os.getValue();
				}
				return "";
			}
		});
		// Setting each value in turn adds it to the box's choices; the last one stays selected
		// until configure picks the first.
		for(SupportingOperatingSystem supportingOs: supportingOperatingSystems){
			osSupportSelection.setValue(supportingOs);
		}
		osSupportSelection.addValueChangeHandler(event -> updateAvailableCredentials());
	}

	protected void setCredientials() {
		creds = new ValueListBox<>(new AbstractRenderer<CCredentials>() {
			@Override
			public String render(CCredentials cred) {
				if(cred != null && cred.getAccountName()!=null ){
					return cred.getAccountName();
				}
				return "";
			}
		});
	}

	private void updateAvailableCredentials() {
		List<CCredentials> availableCredintials = new ArrayList<>();
		// A blank CCredentials goes first, so the box always offers an empty choice, which the
		// renderer shows as an empty string.
		availableCredintials.add(new CCredentials());
		// Example: if the selected OS maps to account type A, an in-scope account of type B is
		// dropped.
		availableCredintials.addAll(allCredentials.stream()
				.filter(AccountFilterUtils.getInstance().filterByAccountScope())
				.filter(AccountFilterUtils.getInstance().filterByAccountType(new PushAccountType[]{osSupportSelection.getValue().getAccountType()}))
				.collect(Collectors.toList()));
		// The list always holds at least the blank entry, so this always selects it and clears any
		// earlier credential choice.
		if(availableCredintials.size() != 0){
		creds.setValue(availableCredintials.get(0));
		}
		creds.setAcceptableValues(availableCredintials);
	}

	private static final MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	interface MyUiBinder extends UiBinder<Widget, AddStandaloneServerForm> {
	}

	@UiHandler("cancelButton")
	protected void cancelButtonClick(final ClickEvent e) {
		if(handler!=null) {
			handler.cancel();
		}
	}
	
	@UiHandler("saveButton")
	protected void okButtonClick(final ClickEvent e) {
		// isValid runs only when a handler is set; without one, no field style changes on save.
		if(handler!=null && isValid()) {
			handler.save();
		}
	}

	public interface Handler {

		void save();
		
		void cancel();
	}

    private Handler handler;
    
    public void setSaveHandler(Handler handler) {
		this.handler = handler;
	}
	
	private boolean isValid() {
		// All three checks run before the results are combined, so one click styles every invalid
		// field instead of stopping at the first.
		boolean ipValid = validateIP(ipAddress);
		boolean nameValid = validateEmptyness(hostName);
		boolean isValidOsType = validateOsType();
		return ipValid && nameValid && isValidOsType;
	}
	
	private boolean validateIP(TextBox tb){
		// An empty IP is marked invalid at once. Otherwise the text must be non-empty and also
		// pass ValidationUtils.validateIPv4, and the field style is set from that result.
		if(Strings.isNullOrEmpty(ipAddress.getText())){
			InputUtils.setFiledWrapperStyle(ipAddress, false);
			return false;
		}
		boolean ipValid = validateEmptyness(tb) && ValidationUtils.validateIPv4(ipAddress.getText());
		InputUtils.setFiledWrapperStyle(tb, ipValid);
		return ipValid;
	}
	
	private boolean validateEmptyness(TextBox tb) {
		boolean isValid = true;
		if (Strings.isNullOrEmpty(tb.getText())) {
			isValid = false;
		}
		InputUtils.setFiledWrapperStyle(tb, isValid);
		return isValid;
	}
	
	private boolean validateOsType(){
		boolean isValid = true;
		// Only DEFAULT fails. A valid OS leaves the list box style unchanged;
		// resetFiledsValuesAndStyle, called through configure, restores it.
		if(SupportingOperatingSystem.DEFAULT.equals(osSupportSelection.getValue())){
			isValid = false;
			InputUtils.setListBoxStyle(osSupportSelection ,false);
		}
		return isValid;
	}
	
	public GwtServiceAsync getService() {
		return service;
	}

	public void setService(final GwtServiceAsync service) {
		this.service = service;
	}
	
	public String getIpAddress() {
		return ipAddress.getValue();
	}
	
	public String getHostName() {
		return hostName.getValue();
	}

	public SupportingOperatingSystem getOsSupportSelection() {
		return osSupportSelection.getValue();
	}
	
	public CCredentials getSelectedCCredentials() {
		return creds.getValue();
	}

	@Override
	public void onModelChanged(List<CCredentials> model, RefreshEventDetails refreshEventDetails) {
		// The new list takes effect only at the next OS change or configure call; the credentials
		// box on screen keeps its current choices until then.
		allCredentials = model;
	}

	/**
	 * Ids use ID_PREFIX plus a fixed suffix for each widget, giving every field a distinct, stable
	 * debug id.
	 */
	private void setDebugIds() {
		MainLayout.setDebugId(hostName, ID_PREFIX + "hostName");
		MainLayout.setDebugId(ipAddress, ID_PREFIX + "ipAddress");
		MainLayout.setDebugId(osSupportSelection, ID_PREFIX + "osSelection");
		MainLayout.setDebugId(creds, ID_PREFIX + "credentials");
		MainLayout.setDebugId(saveButton, ID_PREFIX + "saveButton");
	}
}
