/*
 * Bundles the library stylesheet so that widgets can reach its class names through INSTANCE.css().
 */
package com.branovia.vmanage.server.client.modules.library.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;

public interface LibraryResources
        extends
            ClientBundle {

    /**
     * GWT.create generates the bundle implementation once, when the interface is first used.
     */
    public static final LibraryResources INSTANCE = GWT.create(LibraryResources.class);

    @Source("com/branovia/vmanage/server/client/resources/library.css")
    public LibraryCssResource css();

}
