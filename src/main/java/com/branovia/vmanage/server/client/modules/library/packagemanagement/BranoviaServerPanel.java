/*
 * Edits an agent service's Windows and Linux installation paths. configure loads them from config,
 * and gatherConfig writes normalized versions back only when both boxes are filled.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.modules.library.packagemanagement.messages.PackageManagementMessages;

public class BranoviaServerPanel extends Composite {

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    interface MyUiBinder extends UiBinder<Widget, BranoviaServerPanel> {
    }

    @Inject
    PackageManagementMessages packageManagementMessages;

    @UiField
    TextBox windowsPathBox, linuxPathBox;

    private PropertiesUtils propertiesUtils = GWT.create(PropertiesUtils.class);

    public BranoviaServerPanel() {

        initWidget(uiBinder.createAndBindUi(this));
    }

    public void configure(CAgentService config, boolean readOnly) {

        // readOnly can only make the boxes read-only here; a false value leaves their current
        // state untouched.
        if(readOnly)
            InputUtils.setReadOnly(true, windowsPathBox, linuxPathBox);

        windowsPathBox.setText(propertiesUtils.getStringValue(config, "INSTALLATION_PATH_WINDOWS"));
        linuxPathBox.setText(propertiesUtils.getStringValue(config, "INSTALLATION_PATH_LINUX"));
    }


    public boolean gatherConfig(CAgentService config) {

        boolean isValidPanel = InputUtils.isFilledBox(windowsPathBox);
        // &= evaluates both checks, so each box is validated even when the first is empty.
        isValidPanel &= InputUtils.isFilledBox(linuxPathBox);

        if(isValidPanel) {
            config.setProperty("INSTALLATION_PATH_WINDOWS", clearPath(windowsPathBox.getText()));
            config.setProperty("INSTALLATION_PATH_LINUX", clearPath(linuxPathBox.getText()));
        }

        return isValidPanel;
    }


    /**
     * Strips double quotes, trims, adds a trailing semicolon if one is missing, then removes
     * whitespace before every semicolon. For example, "/opt/a ;/opt/b" becomes "/opt/a ;/opt/b;"
     * and then "/opt/a;/opt/b;". A path that trims to empty stays empty.
     */
    private String clearPath(String path) {
        path = removeQuoetes(path);
        path = path.trim(); //remove White Spaces from the edges
        if (!Strings.isNullOrEmpty(path) && path.charAt(path.length() - 1) != ';') {
            path += ";"; // adding semicolon at the end if necessary
        }
        path = removeWhiteSpace(path);
        return path;
    }

    private String removeQuoetes(String path) {
        path = path.replace("\"", "");
        return path;
    }

    private String removeWhiteSpace(String path) {
        path = path.replaceAll("\\s+;", ";");
        return path;
    }
}
