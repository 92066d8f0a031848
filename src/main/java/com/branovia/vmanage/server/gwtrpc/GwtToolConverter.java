/*
 * Turns tool versions into the client-side CVAgent objects, one per ToolVersionBo, keeping the
 * input order. The first VAI of a tool version supplies the tool identity, label and
 * stop/agentless flags. All of its VAIs together feed two merges: one OS-support entry per VAI,
 * and a single custom config whose variables are merged by id. While merging, the code checks
 * whether the VAIs agree on each variable's definition.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.common.collect.Lists;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.services.AgentFeatureSupportUtil;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.os.entities.Os;
import com.branovia.model.shared.OsName;
import com.branovia.model.shared.OsSupportInfo;
import com.branovia.model.shared.VariableOsType;
import com.branovia.packaging.Variable;
import com.branovia.packaging.VariableType;
import com.branovia.vmanage.server.client.model.CCustomConfig;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.commons.CVariable;
import com.branovia.vmanage.server.shared.Tool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is a convertor from domain model object to GWT based object for client that represents one agent.
 */
@Component
public class GwtToolConverter {

  @Autowired
  private AgentFeatureSupportUtil agentFeatureSupportUtil;

  public List<CVAgent> convert(Collection<ToolVersionBo> toolVersionBos) {
    return toolVersionBos.stream().
            map(this::convert).
            collect(Collectors.toList());
  }

  private CVAgent convert(ToolVersionBo tool) {
    CVAgent cvAgent = new CVAgent();
    // Precondition: every tool version has at least one VAI; an empty list makes get(0) throw.
    Vai vai = tool.getToolVersion().getVais().get(0);
    Tool toolDto = new Tool(vai.getToolName(), vai.getToolVersion(), vai.getToolDisplayName());
    toolDto.setInherited(tool.isInherited());
    cvAgent.setTool(toolDto);
    cvAgent.setLabel(vai.getToolDisplayName());
    cvAgent.setStoppable(agentFeatureSupportUtil.isStoppable(vai.getCapabilities()));
    cvAgent.setAgentlessSupported(agentFeatureSupportUtil.isAgentless(vai.getCapabilities()));
    cvAgent.setOsSupportInfo(collectOsSupportInfo(tool.getToolVersion().getVais()));
    cvAgent.setCustomConfig(collectCustomConfig(tool.getToolVersion().getVais()));
    return cvAgent;
  }

  /**
   * This method converts a list of VAIs into one CustomConfig object. Variables with the same id are merged.
   * If a variable differs between VAIs in its type, required flag or default value, the parameter scheme
   * is marked as incorrect.
   */
  private CCustomConfig collectCustomConfig(List<Vai> vais) {
    CCustomConfig config = new CCustomConfig();
    Map<String, CVariable> cVariables = new HashMap<>();
    // Turns false at the first mismatch and stays false; after that, no further comparisons are
    // made.
    boolean isSchemaCorrect = true;
    for (Vai vai: vais) {
      List<Variable> variables = vai.getVariables();
      // Position restarts at 0 for every VAI, so a shared variable keeps the index it had in the
      // last VAI that lists it. Example: if VAI A lists [x, y] and VAI B lists [y], then y ends at
      // 0 and ties with x.
      int position = 0;
      for (Variable variable: variables) {
        CVariable existingValue = cVariables.get(variable.getId());
        if (existingValue != null && isSchemaCorrect) {
          // Only type, required flag (null counted as false) and default value are compared; title
          // and help may differ without marking the scheme incorrect.
          isSchemaCorrect =
                  Objects.equals(existingValue.getType(), convert(variable.getType())) &&
                  isEqualRegardNullAsFalse(existingValue.isRequired(), variable.getRequired()) &&
                          Objects.equals(existingValue.getDefaultValue(), variable.getDefaultValue());
        }
        // Reusing the existing object means the later VAI overwrites the scalar fields (last one
        // wins), while osTypes keeps growing across VAIs.
        CVariable cVariable = existingValue != null ? existingValue : new CVariable();
        cVariable.setPosition(position);

        cVariable.setId(variable.getId());
        cVariable.setDefaultValue(variable.getDefaultValue());
        cVariable.setHelp(variable.getHelp());
        cVariable.setRequired(variable.getRequired() != null ? variable.getRequired() : false);
        cVariable.setTitle(variable.getTitle());
        cVariable.setType(convert(variable.getType()));

        updateOsTypes(vai, cVariable);

        cVariables.put(cVariable.getId(), cVariable);
        position++;
      }
    }

    List<CVariable> variables = new ArrayList<>(cVariables.values());
    // Ties, such as x and y in the example above, keep whatever order the HashMap values came out
    // in, because the sort is stable.
    Collections.sort(variables, (cv1, cv2) -> cv1.getPosition().compareTo(cv2.getPosition()));
    config.setVariables(variables);
    config.setParameterSchemeCorrect(isSchemaCorrect);
    return config;
  }

