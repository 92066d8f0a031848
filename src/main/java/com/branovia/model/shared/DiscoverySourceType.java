/*
 * Lists the kinds of discovery source that servers are found through.
 */
package com.branovia.model.shared;

public enum DiscoverySourceType {
    VSPHERE,
    AMAZON_EC2,
    ARM,
    AD,
    WSUS
}
