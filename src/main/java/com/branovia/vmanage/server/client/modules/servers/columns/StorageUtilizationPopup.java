/*
 * Fills a popup body that lists a VM's partitions as four parallel columns of name, allocated,
 * utilized and percentage, laid out by a UiBinder template.
 */
package com.branovia.vmanage.server.client.modules.servers.columns;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.model.CPartition;
import com.branovia.vmanage.server.client.model.CVm;

import java.util.List;

public class StorageUtilizationPopup extends Composite {
	
	interface Binder extends UiBinder<Widget, StorageUtilizationPopup> {}
	private static final Binder binder = GWT.create(Binder.class);
	
	@UiField HTML nameLabel;
	@UiField HTML allocatedLabel;
	@UiField HTML utilizedLabel;
	@UiField HTML percentageLabel;
	

	public StorageUtilizationPopup() {
		initWidget(binder.createAndBindUi(this));
		nameLabel.setStyleName("text_ellipsis", true);
	}
	
	public void configure(CVm cVm) {
		List<CPartition> partitions = cVm.getPartitions();

		SafeHtmlBuilder name = new SafeHtmlBuilder();
		SafeHtmlBuilder allocated = new SafeHtmlBuilder();
		SafeHtmlBuilder utilized = new SafeHtmlBuilder();
		SafeHtmlBuilder percentage = new SafeHtmlBuilder();
		
		// Each partition adds one line to every column, each followed by a newline that
		// appendEscapedLines turns into a line break, so rows stay aligned; two partitions give
		// two lines per label. The caller must pass a VM whose partition list is non-null.
		for (CPartition partition : partitions) {
			name.appendEscapedLines(partition.getName()).appendEscapedLines("\n");
			allocated.appendEscapedLines(partition.getAllocated()).appendEscapedLines("\n");
			utilized.appendEscapedLines(partition.getUtilized()).appendEscapedLines("\n");
			// The percentage gets a literal percent sign, so 85 becomes "85%".
			percentage.appendEscapedLines(partition.getPercentage()+"%").appendEscapedLines("\n");
		}
		
		nameLabel.setHTML(name.toSafeHtml());
		allocatedLabel.setHTML(allocated.toSafeHtml());
		utilizedLabel.setHTML(utilized.toSafeHtml());
		percentageLabel.setHTML(percentage.toSafeHtml());
		
	}
}
