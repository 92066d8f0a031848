package com.branovia.annotations.performance;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Logs how long each call of the annotated method takes, at the given level, to the logger of
 * the method's class (see MeasureAspect).
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Measure {

    /**
     * DEBUG unless the annotation says otherwise. The call is timed only when the logger has this
     * level enabled.
     */
    LogLevel logLevel() default LogLevel.DEBUG;

    enum LogLevel {
        TRACE, DEBUG, INFO, WARN, ERROR
    }
}
