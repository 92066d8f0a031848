package com.branovia.vmanage.server.client.commons;

import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.DefaultCellTableBuilder;

/**
 * Builds the rows of a table whose rows may be groups: an expanded group row is followed by one
 * row for each of its children.
 */
public class ManagementToolCellTableBuilder<T> extends DefaultCellTableBuilder<T> {

    public ManagementToolCellTableBuilder(AbstractCellTable<T> cellTable) {
        super(cellTable);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void buildRowImpl(T rowValue, int absRowIndex) {
        super.buildRowImpl(rowValue, absRowIndex);
        if (rowValue instanceof GroupManagementTool) {
            GroupManagementTool<T> group = (GroupManagementTool<T>) rowValue;
            // A collapsed group, or one without a children list, gives only its own row.
            if (group.isExpanded() && group.getChildren() != null) {
                for (T child : group.getChildren()) {
                    // Children reuse the group's absolute row index; they are not rows of the
                    // table's own data.
                    super.buildRowImpl(child, absRowIndex);
                }
            }
        }
    }
}
