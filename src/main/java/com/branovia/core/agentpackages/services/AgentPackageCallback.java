package com.branovia.core.agentpackages.services;

/**
 * A bean that takes part in the work on management packages; AgentPackageService collects every
 * bean of this type.
 */
public interface AgentPackageCallback {
}
