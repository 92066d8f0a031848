package com.branovia.core.agentpackages.dtos;

/**
 * A management package as the JSON API shows it.
 */
public class ManagementServiceDto {
}
