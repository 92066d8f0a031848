package com.branovia.vmanage.server.client.model;

import com.branovia.model.shared.CustomConfigType;
import com.branovia.vmanage.server.client.model.commons.CProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A management package: a configured deployment of one agent (tool), with its properties,
 * configuration files, health test scripts and backend settings.
 */
public class CAgentService extends CPropertable implements ManagementTool {

    private static final long serialVersionUID = 1L;

    /**
     * Whether the agent of the package is installed on the servers or works without an
     * installation.
     */
    public enum Type {
        AGENT_FULL,
        AGENT_LESS
    }

    private Long id;
    private String uuid;
    private String name;
    /**
     * A plain flag that setName does not touch; whoever renames the package must set it.
     */
    private boolean nameChanged;
    private Type type;
    private String revision;
    private CustomConfigType customConfigType;
    private String comment;
    private CVAgent agent;
    private String createBy;
    private Date createDate;
    private Date updateDate;
    private Long backendId;
    private String backendPolicyGroup;
    private Long orchestrationDelayInSecs;
    private String orchestrationDescription;
    private COrchestrationScript orchestrationScript;
    private int installations;
    private String[] installedVms;
    private List<String> customKeys;
    /**
     * Starts as an empty array, so a new package returns a non-null value until setRunFiles is
     * given null.
     */
    private Long[] runFiles = new Long[0];
    private List<CPackageHealthTestScript> healthTestScripts;

    public CAgentService() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Identifies the files uploaded for a package that has not been saved yet.
     */
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNameChanged() {
        return nameChanged;
    }

    public void setNameChanged(boolean nameChanged) {
        this.nameChanged = nameChanged;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    /**
     * The name followed by the revision, when there is one, for example "web 3".
     */
    public String getFullName() {
        // An empty revision counts as none, so no space is added: name "web" with revision ""
        // gives "web".
        if (revision == null || revision.isEmpty()) {
            return name;
        }
        return name + " " + revision;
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

    public CVAgent getAgent() {
        return agent;
    }

    public void setAgent(CVAgent agent) {
        this.agent = agent;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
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

    public Long getBackendId() {
        return backendId;
    }

    public void setBackendId(Long backendId) {
        this.backendId = backendId;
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
        this.orchestrationDelayInSecs = orchestrationDelayInSecs;
    }

    public String getOrchestrationDescription() {
        return orchestrationDescription;
    }

    public void setOrchestrationDescription(String orchestrationDescription) {
        this.orchestrationDescription = orchestrationDescription;
    }

    public COrchestrationScript getOrchestrationScript() {
        return orchestrationScript;
    }

    public void setOrchestrationScript(COrchestrationScript orchestrationScript) {
        this.orchestrationScript = orchestrationScript;
    }

    /**
     * The number of servers the package is installed on.
     */
    public int getInstallations() {
        return installations;
    }

    public void setInstallations(int installations) {
        this.installations = installations;
    }

    /**
     * Names of some of the servers the package is installed on; there may be more installations.
     */
    public String[] getInstalledVms() {
        return installedVms;
    }

    public void setInstalledVms(String[] installedVms) {
        this.installedVms = installedVms;
    }

    /**
     * Keys of the properties the user added to the package.
     */
    public List<String> getCustomKeys() {
        return customKeys;
    }

    public void setCustomKeys(List<String> customKeys) {
        this.customKeys = customKeys;
    }

    /**
     * Ids of the uploaded configuration files that are run.
     */
    public Long[] getRunFiles() {
        return runFiles;
    }

    public void setRunFiles(Long[] runFiles) {
        this.runFiles = runFiles;
    }

    public List<CPackageHealthTestScript> getHealthTestScripts() {
        return healthTestScripts;
    }

    public void setHealthTestScripts(List<CPackageHealthTestScript> healthTestScripts) {
        this.healthTestScripts = healthTestScripts;
    }

    public void addHealthTestScripts(CPackageHealthTestScript healthTestScript) {
        // The list is made on first use, so scripts can be added to a package that never had a
        // list set.
        if (healthTestScripts == null) {
            healthTestScripts = new ArrayList<CPackageHealthTestScript>();
        }
        healthTestScripts.add(healthTestScript);
    }

    /**
     * A package row stands for itself.
     */
    @Override
    public CAgentService getAgentService() {
        return this;
    }

    /**
     * False for a package; group rows of the packages table return true.
     */
    public boolean isGroupRow() {
        return false;
    }

    /**
     * A copy for editing: the values, the property map and the lists are copied, so changes to the
     * copy do not reach this package. The properties themselves are duplicated too.
     */
    public CAgentService duplicate() {
        CAgentService copy = new CAgentService();
        // Plain values and the agent and orchestration script objects are shared with this
        // package, not copied.
        copy.id = id;
        copy.uuid = uuid;
        copy.name = name;
        copy.nameChanged = nameChanged;
        copy.type = type;
        copy.revision = revision;
        copy.customConfigType = customConfigType;
        copy.comment = comment;
        copy.agent = agent;
        copy.createBy = createBy;
        copy.createDate = createDate;
        copy.updateDate = updateDate;
        copy.backendId = backendId;
        copy.backendPolicyGroup = backendPolicyGroup;
        copy.orchestrationDelayInSecs = orchestrationDelayInSecs;
        copy.orchestrationDescription = orchestrationDescription;
        copy.orchestrationScript = orchestrationScript;
        copy.installations = installations;
        // The installed server names and run file arrays are shared with this package, so change
        // them on the copy only through the setters.
        copy.installedVms = installedVms;
        // A new list, so adding or removing keys on the copy leaves this package's list unchanged.
        copy.customKeys = customKeys == null ? null : new ArrayList<String>(customKeys);
        copy.runFiles = runFiles;
        // The list is new, but the scripts in it are the same objects as in this package.
        copy.healthTestScripts = healthTestScripts == null ? null
                : new ArrayList<CPackageHealthTestScript>(healthTestScripts);
        // Each property is duplicated, and a null value stays null rather than being duplicated.
        if (getProperties() != null) {
            for (Map.Entry<String, CProperty> entry : getProperties().entrySet()) {
                copy.addProperty(entry.getKey(), entry.getValue() == null ? null : entry.getValue().duplicate());
            }
        } else {
            // Sets null explicitly, so the copy keeps the null and not whatever map a new object
            // starts with.
            copy.setProperties(null);
        }
        return copy;
    }
}
