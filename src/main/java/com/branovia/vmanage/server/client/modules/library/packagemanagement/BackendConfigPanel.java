/*
 * Edits the back-end settings of an agent service: back-end hostname, policy group, description,
 * orchestration delay and an uploaded orchestration script. configure loads values from a
 * CAgentService, first fetching the back-end VM asynchronously when a back-end id exists; fillIn
 * validates the fields and writes them back. One hidden FormPanel is shared by upload (multipart
 * POST whose JSON reply sets the script) and download (hidden fields), so each action rebuilds the
 * form's contents first. storedIpOrHostName remembers the hostname shown at load time, so fillIn
 * changes the back-end id only when the user edited it.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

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
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.VLinkState;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.COrchestrationScript;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.ServerPageResult;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.popup.WatermarkedWrapperedTextBox;

/**
 * This panel is used for editing backend configuration of a package or an agent
 * It does not store any persistent data, it just does UI related work.
 *
 */
public class BackendConfigPanel extends Composite {

    /**
     * True only when there is no script and hostname, policy group and description are all empty;
     * the delay field is not considered.
     */
    public boolean isEmpty() {
        return orchestrationScript == null
            && policyGroup.getText().isEmpty()
            && description.getText().isEmpty()
            && hostname.getText().isEmpty();
    }

    @UiField
    FormPanel form;

    @UiField
    TextBox plugin;

    @UiField
    Anchor removePlugin;

    @UiField
    Anchor upload;

    @UiField
    Anchor download;

    @UiField
    WatermarkedWrapperedTextBox hostname;

    @UiField
    WatermarkedWrapperedTextBox policyGroup;

    @UiField
    TextArea description;

    @UiField
    TextBox delay;

    /**
     * One FileUpload is reused for all uploads and moved into the form each time.
     */
    private final FileUpload fileUpload = new FileUpload();
    /**
     * Holds the hidden fields for a download submission.
     */
    private final AbsolutePanel fieldsPanel = new AbsolutePanel();

    private COrchestrationScript orchestrationScript;
    private ManagerMessages managerMessages = GinInjector.INSTANCE.getMessages();
    /**
     * Set by toTextFormat when a back-end with an id is loaded, and compared against the current
     * hostname in validateBackendId.
     */
    String storedIpOrHostName = "";

    interface MyUiBinder extends UiBinder<Widget, BackendConfigPanel> {
    }

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    /**
     * Delay in seconds shown in a fresh panel and kept when a config has no delay.
     */
    private static final long DEFAULT_ORCHESTRATION_DELAY = 10;

    /**
     * The form's action and contents are reset because download changes them. The native click
     * opens the file chooser, and the change handler then submits.
     */
    @UiHandler(value = {"upload"})
    protected void onUploadButtonClick(final ClickEvent event) {
        form.setAction("services/orchestrationScriptUpload");
        form.setEncoding(FormPanel.ENCODING_MULTIPART);
        form.clear();
        form.add(fileUpload);
        clickOnInputFile(fileUpload.getElement());
    }

    /**
     * Posts the script id to the download service; it does nothing when no script is attached.
     */
    @UiHandler(value = {"download"})
    protected void onDownloadButtonClick(final ClickEvent event) {
        if (orchestrationScript != null) {
            doDownload(
                createHiddenField("download_type", "download"),
                createHiddenField("script_id", "" + orchestrationScript.getId())
            );
        }
    }

    /**
     * Only clears local state; the config loses its script when fillIn writes the null value.
     */
    @UiHandler(value = {"removePlugin"})
    protected void onRemoveButtonClick(final ClickEvent event) {
        orchestrationScript = null;
        plugin.setText("");
        setPluginControlsVisibility(false);
    }


