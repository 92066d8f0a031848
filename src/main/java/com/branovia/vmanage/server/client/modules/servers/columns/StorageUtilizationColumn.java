/*
 * Renders a VM table cell with storage utilization text, colored red when any partition is at or
 * above 90 percent, and shows a per-partition details popup on hover. The generated div calls
 * window-level functions on mouse over and mouse out, and the constructor installs those functions
 * through JSNI, bound to this instance. The hover handler looks up the VM by the id written into
 * the markup, fills the popup widget and shows it beside the cell; mouse out hides it.
 */
package com.branovia.vmanage.server.client.modules.servers.columns;

import com.google.common.base.Function;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.dom.client.Element;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.PopupPanel;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.model.CPartition;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.TextEllipsisColumn;

import java.util.List;

public class StorageUtilizationColumn extends TextEllipsisColumn<CVm> {
	
	/**
	 * Auto-hiding and non-modal; this one panel is reused for every hover on this column.
	 */
	private final PopupPanel detailsPopup = new PopupPanel(true, false);
	
	private StorageUtilizationPopup storageUtilizationPopup = new StorageUtilizationPopup();
	
	public StorageUtilizationColumn(Function<CVm, String> valueFunction,
			Function<CVm, String> toolTipFunction) {
		super(valueFunction, toolTipFunction);
		// Each construction rebinds the global handlers, so the most recently built column handles
		// every hover event.
		exportJsMethods(this);
	}

	@Override
	public void render(Cell.Context context, CVm object, SafeHtmlBuilder sb) {
		// Render in red if any partition's utilization reaches the threshold
		boolean shouldPaintInRed = anyPartitionDeviates(object.getPartitions(), 90);
		sb.appendHtmlConstant("<div class=\"cut_long_strings column_width\" title=\"" + SafeHtmlUtils.htmlEscape(String.valueOf(getTitle(object))) + "\" "
				+ (shouldPaintInRed ? " style=\"color:red\"" : "") + "onmouseover=\"javascript:mouseOverStorageUtilization('"
				+ object.getId() + "', this);\" onmouseout=\"javascript:mouseOutStorageUtilization(this)\">");
		sb.appendEscaped(getValue(object));
		sb.appendHtmlConstant("</div>");		
	}
	
	private boolean anyPartitionDeviates(List<CPartition> partitions, long upperValue) {
		if (partitions != null) {
			for (CPartition partition : partitions) {
				// The check is inclusive: a partition at exactly 90 gives compareTo 0 and turns
				// the cell red, while a null partition list gives false.
				if (partition.getPercentage().compareTo(upperValue) >= 0) {
					return true;
				}
			}	
		}		
		return false;
	}
	
	public native void exportJsMethods(StorageUtilizationColumn self) /*-{
		$wnd.mouseOverStorageUtilization = function(vmId, element) {
			self.@com.branovia.vmanage.server.client.modules.servers.columns.StorageUtilizationColumn::mouseOverStorageUtilization(Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(vmId, element);
		};
		$wnd.mouseOutStorageUtilization = function(element) {
			self.@com.branovia.vmanage.server.client.modules.servers.columns.StorageUtilizationColumn::mouseOutStorageUtilization()();
		};
	}-*/;
	
	/**
	 * The id arrives as the string that render wrote into the markup, so it is parsed back to a
	 * long before the lookup; VMs without partitions get no popup.
	 */
	private void mouseOverStorageUtilization(String vmIdStr, final Element element) {
		CVm cVm = GinInjector.INSTANCE.getVmsTableController().getCVmById(Long.parseLong(vmIdStr));
		
		if (cVm.getPartitions() == null || cVm.getPartitions().isEmpty()) {
			return;
		}
		
		storageUtilizationPopup.configure(cVm);		
		detailsPopup.setWidget(storageUtilizationPopup);
		detailsPopup.addStyleName(CommonResources.INSTANCE.css().standardPopup());
		detailsPopup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
			@Override
			public void setPosition(int offsetWidth, int offsetHeight) {
				// Places the popup 35 px right of and 25 px below the cell's top-left corner,
				// ignoring the popup's own size.
				detailsPopup.setPopupPosition(element.getAbsoluteLeft() + 35,
						element.getAbsoluteTop() + 25);
			}
		});
	}
	
	private void mouseOutStorageUtilization() {
		detailsPopup.hide();
	}

}
