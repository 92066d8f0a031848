package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.vmanage.server.client.model.commons.CVariable;

import java.io.Serializable;
import java.util.List;

/**
 * The configuration variables a tool declares. The scheme is not correct when the platform packages
 * of the tool declare the same variable differently.
 */
public class CCustomConfig implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The variable list is null until set.
     */
    private List<CVariable> variables;
    /**
     * Defaults to false, so a config whose flag was never set reads as not correct.
     */
    private boolean parameterSchemeCorrect;

    public CCustomConfig() {
    }

    public List<CVariable> getVariables() {
        return variables;
    }

    public void setVariables(List<CVariable> variables) {
        this.variables = variables;
    }

    public boolean isParameterSchemeCorrect() {
        return parameterSchemeCorrect;
    }

    public void setParameterSchemeCorrect(boolean parameterSchemeCorrect) {
        this.parameterSchemeCorrect = parameterSchemeCorrect;
    }

    /**
     * The type of a configuration variable, which decides how its value is edited and checked.
     */
    public enum CVariableType {
        STRING,
        TEXT,
        NUMBER,
        IP_ADDRESS,
        PASSWORD,
        ENCRYPTED_PASSWORD,
        BOOLEAN,
        URL,
        ARRAY_TEXT
    }
}
