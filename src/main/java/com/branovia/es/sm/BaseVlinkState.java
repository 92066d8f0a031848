package com.branovia.es.sm;

import java.util.Date;

/**
 * The execution server's state of one machine's connector: the machine's id on the core server
 * (the connector's id) and, when the connector was looked for and not found on the machine, since
 * when.
 */
public class BaseVlinkState {

    private String vlinkId;

    /**
     * Null while the connector is detected or has not been looked for.
     */
    private Date vlinkNotDetectedOnServer;

    public BaseVlinkState() {
    }

    /**
     * The not-detected mark starts empty.
     */
    public BaseVlinkState(String vlinkId) {
        this.vlinkId = vlinkId;
    }

    public String getVlinkId() {
        return vlinkId;
    }

    public void setVlinkId(String vlinkId) {
        this.vlinkId = vlinkId;
    }

    public Date getVlinkNotDetectedOnServer() {
        return vlinkNotDetectedOnServer;
    }

    /**
     * Marks since when the connector is not detected on the machine; null clears the mark.
     */
    public void setVlinkNotDetectedOnServer(Date vlinkNotDetectedOnServer) {
        this.vlinkNotDetectedOnServer = vlinkNotDetectedOnServer;
    }
}
