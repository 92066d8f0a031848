/*
 * Builds a scrollable vertical list with one PackageComposite row per package, in the collection's
 * iteration order. Each row switches to a hover style while the pointer is over it and, on click,
 * passes its package to the Handler set through setHandler. The handler is read at click time, so
 * it may be set after construction; with none set, clicks do nothing.
 */
package com.branovia.vmanage.server.client.modules.policy.branovia;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.model.CAgentService;

import java.util.Collection;

public class PackageSelector extends Composite {

    private static final Binder binder = GWT.create(Binder.class);

    /**
     * Provided to UiBinder, so the binder uses this instance, which already holds the container.
     */
    @UiField(provided = true)
    protected ScrollPanel selectorPanel = new ScrollPanel();

    protected VerticalPanel container = new VerticalPanel();
    private Handler handler;
    private String optionsStyle;

    interface Binder extends UiBinder<Widget, PackageSelector> {
    }

    public PackageSelector(Collection<CAgentService> options, String optionsStyle) {
        container.setSpacing(0);
        container.setWidth("100%");
        selectorPanel.add(container);
        initWidget(binder.createAndBindUi(this));
        // Must be set before the loop, since addValue reads it for each row's style.
        this.optionsStyle = optionsStyle;
        for (CAgentService aPackage : options) {
            addValue(aPackage);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void addValue(final CAgentService aPackage) {
        final PackageComposite composite = new PackageComposite();
        composite.setPackage(aPackage);
        composite.setStyleName(optionsStyle);
        // addHandler does not register browser events by itself, so these event types are sunk
        // here or the handlers would never fire.
        composite.sinkEvents(Event.ONCLICK | Event.ONMOUSEOVER | Event.ONMOUSEOUT);
        composite.addHandler(new MouseOverHandler() {
            @Override
            public void onMouseOver(MouseOverEvent event) {
                // setStyleName replaces all style names, so mouse-out can restore the base style
                // alone.
                composite.setStyleName(optionsStyle + " rule_package_selection_hover");
            }
        }, MouseOverEvent.getType());
        composite.addHandler(new MouseOutHandler() {
            @Override
            public void onMouseOut(MouseOutEvent event) {
                composite.setStyleName(optionsStyle);
            }
        }, MouseOutEvent.getType());
        composite.addHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                if (handler != null) {
                    handler.onSelect(aPackage);
                }
            }
        }, ClickEvent.getType());
        // Rows are appended, so a package listed twice gets two rows.
        container.add(composite);
    }

    public interface Handler {
        void onSelect(CAgentService pkg);

    }
}
