package com.branovia.model;

/**
 * What a files task fetches from a server; each kind of task key has its own action.
 */
public enum EndpointFilesTaskAction {
    /**
     * EndpointFilesTask stores no action itself and always reads it from the key.
     */
    GET_FILES_LIST,
    GET_FILE_CONTENT,
    CONNECTOR_DATA_FILE,
    GET_VAGENT_CONFIG,
    GET_VAGENT_PACKAGE,
    FETCH_SCRIPT_OUTPUT,
    GET_ENDPOINT_DATA
}
