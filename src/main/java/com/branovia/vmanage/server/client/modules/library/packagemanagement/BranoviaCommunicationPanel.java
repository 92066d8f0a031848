/*
 * Shows and edits an agent service's main and fallback server URLs. configure must run before
 * gatherConfig, because it caches the two CProperty objects. Those objects later drive the labels,
 * the tooltips, the fallback field's enabled state and the required-field checks. The fallback URL
 * is used only when the agent's custom config declares a FALLBACK_SERVER_URL variable and the
 * service has that property. gatherConfig validates both boxes and writes them back into the same
 * config object.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.commons.CProperty;
import com.branovia.vmanage.server.client.model.commons.CVariable;
import com.branovia.vmanage.server.client.modules.library.packagemanagement.messages.PackageManagementMessages;

import java.util.List;

public class BranoviaCommunicationPanel extends Composite {

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    interface MyUiBinder extends UiBinder<Widget, BranoviaCommunicationPanel> {
    }

    @UiField
    InlineLabel mainUrlLabel;
    @UiField
    InlineLabel fallbackUrlLabel;
    @UiField
    TextBox mainUrl;
    @UiField
    TextBox fallbackUrl;

    /**
     * Set by configure and null when the service has no matching property. The label, tooltip and
     * validation code all treat null as absent and not required.
     */
    CProperty mainUrlProperty;
    CProperty fallbackUrlProperty;

    private PackageManagementMessages packageManagementMessages = GinInjector.INSTANCE.getPackageManagementMessages();

    public BranoviaCommunicationPanel() {

        initWidget(uiBinder.createAndBindUi(this));
    }

    public void configure(CAgentService config, boolean readOnly) {

        mainUrlProperty = config.getProperties().get("CORE_SERVER_URL");

        // Labels are set before getFallbackUrl runs, so the fallback label and tooltip read
        // fallbackUrlProperty as it was before this call. On first use it is still null and the
        // localized default label is shown.
        setFiledsLabelsTitles();

        String mainUrlValue = Strings.nullToEmpty(mainUrlProperty.getValue());
        String fallbackUrlValue = getFallbackUrl(mainUrlValue, config);

        if(readOnly)
            InputUtils.setReadOnly(true, mainUrl, fallbackUrl);

        // The fallback box is editable only when getFallbackUrl found the property; otherwise it
        // is disabled and left empty.
        fallbackUrl.setEnabled(fallbackUrlProperty != null);
        mainUrl.setText(mainUrlValue);
        fallbackUrl.setText(fallbackUrlValue);
    }


    private void setFiledsLabelsTitles() {

        String mainUrlToltip = mainUrlProperty != null ?  mainUrlProperty.getDescription() : "";
        String fallbackUrlToltip = fallbackUrlProperty != null ?  fallbackUrlProperty.getDescription() : "";
        // With a property, the label is the property's own label plus a colon, e.g. "Main URL"
        // becomes "Main URL:". Without one, the localized message is used as is.
        mainUrlLabel.setText(mainUrlProperty != null ? mainUrlProperty.getLabel() + ":" : packageManagementMessages.branoviaCommunicationServersUrlMain());
        mainUrlLabel.setTitle(mainUrlToltip);
        mainUrl.setTitle(mainUrlToltip);

        fallbackUrlLabel.setText(fallbackUrlProperty != null ?  fallbackUrlProperty.getLabel() + ":" : packageManagementMessages.branoviaCommunicationServersUrlFallback());
        fallbackUrlLabel.setTitle(fallbackUrlToltip);
        fallbackUrl.setTitle(fallbackUrlToltip);
    }

    /**
     * Resets fallbackUrlProperty on every call, then fills it only if the agent declares the
     * variable and the service holds the property. A new package starts with a copy of the main
     * URL, while an existing one shows its stored value. In every other case the result is an
     * empty string.
     */
    private String getFallbackUrl(String mainUrlValue, CAgentService agentService) {

        String fallbackUrlValue = "";
        fallbackUrlProperty = null;
        if(isFullbackUrlExist(agentService.getAgent().getCustomConfig().getVariables())) {
            fallbackUrlProperty = agentService.getProperties().get("FALLBACK_SERVER_URL");
            if (fallbackUrlProperty != null) {
                if(!GinInjector.INSTANCE.getPackageManagementController().isCreateNew()) {
                    fallbackUrlValue = fallbackUrlProperty.getValue();
                } else {
                    fallbackUrlValue = mainUrlValue;
                }
            }
        }
        return fallbackUrlValue;
    }

    /**
     * Scans by variable id in a linear pass and stops at the first match; an empty list gives
     * false.
     */
    private boolean isFullbackUrlExist(List<CVariable> cVariableList) {
        boolean isExit = false;
        for(CVariable variable : cVariableList) {
            if(variable.getId().equals("FALLBACK_SERVER_URL")) {
                isExit = true;
                break;
            }
        }
        return isExit;
    }

    /**
     * Properties are written only when both URLs pass validation; the fallback is written only if
     * the agent declares it and the config already has that property.
     */
    public boolean gatherConfig(CAgentService config) {

        // Both fields are validated and styled before their results are combined, so every invalid
        // box is highlighted at once.
        boolean isValidPanel = urlValidator();

        if (isValidPanel) {
            config.setProperty("CORE_SERVER_URL", mainUrl.getText());
            if (fallbackUrlProperty != null && config.getProperties().get("FALLBACK_SERVER_URL") != null) {
                config.setProperty("FALLBACK_SERVER_URL", fallbackUrl.getText());
            }
        }
        return isValidPanel;
    }



    private boolean urlValidator() {
        boolean validMainUrl = validateUrl(mainUrlProperty, mainUrl);
        InputUtils.setFieldStyle(mainUrl, validMainUrl);

        boolean validFallbackUrl = validateUrl(fallbackUrlProperty, fallbackUrl);
        InputUtils.setFieldStyle(fallbackUrl, validFallbackUrl);

        return validFallbackUrl && validMainUrl;
    }

    /**
     * A box passes automatically when its property is null or not required; only required
     * properties must have a filled box.
     */
    private boolean validateUrl(CProperty urlProperty, TextBox url) {
        boolean validUrl = true;
        if (urlProperty != null && urlProperty.isRequired()) {
            validUrl = InputUtils.isFilledBox(url);
        }
        return validUrl;
    }
}
