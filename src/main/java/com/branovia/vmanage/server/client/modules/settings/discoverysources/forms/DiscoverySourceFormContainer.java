/*
 * Hosts one input form per discovery source type inside a single GWT composite and shows only the
 * form for the chosen type: the type picked in the selector when creating, or the loaded source's
 * type when editing. The constructor builds the forms, binds the UI and lists the types (WSUS only
 * when asked). Any edit clears a passed test result, in edit mode marks the values changed, and
 * greys out save. The test click validates the visible form, copies its data into the source
 * entity and passes it to Handler.onTest. setValidated then enables save, and save repeats
 * validation before Handler.onSave.
 */
package com.branovia.vmanage.server.client.modules.settings.discoverysources.forms;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.management.discovery.gwt.entities.AbstractDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAmazonDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CVCenterDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CWsusDiscoverySource;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.modules.library.packagemanagement.PackageManagementResources;
import com.branovia.vmanage.server.client.modules.settings.commons.ConnectionStatusPanel;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.messages.DiscoverySourcesMessages;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for all discovery source types forms
 * <p>
 *
 */
public class DiscoverySourceFormContainer extends Composite {

    /**
     * COMMA joins field names in the required-fields message, while EMPTY_FIELDS_SEPERATOR splits
     * the List.toString text those names arrive in.
     */
    private static final String COMMA = ", ";
    private static final String EMPTY_FIELDS_SEPERATOR = ",";
    public static final String MOCK_PASSWORD = "      ";

    private final ManagerMessages messages = GinInjector.INSTANCE.getMessages();
    private final DiscoverySourcesMessages discoverySourcesMessages = GinInjector.INSTANCE.getDiscoverySourcesMessages();

    private static final MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    /**
     * Last status given to updateConnectionStatus; clearConnectionStatus empties the panel but
     * leaves this value as it was.
     */
    ConnectionStatus connectionStatus;

    @UiField
    TextBox name;
    /**
     * Provided fields are built in initiateForms, because createAndBindUi expects them to be
     * assigned already.
     */
    @UiField(provided = true)
    DiscoverySourceSelectorComposite discoverySourceSelector;
    @UiField(provided = true)
    VcenterDiscoverySourceForm vcenterForm;
    @UiField(provided = true)
    AmazonDiscoverySourceForm amazonForm;
    @UiField(provided = true)
    AzureResourceManagementDiscoverySourceForm armForm;
    @UiField(provided = true)
    ActiveDirectoryDiscoverySourceForm activeDirectoryFormForm;
    @UiField(provided = true)
    WsusDiscoverySourceForm wsusForm;
    @UiField
    SimplePanel testResult;
    @UiField
    Anchor testButton;
    @UiField
    Anchor saveButton;
    @UiField
    Anchor cancelButton;

    /**
     * The form currently shown; enableFormsByType sets it and every validation and collection step
     * goes through it.
     */
    DiscoverySourceForm discoverySourceForm;
    /**
     * Labels of mandatory fields found blank; collectFormData builds a new list on each call.
     */
    List<String> emptyFieldsName;
    private Handler handler;
    private DiscoverySourceType discoverySourceType;
    public static final String DISCOVERY_SOURCE_POPUP_ID = "settingsTab_DISCOVERY_SOURCE_POPUP_";
    /**
     * Null when creating until collectDataByDiscoverySourceType builds an entity, and set back to
     * null whenever another type is picked in create mode.
     */
    private AbstractDiscoverySource discoverySource;
    boolean isEditedForm;
    /**
     * Passed to Handler.onTest; checkIfPasswordShouldBeValidated sets it to true only in edit mode
     * while no value has changed.
     */
    private boolean withoutPassword;
    /**
     * Set to true by edits in edit mode and never set back to false here, so later tests still
     * count as changed.
     */
    private boolean isValuesChanged;
    private KeyDownHandler passwordKeyDownHandler;
    private final PackageManagementResources managementResourcesCss = GWT.create(PackageManagementResources.class);