  /**
   * A null counts as false, so null vs false is equal and null vs true is not.
   */
  private boolean isEqualRegardNullAsFalse(Boolean booleanObject1, Boolean booleanObject2) {
    boolean b1 = booleanObject1 == null ? false : booleanObject1;
    boolean b2 = booleanObject2 == null ? false : booleanObject2;
    return b1 == b2;
  }

  /**
   * Adds the VAI's OS family to the variable once; the list is created on first use. valueOf needs
   * a VariableOsType constant with exactly the same name as the family, or it throws
   * IllegalArgumentException.
   */
  private void updateOsTypes(Vai vai, CVariable cVariable) {
    List<VariableOsType> osTypes = cVariable.getOsTypes();
    if (osTypes == null) {
      osTypes = Lists.newArrayList();
    }
    VariableOsType osType = VariableOsType.valueOf(vai.getOsFamily().name());
    if (!osTypes.contains(osType)) {
      osTypes.add(osType);
    }
    cVariable.setOsTypes(osTypes);
  }

  /**
   * Maps each packaging type to the client constant of the same name; a type with no case here
   * throws, and a null type throws NullPointerException at the switch.
   */
  private CCustomConfig.CVariableType convert(VariableType type) {
    CCustomConfig.CVariableType result;
    switch (type) {
      case IP_ADDRESS: {
        result = CCustomConfig.CVariableType.IP_ADDRESS;
        break;
      }
      case NUMBER: {
        result = CCustomConfig.CVariableType.NUMBER;
        break;
      }
      case PASSWORD: {
        result = CCustomConfig.CVariableType.PASSWORD;
        break;
      }
      case ENCRYPTED_PASSWORD: {
        result = CCustomConfig.CVariableType.ENCRYPTED_PASSWORD;
        break;
      }
      case STRING: {
        result = CCustomConfig.CVariableType.STRING;
        break;
      }
      case TEXT: {
        result = CCustomConfig.CVariableType.TEXT;
        break;
      }
      case ARRAY_TEXT: {
        result = CCustomConfig.CVariableType.ARRAY_TEXT;
        break;
      }
      case BOOLEAN: {
        result = CCustomConfig.CVariableType.BOOLEAN;
        break;
      }
      case URL: {
        result = CCustomConfig.CVariableType.URL;
        break;
      }
      default: {
        throw new IllegalStateException(Messages.message("service_internal_server_error"));
      }
    }
    return result;
  }

  private List<OsSupportInfo> collectOsSupportInfo(Collection<Vai> vais) {
    // VAIs whose OsSupportInfo values are equal by that class's equals and hashCode collapse into
    // one entry; the returned list follows HashSet order, not VAI order.
    Set<OsSupportInfo> osSupportInfos = new HashSet<>();

    for (Vai vai: vais) {
      OsSupportInfo osSupportInfo = new OsSupportInfo();
      osSupportInfo.setArchitecture(CConvertor.convert(vai.getArchitecture()));
      osSupportInfo.setFamily(CConvertor.convert(vai.getOsFamily()));
      List<OsName> supportedNames = new ArrayList<>(vai.getSupportedOs().size());            // NOSONAR
      for (Os os: vai.getSupportedOs()) {
        supportedNames.add(CConvertor.convert(os));                               	          // NOSONAR
      }
      osSupportInfo.setSupportedOses(supportedNames);
      // The VAI path is exposed to the client as the package name.
      osSupportInfo.setPackageName(vai.getPath());
      osSupportInfos.add(osSupportInfo);
    }

    return new ArrayList<>(osSupportInfos);
  }

}
