/*
 * Popup content showing a native agent's full name above two parallel columns: property names and
 * property values. The layout comes from a UiBinder template, and one instance is reused across
 * hovers. configure overwrites the HTML of all three labels on every call, so nothing from a
 * previously shown agent remains.
 */
package com.branovia.vmanage.server.client.modules.servers.columns;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CNativeAgent;
import com.branovia.vmanage.server.client.model.CNativeAgentProperty;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.List;

public class SingleNativeAgentPopup  extends Composite {
    interface Binder extends UiBinder<Widget, SingleNativeAgentPopup> {}
    private static final Binder binder = GWT.create(Binder.class);

    /**
     * Messages are fetched from GinInjector once, when the class is initialized.
     */
    private static final ManagerMessages msgs = GinInjector.INSTANCE.getMessages();

    @UiField
    HTML toolName;
    @UiField
    HTML nameLabel;
    @UiField
    HTML valueLabel;

    private static final String SINGLE_NATIVE_AGENT_POPUP_PREFIX = "SingleNativeAgentPopup_";

    public SingleNativeAgentPopup() {
        initWidget(binder.createAndBindUi(this));
        // Long property names in the names column are truncated with an ellipsis.
        nameLabel.setStyleName("text_ellipsis", true);
        setDebugIds();
    }

    /**
     * Provides representation of single native agent popup
     *
     * @param cAgent    single native agent object
     */
    public void configure(CNativeAgent cAgent) {
        List<CNativeAgentProperty> properties = cAgent.getProperties();
        SafeHtmlBuilder toolNameBuilder = new SafeHtmlBuilder();
        toolNameBuilder.appendEscapedLines(cAgent.getFullName());
        this.toolName.setHTML(toolNameBuilder.toSafeHtml());
        SafeHtmlBuilder name = new SafeHtmlBuilder();
        SafeHtmlBuilder value = new SafeHtmlBuilder();
        // Each property adds one line to both builders, so names and values stay aligned row by
        // row. appendEscapedLines escapes the text and turns each "\n" into a line break.
        if (!properties.isEmpty()) {
            for (CNativeAgentProperty property : properties) {
                name.appendEscapedLines(property.getName()).appendEscapedLines("\n");
                value.appendEscapedLines(property.getValue()).appendEscapedLines("\n");
            }
        }
        else {
            // With no properties, the names column shows the no-properties message and the values
            // column stays empty.
            name.appendEscapedLines(msgs.nativeAgentNoProperties());
        }
        this.nameLabel.setHTML(name.toSafeHtml());
        this.valueLabel.setHTML(value.toSafeHtml());
    }

    /**
     * Assigns fixed debug ids to the name and value labels through MainLayout; toolName gets none.
     */
    private void setDebugIds() {
        MainLayout.setDebugId(nameLabel, SINGLE_NATIVE_AGENT_POPUP_PREFIX + "nameLabel");
        MainLayout.setDebugId(valueLabel, SINGLE_NATIVE_AGENT_POPUP_PREFIX + "valueLabel");
    }

}
