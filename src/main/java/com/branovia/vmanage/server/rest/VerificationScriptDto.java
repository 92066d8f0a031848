/*
 * One object serves both directions of a script run: the request side fills name, content, command
 * argument and environment variables, and the reply side adds exit code and output. It is a plain
 * bean with no URL or links.
 */
package com.branovia.vmanage.server.rest;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A script run on a server through its connector: what to run and, once it ran, its exit code
 * and output.
 */
public class VerificationScriptDto {

    private Long id;

    private String name;

    private String content;

    private String commandArg;

    /**
     * Stored by reference and null until set; no empty map is created here.
     */
    private Map<String, String> envVars;

    /**
     * Boxed, so null means no code has been set, which is distinct from an exit code of 0.
     */
    private Long exitCode;

    private String outputMessage;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /** Sets the name (the "name" of the request). */
    @JsonProperty("name")
    public void setNmae(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCommandArg() {
        return commandArg;
    }

    public void setCommandArg(String commandArg) {
        this.commandArg = commandArg;
    }

    public Map<String, String> getEnvVars() {
        return envVars;
    }

    public void setEnvVars(Map<String, String> envVars) {
        this.envVars = envVars;
    }

    public Long getExitCode() {
        return exitCode;
    }

    public void setExitCode(Long exitCode) {
        this.exitCode = exitCode;
    }

    public String getOutputMessage() {
        return outputMessage;
    }

    public void setOutputMessage(String outputMessage) {
        this.outputMessage = outputMessage;
    }
}
