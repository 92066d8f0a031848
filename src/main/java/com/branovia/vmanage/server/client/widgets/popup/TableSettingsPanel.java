/*
 * Dialog for table display settings: a page-size field and one row per labelled column, where
 * changeable columns can be reordered by drag and drop. setConfiguration must be called before
 * use, because it stores the list and creates the drag controller that configureUI and the default
 * button use. OK validates the page size and every width. It then walks the rows in on-screen
 * order, copies each row's checkbox and width into the configuration with the same key, numbers
 * positions from 0 and passes the result to the ApplyHandler. The default button resets the shared
 * configuration objects and rebuilds the rows.
 */
package com.branovia.vmanage.server.client.widgets.popup;

import com.allen_sauer.gwt.dnd.client.PickupDragController;
import com.allen_sauer.gwt.dnd.client.drop.VerticalPanelDropController;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.client.widgets.ValidationPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TableSettingsPanel extends Composite {

    private static final String ID_PREFIX = "serversTab_tableSettings_";

    private static ManagerMessages managerMessages = GinInjector.INSTANCE.getMessages();

    interface Binder extends UiBinder<Widget, TableSettingsPanel> {
    }

    private static final TableSettingsPanel.Binder binder = GWT.create(TableSettingsPanel.Binder.class);

    /**
     * These ids are written onto the container in configureUI and compared by the default button.
     */
    private static final String NON_CHANGEABLE_ID = "non_changable_column";
    private static final String CHANGEABLE_ID = "changable_column";

    @UiField
    AbsolutePanel absolutePanel;
    @UiField
    TextBox pageSizeTextBox;

    @UiField
    Button cancelLink;
    @UiField
    Button okButton;
    @UiField
    VerticalPanel columnsConfigContainer;

    @UiField
    Button selectAllButton;

    @UiField
    Button clearAllButton;

    @UiField
    ValidationPanel validationPanel;
    
    @UiField
    Button defaultButton;

    /**
     * Written by setConfiguration and by the default button; configureUI copies it into the text
     * box.
     */
    private int pageSize;
    private int defaultPageSize;
    private PickupDragController widgetDragController;
    private List<CColumnConfiguration<?>> configList;

    /**
     * Both bounds are inclusive: 0 and 2000 pass, -1 and 2001 are rejected with their own
     * warnings.
     */
    private static final int MIN_WIDTH = 0;
    private static final int MAX_WIDTH = 2000;

    public TableSettingsPanel() {
        super();

        initWidget(binder.createAndBindUi(this));

        initDefaultHandlers();
        
        initDebugIds();
    }

    public void setConfiguration(int pageSize, int defaultPageSize, List<CColumnConfiguration<?>> configList) {
        this.pageSize = pageSize;
        this.defaultPageSize = defaultPageSize;
        this.configList = configList;

        // A new controller is made on each call. Passing false forbids dropping onto absolutePanel
        // itself, so only the registered vertical-panel drop target accepts rows, and turning off
        // multiple selection drags one row at a time.
        widgetDragController = new PickupDragController(absolutePanel, false);
        widgetDragController.setBehaviorMultipleSelection(false);
        VerticalPanelDropController widgetDropController = new VerticalPanelDropController(
                columnsConfigContainer);
        widgetDragController.registerDropController(widgetDropController);

        this.configureUI();
    }

    /**
     * Rebuilds every row in list order. A configuration with a null label gets no row, so it is
     * also left out of the list that OK passes on.
     */
    private void configureUI() {
        pageSizeTextBox.setText("" + this.pageSize);
        columnsConfigContainer.clear();
        for (CColumnConfiguration<?> conf : configList) {
            if (conf.getLabel() == null) continue;
            ColumnConfigPanel ccPanel = new ColumnConfigPanel(conf);
            String elementId = NON_CHANGEABLE_ID;
            // Only changeable columns get a drag handle; the others stay fixed where list order
            // puts them.
            if (conf.isChangeable()) {
                widgetDragController.makeDraggable(ccPanel, ccPanel.getDragWidget());
                elementId = CHANGEABLE_ID;
            }
            columnsConfigContainer.getElement().setId(elementId);
            columnsConfigContainer.add(ccPanel);
        }
    }

    private void initDefaultHandlers() {
        selectAllButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Only enabled checkboxes change. Passing true as the second argument fires
                // value-change events, so each row's listeners see the change.
                for (Widget columnsConfigContainer : TableSettingsPanel.this.columnsConfigContainer) {
                    ColumnConfigPanel ccPanel = (ColumnConfigPanel) columnsConfigContainer;
                    if (ccPanel.getCheckBox().isEnabled()) ccPanel.getCheckBox().setValue(true, true);
                }
            }
        });

        clearAllButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                for (Widget columnsConfigContainer : TableSettingsPanel.this.columnsConfigContainer) {
                    ColumnConfigPanel ccPanel = (ColumnConfigPanel) columnsConfigContainer;
                    if (ccPanel.getCheckBox().isEnabled()) ccPanel.getCheckBox().setValue(false, true);
                }
            }
        });
        
        defaultButton.addClickHandler(new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) {
				// The defaults are written straight into the shared configuration objects, so they
				// stay in place even if the dialog is then cancelled. The new pageSize reaches the
				// text box through configureUI.
				TableSettingsPanel.this.pageSize = defaultPageSize;
				for (CColumnConfiguration<?> conf : configList) {
					conf.setState(conf.getDefaultState());
					conf.setWidth(conf.getDefaultWidth());
					conf.setPosition(conf.getDefaultPosition());
				}
				
				// Sorting by default position makes configureUI re-add the rows in default order.
				// For example, defaults 2, 0, 1 produce rows in the order of the second, third and
				// first entries.
				Collections.sort(configList, new Comparator<CColumnConfiguration<?>>() {

                    @Override
                    public int compare(CColumnConfiguration<?> o1, CColumnConfiguration<?> o2) {
                    	return Integer.valueOf(o1.getDefaultPosition()).compareTo(o2.getDefaultPosition());
                    }
                });
				
				for (Widget columnsConfigContainer : TableSettingsPanel.this.columnsConfigContainer) {
					String id = columnsConfigContainer.getElement().getId();
                    boolean isPageSizeCell = NON_CHANGEABLE_ID.equals(id);
					if (isPageSizeCell) {
						widgetDragController.makeNotDraggable(columnsConfigContainer);
					}
				}

		        // Rebuilding clears the container, so the rows drawn from the old state are
		        // replaced.
		        configureUI();
			}
        });
    }

    public void addApplyHandler(final ApplyHandler applyHandler) {
        okButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // validatePageSizeInput returns 0 for text that does not parse, so that case fails
                // the pSize > 0 check. A typed 0 shows no warning but also fails it, and the click
                // does nothing.
                int pSize = validatePageSizeInput();
                // Because of short-circuit evaluation, width fields are checked and marked only
                // after the page size is accepted.
                if (pSize > 0 && isColumnsWidthValueValid()) {

                    List<CColumnConfiguration<?>> newConfigList = new ArrayList<CColumnConfiguration<?>>();
                    int i = 0;
                    for (Widget columnsConfigContainer : TableSettingsPanel.this.columnsConfigContainer) {
                        ColumnConfigPanel ccPanel = (ColumnConfigPanel) columnsConfigContainer;
                        // Rows are matched to configurations by key. A row with no match adds
                        // nothing and does not advance i, so positions stay contiguous from 0.
                        for (CColumnConfiguration<?> cc : configList) {
                            if (cc.getKey().equals(ccPanel.getKey())) {
                                cc.setState(ccPanel.getCheckBox().getValue());
                                // This parse cannot fail here, because isColumnsWidthValueValid
                                // has just accepted every row's width.
                                cc.setWidth(Integer.valueOf(ccPanel.getWidth()));
                                cc.setPosition(i);
                                i++;
                                newConfigList.add(cc);
                                break;
                            }
                        }
                    }
                    
                    applyHandler.apply(pSize, newConfigList);
                }
            }
        });
    }

    /**
     * Examples: "25" returns 25 and clears the invalid style; "-3" returns -3 and marks the field;
     * "abc" returns 0 and marks the field.
     */
    private int validatePageSizeInput() {
        int pSize = 0;
        try {
            pSize = Integer.valueOf(pageSizeTextBox.getText());
            if (pSize <0) markPageSizeInvalid();
            else pageSizeTextBox.removeStyleName(CommonResources.INSTANCE.css().textInputInvalid());
        } catch (NumberFormatException e) {
            markPageSizeInvalid();
        }
        return pSize;
    }

    private void markPageSizeInvalid() {
        validationPanel.setWarnings(new String[]{managerMessages.popupIncorrectNumbers()});
        pageSizeTextBox.addStyleName(CommonResources.INSTANCE.css().textInputInvalid());
    }

    /**
     * Every row is checked without stopping at the first failure, so each bad row is marked and
     * each good row is cleared. Each failure calls setWarnings again.
     */
    private boolean isColumnsWidthValueValid() {
        boolean isValid = true;
        for (Widget columnsConfigContainer : TableSettingsPanel.this.columnsConfigContainer) {
            ColumnConfigPanel ccPanel = (ColumnConfigPanel) columnsConfigContainer;
            if (!validateString(ccPanel.getWidth())) {
                ccPanel.markInvalid();
                isValid = false;
            } else ccPanel.markValid();
        }
        return isValid;
    }

    public void addCancelHandler(ClickHandler clickHandler) {
        cancelLink.addClickHandler(clickHandler);
    }

    /**
     * An empty or non-numeric string throws NumberFormatException and gets the incorrect-numbers
     * warning; "2500" parses but exceeds MAX_WIDTH.
     */
    private boolean validateString(String widthString) {
        int width;
        try {
            width = Integer.valueOf(widthString);
        } catch (NumberFormatException e) {
            validationPanel.setWarnings(new String[]{managerMessages.popupIncorrectNumbers()});
            return false;
        }
        if (width < MIN_WIDTH) {
            validationPanel.setWarnings(new String[]{managerMessages.popupTooSmallNumber("" + MIN_WIDTH)});
            return false;
        }
        if (width > MAX_WIDTH) {
            validationPanel.setWarnings(new String[]{managerMessages.popupTooBigNumber("" + MAX_WIDTH)});
            return false;
        }
        return true;
    }
    
    private void initDebugIds() {
        MainLayout.setDebugId(pageSizeTextBox, ID_PREFIX + "linesPerPage");
        MainLayout.setDebugId(cancelLink, ID_PREFIX + "cancel");
        MainLayout.setDebugId(okButton, ID_PREFIX + "ok");
    }

    /**
     * Receives the parsed page size and the configurations in on-screen order, with positions
     * already renumbered.
     */
    public interface ApplyHandler {
        void apply(Integer pageSize, List<CColumnConfiguration<?>> columnConfigs);
    }


}
