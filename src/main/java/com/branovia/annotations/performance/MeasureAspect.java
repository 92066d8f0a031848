/*
 * Times each call of a method annotated with Measure in an around advice and logs the elapsed
 * milliseconds through SLF4J, at the annotation's level, on the logger of the method's declaring
 * type. isEnabled and log map the level enum onto the matching Logger methods, and a disabled
 * level skips timing altogether.
 */
package com.branovia.annotations.performance;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Times the methods annotated with Measure and logs the time at the annotation's level. GWT-RPC
 * services are left out: GwtServicesController registers them by the service interfaces their
 * class declares, which a class proxy would hide.
 */
@Aspect
@Component
public class MeasureAspect {

    /**
     * Binding measure gives the annotation instance itself, so each method's own logLevel is read
     * on every call.
     */
    @Around("@annotation(measure) && !within(com.google.gwt.user.client.rpc.RemoteService+)")
    public Object measure(ProceedingJoinPoint joinPoint, Measure measure) throws Throwable {
        Logger logger = LoggerFactory.getLogger(joinPoint.getSignature().getDeclaringType());
        // With the level off, the call proceeds with no clock reads and no message formatting.
        if (!isEnabled(logger, measure.logLevel())) {
            return joinPoint.proceed();
        }
        long start = System.nanoTime();
        try {
            return joinPoint.proceed();
        } finally {
            // Integer division truncates: 1,999,999 ns logs as 1 ms. Because this runs in finally,
            // the line is logged when the method throws too, and the exception still propagates.
            long millis = (System.nanoTime() - start) / 1_000_000;
            log(logger, measure.logLevel(), "{} took {} ms", joinPoint.getSignature().toShortString(), millis);
        }
    }

    private static boolean isEnabled(Logger logger, Measure.LogLevel level) {
        switch (level) {
        case TRACE:
            return logger.isTraceEnabled();
        case DEBUG:
            return logger.isDebugEnabled();
        case INFO:
            return logger.isInfoEnabled();
        case WARN:
            return logger.isWarnEnabled();
        default:
            return logger.isErrorEnabled();
        }
    }

    private static void log(Logger logger, Measure.LogLevel level, String format, Object... args) {
        switch (level) {
        case TRACE:
            logger.trace(format, args);
            break;
        case DEBUG:
            logger.debug(format, args);
            break;
        case INFO:
            logger.info(format, args);
            break;
        case WARN:
            logger.warn(format, args);
            break;
        default:
            logger.error(format, args);
        }
    }
}
