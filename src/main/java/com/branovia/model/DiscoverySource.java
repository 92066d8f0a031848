package com.branovia.model;

import com.branovia.model.shared.DiscoverySourceType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * A place servers are discovered from (a vCenter, a cloud account, a directory, a WSUS server).
 * Each kind keeps its own settings in a subclass table joined by id.
 */
@Entity
@Table(name = "discoverysource")
@Inheritance(strategy = InheritanceType.JOINED)
public class DiscoverySource {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and required. EndpointServer.getMachineId puts this name into the machine identity,
     * so renaming a source changes the identity of all its servers.
     */
    @Column(unique = true, nullable = false)
    private String name;

    /**
     * Stored by name. EndpointServer compares it with AMAZON_EC2 to offer the AWS Windows
     * administrator account.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private DiscoverySourceType type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DiscoverySourceType getType() {
        return type;
    }

    public void setType(DiscoverySourceType type) {
        this.type = type;
    }
}
