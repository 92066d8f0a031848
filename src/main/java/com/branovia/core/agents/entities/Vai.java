/*
 * Persistent record of one uploaded package, tied to its owning ToolVersion. It also keeps copies
 * of the descriptor fields taken at upload. The tool name is stored here as a plain string, which
 * is what VaiRepository.findByToolNameOrderByIdDesc queries on. The custom configuration is held
 * as a JSON string and converted on each get or set through one shared Jackson ObjectMapper. Every
 * call to getCustomConfig or getVariables therefore parses anew and returns a fresh object.
 */
package com.branovia.core.agents.entities;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.management.os.entities.Os;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.packaging.CustomConfig;
import com.branovia.packaging.Variable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A tool package (.vai file) as uploaded: the tool, version and display name its descriptor
 * gives, the operating systems and architecture it installs on, its capabilities (e.g.
 * AGENTLESS, UNSTOPPABLE), the configuration variables its management packages fill in, and its
 * icon. The path is the uploaded file name. The file itself is kept apart ({@link VaiContent}).
 */
@Entity
@Table(name = "vai")
public class Vai {

    /**
     * A Jackson ObjectMapper that is not reconfigured can be shared across threads, so one static
     * instance serves every entity.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** The tool version the package belongs to. */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "toolversion_id", nullable = false)
    private ToolVersion owner;

    /**
     * ToolService checks existsByPath before storing, so a repeated file name is refused. The
     * unique column also rejects duplicates at flush.
     */
    @Column(nullable = false, unique = true)
    private String path;

    private String toolName;

    private String toolVersion;

    private String toolDisplayName;

    @Enumerated(EnumType.STRING)
    private OsFamily osFamily;

    @Enumerated(EnumType.STRING)
    private OsArchitecture architecture;

    /**
     * Links to shared Os rows. The order column keeps the descriptor's order, after ToolService
     * has removed repeats.
     */
    @ManyToMany
    @JoinTable(name = "vai_os", joinColumns = @JoinColumn(name = "vai_id"), inverseJoinColumns = @JoinColumn(name = "os_id"))
    @OrderColumn(name = "osorder")
    private List<Os> supportedOs = new ArrayList<>();

    /**
     * Plain strings in their own table, in descriptor order. ToolVersionBo and
     * AgentFeatureSupportUtil test them for the AGENTLESS and UNSTOPPABLE markers.
     */
    @ElementCollection
    @CollectionTable(name = "vai_capability", joinColumns = @JoinColumn(name = "vai_id"))
    @OrderColumn(name = "capabilityorder")
    @Column(name = "capability")
    private List<String> capabilities = new ArrayList<>();

    /** The configuration as JSON (see {@link CustomConfig}). */
    @Column(name = "customconfig")
    private String customConfigJson;

    /**
     * Raw icon bytes from the package, which may be null or empty. ToolIconService skips both
     * cases and moves on to older packages, or to the placeholder.
     */
    private byte[] icon;

    @Temporal(TemporalType.TIMESTAMP)
    private Date uploadDate;

    public Long getId() {
        return id;
    }

    /**
     * Package-private so that ToolVersion.add, which also lists the package, is the way the owner
     * gets set.
     */
    void setOwner(ToolVersion owner) {
        this.owner = owner;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public String getToolVersion() {
        return toolVersion;
    }

    public void setToolVersion(String toolVersion) {
        this.toolVersion = toolVersion;
    }

    public String getToolDisplayName() {
        return toolDisplayName;
    }

    public void setToolDisplayName(String toolDisplayName) {
        this.toolDisplayName = toolDisplayName;
    }

    public OsFamily getOsFamily() {
        return osFamily;
    }

    public void setOsFamily(OsFamily osFamily) {
        this.osFamily = osFamily;
    }

    public OsArchitecture getArchitecture() {
        return architecture;
    }

    public void setArchitecture(OsArchitecture architecture) {
        this.architecture = architecture;
    }

    public List<Os> getSupportedOs() {
        return supportedOs;
    }

    public void setSupportedOs(List<Os> supportedOs) {
        this.supportedOs = supportedOs;
    }

    public List<String> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(List<String> capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * Null or empty JSON yields a new default CustomConfig instead of null, so getVariables can
     * always dereference the result. Malformed stored JSON surfaces as an IllegalStateException
     * naming the path.
     */
    public CustomConfig getCustomConfig() {
        if (customConfigJson == null || customConfigJson.isEmpty()) {
            return new CustomConfig();
        }
        try {
            return MAPPER.readValue(customConfigJson, CustomConfig.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Stored configuration of " + path + " is not valid JSON", e);
        }
    }

    /**
     * A null config clears the column, and getCustomConfig later reads that back as a default
     * CustomConfig. A config that Jackson cannot write is rejected with an
     * IllegalArgumentException.
     */
    public void setCustomConfig(CustomConfig customConfig) {
        try {
            this.customConfigJson = customConfig == null ? null : MAPPER.writeValueAsString(customConfig);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write the configuration of " + path + " as JSON", e);
        }
    }

    /**
     * The configuration variables, in the order the package gives them.
     */
    public List<Variable> getVariables() {
        return getCustomConfig().getVariables();
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(Date uploadDate) {
        this.uploadDate = uploadDate;
    }
}
