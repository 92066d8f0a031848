package com.branovia.management.discovery.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * The addresses of the cloud services that Amazon and Azure discovery sources are read from
 * (discovery.properties: branovia.discovery.*). Like every setting they can be changed in
 * application.properties or the environment, e.g. BRANOVIA_DISCOVERY_AWS_EC2_ENDPOINT.
 */
@Configuration
@PropertySource("classpath:discovery.properties")
public class DiscoveryEndpointsConfig {
}
