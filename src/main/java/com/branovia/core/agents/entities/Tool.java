/*
 * Persistent catalogue entry for a tool, unique by name, that owns its versions. ToolService.store
 * looks the tool up by name, creates it when missing, and overwrites its display name with each
 * package it stores.
 */
package com.branovia.core.agents.entities;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * A tool (agent) of the catalogue, known by its name, with the versions uploaded for it.
 */
@Entity
@Table(name = "tool")
public class Tool {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true)
    private String name;

    private String displayName;

    /**
     * With cascade and orphan removal, dropping a version from this list deletes that version and
     * its packages on flush. Versions load ordered by their generated id.
     */
    @OneToMany(mappedBy = "tool", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    private List<ToolVersion> versions = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<ToolVersion> getVersions() {
        return versions;
    }
}
