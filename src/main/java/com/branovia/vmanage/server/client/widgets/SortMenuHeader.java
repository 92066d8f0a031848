/*
 * Table header whose value is a column configuration, turned into HTML by a shared renderer.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.Header;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;

public class SortMenuHeader extends Header<CColumnConfiguration<?>> {
	private CColumnConfiguration columnConfig;


	public SortMenuHeader(final CColumnConfiguration columnConfig) {
		super(new SortMenuCell());
		this.columnConfig = columnConfig;
	}
	
	@Override
	public CColumnConfiguration getValue() {
		return columnConfig;
	}


	private static class SortMenuCell
	extends AbstractSafeHtmlCell<CColumnConfiguration<?>> {

		public SortMenuCell() {
			this(BaseColumnConfigurationRenderer.getInstance());
		}

		public SortMenuCell(SafeHtmlRenderer<CColumnConfiguration<?>> renderer) {
			// An empty list of consumed events means the cell handles no browser events.
			super(renderer, new String[0]);
		}

		@Override
		protected void render(Cell.Context context, SafeHtml value,
				SafeHtmlBuilder sb) {
			// A null rendered value produces no markup.
			if (value != null) {
				sb.append(value);
			}
		}

	}

}
