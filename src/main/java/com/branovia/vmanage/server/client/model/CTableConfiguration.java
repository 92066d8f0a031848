/*
 * Holds one table layout, named by clientTable, for transfer over GWT RPC or Java serialization:
 * the rows per page and a list of per-column settings. The type parameter only types the column
 * list. Setters store the given list itself without copying it.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.ClientTable;

import java.io.Serializable;
import java.util.List;

/**
 * How the user set up a table: its page size and the settings of each column.
 */
public class CTableConfiguration<T> implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private ClientTable clientTable;
    /**
     * An int, so a configuration whose page size was never set reports 0.
     */
    private int pageSize;
    private List<ColumnConfigurationDto<T>> columnConfigurations;

    public CTableConfiguration() {
    }

    public ClientTable getClientTable() {
        return clientTable;
    }

    public void setClientTable(ClientTable clientTable) {
        this.clientTable = clientTable;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<ColumnConfigurationDto<T>> getColumnConfigurations() {
        return columnConfigurations;
    }

    public void setColumnConfigurations(List<ColumnConfigurationDto<T>> columnConfigurations) {
        this.columnConfigurations = columnConfigurations;
    }
}
