package de.cydara.uppt.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method that sends messages to the eventBus address domain.version.type
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(Customers.class)
public @interface Customer {
    /**
     * The address is domain, version and type joined by dots, for example
     * webBridge.1.missingBridge.
     */
    String domain();
    String version();
    String type();
    String description();
}
