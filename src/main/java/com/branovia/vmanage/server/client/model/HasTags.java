package com.branovia.vmanage.server.client.model;

import java.util.Set;

/**
 * A row that carries tags.
 */
public interface HasTags {

    Set<CTag> getTags();

    void setTags(Set<CTag> tags);
}
