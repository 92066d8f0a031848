package com.branovia.properties;

/**
 * Settings of the ITSM integration, bound from the "itsm.property.*" keys by the bean method that
 * creates it. Nothing in this program reads a key of it yet.
 */
public class ItsmProperties {
}
