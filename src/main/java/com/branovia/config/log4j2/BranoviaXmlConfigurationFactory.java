package com.branovia.config.log4j2;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Order;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.xml.XmlConfigurationFactory;

/**
 * Registers a factory that returns BranoviaXmlConfiguration for XML sources; the order value ranks
 * it among other factories.
 */
@Plugin(name = "BranoviaXmlConfigurationFactory", category = "ConfigurationFactory")
@Order(5)
public class BranoviaXmlConfigurationFactory extends XmlConfigurationFactory {
    @Override
    public Configuration getConfiguration(final LoggerContext loggerContext, final ConfigurationSource source) {
        return new BranoviaXmlConfiguration(loggerContext, source);
    }
}
