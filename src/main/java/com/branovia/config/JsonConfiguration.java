/*
 * Provides the application's Jackson ObjectMapper and registers a mix-in, so annotations declared
 * on ManagementServiceDtoMixIn apply to ManagementServiceDto whenever it is read or written as
 * JSON.
 */
package com.branovia.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.agentpackages.config.ManagementServiceDtoMixIn;
import com.branovia.core.agentpackages.dtos.ManagementServiceDto;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JsonConfiguration {

  @Bean
  public ObjectMapper objectMapper() {
    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.addMixIn(ManagementServiceDto.class, ManagementServiceDtoMixIn.class);
    return objectMapper;
  }

}
