/*
 * Builds a popup form for creating a health test script from a name, an agent, an OS family,
 * comments and an uploaded script file. The upload uses a hidden multipart form: clicking the
 * upload link opens the native file picker, choosing a file submits the form, and the JSON reply
 * fills a new CHealthTestScript and the read-only script box. Picking an agent refills the OS list
 * with one entry per family. On save, validate marks every invalid field, getSavedHealthTestScript
 * copies the form values into the uploaded script object, and the popup closes before the service
 * save is sent.
 */
package com.branovia.vmanage.server.client.modules.library.healthtests;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.text.shared.AbstractRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.OsFamily;
import com.branovia.model.shared.OsSupportInfo;
import com.branovia.model.shared.VariableOsType;
import com.branovia.vmanage.server.client.commons.CommonCssResources;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CHealthTestScript;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.modules.library.packagemanagement.AgentSelectorComposite;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CreateHealthTestForm extends Composite {
    private CommonCssResources css = CommonResources.INSTANCE.css();
    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
    private GwtServiceAsync service;
    @UiField Element nameTextBoxWrapper;
    @UiField TextBox scriptName;
    /**
     * Both provided fields are built in the constructor before createAndBindUi, which expects them
     * to already exist.
     */
    @UiField(provided = true) AgentSelectorComposite agentSelector;
    @UiField(provided = true) ValueListBox<OsSupportInfo> osSelector;
    /**
     * This input is not part of the UI template; it is added to the hidden form on each upload
     * click and triggered programmatically.
     */
    private final FileUpload fileUpload = new FileUpload();
    @UiField TextBox script;
    @UiField TextArea comments;
    @UiField Anchor upload;
    @UiField FormPanel form;
    @UiField Anchor saveButton;
    @UiField Anchor cancelButton;
    /**
     * Holds the OS entries of the last selected agent, reduced to the first entry per family, and
     * backs the OS list box.
     */
    List<OsSupportInfo> osInfos;
    /**
     * Stays null until an upload returns valid, and is replaced by a new object on each valid
     * upload, so getSavedHealthTestScript depends on an upload having succeeded.
     */
    private CHealthTestScript healthTestScript;
    /**
     * While this is null, save and cancel clicks do nothing; configure installs the popup handler.
     */
    private Handler handler;

    @UiHandler("cancelButton")
    void handleCancelClick(final ClickEvent e) {
        if (handler != null) {
            handler.onCancel();
        }
    }

    @UiHandler("saveButton")
    void handleApplyClick(final ClickEvent e) {
        if (handler != null) {
            handler.onSave();
        }
    }

    @UiHandler("upload")
    protected void onUploadButtonClick(ClickEvent event) {
        form.setAction("services/healthTestScriptUpload");
        form.setEncoding(FormPanel.ENCODING_MULTIPART);
        // Clearing the form first means it holds only the single file input when it is submitted.
        form.clear();
        form.add(fileUpload);
        // Opening the browser file chooser from the link lets the hidden input be used; the change
        // handler installed in initiateFileForm submits the form once a file is chosen.
        clickOnInputFile(fileUpload.getElement());
    }
    
    private void setupHealtTestScriptScript(String fileName, String fileContent) {
        healthTestScript = new CHealthTestScript();
        healthTestScript.setFileName(fileName);
        healthTestScript.setFileContent(fileContent);
        script.setText(fileName);
    }

    /**
     * Uses JSNI to run the DOM click() on the element, which a GWT widget call does not expose
     * here.
     */
    private native static void clickOnInputFile(Element element) /*-{
		element.click();
    }-*/;

    public CreateHealthTestForm(List<CVAgent> agents, GwtServiceAsync service) {
        this.service = service;
        setOsSelector();
        setAgentSelector(agents);
        // initiateFileForm must run after binding, because it uses the bound form field.
        initWidget(uiBinder.createAndBindUi(this));
        initiateFileForm();
    }
    
    private void initiateFileForm() {
        form.setVisible(false);
        form.setMethod(FormPanel.METHOD_POST);
        fileUpload.setName("fileUpload");
        fileUpload.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                form.submit();
            }
        });
        form.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
            
            @Override
            public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
                // An empty or missing response body is ignored, with no dialog shown and no state
                // changed.
                if (!Strings.isNullOrEmpty(event.getResults())) {
                    String uploadResult = Strings.nullToEmpty(event.getResults()).trim();
                    JSONValue jsonValue = JSONParser.parseStrict(uploadResult);
                    JSONObject jsonObj = jsonValue.isObject();
                    // The response is expected to be a JSON object with a boolean "valid" and,
                    // when valid, string "fileName" and "fileContent" members.
                    if (jsonObj.get("valid").isBoolean().booleanValue()) {
                        setupHealtTestScriptScript(jsonObj.get("fileName").isString().stringValue(), jsonObj.get("fileContent").isString().stringValue());
                        // This re-runs the script check so the invalid style is removed now that
                        // the box shows the file name.
                        validateScriptFile();
                    } else {
                        new ErrorDialog("Invalid Script").center();
                    }
                }
            }
        });

    }

    private void setAgentSelector(List<CVAgent> agents) {
        agentSelector = new AgentSelectorComposite(agents, new AgentSelectorComposite.Handler() {
            @Override
            public void onSelect(CVAgent cvAgent) {
                List<OsFamily> osSupportFamily = new ArrayList<OsFamily>();
                osInfos = cvAgent.getOsSupportInfo();
                // Keeps the first entry of each OS family and removes later duplicates through the
                // iterator. For example, families LINUX, WINDOWS, LINUX become LINUX, WINDOWS.
                for (Iterator<OsSupportInfo> it = osInfos.iterator(); it.hasNext();) {
                    OsSupportInfo info = it.next();
                    if (osSupportFamily.contains(info.getFamily())) {
                        it.remove();
                    } else {
                        osSupportFamily.add(info.getFamily());
                    }
                }
                // Selects the first remaining entry and fires a value-change event, then limits
                // the list box choices to the reduced list.
                osSelector.setValue(osInfos.iterator().next(), true);
                osSelector.setAcceptableValues(osInfos);
            }
        });
    }

    private void setOsSelector() {
        osSelector = new ValueListBox<OsSupportInfo>(new AbstractRenderer<OsSupportInfo>() {
            @Override
            public String render(OsSupportInfo os) {
                // Returns an empty label for a null value, which the list box may render when
                // nothing is selected.
                if (os != null) {
                    return os.getFamily().name();
                }
                return "";
            }
        });
    }

    interface MyUiBinder extends UiBinder<Widget, CreateHealthTestForm> {
    }

    public static interface Handler {
        void onSave();
        void onCancel();
    }

    public void setHandler(final Handler handler) {
        this.handler = handler;
    }

    public boolean validate() {
        boolean isValid = true;
        // This checks only that the text is non-empty; a name made only of spaces still passes.
        if (scriptName.getText() == null || scriptName.getText().isEmpty()) {
            isValid = false;
        }        
        addRemoveScriptNameInvalid(isValid);
        if (agentSelector.getSelected() == null) {
            isValid = false;
            agentSelector.addStyleName("v_invalid_data_listbox");
        } else {
            agentSelector.removeStyleName("v_invalid_data_listbox");
        }
        // validateScriptFile is placed before the && so it always runs and updates the script box
        // style, even when an earlier check has already failed.
        return validateScriptFile() && isValid;
    }
    
    private boolean validateScriptFile() {
        boolean isValid = true;
        // Because configure makes this box read-only, its text within this class comes only from
        // setupHealtTestScriptScript, so a non-empty value means healthTestScript has been
        // created.
        if (script.getText() == null || script.getText().isEmpty()) {
            isValid = false;
            script.addStyleName(css.textInputInvalid());
        } else {
            script.removeStyleName(css.textInputInvalid());
        }
        return isValid;
    }

    private void addRemoveScriptNameInvalid(boolean isValid) {
        InputUtils.setElementFiledStyle(scriptName.getElement(), isValid);
    }

    /**
     * Call this only after validate returns true, since it needs an uploaded script, a selected
     * agent and a selected OS.
     */
    public CHealthTestScript getSavedHealthTestScript() {
        healthTestScript.setScriptName(scriptName.getValue());
        healthTestScript.setTool(agentSelector.getSelected().getTool());
        healthTestScript.setComment((comments.getValue()));
        String osFamily = osSelector.getValue().getFamily().toString();
        // The family name is matched to VariableOsType case-insensitively, so family LINUX gives
        // VariableOsType.LINUX. A family matching none of the four branches leaves the OS field
        // unchanged.
        if (VariableOsType.WINDOWS.toString().equalsIgnoreCase(osFamily)) {
            healthTestScript.setOs(VariableOsType.WINDOWS);
        } else if (VariableOsType.LINUX.toString().equalsIgnoreCase(osFamily)) {
            healthTestScript.setOs(VariableOsType.LINUX);
        } else if (VariableOsType.SOLARIS.toString().equalsIgnoreCase(osFamily)) {
            healthTestScript.setOs(VariableOsType.SOLARIS);
        } else if (VariableOsType.AIX.toString().equalsIgnoreCase(osFamily)) {
            healthTestScript.setOs(VariableOsType.AIX);
        }        
        return healthTestScript;
    }

    public void configure() {
        final TitledPopupPanel popup = new TitledPopupPanel("Health Test");
        popup.setWidget(this);
        popup.center();
        // Making the box read-only means the script file can be set only through the upload flow.
        InputUtils.setReadOnly(true, script);
        setSaveAndCancelHandlers(popup);
    }

    private void setSaveAndCancelHandlers(final TitledPopupPanel popup) {
        setHandler(new Handler() {
            @Override
            public void onSave() {
                boolean isValid = validate();
                if (isValid) {
                    CHealthTestScript script = getSavedHealthTestScript();
                    // The popup closes before the save request is sent, and the default callback
                    // handles the result, so the form never shows a server failure itself.
                    popup.hide();
                    service.saveHealthTestScript(script, new DefaultAsyncCallback<>());
                }
            }
            @Override
            public void onCancel() {
                popup.hide();
            }
        });
    }
}
