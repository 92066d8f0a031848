package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.vmanage.server.client.model.commons.CProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Something configured through named properties, such as a management package.
 */
public class CPropertable implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Map<String, CProperty> properties = new HashMap<String, CProperty>();

    public CPropertable() {
    }

    /**
     * Returns the live map; changes made through it affect this object.
     */
    public Map<String, CProperty> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, CProperty> properties) {
        this.properties = properties;
    }

    /**
     * Returns null when there is no property with this key.
     */
    public CProperty getProperty(String key) {
        // Tolerates a map set to null by setProperties.
        return properties == null ? null : properties.get(key);
    }

    public void addProperty(String key, CProperty property) {
        // Recreates the map when setProperties(null) cleared it, so adding never throws on a null
        // map.
        if (properties == null) {
            properties = new HashMap<String, CProperty>();
        }
        properties.put(key, property);
    }

    /**
     * Sets the value of the property, adding a plain (not custom, untyped) property when there is
     * none with this key yet.
     */
    public void setProperty(String key, String value) {
        CProperty property = getProperty(key);
        if (property == null) {
            addProperty(key, new CProperty(value, false, null));
        } else {
            property.setValue(value);
        }
    }

    public void setProperty(String key, Boolean value) {
        // A null Boolean stores a null value; otherwise the value stored is "true" or "false".
        setProperty(key, value == null ? null : value.toString());
    }
}
