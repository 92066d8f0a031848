/*
 * Maps one row of agentdiscoveryfile: one uploaded version of the discovery JSON together with its
 * upload data.
 */
package com.branovia.management.agents.discovery.entities;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One uploaded version of the agent discovery file: the JSON that tells the connectors how to
 * find agents installed on their servers. The highest version is the one in use.
 */
@Entity
@Table(name = "agentdiscoveryfile")
public class AgentDiscoveryFile {

    /**
     * Assigned by the database on insert; there is no setter.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and non-null, so two uploads cannot share a version number; inserting a duplicate
     * fails.
     */
    @Column(nullable = false, unique = true)
    private Long version;

    private String fileName;

    /**
     * A primitive, so a row saved without setting the size stores 0, not null.
     */
    private long fileSize;

    /**
     * Non-null, so a version without content cannot be stored.
     */
    @Column(nullable = false)
    private String content;

    /**
     * Stored with both date and time; the column may be null.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    public Long getId() {
        return id;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
