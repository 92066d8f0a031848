/*
 * Keeps one shared instance holding the Spring application context it is handed, so code built
 * outside Spring can reach the ActiveDirectoryUtils bean through getInstance().
 */
package com.branovia.core.ldap.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Gives code that Spring does not create the LDAP beans.
 */
public class LdapSpringBeansContainer implements ApplicationContextAware {

    private static final LdapSpringBeansContainer INSTANCE = new LdapSpringBeansContainer();

    /**
     * Null until setApplicationContext has run on this instance; calling getActiveDirectoryUtils
     * before then throws a NullPointerException.
     */
    private ApplicationContext applicationContext;

    public static LdapSpringBeansContainer getInstance() {
        return INSTANCE;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public ActiveDirectoryUtils getActiveDirectoryUtils() {
        // The bean is looked up in the context on every call, not cached.
        return applicationContext.getBean(ActiveDirectoryUtils.class);
    }
}
