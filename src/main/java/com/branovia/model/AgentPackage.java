/*
 * JPA entity for the agentpackage table, describing one revision of a management package. The
 * agent is stored as two plain columns, agentName and agentVersion, which getAgent and setAgent
 * convert to and from an Agent object. Backend, policy group, delay, description and orchestration
 * script describe the agent-less case. Properties are owned by the package: they are saved with
 * it, kept in list order and deleted with it. Health-script attachments are owned by their own
 * rows and only mirrored here. getFullName also serves as toString.
 */
package com.branovia.model;

import com.branovia.core.agents.entities.Agent;
import com.branovia.management.entities.OrchestrationScript;
import com.branovia.model.shared.AgentPackageName;
import com.branovia.model.shared.CustomConfigType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A management package: one revision of a named configuration of an agent (the agent is known by
 * its name and version), with its properties, property files and health scripts. An agent-less
 * package runs through an orchestration script on a back-end server.
 */
@Entity
@Table(name = "agentpackage")
public class AgentPackage {

    public enum Type {
        AGENT_FULL,
        AGENT_LESS
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String revision;

    /**
     * Stored by constant name, so renaming a Type constant leaves existing rows unreadable, while
     * adding a new one does not.
     */
    @Enumerated(EnumType.STRING)
    private Type type;

    /**
     * Also stored by constant name, with the same rule for renaming.
     */
    @Enumerated(EnumType.STRING)
    private CustomConfigType customConfigType;

    private String comment;

    /**
     * A null agentName means the package configures no agent: getAgent returns null even when
     * agentVersion is set.
     */
    private String agentName;

    private String agentVersion;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "createuser_id")
    private AppUser createUser;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date updateDate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "backend_id")
    private EndpointServer backend;

    private String backendPolicyGroup;

    /** Seconds; a package given no delay has a delay of 0. */
    private Long orchestrationDelayInSecs = 0L;

    private String orchestrationDescription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "orchestrationscript_id")
    private OrchestrationScript orchestrationScript;

    /**
     * cascade ALL with orphanRemoval saves and deletes properties along with the package, and
     * removing one from the list deletes its row. The agentpackage_id foreign key lives in
     * agentpackageproperty even though AgentPackageProperty has no field for it, and the
     * propertyorder column keeps each property's list position.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "agentpackage_id")
    @OrderColumn(name = "propertyorder")
    private List<AgentPackageProperty> properties = new ArrayList<>();

    /**
     * Inverse side of AgentPackageHealthScript.agentPackage with no cascade; the attachment's own
     * agentPackage field and a persist of the attachment are what store the link.
     */
    @OneToMany(mappedBy = "agentPackage")
    @OrderBy("id")
    private List<AgentPackageHealthScript> agentPackageHealthTestScripts = new ArrayList<>();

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

    /**
     * Wraps the name in AgentPackageName, while the revision's REST id at getRevisionAsRestId
     * stays a plain string.
     */
    public AgentPackageName getNameAsRestId() {
        return new AgentPackageName(name);
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getRevisionAsRestId() {
        return revision;
    }

    /**
     * The name followed by the revision, or the name alone when there is no revision.
     */
    public String getFullName() {
        // An empty revision counts as none. For example, name "Web" with revision "2" gives "Web
        // 2", and with revision "" it gives "Web".
        if (revision == null || revision.isEmpty()) {
            return name;
        }
        return name + " " + revision;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public CustomConfigType getCustomConfigType() {
        return customConfigType;
    }

    public void setCustomConfigType(CustomConfigType customConfigType) {
        this.customConfigType = customConfigType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    /**
     * The agent the package configures, or null for a package of no agent.
     */
    public Agent getAgent() {
        // Builds a new Agent from the two columns on every call, so two calls return distinct
        // objects.
        return agentName == null ? null : new Agent(agentName, agentVersion);
    }

    public void setAgent(Agent agent) {
        // A null agent clears both columns together, so no version is left without a name.
        this.agentName = agent == null ? null : agent.getName();
        this.agentVersion = agent == null ? null : agent.getVersion();
    }

    public AppUser getCreateUser() {
        return createUser;
    }

    public void setCreateUser(AppUser createUser) {
        this.createUser = createUser;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public EndpointServer getBackend() {
        return backend;
    }

    public void setBackend(EndpointServer backend) {
        this.backend = backend;
    }

    public String getBackendPolicyGroup() {
        return backendPolicyGroup;
    }

    public void setBackendPolicyGroup(String backendPolicyGroup) {
        this.backendPolicyGroup = backendPolicyGroup;
    }

    public Long getOrchestrationDelayInSecs() {
        return orchestrationDelayInSecs;
    }

    public void setOrchestrationDelayInSecs(Long orchestrationDelayInSecs) {
        // Null becomes 0, matching the field's initial value; setOrchestrationDelayInSecs(null)
        // followed by the getter returns 0.
        this.orchestrationDelayInSecs = orchestrationDelayInSecs == null ? 0L : orchestrationDelayInSecs;
    }

    public String getOrchestrationDescription() {
        return orchestrationDescription;
    }

    public void setOrchestrationDescription(String orchestrationDescription) {
        this.orchestrationDescription = orchestrationDescription;
    }

    public OrchestrationScript getOrchestrationScript() {
        return orchestrationScript;
    }

    public void setOrchestrationScript(OrchestrationScript orchestrationScript) {
        this.orchestrationScript = orchestrationScript;
    }

    public List<AgentPackageProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<AgentPackageProperty> properties) {
        this.properties = properties;
    }

    public List<AgentPackageHealthScript> getAgentPackageHealthTestScripts() {
        return agentPackageHealthTestScripts;
    }

    /**
     * Only appends to the in-memory list; the attachment's back reference to this package is not
     * set here.
     */
    public void add(AgentPackageHealthScript healthScript) {
        agentPackageHealthTestScripts.add(healthScript);
    }

    @Override
    public String toString() {
        // Built only from name and revision, so printing never loads a lazy association.
        return getFullName();
    }
}
