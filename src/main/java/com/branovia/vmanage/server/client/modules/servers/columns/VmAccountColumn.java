/*
 * Renders a VM's account name, showing disabled credentials in red italics with a "(disabled)"
 * suffix and leaving the cell empty when the VM has no credentials.
 */
package com.branovia.vmanage.server.client.modules.servers.columns;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.branovia.vmanage.server.client.model.CCredentials;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.TextEllipsisColumn;

public class VmAccountColumn extends TextEllipsisColumn<CVm> {

	public VmAccountColumn(Function<CVm, String> function) {
		super(function);
	}
	
	@Override
	public void render(Cell.Context context, CVm vm, SafeHtmlBuilder sb) {
		CCredentials credentials = vm.getCredentials();
		if (credentials != null) {
			if (credentials.isActive()) {
				super.render(context, vm, sb);
			} else {
				// Escaped once and reused for both the tooltip and the text; a null name shows as
				// "null".
				String accountName = SafeHtmlUtils.htmlEscape(String.valueOf(credentials.getAccountName()));
				sb.appendHtmlConstant("<div class=\"cut_long_strings\" style=\"color: red;\">");
				sb.appendHtmlConstant("<i title=\"" + accountName + "\">" + accountName + " (disabled)</i>");
				sb.appendHtmlConstant("</div>");
			}
		}
	}
	
	@Override
	protected String getTitle(CVm object) {
		// With credentials the tooltip is the account name, or empty when the name is null;
		// without them the parent's title applies.
		if (object.getCredentials() != null) {
			return Strings.nullToEmpty(object.getCredentials().getAccountName());
		}
		return super.getTitle(object);
	}

}
