package com.branovia.vmanage.server.client.modules.policy.commons;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Element;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.branovia.vmanage.server.client.modules.policy.resources.PolicyResources;
import com.branovia.vmanage.server.client.widgets.MainLayout;

/**
 * Builds the HTML for rule action icons and priority arrows, and classifies clicked elements by
 * their id prefix.
 */
public class RulesActionCellUtil {

    /**
     * Position classes for a rule in the list; they decide which arrows are drawn.
     */
    private static final int HIGHEST_PRIORITY = 0;
    private static final int MIDDLE_PRIORITY = 1;
    private static final int LOWEST_PRIORITY = 2;
    private static final int NO_PRIORITY = 3;

    private static final String SINGLE_ARROW_STYLE = PolicyResources.INSTANCE.css().singleArrowContainer();
    private static final String EMPTY_STRING = "";

    private static final String DELETE_IMAGE_SRC = "style/icons30/delete.png";
    private static final String EDIT_IMAGE_SRC = "style/icons30/edit.png";

    private static final RulesActionCellUtil INSTANCE = new RulesActionCellUtil();

    private RulesActionCellUtil() {
    }

    /**
     * Renders the action icons for a rule.
     * 
     * @param uniqueName
     *            rule name
     * @param hasEditPermission
     *            if has permission to edit rules
     * @return rendered actions icons
     */
    public static SafeHtml renderActionIcons(String uniqueName, boolean hasEditPermission) {
        return INSTANCE.renderActionIconsHelper(uniqueName, hasEditPermission);
    }

    /**
     * Renders the priority element (arrows) for a rule.
     * 
     * @param ruleUniqueName
     *            rule name
     * @param index
     *            the order position in complete rules list
     * @param rulesListSize
     *            total size of rules list
     * @param hasEditPermission
     *            if has permission to edit rules
     * @return rendered arrows
     */
    public static SafeHtml renderPriorityElement(String ruleUniqueName, int index, int rulesListSize,
            boolean hasEditPermission) {
        return INSTANCE.renderPriorityElementHelper(ruleUniqueName, index, rulesListSize, hasEditPermission);
    }

    /**
     * Checks if element is the delete action.
     * 
     * @param element
     *            element
     * @return true if element is the delete action, false otherwise
     */
    public static boolean isRuleElementDeleteAction(Element element) {
        // Prefix tests depend on the id never being null; extractId turns a missing id into an
        // empty string, which matches no prefix.
        return extractId(element).startsWith(ActionConst.DELETE_ICON_ID_PREFIX);
    }

    /**
     * Checks if element is the edit action.
     * 
     * @param element
     *            element
     * @return true if element is the edit action, false otherwise
     */
    public static boolean isRuleElementEditAction(Element element) {
        return extractId(element).startsWith(ActionConst.EDIT_ICON_ID_PREFIX);
    }

    /**
     * Checks if element is the priority action.
     * 
     * @param element
     *            arrow element
     * @return true if element is the priority action, false otherwise
     */
    public static boolean isRuleElementPriorityAction(Element element) {
        // Matches both up and down arrows, because their prefixes begin with this one.
        return extractId(element).startsWith(ActionConst.PRIORITY_ARROW_ID_PREFIX);
    }

    /**
     * Checks if element is the priority increase action.
     * 
     * @param element
     *            arrow element
     * @return true if element is the priority increase action, false otherwise
     */
    public static boolean isRuleElementIncreasePriorityAction(Element element) {
        return extractId(element).startsWith(ActionConst.PRIORITY_ARROW_UP_ID_PREFIX);
    }

    /**
     * Checks if element is the priority decrease action.
     * 
     * @param element
     *            arrow element
     * @return true if element is the priority decrease action, false otherwise
     */
    public static boolean isRuleElementDecreasePriorityAction(Element element) {
        return extractId(element).startsWith(ActionConst.PRIORITY_ARROW_DOWN_ID_PREFIX);
    }

    /**
     * Extracts the DOM id of the element.
     * 
     * @param element
     *            element
     * @return element id, or an empty string if it has none
     */
    private static String extractId(Element element) {
        String rowId = Strings.nullToEmpty(element.getId());
        return rowId;
    }

    /**
     * Edit is rendered before delete, so the edit icon sits to the left inside the right floated
     * box; without edit permission the box is empty.
     */
    private SafeHtml renderActionIconsHelper(String rule, boolean hasEditPermission) {
        SafeHtmlBuilder safeHtmlBuilder = new SafeHtmlBuilder();
        safeHtmlBuilder.appendHtmlConstant("<div style=\"float: right;\">");
        safeHtmlBuilder.appendHtmlConstant(renderEditIconHtml(rule, hasEditPermission));
        safeHtmlBuilder.appendHtmlConstant(renderDeleteIconHtml(rule, hasEditPermission));
        safeHtmlBuilder.appendHtmlConstant("</div>");
        return safeHtmlBuilder.toSafeHtml();
    }

    private String renderDeleteIconHtml(String uniqueName, boolean hasEditPermission) {
        String id = ActionConst.DELETE_ICON_ID_PREFIX + uniqueName;
        // The title is escaped here, but the id is escaped separately when the element is built;
        // String.valueOf turns a null name into the text "null".
        return hasEditPermission ? renderActionIconElement("Delete Rule '"
                + SafeHtmlUtils.htmlEscape(String.valueOf(uniqueName)) + "'",
                DELETE_IMAGE_SRC, id, 20) : EMPTY_STRING;
    }

    private String renderEditIconHtml(String uniqueName, boolean hasEditPermission) {
        String id = ActionConst.EDIT_ICON_ID_PREFIX + uniqueName;
        return hasEditPermission ? renderActionIconElement("Edit Rule '"
                + SafeHtmlUtils.htmlEscape(String.valueOf(uniqueName)) + "'",
                EDIT_IMAGE_SRC, id, 16) : EMPTY_STRING;
    }

