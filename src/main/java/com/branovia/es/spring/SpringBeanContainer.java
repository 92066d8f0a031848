/*
 * Gives code that Spring does not create the application's beans through one static instance. Once
 * setApplicationContext has stored the context, each getter looks up its bean by type on every
 * call, so nothing is cached here.
 */
package com.branovia.es.spring;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.event.AsyncContext;
import com.branovia.worker.drivers.vsphere.client.impl.VmwareVirtualMachineUtil;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Gives code that Spring does not create (timer tasks and the like) the beans it needs.
 */
public class SpringBeanContainer implements ApplicationContextAware {

    private static final SpringBeanContainer INSTANCE = new SpringBeanContainer();

    /**
     * Stays null until setApplicationContext runs on this instance, so the getters can only be
     * used after that.
     */
    private ApplicationContext applicationContext;

    public static SpringBeanContainer getInstance() {
        return INSTANCE;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public AsyncContext getAsyncContext() {
        // getBean by type throws when the context holds no bean of that type, or more than one.
        return applicationContext.getBean(AsyncContext.class);
    }

    public EndpointServerService getEndpointServerService() {
        return applicationContext.getBean(EndpointServerService.class);
    }

    public VmwareVirtualMachineUtil getVirtualMachineHelper() {
        return applicationContext.getBean(VmwareVirtualMachineUtil.class);
    }
}
