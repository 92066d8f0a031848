/*
 * JPA entity that attaches a health script to a management package, with the run interval and the
 * delay before the first run. Equality and the hash code rest only on the attached script's id,
 * not on this row's id or its package. Two attachments of the same script therefore match even
 * with different intervals. An attachment with no script, or with a script that has no id yet,
 * equals only itself.
 */
package com.branovia.model;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A health script attached to a management package, with the interval it runs at and the delay
 * before its first run (seconds).
 */
@Entity
@Table(name = "agentpackagehealthscript")
public class AgentPackageHealthScript {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of AgentPackage.agentPackageHealthTestScripts; setting this field is what writes
     * the agentpackage_id link.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agentpackage_id")
    private AgentPackage agentPackage;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "healthscript_id")
    private HealthScript healthTestScript;

    /**
     * A primitive int, so it is 0 when never set and cannot be null, unlike the start delay, which
     * may be null.
     */
    private int healthTestScriptInterval;

    private Integer healthScriptStartDelay;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AgentPackage getAgentPackage() {
        return agentPackage;
    }

    public void setAgentPackage(AgentPackage agentPackage) {
        this.agentPackage = agentPackage;
    }

    public HealthScript getHealthTestScript() {
        return healthTestScript;
    }

    public void setHealthTestScript(HealthScript healthTestScript) {
        this.healthTestScript = healthTestScript;
    }

    public int getHealthTestScriptInterval() {
        return healthTestScriptInterval;
    }

    public void setHealthTestScriptInterval(int healthTestScriptInterval) {
        this.healthTestScriptInterval = healthTestScriptInterval;
    }

    public Integer getHealthScriptStartDelay() {
        return healthScriptStartDelay;
    }

    public void setHealthScriptStartDelay(Integer healthScriptStartDelay) {
        this.healthScriptStartDelay = healthScriptStartDelay;
    }

    /**
     * Two attachments are equal when they attach the same health script, so a package's stored
     * attachments can be matched with the ones the client sends.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AgentPackageHealthScript)) {
            return false;
        }
        Long scriptId = scriptId(this);
        // The null check covers this side. If the other side's id is null, Long.equals returns
        // false. For example, two attachments of script 7 are equal even when they belong to
        // different packages or have different intervals.
        return scriptId != null && scriptId.equals(scriptId((AgentPackageHealthScript) obj));
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null id, which stays consistent with equals because such
        // attachments equal only themselves.
        return Objects.hashCode(scriptId(this));
    }

    /**
     * Reads the field directly rather than through the getter; a missing script yields null.
     */
    private static Long scriptId(AgentPackageHealthScript attachment) {
        return attachment.healthTestScript == null ? null : attachment.healthTestScript.getId();
    }
}