    /**
     * The form stays hidden and uses POST. Choosing a file submits immediately with no client-side
     * check.
     */
    public BackendConfigPanel() {
        initWidget(uiBinder.createAndBindUi(this));

        delay.setText("" + DEFAULT_ORCHESTRATION_DELAY);

        form.setVisible(false);
        form.setMethod(FormPanel.METHOD_POST);
        fileUpload.setName("fileUpload");

        fileUpload.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(final ChangeEvent event) {
                form.submit();
            }
        });

        form.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
            @Override
            public void onSubmitComplete(final FormPanel.SubmitCompleteEvent event) {
                // An empty reply is ignored. Otherwise the reply must be a JSON object with valid,
                // id and fileName, and the id arrives as a double that is truncated, e.g. 42.0
                // becomes 42.
                if (!Strings.isNullOrEmpty(event.getResults())) {
                    final String uploadResult = Strings.nullToEmpty(event.getResults()).trim();
                    final JSONValue jsonValue = JSONParser.parseStrict(uploadResult);
                    final JSONObject jsonObj = jsonValue.isObject();
                    if (jsonObj.get("valid").isBoolean().booleanValue()) {
                        setupOrchestrationScript((long) jsonObj.get("id").isNumber().doubleValue(),
                            jsonObj.get("fileName").isString().stringValue());

                    } else {
                        new ErrorDialog("Invalid Script").center();
                    }
                }

            }
        });
    }

    /**
     * With both an id and a back-end id, the panel queries one page of VMs filtered by the
     * back-end id with limit 1 and uses the first entry. An empty result leaves the back-end null,
     * which gives an empty hostname. Fields are filled only when the callback returns.
     */
    public void configure(final CAgentService config) {
        if (config.getId() != null && config.getBackendId() != null) {
            final PageQuery<CVm> pageQuery = new PageQuery<CVm>();

            final JSONQueryFilter jsonQueryFilter = GinInjector.INSTANCE.getVmsTableController()
                .getSelectionModelFilter(config.getBackendId());
            pageQuery.setJsonQueryFilter(jsonQueryFilter);
            pageQuery.setOffset(0);
            pageQuery.setLimit(1);
            GinInjector.INSTANCE.getService().getVmsData(pageQuery,
                new DefaultAsyncCallback<ServerPageResult<CVm>>() {
                @Override
                public void onFailureDo(final Throwable caught) {
                    new ErrorDialog(caught.getMessage()).center();
                }

                @Override
                public void onSuccess(final ServerPageResult<CVm> result) {
                    CVm backend = null;
                    if (result.getEntries() != null && !result.getEntries().isEmpty()) {
                        backend = result.getEntries().get(0);
                    }
                    setPackageConfig(config, backend);
                }
            });
        } else {
            setPackageConfig(config, null);
        }
    }

    /**
     * A null delay leaves whatever text the field already had, either the default or an earlier
     * config's value. The invalid-input style is cleared on each load.
     */
    private void setPackageConfig(CAgentService config, final CVm backend) {
        String hostname = toTextFormat(backend);
        setWatermarkTextBox(this.hostname, hostname, managerMessages.backEndHostnameWatermark());
        String groups = Strings.nullToEmpty(config.getBackendPolicyGroup());
        setWatermarkTextBox(policyGroup, groups, managerMessages.backEndGroupsWatermark());
        description.setText(Strings.nullToEmpty(config.getOrchestrationDescription()));
        delay.removeStyleName(CommonResources.INSTANCE.css().textInputInvalidInner());
        if (config.getOrchestrationDelayInSecs() != null) {
            delay.setText("" + config.getOrchestrationDelayInSecs());
        }
        if (config.getOrchestrationScript() != null) {
            setupOrchestrationScript(config.getOrchestrationScript().getId(),
                config.getOrchestrationScript().getFileName());
        } else {
            setPluginControlsVisibility(false);
        }
    }

    /**
     * Empty input shows the watermark instead of setting text.
     */
    private void setWatermarkTextBox(WatermarkedWrapperedTextBox textBox, String input, String watermarkText) {
        if (input.isEmpty()) {
            textBox.setWatermarkedText(watermarkText, "watermark");
        } else {
            textBox.setText(input);
        }

    }

    /**
     * Prefers the DNS name and falls back to the VM name. storedIpOrHostName is updated only for a
     * back-end that has an id; otherwise it keeps its earlier value.
     */
    private String toTextFormat(CVm backend) {
        String textFormat = "";
        if (backend != null) {
            if (backend.getId() != null) {
                textFormat += backend.getDnsName() != null ? backend.getDnsName() : backend.getName();
                storedIpOrHostName = textFormat;
                return textFormat;
            }
        }
        return textFormat;
    }

    private void setPluginControlsVisibility(final boolean visible) {
        removePlugin.setVisible(visible);
        download.setVisible(visible);
    }

    /**
     * Checks run in order: script/hostname pairing, then the back-end id, then the fields are
     * copied. A non-numeric or empty delay, e.g. "abc", marks the field and returns false after
     * policy group, description and possibly the back-end id were already written to config; "15"
     * becomes 15L.
     */
    public boolean fillIn(final CAgentService config, CVm backend) {
        if (!validateOrchetrationScript()) {
            return false;
        }
        if (!validateBackendId(config, backend)) {
            return false;
        }

        config.setBackendPolicyGroup(policyGroup.getText());
        config.setOrchestrationDescription(description.getText());
        try {
            config.setOrchestrationDelayInSecs(Long.valueOf(delay.getText()));
        } catch (final NumberFormatException e) {
            delay.addStyleName(CommonResources.INSTANCE.css().textInputInvalidInner());
            return false;
        }

        config.setOrchestrationScript(orchestrationScript);
        return true;
    }

    /**
     * The script and the hostname must both be present or both be absent. A script with an empty
     * hostname, or a hostname with no script, shows an error and fails.
     */
    private boolean validateOrchetrationScript() {

        // The two flags are not complements: with null text both are false, and the check passes.
        boolean isIpOrHostNameContainsValue = hostname.getText() != null && !hostname.getText().isEmpty();
        boolean isIpOrHostNameEmpty = hostname.getText() != null && hostname.getText().isEmpty();

        if ((orchestrationScript == null && isIpOrHostNameContainsValue)
            || (orchestrationScript != null && isIpOrHostNameEmpty)) {
            new ErrorDialog("Orchestration script or back-end value are missing.").center();
            return false;
        }
        return true;
    }

    /**
     * Runs only when the hostname differs from the loaded one; an unchanged hostname leaves the
     * config's back-end id untouched. A cleared hostname sets the back-end id to null, e.g. "db1"
     * edited to "" unlinks it. A new non-empty hostname needs a VM whose link state is CONNECTED.
     */
    private boolean validateBackendId(final CAgentService config, final CVm cvm) {
        Long backendId = null;

        if (!hostname.getText().equals(storedIpOrHostName)) {

            if (hostname.getText() != null && !hostname.getText().isEmpty()) {
                if (cvm != null && cvm.getVlinkState() != null
                    && cvm.getVlinkState().equals(VLinkState.CONNECTED)) {
                    backendId = cvm.getId();
                } else {
                    new ErrorDialog("Back-end server must have an Branovia Connector deployed"
                        + " on it. Please deploy a Connector and try again.").center();
                    return false;
                }
            }
            config.setBackendId(backendId);
        }

        return true;
    }

    /**
     * Builds a new script object from the id and name, then shows the remove and download
     * controls.
     */
    private void setupOrchestrationScript(final Long id, final String fileName) {
        orchestrationScript = new COrchestrationScript();
        orchestrationScript.setId(id);
        orchestrationScript.setFileName(fileName);
        plugin.setText(fileName);
        setPluginControlsVisibility(true);
    }


    /**
     * Clearing the form also removes fileUpload, which the next upload click re-adds.
     */
    private void doDownload(final Hidden... hidden) {
        form.setAction("services/orchestrationScriptDownload");
        fieldsPanel.clear();

        for (final Hidden e : hidden) {
            fieldsPanel.add(e);
        }

        form.clear();
        form.add(fieldsPanel);
        form.submit();
    }



    private Hidden createHiddenField(final String name, final String value) {
        final Hidden field = new Hidden();
        field.setName(name);
        field.setValue(value);
        return field;
    }

    /**
     * JSNI click on the hidden file input, which opens the browser's file chooser.
     */
    private static native void clickOnInputFile(Element element)
    /*-{
        element.click();
    }-*/;

    public String getHostnameText() {
        return hostname.getText();
    }
}
