package com.branovia.model.shared;

/**
 * Permissions a role can grant. The constant name is also the authority name checked on the
 * server.
 */
public enum Permission {
    VIEW_ACTIVITIES,
    VIEW_LOGS_AND_ALERTS,
    ACCESS_LOGS,
    MANAGE_USERS,
    MANAGE_SETTINGS,
    MANAGE_LIBRARY,
    MANAGE_DISCOVERY_SOURCE,
    CREATE_EDIT_RULES,
    EDIT_ALL_RULES,
    MANAGE_TAGS,
    ASSIGN_TAGS,
    MANAGE_GLOBAL_ACCOUNTS,
    ASSIGN_GLOBAL_ACCOUNTS,
    MANAGE_GLOBAL_SMART_GROUPS,
    APPLY_SERVICE,
    START_AND_STOP_SERVICE,
    CREATE_SCRIPT_TASK,
    EDIT_SCRIPT_TASK,
    DELETE_SCRIPT_TASK,
    COPY_TASK,
    DOWNLOAD_SCRIPT,
    RUN_TASK,
    CANCEL_TASK
}
