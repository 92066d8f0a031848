/*
 * Fits a cell table's column widths to the browser window and handles the user resizing one
 * column. Widths are stored on CColumnConfiguration objects mapped to their table columns. The
 * calculation methods change those configs, and resizeColumns then writes every config's width to
 * the table in pixels and optionally redraws. Only enabled columns count toward totals, and the
 * "right side" of a column means the enabled columns with a higher position. When shrinking,
 * columns give up only the part of their width above their minimum.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.client.Window;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;

import java.util.HashMap;
import java.util.Map;

public class ColumnResizeManager<T> {

	private AbstractCellTable<T> baseTable;
	/**
	 * Every entry, enabled or not, gets its config width written to the table in resizeColumns.
	 */
	private Map<CColumnConfiguration<T>, Column<T,?>> configColumnsMap;
	
	private static final int PCT_COUNT = 100;
	/**
	 * Pixels subtracted from the window's client width to get the width available to columns.
	 */
	private static final int TABLE_MARGINS = 120;
	
	/**
	 * Extra pixels kept free. Once set through resizeColumns(int), the value persists for all
	 * later calls.
	 */
	private int reserveWidth = 0;
	
	public ColumnResizeManager(AbstractCellTable<T> baseTable, 
			Map<CColumnConfiguration<T>, Column<T,?>> configColumnsMap) {
		super();
		this.baseTable = baseTable;
		this.configColumnsMap = configColumnsMap;
	}

	
	/**
	 * Resizes the column by the given ratio and adjusts the columns to its right
	 */
	public void resizeColumn(CColumnConfiguration<?> columnConfig, double ratio) {
		
		// Reads the width the table currently reports, which can differ from the config's stored
		// width. Clamp example: width 200, min 50, ratio 0.2 gives 40, which is at or below 50, so
		// ratio becomes 50/200 = 0.25.
		double width = getColumnWidth(columnConfig);
		// a column already at its min size can't shrink any further
		if (width<=columnConfig.getMinWidth() && ratio < 1) return;
		// never shrink below the min width
		if (width*ratio<=columnConfig.getMinWidth())
			ratio = columnConfig.getMinWidth()/width;
		
		int position = columnConfig.getPosition();
		// Positive when growing: width 200 with ratio 1.5 gives 100 extra pixels.
		double expandWidth = (ratio-1)*width;
		double reserveRightWidth = getRightSideReserveWidth(position);

		if (expandWidth < 0) { // shrink current and widen the columns to its right
			columnConfig.setWidth((int)(width*ratio));
			boolean expandableColumnsExist = anyExpandableColumnExistAfterPosition(position);
			if (expandableColumnsExist) {
				// The freed pixels are spread over the right side's expandable width only.
				// Example: width 200, ratio 0.75 frees 50 pixels; with a right side of 400 of
				// which 100 is non-expandable, rightRatio = 1 + 50/300 ≈ 1.167, so the 300
				// expandable pixels become about 350.
				double rightRatio = 1-(width*(ratio-1)/(getRightSideActiveColumnWidth(position)-getNotExpandableColumnsWidth(position)));
				applyRatioToRightSide(position, rightRatio, false);
			} else {
				// With no expandable column to the right, the freed pixels are spread
				// proportionally over every right-side column.
				double rightRatio = 1-(width*(ratio-1)/(getRightSideActiveColumnWidth(position)));
				applyRatioToRightSide(position, rightRatio, true);
			}
			resizeColumns();
		} else if (expandWidth < reserveRightWidth) { // expand current and shrink others
			columnConfig.setWidth((int)(width*ratio));
			// Growth fits within the right side's spare width, so the right-side columns give it
			// up in proportion to their reserves.
			narrowRightSide(position, expandWidth);
			resizeColumns();
		} else { // the table would expand, so we use all available width and leave the rest
			// The column grows by exactly the right side's total reserve, and every right-side
			// column drops to its minimum. The new widths are stored only on the configs and reach
			// the table on the next resizeColumns call.
			ratio = (width+((double)getRightSideActiveColumnWidth(position)-(double)getRightSideActiveColumnMinWidth(position)))/width;
			columnConfig.setWidth((int)(width*ratio));
			applyMinWidthsToRightSide(position);
		}
	}
	
	
	public void resizeColumns() {
		resizeColumns(true);
	}
	
	
	public void resizeColumns(int reserveWidth) {
		this.reserveWidth = reserveWidth;
		resizeColumns(true);
	}
	
	
	public void resizeColumns(boolean redrawTable) {

		if (needResize()) {
			// the defined widths don't fit the available width, calculate the best fit
			if (getDefinedTableWidth() > getAllTableWidth()) {
				// the columns together are wider than the available width
				narrowAllEnabled(getAllTableWidth(), getDefinedTableWidth());
			} else {
				expandAllEnabled();
			}
		} 
		
		for (Map.Entry<CColumnConfiguration<T>, Column<T,?>> columnEntry:configColumnsMap.entrySet()) {
			baseTable.setColumnWidth(columnEntry.getValue(), columnEntry.getKey().getWidth(), Style.Unit.PX);
		}

		if (redrawTable)
			baseTable.redraw();

	}
	
	
	private boolean needResize() {
		// Example: 1000 available and 1005 defined gives 1.005, so no resize; 1020 defined would
		// trigger one.
		return getDefinedTableWidth()/getAllTableWidth() > 1.01 || getDefinedTableWidth()/getAllTableWidth() < 0.99;
	}
	
	/**
	 * Each enabled column keeps its minimum plus the same fraction of its reserve. Example:
	 * columns 300 and 200, both min 100, available 400: the overflow is 100 and the reserve 300,
	 * so ratio is 200/300 and the widths become 233 and 166 after int truncation.
	 */
	private void narrowAllEnabled(double allTableWidth, double definedTableWidth) {
		Map<CColumnConfiguration<?>, Integer> widthReserve = new HashMap<CColumnConfiguration<?>, Integer>(); 
		int allReserve = 0;
		for (CColumnConfiguration<?> conf:configColumnsMap.keySet()) {
			if (conf.isEnabled()) {
				widthReserve.put(conf, conf.getWidth()-conf.getMinWidth());
				allReserve += conf.getWidth()-conf.getMinWidth();
			}
		}
		
		// When the reserves cannot cover the overflow, every enabled column is set to its minimum,
		// and the table stays wider than the available width.
		if (allReserve <= definedTableWidth - allTableWidth) {
			setMinWidthToAllEnabledColumns();
		} else {
			double ratio = ((double)allReserve-(definedTableWidth-allTableWidth))/(double)allReserve;
			for (CColumnConfiguration<?> conf:configColumnsMap.keySet()) {
				if (conf.isEnabled())
					conf.setWidth((int)(conf.getMinWidth()+widthReserve.get(conf)*ratio));
			}
		}
	}
	

	
	private void expandAllEnabled() {
		double ratio;
		
		boolean expandableColumnsExist = anyExpandableColumnExist();
	
		if (expandableColumnsExist)
			// only the expandable columns will be expanded
			// the others keep their widths
			ratio = (getAllTableWidth()-getNotExpandableColumnsWidth())/(getDefinedTableWidth()-getNotExpandableColumnsWidth());
		else
			// no column is marked as expandable, so we apply the ratio to all columns
			ratio = getAllTableWidth()/getDefinedTableWidth();
		
		for (CColumnConfiguration<?> conf:configColumnsMap.keySet()) {
			if (conf.isEnabled() && (isExpandable(conf) || !expandableColumnsExist)) {
				conf.setWidth((int) (conf.getWidth()*ratio));
			}
		}
	}

	private boolean anyExpandableColumnExist() {
		// Position -1 means every position above -1 is included.
		return anyExpandableColumnExistAfterPosition(-1);
	}
	
	
	private boolean anyExpandableColumnExistAfterPosition(int position) {
		for (CColumnConfiguration<?> conf:configColumnsMap.keySet()) {
			if (conf.isEnabled() && isExpandable(conf) && conf.getPosition()>position)
				return true;
		}
		return false;
	}

	
	private double getNotExpandableColumnsWidth() {
		return getNotExpandableColumnsWidth(-1);
	}
	
	private double getNotExpandableColumnsWidth(int position) {
		double res = 0D;
		for (CColumnConfiguration<?> conf:configColumnsMap.keySet()) {
			if (conf.isEnabled() && !isExpandable(conf) && conf.getPosition()>position)
				res += conf.getWidth();
		}
		return res;
	}


	private void setMinWidthToAllEnabledColumns() {
		for (CColumnConfiguration<?> conf:configColumnsMap.keySet()) {
			if (conf.isEnabled())
				conf.setWidth(conf.getMinWidth());
		}
	}
	
	private void narrowRightSide(int position, double expandWidth) {
		Map<CColumnConfiguration<?>, Integer> widthReserve = new HashMap<CColumnConfiguration<?>, Integer>(); 
		int allReserve = 0;
		for (CColumnConfiguration<?> conf:configColumnsMap.keySet()) {
			if (conf.isEnabled() && conf.getPosition()>position) {
				widthReserve.put(conf, conf.getWidth()-conf.getMinWidth());
				allReserve += conf.getWidth()-conf.getMinWidth();
			}
		}

		// When the right side's reserve is too small, the fallback sets every enabled column to
		// its minimum, including the resized column and those to its left.
		if (allReserve <= expandWidth) {
			setMinWidthToAllEnabledColumns();
		} else {
			double ratio = (allReserve-expandWidth)/allReserve;
			for (CColumnConfiguration<?> conf:configColumnsMap.keySet()) {
				if (conf.isEnabled() && conf.getPosition()>position)
					conf.setWidth((int)(conf.getMinWidth()+widthReserve.get(conf)*ratio));
			}
		}
	}
	
	
	private void applyRatioToRightSide(int position, double ratio, boolean expandAll) {
		for (CColumnConfiguration<?> conf:configColumnsMap.keySet()) {
			// expandAll true applies the ratio to every right-side column; false applies it only
			// to auto-expandable ones.
			if (conf.isEnabled() && conf.getPosition()>position && (conf.getAutoExpandable() || expandAll))
				conf.setWidth((int)(ratio*conf.getWidth()));
		}
	}
	
	private void applyMinWidthsToRightSide(int position) {
		for (CColumnConfiguration<?> conf:configColumnsMap.keySet()) {
			if (conf.isEnabled() && conf.getPosition()>position) 
				conf.setWidth(conf.getMinWidth());
		}
	}
	
	
	private int getRightSideReserveWidth(int position) {
		// Spare width to the right: the current table widths minus the minimum widths.
		return getRightSideActiveColumnWidth(position)-getRightSideActiveColumnMinWidth(position);
	}
	
	private int getRightSideActiveColumnMinWidth(int position) {
		int activeColumnMinWidth = 0;
		for (CColumnConfiguration<?> conf:configColumnsMap.keySet()) {
			if (conf.isEnabled() && conf.getPosition()>position) 
				activeColumnMinWidth += conf.getMinWidth();
		}
		return activeColumnMinWidth;
	}
	
	private int getRightSideActiveColumnWidth(int position) {
		int activeColumnWidth = 0;
		for (CColumnConfiguration<?> conf:configColumnsMap.keySet()) {
			if (conf.isEnabled() && conf.getPosition()>position) 
				activeColumnWidth += getColumnWidth(conf);
		}
		return activeColumnWidth;
	}
	
	
	private double getDefinedTableWidth() {
		double columnWidth = 0;

		for (CColumnConfiguration<?> conf:configColumnsMap.keySet()) {
			if (conf.isEnabled())
				columnWidth += conf.getWidth();
		}
		return columnWidth;
	}
	
	private double getAllTableWidth() {
		return Window.getClientWidth() - TABLE_MARGINS - reserveWidth;
	}
	
	private double getColumnWidth(CColumnConfiguration<?> config) {
		String width = baseTable.getColumnWidth(configColumnsMap.get(config));
		// A percentage is taken against the table element's rendered width, e.g. a 800-pixel table
		// with "25%" gives 200. "px" values are parsed directly, and any other unit falls back to
		// the config width.
		if (width.endsWith("%"))
			return ((double)(baseTable.getElement().getAbsoluteRight()-baseTable.getElement().getAbsoluteLeft())*Double.valueOf(width.substring(0, width.length()-1))/PCT_COUNT);
		else if (width.endsWith("px")) {
			return Double.valueOf(width.substring(0, width.length()-2));
		} else return config.getWidth();
	}
	
	private boolean isExpandable(CColumnConfiguration<?> config) {
		return config.getAutoExpandable();
	}
}