    /**
     * Creates new discovery source container. Container is used for filling creating new discovery source, or for editing existing discovery source
     * <p>
     */
    public DiscoverySourceFormContainer(AbstractDiscoverySource discoverySource, final boolean addWSUS) {
        // A given source means edit mode, and this flag stays fixed for the container's lifetime.
        isEditedForm = discoverySource != null;
        this.discoverySource = discoverySource;

        this.discoverySourceSelector = new DiscoverySourceSelectorComposite(!isEditedForm);

        // Provided fields must exist before binding with ui binder
        initiateForms();
        // The selector's callback must be registered before binding, since binding uses this
        // provided selector instance.
        setDiscoverySourceSelectorHandler();

        // Create the widget
        initWidget(uiBinder.createAndBindUi(this));

        DiscoverySourceType[] types = DiscoverySourceType.values();
        List<DiscoverySourceType> discoverySourceTypes = new ArrayList<DiscoverySourceType>(types.length);
        for (DiscoverySourceType type : types) {
            // WSUS is offered only when addWSUS is true; every other type is always listed.
            if (addWSUS || type != DiscoverySourceType.WSUS) {
                discoverySourceTypes.add(type);
            }
        }

        //filtering
        discoverySourceSelector.setObjects(discoverySourceTypes);

        // The name attribute holds the localized label, and validateTextBox reports an empty field
        // by this name in the error message.
        name.setName(this.discoverySourcesMessages.discoverySourceName());

        if (this.discoverySource != null) {
            configure();
        } else {
            // In create mode no form is shown yet, so the test button stays hidden until
            // doOnDiscoverySelected picks a type and sets the current form.
            this.testButton.setVisible(false);
        }
        // Save starts disabled in both modes; only setValidated(true) can enable it.
        disableSaveButton();
        setDebudIds();
    }

    /**
     * Edit mode locks the type selector and the name field, then shows and fills the form for the
     * loaded source's type.
     */
    private void configure() {
        this.discoverySourceType = this.discoverySource.getDiscoverySourceType();

        discoverySourceSelector.addStyleName(managementResourcesCss.css().unClickableItem());
        discoverySourceSelector.addStyleName("grayed_text");
        this.discoverySourceSelector.setSelected(this.discoverySourceType);
        this.name.setValue(this.discoverySource.getName());
        // Disabling the name also keeps collectFormData from checking it, since that check needs
        // the field to be enabled.
        name.setEnabled(false);
        InputUtils.setReadOnly(true, name);

        enableFormsByType();

    }

    private void setDiscoverySourceSelectorHandler() {
        discoverySourceSelector.setHandler(this::doOnDiscoverySelected);
    }

    /**
     * Switching type resets the test result and disables save, so the new form must be tested
     * again before it can be saved.
     */
    private void doOnDiscoverySelected(DiscoverySourceType option) {
        discoverySourceType = option;
        if (!isEditedForm) {
            // Dropping the earlier entity in create mode makes collectDataByDiscoverySourceType
            // build one of the newly chosen type.
            discoverySource = null;
        }
        disableSaveButton();
        testButton.setVisible(true);
        enableFormsByType();
        clearConnectionStatus();
    }

    /**
     * One KeyDownHandler serves the name field, the ordinary form fields and the optional fields
     * alike.
     */
    private void setKeyPressHandler() {

        KeyDownHandler changeHandler = (KeyDownEvent event) -> {
            handleValueChanged();
        };
        ValueChangeHandler<Boolean> valueChangeHandler = (ValueChangeEvent<Boolean> event) -> {
            handleValueChanged();
        };

        MouseDownHandler mouseDownHandler = event -> {
            handleValueChanged();
        };

        addChangeHandler(changeHandler, valueChangeHandler, changeHandler, mouseDownHandler);
    }

    /**
     * Only a passed test result (OK or RUNNING_WITH_ERRORS) is cleared on edit, so an error
     * message stays visible while the user corrects input.
     */
    public void handleValueChanged() {
        if (ConnectionStatus.OK.equals(connectionStatus) || ConnectionStatus.RUNNING_WITH_ERRORS.equals(connectionStatus)) {
            clearConnectionStatus();
        }
        if (isEditedForm) {
            // In edit mode, changing a field calls resetPassword on the form and marks the values
            // changed, so checkIfPasswordShouldBeValidated will then require the password.
            discoverySourceForm.resetPassword();
            isValuesChanged = true;
        }
        disableSaveButton();
    }

    /**
     * Same as handleValueChanged but without resetPassword, because typing into the password field
     * is itself the change.
     */
    private void setKeyPressPasswordHandler() {
        passwordKeyDownHandler = event -> {
            if (ConnectionStatus.OK.equals(connectionStatus) || ConnectionStatus.RUNNING_WITH_ERRORS.equals(connectionStatus)) {
                clearConnectionStatus();
            }
            if (isEditedForm) {
                isValuesChanged = true;
            }
            disableSaveButton();

        };
    }

