/*
 * Enables Spring's annotation-driven caching and declares no beans of its own.
 */
package com.branovia.config;

import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class CacheConfig {
}
