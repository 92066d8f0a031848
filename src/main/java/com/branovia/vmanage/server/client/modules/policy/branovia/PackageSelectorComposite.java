/*
 * Shows the selected package as an icon and escaped name, and lets the user change it. A click on
 * the widget opens a popup just below it with a fresh PackageSelector over the stored packages;
 * picking one displays it, tells the policy edit controller's rule form to adjust its layout for
 * that package, and hides the popup. getSelected returns null until setPackage is first called.
 */
package com.branovia.vmanage.server.client.modules.policy.branovia;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.commons.ImagesRegistry;

import java.util.Collection;

public class PackageSelectorComposite extends Composite {

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
    private CAgentService selectedPackage;

    interface MyUiBinder extends UiBinder<Widget, PackageSelectorComposite> {
    }

    @UiField
    HTML html;
    /**
     * Only the reference is kept and the selector is built on each click, so changes to this
     * collection show on the next opening.
     */
    private Collection<CAgentService> packages;

    public PackageSelectorComposite(Collection<CAgentService> packs) {
        this.packages = packs;
        // Needed because addHandler does not sink the click event for the widget.
        sinkEvents(Event.ONCLICK);
        addHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                final Element element = PackageSelectorComposite.this.getElement();

                // Auto-hide and modal: a click outside closes it, and events aimed outside it are
                // ignored while it is open.
                final PopupPanel popupPanel = new PopupPanel(true, true);
                popupPanel.addStyleName(CommonResources.INSTANCE.css().standardPopup());
                PackageSelector selector = new PackageSelector(packages, "rule_package_selector_element");
                selector.setHandler(new PackageSelector.Handler() {
                    @Override
                    public void onSelect(CAgentService pkg) {
                        setPackage(pkg);
                        GinInjector.INSTANCE.getPolicyBranoviaEditController().getRuleForm()
                                .updateLayoutAccordingToPackage(pkg);
                        popupPanel.hide();
                    }
                });
                popupPanel.setWidget(selector);
                // Places the popup one pixel left of the widget's left edge and directly under its
                // bottom edge, e.g. a widget at left 100, top 50, height 24 gives the popup
                // position 99, 74.
                popupPanel.setPopupPosition(element.getAbsoluteLeft() - 1, element.getAbsoluteTop()
                        + element.getOffsetHeight());
                popupPanel.show();
            }
        }, ClickEvent.getType());
        initWidget(uiBinder.createAndBindUi(this));
    }

    public CAgentService getSelected() {
        return selectedPackage;
    }

    public void setPackage(CAgentService agentPackage) {
        selectedPackage = agentPackage;
        final SafeHtmlBuilder sb = new SafeHtmlBuilder();
        sb.appendHtmlConstant("<span class=\"icon icon20\"><img width=\"20\" height=\"20\" alt=\"icon\" src=\""
                + ImagesRegistry.getAgentIcon(agentPackage.getAgent().getTool()) + "\"/> ");
        sb.appendEscaped(agentPackage.getFullName());
        sb.appendHtmlConstant("</span>");
        html.setHTML(sb.toSafeHtml());
    }
}