    /**
     * Listeners are attached by widget kind: radio buttons on value change, check boxes on mouse
     * down, password fields to passwordKeyDownHandler and the rest on key down.
     */
    private void addChangeHandler(final KeyDownHandler chnageHandler, final ValueChangeHandler<Boolean> valueChangeHandler, final KeyDownHandler optChangeHandler,
            MouseDownHandler mouseDownHandler) {

        this.name.addKeyDownHandler(chnageHandler);
        for (final FocusWidget widget : this.discoverySourceForm.getFieldsThatRequiresPasswordReset()) {
            // RadioButton extends CheckBox in GWT, so this test must come first or radio buttons
            // would get the mouse-down listener instead.
            if (widget instanceof RadioButton) {
                ((RadioButton) widget).addValueChangeHandler(valueChangeHandler);
            } else if (widget instanceof CheckBox) {
                widget.addMouseDownHandler(mouseDownHandler);
            } else if (!discoverySourceForm.isPasswordField(widget)) {
                widget.addKeyDownHandler(chnageHandler);
            } else {
                widget.addKeyDownHandler(passwordKeyDownHandler);
            }
        }
        // A form may return null here when it has no optional fields.
        final List<FocusWidget> optionalFilds = discoverySourceForm.getOptionalFields();
        if (optionalFilds != null) {
            for (FocusWidget widget : optionalFilds) {
                widget.addKeyDownHandler(optChangeHandler);
            }
        }

    }

    /**
     * discoverySourceType must be set before this runs; a type with no case leaves the previous
     * form as current.
     */
    private void enableFormsByType() {
        switch (this.discoverySourceType) {
        case VSPHERE:
            enableVcenterForm();
            break;
        case AMAZON_EC2:
            enableAmazonForm();
            break;
        case ARM:
            enableArmForm();
            break;
        case AD:
            enableActiveDirectoryForm();
            break;
        case WSUS:
            enableWsusForm();
            break;
        default:
            break;
        }

        if (discoverySource != null) {
            // A loaded source gets the form's mock password instead of a real one.
            this.discoverySourceForm.setMockPassword();
        }

        // Clear fields
        clearInputFileds();
        // The password handler is created first because addChangeHandler reads
        // passwordKeyDownHandler when attaching listeners to password fields.
        setKeyPressPasswordHandler();
        setKeyPressHandler();
    }

    /**
     * Resets the name field and every field of the current form to the valid wrapper style,
     * removing marks left by earlier validation.
     */
    private void clearInputFileds() {
        InputUtils.setFiledWrapperStyle(name, true);
        for (final FocusWidget currentTextBox : this.discoverySourceForm.getFieldsThatRequiresPasswordReset()) {
            InputUtils.setFiledWrapperStyle(currentTextBox, true);
        }
    }

    /**
     * Each enable method shows one form, makes it current, fills it from discoverySource (null
     * when creating) and hides the other four.
     */
    private void enableAmazonForm() {
        this.amazonForm.setVisible(true);
        this.discoverySourceForm = this.amazonForm;
        this.discoverySourceForm.fillForm(discoverySource);
        disableForms(this.vcenterForm, this.armForm, this.activeDirectoryFormForm, this.wsusForm);
    }

    private void enableVcenterForm() {
        this.vcenterForm.setVisible(true);
        this.discoverySourceForm = this.vcenterForm;
        this.discoverySourceForm.fillForm(discoverySource);
        disableForms(this.amazonForm, this.armForm, this.activeDirectoryFormForm, this.wsusForm);
    }

    private void enableActiveDirectoryForm() {
        this.activeDirectoryFormForm.setVisible(true);
        this.discoverySourceForm = this.activeDirectoryFormForm;
        this.discoverySourceForm.fillForm(discoverySource);
        disableForms(this.amazonForm, this.vcenterForm, this.armForm, this.wsusForm);
    }

    private void enableWsusForm() {
        this.wsusForm.setVisible(true);
        this.discoverySourceForm = this.wsusForm;
        this.discoverySourceForm.fillForm(discoverySource);
        disableForms(this.amazonForm, this.vcenterForm, this.armForm, this.activeDirectoryFormForm);
    }

    private void enableArmForm() {
        this.armForm.setVisible(true);
        this.discoverySourceForm = this.armForm;
        this.discoverySourceForm.fillForm(discoverySource);
        disableForms(this.amazonForm, this.vcenterForm, this.activeDirectoryFormForm, this.wsusForm);
    }

