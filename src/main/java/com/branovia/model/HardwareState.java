/*
 * Stores one server's hardware snapshot as a JPA entity. Every measure is a nullable boxed Long
 * with plain get and set methods. The entity also owns a list of Partition rows that are saved and
 * deleted along with it.
 */
package com.branovia.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * The hardware measurements last reported for a server: CPU, memory and disk (sizes in KB) and
 * its partitions. The reported time is in epoch milliseconds.
 */
@Entity
@Table(name = "hardwarestate")
public class HardwareState {

    /**
     * The id is null until the row is inserted, because the IDENTITY strategy lets the database
     * assign it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long cpuCount;

    private Long cpuUtilizationMedianPercentage;

    private Long memTotalKB;

    private Long memUtilizationMedianKB;

    private Long diskSpaceKB;

    private Long diskUtilizationKB;

    private Long reportedTime;

    /**
     * The state owns its partitions. Cascade ALL carries persist, merge and remove on to them, and
     * orphanRemoval deletes a partition row once it leaves this list. The hardwarestate_id column
     * sits in the partition table, and the list is loaded sorted by partition name.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "hardwarestate_id")
    @OrderBy("name")
    private List<Partition> partitions = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public Long getCpuCount() {
        return cpuCount;
    }

    public void setCpuCount(Long cpuCount) {
        this.cpuCount = cpuCount;
    }

    public Long getCpuUtilizationMedianPercentage() {
        return cpuUtilizationMedianPercentage;
    }

    public void setCpuUtilizationMedianPercentage(Long cpuUtilizationMedianPercentage) {
        this.cpuUtilizationMedianPercentage = cpuUtilizationMedianPercentage;
    }

    public Long getMemTotalKB() {
        return memTotalKB;
    }

    public void setMemTotalKB(Long memTotalKB) {
        this.memTotalKB = memTotalKB;
    }

    public Long getMemUtilizationMedianKB() {
        return memUtilizationMedianKB;
    }

    public void setMemUtilizationMedianKB(Long memUtilizationMedianKB) {
        this.memUtilizationMedianKB = memUtilizationMedianKB;
    }

    public Long getDiskSpaceKB() {
        return diskSpaceKB;
    }

    public void setDiskSpaceKB(Long diskSpaceKB) {
        this.diskSpaceKB = diskSpaceKB;
    }

    public Long getDiskUtilizationKB() {
        return diskUtilizationKB;
    }

    public void setDiskUtilizationKB(Long diskUtilizationKB) {
        this.diskUtilizationKB = diskUtilizationKB;
    }

    public Long getReportedTime() {
        return reportedTime;
    }

    public void setReportedTime(Long reportedTime) {
        this.reportedTime = reportedTime;
    }

    /**
     * Returns the live collection rather than a copy. Adding to it or removing from it changes
     * what is saved, and a removed partition is deleted through orphanRemoval.
     */
    public List<Partition> getPartitions() {
        return partitions;
    }

    public void setPartitions(List<Partition> partitions) {
        this.partitions = partitions;
    }
}
