/*
 * Reads and writes the on or off state of toggle images. The state lives only in the image URL:
 * setToggleStatus points the image at an icon whose file name ends in "de-activate.png" for
 * enabled or "re-activate.png" otherwise, sets the matching title and alt text, and
 * isToggleEnabled reads that suffix back. disableToggle marks toggles read-only with a style name,
 * which isToggleReadOnly checks, but it leaves the image and its state unchanged. One shared
 * instance is reached through getInstance.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.Image;

/**
 * This singleton class provides functionality to handle the state of a toggle control
 */
public class ToggleHelper {

    /**
     * Relative path prefix; setToggleStatus joins it with a suffix to build the image URL.
     */
    private static final String TOGGLE_SRC_URI_PREFIX = "style/icons30/";
    private static final String ENABLED_TOGGLE_IMAGE_SUFFIX = "de-activate.png";
    private static final String DISABLED_TOGGLE_IMAGE_SUFFIX = "re-activate.png";
    private static final String ENABLED_TOGGLE_DISPLAY_TEXT = "Enabled";
    private static final String DISABLED_TOGGLE_DISPLAY_TEXT = "Disabled";
    
    private static final String READ_ONLY_STYLE = "opacity_content";

    /**
     * UNKNOWN only comes from reading a toggle whose URL is null or empty; setting a status always
     * gives ENABLED or DISABLED.
     */
    public enum Status {
        ENABLED,
        DISABLED,
        UNKNOWN
    }

    private ToggleHelper() {
    }

    /**
     * The holder class is loaded on the first call to getInstance, which creates the single
     * instance at that point.
     */
    private static class SingletonHolder {
        private static final ToggleHelper INSTANCE = new ToggleHelper();
    }

    public static ToggleHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean isToggleEnabled(final Image toggle) {
        // UNKNOWN counts as not enabled.
        return getToggleStatus(toggle).equals(Status.ENABLED);
    }

    public void setToggleStatus(final Image toggle, final Boolean enabled) {
        final Status status = extractStatus(enabled);
        toggle.setUrl(renderToggleImageSource(status));
        final String toggleDisplayText = getToggleDisplayText(status);
        toggle.setTitle(toggleDisplayText);
        toggle.setAltText(toggleDisplayText);
    }

    public void disableToggle(Image... toggles) {
        for (Image toggle : toggles) {
            toggle.addStyleName(READ_ONLY_STYLE);
            // Only adds the read-only style and sets the element's "enabled" property; the image
            // URL is untouched, so isToggleEnabled still reports the earlier state.
            toggle.getElement().setPropertyBoolean("enabled", false);
        }
    }

    public boolean isToggleReadOnly(Image toggle) {
        // Matches by substring, so any style name that contains "opacity_content" counts as
        // read-only.
        return toggle.getStyleName().contains(READ_ONLY_STYLE);
    }

    private Status extractStatus(Boolean enabled) {
        // A null Boolean is treated as disabled.
        return (enabled != null && enabled) ? Status.ENABLED : Status.DISABLED;
    }

    private Status getToggleStatus(final Image toggle) {
        final String imageSource = toggle.getUrl();
        // Any non-empty URL that does not end with the enabled suffix reads as DISABLED, including
        // an unrelated image.
        if (Strings.isNullOrEmpty(imageSource)) {
            return Status.UNKNOWN;
        }
        // the status is derived from the image URL suffix
        return imageSource.endsWith(ENABLED_TOGGLE_IMAGE_SUFFIX) ? Status.ENABLED : Status.DISABLED;
    }

    private String renderToggleImageSource(final Status status) {
        final String toggleImageSuffix = getToggleImageSuffix(status);
        return TOGGLE_SRC_URI_PREFIX + toggleImageSuffix;
    }

    private String getToggleImageSuffix(final Status status) {
        switch (status) {
        case ENABLED:
            return ENABLED_TOGGLE_IMAGE_SUFFIX;
        case DISABLED:
            return DISABLED_TOGGLE_IMAGE_SUFFIX;
        // UNKNOWN maps to an empty suffix, which would leave only the folder prefix as the URL.
        default:
            return "";
        }
    }

    private String getToggleDisplayText(final Status status) {
        switch (status) {
        case ENABLED:
            return ENABLED_TOGGLE_DISPLAY_TEXT;
        case DISABLED:
            return DISABLED_TOGGLE_DISPLAY_TEXT;
        // UNKNOWN has no label, so title and alt text would be empty.
        default:
            return "";
        }
    }

}
