/*
 * Holds one static map of default agent package properties and adds any missing ones to a
 * CAgentService. The map is shared by every caller, and getDefaultProperties returns the map
 * itself. So changes made to it, including the core server URL, are seen by later calls here and
 * in AgentPackageDefaults.
 */
package com.branovia.vmanage.server.shared;

import com.google.common.base.Strings;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.commons.CProperty;

import java.util.HashMap;
import java.util.Map;

public class CAgentPackageDefaults {

	private static final Map<String, CProperty> defaultProperties = new HashMap<String, CProperty>();

	static {
		defaultProperties.put("cpu", new CProperty("30", false, null));
		defaultProperties.put("memory", new CProperty("500", false, null));
		defaultProperties.put("cpu_utiliz_below", new CProperty("100", false, null));
		defaultProperties.put("cpu_utiliz_max", new CProperty("75", false, null));
		defaultProperties.put("cpu_utiliz_period", new CProperty("5", false, null));
		defaultProperties.put("cpu_disengage_period", new CProperty("10", false, null));
		defaultProperties.put("mem_utiliz_restarts", new CProperty("10", false, null));
		defaultProperties.put("pm_restart_agent_on_fail", new CProperty("true", false, null));
		defaultProperties.put("memory_and_cpu_selection", new CProperty("true", false, null));
		defaultProperties.put("CORE_SERVER_URL", new CProperty(null, false, null));

	};

	public static Map<String, CProperty> getDefaultProperties(){
		return defaultProperties;
	}
	public static void addDefaultsIfNotPresent(CAgentService cPackage, String coreServerUrl) {
		if (!Strings.isNullOrEmpty(coreServerUrl)) {
			// Only the first non-empty URL is stored. Later calls with a different URL keep the
			// stored default and only fill in missing properties.
			if (Strings.isNullOrEmpty(defaultProperties.get("CORE_SERVER_URL").getValue())) {
				defaultProperties.get("CORE_SERVER_URL").setValue(coreServerUrl);
			}
		}

		for (Map.Entry<String, CProperty> entry : defaultProperties.entrySet()) {
			setPropIfNotPresent(cPackage, entry.getKey(), entry.getValue());
		}

	}

	private static void setPropIfNotPresent(CAgentService cPackage, String key, CProperty prop) {
		// every prop should be set anyway, it is just easier for the UI if there is possible property value by default
		if(cPackage.getProperty(key) == null){
			// The package receives the result of duplicate rather than the shared map entry, and
			// properties it already has are kept.
			cPackage.addProperty(key, prop.duplicate());
		}
	}


}
