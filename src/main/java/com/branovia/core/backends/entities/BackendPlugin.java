package com.branovia.core.backends.entities;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An uploaded backend plugin: its file name, what its descriptor says (the tool), the
 * configuration variables its backends fill in (JSON of a packaging.CustomConfig) and its image.
 * The zip file itself is kept apart ({@link BackendPluginContent}).
 */
@Entity
@Table(name = "backendplugin")
public class BackendPlugin {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The uploaded file's name; it is not unique, so the same file may be uploaded twice.
     */
    @Column(nullable = false)
    private String name;

    @Embedded
    private BackendPluginDescriptor descriptor;

    /**
     * Null when the descriptor has no customConfig, or it is JSON null.
     */
    private String argumentsDefinition;

    /**
     * Required; an upload with a missing or empty image is rejected before it is stored.
     */
    @Column(nullable = false)
    private byte[] image;

    /**
     * Set when the plugin is uploaded.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date uploadDate;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BackendPluginDescriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(BackendPluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public String getArgumentsDefinition() {
        return argumentsDefinition;
    }

    public void setArgumentsDefinition(String argumentsDefinition) {
        this.argumentsDefinition = argumentsDefinition;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(Date uploadDate) {
        this.uploadDate = uploadDate;
    }
}
