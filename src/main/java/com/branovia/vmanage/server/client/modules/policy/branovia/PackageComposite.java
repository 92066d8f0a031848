/*
 * Renders one package as a row: the agent tool's icon, then the package's full name and, in
 * brackets, its agent's full name, written into a UiBinder-bound HTML field.
 */
package com.branovia.vmanage.server.client.modules.policy.branovia;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.commons.ImagesRegistry;

public class PackageComposite extends Composite {

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    @UiField
    HTML html;

    interface MyUiBinder extends UiBinder<Widget, PackageComposite> {
    }

    public PackageComposite() {
        // Binding fills the html field, so setPackage works only after this call.
        initWidget(uiBinder.createAndBindUi(this));
    }

    public void setPackage(CAgentService agentPackage) {
        final SafeHtmlBuilder sb = new SafeHtmlBuilder();
        sb.appendHtmlConstant("<span class=\"icon icon20\"><img width=\"20\" height=\"20\" alt=\"icon\" src=\"" + ImagesRegistry.getAgentIcon(agentPackage.getAgent().getTool()) + "\"/> ");
        // Both names are HTML-escaped before they go between the fixed markup; String.valueOf
        // turns a null name into the text null.
        sb.appendHtmlConstant("<div class=" + CommonResources.INSTANCE.css().menuItem() + ">" + SafeHtmlUtils.htmlEscape(String.valueOf(agentPackage.getFullName())) + " [" + SafeHtmlUtils.htmlEscape(String.valueOf(agentPackage.getAgent().getFullName())) + "]</div>");
        sb.appendHtmlConstant("</span>");
        // Replaces any earlier content, so calling this again shows only the latest package.
        html.setHTML(sb.toSafeHtml());
    }
}
