/*
 * Renders the status cell of a rule table row. A group rule shows its enabled and disabled counts
 * in bold. Any other rule shows an enabled or disabled icon and then text from the supplied
 * function. A non-group rule with a null status renders nothing.
 */
package com.branovia.vmanage.server.client.modules.policy.branovia;

import com.google.common.base.Function;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.branovia.model.shared.PolicyRuleStatus;
import com.branovia.vmanage.server.client.model.CRule;

public class PolicyBranoviaStatusCell extends AbstractCell<CRule> {

	/**
	 * Supplies the text shown after the icon for a single rule; it is not consulted for group
	 * rules.
	 */
	private Function<CRule, String> valueProvider;

	public PolicyBranoviaStatusCell(Function<CRule, String> valueProvider) {
		super();
		this.valueProvider = valueProvider;
	}

	@Override
	public void render(Cell.Context context, CRule rule, SafeHtmlBuilder sb) {
		if (rule instanceof CGroupRule) {
			CGroupRule groupRule = (CGroupRule) rule;
			sb.appendHtmlConstant("Enabled: <b>" + groupRule.getEnabled()
					+ "</b>&nbsp;&nbsp;Disabled: <b>"
					+ groupRule.getDisabled() + "</b>");
		} else if (rule.getStatus() != null) {
			// Only the ENABLED status picks the enabled icon; every other non-null status gets the
			// disabled icon.
			String icon = PolicyRuleStatus.ENABLED.equals(rule.getStatus()) ? "style/icons/rule_enabled.png"
					: "style/icons/rule_disabled.png";

			sb.appendHtmlConstant("<span class=\"icon icon20\">");
			sb.appendHtmlConstant("<img width=\"20\" height=\"20\" src=\"" + icon + "\">");
			// The provider's text is escaped, unlike the surrounding markup and the group counts,
			// which are appended as constant HTML.
			sb.appendEscaped(valueProvider.apply(rule));
			sb.appendHtmlConstant("</span>");
		}
	}

}