    private void disableForms(final Composite... forms) {
        for (final Composite currentForm : forms) {
            currentForm.setVisible(false);
        }
    }

    /**
     * All forms start hidden, so nothing shows until a type is chosen or configure runs.
     */
    private void initiateForms() {

        this.vcenterForm = new VcenterDiscoverySourceForm();
        this.amazonForm = new AmazonDiscoverySourceForm();
        this.armForm = new AzureResourceManagementDiscoverySourceForm();
        this.activeDirectoryFormForm = new ActiveDirectoryDiscoverySourceForm();
        this.wsusForm = new WsusDiscoverySourceForm();

        disableForms(this.vcenterForm, this.amazonForm, this.armForm, this.activeDirectoryFormForm, this.wsusForm);
    }

    /**
     * Every debug id is DISCOVERY_SOURCE_POPUP_ID followed by a fixed suffix for that control.
     */
    private void setDebudIds() {
        MainLayout.setDebugId(this.name, DISCOVERY_SOURCE_POPUP_ID + "sourceName");
        MainLayout.setDebugId(this.discoverySourceSelector, DISCOVERY_SOURCE_POPUP_ID + "discoverySourceTypeList");
        MainLayout.setDebugId(this.testResult, DISCOVERY_SOURCE_POPUP_ID + "testResult");
        MainLayout.setDebugId(this.testButton, DISCOVERY_SOURCE_POPUP_ID + "testButton");
        MainLayout.setDebugId(this.saveButton, DISCOVERY_SOURCE_POPUP_ID + "saveButton");
        MainLayout.setDebugId(this.cancelButton, DISCOVERY_SOURCE_POPUP_ID + "cancelButton");
    }

    /**
     * The enabled flag and the v_but_grey style always change together here and in
     * enableSaveButton.
     */
    private void disableSaveButton() {
        saveButton.setEnabled(false);
        saveButton.addStyleName("v_but_grey");
    }

    private void enableSaveButton() {
        saveButton.setEnabled(true);
        saveButton.removeStyleName("v_but_grey");
    }

    interface MyUiBinder extends UiBinder<Widget, DiscoverySourceFormContainer> {

    }

    /**
     * Handler for Discovery Source Form Container which will set all the actions that will be done after the completion of successful test connection and save hit
     * <p>
     */
    public interface Handler {
        /**
         * Sets the handler logic that will run after pressing test credentials button
         * <p>
         */
        void onTest(AbstractDiscoverySource discoverySource, boolean withoutPassword);

        /**
         * Sets the handler logic that will run after pressing save button
         * <p>
         */
        void onSave(AbstractDiscoverySource discoverySource);

        /**
         * Sets the handler logic that will run after pressing cancel button
         * <p>
         */
        void onCancel();
    }

    /**
     * Two checks in a row: the form's own isValid, then collectFormData's empty and number checks
     * inside handleTestButton.
     */
    @UiHandler("testButton")
    void onTestClick(final ClickEvent e) {
        if (handler != null) {

            if (discoverySourceForm.isValid()) {
                handleTestButton();
            } else {
                updateConnectionStatus(ConnectionStatus.ERROR, discoverySourceForm.invalidErrorMsg());
            }

        }
    }

    /**
     * Clears the old status before onTest, so the panel is empty until the result is reported
     * through updateConnectionStatus.
     */
    public void handleTestButton() {
        final boolean isValid = this.collectFormData();
        if (isValid) {
            this.clearConnectionStatus();
            this.handler.onTest(this.discoverySource, this.withoutPassword);
        }
    }

    /**
     * Returns true and fills discoverySource only when no message results. Example: name blank and
     * optional field "abc" yields emptyFieldsName [label], so the required-field message wins and
     * the number message is dropped. With no blanks and optional "0", the message is that field's
     * name plus the number-or-empty text.
     */
    public boolean collectFormData() {
        this.emptyFieldsName = new ArrayList<String>();
        final List<FocusWidget> emptyFields = new ArrayList<FocusWidget>();
        // Adds mandatory fields if shown
        if (name.isVisible() && name.isEnabled()) {
            emptyFields.add(name);
        }
        emptyFields.addAll(this.discoverySourceForm.getMandatoryFields());

        this.checkIfNullOrEmptyAndAddRelevantMessage(emptyFields);
        String message = this.validateIsEmptyOrPositiveNumber(this.discoverySourceForm.getOptionalFields());

        message = this.emptyFieldsName.isEmpty() ? this.notANumberMessage(message) : this.getErrorMessage(this.emptyFieldsName.toString());
        // Cleared first so an earlier result never stays next to the new error or success.
        this.clearConnectionStatus();
        boolean isValid = false;

        if (message == null) {
            this.collectDataByDiscoverySourceType();
            isValid = true;
        } else {
            this.updateConnectionStatus(ConnectionStatus.ERROR, message);
        }
        return isValid;
    }

