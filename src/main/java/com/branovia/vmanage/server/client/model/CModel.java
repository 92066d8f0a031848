package com.branovia.vmanage.server.client.model;

import com.google.common.base.Strings;
import com.branovia.model.shared.UnmanageCause;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;

/**
 * Helpers that derive display text and capabilities from the client model.
 */
public class CModel {

    private CModel() {
    }

    /**
     * "WINDOWS" becomes "Windows"; null stays null.
     */
    public static String capitalizeFirstLetter(String text) {
        // An empty string also comes back unchanged, so substring never sees an empty string.
        if (Strings.isNullOrEmpty(text)) {
            return text;
        }
        // Every letter after the first is lowered, so "vLink" becomes "Vlink".
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    /**
     * The text that explains why a server is not managed.
     */
    public static String getCauseDescription(UnmanageCause cause) {
        // cause must not be null, because a switch on a null enum throws NullPointerException.
        ManagerMessages messages = GinInjector.INSTANCE.getMessages();
        switch (cause) {
            case TOOLS_NOT_RUNNING:
                return messages.controllersToolsMustBeRunning();
            case OLD_TOOLS_VERSION:
                return messages.controllersLowToolsVersion();
            case NON_SUPPORTED_OS:
                return messages.controllersNonSupportedOS();
            case NO_VALID_CREDENTIALS:
                return messages.controllersValidCredentialsRequired();
            case BLOCKED_BY_QUESTION:
                return messages.controllersBlockedByQuestion();
            default:
                // A cause without a message shows its enum name, so "ABC_DEF" becomes "Abc_def";
                // underscores stay.
                return capitalizeFirstLetter(cause.name());
        }
    }

    /**
     * The name a server is shown by: its name, else its host name, else its DNS name.
     */
    public static String getVmName(CVm vm) {
        // vm must not be null. The result is never null: with no name of any kind it is empty.
        if (!Strings.isNullOrEmpty(vm.getName())) {
            return vm.getName();
        }
        if (!Strings.isNullOrEmpty(vm.getHostName())) {
            return vm.getHostName();
        }
        return Strings.nullToEmpty(vm.getDnsName());
    }

    /**
     * The connector's logs can be viewed when the server reports a connector version of the form
     * "name major.minor[...]", for example "vLink 2.11.3".
     */
    public static boolean isViewConnectorLogsSupported(String vlinkVersion) {
        if (Strings.isNullOrEmpty(vlinkVersion)) {
            return false;
        }
        // Only the part after the first space is checked, so the product name may be any text
        // without spaces.
        int space = vlinkVersion.indexOf(' ');
        if (space < 0) {
            return false;
        }
        // split drops trailing empty strings, so "vLink 2.11." passes, while "vLink 2..3" fails on
        // its empty token.
        String[] tokens = vlinkVersion.substring(space + 1).split("\\.");
        if (tokens.length < 2) {
            return false;
        }
        for (String token : tokens) {
            if (token.isEmpty()) {
                return false;
            }
            for (int i = 0; i < token.length(); i++) {
                if (!Character.isDigit(token.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The files of a server's agents are collected through the connector, so they can be viewed
     * only while the connector is installed and connected.
     */
    public static boolean isViewFilesSupported(CVm vm) {
        return vm != null && VLinkStatus.INSTALLED.equals(vm.getVlinkStatus())
                && VLinkState.CONNECTED.equals(vm.getVlinkState());
    }
}
