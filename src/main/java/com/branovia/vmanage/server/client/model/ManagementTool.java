package com.branovia.vmanage.server.client.model;

/**
 * A row of a management package table; it resolves to the package it shows.
 */
public interface ManagementTool {

    CAgentService getAgentService();
}
