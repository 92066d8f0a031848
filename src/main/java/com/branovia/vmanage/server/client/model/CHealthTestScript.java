/*
 * Holds one script's descriptive fields plus an optional uploaded payload as a plain bean for GWT
 * RPC and Java serialization; each setter stores its argument unchecked, and every reference
 * field, the list included, is null until set.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.VariableOsType;
import com.branovia.vmanage.server.shared.Tool;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A health test script of the library. The file name and content are filled only when a script is
 * uploaded.
 */
public class CHealthTestScript implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Long, so it can be null, as it is after the no-argument constructor.
     */
    private Long id;
    private String scriptName;
    private VariableOsType os;
    private Tool tool;
    /**
     * No default list: the getter returns null until setRelatedAgentPackages runs, and afterwards
     * the very list passed in, whereas CLdapServer.setHosts copies its list.
     */
    private List<CVAgent> relatedAgentPackages;
    private String comment;
    private Date creationDate;
    private String creator;
    private String fileName;
    /**
     * The whole content is kept as one String and travels with the object whenever it is
     * serialized, so a filled value makes every transfer of this script larger.
     */
    private String fileContent;

    public CHealthTestScript() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public VariableOsType getOs() {
        return os;
    }

    public void setOs(VariableOsType os) {
        this.os = os;
    }

    public Tool getTool() {
        return tool;
    }

    public void setTool(Tool tool) {
        this.tool = tool;
    }

    public List<CVAgent> getRelatedAgentPackages() {
        return relatedAgentPackages;
    }

    public void setRelatedAgentPackages(List<CVAgent> relatedAgentPackages) {
        this.relatedAgentPackages = relatedAgentPackages;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
