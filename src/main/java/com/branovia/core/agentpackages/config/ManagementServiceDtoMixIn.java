package com.branovia.core.agentpackages.config;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson mix-in of ManagementServiceDto: empty values are left out of its JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public abstract class ManagementServiceDtoMixIn {
}
