/*
 * Holds one disk partition of a server as a row. Every figure is a nullable Long.
 */
package com.branovia.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One disk partition of a server as last reported: sizes in KB and the used percentage.
 */
@Entity
@Table(name = "partition")
public class Partition {

    /**
     * There is no setter; the id comes from the database identity column.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private Long allocated;

    private Long utilized;

    /**
     * The percentage is stored as given and is not worked out here from utilized and allocated, so
     * the three values can disagree.
     */
    private Long percentage;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getAllocated() {
        return allocated;
    }

    public void setAllocated(Long allocated) {
        this.allocated = allocated;
    }

    public Long getUtilized() {
        return utilized;
    }

    public void setUtilized(Long utilized) {
        this.utilized = utilized;
    }

    public Long getPercentage() {
        return percentage;
    }

    public void setPercentage(Long percentage) {
        this.percentage = percentage;
    }
}
