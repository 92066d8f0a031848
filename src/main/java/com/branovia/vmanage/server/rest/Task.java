package com.branovia.vmanage.server.rest;

import java.util.Date;

/**
 * A task of the REST API: an activity the caller started, its state ("inprogress", "completed",
 * "failed" or "canceled"), its error when it failed, its start and end, and the resource it acts
 * on.
 */
public class Task extends RestResource {

    /**
     * A plain String: any value is taken, and the four states named above are not enforced here.
     */
    private String state;

    private String errorData;

    /**
     * Both dates are stored and returned as the same mutable objects, not copies.
     */
    private Date startDate;

    private Date endDate;

    /**
     * The URL of the resource the task acts on.
     */
    private String resourceUrl;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getErrorData() {
        return errorData;
    }

    public void setErrorData(String errorData) {
        this.errorData = errorData;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }
}