    private SafeHtml renderPriorityElementHelper(String ruleUniqueName, int index, int rulesListSize,
            boolean hasEditPermission) {
        // Without edit permission the arrows are still drawn, only styled as dimmed instead of
        // clickable.
        String opacity = hasEditPermission ? "cursor_pointer" : "opacity_content";
        StringBuilder arrowPart = new StringBuilder()
                .append("<div class=\""
                + PolicyResources.INSTANCE.css().arrowsContainer()
                + " " + opacity + "\">"
                + renderArrowElement(ruleUniqueName, index, rulesListSize)
                + "</div>");
        return new SafeHtmlBuilder()
                .appendHtmlConstant(arrowPart.toString())
                .toSafeHtml();
    }

    /**
     * Returns an element of type <span> whose content is an image element of a certain size, having a given id and an
     * associated title.
     * 
     * @param title
     *            title
     * @param imageSrc
     *            image source
     * @param imageId
     *            image id
     * @param imageSize
     *            image size
     * @return <span><a title="iconTitle"><img src="imageSrc" alt="imageAlt" height="size" width="size" id="imageId"
     *         title="iconTitle"></a></span>
     */
    private String renderActionIconElement(String title, String imageSrc, String imageId, int imageSize) {
        // Vertical offset in pixels applied to every icon image regardless of its size.
        final int topStyle = 3;
        final String IMAGE_NESTED_STYLE = "icon icon20 cursorHand";
        StringBuilder iconBox = new StringBuilder()
                .append("<span class=\"" + IMAGE_NESTED_STYLE + "\">")
                .append("<a title=\"" + title + "\"><img")
                .append(" src=\"" + imageSrc + "\"")
                .append(" alt=\"" + title + "\"")
                .append(" height=\"" + imageSize + "\"")
                .append(" width=\"" + imageSize + "\"")
                .append(" id=\"" + SafeHtmlUtils.htmlEscape(MainLayout.escapeDomId(imageId)) + "\"")
                .append(" style=\"margin-top: " + topStyle + "px;\"")
                .append(" title=\"" + title + "\"")
                .append("/></a></span>");
        return iconBox.toString();
    }

    private String renderArrowElement(String uniqueName, int ruleIndex, int rulesSize) {

        StringBuilder arrowHtmlBuilder = new StringBuilder();

        // Spaces are removed from the name before it goes into arrow ids, so "My Rule" and
        // "MyRule" give the same arrow id.
        String escapedIdValue = uniqueName.replaceAll(" ", "");

        // The first rule only moves down and the last only moves up; a placeholder keeps the
        // remaining arrow in the same slot.
        switch (getRulePriorityIndex(ruleIndex, rulesSize)) {
        case HIGHEST_PRIORITY:
            return arrowHtmlBuilder
                    .append(renderArrowDownElement(escapedIdValue))
                    .append(renderArrowElementPlaceHolder())
                    .toString();
        case MIDDLE_PRIORITY:
            return arrowHtmlBuilder
                    .append(renderArrowDownElement(escapedIdValue))
                    .append(renderArrowUpElement(escapedIdValue))
                    .toString();
        case LOWEST_PRIORITY:
            return arrowHtmlBuilder
                    .append(renderArrowElementPlaceHolder())
                    .append(renderArrowUpElement(escapedIdValue))
                    .toString();
        // A single rule or a negative index gives no arrows at all.
        case NO_PRIORITY:
        default:
            return arrowHtmlBuilder.toString();
        }
    }

    private String renderArrowDownElement(String uniqueName) {
        String id = ActionConst.PRIORITY_ARROW_DOWN_ID_PREFIX + uniqueName;
        return createArrowElement(PolicyResources.INSTANCE.css().arrowDown(), id);
    }

    private String renderArrowUpElement(String uniqueName) {
        String id = ActionConst.PRIORITY_ARROW_UP_ID_PREFIX + uniqueName;
        return createArrowElement(PolicyResources.INSTANCE.css().arrowUp(), id);
    }

    /**
     * Empty style and id produce a blank div that only takes up an arrow's space and carries no id
     * attribute.
     */
    private String renderArrowElementPlaceHolder() {
        return createArrowElement(EMPTY_STRING, EMPTY_STRING);
    }

    private String createArrowElement(String arrowStyle, String uniqueName) {
        // The id attribute is left out for a null or empty id, so placeholders never match any
        // arrow prefix.
        String idString = Strings.nullToEmpty(uniqueName).isEmpty() ? "" : " id=\""
                + SafeHtmlUtils.htmlEscape(MainLayout.escapeDomId(uniqueName)) + "\"";
        StringBuilder arrowBox = new StringBuilder()
                .append("<div class=\"" + SINGLE_ARROW_STYLE + " " + arrowStyle + "\" "
                        + idString + "></div>");
        return arrowBox.toString();
    }

    /**
     * Get the priority index for a rule
     * 
     * @param ruleIndex
     *            rule index
     * @param size
     *            collection size
     * @return the priority constant
     */
    private int getRulePriorityIndex(int ruleIndex, int size) {
        // With size 1 the lone rule has nothing to swap with; this test comes first so index 0 of
        // a one-item list is not treated as highest.
        if (ruleIndex < 0 || size == 1) {
            return NO_PRIORITY;
        }

        if (ruleIndex == 0) {
            return HIGHEST_PRIORITY;
        }
        // Example: for size 5, index 4 is lowest and indexes 1 to 3 are middle. An index at or
        // above size also falls through to middle.
        if (ruleIndex == size - 1) {
            return LOWEST_PRIORITY;
        }
        return MIDDLE_PRIORITY;
    }

}
