/*
 * Formats a report can be exported in: HTML or CSV.
 */
package com.branovia.vmanage.server.client.commons;

public enum ExportReportType {
    HTML,
    CSV
}
