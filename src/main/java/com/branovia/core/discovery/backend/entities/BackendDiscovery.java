/*
 * Persisted record of one discovery run. It links the activity whose items run the plugins, the
 * ordered ids of the backends discovered, and the status and end time fixed once the run is first
 * seen to be over. BackendDiscoveryService creates it with a null status and later sets status and
 * end date together. The report service reads the backend ids back to build its columns.
 */
package com.branovia.core.discovery.backend.entities;

import com.branovia.model.Activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A discovery of backends, asked for an inventory report: the activity that runs each backend's
 * plugin on its server (one INVOKE_RUNNABLE item per backend), the backends, and its status once
 * it has ended.
 */
@Entity
@Table(name = "backenddiscovery")
public class BackendDiscovery {

    /**
     * Generated by the database on insert, so it is null until the record is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "activity_id")
    private Activity activity;

    /**
     * Plain ids in their own table, with position keeping the order in which the backends were
     * given; readers look each id up and may find no backend.
     */
    @ElementCollection
    @CollectionTable(name = "backenddiscovery_backend", joinColumns = @JoinColumn(name = "backenddiscovery_id"))
    @Column(name = "backend_id")
    @OrderColumn(name = "position")
    private List<Long> backendIds = new ArrayList<>();

    /**
     * Stored by name. Null means no end has been recorded; once set, it is returned without
     * looking at the items again.
     */
    @Enumerated(EnumType.STRING)
    private DiscoveryStatus status;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    /**
     * Set in the same step as the final status.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    public Long getId() {
        return id;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the live list, and callers add ids to it directly.
     */
    public List<Long> getBackendIds() {
        return backendIds;
    }

    public DiscoveryStatus getStatus() {
        return status;
    }

    public void setStatus(DiscoveryStatus status) {
        this.status = status;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
