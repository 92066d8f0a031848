/*
 * Adds to an AgentPackage entity every default property it lacks, taking keys and values from the
 * shared map in CAgentPackageDefaults, and leaves existing properties with the same key unchanged.
 * Each added property copies the default's value and custom flag. So a CORE_SERVER_URL already
 * stored in that map by CAgentPackageDefaults.addDefaultsIfNotPresent is copied as well.
 */
package com.branovia.vmanage.server.shared;

import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;
import com.branovia.vmanage.server.client.model.commons.CProperty;

import java.util.List;
import java.util.Map;

public class AgentPackageDefaults {

	public static void addDefaultsIfNotPresent(AgentPackage model) {
		Map<String, CProperty> defaultProperties = CAgentPackageDefaults.getDefaultProperties();
		for(Map.Entry<String, CProperty> entry : defaultProperties.entrySet()){
			setPropIfNotPresent(model, entry.getKey(), entry.getValue());
		}
	}
	
	private static void setPropIfNotPresent(AgentPackage aPackage, String key, CProperty prop) {
		// every prop should be set anyway, it is just easier for the UI if there is possible property value by default
		if(!containsProp(aPackage.getProperties(), key)){
			aPackage.getProperties().add(createProp(key, prop));
		}		
	}
	private static AgentPackageProperty createProp(String key, CProperty prop){
		AgentPackageProperty property = new AgentPackageProperty();
		property.setKey(key);
		property.setValue(prop.getValue());
		property.setCustom(prop.isCustom());
		return property;		
	}
	/**
	 * Scans the list in order and matches keys exactly, so the match is case-sensitive.
	 */
	private static boolean containsProp(List<AgentPackageProperty> properties, String key) {
		for(AgentPackageProperty prop: properties){
			if(prop.getKey().equals(key)){
				return true;
			}
		}
		return false;
	}

}
