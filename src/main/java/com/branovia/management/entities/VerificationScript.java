package com.branovia.management.entities;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A script (command) run on a server through its connector: its name, content, command-line
 * arguments and environment variables, and once it ran, its exit code and output.
 */
@Entity
@Table(name = "verificationscript")
public class VerificationScript {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String scriptName;

    private String content;

    private String commandArg;

    /** The environment variables as a JSON object of names to values. */
    private String envVars;

    private Long exitCode;

    private String outputMessage;

    public Long getId() {
        return id;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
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

    /**
     * The environment variables, in their order; empty when there are none.
     */
    public Map<String, String> getEnvVarsMap() {
        if (envVars == null || envVars.isEmpty()) {
            return new LinkedHashMap<>();
        }
        try {
            return MAPPER.readValue(envVars, new TypeReference<LinkedHashMap<String, String>>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Bad environment variables of script " + id, e);
        }
    }

    public void setEnvVars(Map<String, String> envVarsMap) {
        try {
            this.envVars = envVarsMap == null ? null : MAPPER.writeValueAsString(envVarsMap);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Bad environment variables", e);
        }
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