    /**
     * The function represent additional message for user Used to explain that optional field can be "empty" or "number" only
     */
    private String notANumberMessage(String message) {
        // A null result from the number check means no error, and it passes through unchanged.
        if (message == null) {
            return null;
        }
        return message + " " + this.discoverySourcesMessages.vCenterFormHasToBeNumberOrEmpty();
    }

    /**
     * Checks only the first optional field and returns its name when invalid, or null when valid
     * or not a TextBox. Examples: " 12 " trims to 12 and passes; "0", "-3", "abc" and "3000000000"
     * (beyond int range) all fail and mark the field invalid.
     */
    private String validateIsEmptyOrPositiveNumber(final List<FocusWidget> optionalFields) {
        String fieldName = null;
        if (optionalFields == null) {
            return fieldName;
        }

        final FocusWidget widget = optionalFields.get(0);
        if (widget instanceof TextBox) {
            try {
                String value = ((TextBox) widget).getValue().trim();
                if (value.isEmpty() || Integer.parseInt(value) > 0) {
                    InputUtils.setFiledWrapperStyle(widget, true);
                } else {
                    // Zero and negative numbers are routed to the same catch as non-numeric text,
                    // so they share one failure path.
                    throw new NumberFormatException();
                }
            } catch (final NumberFormatException e) {
                InputUtils.setFiledWrapperStyle(widget, false);
                fieldName = ((TextBox) widget).getName();
            }
        }
        return fieldName;

    }

    /**
     * Builds an entity for the selected type only when none exists, so edit mode and a repeated
     * test reuse the same object; an unlisted type throws.
     */
    private void collectDataByDiscoverySourceType() {
        switch (this.discoverySourceType) {
        case VSPHERE:
            if (discoverySource == null) {
                discoverySource = new CVCenterDiscoverySource();
            }
            break;
        case AMAZON_EC2:
            if (discoverySource == null) {
                discoverySource = new CAmazonDiscoverySource();
            }
            break;
        case ARM:
            if (discoverySource == null) {
                discoverySource = new CAzureResourceManagementDiscoverySource();
            }
            break;
        case AD:
            if (discoverySource == null) {
                discoverySource = new CActiveDirectoryDiscoverySource();
            }
            break;
        case WSUS:
            if (discoverySource == null) {
                discoverySource = new CWsusDiscoverySource();
            }
            break;
        default:
            throw new UnsupportedOperationException("Unknown discovery source type: " + this.discoverySourceType);
        }
        // The name is written before the form's own data, for both new and reused entities.
        this.discoverySource.setName(this.name.getValue());
        this.discoverySourceForm.collectData(discoverySource);
    }

    /**
     * Input is List.toString text such as "[Host, User]": brackets are removed, the text is split
     * on commas and rejoined with COMMA, and one name takes the singular required text while two
     * or more take the plural.
     */
    private String getErrorMessage(String emptyFields) {
        // Create error message
        // Shows a message according to the empty fields
        emptyFields = emptyFields.replace("[", "").replace("]", "");
        String[] emptyFieldsArray = emptyFields.split(EMPTY_FIELDS_SEPERATOR);
        final StringBuilder errorMessage = new StringBuilder();
        // First create all the empty fields
        int errorCount = 0;
        for (String anEmptyFieldsArray : emptyFieldsArray) {
            if (errorCount > 0) {
                errorMessage.append(COMMA);
            }
            errorMessage.append(anEmptyFieldsArray);
            errorCount++;
        }
        // Separate between fields and conditional verb in one space
        errorMessage.append(" ");

        // Add conditional verb according to the number of empty fields
        if (errorCount == 1) {
            errorMessage.append(this.discoverySourcesMessages.vCenterFormIsRequiredField());
        } else {
            errorMessage.append(this.discoverySourcesMessages.vCenterFormAreRequiredFields());
        }
        // return error message
        return errorMessage.toString();

    }

