/*
 * Keeps an uploaded file as a database row: its name, its content as text, and a run flag. Files
 * from one upload share a uuid string. The package link may be empty, so a file can exist before
 * it is attached to a package.
 */
package com.branovia.model;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A file uploaded for a management package, kept under the upload's uuid until the package is
 * saved; files marked to run are run by the agent.
 */
@Entity
@Table(name = "propertyfile")
public class PropertyFile {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String uuid;

    /**
     * The whole file content is held in this one String column.
     */
    private String content;

    /**
     * This is a primitive flag, so a file that is never marked reads as not run.
     */
    private boolean run;

    /**
     * The package link is loaded lazily and is nullable.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agentpackage_id")
    private AgentPackage agentPackage;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean getRun() {
        return run;
    }

    public void setRun(boolean run) {
        this.run = run;
    }

    public AgentPackage getAgentPackage() {
        return agentPackage;
    }

    public void setAgentPackage(AgentPackage agentPackage) {
        this.agentPackage = agentPackage;
    }
}
