/*
 * Stores one user's layout for one client table. The unique constraint on the user id and table
 * column allows at most one layout per user per table. The layout owns its column configurations.
 * Saving or deleting the layout saves or deletes them as well.
 */
package com.branovia.model;

import com.branovia.model.shared.ClientTable;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * A user's layout of one client table: its page size and its columns.
 */
@Entity
@Table(name = "tableconfiguration", uniqueConstraints = @UniqueConstraint(columnNames = {"appuser_id", "clienttable"}))
public class TableConfiguration {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "appuser_id")
    private AppUser user;

    // The table is stored by its ClientTable constant name.
    @Enumerated(EnumType.STRING)
    private ClientTable clientTable;

    // The page size is a primitive int, so a new layout has a page size of 0 until one is set.
    private int pageSize;

    // The foreign key lives on the column rows. With orphan removal, taking a column out of the
    // set deletes its row. Loading sorts the columns by position, and the LinkedHashSet keeps that
    // order.
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "tableconfiguration_id")
    @OrderBy("position")
    private Set<ColumnConfiguration> columnConfigurations = new LinkedHashSet<>();

    public Long getId() {
        return id;
    }

    public AppUser getUser() {
        return user;
    }

    public void setUser(AppUser user) {
        this.user = user;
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

    public Set<ColumnConfiguration> getColumnConfigurations() {
        return columnConfigurations;
    }

    public void setColumnConfigurations(Set<ColumnConfiguration> columnConfigurations) {
        this.columnConfigurations = columnConfigurations;
    }
}