    @UiHandler("saveButton")
    void onSaveClick(final ClickEvent e) {
        // Save needs the button's enabled state, which needs a successful test, and the form data
        // must pass collectFormData.
        if ((handler != null) && saveButton.isEnabled()) {
            // Data is collected again here, so onSave always receives the current field values.
            if (!this.collectFormData()) {
                return;
            }
            // The warning uses the form's own isValuesChanged, not this container's flag.
            if (this.isEditedForm && this.discoverySourceForm.isValuesChanged()) {
                this.displayEditWarningMessgae();
            } else {
                this.handleSaveVcenter();
            }
        }
    }

    /**
     * Yes saves and closes the dialog; No only closes it, leaving the form and the save button as
     * they were.
     */
    private void displayEditWarningMessgae() {
        final DecisionDialog decisionDialog = new DecisionDialog(this.messages.baseWarning(),
                this.discoverySourcesMessages.editVcenterWarningMessage());

        decisionDialog.setDecisionHandler(new DecisionDialog.Handler() {
            @Override
            public void onYes() {
                DiscoverySourceFormContainer.this.handleSaveVcenter();
                decisionDialog.hide();
            }

            @Override
            public void onNo() {
                decisionDialog.hide();
            }
        });
        decisionDialog.center();
    }

    private void handleSaveVcenter() {
        // Passes the entity that collectFormData just filled, whatever its type.
        handler.onSave(this.discoverySource);
    }

    @UiHandler("cancelButton")
    void onCancelClick(final ClickEvent e) {
        // Without a handler, cancel does nothing.
        if (handler != null) {
            handler.onCancel();
        }
    }

    /**
     * Sets the handler for the test, save and cancel actions
     * <p>
     */
    public void setHadler(final Handler handler) {
        // Until this is called, the test, save and cancel clicks all do nothing.
        this.handler = handler;
    }

    /**
     * Enables or disables the save button according to the test connection result
     * <p>
     */
    public void setValidated(boolean validated) {
        // Create mode enables save after any passed test; edit mode enables it only if values
        // changed, so an unchanged source cannot be saved.
        if (validated) {
            if (this.isEditedForm) {
                if (this.isValuesChanged) {
                    enableSaveButton();
                } else {
                    disableSaveButton();
                }
            } else {
                enableSaveButton();
            }
        } else {
            disableSaveButton();
        }
    }

    /**
     * Updates connection status of the report after test credentials connection.
     * <p>
     */
    public void updateConnectionStatus(ConnectionStatus status, String details) {
        // Stored so handleValueChanged can tell whether the shown result was a passed test it
        // should clear.
        connectionStatus = status;
        final ConnectionStatusPanel widget = new ConnectionStatusPanel(status, details);
        this.testResult.setWidget(widget);
    }

    /**
     * Clears connection status from the report
     * <p>
     */
    private void clearConnectionStatus() {
        this.testResult.clear();
    }

    /**
     * Password fields go through the edit-mode rule and are cast to TextBox; every other field is
     * checked as a text box.
     */
    private void checkIfNullOrEmptyAndAddRelevantMessage(final List<FocusWidget> widgets) {
        for (final FocusWidget widget : widgets) {
            if (this.discoverySourceForm.isPasswordField(widget)) {
                this.checkIfPasswordShouldBeValidated((TextBox) widget);
            } else {
                this.validateTextBox(widget, true);
            }
        }
    }

    private void validateTextBox(final FocusWidget widget, boolean shouldValidate) {
        // Whitespace-only text counts as empty, non-TextBox widgets are always marked valid, and
        // shouldValidate false marks the field valid without checking.
        if ((widget instanceof TextBox) && shouldValidate && (Strings.isNullOrEmpty(((TextBox) widget).getValue().trim()))) {
            InputUtils.setFiledWrapperStyle(widget, false);
            this.emptyFieldsName.add(((TextBox) widget).getName());
        } else {
            InputUtils.setFiledWrapperStyle(widget, true);
        }

    }

    private void checkIfPasswordShouldBeValidated(final TextBox currentTextBox) {
        boolean shouldValidate;
        // Reset on each call so a value from an earlier check never carries over.
        this.withoutPassword = false;
        // In edit mood the password should be verified if it has changed
        if (this.isEditedForm) {
            // Edit mode checks the password only after a change; otherwise it is skipped and
            // withoutPassword becomes true for onTest.
            shouldValidate = this.isValuesChanged;
            this.withoutPassword = !shouldValidate;
        } else {
            shouldValidate = true;
        }
        this.validateTextBox(currentTextBox, shouldValidate);
    }

}
