package com.branovia.es.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Gives code that Spring does not create (timer tasks and the like) the beans it needs.
 */
public class SpringBeanContainer implements ApplicationContextAware {

    private static final SpringBeanContainer INSTANCE = new SpringBeanContainer();

    private ApplicationContext applicationContext;

    public static SpringBeanContainer getInstance() {
        return INSTANCE;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
