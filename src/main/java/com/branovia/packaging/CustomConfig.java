package com.branovia.packaging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration a tool package or a backend plugin asks for: its variables, in order. Read
 * from JSON, e.g. {"variables":[{"id":"PORT","title":"Port","type":"NUMBER","required":true}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomConfig {

    private List<Variable> variables = new ArrayList<>();

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        // A null list, such as a JSON null, becomes an empty list, so getVariables never returns
        // null.
        this.variables = variables == null ? new ArrayList<>() : variables;
    }
}
