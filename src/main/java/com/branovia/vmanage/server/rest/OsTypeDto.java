package com.branovia.vmanage.server.rest;

/**
 * The operating system family a health script is for, as the REST API names it (the names of
 * model.shared.VariableOsType).
 */
public enum OsTypeDto {
    /**
     * Keep these names equal to those of VariableOsType; the two are matched by name.
     */
    WINDOWS,
    LINUX,
    SOLARIS,
    AIX
}
