package com.branovia.management.securestrings.services;

import com.branovia.management.securestrings.entities.SecureString;

/**
 * Static access to {@link SecureStringService} for code that is not a bean (converters). Usable
 * once the service has started.
 */
public final class SecureStringStatic {

    /**
     * Volatile, so a service set on one thread is seen by converters running on other threads.
     */
    private static volatile SecureStringService service;

    private SecureStringStatic() {
    }

    /**
     * Package-private, so only code in this package can install the service.
     */
    static void setService(SecureStringService secureStringService) {
        service = secureStringService;
    }

    public static SecureString secure(String clearText) {
        return getService().secure(clearText);
    }

    public static String read(SecureString secureString) {
        return getService().read(secureString);
    }

    private static SecureStringService getService() {
        // Read once into a local so the null check and the call use the same reference.
        SecureStringService current = service;
        if (current == null) {
            throw new IllegalStateException("The secure string service has not started yet");
        }
        return current;
    }
}
