package com.branovia.patchgovernance.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A patch remediation plan; the execution server names it in the events of the tasks it runs for
 * the plan.
 */
@Entity
@Table(name = "remediationplan")
public class RemediationPlan {

    /**
     * The database assigns the id on insert, and there is no setter; it stays null until the plan
     * is persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
