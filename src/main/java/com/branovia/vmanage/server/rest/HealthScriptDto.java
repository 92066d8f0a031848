package com.branovia.vmanage.server.rest;

/**
 * A health script of the library as the REST API takes and gives it: its name, the vAgent (name
 * and version) and operating system it is for, its file, the user it is saved for and a comment.
 */
public class HealthScriptDto extends RestResource {

    private String name;

    private String comment;

    /**
     * Name and version together say which vAgent the script is for; neither is checked against the
     * other here.
     */
    private String vagentName;

    private String vagentVersion;

    /**
     * An OsTypeDto family, not the free-form os string a Server carries.
     */
    private OsTypeDto osType;

    private String fileName;

    /**
     * The file's text is carried whole as a String, beside its fileName.
     */
    private String content;

    /**
     * Null until set; the DTO does not fill it in itself.
     */
    private String user;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getVagentName() {
        return vagentName;
    }

    public void setVagentName(String vagentName) {
        this.vagentName = vagentName;
    }

    public String getVagentVersion() {
        return vagentVersion;
    }

    public void setVagentVersion(String vagentVersion) {
        this.vagentVersion = vagentVersion;
    }

    public OsTypeDto getOsType() {
        return osType;
    }

    public void setOsType(OsTypeDto osType) {
        this.osType = osType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
