/*
 * Holds one plugin's uploaded bytes in a row linked one-to-one to its BackendPlugin; the
 * constructor sets both fields and no setters exist.
 */
package com.branovia.core.backends.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * The uploaded zip file of a backend plugin, kept apart so that reading the backends does not
 * read the files.
 */
@Entity
@Table(name = "backendplugincontent")
public class BackendPluginContent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The unique join column allows at most one content row per plugin.
     */
    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "backendplugin_id", nullable = false, unique = true)
    private BackendPlugin plugin;

    @Column(nullable = false)
    private byte[] content;

    /**
     * Needed by JPA to build instances when loading rows.
     */
    public BackendPluginContent() {
    }

    public BackendPluginContent(BackendPlugin plugin, byte[] content) {
        this.plugin = plugin;
        this.content = content;
    }

    public Long getId() {
        return id;
    }

    public BackendPlugin getPlugin() {
        return plugin;
    }

    public byte[] getContent() {
        return content;
    }
}
