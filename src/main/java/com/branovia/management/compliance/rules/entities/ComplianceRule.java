package com.branovia.management.compliance.rules.entities;

import com.branovia.model.AgentPackage;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A compliance rule: a tool that must be deployed on servers, in a given management package or in
 * any package when none is given.
 */
@Entity
@Table(name = "compliancerule")
public class ComplianceRule {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The tool that must be deployed.
     */
    private String toolName;

    /**
     * Null means the tool may be in any package.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agentpackage_id")
    private AgentPackage agentPackage;

    public Long getId() {
        return id;
    }

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public AgentPackage getAgentPackage() {
        return agentPackage;
    }

    public void setAgentPackage(AgentPackage agentPackage) {
        this.agentPackage = agentPackage;
    }
}
